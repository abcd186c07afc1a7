// Stand-in for another module (master data): operator group types (bd_operatorgroup.operatorgrouptype).
package kd.mpscmm.msbd.common.enums;

public enum OperatorGrpTypeEnum {
    INVGRP("KCZ"), PLANGRP("JHZ");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
