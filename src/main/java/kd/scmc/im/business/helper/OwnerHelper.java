package kd.scmc.im.business.helper;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Owners a business org may hold stock for.
 */
public class OwnerHelper {

    private OwnerHelper() {
    }

    /** The org itself and the enabled orgs directly under it. */
    public static ArrayList<Object> getOwners(Long orgId) {
        ArrayList<Object> owners = new ArrayList<>();
        owners.add(orgId);
        for (DynamicObject child : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "=", orgId).and("enable", "=", true).toArray())) {
            owners.add(child.get("id"));
        }
        return owners;
    }
}
