// Stand-in for the host platform: argument of filterContainerInit on a list plug-in.
package kd.bos.form.events;

public class FilterContainerInitArgs {

    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        this.event = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }
}
