// Stand-in for the host platform: the org tree (bos_org.parent), read from the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class OrgServiceHelper {

    private OrgServiceHelper() {
    }

    /** Every org below the org in the tree (children, their children, ...); the org itself when asked. */
    public static List<Long> getOrgAllSubIds(long orgId, String viewType, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(orgId);
        }
        for (DynamicObject child : Query.find("bos_org", new QFilter("parent", "=", orgId).toArray())) {
            ids.addAll(getOrgAllSubIds((Long) child.getPkValue(), viewType, true));
        }
        return ids;
    }
}
