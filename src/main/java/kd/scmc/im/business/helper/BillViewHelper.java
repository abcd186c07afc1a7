package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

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

    /** Redraws a sub-entry row of that parent row. */
    public static void updateViewRow(IFormView view, int row, int parentRow, String subEntryKey) {
        view.updateView(subEntryKey, row, parentRow);
    }

    /** The selected rows of the entry grid, else its current row. */
    public static int[] getCurrentRowIndexs(IFormView view, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        int[] selected = grid.getSelectRows();
        if (selected != null && selected.length > 0) {
            return selected;
        }
        int row = view.getModel().getEntryCurrentRowIndex(entryKey);
        return row >= 0 && row < view.getModel().getEntryRowCount(entryKey) ? new int[] {row} : new int[0];
    }
}
