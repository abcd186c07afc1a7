// Stand-in for the host platform: a list page's rows are about to be packaged for display; plug-ins may fill them.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent {

    private final DynamicObjectCollection pageData;

    public BeforePackageDataEvent(DynamicObjectCollection pageData) {
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
