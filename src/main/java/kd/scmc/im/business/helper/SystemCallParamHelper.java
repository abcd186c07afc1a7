package kd.scmc.im.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Switch parameters of the application (sbs_scmcapplevelparam) and of inter-system calls (sbs_intersystemcallconf).
 */
public class SystemCallParamHelper {

    private SystemCallParamHelper() {
    }

    /** Whether the parameter numbered paramKey in that parameter entity is switched on. */
    public static boolean isEnable(String paramEntity, String paramKey) {
        QFilter filter = new QFilter("number", "=", paramKey).and("paramvalue", "in", new String[] {"1", "true"});
        return QueryServiceHelper.exists(paramEntity, filter.toArray());
    }
}
