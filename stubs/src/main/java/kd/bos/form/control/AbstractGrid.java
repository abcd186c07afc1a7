// Stand-in for the host platform: a grid control showing the rows of an entry; it remembers the rows the user selected.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.stub.View;

public class AbstractGrid extends Control {

    public AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return ((View) getView()).getSelectRows(getKey());
    }

    public void selectRows(int... rows) {
        ((View) getView()).selectRows(getKey(), rows);
    }
}
