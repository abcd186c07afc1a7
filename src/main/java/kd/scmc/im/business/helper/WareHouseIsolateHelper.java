package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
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

    /** The isolation filter on the warehouses of bills (billentry.warehouse) in the orgs; null when no org isolates. */
    public static QFilter getWareHoseFilter(String appId, List<Long> orgIds, String entityName) {
        List<Long> isolated = OperatorGroupHelper.isolatedOrgs(entityName, orgIds, "fwarehouseisolate");
        if (isolated.isEmpty()) {
            return null;
        }
        return new QFilter("org.id", "not in", isolated).or(new QFilter("billentry.warehouse.id", "in", currentUserWarehouses(null)));
    }

    /** The warehouse picker of the orgs: with isolation on in any of them, the current user's warehouses of the orgs; else null. */
    public static QFilter getCustomWarehouseF7Filter(String entityName, List<Long> orgIds) {
        if (OperatorGroupHelper.isolatedOrgs(entityName, orgIds, "fwarehouseisolate").isEmpty()) {
            return null;
        }
        return new QFilter("id", "in", currentUserWarehouses(orgIds));
    }

    /** The current user's warehouses, of those orgs (createorg) where orgs are given. */
    private static List<Object> currentUserWarehouses(List<Long> orgIds) {
        List<Object> warehouses = new ArrayList<>();
        QFilter mine = new QFilter("userentry.user", "=", UserServiceHelper.getCurrentUserId());
        QueryServiceHelper.query("bd_warehouse", "id", (orgIds == null ? mine : mine.and("createorg", "in", orgIds)).toArray())
                .forEach(r -> warehouses.add(r.get("id")));
        return warehouses;
    }

    /** With isolation on in the org, the picker shows only the current user's warehouses; false (nothing set) when it is off. */
    public static Boolean setWareHouseIsolateF7Filter(String formId, DynamicObject org, ListShowParameter sp) {
        if (OperatorGroupHelper.isolatedOrgs(formId, Collections.singletonList((Long) org.getPkValue()), "fwarehouseisolate").isEmpty()) {
            return Boolean.FALSE;
        }
        sp.getListFilterParameter().getQFilters().add(new QFilter("userentry.user", "=", UserServiceHelper.getCurrentUserId()));
        return Boolean.TRUE;
    }

    /** The picker shows the warehouses the org controls. */
    public static void setWarehouseQFilterByDataCtrl(long orgId, ListShowParameter sp, String formId, DynamicObject entryRow, String ctrlField) {
        sp.getListFilterParameter().getQFilters().add(new QFilter("id", "in", Arrays.asList(WarehouseHelper.getAllWarehouseIDs(orgId))));
    }

    /**
     * Filter on the rows of an entity that carry an org ("org") and a warehouse (warehouseField): the given orgs, or
     * with none given the orgs the user is permitted in, and a warehouse filled in.
     */
    public static QFilter getCAWHIsolateQFilter(String appId, List<Long> orgIds, String entityName, String warehouseField) {
        List<Long> orgs = new ArrayList<>(orgIds);
        if (orgs.isEmpty()) {
            orgs.addAll(PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "05", appId, entityName,
                    "47150e89000000ac").getHasPermOrgs());
        }
        return new QFilter("org", "in", orgs).and(new QFilter(warehouseField, "is not null", null));
    }
}
