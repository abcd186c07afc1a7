// Stand-in for another module's service (channel orders, ocbsoc): what sale-out bills were pushed from and to.
package kd.bos.stub.biz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Links;
import kd.bos.stub.Store;

public class OCBSOCBosExtendService {

    private OCBSOCBosExtendService() {
    }

    /** The sale-out bills of the map that already have rows pushed to a delivery record. */
    public static List<Long> isSaleOutBillPushDeliveryRecords(Map<Long, List<Long>> outBillEntryIds) {
        List<Long> pushed = new ArrayList<>();
        for (Long outBillId : outBillEntryIds.keySet()) {
            QFilter f = new QFilter("stableid", "=", Links.tableDefine("im_saloutbill", "billentry").getTableId())
                    .and("sbillid", "=", outBillId)
                    .and("ttableid", "=", Links.tableDefine("ocbsoc_delivery_record", "deliverydetail").getTableId());
            if (QueryServiceHelper.exists(Links.ENTITY, f.toArray())) {
                pushed.add(outBillId);
            }
        }
        return pushed;
    }

    /**
     * Per sale-out bill, per entry: the channel sale-order row it came from: the order entry when the optimize parameter
     * matches entries ("A"), else the entry's first sub-entry row; 0 for a row not from a channel sale order.
     */
    public static Map<Long, Map<Long, Long>> getSaleOutBillEntryFromSaleOrderEntryMaps(Map<Long, List<Long>> outBillEntryIds) {
        DynamicObject param = QueryServiceHelper.queryOne("ocdbd_optimize_params", "srcrelationentity", null);
        boolean byEntry = param != null && "A".equals(param.getString("srcrelationentity"));
        Map<Long, Map<Long, Long>> result = new HashMap<>();
        for (Map.Entry<Long, List<Long>> bill : outBillEntryIds.entrySet()) {
            Map<Long, Long> rows = new HashMap<>();
            DynamicObject outBill = Store.load("im_saloutbill", bill.getKey());
            for (DynamicObject row : outBill.getDynamicObjectCollection("billentry")) {
                if (!bill.getValue().contains(row.getLong("id"))) {
                    continue;
                }
                long source = 0L;
                if ("ocbsoc_saleorder".equals(row.getString("mainbillentity"))) {
                    source = row.getLong("mainbillentryid");
                    DynamicObject order = Store.load("ocbsoc_saleorder", row.getLong("mainbillid"));
                    for (DynamicObject entry : order == null || byEntry ? new ArrayList<DynamicObject>() : order.getDynamicObjectCollection("itementry")) {
                        if (entry.getLong("id") == source && !entry.getDynamicObjectCollection("subentryentity").isEmpty()) {
                            source = entry.getDynamicObjectCollection("subentryentity").get(0).getLong("id");
                        }
                    }
                }
                rows.put(row.getLong("id"), source);
            }
            result.put(bill.getKey(), rows);
        }
        return result;
    }
}
