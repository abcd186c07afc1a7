// Stand-in for another module's service (sales, sm): the structure of kits sold on sales orders.
package kd.bos.stub.biz;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class SalService {

    private SalService() {
    }

    /**
     * Per kit parent row {billEntity, billId, billEntryId, baseQty} of an order, keyed by the parent row id: status, the
     * parent's prices, whether the order ships full sets only (fullsetdelivery), and per child row its base quantity per
     * parent base unit and the base quantity shipped on sale-out rows of that kit.
     */
    public static String expandKitStructure(List<Map<String, Object>> params) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map<String, Object> param : params) {
            Long pid = Long.valueOf(param.get("billEntryId").toString());
            Map<String, Object> kit = new LinkedHashMap<>();
            result.put(pid, kit);
            DynamicObject order = Store.load(param.get("billEntity").toString(), param.get("billId"));
            DynamicObject parent = null;
            for (DynamicObject row : order == null ? new ArrayList<DynamicObject>() : order.getDynamicObjectCollection("billentry")) {
                parent = row.getLong("id") == pid ? row : parent;
            }
            if (parent == null || parent.getBigDecimal("baseqty").signum() == 0) {
                kit.put("status", "FAIL");
                continue;
            }
            kit.put("status", "SUCCESS");
            kit.put("fullset", order.getBoolean("fullsetdelivery"));
            Map<String, Object> prices = new LinkedHashMap<>();
            prices.put("price", parent.getBigDecimal("price"));
            prices.put("priceAndTax", parent.getBigDecimal("priceandtax"));
            prices.put("discountRate", parent.getBigDecimal("discountrate"));
            prices.put("discountAmount", parent.getBigDecimal("discountamount"));
            kit.put("parent", prices);
            List<Map<String, Object>> children = new ArrayList<>();
            for (DynamicObject row : order.getDynamicObjectCollection("billentry")) {
                if (row.getLong("kitpid") == pid && row.getLong("id") != pid) {
                    Map<String, Object> child = new LinkedHashMap<>();
                    child.put("baseQty", row.getBigDecimal("baseqty").divide(parent.getBigDecimal("baseqty"), 10, RoundingMode.HALF_UP));
                    BigDecimal shipped = BigDecimal.ZERO;
                    for (Object[] out : Query.rows("im_saloutbill", "billentry.baseqty", new QFilter("billentry.kitpid", "=", pid)
                            .and("billentry.mainbillentryid", "=", row.getLong("id")).toArray(), null).rows) {
                        shipped = shipped.add((BigDecimal) out[0]);
                    }
                    child.put("outBaseQty", shipped);
                    children.add(child);
                }
            }
            kit.put("children", children);
        }
        return JSON.toJSONString(result);
    }
}
