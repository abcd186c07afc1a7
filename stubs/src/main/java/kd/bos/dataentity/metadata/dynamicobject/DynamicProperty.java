// Stand-in for the host platform: a field of an entity, typed by its metadata field type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.IFieldHandle;

public class DynamicProperty implements IDataEntityProperty, IFieldHandle {

    private String name;
    /** Stand-in only: the metadata field type (text, qty, basedata:bd_material, ...). */
    private String fieldType;
    private LocaleString displayName;
    private boolean multiFillable = true;
    private Object defaultValue;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String fieldType) {
        this.name = name;
        this.fieldType = fieldType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** Sets the value on the object without any change event. */
    public void setValueFast(DynamicObject dataEntity, Object value) {
        dataEntity.set(name, value);
    }

    /** The caption; the stand-in uses the field key where none is set. */
    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    /** Whether batch fill may copy this field down a grid; the form's metadata names those it may not ("noBatchFill"). */
    @Override
    public boolean isMultiFillable() {
        return multiFillable;
    }

    public void setMultiFillable(boolean multiFillable) {
        this.multiFillable = multiFillable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Stand-in only: a field added at run time is never stored, so there is nothing to do. */
    public void setDbIgnore(boolean dbIgnore) {
    }

    public void setAlias(String alias) {
    }

    public Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(name);
    }

    public String getFieldType() {
        return fieldType;
    }

    /** Stand-in only: the value new objects hold, where the metadata gives one. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value a new object holds before anything is set. */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (fieldType) {
            case "text": case "largetext": case "combo": case "assistant":
                return "";
            case "checkbox":
                return Boolean.FALSE;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal": case "qty": case "price": case "amount":
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }
}
