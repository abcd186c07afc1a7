package kd.scmc.im.enums;

/**
 * Blue (positive) or red (negative) bill.
 */
public enum NegativeEnum {
    BlueBill("0"), RedBill("1");

    private final String value;

    NegativeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
