/*
 * Keeps a bill form's row prices, discount, tax and amounts consistent after one field is edited,
 * then converts the row amounts into the base currency. calByChange(PropertyChangedArgs) sorts the
 * edited field into one of three groups. Currency and rate fields first refresh quotation and
 * exchangerate through fetchRate. Those fields and the other header fields then recompute every
 * row through calByChange(String), while row fields recompute only the changed rows. Every route
 * ends in calRow, which reads the row, settles both price sides, applies the discount, writes the
 * amounts through set and finishes with toBaseCurrency. The view's data model is the only state
 * the methods share.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scmc.im.business.helper.ExchangeRateHelper;

/**
 * The price and tax chain of a bill form's rows (billentry). The entered side is the tax-inclusive price when the
 * bill is tax inclusive (istax), else the price; the discount (discounttype A rate %, B unit discount, C amount,
 * else none) comes off it; amounts are rounded to the settle currency's amtprecision, prices to its priceprecision,
 * the base-currency amounts (curamount, curtaxamount, curamountandtax) to the base currency's, at the exchange rate
 * (quotation "1": divided by it), fetched from the rate table on a change of currency, settle currency, rate table or
 * rate date. The custom parameter calByChange=false (no valid rate) or a rate of 0 (unknown) leaves them alone.
 */
public class TaxAlgorithmForForm {

    private static final String ENTRY = "billentry";
    /**
     * Turns the percent values held in taxrate and in a type A discountrate into fractions and
     * back.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Scale of intermediate divisions, and also the price precision used when the form has no
     * settle currency.
     */
    private static final int SCALE = 10;

    private final IFormView view;

    public TaxAlgorithmForForm(IFormView view) {
        this.view = view;
    }

    /** Recomputes the changed rows after a change of one of the chain's fields; other fields are ignored. */
    public void calByChange(PropertyChangedArgs e) {
        // The property name picks the branch; a field outside the three groups falls through to
        // default and nothing is recomputed.
        String key = e.getProperty().getName();
        switch (key) {
            case "settlecurrency":
            case "currency":
            case "exratedate":
            case "exratetable":
                // The rate is fetched before any row is recomputed, so that toBaseCurrency
                // converts at the new exchange rate.
                fetchRate();
                // The header field name reaches calRow as the key, so neither price side counts as
                // entered: a tax-inclusive bill keeps priceandtax and derives price from it, any
                // other bill keeps price and derives priceandtax.
                calByChange(key);
                return;
            case "istax":
            case "inputamount":
            case "exchangerate":
            case "quotation":
                // For istax, calRow reads the flag's new value, so toggling it also switches which
                // price side is kept and which side the discount applies to.
                calByChange(key);
                return;
            case "qty":
            case "qtyunit2nd":
            case "baseqty":
            case "price":
            case "priceandtax":
            case "actualprice":
            case "actualtaxprice":
            case "discounttype":
            case "discountrate":
            case "discountamount":
            case "taxrate":
            case "taxrateid":
            case "taxamount":
            case "amount":
            case "amountandtax":
            case "ispresent":
                // A single edit can change several rows, for example a batch fill; each row in the
                // change set is recomputed on its own with the same key.
                for (ChangeData change : e.getChangeSet()) {
                    calRow(key, change.getRowIndex());
                }
                return;
            default:
        }
    }

    /** Recomputes every row as after a change of that header field. */
    public void calByChange(String headField) {
        // Every row is recomputed with the header field as its key; calRow never adds rows, so the
        // count stays fixed during the loop.
        for (int row = 0; row < view.getModel().getEntryRowCount(ENTRY); row++) {
            calRow(headField, row);
        }
    }

    /**
     * Fills quotation and exchangerate from the rate table on the rate date (0, unknown, when it has no rate), unless
     * the rate check found no rate.
     */
    private void fetchRate() {
        IDataModel model = view.getModel();
        // Only a Boolean FALSE parameter skips the fetch; an absent parameter, or any other value
        // such as the string "false", lets it run.
        if (Boolean.FALSE.equals(view.getFormShowParameter().getCustomParam("calByChange"))) {
            return;
        }
        Map<String, Object> rate = ExchangeRateHelper.getExRateMap(model.getValue("currency"), model.getValue("settlecurrency"),
                model.getValue("exratetable"), (Date) model.getValue("exratedate"));
        // Both header writes sit between beginInit and endInit, the same bracket that set uses for
        // row writes, and the two updateView calls afterwards refresh the displayed fields.
        model.beginInit();
        if (rate != null) {
            // A TRUE quoteType stores "1", which toBaseCurrency treats as indirect quotation and
            // divides by; when no rate is found, quotation keeps its old value.
            model.setValue("quotation", Boolean.TRUE.equals(rate.get("quoteType")) ? "1" : "0");
        }
        // When no rate is found the rate becomes zero, which toBaseCurrency takes to mean unknown
        // and so skips the base-currency amounts.
        model.setValue("exchangerate", rate == null ? BigDecimal.ZERO : rate.get("exchangeRate"));
        model.endInit();
        view.updateView("quotation");
        view.updateView("exchangerate");
    }

