// Stand-in for the host platform: the editor of a large text field; its full text is kept in a tag field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
public class LargeTextEdit extends FieldEdit {

    public LargeTextEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view, property);
    }

    /** The field that keeps the full text: "<key>_tag" where the entity has it, else the field itself. */
    public String getTagFieldKey() {
        String tag = getKey() + "_tag";
        return getView().getModel().getDataEntityType().findProperty(tag) != null ? tag : getKey();
    }
}
