// Stand-in for the host platform: the editor of a base-data field; its F7 list fires beforeF7Select on its listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view, property);
    }

    public BasedataEdit() {
    }

    /** A listener is kept once, however often it is added. */
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addOnce(f7Listeners, listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }
}
