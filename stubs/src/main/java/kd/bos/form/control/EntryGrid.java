// Stand-in for the host platform: the grid of an entry: its selected rows and bind listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {

    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    /** Recomputes the grid's totals row (remembered as the grid's state). */
    public void summary() {
        ((kd.bos.stub.View) getView()).setState(getKey(), "summary", "recomputed");
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return bindListeners;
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
