// Stand-in for the host platform: a text field with its maximum length.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    private int maxLenth;
    private final boolean addedAtRunTime;

    public TextProp() {
        super(null, "text");
        addedAtRunTime = true;
    }

    /** A text field of the metadata. */
    public TextProp(String name) {
        super(name, "text");
        addedAtRunTime = false;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    /** A field added at run time has no default value. */
    @Override
    public Object getDefaultValue() {
        return addedAtRunTime ? null : super.getDefaultValue();
    }
}
