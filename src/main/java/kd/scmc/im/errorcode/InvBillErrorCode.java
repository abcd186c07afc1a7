/*
 * Supplies the error codes of inventory bills as instance getters. Each call builds a new
 * ErrorCode from a fixed code name and a message that ResManager.loadKDString loads by resource
 * key from the scmc-im-business project, so the text follows the user's language. Nothing is
 * cached or shared, so a caller only needs an instance and no setup.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of inventory bills.
 */
public class InvBillErrorCode {

    /**
     * The first argument is the code name that the ErrorCode carries; the resource key and project
     * only pick the localized text, so either can change without touching the other.
     */
    public ErrorCode getNO_USE_INVORG() {
        return new ErrorCode("NO_USE_INVORG", ResManager.loadKDString("没有可用的库存组织，请检查组织权限。",
                "InvBillErrorCode_6", "scmc-im-business"));
    }

    public ErrorCode getSELECT_BIZORG() {
        return new ErrorCode("SELECT_BIZORG", ResManager.loadKDString("请先选择业务组织。", "InvBillErrorCode_7", "scmc-im-business"));
    }

    /**
     * Reports that the orgs the user may use exist but none has inventory enabled, unlike
     * getNO_USE_INVORG, which reports that no usable org exists at all.
     */
    public ErrorCode getNO_ENABLED_INV() {
        return new ErrorCode("NO_ENABLED_INV", ResManager.loadKDString("有权限的库存组织均未启用库存，请先启用。",
                "InvBillErrorCode_8", "scmc-im-business"));
    }

    /** Placeholders: the material names, then the org name. */
    public ErrorCode getERROR_INORG_NOT_MATERIALINFO() {
        return new ErrorCode("ERROR_INORG_NOT_MATERIALINFO", ResManager.loadKDString("物料%1$s在调入组织%2$s下没有库存信息。",
                "InvBillErrorCode_0", "scmc-im-business"));
    }

    public ErrorCode getERROR_MATERIAL_INV() {
        return new ErrorCode("ERROR_MATERIAL_INV", ResManager.loadKDString("物料库存信息没有对应的物料。",
                "InvBillErrorCode_1", "scmc-im-business"));
    }

    public ErrorCode getERROR_MATERIAL_BASEUNIT() {
        return new ErrorCode("ERROR_MATERIAL_BASEUNIT", ResManager.loadKDString("物料没有基本单位。",
                "InvBillErrorCode_2", "scmc-im-business"));
    }

    public ErrorCode getERROR_MATERIAL_INVUNIT() {
        return new ErrorCode("ERROR_MATERIAL_INVUNIT", ResManager.loadKDString("物料没有库存单位。",
                "InvBillErrorCode_3", "scmc-im-business"));
    }

    /**
     * The count bill's F7 handler shows this code when a lookup needs the head org and none is
     * set.
     */
    public ErrorCode getNO_ORG() {
        return new ErrorCode("NO_ORG", ResManager.loadKDString("请先选择组织。", "InvBillErrorCode_4", "scmc-im-business"));
    }

    /**
     * The count bill shows this code when a location lookup opens on a row that has no warehouse.
     */
    public ErrorCode getSELECT_WAREHOUSE() {
        return new ErrorCode("SELECT_WAREHOUSE", ResManager.loadKDString("请先选择仓库。", "InvBillErrorCode_5", "scmc-im-business"));
    }

    /**
     * One code covers both an empty quantity and a zero quantity.
     */
    public ErrorCode getERROR_QTY_NOT_NULL() {
        return new ErrorCode("ERROR_QTY_NOT_NULL", ResManager.loadKDString("数量不能为空或为0。", "InvBillErrorCode_511", "scmc-im-business"));
    }

    public ErrorCode getERROR_MAX_AMOUNT() {
        return new ErrorCode("ERROR_MAX_AMOUNT", ResManager.loadKDString("金额超出了允许的最大值。", "InvBillErrorCode_512", "scmc-im-business"));
    }

    /**
     * Covers a material record whose master is missing, while ERROR_MATERIAL_INV covers inventory
     * info with no material behind it.
     */
    public ErrorCode getERROR_MATERIAL() {
        return new ErrorCode("ERROR_MATERIAL", ResManager.loadKDString("物料信息不完整：未找到物料的主档。", "InvBillErrorCode_513", "scmc-im-business"));
    }

    public ErrorCode getSELECT_BIZTYPE() {
        return new ErrorCode("SELECT_BIZTYPE", ResManager.loadKDString("请先选择业务类型。", "InvBillErrorCode_514", "scmc-im-business"));
    }

    public ErrorCode getERROR_INVVENTORY_NOT_NULL() {
        return new ErrorCode("ERROR_INVVENTORY_NOT_NULL", ResManager.loadKDString("请先选择库存事务。", "InvBillErrorCode_515", "scmc-im-business"));
    }

    public ErrorCode getSELECT_NEWSUPPLIER() {
        return new ErrorCode("SELECT_NEWSUPPLIER", ResManager.loadKDString("请先选择供应商。", "InvBillErrorCode_520", "scmc-im-business"));
    }

    public ErrorCode getSELECT_PROVIDERSUPPLIER() {
        return new ErrorCode("SELECT_PROVIDERSUPPLIER", ResManager.loadKDString("请先选择供货供应商。", "InvBillErrorCode_521", "scmc-im-business"));
    }

    public ErrorCode getNO_BIZTIME() {
        return new ErrorCode("NO_BIZTIME", ResManager.loadKDString("请先填写业务日期。", "InvBillErrorCode_522", "scmc-im-business"));
    }

    /**
     * Pairs with ERROR_UNITDISAMOUNT. This code is for a zero quantity, which makes a discount
     * amount meaningless; the other is for a discount amount outside the range from zero to the
     * total including tax.
     */
    public ErrorCode getERROR_QTYISZERO() {
        return new ErrorCode("ERROR_QTYISZERO", ResManager.loadKDString("数量为0，折扣额无效。", "InvBillErrorCode_523", "scmc-im-business"));
    }

    public ErrorCode getERROR_UNITDISAMOUNT() {
        return new ErrorCode("ERROR_UNITDISAMOUNT", ResManager.loadKDString("折扣额须在0和价税合计之间。", "InvBillErrorCode_524", "scmc-im-business"));
    }
}
