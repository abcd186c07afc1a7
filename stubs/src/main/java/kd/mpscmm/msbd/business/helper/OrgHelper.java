// Stand-in for another module (master data): the company an org belongs to (the org itself or its nearest parent that is a company).
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {

    private OrgHelper() {
    }

    /** {"id": company id} of the org; empty when neither the org nor a parent is a company. */
    public static Map<String, Object> getCompanyByOrgAndCorporation(Long orgId, Boolean onlyCorporation, Boolean includeSelf) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org != null && !Boolean.TRUE.equals(includeSelf)) {
            org = org.getDynamicObject("parent");
        }
        while (org != null && !org.getBoolean("iscompany")) {
            org = org.getDynamicObject("parent");
        }
        if (org == null) {
            return new HashMap<>(2);
        }
        Map<String, Object> company = new HashMap<>(2);
        company.put("id", org.getPkValue());
        return company;
    }
}
