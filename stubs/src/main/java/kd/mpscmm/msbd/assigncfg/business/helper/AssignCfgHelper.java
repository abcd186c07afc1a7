// Stand-in for another module (master data): field-triggered value assignment configs (msbd_assigncfg: entity, field, target, value).
package kd.mpscmm.msbd.assigncfg.business.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public final class AssignCfgHelper {

    private AssignCfgHelper() {
    }

    private static List<DynamicObject> configs(String entity, String field) {
        return Query.find("msbd_assigncfg", new QFilter("entity", "=", entity).and("field", "=", field).toArray());
    }

    public static boolean hasAssignCfg(String entity, String field) {
        return !configs(entity, field).isEmpty();
    }

    /** For each row holding the field: the target fields of that row and the values to write. */
    public static Map<DynamicObject, Map<String, Object>> triggerByField(String entity, DynamicObject bill, String field) {
        Map<DynamicObject, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject cfg : configs(entity, field)) {
            for (Object row : Query.resolve(bill, cfg.getString("rowpath"), new HashMap<>())) {
                if (row instanceof DynamicObject) {
                    result.computeIfAbsent((DynamicObject) row, r -> new LinkedHashMap<>()).put(cfg.getString("target"), cfg.getString("value"));
                }
            }
        }
        return result;
    }
}
