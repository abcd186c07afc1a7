// Stand-in for another module (base data): operator group types (bd_operatorgroup.operatorgrouptype).
package kd.bd.sbd.enums;

public enum OperatorGrpTypeEnum {
    PURCHASEGRP("CGZ"), SALESGRP("XSZ"), INVENTORYGRP("KCZ");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
