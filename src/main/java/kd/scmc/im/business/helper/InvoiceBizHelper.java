package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Invoice business types of bills.
 */
public class InvoiceBizHelper {

    private InvoiceBizHelper() {
    }

    /** A bill whose invoice business type allows no deduction (isdeductible off) keeps no deductible rate on its rows. */
    public static void handleDeductibleRateBotp(DynamicObject bill) {
        if (bill.getDataEntityType().getProperty("invoicebiztype") == null) {
            return;
        }
        DynamicObject invoiceBizType = bill.getDynamicObject("invoicebiztype");
        if (invoiceBizType == null || invoiceBizType.getBoolean("isdeductible")) {
            return;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            row.set("deductiblerate", BigDecimal.ZERO);
        }
    }
}
