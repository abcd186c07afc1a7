// Stand-in for the host platform: a value is about to be filled into several entry rows; a predicate may leave rows out.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeBatchFillEntryArgs extends EventObject {

    private final IDataEntityProperty property;
    private Predicate<DynamicObject> batchSetPredicate;
    private boolean cancel;

    public BeforeBatchFillEntryArgs(Object source, IDataEntityProperty property) {
        super(source);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public Predicate<DynamicObject> getBatchSetPredicate() {
        return batchSetPredicate;
    }

    public void setBatchSetPredicate(Predicate<DynamicObject> batchSetPredicate) {
        this.batchSetPredicate = batchSetPredicate;
    }

    /** The rows the fill may reach, each with its index: all until a plug-in narrows it. */
    public Predicate<kd.bos.entity.datamodel.RowDataEntity> getPredicate() {
        return predicate;
    }

    public void setPredicate(Predicate<kd.bos.entity.datamodel.RowDataEntity> predicate) {
        this.predicate = predicate;
    }

    private Predicate<kd.bos.entity.datamodel.RowDataEntity> predicate = row -> true;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
