package kd.scmc.im.business.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which warehouses an org may pick: warehouse isolation (application parameter "warehouseisolate") and data control.
 */
public class WareHouseIsolateHelper {

    private WareHouseIsolateHelper() {
    }

    /** With isolation on, the picker shows only the org's own warehouses; false (nothing set) when isolation is off. */
    public static Boolean setWareHouseIsolateF7Filter(String formId, DynamicObject org, ListShowParameter sp) {
        DynamicObject param = QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "paramvalue",
                new QFilter("number", "=", "warehouseisolate").toArray());
        if (param == null || !"true".equals(param.getString("paramvalue").trim())) {
            return Boolean.FALSE;
        }
        sp.getListFilterParameter().getQFilters().add(new QFilter("createorg", "=", org.getPkValue()));
        return Boolean.TRUE;
    }

    /** The picker shows the warehouses the org controls. */
    public static void setWarehouseQFilterByDataCtrl(long orgId, ListShowParameter sp, String formId, DynamicObject entryRow, String ctrlField) {
        sp.getListFilterParameter().getQFilters().add(new QFilter("id", "in", Arrays.asList(WarehouseHelper.getAllWarehouseIDs(orgId))));
    }
}
