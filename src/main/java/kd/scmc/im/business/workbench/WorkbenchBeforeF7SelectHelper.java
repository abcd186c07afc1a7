/*
 * Narrows every workbench base-data F7 list, whatever the field, to records whose enable flag is
 * "1" by adding one filter to the list's show parameter.
 */
package kd.scmc.im.business.workbench;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * F7 lists of the workbench grid's base-data fields: enabled records only.
 */
public class WorkbenchBeforeF7SelectHelper {

    private WorkbenchBeforeF7SelectHelper() {
    }

    public static void beforeF7Select(String fieldKey, BeforeF7SelectEvent evt, IFormView view, String targetEntity) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // The filter is added to any filters already on the list and does not replace them.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", QCP.equals, "1"));
    }
}
