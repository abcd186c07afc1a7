package kd.scmc.im.business.helper;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Shows a message of an inventory bill to the user.
 */
public class ErrorCodeHelper {

    private ErrorCodeHelper() {
    }

    /**
     * Shows msg on the plug-in's form as showType says: "tip" a tip, "error" an error, else a message. The
     * other arguments (error code, level, bill and row) only serve the platform's error log.
     */
    public static void showErrorCode(String msg, String code, String showType, Object billId, Object billNo, Integer level,
            Object entryKey, Object row, Object field, AbstractFormPlugin plugin) {
        if ("tip".equals(showType)) {
            plugin.getView().showTipNotification(msg);
        } else if ("error".equals(showType)) {
            plugin.getView().showErrorNotification(msg);
        } else {
            plugin.getView().showMessage(msg);
        }
    }
}
