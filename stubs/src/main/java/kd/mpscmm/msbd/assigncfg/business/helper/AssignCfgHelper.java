// Stand-in for another module (master data): field-triggered value assignment, configured in msbd_assigncfg
// (entitynumber, triggerfield, targetfield, targetvalue).
package kd.mpscmm.msbd.assigncfg.business.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class AssignCfgHelper {

    private AssignCfgHelper() {
    }

    private static List<DynamicObject> configs(String entityNumber, String field) {
        return Query.find("msbd_assigncfg", new QFilter("entitynumber", "=", entityNumber).and("triggerfield", "=", field).toArray());
    }

    public static Boolean hasAssignCfg(String entityNumber, String field) {
        return !configs(entityNumber, field).isEmpty();
    }

    /** Per target object (the bill, or each row of the entry that holds the target field): field to value. */
    public static Map<DynamicObject, Map<String, Object>> triggerByField(String entityNumber, DynamicObject bill, String field) {
        Map<DynamicObject, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject cfg : configs(entityNumber, field)) {
            String target = cfg.getString("targetfield");
            IDataEntityProperty p = ((EntityType) bill.getDataEntityType()).findProperty(target);
            if (p == null) {
                continue;
            }
            if (p.getParent() instanceof EntryType) {
                for (DynamicObject row : bill.getDynamicObjectCollection(p.getParent().getName())) {
                    result.computeIfAbsent(row, k -> new LinkedHashMap<>()).put(target, cfg.get("targetvalue"));
                }
            } else {
                result.computeIfAbsent(bill, k -> new LinkedHashMap<>()).put(target, cfg.get("targetvalue"));
            }
        }
        return result;
    }
}
