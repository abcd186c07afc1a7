package kd.scmc.im.business.helper;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Writes to a bill's model with or without change handling.
 */
public class DataChangeHelper {

    /** While it holds false, the inventory bill form ignores property changes. */
    public static final ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();

    private DataChangeHelper() {
    }

    public static void setValue(IDataModel model, String key, Object value, boolean triggerChangeEvent) {
        if (!triggerChangeEvent) {
            model.beginInit();
        }
        try {
            model.setValue(key, value);
        } finally {
            if (!triggerChangeEvent) {
                model.endInit();
            }
        }
    }

    public static void setValue(IDataModel model, String key, Object value, int row, boolean triggerChangeEvent) {
        if (!triggerChangeEvent) {
            model.beginInit();
        }
        try {
            model.setValue(key, value, row);
        } finally {
            if (!triggerChangeEvent) {
                model.endInit();
            }
        }
    }
}
