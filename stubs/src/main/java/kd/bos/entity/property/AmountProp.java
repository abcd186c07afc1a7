// Stand-in for the host platform: an amount field, with the currency field that controls it ("amount:<currency field>").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {

    private String controlPropName;

    public AmountProp() {
        this(null, null);
    }

    public AmountProp(String name, String controlPropName) {
        this(name, "amount", controlPropName);
    }

    protected AmountProp(String name, String fieldType, String controlPropName) {
        super(name, fieldType);
        this.controlPropName = controlPropName;
    }

    public String getControlPropName() {
        return controlPropName;
    }
}
