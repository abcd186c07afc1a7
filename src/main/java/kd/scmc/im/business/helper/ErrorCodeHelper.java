package kd.scmc.im.business.helper;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Shows error messages on a form.
 */
public class ErrorCodeHelper {

    private ErrorCodeHelper() {
    }

    /** Shows the message on the plug-in's form: as an error for kind "error", else as a tip. */
    public static void showErrorCode(String msg, String level, String kind, Object code, Object args, int showType, Object detail,
            Object solution, Object entry, AbstractFormPlugin plugin) {
        if ("error".equals(kind)) {
            plugin.getView().showErrorNotification(msg);
        } else {
            plugin.getView().showTipNotification(msg);
        }
    }
}
