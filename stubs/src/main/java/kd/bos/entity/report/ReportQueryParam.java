// Stand-in for the host platform: a report query: the filter values and custom parameters the plug-ins pass on.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private final FilterInfo filter;
    private final Map<String, Object> customParam = new HashMap<>();

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
