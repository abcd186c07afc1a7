// Stand-in for the host platform: the F7 list of a filter-panel field is about to open; listeners add filters.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {

    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    private String refEntityId;
    private List<QFilter> qfilters = new ArrayList<>();

    /** The F7 of a filter grid column that refers to the given entity. */
    public BeforeFilterF7SelectEvent(String fieldName, String refEntityId) {
        this(fieldName);
        this.refEntityId = refEntityId;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setQfilters(List<QFilter> qfilters) {
        this.qfilters = new ArrayList<>(qfilters);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
