package kd.scmc.im.business.taxc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

/**
 * Recomputes an inventory bill's row amounts from its tax records (taxamount, taxrate, deductibleamt per record,
 * tied to a row by bizbillentryid).
 */
public class ImAmountReCalculator {

    private static final String ENTRY = "billentry";
    private static final int AMOUNT_SCALE = 2;
    private static final int PRICE_SCALE = 10;
    private static final List<String> FILL_BACK_FIELDS = Arrays.asList("taxrate", "taxamount", "curtaxamount", "amount",
            "amountandtax", "curamount", "curamountandtax", "price", "priceandtax");

    private ImAmountReCalculator() {
    }

    /**
     * Sets each row's tax amount (and deductible amount and rate) to the sum of its records; a row whose records
     * carry one tax rate gets that rate, a row whose records carry several gets none: its index is returned.
     */
    public static HashSet<Integer> processTaxAmounts(DynamicObject bill, String formKey, String entryKey,
            Map<Long, List<DynamicObject>> recordsByEntryId) {
        HashSet<Integer> clearTaxRate = new HashSet<>();
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            List<DynamicObject> records = recordsByEntryId.get(row.getLong("id"));
            if (records == null) {
                continue;
            }
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal deductible = BigDecimal.ZERO;
            Set<BigDecimal> rates = new HashSet<>();
            for (DynamicObject record : records) {
                tax = tax.add(zeroIfNull(record.getBigDecimal("taxamount")));
                deductible = deductible.add(zeroIfNull(record.getBigDecimal("deductibleamt")));
                rates.add(zeroIfNull(record.getBigDecimal("taxrate")).stripTrailingZeros());
            }
            row.set("taxamount", tax);
            if (rates.size() == 1) {
                row.set("taxrate", rates.iterator().next());
            } else {
                clearTaxRate.add(i);
            }
            if (row.containsProperty("curdeductibleamt")) {
                row.set("curdeductibleamt", deductible.multiply(exchangeRate(bill)).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP));
            }
            if (row.containsProperty("deductiblerate") && tax.signum() != 0) {
                row.set("deductiblerate", deductible.multiply(BigDecimal.valueOf(100)).divide(tax, AMOUNT_SCALE, RoundingMode.HALF_UP));
            }
        }
        return clearTaxRate;
    }

    /**
     * Recomputes every row from its tax amount: with tax-inclusive prices (istax) the amount is the total less the
     * tax, else the total is the amount plus the tax; prices per quantity, local amounts at the exchange rate.
     */
    public static void calculateAmounts(DynamicObject bill, String formKey) {
        boolean taxIncluded = bill.containsProperty("istax") && bill.getBoolean("istax");
        BigDecimal rate = exchangeRate(bill);
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            BigDecimal tax = zeroIfNull(row.getBigDecimal("taxamount"));
            BigDecimal qty = zeroIfNull(row.getBigDecimal("qty"));
            if (taxIncluded) {
                row.set("amount", zeroIfNull(row.getBigDecimal("amountandtax")).subtract(tax));
            } else {
                row.set("amountandtax", zeroIfNull(row.getBigDecimal("amount")).add(tax));
            }
            if (qty.signum() != 0) {
                row.set("price", row.getBigDecimal("amount").divide(qty, PRICE_SCALE, RoundingMode.HALF_UP));
                row.set("priceandtax", row.getBigDecimal("amountandtax").divide(qty, PRICE_SCALE, RoundingMode.HALF_UP));
            }
            row.set("curamount", row.getBigDecimal("amount").multiply(rate).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP));
            row.set("curtaxamount", tax.multiply(rate).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP));
            row.set("curamountandtax", row.getBigDecimal("amountandtax").multiply(rate).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP));
        }
    }

    /** The recomputed bill with the row fields the form takes back. */
    public static TaxcRecordFillBack buildFillBack(DynamicObject bill, String formKey) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        fillBack.setBill(bill);
        fillBack.setEntryKey(ENTRY);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        for (String field : FILL_BACK_FIELDS) {
            if (rows.getDynamicObjectType().getProperty(field) != null) {
                fillBack.getEntryFields().add(field);
            }
        }
        return fillBack;
    }

    private static BigDecimal exchangeRate(DynamicObject bill) {
        BigDecimal rate = bill.containsProperty("exchangerate") ? bill.getBigDecimal("exchangerate") : null;
        return rate == null || rate.signum() == 0 ? BigDecimal.ONE : rate;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
