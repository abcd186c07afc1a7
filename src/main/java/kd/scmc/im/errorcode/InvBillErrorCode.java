package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of inventory bills.
 */
public class InvBillErrorCode {

    public ErrorCode getNO_USE_INVORG() {
        return new ErrorCode("NO_USE_INVORG", ResManager.loadKDString("没有可用的库存组织，请检查组织权限。",
                "InvBillErrorCode_1", "scmc-im-business"));
    }

    public ErrorCode getNO_ENABLED_INV() {
        return new ErrorCode("NO_ENABLED_INV", ResManager.loadKDString("有权限的库存组织均未启用库存，请先启用。",
                "InvBillErrorCode_2", "scmc-im-business"));
    }

    /** Placeholders: the material names, then the org name. */
    public ErrorCode getERROR_INORG_NOT_MATERIALINFO() {
        return new ErrorCode("ERROR_INORG_NOT_MATERIALINFO", ResManager.loadKDString("物料%1$s在调入组织%2$s下没有库存信息。",
                "InvBillErrorCode_0", "scmc-im-business"));
    }
}
