/*
 * Converts quantities and rates between a material's units using its unit-conversion records, and
 * keeps an entry row's quantities consistent after one of them changes. The map-based
 * getUnitRateConv does the lookup; the page-cache overload seeds and refills its map, and the
 * three-argument overload runs it with no cache. getDesQtyConv converts one quantity at the target
 * unit's precision. The two row methods read the material and units from the model, then write the
 * dependent quantities and rates between beginInit and endInit.
 */
package kd.scmc.im.business.helper;

import kd.bos.form.IPageCache;
import java.util.HashMap;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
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
        // Matching unit keys return qty as given, with no lookup and no rounding to desUnit's
        // precision.
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(), (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
        // A zero numerator would make the rate division below throw, and a zero denominator would
        // give rate 0 and make the final division throw; both cases return 0 instead.
        if (conv == null || conv.getInt("numerator") == 0 || conv.getInt("denominator") == 0
                || desUnit.getString("precisionaccount").isEmpty()) {
            return BigDecimal.ZERO;
        }
        // With numerator 12 and denominator 1, rate is 1/12 = 0.0833333333 at ten places. A qty of
        // 5 then gives 60.00000002…, which becomes 60 at precision 0. Because the rate is rounded
        // first, deep decimals can drift.
        BigDecimal rate = new BigDecimal(conv.getInt("denominator")).divide(new BigDecimal(conv.getInt("numerator")), 10, RoundingMode.HALF_UP);
        return qty.divide(rate, desUnit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(desUnit.getInt("precisionaccount")));
    }

    /** The rate from unitId to baseUnitId of the material (box to piece: 12); 0 when no conversion. */
    public static BigDecimal getUnitRateConv(Long materialId, Long unitId, Long baseUnitId) {
        return getUnitRateConv(materialId, unitId, baseUnitId, (Map<String, String>) null);
    }

    /** The same rate, kept in the form's page cache for the next call. */
    public static BigDecimal getUnitRateConv(Long materialId, Long unitId, Long baseUnitId, IPageCache pageCache) {
        // The local map is seeded from the page cache under the key the map overload builds, so a
        // hit skips the conversion lookup.
        Map<String, String> cache = new HashMap<>();
        String key = materialId + "_" + unitId + "_" + baseUnitId;
        if (pageCache != null && pageCache.get(key) != null) {
            cache.put(key, pageCache.get(key));
        }
        BigDecimal rate = getUnitRateConv(materialId, unitId, baseUnitId, cache);
        // Whatever the map overload stored is written back, including a rate of 0, so later calls
        // for the same key skip the lookup.
        if (pageCache != null && cache.containsKey(key)) {
            pageCache.put(key, cache.get(key));
        }
        return rate;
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
        // The rate is numerator / denominator at ten places, half-up: numerator 12 and denominator
        // 1 give 12.0000000000, numerator 1 and denominator 3 give 0.3333333333.
        BigDecimal rate = conv == null || conv.getInt("denominator") == 0 ? BigDecimal.ZERO
                : new BigDecimal(conv.getInt("numerator")).divide(new BigDecimal(conv.getInt("denominator")), 10, RoundingMode.HALF_UP);
        // A missing conversion is cached as 0 too, so the same map does not query it again.
        if (cache != null) {
            cache.put(key, rate.toPlainString());
        }
        return rate;
    }

    /**
     * After qty, unit, approved quantity or a price/business unit changed on an apply-bill row: the approved quantity
     * (auditqty, else qty) in unit gives the row's base, price and business quantities and their rates.
     */
    public static void setBizQtyAndUnitWithAuditQty(IDataModel model, int row, String propName, Object newValue) {
        DynamicObject material = (DynamicObject) model.getValue("material", row);
        DynamicObject unit = (DynamicObject) model.getValue("unit", row);
        if (material == null || unit == null || "qtyunit2nd".equals(propName)) {
            return;
        }
        DynamicObject master = material.getDynamicObject("masterid");
        // Entities without an auditqty property convert from qty instead.
        boolean hasAuditQty = model.getDataEntityType().findProperty("auditqty") != null;
        BigDecimal qty = (BigDecimal) model.getValue(hasAuditQty ? "auditqty" : "qty", row);
        // The finally block ensures endInit runs even when a conversion throws.
        model.beginInit();
        try {
            DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", row);
            model.setValue("baseqty", getDesQtyConv(master, unit, qty, baseUnit), row);
            // Each triple names a unit field, the quantity field in that unit and the rate field
            // from the row's unit; entities lacking the unit field skip the triple.
            for (String[] pair : new String[][] {{"priceunit", "priceqty", "priceunitrate"}, {"bizunit", "qtybizunit", "bizunitrate"}}) {
                if (model.getDataEntityType().findProperty(pair[0]) == null) {
                    continue;
                }
                // An empty price or business unit takes the row's unit, so that quantity equals
                // the converted qty and its rate is 1.
                if (model.getValue(pair[0], row) == null) {
                    model.setValue(pair[0], unit, row);
                }
                DynamicObject desUnit = (DynamicObject) model.getValue(pair[0], row);
                model.setValue(pair[1], getDesQtyConv(master, unit, qty, desUnit), row);
                model.setValue(pair[2], getUnitRateConv((Long) master.getPkValue(), (Long) unit.getPkValue(), (Long) desUnit.getPkValue(), (Map<String, String>) null), row);
            }
        } finally {
            model.endInit();
        }
    }

    /** After qty, unit, baseqty or qtybizunit changed on a row: the other quantities follow the changed one. */
    public static void setBizQtyAndUnit(IDataModel model, int row, String propName, Object newValue) {
        DynamicObject material = (DynamicObject) model.getValue("material", row);
        DynamicObject unit = (DynamicObject) model.getValue("unit", row);
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", row);
        if (material == null || unit == null || baseUnit == null || "qtyunit2nd".equals(propName)) {
            return;
        }
        DynamicObject master = material.getDynamicObject("masterid");
        model.beginInit();
        try {
            // Without a bizunit property, or with it empty, the row's unit is used, so qtybizunit
            // follows qty one to one.
            DynamicObject bizUnit = model.getDataEntityType().findProperty("bizunit") == null ? null : (DynamicObject) model.getValue("bizunit", row);
            if (bizUnit == null) {
                bizUnit = unit;
            }
            if ("baseqty".equals(propName)) {
                model.setValue("qty", getDesQtyConv(master, baseUnit, (BigDecimal) model.getValue("baseqty", row), unit), row);
            } else if ("qtybizunit".equals(propName)) {
                // qty must be written first, because baseqty is then derived from the new qty. For
                // example, with bizunit box, unit box and base piece at 12 per box, qtybizunit 3
                // gives qty 3 and baseqty 36.
                model.setValue("qty", getDesQtyConv(master, bizUnit, (BigDecimal) model.getValue("qtybizunit", row), unit), row);
                model.setValue("baseqty", getDesQtyConv(master, unit, (BigDecimal) model.getValue("qty", row), baseUnit), row);
            } else {
                model.setValue("baseqty", getDesQtyConv(master, unit, (BigDecimal) model.getValue("qty", row), baseUnit), row);
            }
            // The quantity the user just entered in qtybizunit is left as typed; every other
            // change recomputes it from qty.
            if (model.getDataEntityType().findProperty("qtybizunit") != null && !"qtybizunit".equals(propName)) {
                model.setValue("qtybizunit", getDesQtyConv(master, unit, (BigDecimal) model.getValue("qty", row), bizUnit), row);
            }
        } finally {
            model.endInit();
        }
    }
}
