/*
 * Narrows a material picker to the materials that a row's warehouse lists in its materialentry,
 * and leaves the picker unchanged for warehouses that list none.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Materials set up for a warehouse (bd_warehouse entry materialentry: material).
 */
public class MaterialWhRelationHelper {

    private MaterialWhRelationHelper() {
    }

    /** A warehouse with materials set up offers only those. */
    public static void addWarehouseSetupFilter(BeforeF7SelectEvent e, ListShowParameter sp, IDataModel model, String warehouseField) {
        // Reads the warehouse on the row being edited, taken from the event.
        DynamicObject warehouse = (DynamicObject) model.getValue(warehouseField, e.getRow());
        // No warehouse or an empty list adds no filter.
        if (warehouse == null || warehouse.getDynamicObjectCollection("materialentry").isEmpty()) {
            return;
        }
        List<Object> masters = new ArrayList<>();
        for (DynamicObject row : warehouse.getDynamicObjectCollection("materialentry")) {
            masters.add(row.get("material_id"));
        }
        // The listed material ids are matched against the listed records' masterid.
        sp.getListFilterParameter().getQFilters().add(new QFilter("masterid", "in", masters));
    }
}
