/*
 * Splits one inventory adjustment entry row into several and checks the split. showSplitRowDialog
 * opens a modal dialog whose close callback reaches the plugin under the given actionId, and
 * doSplitRow takes the row count and create type that come back. A SplitConfig names the entry's
 * fields for both doSplitRow and the check. checkRealBalEntryQtyByGroup then sums rows per real
 * balance id and material to confirm that the split kept the original quantities.
 */
package kd.scmc.im.business.helper.midwaylot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 中途启用向导库存调整分录的拆行：拆分弹框、按所选方式新增拆分行、按原始库存行分组校验调整数量。
 * 原始库存行带即时库存数量（realbal*），拆分行的即时库存数量为空，删除行即据此区分。
 */
public class MidwayEntryRowSplitHelper {

    /** 拆分弹框 */
    public static final String SPLIT_FORM_ID = "im_midwaysplitrow";
    /** 拆分方式：新增行数量为零，由用户录入 */
    public static final String CREATE_TYPE_EMPTY = "1";
    /** 拆分方式：当前行调整数量平均分到原行和新增行 */
    public static final String CREATE_TYPE_AVERAGE = "2";

    private MidwayEntryRowSplitHelper() {
    }

    /** 库存调整分录的字段标识。 */
    public static class SplitConfig {
        /**
         * Keys are package-private and set only through the chained setters, and any key left
         * unset stays null.
         */
        String entryKey;
        String qtyKey;
        String baseQtyKey;
        String qty2ndKey;
        String realQtyKey;
        String realBaseQtyKey;
        String realQty2ndKey;
        String realBalIdKey;
        String materialKey;

        /**
         * Start with of(entryKey) and chain chgQty, realBalQty and realBalId. doSplitRow reads the
         * quantity and real quantity keys, and the check also reads realBalIdKey and materialKey.
         */
        public static SplitConfig of(String entryKey) {
            SplitConfig cfg = new SplitConfig();
            cfg.entryKey = entryKey;
            return cfg;
        }

        public SplitConfig chgQty(String qtyKey, String baseQtyKey, String qty2ndKey) {
            this.qtyKey = qtyKey;
            this.baseQtyKey = baseQtyKey;
            this.qty2ndKey = qty2ndKey;
            return this;
        }

        public SplitConfig realBalQty(String realQtyKey, String realBaseQtyKey, String realQty2ndKey) {
            this.realQtyKey = realQtyKey;
            this.realBaseQtyKey = realBaseQtyKey;
            this.realQty2ndKey = realQty2ndKey;
            return this;
        }

        public SplitConfig realBalId(String realBalIdKey, String materialKey) {
            this.realBalIdKey = realBalIdKey;
            this.materialKey = materialKey;
            return this;
        }
    }

    /** 当前行有物料时打开拆分弹框，弹框返回 {rowcount, createtype} 给 plugin 的回调 actionId。 */
    public static void showSplitRowDialog(IFormView view, IFormPlugin plugin, String entryKey, String materialKey, String actionId) {
        int row = selectedRow(view, entryKey);
        // The material is read from the model, so a selected row without a material gets a tip and
        // no dialog opens.
        if (row < 0 || view.getModel().getValue(materialKey, row) == null) {
            view.showTipNotification(ResManager.loadKDString("请选择一条有物料的记录进行拆分。", "MidwayEntryRowSplitHelper_0",
                    "scmc-im-business", new Object[0]));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(SPLIT_FORM_ID);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(param);
    }

    /** 在所选行之后追加 rowCount 个拆分行：复制维度，即时库存数量置空，调整数量按 createType 分配。 */
    public static void doSplitRow(IFormView view, SplitConfig cfg, int rowCount, String createType) {
        int row = selectedRow(view, cfg.entryKey);
        // A negative row, meaning nothing is selected, or a count of zero or less does nothing.
        if (row < 0 || rowCount <= 0) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject source = model.getEntryRowEntity(cfg.entryKey, row);
        String[] qtyKeys = {cfg.qtyKey, cfg.baseQtyKey, cfg.qty2ndKey};
        BigDecimal[] shares = new BigDecimal[qtyKeys.length];
        boolean average = CREATE_TYPE_AVERAGE.equals(createType);
        model.beginInit();
        for (int i = 0; i < qtyKeys.length; i++) {
            BigDecimal total = getBigDecimal(source.get(qtyKeys[i]));
            // With average, each new row gets total/(rowCount+1) truncated to ten decimals and the
            // source keeps the rest, so the sum stays exact. For example, a total of 10 with
            // rowCount 2 gives shares of 3.3333333333, and the source keeps 3.3333333334. Any
            // other create type gives zero shares, so the source keeps the whole total.
            shares[i] = average ? total.divide(BigDecimal.valueOf(rowCount + 1L), 10, BigDecimal.ROUND_DOWN).stripTrailingZeros() : BigDecimal.ZERO;
            model.setValue(qtyKeys[i], total.subtract(shares[i].multiply(BigDecimal.valueOf(rowCount))), row);
        }
        for (int n = 0; n < rowCount; n++) {
            int newRow = model.createNewEntryRow(cfg.entryKey);
            // Every non-entry property except id and seq is copied, so new rows keep the source's
            // real balance id and material and fall into its group in checkRealBalEntryQtyByGroup.
            for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
                String key = p.getName();
                if (!(p instanceof EntryProp) && !"id".equals(key) && !"seq".equals(key)) {
                    model.setValue(key, source.get(key), newRow);
                }
            }
            // Null real quantities count as zero in the group check, so a group's original
            // quantity comes only from its source row.
            model.setValue(cfg.realQtyKey, null, newRow);
            model.setValue(cfg.realBaseQtyKey, null, newRow);
            model.setValue(cfg.realQty2ndKey, null, newRow);
            for (int i = 0; i < qtyKeys.length; i++) {
                model.setValue(qtyKeys[i], shares[i], newRow);
            }
        }
        model.endInit();
        view.updateView(cfg.entryKey);
    }

