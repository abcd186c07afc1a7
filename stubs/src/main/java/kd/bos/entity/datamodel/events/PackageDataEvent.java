// Stand-in for the host platform: a grid cell is packed for display; a listener may drop its hyperlink.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private final DynamicObject rowData;
    private final Set<String> noLinkKey = new HashSet<>();

    /** The source is the cell's field editor; the row is the entry row it shows. */
    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    private boolean canSelectRow = true;

    public boolean isCanSelectRow() {
        return canSelectRow;
    }

    public void setCanSelectRow(boolean canSelectRow) {
        this.canSelectRow = canSelectRow;
    }

    public Set<String> getNoLinkKey() {
        return noLinkKey;
    }
}
