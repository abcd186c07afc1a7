// Stand-in for another module (base data): string tests, the same as the platform's.
package kd.bd.sbd.utils;

public class StringUtils extends kd.bos.util.StringUtils {

    protected StringUtils() {
    }
}
