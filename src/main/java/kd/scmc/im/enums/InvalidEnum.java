package kd.scmc.im.enums;

/**
 * Whether an operator row is invalid (bd_operator.invalid).
 */
public enum InvalidEnum {
    NO("0"), YES("1");

    private final String value;

    InvalidEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
