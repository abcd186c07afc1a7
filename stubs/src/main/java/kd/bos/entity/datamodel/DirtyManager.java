// Stand-in for the host platform: tells whether a form's data was changed since it was loaded or saved.
package kd.bos.entity.datamodel;

public class DirtyManager {

    private final AbstractFormDataModel model;

    public DirtyManager(AbstractFormDataModel model) {
        this.model = model;
    }

    public boolean isDirty() {
        return model.isDataChanged();
    }
}
