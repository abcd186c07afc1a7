// Stand-in for the host platform: the host is about to batch-fill an entry field down its rows; a predicate picks the rows.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeBatchFillEntryArgs extends EventObject {

    private final String fieldKey;
    private Predicate<DynamicObject> predicate = row -> true;

    public BeforeBatchFillEntryArgs(Object source, String fieldKey) {
        super(source);
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Predicate<DynamicObject> getPredicate() {
        return predicate;
    }

    public void setPredicate(Predicate<DynamicObject> predicate) {
        this.predicate = predicate;
    }
}
