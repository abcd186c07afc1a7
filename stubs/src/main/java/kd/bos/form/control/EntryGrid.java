// Stand-in for the host platform: the grid of an entry: its selected rows and bind listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends Control {

    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
    }

    /** Recomputes the grid's totals row (remembered as the grid's state). */
    public void summary() {
        ((kd.bos.stub.View) getView()).setState(getKey(), "summary", "recomputed");
    }

    /** Stand-in only: the grid binds every row of its entry. */
    public void bindData() {
        List<RowDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < getView().getModel().getEntryRowCount(getKey()); i++) {
            rows.add(new RowDataEntity(i, getView().getModel().getEntryRowEntity(getKey(), i)));
        }
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, rows);
        for (EntryGridBindDataListener l : bindListeners) {
            l.entryGridBindData(e);
        }
    }
}
