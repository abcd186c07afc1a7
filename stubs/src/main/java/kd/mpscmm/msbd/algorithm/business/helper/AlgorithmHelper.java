// Stand-in for the other module's entry algorithm: the entry fields that follow from a changed quantity or price.
package kd.mpscmm.msbd.algorithm.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AlgorithmHelper {

    private AlgorithmHelper() {
    }

    /**
     * Changed field to new value, for the entry's fields that exist: base quantity (the quantity itself when the unit is
     * the base unit), amount = quantity x price, amount with tax = quantity x price with tax. Nothing is set on the entry.
     */
    public static Map<String, Object> entryCalculate(String entity, DynamicObject entry, String changedField) {
        Map<String, Object> changed = new HashMap<>(4);
        BigDecimal qty = entry.containsProperty("qty") ? entry.getBigDecimal("qty") : null;
        if (qty == null || !("qty".equals(changedField) || "price".equals(changedField) || "priceandtax".equals(changedField))) {
            return changed;
        }
        if (entry.containsProperty("baseqty") && entry.containsProperty("unit") && entry.containsProperty("baseunit")
                && entry.get("unit") != null && entry.get("unit").equals(entry.get("baseunit"))) {
            changed.put("baseqty", qty);
        }
        String[][] amounts = {{"price", "amount"}, {"priceandtax", "amountandtax"}};
        for (String[] pair : amounts) {
            if (entry.containsProperty(pair[0]) && entry.containsProperty(pair[1]) && entry.getBigDecimal(pair[0]) != null) {
                changed.put(pair[1], qty.multiply(entry.getBigDecimal(pair[0])));
            }
        }
        return changed;
    }
}
