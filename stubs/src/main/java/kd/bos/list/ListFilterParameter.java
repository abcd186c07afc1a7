// Stand-in for the host platform: the filters a list (or F7 list) is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Replaces the filters with this one. */
    public void setFilter(QFilter filter) {
        qFilters.clear();
        qFilters.add(filter);
    }
}
