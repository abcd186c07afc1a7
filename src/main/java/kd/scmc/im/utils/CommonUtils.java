package kd.scmc.im.utils;

import java.util.Collection;

import kd.bos.exception.ErrorCode;

/**
 * Common utilities.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /** Whether the value is null, an empty collection or a blank text. */
    public static boolean isNull(Object o) {
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        return o == null || o.toString().trim().isEmpty();
    }

    /** The error code's message with the arguments put in. */
    public static String getCodeErrorMessage(ErrorCode code, Object... args) {
        return String.format(code.getMessage(), args);
    }
}
