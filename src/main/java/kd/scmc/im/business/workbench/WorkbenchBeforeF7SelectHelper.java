package kd.scmc.im.business.workbench;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * F7 lists of the workbench grid's base-data fields: enabled records only; warehouses of the row's bill org; locations
 * of the row's warehouse.
 */
public class WorkbenchBeforeF7SelectHelper {

    private WorkbenchBeforeF7SelectHelper() {
    }

    public static void beforeF7Select(String fieldKey, BeforeF7SelectEvent evt, IFormView view, String targetEntity) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        int row = evt.getRow();
        QFilter filter = new QFilter("enable", QCP.equals, "1");
        if ("warehouse".equals(fieldKey)) {
            DynamicObject bill = WorkbenchServiceHelper.getEntryRowDynamicData(view, (String) view.getModel().getValue("billid", row));
            DynamicObject org = bill != null && bill.containsProperty("org") ? bill.getDynamicObject("org") : null;
            if (org != null) {
                filter.and("createorg", QCP.equals, org.getPkValue());
            }
        } else if ("location".equals(fieldKey)) {
            DynamicObject warehouse = (DynamicObject) view.getModel().getValue("warehouse", row);
            filter.and("warehouse", QCP.equals, warehouse == null ? 0L : warehouse.getPkValue());
        }
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }
}
