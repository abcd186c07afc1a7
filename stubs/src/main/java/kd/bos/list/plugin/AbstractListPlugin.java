// Stand-in for the host platform: base of a list plug-in; every list event does nothing until a plug-in overrides it.
package kd.bos.list.plugin;

import java.util.List;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    /** The main business orgs chosen in the filter panel. */
    public List<Long> getSelectedMainOrgIds() {
        return ((ListView) getView()).getSelectedMainOrgIds();
    }
}
