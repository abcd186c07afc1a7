/*
 * Fills the warehouse of chosen entry rows in two passes that share state through the page cache.
 * execMatchingFromView applies the full-cover matches at once and parks the rest under one key.
 * When the confirm closes, confirmCallBack reads and clears that key and, on Yes, applies partial
 * matches.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Outbound matching of entry rows to stock: each row takes the warehouse of the first real balance
 * (im_inv_realbalance) of its material in the bill's org (bizorg on a material requisition) that covers its base
 * quantity. Rows nothing covers are offered for a confirm ("cb_matchruleout_new"); Yes matches them to the largest balance.
 */
public class MatchingRuleOutNewHelper {

    /**
     * Page-cache value is "entryKey:r1,r2" with 0-based rows. A later run overwrites any earlier
     * pending set.
     */
    private static final String UNMATCHED = "matchruleout_unmatched";

    private MatchingRuleOutNewHelper() {
    }

    public static void execMatchingFromView(AbstractFormPlugin plugin, String formId, String entryKey, String opKey, IFormView view,
            List<Integer> rows) {
        List<String> unmatched = new ArrayList<>();
        List<String> matched = new ArrayList<>();
        for (int row : rows) {
            DynamicObject balance = match(view, row, false);
            if (balance == null) {
                unmatched.add(String.valueOf(row));
            } else {
                apply(view, entryKey, row, balance);
                // The message shows 1-based numbers while unmatched keeps 0-based indexes for the
                // callback. For example, row 0 is shown as 1.
                matched.add(String.valueOf(row + 1));
            }
        }
        if (!matched.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("已匹配行：", "MatchingRuleOutNewHelper_0", "scmc-im-business") + String.join(",", matched));
        }
        if (!unmatched.isEmpty()) {
            // The entry key is stored with the rows because the callback gets only the view and
            // the event.
            view.getPageCache().put(UNMATCHED, entryKey + ":" + String.join(",", unmatched));
            view.showConfirm(ResManager.loadKDString("部分行库存不足，是否按现有库存匹配？", "MatchingRuleOutNewHelper_1", "scmc-im-business"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("cb_matchruleout_new", plugin));
        }
    }

    public static void confirmCallBack(IFormView view, MessageBoxClosedEvent e) {
        String pending = view.getPageCache().get(UNMATCHED);
        // It is removed before the result check, so any close other than Yes also drops the
        // pending rows.
        view.getPageCache().remove(UNMATCHED);
        if (pending == null || e.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // The text before the first ':' is the entry key, so "billentry:0,3" gives rows 0 and 3.
        String entryKey = pending.substring(0, pending.indexOf(':'));
        for (String row : pending.substring(pending.indexOf(':') + 1).split(",")) {
            // A row whose material is now empty, or that has no positive balance, is skipped.
            DynamicObject balance = match(view, Integer.parseInt(row), true);
            if (balance != null) {
                apply(view, entryKey, Integer.parseInt(row), balance);
            }
        }
    }

    /** The first balance of the row's material in the bill's org covering its base quantity or, when partial, the largest one. */
    private static DynamicObject match(IFormView view, int row, boolean partial) {
        DynamicObject material = (DynamicObject) view.getModel().getValue("material", row);
        if (material == null) {
            return null;
        }
        BigDecimal qty = (BigDecimal) view.getModel().getValue("baseqty", row);
        // A material requisition keeps its org in bizorg. With no org, the filter compares against
        // 0.
        DynamicObject org = (DynamicObject) view.getModel().getValue("im_materialreqbill".equals(view.getEntityId()) ? "bizorg" : "org");
        QFilter filter = new QFilter("material", "=", material.getLong("masterid")).and("org", "=", org == null ? 0L : org.getPkValue());
        DynamicObject best = null;
        for (DynamicObject b : BusinessDataServiceHelper.load("im_inv_realbalance", "id,baseqty,warehouse", filter.toArray())) {
            BigDecimal stock = b.getBigDecimal("baseqty");
            // For example, with a need of 10 and balances 4, 12 and 15 in load order, the first
            // pass returns 12 and the partial pass returns 15. Ties keep the earlier one, and with
            // no base quantity the first pass matches nothing.
            if (!partial && qty != null && stock.compareTo(qty) >= 0) {
                return b;
            }
            if (partial && stock.signum() > 0 && (best == null || stock.compareTo(best.getBigDecimal("baseqty")) > 0)) {
                best = b;
            }
        }
        return best;
    }

    private static void apply(IFormView view, String entryKey, int row, DynamicObject balance) {
        view.getModel().setValue("warehouse", balance.getLong("warehouse"), row);
        // The row's cache entry keeps the matched balance id and replaces any earlier match for
        // that row.
        view.getPageCache().put(MatchingRuleOutPageCache.key(row, entryKey), String.valueOf(balance.getPkValue()));
    }
}
