// Stand-in for the host platform: the editor of a flex (auxiliary property) field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class FlexEdit extends BasedataEdit {

    public FlexEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view, property);
    }

    public void registerBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addBeforeF7SelectListener(listener);
    }
}
