// Stand-in for the host platform: the base of a form's data model.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract boolean isDataChanged();
}
