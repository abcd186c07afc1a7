// Stand-in for the host platform: the current user and the user's departments (bos_user entry entryentity).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The department of the user's first row that is not a part-time job; 0 when none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (!row.getBoolean("ispartjob") && row.getLong("dpt") != 0L) {
                    return row.getLong("dpt");
                }
            }
        }
        return 0L;
    }
}
