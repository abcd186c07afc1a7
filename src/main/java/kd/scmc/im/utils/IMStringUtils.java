package kd.scmc.im.utils;

/**
 * String utilities.
 */
public class IMStringUtils {

    private IMStringUtils() {
    }

    /** The parts' texts one after another (an array part gives its items); null parts are left out. */
    public static String append(Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof Object[]) {
                text.append(append((Object[]) part));
            } else if (part != null) {
                text.append(part);
            }
        }
        return text.toString();
    }
}
