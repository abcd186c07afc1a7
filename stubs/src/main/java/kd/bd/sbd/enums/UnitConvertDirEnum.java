// Stand-in for another module's type: the direction a material's quantities convert between its inventory unit and
// its auxiliary unit (bd_material.unitconvertdir).
package kd.bd.sbd.enums;

public enum UnitConvertDirEnum {
    /** the inventory-unit quantity gives the auxiliary quantity */
    UINV_U2ND("A"),
    /** the auxiliary quantity gives the inventory-unit quantity */
    U2ND_UINV("B"),
    /** either gives the other */
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
