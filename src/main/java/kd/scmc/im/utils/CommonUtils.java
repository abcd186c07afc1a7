package kd.scmc.im.utils;

import kd.bos.exception.ErrorCode;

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
}
