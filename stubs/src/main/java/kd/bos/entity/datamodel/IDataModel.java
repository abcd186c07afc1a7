// Stand-in for the host platform: the data model of a form: its data object, entries and field values.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    /** A sub-entry field of the given row of the children of parentRow (the current parent row when negative). */
    Object getValue(String name, int row, int parentRow);

    void setValue(String name, Object value, int row, int parentRow);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    /** Puts the given row (or a new one when null) into the entry at that position; returns its index. */
    int createNewEntryRow(String entryKey, int row, DynamicObject data);

    /** A new row at that position, the rows from there on move down; returns its index. */
    int insertEntryRow(String entryKey, int row);

    /** Rows the grid shows after its filter (the stand-in's grids filter nothing). */
    int getFilterEntryRowCount(String entryKey);

    /** The shown (filtered) index of each row. */
    java.util.List<Integer> getFilterIndexByRowKeys(String entryKey, java.util.List<Integer> rows);

    /** Fills the values of the properties into the rows below row (only empty cells unless fillNull is off); returns rows filled. */
    int batchFillEntry(String entryKey, int row, java.util.List<IDataEntityProperty> props, Object[] values, boolean fillNull);

    void deleteEntryRow(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);
    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void clearNoDataRow();

    void updateEntryCache(DynamicObjectCollection rows);

    void setDataChanged(boolean dataChanged);

    void beginInit();

    void endInit();
}
