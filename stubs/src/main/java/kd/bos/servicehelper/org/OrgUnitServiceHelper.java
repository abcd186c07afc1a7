// Stand-in for the host platform: orgs by function view, read from the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.mpscmm.msbd.business.helper.OrgHelper;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The enabled orgs of a function view: "05" inventory (fisinventory), any other view every enabled org. */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisabled) {
        List<QFilter> filters = new ArrayList<>();
        if (!includeDisabled) {
            filters.add(new QFilter("enable", "=", Boolean.TRUE));
        }
        if ("05".equals(viewNumber)) {
            filters.add(new QFilter("fisinventory", "=", Boolean.TRUE));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Query.find("bos_org", filters.toArray(new QFilter[0]))) {
            ids.add((Long) org.getPkValue());
        }
        return ids;
    }

    /** The administrative orgs (departments) directly under the given orgs. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean onlyDirect) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : Query.find("bos_org", new QFilter("parent", "in", orgIds).and("isadmin", "=", true).toArray())) {
            ids.add((Long) o.getPkValue());
        }
        return ids;
    }

    /** The org itself (when asked) and the administrative orgs under it. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : Query.find("bos_org", new QFilter("isadmin", "=", true).toArray())) {
            if ((includeSelf && orgId.equals(o.getPkValue())) || orgId.equals(o.getLong("parent"))) {
                ids.add((Long) o.getPkValue());
            }
        }
        return ids;
    }

    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean corporation, boolean settleOrg) {
        Map<String, Object> company = OrgHelper.getCompanyByOrgAndCorporation(orgId, corporation, settleOrg);
        return company == null ? new HashMap<>() : company;
    }

    /** The orgs themselves (when asked) and every administrative org below them, level by level. */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> ids = new ArrayList<>(includeSelf ? orgIds : new ArrayList<>());
        List<Long> level = orgIds;
        while (!level.isEmpty()) {
            level = getAdminOrgRelation(level, true);
            level.removeAll(ids);
            ids.addAll(level);
        }
        return ids;
    }

    /** Whether the org has the function: "10" accounting (fisaccounting), "05" inventory (fisinventory). */
    public static boolean checkOrgFunction(Long orgId, String function) {
        DynamicObject org = orgId == null ? null : kd.bos.stub.Store.load("bos_org", orgId);
        return org != null && org.getBoolean("10".equals(function) ? "fisaccounting" : "fisinventory");
    }

    /** The orgs of the other view related to the org (bos_org_biz rows): "orgId" holds their ids. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean from = "fromorg".equals(param.getDirectViewType());
        QFilter filter = new QFilter(from ? "toorg" : "fromorg", "=", param.getOrgId()).and("fromviewtype", "=", param.getFromViewType())
                .and("toviewtype", "=", param.getToViewType());
        List<Long> ids = new ArrayList<>();
        for (DynamicObject relation : Query.find("bos_org_biz", filter.toArray())) {
            ids.add(relation.getLong(from ? "fromorg" : "toorg"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("orgId", ids);
        return result;
    }
}
