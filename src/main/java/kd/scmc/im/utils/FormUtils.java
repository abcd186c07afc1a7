package kd.scmc.im.utils;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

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

    /** The plug-in hears the F7 of each base-data field among the keys; other keys are skipped. */
    public static void addF7Listener(AbstractFormPlugin plugin, String[] keys) {
        for (String key : keys) {
            Control control = plugin.getView().getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        }
    }
}
