// Stand-in for another module (master data): org structure (bos_org parent, iscompany).
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgHelper {

    private OrgHelper() {
    }

    /** {"id": the org itself or the first org above it that is a company}; null when there is none. */
    public static Map<String, Object> getCompanyByOrgAndCorporation(long orgId, Boolean corporation, Boolean settleOrg) {
        DynamicObject org = Store.load("bos_org", orgId);
        for (int depth = 0; org != null && depth < 20; depth++) {
            if (org.getBoolean("iscompany")) {
                Map<String, Object> company = new HashMap<>();
                company.put("id", org.getPkValue());
                return company;
            }
            org = org.getDynamicObject("parent");
        }
        return null;
    }
}
