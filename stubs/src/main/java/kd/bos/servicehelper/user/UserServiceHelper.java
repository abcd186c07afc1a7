// Stand-in for the host platform: the current user and the user's departments (bos_user entry entryentity).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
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

    /** The user's departments (entryentity.dpt), main jobs first; part-time ones only when asked. */
    public static List<Long> getUserDepartments(Long userId, Boolean includePartJob, Boolean includeSub) {
        List<Long> main = new ArrayList<>();
        List<Long> part = new ArrayList<>();
        DynamicObject user = Store.load("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("dpt") != 0L) {
                    (row.getBoolean("ispartjob") ? part : main).add(row.getLong("dpt"));
                }
            }
        }
        if (Boolean.TRUE.equals(includePartJob)) {
            main.addAll(part);
        }
        return main;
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

    /** The users with a job (entryentity.dpt) in one of the orgs; part-time jobs only when asked. */
    public static Set<Long> getAllUsersOfOrg(int orgType, List<Long> orgIds, boolean includePartJob, boolean includeSub) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject user : Query.find("bos_user", new QFilter("entryentity.dpt", "in", orgIds).toArray())) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (orgIds.contains(row.getLong("dpt")) && (includePartJob || !row.getBoolean("ispartjob"))) {
                    ids.add((Long) user.getPkValue());
                }
            }
        }
        return ids;
    }
}
