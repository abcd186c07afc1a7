/*
 * Keeps the three quantities of an entry row in step: when the quantity, the base quantity or the
 * secondary quantity changes, the new value is converted from that field's unit into the other two
 * units with BillUnitAndQtytHelper.getDesQtyConv. QtyConvertConfig carries the six field keys, so
 * the same methods serve any entry that names its fields differently. Each public method only
 * picks which unit key is the source and which two unit and quantity pairs are the targets, then
 * hands off to convert. The caller passes the row's material, which the conversion uses.
 */
package kd.scmc.im.business.helper.midwaylot;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;

/**
 * 中途启用向导库存调整分录的数量换算：数量、基本数量、辅助数量之一改动时按物料的单位换算带出另外两个。
 */
public class MidwayQtyConvertHelper {

    private MidwayQtyConvertHelper() {
    }

    /** 分录上数量、单位字段的标识。 */
    public static class QtyConvertConfig {
        /**
         * The keys pair up as qtyKey with unitKey, baseQtyKey with baseUnitKey and qty2ndKey with
         * unit2ndKey; convert relies on this pairing to read each target's unit.
         */
        final String qtyKey;
        final String baseQtyKey;
        final String qty2ndKey;
        final String unitKey;
        final String baseUnitKey;
        final String unit2ndKey;

        private QtyConvertConfig(String qtyKey, String baseQtyKey, String qty2ndKey, String unitKey, String baseUnitKey, String unit2ndKey) {
            this.qtyKey = qtyKey;
            this.baseQtyKey = baseQtyKey;
            this.qty2ndKey = qty2ndKey;
            this.unitKey = unitKey;
            this.baseUnitKey = baseUnitKey;
            this.unit2ndKey = unit2ndKey;
        }

        /**
         * The only way to build a config, since the constructor is private; all six keys are taken
         * as given, with no checks.
         */
        public static QtyConvertConfig of(String qtyKey, String baseQtyKey, String qty2ndKey, String unitKey, String baseUnitKey, String unit2ndKey) {
            return new QtyConvertConfig(qtyKey, baseQtyKey, qty2ndKey, unitKey, baseUnitKey, unit2ndKey);
        }
    }

    /** 数量改动：带出基本数量和辅助数量。 */
    public static void changeChgBaseQtyAnd2ndQty(IFormView view, int row, ChangeData change, DynamicObject material, QtyConvertConfig cfg) {
        // The edited field is the quantity, so its unit is the source; for example, a new quantity
        // of 12 is converted from unitKey into both the base unit and the secondary unit.
        convert(view, row, material, cfg.unitKey, qty(change), cfg.baseUnitKey, cfg.baseQtyKey, cfg.unit2ndKey, cfg.qty2ndKey);
    }

    /** 基本数量改动：带出数量和辅助数量。 */
    public static void changeChgQtyAnd2ndQty(IFormView view, int row, ChangeData change, DynamicObject material, QtyConvertConfig cfg) {
        convert(view, row, material, cfg.baseUnitKey, qty(change), cfg.unitKey, cfg.qtyKey, cfg.unit2ndKey, cfg.qty2ndKey);
    }

    /** 辅助数量改动：带出基本数量和数量。 */
    public static void changeChgBaseQtyAndQty(IFormView view, int row, ChangeData change, DynamicObject material, QtyConvertConfig cfg) {
        convert(view, row, material, cfg.unit2ndKey, qty(change), cfg.baseUnitKey, cfg.baseQtyKey, cfg.unitKey, cfg.qtyKey);
    }

    /**
     * A cleared field (null new value) converts as zero, so both targets get a converted zero and
     * do not keep stale values; the value is parsed through its text, so a number or a numeric
     * string both work.
     */
    private static BigDecimal qty(ChangeData change) {
        Object v = change.getNewValue();
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /** 把 srcUnit 下的 qty 换算到两个目标单位并写入分录行；目标单位为空时不写。 */
    private static void convert(IFormView view, int row, DynamicObject material, String srcUnitKey, BigDecimal qty,
            String unitKey1, String qtyKey1, String unitKey2, String qtyKey2) {
        IDataModel model = view.getModel();
        DynamicObject srcUnit = (DynamicObject) model.getValue(srcUnitKey, row);
        // Each target is handled on its own: if only one target unit is filled, only that quantity
        // is written and the other is left as it was.
        for (String[] target : new String[][]{{unitKey1, qtyKey1}, {unitKey2, qtyKey2}}) {
            DynamicObject desUnit = (DynamicObject) model.getValue(target[0], row);
            // With no source unit nothing is written at all, because there is no unit to convert
            // from.
            if (srcUnit != null && desUnit != null) {
                model.setValue(target[1], BillUnitAndQtytHelper.getDesQtyConv(material, srcUnit, qty, desUnit), row);
            }
        }
    }
}
