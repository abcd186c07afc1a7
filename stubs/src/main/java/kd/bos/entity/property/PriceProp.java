// Stand-in for the host platform: a price field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PriceProp extends DynamicProperty {

    public PriceProp() {
        this(null);
    }

    public PriceProp(String name) {
        super(name, "price");
    }
}
