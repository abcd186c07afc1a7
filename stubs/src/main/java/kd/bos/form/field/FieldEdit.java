// Stand-in for the host platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.stub.View;

public class FieldEdit extends Control {

    private final IDataEntityProperty property;

    public FieldEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setMustInput(boolean mustInput) {
        ((View) getView()).setState(getKey(), "mustInput", mustInput);
    }
}
