package kd.scmc.im.utils;

import kd.scmc.im.consts.BigDecimalConstants;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import java.math.BigDecimal;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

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

    /** True for null, a blank text, and an empty collection, map or array. */
    public static boolean isNull(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String) {
            return ((String) o).trim().isEmpty();
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        return o.getClass().isArray() && Array.getLength(o) == 0;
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
