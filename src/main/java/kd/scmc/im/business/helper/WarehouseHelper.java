package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
            ids.add((Long) wh.getPkValue());
        }
        return ids.toArray(new Long[0]);
    }

    public static QFilter buildLocationQFilter(DynamicObject warehouse) {
        return new QFilter("warehouse", "=", warehouse.getPkValue());
    }
}
