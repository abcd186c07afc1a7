// Stand-in for the host platform: the layout metadata of a font icon.
package kd.bos.metadata.form.control;

public class VectorAp extends ControlAp {

    public void setfontClass(String fontClass) {
        props.put("fontClass", fontClass);
    }

    public void setFontSize(int fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setForeColor(String foreColor) {
        props.put("foreColor", foreColor);
    }
}
