// Stand-in for the base-data module's use of a property value in a lot code (attusingmode): CUT a part of it, TOTAL all of it.
package kd.bd.sbd.enums;

public enum UseModeEnum {
    CUT("1"), TOTAL("2"), NONE("");

    private final String value;

    UseModeEnum(String value) {
        this.value = value;
    }

    public static UseModeEnum getUseModeEnumEnumByValue(String value) {
        for (UseModeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return NONE;
    }
}
