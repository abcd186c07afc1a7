// Stand-in for the host platform: a text field with its maximum length.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    private int maxLenth;

    public TextProp() {
        super(null, "text");
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    /** A field added at run time has no default value. */
    @Override
    public Object getDefaultValue() {
        return null;
    }
}
