package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;

/**
 * Redraws parts of a bill's entry.
 */
public class BillViewHelper {

    private BillViewHelper() {
    }

    public static void updateViewRow(IFormView view, int row, String entryKey) {
        view.updateView(entryKey, row);
    }

    public static void updateViewField(IFormView view, int row, String entryKey, String[] fields) {
        for (String field : fields) {
            view.updateView(field, row);
        }
    }
}
