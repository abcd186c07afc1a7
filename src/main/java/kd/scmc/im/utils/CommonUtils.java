package kd.scmc.im.utils;

import kd.bos.exception.ErrorCode;

/**
 * Common utilities.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /** True for null and for an empty array, collection, map or text. */
    public static boolean isNull(Object o) {
        if (o == null) {
            return true;
        }
        if (o.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(o) == 0;
        }
        if (o instanceof java.util.Collection) {
            return ((java.util.Collection<?>) o).isEmpty();
        }
        if (o instanceof java.util.Map) {
            return ((java.util.Map<?, ?>) o).isEmpty();
        }
        return o instanceof CharSequence && ((CharSequence) o).length() == 0;
    }

    /** The error code's message with the arguments put in. */
    public static String getCodeErrorMessage(ErrorCode code, Object... args) {
        return String.format(code.getMessage(), args);
    }
}
