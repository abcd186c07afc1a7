// Stand-in for the host platform: a user's saved settings by key (JSON text), read from the store's bos_usersetting.
package kd.bos.servicehelper.user;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class UserConfigServiceHelper {

    private UserConfigServiceHelper() {
    }

    /** The user's setting under the key; null when none is saved. */
    public static String getSetting(long userId, String key) {
        List<DynamicObject> found = Query.find("bos_usersetting", new QFilter("user", "=", userId).and(new QFilter("key", "=", key)).toArray());
        return found.isEmpty() ? null : found.get(0).getString("value");
    }
}
