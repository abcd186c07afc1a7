// Stand-in for the host platform: the user clicks search in a list's filter panel.
package kd.bos.form.events;

import java.util.HashMap;
import java.util.Map;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Map<String, Object> filterValues) {
        this.searchClickEvent = new SearchClickEvent(filterValues);
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The values of the panel's filters: "customfilter" is a list of {FieldName: [..], Value: [..]}. */
    public static class SearchClickEvent {

        private final Map<String, Object> filterValues;

        public SearchClickEvent(Map<String, Object> filterValues) {
            this.filterValues = filterValues == null ? new HashMap<>() : filterValues;
        }

        public Map<String, Object> getFilterValues() {
            return filterValues;
        }
    }
}
