package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Assignment configurations (msbd_assigncfg: entitynumber, propname, sourceprop, targetprop): when the field changes,
 * each enabled configuration copies a property of the new value (sourceprop, a path such as "company") into a field
 * of the same row or head (targetprop).
 */
public class BillAssginCfgHelper {

    private BillAssginCfgHelper() {
    }

    /** count tells successive calls of one change apart; the stand-in applies every configuration each time. */
    public static void assginCfgWithPropertyChange(IFormView view, PropertyChangedArgs e, String propName, int count) {
        String entity = view.getModel().getDataEntityType().getName();
        DynamicObject[] cfgs = BusinessDataServiceHelper.load("msbd_assigncfg", "id", new QFilter[] {new QFilter("entitynumber", "=", entity),
                new QFilter("propname", "=", propName), new QFilter("enable", "=", Boolean.TRUE)});
        for (ChangeData change : e.getChangeSet()) {
            Object value = change.getNewValue();
            for (DynamicObject cfg : cfgs) {
                Object target = value instanceof DynamicObject ? ((DynamicObject) value).get(cfg.getString("sourceprop")) : null;
                view.getModel().setValue(cfg.getString("targetprop"), target instanceof DynamicObject ? ((DynamicObject) target).getPkValue() : target,
                        change.getRowIndex());
            }
        }
    }
}
