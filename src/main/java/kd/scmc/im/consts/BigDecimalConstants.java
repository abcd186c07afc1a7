package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * Decimal constants.
 */
public class BigDecimalConstants {

    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);

    private BigDecimalConstants() {
    }
}
