package kd.scmc.im.enums;

/**
 * Discount types of a bill row (discounttype): none, percentage rate, discount per unit, discount amount per unit.
 */
public enum DiscountTypeEnum {
    NULL("NULL"), DISRATE("A"), UNITDIS("B"), DISAMT("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of that code; null for an unknown code. */
    public static DiscountTypeEnum get(String code) {
        for (DiscountTypeEnum e : values()) {
            if (e.value.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
