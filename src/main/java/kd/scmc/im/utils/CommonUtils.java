package kd.scmc.im.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.scmc.im.consts.BigDecimalConstants;

/**
 * Common utilities.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /** The error code's message with the arguments put in. */
    public static String getCodeErrorMessage(ErrorCode code, Object... args) {
        return String.format(code.getMessage(), args);
    }

    /** Refuses a quantity with more integer digits than a quantity field stores. */
    public static void showQtyErrorTip(BigDecimal qty) {
        if (qty != null && qty.abs().compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            throw new KDBizException(ResManager.loadKDString("数量超出了允许的范围。", "CommonUtils_0", "scmc-im-business"));
        }
    }
}
