// Stand-in for the host platform: the metadata of a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {

    public TextField() {
        super("text");
    }

    public void setMaxLength(int maxLength) {
        props.put("maxLength", maxLength);
    }
}
