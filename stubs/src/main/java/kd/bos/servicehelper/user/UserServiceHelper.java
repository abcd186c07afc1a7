// Stand-in for the host platform: the current user and the user's departments (bos_user entry entryentity).
package kd.bos.servicehelper.user;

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

    /** The user's departments: the main ones, with part-time ones when includePartJob is true. */
    public static List<Long> getUserDepartment(long userId, Boolean includePartJob) {
        return departments(userId, Boolean.TRUE.equals(includePartJob));
    }

    /** All of the user's departments, in the order of the user's rows. */
    public static List<Long> getUserDepartments(long userId, Boolean includeSub, Boolean onlyMain) {
        return departments(userId, !Boolean.TRUE.equals(onlyMain));
    }

    private static List<Long> departments(long userId, boolean withPartJobs) {
        List<Long> depts = new java.util.ArrayList<>();
        DynamicObject user = Store.load("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if ((withPartJobs || !row.getBoolean("ispartjob")) && row.getLong("dpt") != 0L) {
                    depts.add(row.getLong("dpt"));
                }
            }
        }
        return depts;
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
