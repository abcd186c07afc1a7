// Stand-in for the host platform: a filter grid. It offers the filter columns of an entity; its state holds the
// condition the user builds (the console's filter command). What the plug-in sets is remembered to be printed.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.stub.View;

public class FilterGrid extends Control {

    private final FilterGridState state = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    private final List<kd.bos.form.field.events.BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeFilterF7SelectListener listener) {
        addOnce(f7Listeners, listener);
    }

    /** Stand-in only: the F7 of a grid column referring to an entity opens; the listeners' filters are returned. */
    public List<kd.bos.orm.query.QFilter> f7(String fieldName, String refEntityId) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(fieldName, refEntityId);
        f7Listeners.forEach(l -> l.beforeF7Select(e));
        return e.getQfilters();
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void SetValue(FilterCondition condition) {
        state.setFilterCondition(condition);
        ((View) getView()).setState(getKey(), "condition", condition.getFilterRow().size() + " rows");
    }

    /** The grid offers the filter columns of the entity. */
    public void setEntityNumber(String entityNumber) {
        ((View) getView()).setState(getKey(), "entity", entityNumber);
        this.filterColumns = new kd.bos.entity.EntityTypeUtil().getFilterColumns(kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber));
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        this.filterColumns = columns;
        List<Object> names = new ArrayList<>();
        columns.forEach(c -> names.add(c.get("fieldName")));
        ((View) getView()).setState(getKey(), "columns", names);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    /** The grid's state on the client: the condition built. */
    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }
}
