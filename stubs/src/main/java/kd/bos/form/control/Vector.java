// Stand-in for the host platform: a vector image control that can be clicked.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.View;

public class Vector extends Control {

    public Vector(String key, IFormView view) {
        super(key, view);
    }

    /** A vector a plug-in makes itself; key and view are set afterwards. */
    public Vector() {
    }

    public void addClickListener(ClickListener listener) {
        ((View) getView()).listenClicks((AbstractFormPlugin) listener, getKey());
    }

    public void setFontClass(String fontClass) {
        ((kd.bos.stub.View) getView()).setState(getKey(), "fontClass", fontClass);
    }
}
