// Stand-in for the host platform: a data object (bill, entry row, base data or query row) typed by its metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDException;
import kd.bos.stub.Values;

/**
 * Stores field values by property name, starting each entry as an empty collection owned by this
 * object and each field at its type's default. get follows a dotted path through a referenced
 * object, maps a name ending in "_id" to the key of the reference it names, and resolves a held
 * reference on first read, keeping a non-null result. set drops the suffix of an unknown "_id"
 * name, converts the value by field type, and for an item-class field keeps a reference to the
 * entity named in its type field, or null when blank. Equal objects share entity name and a
 * nonzero id; the hash uses the name alone.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
            } else if (p instanceof DynamicProperty) {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    /** An object of that type holding only its key, as the platform builds a reference to base data. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Stored objects are those whose id the store holds. */
    public DataEntityState getDataEntityState() {
        Object pk = getPkValue();
        return new DataEntityState(pk != null && !Long.valueOf(0L).equals(pk) && kd.bos.stub.Store.load(type.getName(), pk) != null);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    private DynamicProperty property(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            throw new KDException("Entity " + type.getName() + " has no field " + name);
        }
        return (DynamicProperty) p;
    }

    public Object get(String name) {
        if (type.getProperty(name) == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                Object ref = values.get(type.getProperty(name.substring(0, name.length() - 3)).getName());
                return ref instanceof Values.Ref ? ((Values.Ref) ref).getId() : ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
        }
        name = property(name).getName();
        Object value = values.get(name);
        if (value instanceof Values.Ref) {
            value = ((Values.Ref) value).resolve();
            if (value != null) {
                values.put(name, value);
            }
        }
        return value;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /** Stand-in only: the stored value, with a base-data reference left unloaded. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        if (type.getProperty(name) == null && name.endsWith("_id")) {
            name = name.substring(0, name.length() - 3);
        }
        DynamicProperty p = property(name);
        if (p instanceof ItemClassProp) {
            String entity = getString(((ItemClassProp) p).getTypePropName());
            values.put(p.getName(), entity == null || entity.isEmpty() ? null : Values.ref(entity, value));
            return;
        }
        values.put(p.getName(), Values.convert(p, value));
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Values.text(v);
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? null : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : Values.text(v));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** The reference held by the property at that position of the type. */
    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(getDataEntityType().getProperties().get(index).getName());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Two objects of one entity with the same id are the same record (as two references to one base data). */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject) || ((DynamicObject) other).type != type && !((DynamicObject) other).type.getName().equals(type.getName())) {
            return false;
        }
        Object pk = type.getProperty("id") == null ? null : values.get("id");
        Object otherPk = ((DynamicObject) other).type.getProperty("id") == null ? null : ((DynamicObject) other).values.get("id");
        return pk != null && !Long.valueOf(0L).equals(pk) && pk.equals(otherPk);
    }

    @Override
    public int hashCode() {
        return type.getName().hashCode();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
