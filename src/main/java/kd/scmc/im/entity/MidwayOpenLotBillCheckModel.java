/*
 * Holds one result row of the midway lot and shelf-life check as plain fields. Every field is a
 * boxed value or a string with no default and no validation, so a row built from JSON keeps null
 * for any key the JSON lacks. The getter and setter pairs are the bean properties that a JSON
 * mapper reads and writes, so renaming a pair changes the key it binds to.
 */
package kd.scmc.im.entity;

import java.math.BigDecimal;

/**
 * 中途启用批号/保质期向导的单据检查结果行：未完结的库存单据（分录行）或负库存记录（billId 为即时库存 id）。
 * 由操作 querybill 写成 JSON 数组，向导逐个转换后填入单据或负库存分录。
 */
public class MidwayOpenLotBillCheckModel {

    private Long billId;
    private Long bizOrgId;
    /**
     * Kept as a plain string, so it can name any entity; nothing here checks it against a known
     * form.
     */
    private String billEntity;
    private String billNo;
    /**
     * Stored as the raw status code text, not as an enum.
     */
    private String billStatus;
    private Long billTypeId;
    private Long bizTypeId;
    /**
     * A free string; whatever the writer sets is kept as it is.
     */
    private String checkType;
    /**
     * Boxed, so a row without an entry position keeps null, and unboxing it to int would then
     * throw.
     */
    private Integer seq;
    private Long materialId;
    private Long warehouseId;
    private Long locationId;
    private Long baseUnitId;
    /**
     * The base-unit quantity, paired with baseUnitId. The three unit and quantity pairs are set
     * separately and are never converted or checked against each other here.
     */
    private BigDecimal baseQty;
    private Long unitId;
    private BigDecimal qty;
    /**
     * The second unit and its quantity stay null when the writer sets neither.
     */
    private Long unit2ndId;
    private BigDecimal qty2nd;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBizOrgId() {
        return bizOrgId;
    }

    public void setBizOrgId(Long bizOrgId) {
        this.bizOrgId = bizOrgId;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public Long getBizTypeId() {
        return bizTypeId;
    }

    public void setBizTypeId(Long bizTypeId) {
        this.bizTypeId = bizTypeId;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(Long warehouseId) {
        this.warehouseId = warehouseId;
    }

    public Long getLocationId() {
        return locationId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public Long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(Long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getUnit2ndId() {
        return unit2ndId;
    }

    public void setUnit2ndId(Long unit2ndId) {
        this.unit2ndId = unit2ndId;
    }

    public BigDecimal getQty2nd() {
        return qty2nd;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }
}
