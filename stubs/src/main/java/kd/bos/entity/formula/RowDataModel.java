// Stand-in for the host platform: reads and writes the fields of one row (or the head) of a model's data.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {

    private final String entityKey;
    private final IDataModel model;
    private DynamicObject rowContext;

    public RowDataModel(String entityKey, IDataModel model) {
        this.entityKey = entityKey;
        this.model = model;
    }

    public void setRowContext(DynamicObject row) {
        this.rowContext = row;
    }

    public Object getValue(String key) {
        return rowContext == null ? model.getValue(key) : rowContext.get(key);
    }

    public void setValue(String key, Object value) {
        if (rowContext == null) {
            model.setValue(key, value);
        } else {
            rowContext.set(key, value);
        }
    }

    public String getEntityKey() {
        return entityKey;
    }
}
