package kd.scmc.im.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Application parameters of an org (im_appparam: org, number = parameter key, paramvalue).
 */
public class AppParameterHelper {

    private AppParameterHelper() {
    }

    /** The org's value of the inventory application's parameter: Boolean for true/false, else the text; null when unset. */
    public static Object getAppParameter(String appId, String orgViewType, Long orgId, String paramKey) {
        List<DynamicObject> rows = QueryServiceHelper.query("im_appparam", "paramvalue",
                new QFilter("org", "=", orgId).and("number", "=", paramKey).toArray());
        if (rows.isEmpty()) {
            return null;
        }
        String value = rows.get(0).getString("paramvalue").trim();
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value;
    }

    /** The org's value of the parameter of the application the form belongs to (every im_ form: the inventory application). */
    public static Object getAppParameterByFormId(String formId, Long orgId, String paramKey) {
        return getAppParameter("im", "05", orgId, paramKey);
    }
}
