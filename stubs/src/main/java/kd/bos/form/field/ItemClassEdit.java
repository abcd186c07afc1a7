// Stand-in for the host platform: the editor of an item-class field (its entity follows a type field).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;

public class ItemClassEdit extends BasedataEdit {

    public ItemClassEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view, property);
    }
}
