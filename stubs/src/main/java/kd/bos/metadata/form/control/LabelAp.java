// Stand-in for the host platform: the layout metadata of a label.
package kd.bos.metadata.form.control;

public class LabelAp extends ControlAp {

    public void setTextAlign(String textAlign) {
        props.put("textAlign", textAlign);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        props.put("autoTextWrap", autoTextWrap);
    }

    public void setLineHeight(String lineHeight) {
        props.put("lineHeight", lineHeight);
    }
}
