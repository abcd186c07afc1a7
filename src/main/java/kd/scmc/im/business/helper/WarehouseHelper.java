/*
 * Looks up the warehouses an inventory org keeps, the location filter of a warehouse and the orgs
 * whose warehouse set-up is initialized, each method reading the stored data on its own without
 * shared state.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Warehouses of orgs (bd_warehouse.createorg) and their locations (bd_location.warehouse).
 */
public class WarehouseHelper {

    private WarehouseHelper() {
    }

    /** The enabled warehouses the org keeps. */
    public static Long[] getAllWarehouseIDs(Long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject wh : BusinessDataServiceHelper.load("bd_warehouse", "id",
                new QFilter[] {new QFilter("createorg", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)})) {
            // The primary key is cast straight to Long, so bd_warehouse ids must be Long values;
            // an org with no enabled warehouse yields an empty array.
            ids.add((Long) wh.getPkValue());
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * Matches the enabled locations of the given warehouse by its primary key.
     */
    public static QFilter buildLocationQFilter(DynamicObject warehouse) {
        return new QFilter("warehouse", "=", warehouse.getPkValue()).and("enable", "=", Boolean.TRUE);
    }

    /** Ids of the inventory orgs that have finished initialization: an initialized (initstatus B) warehouse set-up. */
    public static Set<Long> getAllInitOrgId() {
        // A LinkedHashSet drops an org that several initialized set-ups name and keeps the order
        // the rows came in.
        Set<Long> orgIds = new LinkedHashSet<>();
        DataSet setups = QueryServiceHelper.queryDataSet(WarehouseHelper.class.getName(), "im_warehousesetup", "org",
                new QFilter("initstatus", "=", "B").toArray(), null);
        try {
            for (Row row : setups) {
                orgIds.add(row.getLong("org"));
            }
        } finally {
            // Closing in finally frees the data set even when reading a row throws.
            setups.close();
        }
        return orgIds;
    }
}
