package kd.scmc.im.utils;

/**
 * String utilities.
 */
public class IMStringUtils {

    private IMStringUtils() {
    }

    /** The parts' texts one after another; null parts are left out. */
    public static String append(Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            if (part != null) {
                text.append(part);
            }
        }
        return text.toString();
    }
}
