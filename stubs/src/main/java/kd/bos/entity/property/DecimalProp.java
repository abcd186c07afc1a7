// Stand-in for the host platform: a decimal field, with its precision, scale and allowed range "[min,max]".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    private int precision;
    private int scale;
    private String dataScope;

    public DecimalProp() {
        super(null, "decimal");
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    /** A field added at run time has no default value. */
    @Override
    public Object getDefaultValue() {
        return null;
    }
}
