package kd.scmc.im.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.mpscmm.msbd.assigncfg.business.helper.AssignCfgHelper;

/**
 * Applies the assignment configurations (msbd_assigncfg) of a changed field to the bill on the form.
 */
public class BillAssginCfgHelper {

    private BillAssginCfgHelper() {
    }

    /** Each row the configurations reach takes their values; count tells successive calls of one change apart. */
    public static void assginCfgWithPropertyChange(IFormView view, PropertyChangedArgs e, String propName, int count) {
        String entity = view.getModel().getDataEntityType().getName();
        Map<DynamicObject, Map<String, Object>> targets = AssignCfgHelper.triggerByField(entity, view.getModel().getDataEntity(), propName);
        for (Map.Entry<DynamicObject, Map<String, Object>> target : targets.entrySet()) {
            for (Map.Entry<String, Object> value : target.getValue().entrySet()) {
                target.getKey().set(value.getKey(), value.getValue());
            }
        }
        if (!targets.isEmpty()) {
            view.updateView();
        }
    }
}
