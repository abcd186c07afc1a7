// Stand-in for the host platform: the current user and users' departments, from the store.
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

    /** The user's departments (bos_user.entryentity.dpt), main jobs first; part-time ones only when asked. */
    public static List<Long> getUserDepartments(Long userId, Boolean includePartJob, Boolean includeSub) {
        List<Long> main = new ArrayList<>();
        List<Long> part = new ArrayList<>();
        DynamicObject user = Store.load("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                DynamicObject dpt = row.getDynamicObject("dpt");
                if (dpt != null) {
                    (row.getBoolean("ispartjob") ? part : main).add((Long) dpt.getPkValue());
                }
            }
        }
        if (Boolean.TRUE.equals(includePartJob)) {
            main.addAll(part);
        }
        return main;
    }
}
