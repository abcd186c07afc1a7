package kd.scmc.im.business.helper;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Writes values with or without the plug-ins' change handling.
 */
public class DataChangeHelper {

    /** False while a value is written without change event: the plug-ins then skip propertyChanged. */
    public static ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();

    private DataChangeHelper() {
    }

    public static void setValue(IDataModel model, String key, Object value, boolean triggerChangeEvent) {
        Boolean before = triggerChangeEventLocal.get();
        triggerChangeEventLocal.set(triggerChangeEvent);
        try {
            model.setValue(key, value);
        } finally {
            triggerChangeEventLocal.set(before);
        }
    }

    public static void setValue(IDataModel model, String key, Object value, int row, boolean triggerChangeEvent) {
        Boolean before = triggerChangeEventLocal.get();
        triggerChangeEventLocal.set(triggerChangeEvent);
        try {
            model.setValue(key, value, row);
        } finally {
            triggerChangeEventLocal.set(before);
        }
    }

    /** The same for a sub-entry field of the row under that parent row. */
    public static void setValue(IDataModel model, String key, Object value, int row, int parentRow, boolean triggerChangeEvent) {
        Boolean before = triggerChangeEventLocal.get();
        triggerChangeEventLocal.set(triggerChangeEvent);
        try {
            model.setValue(key, value, row, parentRow);
        } finally {
            triggerChangeEventLocal.set(before);
        }
    }
}
