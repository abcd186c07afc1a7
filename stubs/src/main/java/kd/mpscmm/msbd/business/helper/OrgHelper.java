// Stand-in for the master-data module: the company (accounting org) an org belongs to (bos_org.company).
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgHelper {

    private OrgHelper() {
    }

    public static Map<String, Object> getCompanyByOrgAndCorporation(Long orgId, boolean corporation, boolean includeSelf) {
        DynamicObject org = orgId == null ? null : Store.load("bos_org", orgId);
        DynamicObject company = org == null ? null : org.getDynamicObject("company");
        if (company == null && org != null && includeSelf && org.getBoolean("fisaccounting")) {
            company = org;
        }
        if (company == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", company.getPkValue());
        map.put("number", company.getString("number"));
        map.put("name", company.getString("name"));
        return map;
    }
}
