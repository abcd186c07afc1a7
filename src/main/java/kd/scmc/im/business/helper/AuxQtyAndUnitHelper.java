package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;

/**
 * The secondary quantity (qtyunit2nd in unit2nd) of an entry row; the rate from unit2nd to the base unit is kept in
 * the page cache under "unit2ndrate_" + row.
 */
public class AuxQtyAndUnitHelper {

    private AuxQtyAndUnitHelper() {
    }

    /**
     * A change of qtyunit2nd sets the base and entered quantities; any other quantity or unit change sets qtyunit2nd; each
     * only where the material's unitconvertdir allows it.
     */
    public static void setAuxBizQtyAndUnit(IPageCache pageCache, IDataModel model, int row, String propName, Object newValue) {
        String cached = pageCache.get("unit2ndrate_" + row);
        BigDecimal rate = cached == null ? BigDecimal.ZERO : new BigDecimal(cached);
        DynamicObject material = (DynamicObject) model.getValue("material", row);
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        String dir = master == null ? null : master.getString("unitconvertdir");
        // the material's direction: A quantity drives the second unit, B the second unit drives the quantity, C both
        if (model.getValue("unit2nd", row) == null || rate.signum() == 0
                || !"C".equals(dir) && !("qtyunit2nd".equals(propName) ? "B" : "A").equals(dir)) {
            return;
        }
        model.beginInit();
        try {
            if ("qtyunit2nd".equals(propName)) {
                BigDecimal baseQty = newValue == null ? BigDecimal.ZERO : ((BigDecimal) newValue).multiply(rate);
                model.setValue("baseqty", baseQty, row);
                DynamicObject unit = (DynamicObject) model.getValue("unit", row);
                DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", row);
                if (material != null && unit != null && baseUnit != null) {
                    BigDecimal toUnit = BillUnitAndQtytHelper.getUnitRateConv(material.getLong("masterid"), (Long) baseUnit.getPkValue(),
                            (Long) unit.getPkValue(), (Map<String, String>) null);
                    model.setValue("qty", baseQty.multiply(toUnit), row);
                }
            } else {
                BigDecimal baseQty = (BigDecimal) model.getValue("baseqty", row);
                model.setValue("qtyunit2nd", baseQty == null ? null : baseQty.divide(rate, 10, RoundingMode.HALF_UP).stripTrailingZeros(), row);
            }
        } finally {
            model.endInit();
        }
    }

    /** The rate from the material's second unit to its base unit, cached under that key; null when there is none. */
    public static BigDecimal getRateCache(IPageCache pageCache, DynamicObject material, String cacheKey) {
        String cached = pageCache.get(cacheKey);
        if (cached != null) {
            return new BigDecimal(cached);
        }
        DynamicObject unit2nd = material.getDynamicObject("auxptyunit");
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        if (unit2nd == null || baseUnit == null) {
            return null;
        }
        BigDecimal rate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(), (Long) unit2nd.getPkValue(),
                (Long) baseUnit.getPkValue());
        if (rate.signum() == 0) {
            return null;
        }
        pageCache.put(cacheKey, rate.toPlainString());
        return rate;
    }
}
