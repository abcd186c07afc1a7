// Stand-in for the host platform: the type field of an item-class field (the entity it refers to).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassTypeProp extends DynamicProperty {

    public ItemClassTypeProp(String name) {
        super(name, "itemclasstype");
    }
}
