// Stand-in for the host platform: a big-integer field (metadata type "bigint"), which may be flagged the primary key at run time.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty {

    private boolean primaryKey;

    public BigIntProp(String name) {
        super(name, "long");
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }
}
