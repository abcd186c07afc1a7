package kd.scmc.im.enums;

/**
 * Data status of base data: saved, submitted, audited.
 */
public enum StatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
