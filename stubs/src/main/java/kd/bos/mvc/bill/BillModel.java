// Stand-in for the host platform: the data model of an open form; a change fires the plug-ins' events.
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class BillModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IDataModel {

    private final Meta meta;
    private final List<IFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private MainEntityType type;
    private int initDepth;
    private boolean fromImport;
    private boolean dataChanged;
    private boolean fromWebApi;

    public BillModel(Meta meta, List<IFormPlugin> plugins) {
        this.meta = meta;
        this.plugins = plugins;
        this.type = meta.type;
    }

    /** Stand-in only: the form's own entity type, as a plug-in's getEntityType replaced it. */
    public void setEntityType(MainEntityType type) {
        this.type = type;
    }

    /** Stand-in only: a new data object with its defaults. */
    public void createNewData() {
        data = type == meta.type ? BusinessDataServiceHelper.newDynamicObject(meta.id) : new DynamicObject(type);
        meta.defaultRows.forEach((entry, count) -> {
            for (int i = 0; i < count; i++) {
                data.getDynamicObjectCollection(entry).addNew().set("seq", i + 1);
            }
        });
        if (type != meta.type) {
            return;
        }
        if (meta.type.getProperty("billtype") != null) {
            data.set("billtype", meta.defaultBillType());
        }
        long orgId = RequestContext.get().getOrgId();
        String mainOrg = meta.type.getMainOrg();
        for (String orgField : new String[] {"org", mainOrg}) {
            if (orgId != 0L && orgField != null && meta.type.getProperty(orgField) instanceof BasedataProp) {
                data.set(orgField, orgId);
            }
        }
        meta.fillDefaults(data);
    }

    /** Stand-in only: the given object (a bill converted by push, not saved) as the new data. */
    public void createNewData(DynamicObject bill) {
        data = bill;
    }

    /** Stand-in only: the stored object of that id; false when there is none. */
    public boolean load(Object pk) {
        data = Store.load(meta.id, pk);
        return data != null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // This stub ignores includeEntry and returns the same whole object either way, while the
        // platform uses the flag to decide whether the entry rows are loaded with it.
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = type.findProperty(name);
        if (p == null) {
            throw new KDException("Entity " + meta.id + " has no field " + name);
        }
        return p;
    }

    /** The entry that holds the field, or null for a head field. */
    private String entryOf(String name) {
        // "<base-data field>_id" is the id of that field's value
        IDataEntityProperty p = getProperty(type.findProperty(name) == null && name.endsWith("_id") ? name.substring(0, name.length() - 3) : name);
        return p.getParent() instanceof EntryType ? p.getParent().getName() : null;
    }

    private EntryProp entryProp(String entryKey) {
        EntryProp ep = meta.entries.get(entryKey);
        if (ep == null) {
            throw new KDException("Entity " + meta.id + " has no entry " + entryKey);
        }
        return ep;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntryProp ep = entryProp(entryKey);
        if (data == null) {
            return new DynamicObjectCollection(ep.getItemType(), null);
        }
        if (ep.getParent() == meta.type) {
            return data.getDynamicObjectCollection(entryKey);
        }
        String parentEntry = ep.getParent().getName();
        DynamicObject parentRow = getEntryRowEntity(parentEntry, getEntryCurrentRowIndex(parentEntry));
        return parentRow == null ? new DynamicObjectCollection(ep.getItemType(), null) : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        if (!Integer.valueOf(row).equals(currentRows.put(entryKey, row))) {
            meta.entries.forEach((name, ep) -> {
                if (ep.getParent().getName().equals(entryKey)) {
                    currentRows.remove(name);
                }
            });
        }
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObject target = getEntryRowEntity(entry, row);
        return target == null ? null : target.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        set(name, value, entry == null ? 0 : row, entry == null ? data : getEntryRowEntity(entry, row), parentIndex(entry, -1));
    }

    @Override
    public Object getValue(String name, int row, int parentRow) {
        DynamicObject target = subRow(name, row, parentRow);
        return target == null ? null : target.get(name);
    }

    @Override
    public void setValue(String name, Object value, int row, int parentRow) {
        set(name, value, row, subRow(name, row, parentRow), parentIndex(entryOf(name), parentRow));
    }

    /** The parent row of a sub-entry's rows (the current one when parentRow is negative); -1 for a head or entry field. */
    private int parentIndex(String entry, int parentRow) {
        if (entry == null || entryProp(entry).getParent() == meta.type) {
            return -1;
        }
        return parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(entryProp(entry).getParent().getName());
    }

    /** The row of a field's entry; for a sub-entry field, among the children of that parent row. */
    private DynamicObject subRow(String name, int row, int parentRow) {
        String entry = entryOf(name);
        int parent = parentIndex(entry, parentRow);
        if (parent < 0) {
            return entry == null ? data : getEntryRowEntity(entry, row);
        }
        DynamicObject parentRowData = getEntryRowEntity(entryProp(entry).getParent().getName(), parent);
        DynamicObjectCollection rows = parentRowData == null ? null : parentRowData.getDynamicObjectCollection(entry);
        return rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private void set(String name, Object value, int row, DynamicObject target, int parentRow) {
        if (target == null) {
            throw new KDException("No row " + row + " for field " + name);
        }
        Object old = target.get(name);
        if (value == null && getProperty(name) instanceof DynamicProperty
                && ((DynamicProperty) getProperty(name)).getDefaultValue() instanceof BigDecimal) {
            // A cleared quantity or amount holds zero, as the field's default.
            value = BigDecimal.ZERO;
        }
        target.set(name, value);
        Object now = target.get(name);
        dataChanged = true;
        if (initDepth == 0 && !same(old, now)) {
            ChangeData change = new ChangeData(row, target, old, now);
            change.setParentRowIndex(parentRow);
            PropertyChangedArgs args = new PropertyChangedArgs(getProperty(name), new ChangeData[]{change});
            for (IFormPlugin p : plugins) {
                p.propertyChanged(args);
            }
        }
    }

    public Object getPKValue() {
        return data.getPkValue();
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** Stand-in only: one change of the field on several rows, heard as one event with a change per row. */
    public void setValues(String name, Object value, List<Integer> rows) {
        String entry = entryOf(name);
        List<ChangeData> changes = new ArrayList<>();
        for (int row : rows) {
            DynamicObject target = getEntryRowEntity(entry, row);
            Object old = target.get(name);
            target.set(name, value);
            if (!same(old, target.get(name))) {
                changes.add(new ChangeData(row, target, old, target.get(name)));
            }
        }
        dataChanged = true;
        if (initDepth == 0 && !changes.isEmpty()) {
            PropertyChangedArgs args = new PropertyChangedArgs(getProperty(name), changes.toArray(new ChangeData[0]));
            for (IFormPlugin p : plugins) {
                p.propertyChanged(args);
            }
        }
    }

    /** Stand-in only: the data becomes a new copy of itself: no ids, number or links, status A. */
    public void copyData() {
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(meta.id);
        copyValues(data, copy);
        data = copy;
    }

    private static void copyValues(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp) {
                if (!name.endsWith("_lk")) {
                    for (DynamicObject row : from.getDynamicObjectCollection(name)) {
                        copyValues(row, to.getDynamicObjectCollection(name).addNew());
                    }
                }
            } else if (!"id".equals(name) && !"billno".equals(name) && !"billstatus".equals(name)) {
                to.set(name, from.getRaw(name));
            }
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        row.set("seq", index + 1);
        setEntryCurrentRowIndex(entryKey, index);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), new RowDataEntity[]{new RowDataEntity(index, row)});
        for (IFormPlugin p : plugins) {
            p.afterAddRow(args);
        }
        return index;
    }

    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = row < 0 || row > rows.size() ? rows.size() : row;
        DynamicObject added = rowData == null ? new DynamicObject(rows.getDynamicObjectType()) : rowData;
        rows.add(index, added);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        setEntryCurrentRowIndex(entryKey, index);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), new RowDataEntity[]{new RowDataEntity(index, added)});
        for (IFormPlugin p : plugins) {
            p.afterAddRow(args);
        }
        return index;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        return createNewEntryRow(entryKey, row, null);
    }

    @Override
    public int getFilterEntryRowCount(String entryKey) {
        // This stub counts every row of the entry, because it has no grid filter, while the
        // platform counts only the rows the entry's filter leaves showing.
        return getEntryRowCount(entryKey);
    }

    @Override
    public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rows) {
        // This stub has no entry filter, so it hands back the same row indexes unchanged, while
        // the platform maps them between the filtered grid and the entry's full rows.
        return new ArrayList<>(rows);
    }

    @Override
    public int batchFillEntry(String entryKey, int row, List<IDataEntityProperty> props, Object[] values, boolean fillNull) {
        int filled = 0;
        for (int r = row + 1; r < getEntryRowCount(entryKey); r++) {
            boolean any = false;
            for (int i = 0; i < props.size(); i++) {
                Object old = getValue(props.get(i).getName(), r);
                if (!fillNull || old == null || "".equals(old.toString().trim())) {
                    setValue(props.get(i).getName(), values[i], r);
                    any = true;
                }
            }
            filled += any ? 1 : 0;
        }
        return filled;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    /** Drops the rows of the head's entries where no field holds a value. */
    @Override
    public void clearNoDataRow() {
        for (EntryProp ep : meta.entries.values()) {
            if (ep.getParent() == meta.type) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(ep.getName());
                rows.removeIf(BillModel::noData);
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("seq", i + 1);
                }
            }
        }
    }

    private static boolean noData(DynamicObject row) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = p instanceof EntryProp || "id".equals(p.getName()) || "seq".equals(p.getName()) ? null : row.get(p.getName());
            if (v != null && !"".equals(v) && !Boolean.FALSE.equals(v) && !(v instanceof Number && ((Number) v).doubleValue() == 0)) {
                return false;
            }
        }
        return true;
    }

    /** Stand-in only: the grid shows the model's rows themselves, so there is no cache to refresh. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void deleteEntryData(String entryKey) {
        int[] rows = new int[getEntryRowCount(entryKey)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        deleteRows(entryKey, rows, false);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** Stand-in only: whether the data was changed since it was created or loaded. */
    public boolean isDataChanged() {
        return dataChanged;
    }

    public boolean isFromWebApi() {
        return fromWebApi;
    }

    /** Stand-in only: the data comes in through the Web API import. */
    public void setFromWebApi(boolean fromWebApi) {
        this.fromWebApi = fromWebApi;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        deleteRows(entryKey, rows, true);
    }

    /** Clearing an entry's data (deleteEntryData) asks no plug-in first: only a delete of rows can be cancelled. */
    private void deleteRows(String entryKey, int[] rows, boolean ask) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryKey), rows);
        for (IFormPlugin p : ask ? plugins : new ArrayList<IFormPlugin>()) {
            p.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
        setEntryCurrentRowIndex(entryKey, Math.min(sorted.length == 0 ? 0 : sorted[0], entry.size() - 1));
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entryKey), rows);
        for (IFormPlugin p : plugins) {
            p.afterDeleteRow(after);
        }
    }

    /** Stand-in only: whether the data came from an import (the console's import command). */
    public boolean isFromImport() {
        return fromImport;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        // the rows are added together and heard as one event
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] rows = new int[rowCount];
        RowDataEntity[] added = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = entry.addNew();
            rows[i] = entry.size() - 1;
            row.set("seq", rows[i] + 1);
            added[i] = new RowDataEntity(rows[i], row);
        }
        if (rowCount > 0) {
            setEntryCurrentRowIndex(entryKey, rows[rowCount - 1]);
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
        for (IFormPlugin p : plugins) {
            p.afterAddRow(args);
        }
        return rows;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
