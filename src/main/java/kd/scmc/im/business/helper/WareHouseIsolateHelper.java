package kd.scmc.im.business.helper;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Warehouse isolation by data control: in an org whose parameter fwarehouseisolate is on, a user sees only the
 * bills whose rows lie in warehouses he is a user of (bd_warehouse userentry).
 */
public class WareHouseIsolateHelper {

    private WareHouseIsolateHelper() {
    }

    /** Adds to the list query: bills of isolated orgs only with rows in the current user's warehouses. */
    public static void setWareHoseFilterByDataCtrl(String appId, SetFilterEvent e, List<Long> mainOrgIds, String entityName) {
        List<Long> isolated = OperatorGroupHelper.isolatedOrgs(entityName, mainOrgIds, "fwarehouseisolate");
        if (isolated.isEmpty() || EntityMetadataCache.getDataEntityType(entityName).findProperty("warehouse") == null) {
            return;
        }
        List<Object> warehouses = new ArrayList<>();
        QueryServiceHelper.query("bd_warehouse", "id", new QFilter("userentry.user", "=", UserServiceHelper.getCurrentUserId()).toArray())
                .forEach(r -> warehouses.add(r.get("id")));
        e.getQFilters().add(new QFilter("org.id", "not in", isolated).or(new QFilter("billentry.warehouse.id", "in", warehouses)));
    }

    /** The F7 of a bill's warehouse: the org's enabled warehouses. */
    public static void setWarehouseQFilterByDataCtrl(long orgId, ListShowParameter sp, String formId, DynamicObject row, String fieldKey) {
        sp.getListFilterParameter().getQFilters().add(BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgId).and("enable", "=", true));
    }
}
