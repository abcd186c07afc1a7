// Stand-in for the host platform: the editor of a text field; one with a button tells its click listeners.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.View;

public class TextEdit extends FieldEdit {

    public TextEdit() {
    }

    public TextEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view, property);
    }

    /** The button's clicks reach the listener's click, as the console's click of the field's key. */
    public void addButtonClickListener(ClickListener listener) {
        ((View) getView()).listenClicks((AbstractFormPlugin) listener, getKey());
    }

    public void addClickListener(ClickListener listener) {
        addButtonClickListener(listener);
    }
}
