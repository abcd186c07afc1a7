// Stand-in for the host platform: org structure (bos_org: parent, isadmin, iscompany).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.mpscmm.msbd.business.helper.OrgHelper;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The administrative orgs (departments) directly under the given orgs. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean onlyDirect) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : Query.find("bos_org", new QFilter("parent", "in", orgIds).and("isadmin", "=", true).toArray())) {
            ids.add((Long) o.getPkValue());
        }
        return ids;
    }

    /** The org itself and the orgs under it, where the org is administrative. */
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
}