    /** 按即时库存行（realbalid + 物料）分组，组内调整数量合计须等于原始即时库存数量；返回每个不平的组一条提示。 */
    public static List<String> checkRealBalEntryQtyByGroup(DynamicObjectCollection entry, SplitConfig cfg) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : entry) {
            DynamicObject material = row.getDynamicObject(cfg.materialKey);
            // The key joins the real balance id and the material id, using 0 when there is no
            // material. For example, balance 5 with material 7 gives "5_7".
            String key = row.getLong(cfg.realBalIdKey) + "_" + (material == null ? 0L : material.getLong("id"));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<String> messages = new ArrayList<>();
        String[][] pairs = {{cfg.qtyKey, cfg.realQtyKey}, {cfg.baseQtyKey, cfg.realBaseQtyKey}, {cfg.qty2ndKey, cfg.realQty2ndKey}};
        // LinkedHashMap keeps groups in entry order, so messages appear in the order of each
        // group's first row.
        for (List<DynamicObject> rows : groups.values()) {
            for (String[] pair : pairs) {
                BigDecimal adjusted = BigDecimal.ZERO;
                BigDecimal original = BigDecimal.ZERO;
                for (DynamicObject row : rows) {
                    adjusted = adjusted.add(getBigDecimal(row.get(pair[0])));
                    original = original.add(getBigDecimal(row.get(pair[1])));
                }
                // compareTo ignores scale, so 10 and 10.00 match. If a source real qty of 10 is
                // split into rows adjusted to 4 and 5, the sums are 9 against 10 and one message
                // is produced.
                if (adjusted.compareTo(original) != 0) {
                    DynamicObject material = rows.get(0).getDynamicObject(cfg.materialKey);
                    messages.add(String.format(ResManager.loadKDString("库存调整第%1$s行物料“%2$s”拆分后调整数量合计%3$s与即时库存数量%4$s不一致。",
                            "MidwayEntryRowSplitHelper_1", "scmc-im-business", new Object[0]), rows.get(0).getInt("seq"),
                            material == null ? "" : material.getString("number"), adjusted.stripTrailingZeros().toPlainString(),
                            original.stripTrailingZeros().toPlainString()));
                    // Only the first unbalanced quantity pair is reported, so each group yields at
                    // most one message.
                    break;
                }
            }
        }
        return messages;
    }

    /** null 或非数字为 0；BigDecimal 原样；其他数字按文本转换。 */
    public static BigDecimal getBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Other Number types go through toString, so a Double 0.1 becomes exactly 0.1 rather
            // than its binary expansion; strings and all other types give zero.
            return new BigDecimal(value.toString());
        }
        return BigDecimal.ZERO;
    }

    /** 分录所选的第一行，未选时为当前行。 */
    private static int selectedRow(IFormView view, String entryKey) {
        int[] rows = ((EntryGrid) view.getControl(entryKey)).getSelectRows();
        // Only the first selected row is used. With no selection it falls back to the model's
        // current row, and callers treat a negative result as no row.
        return rows != null && rows.length > 0 ? rows[0] : view.getModel().getEntryCurrentRowIndex(entryKey);
    }
}
