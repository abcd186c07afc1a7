// Stand-in for the host platform: an entry grid binds these rows.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {

    private final List<RowDataEntity> rows;

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows) {
        super(source);
        this.rows = rows;
    }

    private boolean reloadRows;

    public List<RowDataEntity> getRows() {
        return rows;
    }

    public boolean isReloadRows() {
        return reloadRows;
    }

    public void setReloadRows(boolean reloadRows) {
        this.reloadRows = reloadRows;
    }
}
