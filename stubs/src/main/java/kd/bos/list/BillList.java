// Stand-in for the host platform: the grid of a list page ("billlistap"): its entity, selected rows and grid state.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final EntityType entityType;
    private final EntryState entryState = new EntryState();
    private final List<Object> selected = new ArrayList<>();
    private boolean hasCurrent;

    public BillList(String key, IFormView view, EntityType entityType) {
        super(key, view);
        this.entityType = entityType;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selected);
    }

    /** The row the user last selected (the focused row), with its main org; null without selection. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (!hasCurrent || selected.isEmpty()) {
            return null;
        }
        Object pk = selected.get(selected.size() - 1);
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.stub.Store.load(entityType.getName(), pk);
        Object org = row == null || entityType.getProperty("org") == null ? null : row.get("org");
        return new ListSelectedRow(pk, org instanceof kd.bos.dataentity.entity.DynamicObject
                ? ((kd.bos.dataentity.entity.DynamicObject) org).getLong("id") : 0L);
    }

    /** Stand-in only: the user selects these rows. */
    public void select(List<Object> primaryKeys) {
        selected.clear();
        selected.addAll(primaryKeys);
        hasCurrent = true;
    }

    /** Stand-in only: the user ticks every row; no row is focused. */
    public void selectAll(List<Object> primaryKeys) {
        select(primaryKeys);
        hasCurrent = false;
    }
}
