// Stand-in for the host platform: an entry (collection) property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
