// Stand-in for the host platform: the filters a list (or F7 list) is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    private QFilter filter;

    /** The filter set apart from the list of filters; both apply. */
    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
