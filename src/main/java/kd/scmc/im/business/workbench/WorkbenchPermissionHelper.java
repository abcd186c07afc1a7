/*
 * Checks that the current user holds a permission item for every org that owns the given bills. It
 * finds the entity's org field, queries the orgs of those bills, and compares them with the orgs
 * the permission service grants.
 */
package kd.scmc.im.business.workbench;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Whether the current user holds a permission item on an entity for the orgs of the given bills.
 */
public class WorkbenchPermissionHelper {

    private WorkbenchPermissionHelper() {
    }

    public static boolean checkPermission(MainEntityType entityType, Set<Object> billIds, String permissionItemId) {
        // A field named org is preferred, else the entity's main org field; an entity with neither
        // passes the check without any query.
        String orgField = entityType.getProperty("org") != null ? "org" : entityType.getMainOrg();
        if (orgField == null || entityType.getProperty(orgField) == null) {
            return true;
        }
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject bill : QueryServiceHelper.query(entityType.getName(), orgField + " as orgid",
                new QFilter("id", QCP.in, billIds).toArray())) {
            orgIds.add(bill.getLong("orgid"));
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(), entityType.getAppId(),
                entityType.getName(), permissionItemId);
        // All-org permission passes at once; otherwise every queried org must be among the granted
        // ones, so an empty set of bill ids also passes.
        return result.hasAllOrgPerm() || result.getHasPermOrgs().containsAll(orgIds);
    }
}
