package kd.scmc.im.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.list.ListShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Farm products: materials whose input tax is deducted at a set rate.
 */
public class FarmProductsHelper {

    private FarmProductsHelper() {
    }

    /** Each row of a farm-product material (masterid.isfarmproduct) takes the material's deductible rate. */
    public static void setDeductibleRate(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            if (row.getDataEntityType().getProperty("deductiblerate") == null) {
                return;
            }
            DynamicObject material = row.getDynamicObject("material");
            if (material != null && Boolean.TRUE.equals(material.get("masterid.isfarmproduct"))) {
                row.set("deductiblerate", material.get("masterid.deductiblerate"));
            }
        }
    }

    /** On a farm-products bill only farm-product materials are picked. */
    public static void materialSelect(IDataModel model, ListShowParameter sp) {
        if (isFarmBillType(model.getDataEntity())) {
            sp.getListFilterParameter().getQFilters().add(new QFilter("masterid.isfarmproduct", "=", true));
        }
    }

    /** On a farm-products bill a farm-product material's row takes its deductible rate. */
    public static void changeMaterial(IDataModel model, DynamicObject material, int row) {
        if (material != null && isFarmBillType(model.getDataEntity()) && Boolean.TRUE.equals(material.get("masterid.isfarmproduct"))) {
            model.setValue("deductiblerate", material.get("masterid.deductiblerate"), row);
        }
    }

    /** Whether the bill's type is a farm-products purchase type (bos_billtype.isfarmproduct). */
    public static boolean isFarmBillType(DynamicObject bill) {
        DynamicObject billType = bill.getDataEntityType().getProperty("billtype") == null ? null : bill.getDynamicObject("billtype");
        return billType != null && billType.getDataEntityType().getProperty("isfarmproduct") != null && billType.getBoolean("isfarmproduct");
    }
}
