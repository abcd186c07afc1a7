// Stand-in for the host platform: the current user and the user's departments (bos_user entry entryentity).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's preferred department (first row that is not a part-time job), as a list. */
    public static List<Long> getUserDepartment(long userId, boolean withDisabled) {
        List<Long> ids = new ArrayList<>();
        long main = getUserMainOrgId(userId);
        if (main != 0L) {
            ids.add(main);
        }
        return ids;
    }

    /** Every department of the user, in the order of the user's rows. */
    public static List<Long> getUserDepartments(long userId, boolean withPartJob, boolean withDisabled) {
        List<Long> ids = new ArrayList<>();
        DynamicObject user = Store.load("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("dpt") != 0L && (withPartJob || !row.getBoolean("ispartjob"))) {
                    ids.add(row.getLong("dpt"));
                }
            }
        }
        return ids;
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
