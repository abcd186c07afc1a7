// Stand-in for the host platform: the rows of an entry, or the rows a query returns.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Rows of one type; each add, addAll or addNew sets the row's parent to the collection's parent,
 * when one was given.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;
    private final Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, java.util.List<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        if (parent != null) {
            rows.forEach(row -> row.setParent(parent));
        }
        return super.addAll(rows);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (parent != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    public int getRowCount() {
        return size();
    }
}
