// Stand-in for the host platform: a button of a form.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Button extends Control {

    public Button(String key, IFormView view) {
        super(key, view);
    }
}
