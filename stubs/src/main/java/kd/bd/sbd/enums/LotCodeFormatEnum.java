// Stand-in for the base-data module's lot code letter case (formatvalue): LOW lower case, UP upper case.
package kd.bd.sbd.enums;

public enum LotCodeFormatEnum {
    LOW("1"), UP("2");

    private final String value;

    LotCodeFormatEnum(String value) {
        this.value = value;
    }

    public static LotCodeFormatEnum getLotCodeFormatEnumByValue(String value) {
        for (LotCodeFormatEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
