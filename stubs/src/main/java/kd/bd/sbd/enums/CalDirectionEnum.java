// Stand-in for the base-data module: the calculation direction of a material's shelf life (bd_materialinventoryinfo.caldirection).
package kd.bd.sbd.enums;

public enum CalDirectionEnum {
    /** 由生产日期正算到期日期 */
    CALENDDATE("1"),
    /** 由到期日期反算生产日期 */
    CALSTARTDATE("2"),
    /** 双向计算 */
    CALBOTH("3"),
    /** 不计算 */
    CALNONE("4");

    private final String value;

    CalDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
