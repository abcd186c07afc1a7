package kd.scmc.im.business.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Orgs of the current user.
 */
public class OrgHelper {

    private OrgHelper() {
    }

    /** The orgs where the current user holds a permission on the entity. */
    public static List<Long> getHasPermissionOrg(String entityName) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "05", "im", entityName, "47150e89000000ac")
                .getHasPermOrgs();
    }
}
