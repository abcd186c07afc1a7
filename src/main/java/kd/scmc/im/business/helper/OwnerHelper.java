package kd.scmc.im.business.helper;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Owners of an inventory org (bos_org entry ownerentry: owner, isdefault).
 */
public class OwnerHelper {

    private OwnerHelper() {
    }

    public static ArrayList<Object> getOwners(Long orgId) {
        ArrayList<Object> owners = new ArrayList<>();
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org != null) {
            for (DynamicObject row : org.getDynamicObjectCollection("ownerentry")) {
                if (row.getLong("owner") != 0L) {
                    owners.add(row.getLong("owner"));
                }
            }
        }
        return owners;
    }

    /** The org's default owner id; 0L when it has none. */
    public static Object getOwnerDefValue(Long orgId) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org != null) {
            for (DynamicObject row : org.getDynamicObjectCollection("ownerentry")) {
                if (row.getBoolean("isdefault") && row.getLong("owner") != 0L) {
                    return row.getLong("owner");
                }
            }
        }
        return 0L;
    }

    /** The org's default owner; 0 when it names none. */
    public static Long getDefaultOwner(Long orgId) {
        return (Long) getOwnerDefValue(orgId);
    }

    /** The owners of the org for a bill type: the org's owners (the bill type does not narrow them here). */
    public static ArrayList<Object> getOwners(Long orgId, Long billTypeId) {
        return getOwners(orgId);
    }
}
