package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * Decimal constants.
 */
public class BigDecimalConstants {

    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
    /** The largest amount a decimal field stores (13 integer digits). */
    public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999.9999999999");

    private BigDecimalConstants() {
    }
}
