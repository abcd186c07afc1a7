// Stand-in for the host platform: a date or date-time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp() {
        this(null, "datetime");
    }

    public DateTimeProp(String name, String type) {
        super(name, type);
    }
}
