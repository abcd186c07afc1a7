package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of inventory bills.
 */
public class InvBillErrorCode {

    /** Placeholders: the material names, then the org name. */
    public ErrorCode getERROR_INORG_NOT_MATERIALINFO() {
        return new ErrorCode("ERROR_INORG_NOT_MATERIALINFO", ResManager.loadKDString("物料%1$s在调入组织%2$s下没有库存信息。",
                "InvBillErrorCode_0", "scmc-im-business"));
    }
}
