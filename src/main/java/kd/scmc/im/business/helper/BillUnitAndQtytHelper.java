package kd.scmc.im.business.helper;

import kd.bos.entity.datamodel.IDataModel;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.enums.PrecisionAccountEnum;

/**
 * Quantity conversion between a material's units.
 */
public class BillUnitAndQtytHelper {

    private BillUnitAndQtytHelper() {
    }

    /**
     * The quantity in desUnit: qty / (denominator / numerator) of the material's conversion, at desUnit's precision,
     * rounded by its precisionaccount. Same unit gives qty; missing input, no conversion or no precisionaccount give 0.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (material == null || srcUnit == null || desUnit == null || qty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(), (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
        if (conv == null || conv.getInt("numerator") == 0 || conv.getInt("denominator") == 0
                || desUnit.getString("precisionaccount").isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal rate = new BigDecimal(conv.getInt("denominator")).divide(new BigDecimal(conv.getInt("numerator")), 10, RoundingMode.HALF_UP);
        return qty.divide(rate, desUnit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(desUnit.getInt("precisionaccount")));
    }

    /** The rate such that a quantity in srcUnit times it is the quantity in desUnit (box to piece: 12); 0 when no conversion. */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId, Map<String, String> cache) {
        if (srcUnitId == null || desUnitId == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnitId.equals(desUnitId)) {
            return BigDecimal.ONE;
        }
        String key = materialId + "_" + srcUnitId + "_" + desUnitId;
        String cached = cache == null ? null : cache.get(key);
        if (cached != null) {
            return new BigDecimal(cached);
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        BigDecimal rate = conv == null || conv.getInt("denominator") == 0 ? BigDecimal.ZERO
                : new BigDecimal(conv.getInt("numerator")).divide(new BigDecimal(conv.getInt("denominator")), 10, RoundingMode.HALF_UP);
        if (cache != null) {
            cache.put(key, rate.toPlainString());
        }
        return rate;
    }

    /**
     * Keeps a row's quantity and base quantity consistent through the material's conversion: a changed unit or
     * quantity gives the base quantity, a changed base quantity the quantity (written silently).
     */
    public static void setBizQtyAndUnit(IDataModel model, int row, String changedField, Object newValue) {
        DynamicObject master = (DynamicObject) model.getValue("materialmasterid", row);
        DynamicObject unit = (DynamicObject) model.getValue("unit", row);
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", row);
        if ("baseqty".equals(changedField)) {
            DataChangeHelper.setValue(model, "qty", getDesQtyConv(master, baseUnit, (BigDecimal) model.getValue("baseqty", row), unit), row, false);
        } else if (!"qtyunit2nd".equals(changedField)) {
            DataChangeHelper.setValue(model, "baseqty", getDesQtyConv(master, unit, (BigDecimal) model.getValue("qty", row), baseUnit), row, false);
        }
    }
}
