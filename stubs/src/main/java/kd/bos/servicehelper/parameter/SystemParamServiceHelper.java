// Stand-in for the host platform: an app's parameters of an org, from bos_appparam (number = key; "true"/"false" read as Boolean).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new HashMap<>();
        QFilter f = new QFilter("appid", "=", param.getAppId()).and("org", "=", param.getOrgId());
        for (DynamicObject row : QueryServiceHelper.query("bos_appparam", "number, value", f.toArray())) {
            String value = row.getString("value");
            values.put(row.getString("number"), "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value);
        }
        return values;
    }
}
