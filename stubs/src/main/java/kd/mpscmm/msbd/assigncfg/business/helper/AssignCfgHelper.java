// Stand-in for the master-data module: assignment configurations (msbd_assigncfg): a change of a field of an entity
// writes a value into a target field of the rows the config names.
package kd.mpscmm.msbd.assigncfg.business.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class AssignCfgHelper {

    private AssignCfgHelper() {
    }

    private static List<DynamicObject> configs(String entityNumber, String propName) {
        return Query.find("msbd_assigncfg", new QFilter[]{new QFilter("entitynumber", "=", entityNumber),
                new QFilter("propname", "=", propName), new QFilter("enable", "=", Boolean.TRUE)});
    }

    public static boolean hasAssignCfg(String entityNumber, String propName) {
        return !configs(entityNumber, propName).isEmpty();
    }

    /** For each row the configs reach (path rowpath from the bill): its target field and the value to write. */
    public static Map<DynamicObject, Map<String, Object>> triggerByField(String entityNumber, DynamicObject bill, String propName) {
        Map<DynamicObject, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject cfg : configs(entityNumber, propName)) {
            for (Object row : Query.resolve(bill, cfg.getString("rowpath"), new HashMap<>())) {
                if (row instanceof DynamicObject) {
                    result.computeIfAbsent((DynamicObject) row, r -> new LinkedHashMap<>()).put(cfg.getString("target"), cfg.getString("value"));
                }
            }
        }
        return result;
    }
}
