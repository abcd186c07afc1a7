// Stand-in for another module (master data): filters by operator group: the groups of a type in an org
// (bd_operatorgroup) whose operators (bd_operator) include the user.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class OperatorGroupFilterHelper {

    private OperatorGroupFilterHelper() {
    }

    /** Operators (operatorgrpid) of the groups of that type in the org that the user belongs to. */
    public static QFilter getOperatorGroupByUserForAll(long userId, DynamicObject org, String groupType) {
        return new QFilter("operatorgrpid", "in", userGroups(userId, org.getLong("id"), groupType));
    }

    /**
     * Bills of the orgs: in an org whose app parameter isolationParam is on, only those whose group field holds one of the
     * user's groups of that type.
     */
    public static QFilter getQFilterForShare(String appId, String entityId, String isolationParam, String groupTypeCode, String viewType,
            long userId, List<Long> orgIds, String groupField, String operatorField) {
        QFilter share = null;
        for (Long orgId : orgIds) {
            AppParam param = new AppParam();
            param.setAppId(appId);
            param.setViewType(viewType);
            param.setOrgId(orgId);
            QFilter f = new QFilter("org", "=", orgId);
            if (Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache(param).get(isolationParam))) {
                f.and(groupField, "in", userGroups(userId, orgId, groupTypeCode));
            }
            share = share == null ? f : share.or(f);
        }
        return share == null ? new QFilter("id", "=", 0L) : share;
    }

    private static List<Object> userGroups(long userId, Long orgId, String groupType) {
        List<Object> groups = new ArrayList<>();
        QFilter f = new QFilter("operatorid", "=", userId).and("operatorgrpid.org", "=", orgId)
                .and("operatorgrpid.operatorgrouptype", "=", groupType);
        for (DynamicObject row : QueryServiceHelper.query("bd_operator", "operatorgrpid", f.toArray())) {
            if (!groups.contains(row.get("operatorgrpid"))) {
                groups.add(row.get("operatorgrpid"));
            }
        }
        return groups;
    }
}
