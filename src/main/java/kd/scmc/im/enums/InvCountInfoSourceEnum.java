package kd.scmc.im.enums;

/**
 * Where a count bill row comes from (billentry.sourceflag): CREATE for rows the count generated from the book stock.
 */
public enum InvCountInfoSourceEnum {
    CREATE("1");

    private final String value;

    InvCountInfoSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
