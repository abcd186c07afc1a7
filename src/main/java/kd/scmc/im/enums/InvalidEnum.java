package kd.scmc.im.enums;

/**
 * Whether a record (bd_operator.invalid) is invalid.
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
