// Stand-in for the host platform: a control of a form, made on demand by key.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.IFormView;

public class Control {

    private String key;
    private IFormView view;

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    /** A control a plug-in makes itself; its key and view are set afterwards. */
    public Control() {
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** Adds a listener once: registering again, as each request does, keeps one entry. */
    protected static <T> void addOnce(List<T> listeners, T listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
