package kd.scmc.im.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Database parameters of the inventory application (im_invdbparam: key, value).
 */
public class InvDbParamHelper {

    private InvDbParamHelper() {
    }

    /** Whether the parameter's value is "true". */
    public static boolean isInvDbParamValueTrue(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "key, value", new QFilter("key", "=", key).toArray());
        return param != null && "true".equalsIgnoreCase(param.getString("value").trim());
    }
}
