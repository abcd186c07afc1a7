package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * App parameters of an org, as kept in bos_appparam (app id, org, parameter key as number, value).
 */
public class AppParameterHelper {

    private AppParameterHelper() {
    }

    /** The org's parameter in the app the form belongs to (its id's prefix): "true"/"false" as Boolean; null if unset. */
    public static Object getAppParameterByFormId(String formId, Long orgId, String paramKey) {
        QFilter filter = new QFilter("appid", "=", formId.split("_")[0])
                .and("org", "=", orgId).and("number", "=", paramKey);
        DynamicObject param = QueryServiceHelper.queryOne("bos_appparam", "value", filter.toArray());
        if (param == null) {
            return null;
        }
        String value = param.getString("value");
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }

    /** The org's parameter in that app: "true"/"false" as Boolean; null if unset. */
    public static Object getAppParameter(String appId, String orgViewType, Long orgId, String paramKey) {
        DynamicObject param = QueryServiceHelper.queryOne("bos_appparam", "value",
                new QFilter("appid", "=", appId).and("org", "=", orgId).and("number", "=", paramKey).toArray());
        if (param == null) {
            return null;
        }
        String value = param.getString("value");
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }
}
