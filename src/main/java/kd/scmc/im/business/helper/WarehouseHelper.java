package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Warehouses and their locations (bd_location: warehouse).
 */
public class WarehouseHelper {

    private WarehouseHelper() {
    }

    public static QFilter buildLocationQFilter(DynamicObject warehouse) {
        return new QFilter("warehouse", "=", warehouse.getPkValue()).and("enable", "=", true);
    }
}
