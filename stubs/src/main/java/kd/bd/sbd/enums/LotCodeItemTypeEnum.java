// Stand-in for the base-data module's lot code rule part types (bd_lotcodeitem.type).
package kd.bd.sbd.enums;

public enum LotCodeItemTypeEnum {
    TXT("1"), DATE("2"), SEQ("3"), SERIALNUM("4"), CONST("5");

    private final String value;

    LotCodeItemTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static LotCodeItemTypeEnum getLotCodeItemTypeEnumByValue(String value) {
        for (LotCodeItemTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
