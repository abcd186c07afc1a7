// Stand-in for the host platform: a converted bill or entry row with its place in the batch and extra values (ConvertSource).
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** An extra value kept under that key, else the data entity's field. */
    public Object getValue(String key) {
        return values.containsKey(key) ? values.get(key) : dataEntity.get(key);
    }

    /** Sets the data entity's field of that name, or keeps an extra value when it has none. */
    public void setValue(String key, Object value) {
        if (dataEntity.getDataEntityType().getProperty(key) != null) {
            dataEntity.set(key, value);
        } else {
            values.put(key, value);
        }
    }
}
