// Stand-in for the host platform: the grid of an entry: its selected rows and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Stand-in only: who hears this grid's hyperlink clicks. */
    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }
}
