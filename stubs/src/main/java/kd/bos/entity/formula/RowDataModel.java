// Stand-in for the host platform: reads and writes the fields of one entry row given as its data object.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {

    private final String entryName;
    private final IDataModel model;
    private DynamicObject row;

    public RowDataModel(String entryName, IDataModel model) {
        this.entryName = entryName;
        this.model = model;
    }

    public void setRowContext(DynamicObject row) {
        this.row = row;
    }

    public Object getValue(String key) {
        return row == null ? model.getValue(key) : row.get(key);
    }

    public void setValue(String key, Object value) {
        if (row == null) {
            model.setValue(key, value);
        } else {
            row.set(key, value);
        }
    }

    public String getEntryName() {
        return entryName;
    }
}
