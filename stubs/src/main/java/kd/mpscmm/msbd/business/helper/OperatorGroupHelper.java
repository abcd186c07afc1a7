// Stand-in for another module (master data): operators (bd_operator: operator user, operatorgrpid group, isdefault) and their groups.
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class OperatorGroupHelper {

    private OperatorGroupHelper() {
    }

    /** The user's operator in a group of that type and org, a default one first: "operator" and "operatorgroup"; empty when none. */
    public static Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, long userId, String grpType) {
        QFilter f = new QFilter("operator", "=", userId).and("operatorgrpid.org", "=", orgId)
                .and("operatorgrpid.operatorgrouptype", "=", grpType);
        List<DynamicObject> found = Query.find("bd_operator", f.toArray());
        found.sort((a, b) -> Boolean.compare(b.getBoolean("isdefault"), a.getBoolean("isdefault")));
        Map<String, DynamicObject> result = new HashMap<>();
        if (!found.isEmpty()) {
            result.put("operator", found.get(0));
            result.put("operatorgroup", found.get(0).getDynamicObject("operatorgrpid"));
        }
        return result;
    }
}
