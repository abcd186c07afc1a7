// Stand-in for another module (master data): operators (bd_operator: operatorid user, operatorgrpid group, isdefault) and their groups; an operator is a query row (id, operatorgrpid).
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OperatorGroupHelper {

    private OperatorGroupHelper() {
    }

    /** The user's operator in a group of that type and org, a default one first: "operator" and "operatorgroup"; empty when none. */
    public static Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, long userId, String grpType) {
        QFilter f = new QFilter("operatorid", "=", userId).and("operatorgrpid.org", "=", orgId)
                .and("operatorgrpid.operatorgrouptype", "=", grpType);
        List<DynamicObject> found = QueryServiceHelper.query("bd_operator", "id, operatorgrpid, operatorid, isdefault", f.toArray(), "isdefault desc");
        Map<String, DynamicObject> result = new HashMap<>();
        if (!found.isEmpty()) {
            result.put("operator", found.get(0));
            result.put("operatorgroup", BusinessDataServiceHelper.loadSingle(found.get(0).get("operatorgrpid"), "bd_operatorgroup"));
        }
        return result;
    }

    /** The ids of the org's operator groups of that type. */
    public static java.util.Collection<Long> getAllOperatorGroupByOrg(Long orgId, String groupType) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        QFilter f = new QFilter("org", "=", orgId).and("operatorgrouptype", "=", groupType);
        for (DynamicObject g : QueryServiceHelper.query("bd_operatorgroup", "id", f.toArray())) {
            ids.add(g.getLong("id"));
        }
        return ids;
    }
}
