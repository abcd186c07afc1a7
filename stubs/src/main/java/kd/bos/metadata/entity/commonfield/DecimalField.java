// Stand-in for the host platform: the metadata of a decimal field.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {

    public DecimalField() {
        super("decimal");
    }

    public void setPrecision(int precision) {
        props.put("precision", precision);
    }

    public void setScale(int scale) {
        props.put("scale", scale);
    }

    public void setDataScope(String dataScope) {
        props.put("dataScope", dataScope);
    }
}
