package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Operator-group isolation: in an org whose parameter foperatorgroupisolate is on, a user sees only the bills of the
 * operator groups he belongs to (bd_operator).
 */
public class OperatorGroupHelper {

    private OperatorGroupHelper() {
    }

    /** Adds to the list query: bills of isolated orgs only in the current user's operator groups. */
    public static void setOperatorGroupFilter(String appId, SetFilterEvent e, List<Long> mainOrgIds, String entityName) {
        List<Long> isolated = isolatedOrgs(entityName, mainOrgIds, "foperatorgroupisolate");
        if (isolated.isEmpty() || EntityMetadataCache.getDataEntityType(entityName).getProperty("operatorgroup") == null) {
            return;
        }
        QFilter mine = new QFilter("operatorid", "=", UserServiceHelper.getCurrentUserId()).and("operatorgrpid.org", "in", isolated);
        List<Object> groups = new ArrayList<>();
        QueryServiceHelper.query("bd_operator", "operatorgrpid", mine.toArray()).forEach(r -> groups.add(r.get("operatorgrpid")));
        e.getQFilters().add(new QFilter("org.id", "not in", isolated).or(new QFilter("operatorgroup.id", "in", groups)));
    }

    /** Those of the orgs whose app parameter of that key is on. */
    static List<Long> isolatedOrgs(String entityName, List<Long> orgIds, String paramKey) {
        List<Long> isolated = new ArrayList<>();
        for (Long orgId : orgIds == null ? new ArrayList<Long>() : orgIds) {
            if (Boolean.TRUE.equals(AppParameterHelper.getAppParameterByFormId(entityName, orgId, paramKey))) {
                isolated.add(orgId);
            }
        }
        return isolated;
    }

    /** Operators (bd_operator, user operatorid) of the org's operator groups that the user belongs to. */
    public static QFilter getOperatorGroupByUserForAll(long userId, DynamicObject org) {
        List<Object> orgGroups = new ArrayList<>();
        QueryServiceHelper.query("bd_operatorgroup", "id",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) org.getPkValue())}).forEach(r -> orgGroups.add(r.get("id")));
        List<Object> groups = new ArrayList<>();
        for (DynamicObject op : QueryServiceHelper.query("bd_operator", "operatorgrpid",
                new QFilter("operatorid", "=", userId).and("operatorgrpid", "in", orgGroups).toArray())) {
            groups.add(op.get("operatorgrpid"));
        }
        return new QFilter("operatorgrpid", "in", groups);
    }
}
