// Stand-in for the other module's common utilities: only the members the workbench calls.
package kd.mpscmm.msbd.common.utils;

public class CommonUtils {

    public static boolean isNull(Object o) {
        return o == null;
    }
}
