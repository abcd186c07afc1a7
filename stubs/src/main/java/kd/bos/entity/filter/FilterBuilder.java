// Stand-in for the host platform: the core (data permission) filter of a base-data field.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final QFilter qFilter;

    public FilterBuilder(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
