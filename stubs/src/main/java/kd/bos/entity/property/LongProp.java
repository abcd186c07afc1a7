// Stand-in for the host platform: a long integer field (such as the id a reference field keeps).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    private boolean primaryKey;

    public LongProp(boolean refId) {
        super(null, "long");
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** A field added at run time has no default value. */
    @Override
    public Object getDefaultValue() {
        return null;
    }
}
