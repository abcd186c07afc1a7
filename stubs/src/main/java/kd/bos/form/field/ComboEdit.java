// Stand-in for the host platform: the editor of a combo field; the items a plug-in sets are remembered to be printed.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.stub.View;

public class ComboEdit extends FieldEdit {

    public ComboEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view, property);
    }

    public void setComboItems(List<ComboItem> items) {
        List<String> values = new ArrayList<>();
        items.forEach(i -> values.add(i.getValue()));
        ((View) getView()).setState(getKey(), "items", String.join(" ", values));
    }
}
