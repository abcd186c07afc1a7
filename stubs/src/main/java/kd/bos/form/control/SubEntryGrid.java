// Stand-in for the host platform: the grid of a sub-entry, showing the children of the current parent row.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class SubEntryGrid extends EntryGrid {

    public SubEntryGrid(String key, IFormView view) {
        super(key, view);
    }
}
