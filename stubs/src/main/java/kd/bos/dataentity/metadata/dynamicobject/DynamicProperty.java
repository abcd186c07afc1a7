// Stand-in for the host platform: a field of an entity, typed by its metadata field type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    /** Stand-in only: the metadata field type (text, qty, basedata:bd_material, ...). */
    private final String fieldType;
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

    /** Stand-in only: the field key serves as its caption. */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(name);
    }

    public String getFieldType() {
        return fieldType;
    }

    /** The value a new object holds before anything is set. */
    public Object getDefaultValue() {
        switch (fieldType) {
            case "text": case "combo": case "assistant":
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
