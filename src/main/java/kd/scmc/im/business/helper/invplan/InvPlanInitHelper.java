package kd.scmc.im.business.helper.invplan;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.enums.InitContextEnum;

/**
 * The inventory-plan initialization of a planning org: one im_invplaninit row per kind of data (InitContextEnum),
 * initialized rows in initstatus "1".
 */
public class InvPlanInitHelper {

    private InvPlanInitHelper() {
    }

    /** Creates the org's missing rows, one per kind, not yet initialized ("0"). */
    public static void initConfigData(Long orgId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (InitContextEnum kind : InitContextEnum.values()) {
            if (!QueryServiceHelper.exists("im_invplaninit", new QFilter("org", "=", orgId).and("inittype", "=", kind.name()).toArray())) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("im_invplaninit");
                row.set("org", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
                row.set("inittype", kind.name());
                row.set("initstatus", "0");
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Initializes the rows (overwriting earlier data): initstatus "1", with the calculation plan the user confirmed. */
    public static void initMrpData(Long orgId, List<Long> initIds, long calcPlanId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("im_invplaninit", "id,initstatus,calcplanid",
                new QFilter("id", "in", initIds).toArray());
        for (DynamicObject row : rows) {
            row.set("initstatus", "1");
            row.set("calcplanid", calcPlanId);
        }
        SaveServiceHelper.save(rows);
    }
}
