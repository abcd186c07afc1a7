// Stand-in for the host platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.stub.View;

public class FieldEdit extends Control {

    private IDataEntityProperty property;

    public FieldEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view);
        this.property = property;
    }

    /** An editor a plug-in makes itself; its property is the model's field of its key. */
    public FieldEdit() {
    }

    public IDataEntityProperty getProperty() {
        if (property == null) {
            property = getView().getModel().getProperty(getKey());
        }
        return property;
    }

    public void setMustInput(boolean mustInput) {
        ((View) getView()).setState(getKey(), "mustInput", mustInput);
    }

    public String getFieldKey() {
        return getKey();
    }
}
