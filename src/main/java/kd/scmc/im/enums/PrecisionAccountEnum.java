package kd.scmc.im.enums;

import java.math.RoundingMode;

/**
 * How a unit rounds to its precision (precisionaccount): 1 half up, 2 down, 3 up.
 */
public enum PrecisionAccountEnum {
    HALFUP(1, RoundingMode.HALF_UP), DOWN(2, RoundingMode.DOWN), UP(3, RoundingMode.UP);

    private final int value;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /** The rounding of that precisionaccount; half up for any other value. */
    public static RoundingMode getEnumByVal(int precisionAccount) {
        for (PrecisionAccountEnum e : values()) {
            if (e.value == precisionAccount) {
                return e.roundingMode;
            }
        }
        return RoundingMode.HALF_UP;
    }
}
