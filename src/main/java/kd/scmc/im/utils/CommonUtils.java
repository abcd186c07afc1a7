package kd.scmc.im.utils;

import java.util.Collection;

import kd.bos.exception.ErrorCode;

/**
 * Common utilities.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /** Whether the value is null, an empty array, collection or map, or a blank text. */
    public static boolean isNull(Object o) {
        if (o != null && o.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(o) == 0;
        }
        if (o instanceof java.util.Map) {
            return ((java.util.Map<?, ?>) o).isEmpty();
        }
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
