package kd.scmc.im.utils;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Form utilities.
 */
public class FormUtils {

    private FormUtils() {
    }

    /** The key of the operation that is about to run. */
    public static String getOpKey(BeforeDoOperationEventArgs args) {
        return ((FormOperate) args.getSource()).getOperateKey();
    }

    /** Registers the plug-in (a BeforeF7SelectListener) on the base-data edit of each field. */
    public static void addF7Listener(AbstractFormPlugin plugin, String[] fieldKeys) {
        for (String key : fieldKeys) {
            BasedataEdit edit = plugin.getView().getControl(key);
            edit.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
        }
    }
}