    private void calRow(String key, int row) {
        IDataModel model = view.getModel();
        // A row index outside the entry, from a change set or a shrunk grid, is silently ignored.
        if (row < 0 || row >= model.getEntryRowCount(ENTRY)) {
            return;
        }
        boolean isTax = Boolean.TRUE.equals(model.getValue("istax"));
        // Amount precision defaults to 2 and price precision to SCALE when the settle currency is
        // unset or the form has no such field.
        int amtScale = precision("settlecurrency", "amtprecision", 2);
        int priceScale = precision("settlecurrency", "priceprecision", SCALE);
        BigDecimal qty = num(model.getValue("qty", row));
        // Example: a taxrate of 13 gives a rate of 0.1300000000 and onePlus of 1.13; an empty
        // taxrate counts as zero, so onePlus becomes 1.
        BigDecimal rate = num(model.getValue("taxrate", row)).divide(HUNDRED, SCALE, RoundingMode.HALF_UP);
        BigDecimal onePlus = BigDecimal.ONE.add(rate);
        String type = (String) model.getValue("discounttype", row);
        BigDecimal price = num(model.getValue("price", row));
        BigDecimal priceAndTax = num(model.getValue("priceandtax", row));
        BigDecimal amount;
        BigDecimal taxAmount;
        BigDecimal amountAndTax;
        // An edited tax amount is taken as given: prices and discount stay as they are, and only
        // the side that depends on the entered side is rebalanced. Example: a tax-inclusive bill
        // with amountandtax 113 and taxamount 15 gives amount 98.
        if ("taxamount".equals(key)) {
            taxAmount = num(model.getValue("taxamount", row));
            amount = num(model.getValue("amount", row));
            amountAndTax = num(model.getValue("amountandtax", row));
            if (isTax) {
                amount = amountAndTax.subtract(taxAmount);
            } else {
                amountAndTax = amount.add(taxAmount);
            }
            set(row, "amount", amount);
            set(row, "amountandtax", amountAndTax);
            toBaseCurrency(row);
            return;
        }
        // The entered price of the other side follows the rate.
        if ("priceandtax".equals(key) || (isTax && !"price".equals(key))) {
            price = priceAndTax.divide(onePlus, priceScale, RoundingMode.HALF_UP);
        } else {
            priceAndTax = price.multiply(onePlus).setScale(priceScale, RoundingMode.HALF_UP);
        }
        set(row, "price", price);
        set(row, "priceandtax", priceAndTax);
        // The discount is always taken off the entered side, which is tax-inclusive on a
        // tax-inclusive bill.
        BigDecimal base = isTax ? priceAndTax : price;
        BigDecimal discountRate = num(model.getValue("discountrate", row));
        BigDecimal discountAmount = num(model.getValue("discountamount", row));
        // An entered amount, actual price or discount amount sets the discount that gives it.
        if (("amount".equals(key) || "amountandtax".equals(key)) && qty.signum() != 0) {
            BigDecimal entered = num(model.getValue(key, row));
            // The two factors move the entered value onto the discount side. Example: a bill that
            // is not tax inclusive, with amountandtax 226, qty 2 and 13% tax, gives an actual
            // price of 226 / (1.13 × 2) = 100.
            BigDecimal inclusive = "amount".equals(key) && isTax ? onePlus : BigDecimal.ONE;
            BigDecimal exclusive = "amountandtax".equals(key) && !isTax ? onePlus : BigDecimal.ONE;
            BigDecimal actual = entered.multiply(inclusive).divide(exclusive.multiply(qty), SCALE, RoundingMode.HALF_UP);
            // With no discount type, an entered amount resets the price itself on both sides;
            // since base becomes actual, the unit discount computed later is zero.
            if (type == null || type.isEmpty() || "NULL".equals(type)) {
                base = actual;
                set(row, isTax ? "priceandtax" : "price", actual.setScale(priceScale, RoundingMode.HALF_UP));
                set(row, isTax ? "price" : "priceandtax", (isTax ? actual.divide(onePlus, priceScale, RoundingMode.HALF_UP)
                        : actual.multiply(onePlus).setScale(priceScale, RoundingMode.HALF_UP)));
            } else {
                // With a discount type, the price stays and the discount is solved instead. The
                // discount amount is always tax-inclusive: base 100, actual 90, qty 2 and 13% tax
                // on a bill that is not tax inclusive give (100 - 90) × 2 × 1.13 = 22.6.
                discountRate = discountFor(type, base, actual, qty);
                discountAmount = base.subtract(actual).multiply(qty).multiply(isTax ? BigDecimal.ONE : onePlus);
            }
        } else if ("actualprice".equals(key) || "actualtaxprice".equals(key)) {
            BigDecimal actual = num(model.getValue(key, row));
            // The entered actual price is moved onto the base side: actualprice on a tax-inclusive
            // bill is multiplied by onePlus, and actualtaxprice on any other bill is divided by
            // it.
            actual = "actualprice".equals(key) == isTax ? ("actualprice".equals(key) ? actual.multiply(onePlus) : actual.divide(onePlus, SCALE, RoundingMode.HALF_UP)) : actual;
            discountRate = discountFor(type, base, actual, qty);
            discountAmount = base.subtract(actual).multiply(qty).multiply(isTax ? BigDecimal.ONE : onePlus);
        } else if ("discountamount".equals(key) && qty.signum() != 0 && base.signum() != 0) {
            // Example: a tax-inclusive bill with discountamount 20, qty 4 and base 50 gives a unit
            // discount of 5, which makes type A 10 (percent) and type B 5; type C keeps its
            // discount rate.
            BigDecimal unit = discountAmount.divide(isTax ? qty : qty.multiply(onePlus), SCALE, RoundingMode.HALF_UP);
            discountRate = "A".equals(type) ? unit.multiply(HUNDRED).divide(base, priceScale, RoundingMode.HALF_UP) : "B".equals(type) ? unit : discountRate;
        }
        BigDecimal unitDiscount;
        // Type C with a zero quantity, and any unknown type, gives no unit discount.
        if ("A".equals(type)) {
            unitDiscount = base.multiply(discountRate).divide(HUNDRED, SCALE, RoundingMode.HALF_UP);
        } else if ("B".equals(type)) {
            unitDiscount = discountRate;
        } else if ("C".equals(type) && qty.signum() != 0) {
            unitDiscount = discountAmount.divide(isTax ? qty : qty.multiply(onePlus), SCALE, RoundingMode.HALF_UP);
        } else {
            unitDiscount = BigDecimal.ZERO;
        }
        BigDecimal actual = base.subtract(unitDiscount);
        if (isTax) {
            // Type C takes the entered discount amount off the rounded gross total, so the total
            // is exact. The tax is then drawn out of the total: 113 at 13% gives a tax of 113 ×
            // 0.13 / 1.13 = 13.00 and an amount of 100.00.
            amountAndTax = "C".equals(type) ? priceAndTax.multiply(qty).setScale(amtScale, RoundingMode.HALF_UP).subtract(discountAmount)
                    : actual.multiply(qty).setScale(amtScale, RoundingMode.HALF_UP);
            taxAmount = amountAndTax.multiply(rate).divide(onePlus, amtScale, RoundingMode.HALF_UP);
            amount = amountAndTax.subtract(taxAmount);
            set(row, "actualtaxprice", actual.setScale(priceScale, RoundingMode.HALF_UP));
            set(row, "actualprice", actual.divide(onePlus, priceScale, RoundingMode.HALF_UP));
        } else {
            // The amount is rounded first and the tax is computed on the rounded amount, so
            // amountandtax always equals amount plus taxamount exactly.
            amount = actual.multiply(qty).setScale(amtScale, RoundingMode.HALF_UP);
            taxAmount = amount.multiply(rate).setScale(amtScale, RoundingMode.HALF_UP);
            amountAndTax = amount.add(taxAmount);
            set(row, "actualprice", actual.setScale(priceScale, RoundingMode.HALF_UP));
            set(row, "actualtaxprice", actual.multiply(onePlus).setScale(priceScale, RoundingMode.HALF_UP));
        }
        set(row, "discountrate", discountRate);
        // For types A and B the discount amount is the gross total at priceandtax minus the
        // discounted total, floored at zero. Example: a tax-inclusive bill with priceandtax 113,
        // qty 1 and 10% gives a total of 101.70 and a discount amount of 11.30. With no type the
        // discount amount is zero.
        if (!"C".equals(type)) {
            set(row, "discountamount", "A".equals(type) || "B".equals(type)
                    ? priceAndTax.multiply(qty).setScale(amtScale, RoundingMode.HALF_UP).subtract(amountAndTax).max(BigDecimal.ZERO) : BigDecimal.ZERO);
        } else {
            set(row, "discountamount", discountAmount);
        }
        set(row, "amount", amount);
        set(row, "taxamount", taxAmount);
        set(row, "amountandtax", amountAndTax);
        // The row amounts are written before the conversion, because toBaseCurrency reads them
        // back from the model.
        toBaseCurrency(row);
    }

