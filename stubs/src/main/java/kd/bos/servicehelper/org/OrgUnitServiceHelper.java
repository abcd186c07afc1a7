// Stand-in for the host platform: orgs by function view, read from the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
}
