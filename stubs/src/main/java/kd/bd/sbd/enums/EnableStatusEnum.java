// Stand-in for the base-data module: enable status values of base data.
package kd.bd.sbd.enums;

public enum EnableStatusEnum {
    DISABLE("0"), ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
