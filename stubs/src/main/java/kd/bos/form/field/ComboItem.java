// Stand-in for the host platform: a choice of a combo field or filter column: caption and value.
package kd.bos.form.field;

public class ComboItem {

    private String caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(String caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public ComboItem(kd.bos.dataentity.entity.LocaleString caption, String value) {
        this(caption == null ? null : caption.getLocaleValue(), value);
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