    /** The discount rate field's value of that type that brings the base price down to the actual price. */
    private static BigDecimal discountFor(String type, BigDecimal base, BigDecimal actual, BigDecimal qty) {
        // Example: base 50 and actual 45 give 10 (percent); a zero base gives 0 to avoid dividing
        // by zero.
        if ("A".equals(type)) {
            return base.signum() == 0 ? BigDecimal.ZERO : base.subtract(actual).multiply(HUNDRED).divide(base, SCALE, RoundingMode.HALF_UP);
        }
        // Type B is the unit difference; every other type gives zero, and qty is not used.
        return "B".equals(type) ? base.subtract(actual) : BigDecimal.ZERO;
    }

    private void toBaseCurrency(int row) {
        IDataModel model = view.getModel();
        if (Boolean.FALSE.equals(view.getFormShowParameter().getCustomParam("calByChange"))) {
            return;
        }
        // A form without an exchangerate field converts at a rate of 1.
        BigDecimal exRate = has("exchangerate") ? num(model.getValue("exchangerate")) : BigDecimal.ONE;
        // A zero rate leaves curamount, curtaxamount and curamountandtax with whatever values they
        // already had.
        if (exRate.signum() == 0) {
            return;
        }
        // Example: an amount of 100 at a rate of 7 with scale 2 gives 700.00 under direct
        // quotation and 14.29 under quotation "1".
        boolean indirect = has("quotation") && "1".equals(model.getValue("quotation"));
        // The precision is the base currency's, then the settle currency's, then 2.
        int scale = precision("currency", "amtprecision", precision("settlecurrency", "amtprecision", 2));
        String[][] pairs = {{"amount", "curamount"}, {"taxamount", "curtaxamount"}, {"amountandtax", "curamountandtax"}};
        for (String[] pair : pairs) {
            BigDecimal value = num(model.getValue(pair[0], row));
            set(row, pair[1], indirect ? value.divide(exRate, scale, RoundingMode.HALF_UP) : value.multiply(exRate).setScale(scale, RoundingMode.HALF_UP));
        }
    }

