package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of the inventory work pages.
 */
public class InvHomePageErrorCode {

    public ErrorCode getDATA_SELECT() {
        return new ErrorCode("DATA_SELECT", ResManager.loadKDString("请选择要执行的数据。", "InvHomePageErrorCode_0", "scmc-im-business"));
    }
}
