// Stand-in for the host platform: collection tests.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(java.util.Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
