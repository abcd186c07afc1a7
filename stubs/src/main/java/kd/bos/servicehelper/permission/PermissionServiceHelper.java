// Stand-in for the host platform: permission checks; the stand-in permits every org in the store, org by org,
// but those a perm_denial record refuses for the permission item.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /**
     * 1 when the user holds the permission item of the entity in the org, else 0: every org is permitted unless a
     * perm_denial record names that org and item (how the stand-in keeps a refused grant).
     */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItemId) {
        QFilter denied = new QFilter("org", "=", orgId).and("permitem", "=", permItemId);
        return Query.find("perm_denial", denied.toArray()).isEmpty() ? 1 : 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, "01", appId, entityNum, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : Store.loadAll("bos_org")) {
            if (checkPermission(userId, "DIM_ORG", org.getLong("id"), appId, entityNum, permItemId) == 1) {
                orgs.add(org.getLong("id"));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }
}
