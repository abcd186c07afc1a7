// Stand-in for another module (base data): business categories of materials (bd_materialtype.bizcategory).
package kd.bd.sbd.enums;

public enum BizCategoryEnum {
    BZ("BZ");

    private final String value;

    BizCategoryEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
