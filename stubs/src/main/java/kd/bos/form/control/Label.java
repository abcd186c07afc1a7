// Stand-in for the host platform: a label showing a text.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.stub.View;

public class Label extends Control {

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String text) {
        ((View) getView()).setState(getKey(), "text", text);
    }
}
