// Stand-in for the host platform: copies of data objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class OrmUtils {

    private OrmUtils() {
    }

    /** A copy of the object and its entries; the stand-in copies every field whatever onlyDbProperty says. With clearPrimaryKeyValue the copies get no ids. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    copy.getDynamicObjectCollection(p.getName()).add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(p.getName()))) {
                copy.set(p.getName(), source.getRaw(p.getName()));
            }
        }
        return copy;
    }

    /** The entity type that describes objects of a class, named after it. */
    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getSimpleName());
    }
}
