// Stand-in for the host platform: a panel of a form that can be collapsed.
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.stub.View;

public class Container extends Control {

    public Container(String key, IFormView view) {
        super(key, view);
    }

    public void setCollapse(boolean collapse) {
        ((View) getView()).setState(getKey(), "collapse", collapse);
    }
}
