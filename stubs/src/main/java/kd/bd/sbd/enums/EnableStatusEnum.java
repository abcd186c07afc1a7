// Stand-in for another module (base data): enable status values of base data.
package kd.bd.sbd.enums;

public enum EnableStatusEnum {
    ENABLE("1"), DISABLE("0");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
