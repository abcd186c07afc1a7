// Stand-in for the host platform: a control of a form, made on demand by key.
package kd.bos.form.control;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;

public class Control {

    private String key;
    private IFormView view;
    private final Set<List<?>> listenerLists = Collections.newSetFromMap(new IdentityHashMap<>());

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
    protected <T> void addOnce(List<T> listeners, T listener) {
        listenerLists.add(listeners);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Stand-in only: drops the listeners, before the plug-ins of a new request register theirs. */
    public void clearListeners() {
        listenerLists.forEach(List::clear);
    }
}
