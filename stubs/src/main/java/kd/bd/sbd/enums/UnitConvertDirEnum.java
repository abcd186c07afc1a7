// Stand-in for another module (base data): the direction a material converts between its unit and its second unit.
package kd.bd.sbd.enums;

public enum UnitConvertDirEnum {
    /** unit drives the second unit */
    UINV_U2ND("A"),
    /** second unit drives the unit */
    U2ND_UINV("B"),
    /** both ways */
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
