// Stand-in for the host platform: the values of a report's filter fields at the time of the query.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {

    private final DynamicObject values;

    public FilterInfo(DynamicObject values) {
        this.values = values;
    }

    public Object getValue(String name) {
        return values.get(name);
    }
}
