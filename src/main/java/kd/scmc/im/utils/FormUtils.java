package kd.scmc.im.utils;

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
}
