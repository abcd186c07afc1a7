package kd.scmc.im.utils;

import kd.bos.form.control.Control;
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

    /** Registers the plug-in as F7 listener on each of the base-data fields the form has. */
    public static void addF7Listener(AbstractFormPlugin plugin, String[] fieldKeys) {
        for (String key : fieldKeys) {
            Control control = plugin.getView().getControl(key);
            if (control instanceof BasedataEdit && plugin instanceof BeforeF7SelectListener) {
                ((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        }
    }
}
