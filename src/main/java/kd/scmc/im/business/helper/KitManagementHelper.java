package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Kits: a parent material sold as a set of child materials. On a bill the parent row (kitproducttype "kitparent")
 * and its child rows ("kitchild") share kitpid; pricemodel names the row type that carries the kit's price.
 */
public class KitManagementHelper {

    private static final String ENTRY = "billentry";
    private static final String PENDING = "completeDeleteKitRows";
    private static final String DELETE_ROWS = "kitDeleteRows";
    private static final String CALLBACK = "deleteKitRows";

    private KitManagementHelper() {
    }

    /**
     * Per kit pid of the expansion result ({children: [{baseQty per parent base unit, outBaseQty shipped}], fullset}):
     * "maxOutBaseQty", the parent base quantity shipped as complete kits (negative for red pids), and the full-set flags.
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, Map<String, Object>> calMaxBaseQty(Map<Long, Map<String, Object>> kitResult, List<Long> bluePids, List<Long> redPids) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (Map.Entry<Long, Map<String, Object>> kit : kitResult.entrySet()) {
            Long pid = Long.valueOf(kit.getKey().toString());
            boolean red = redPids.contains(pid);
            if (!red && !bluePids.contains(pid)) {
                continue;
            }
            BigDecimal kits = null;
            for (Map<String, Object> child : (List<Map<String, Object>>) kit.getValue().get("children")) {
                BigDecimal perKit = new BigDecimal(child.get("baseQty").toString());
                BigDecimal shipped = new BigDecimal(child.get("outBaseQty").toString()).abs();
                BigDecimal complete = perKit.signum() == 0 ? BigDecimal.ZERO : shipped.divide(perKit, 0, RoundingMode.DOWN);
                kits = kits == null || complete.compareTo(kits) < 0 ? complete : kits;
            }
            Map<String, Object> max = new HashMap<>();
            max.put("maxOutBaseQty", kits == null ? BigDecimal.ZERO : red ? kits.negate() : kits);
            boolean fullSet = Boolean.TRUE.equals(kit.getValue().get("fullset"));
            max.put("hasredorderfullset", fullSet && red);
            max.put("hasblueorderfullset", fullSet && !red);
            result.put(pid, max);
        }
        return result;
    }

    /** qty in srcUnit converted to desUnit of the material (bd_material) at desUnit's precision, with that rounding mode. */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit, int roundingMode) {
        if (material == null || srcUnit == null || desUnit == null || qty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(), (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
        if (conv == null || conv.getInt("denominator") == 0) {
            return BigDecimal.ZERO;
        }
        return qty.multiply(new BigDecimal(conv.getInt("numerator"))).divide(new BigDecimal(conv.getInt("denominator")),
                desUnit.getInt("precision"), RoundingMode.valueOf(roundingMode));
    }

    /** A new qty on a kit parent row keeps each child row's quantity per kit: child qty = child/parent base qty × new qty. */
    public static void reCalKitChildQty(IFormView view, int row, String fieldName) {
        IDataModel model = view.getModel();
        if (!"qty".equals(fieldName) || !"kitparent".equals(model.getValue("kitproducttype", row))) {
            return;
        }
        BigDecimal parentBase = (BigDecimal) model.getValue("baseqty", row);
        BigDecimal qty = (BigDecimal) model.getValue("qty", row);
        if (parentBase == null || parentBase.signum() == 0 || qty == null) {
            return;
        }
        for (int child : kitRows(model, row)) {
            if (child != row) {
                BigDecimal childBase = (BigDecimal) model.getValue("baseqty", child);
                model.setValue("qty", childBase.multiply(qty).divide(parentBase, 10, RoundingMode.HALF_UP).stripTrailingZeros(), child);
            }
        }
    }

    /** The rows of the kit that the row belongs to (same kitpid), the row alone when it is no kit row. */
    private static List<Integer> kitRows(IDataModel model, int row) {
        List<Integer> rows = new ArrayList<>();
        Object pid = model.getValue("kitpid", row);
        for (int i = 0; i < model.getEntryRowCount(ENTRY); i++) {
            if (i == row || (pid != null && ((Long) pid) != 0L && pid.equals(model.getValue("kitpid", i)))) {
                rows.add(i);
            }
        }
        return rows;
    }

    /** Deleting part of a kit asks first whether the whole kit goes; the deletion waits for the answer. */
    public static void deleteKitRow(IFormPlugin plugin, IFormView view, BeforeDeleteRowEventArgs e) {
        List<Integer> all = new ArrayList<>();
        for (int row : e.getRowIndexs()) {
            for (int kitRow : kitRows(view.getModel(), row)) {
                if (!all.contains(kitRow)) {
                    all.add(kitRow);
                }
            }
        }
        if (all.size() == e.getRowIndexs().length) {
            return;
        }
        e.setCancel(true);
        IPageCache cache = view.getPageCache();
        cache.put(PENDING, "false");
        cache.put(DELETE_ROWS, all.toString().replaceAll("[\\[\\] ]", ""));
        view.showConfirm(ResManager.loadKDString("所选行属于套件，是否删除整个套件？", "KitManagementHelper_0", "scmc-im-business"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK, plugin));
    }

    /** Yes deletes every row of the kit; either answer ends the pending deletion. */
    public static void confirmCallBack(MessageBoxClosedEvent e, IPageCache cache, IFormView view) {
        if (!CALLBACK.equals(e.getCallBackId())) {
            return;
        }
        String rows = cache.get(DELETE_ROWS);
        cache.remove(DELETE_ROWS);
        cache.put(PENDING, "true");
        if (e.getResult() == MessageBoxResult.Yes && rows != null) {
            String[] parts = rows.split(",");
            int[] indexes = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                indexes[i] = Integer.parseInt(parts[i]);
            }
            view.getModel().deleteEntryRows(ENTRY, indexes);
        }
        cache.remove(PENDING);
    }

    /** Price and amount are entered only on the kit rows of the type the price model names. */
    public static void setPriceAmtEnable(IFormView view, int row) {
        IDataModel model = view.getModel();
        Object type = model.getValue("kitproducttype", row);
        if (type == null || "".equals(type) || model.getValue("pricemodel", row) == null) {
            return;
        }
        boolean priced = type.equals(model.getValue("pricemodel", row));
        view.setEnable(priced, row, "price", "priceandtax", "amount", "amountandtax", "actualprice", "actualtaxprice");
    }
}
