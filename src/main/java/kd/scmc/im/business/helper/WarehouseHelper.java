package kd.scmc.im.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Warehouses and their set-up per inventory org (im_warehousesetup).
 */
public class WarehouseHelper {

    private WarehouseHelper() {
    }

    /** Ids of the inventory orgs that have finished initialization: an initialized (initstatus B) warehouse set-up. */
    public static Set<Long> getAllInitOrgId() {
        Set<Long> orgIds = new LinkedHashSet<>();
        DataSet setups = QueryServiceHelper.queryDataSet(WarehouseHelper.class.getName(), "im_warehousesetup", "org",
                new QFilter("initstatus", "=", "B").toArray(), null);
        for (Row row : setups) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }
}
