// Stand-in for the host platform: a stored entity type (bill head, entry or sub-entry) with its table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    /** Stand-in only: the table and key column that store this type. */
    private final String table;
    private final String keyColumn;

    public EntityType(String name, String table, String keyColumn) {
        super(name);
        this.table = table;
        this.keyColumn = keyColumn;
    }

    public String getTable() {
        return table;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    /** The fields (no entries) of this type by name. */
    public java.util.Map<String, IDataEntityProperty> getFields() {
        java.util.Map<String, IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    private EntityType parent;

    /** The type that holds this entry; null for the head. */
    public EntityType getParent() {
        return parent;
    }

    /** Stand-in only: set by the metadata reader. */
    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    /** This type and every entry and sub-entry type under it, by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.putAll(((EntryProp) p).getItemType().getAllEntities());
            }
        }
        return all;
    }

    /** The property of that name on this type or, failing that, on any of its entries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty own = getProperty(name);
        if (own != null) {
            return own;
        }
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                IDataEntityProperty found = ((EntryProp) p).getItemType().findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