    private int precision(String currencyField, String precisionField, int otherwise) {
        Object currency = has(currencyField) ? view.getModel().getValue(currencyField) : null;
        // An unset currency reads as null, which is not a DynamicObject, so the fallback applies.
        return currency instanceof DynamicObject ? ((DynamicObject) currency).getInt(precisionField) : otherwise;
    }

    private boolean has(String field) {
        // The metadata lookup lets the same calculation serve forms that lack some of the chain's
        // fields: reads fall back and writes are skipped.
        return view.getModel().getDataEntityType().findProperty(field) != null;
    }

    /** Writes a row value without change events, where the form has the field and the value differs. */
    private void set(int row, String field, BigDecimal value) {
        IDataModel model = view.getModel();
        if (!has(field)) {
            return;
        }
        Object old = model.getValue(field, row);
        // An old value that is not a BigDecimal, such as null, is always overwritten. compareTo
        // ignores scale, so 1.0 and 1.00 count as equal and no write or refresh happens.
        if (!(old instanceof BigDecimal) || ((BigDecimal) old).compareTo(value) != 0) {
            model.beginInit();
            model.setValue(field, value, row);
            model.endInit();
            view.updateView(field, row);
        }
    }

    private static BigDecimal num(Object value) {
        // Null counts as zero; any other non-BigDecimal is parsed from its text, so text that is
        // not numeric throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
