package kd.scmc.im.utils;

import java.util.Arrays;

/**
 * Array utilities.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /** The arrays one after the other, in an array of the first one's component type. */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int total = first.length;
        for (T[] array : rest) {
            total += array.length;
        }
        T[] result = Arrays.copyOf(first, total);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
