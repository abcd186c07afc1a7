// Stand-in for the host platform: a field that refers to several base-data objects; its value is a collection of rows
// whose fbasedataid holds one of them.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class MulBasedataProp extends EntryProp {

    private final String baseEntityId;

    public MulBasedataProp(String name, EntryType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
