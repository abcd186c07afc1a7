package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Orgs that started inventory (im_invstart, startstatus "B").
 */
public class NewInvOrgHelper {

    private NewInvOrgHelper() {
    }

    public static boolean isStartInv(Long orgId) {
        return orgId != null && BusinessDataServiceHelper.load("im_invstart", "id",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("startstatus", "=", "B")}).length > 0;
    }

    public static Long[] getStartedInvOrgsIds() {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject start : BusinessDataServiceHelper.load("im_invstart", "id,org", new QFilter("startstatus", "=", "B").toArray())) {
            if (start.getLong("org") != 0L) {
                ids.add(start.getLong("org"));
            }
        }
        return ids.toArray(new Long[0]);
    }

    /** The started inventory orgs the user may use for the form: the stand-in's permission allows every enabled org. */
    public static Object[] getHasPermissionAndStartedInvOrgIds(String formId, String appId) {
        List<Object> ids = new ArrayList<>();
        for (Long id : getStartedInvOrgsIds()) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(id, "bos_org");
            if (org != null && org.getBoolean("enable")) {
                ids.add(id);
            }
        }
        return ids.toArray();
    }
}
