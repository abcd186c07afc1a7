package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Inventory orgs the user may work in: the permission stand-in allows every org that exists and is enabled; an
 * org is started when im_invstart holds it with startstatus "B".
 */
public class NewInvOrgHelper {

    private NewInvOrgHelper() {
    }

    public static boolean checkHasPermissionByOrgId(String formId, String appId, Object orgId) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org != null && org.getBoolean("enable");
    }

    /** The permitted orgs that are started. */
    public static Object[] getHasPermissionAndStartedInvOrgIds(String formId, String appId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject start : QueryServiceHelper.query("im_invstart", "org", new QFilter("startstatus", "=", "B").toArray())) {
            Object orgId = start.get("org");
            if (!ids.contains(orgId) && checkHasPermissionByOrgId(formId, appId, orgId)) {
                ids.add(orgId);
            }
        }
        return ids.toArray();
    }
}
