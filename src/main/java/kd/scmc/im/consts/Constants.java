/*
 * Shared BigDecimal values of zero, one and one hundred for inventory bill calculations.
 */
package kd.scmc.im.consts;

import java.math.BigDecimal;

/**
 * Constants of inventory bills.
 */
public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    private Constants() {
    }
}
