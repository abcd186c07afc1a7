/*
 * Fills a bill row's auxiliary-unit quantity from its base quantity through the material's
 * base-to-auxiliary unit rate, rounded to the auxiliary unit's precision.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Quantity calculations on inventory bill rows.
 */
public class InvBillCalcHelper {

    private InvBillCalcHelper() {
    }

    /** qtyunit2nd := baseqty converted from the base unit to the row's auxiliary unit (unit2nd); 0 without unit2nd. */
    public static void entryAuxptyQtyCalc(DynamicObject entry, String entityName, Map<String, String> rateCache) {
        DynamicObject unit2nd = entry.getDynamicObject("unit2nd");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        DynamicObject material = entry.getDynamicObject("material");
        // A missing base unit or material also gives 0, as no rate can be looked up.
        if (unit2nd == null || baseUnit == null || material == null) {
            entry.set("qtyunit2nd", BigDecimal.ZERO);
            return;
        }
        // The rate is looked up for the material master and the base-to-auxiliary unit pair;
        // rateCache is handed on unchanged.
        BigDecimal rate = BillUnitAndQtytHelper.getUnitRateConv(material.getLong("masterid.id"), (Long) baseUnit.getPkValue(),
                (Long) unit2nd.getPkValue(), rateCache);
        // An empty base quantity counts as 0, so the result is 0 at the auxiliary precision.
        BigDecimal baseQty = entry.getBigDecimal("baseqty") == null ? BigDecimal.ZERO : entry.getBigDecimal("baseqty");
        // HALF_UP at the unit's precision: baseqty 10 at rate 0.3333 with precision 2 gives 3.333,
        // stored as 3.33.
        entry.set("qtyunit2nd", baseQty.multiply(rate).setScale(unit2nd.getInt("precision"), RoundingMode.HALF_UP));
    }
}
