package kd.scmc.im.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.exception.ErrorCode;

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
}
