package kd.scmc.im.business.helper;

/**
 * Data-change switches shared by the bill plug-ins.
 */
public class DataChangeHelper {

    /** Holds false while code sets values whose change handling must not run. */
    public static ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();

    private DataChangeHelper() {
    }
}
