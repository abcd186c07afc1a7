// Stand-in for the master-data module: whether an assignment configuration (msbd_assigncfg) exists for a field of an entity.
package kd.mpscmm.msbd.assigncfg.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class AssignCfgHelper {

    private AssignCfgHelper() {
    }

    public static boolean hasAssignCfg(String entityNumber, String propName) {
        return !Query.find("msbd_assigncfg", new QFilter[]{new QFilter("entitynumber", "=", entityNumber),
                new QFilter("propname", "=", propName), new QFilter("enable", "=", Boolean.TRUE)}).isEmpty();
    }
}
