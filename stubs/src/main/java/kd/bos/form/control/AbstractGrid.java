// Stand-in for the host platform: a grid control showing the rows of an entry; it remembers the rows the user selected.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class AbstractGrid extends Control {

    private int[] selectRows = new int[0];

    /** The state of a grid: the field of the focused cell and how the rows are shown. */
    public static class GridState {

        String focusField;

        public String getFocusField() {
            return focusField;
        }

        public EntryViewType getEntryViewType() {
            return EntryViewType.ListView;
        }
    }

    public AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects the rows; the first becomes the entry's current row. */
    public void selectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }
}
