package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Warehouses an org may use.
 */
public class WareHouseIsolateHelper {

    private WareHouseIsolateHelper() {
    }

    /** The org's enabled warehouses. */
    public static void setWarehouseQFilterByDataCtrl(long orgId, ListShowParameter sp, String formId, DynamicObject row, String fieldKey) {
        sp.getListFilterParameter().getQFilters().add(BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgId).and("enable", "=", true));
    }
}
