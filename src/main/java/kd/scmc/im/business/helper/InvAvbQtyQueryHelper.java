/*
 * Sums the real-time inventory balance of each material row of either the bill entry or the after
 * entry, keeps each row's total in the page cache and shows all totals in one message. The
 * operation key in the thread cache picks which entry and field names are read. clearAvbQty drops
 * one row's cached total.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Available inventory (im_inv_realbalance: the bill's org, material master, warehouse, baseqty) of entry rows, kept in the page cache under
 * "avbqty_" + row while the row is unchanged.
 */
public class InvAvbQtyQueryHelper {

    private InvAvbQtyQueryHelper() {
    }

    public static void setAvbQtyInfo(IFormView view) {
        List<String> lines = new ArrayList<>();
        // the after-entry query (scmcavbinvquery1) names the after rows, whose fields end in 1
        String suffix = String.valueOf(ThreadCache.get("operateKey")).endsWith("1") ? "1" : "";
        // A key ending in "1" reads afterentity with material1 and warehouse1, any other key reads
        // billentry with material and warehouse.
        String entry = suffix.isEmpty() ? "billentry" : "afterentity";
        DynamicObject org = (DynamicObject) view.getModel().getValue("org");
        for (int row = 0; row < view.getModel().getEntryRowCount(entry); row++) {
            DynamicObject material = (DynamicObject) view.getModel().getValue("material" + suffix, row);
            if (material == null) {
                continue;
            }
            QFilter f = new QFilter("material", "=", material.getLong("masterid"));
            // The balance is matched by material master id, not by the row's inventory-info id;
            // without a bill org the filter compares org to 0.
            f.and(new QFilter("org", "=", org == null ? 0L : org.getPkValue()));
            DynamicObject warehouse = (DynamicObject) view.getModel().getValue("warehouse" + suffix, row);
            // A row without a warehouse sums its balance across every warehouse of the org.
            if (warehouse != null) {
                f.and(new QFilter("warehouse", "=", warehouse.getPkValue()));
            }
            // With no matching balance rows the total stays 0.
            BigDecimal qty = BigDecimal.ZERO;
            for (DynamicObject balance : BusinessDataServiceHelper.load("im_inv_realbalance", "baseqty", f.toArray())) {
                qty = qty.add(balance.getBigDecimal("baseqty"));
            }
            view.getPageCache().put("avbqty_" + row, qty.toPlainString());
            // The message numbers rows from 1 and strips trailing zeros, so a cached "12.500"
            // shows as "12.5" and "100" stays "100".
            lines.add((row + 1) + ": " + qty.stripTrailingZeros().toPlainString());
        }
        // Rows without a material add nothing here, so an entry of such rows shows only the label.
        view.showMessage("可用库存 " + String.join("; ", lines));
    }

    public static void clearAvbQty(String propName, int row, IFormView view) {
        view.getPageCache().remove("avbqty_" + row);
    }
}
