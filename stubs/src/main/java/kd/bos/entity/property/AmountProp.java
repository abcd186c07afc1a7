// Stand-in for the host platform: an amount field, with the currency field that controls it ("amount:<currency field>").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {

    private String controlPropName;

    public AmountProp() {
        this(null, null);
    }

    public AmountProp(String name, String controlPropName) {
        super(name, "amount");
        this.controlPropName = controlPropName;
    }

    public String getControlPropName() {
        return controlPropName;
    }
}
