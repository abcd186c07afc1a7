// Stand-in for the host platform: string tests.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
