package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Available quantities of bill rows: the base quantity in stock (im_inv_realbalance) of the row's org, material and
 * warehouse, kept per row in page cache "avbqty".
 */
public class InvAvbQtyQueryHelper {

    private static final List<String> KEY_FIELDS = Arrays.asList("org", "material", "warehouse", "location", "lot", "lotnumber");

    private InvAvbQtyQueryHelper() {
    }

    /** Looks the rows' available quantities up and shows them. */
    public static void setAvbQtyInfo(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        Map<String, BigDecimal> avb = new TreeMap<>();
        for (int row = 0; row < model.getEntryRowCount("billentry"); row++) {
            DynamicObject material = (DynamicObject) model.getValue("material", row);
            DynamicObject warehouse = (DynamicObject) model.getValue("warehouse", row);
            if (org == null || material == null || warehouse == null) {
                continue;
            }
            BigDecimal qty = BigDecimal.ZERO;
            for (DynamicObject b : QueryServiceHelper.query("im_inv_realbalance", "baseqty", new QFilter("org", "=", org.getPkValue())
                    .and("material", "=", material.get("masterid_id")).and("warehouse", "=", warehouse.getPkValue()).toArray())) {
                qty = qty.add(b.getBigDecimal("baseqty"));
            }
            avb.put(String.valueOf(row), qty);
            view.showMessage(String.format(ResManager.loadKDString("第%1$s行可用量：%2$s", "InvAvbQtyQueryHelper_0", "scmc-im-business"),
                    row + 1, qty.stripTrailingZeros().toPlainString()));
        }
        view.getPageCache().put("avbqty", JSON.toJSONString(avb));
    }

    /** A change of a field the quantity depends on drops that row's shown quantity. */
    public static void clearAvbQty(String changedField, int row, IFormView view) {
        String cached = view.getPageCache().get("avbqty");
        if (cached == null || !KEY_FIELDS.contains(changedField)) {
            return;
        }
        Map<String, Object> avb = JSON.parseObject(cached);
        if ("org".equals(changedField)) {
            avb.clear();
        } else {
            avb.remove(String.valueOf(row));
        }
        view.getPageCache().put("avbqty", JSON.toJSONString(avb));
    }
}
