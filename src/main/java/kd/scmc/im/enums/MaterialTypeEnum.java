/*
 * Maps ASSET, the one material type named here, to its stored code, which getValue returns.
 */
package kd.scmc.im.enums;

/**
 * Material types (bd_material.materialtype).
 */
public enum MaterialTypeEnum {
    ASSET("7");

    private final String value;

    MaterialTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
