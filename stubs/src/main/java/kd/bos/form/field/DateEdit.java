// Stand-in for the host platform: the editor of a date field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.stub.View;

public class DateEdit extends FieldEdit {

    public DateEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view, property);
    }

    public void hideTips() {
        ((View) getView()).setState(getKey(), "tips", false);
    }
}
