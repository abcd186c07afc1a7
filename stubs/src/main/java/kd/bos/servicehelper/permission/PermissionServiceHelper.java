// Stand-in for the host platform: permission checks; the stand-in permits every org in the store, org by org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Store;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : Store.loadAll("bos_org")) {
            orgs.add(org.getLong("id"));
        }
        return new HasPermOrgResult(false, orgs);
    }
}
