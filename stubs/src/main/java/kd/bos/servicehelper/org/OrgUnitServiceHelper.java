// Stand-in for the host platform: orgs by function view, read from the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The enabled orgs of a function view: "05" inventory (fisinventory), any other view every enabled org. */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisabled) {
        List<QFilter> filters = new ArrayList<>();
        if (!includeDisabled) {
            filters.add(new QFilter("enable", "=", Boolean.TRUE));
        }
        if ("05".equals(viewNumber)) {
            filters.add(new QFilter("fisinventory", "=", Boolean.TRUE));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Query.find("bos_org", filters.toArray(new QFilter[0]))) {
            ids.add((Long) org.getPkValue());
        }
        return ids;
    }
}
