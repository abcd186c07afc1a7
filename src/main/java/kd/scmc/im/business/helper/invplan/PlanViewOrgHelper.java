/*
 * Reads the ids of the bos_org rows flagged fisplan.
 */
package kd.scmc.im.business.helper.invplan;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The orgs of the inventory-plan view: the planning orgs (bos_org.fisplan).
 */
public class PlanViewOrgHelper {

    private PlanViewOrgHelper() {
    }

    public static Set<Long> getOrgIdsByPlanView() {
        // The LinkedHashSet keeps the query's order and drops any repeated id. With no planning
        // orgs the set is empty.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("fisplan", "=", Boolean.TRUE).toArray())) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
