// Stand-in for the host platform: the grid of an entry; row clicks and row binding reach its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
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

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return bindListeners;
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
