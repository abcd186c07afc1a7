// Stand-in for the host platform: calls another module's service; the stand-in serves the calls the code makes from the store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("IMasterDataService".equals(serviceName) && "getVersionByMaterial".equals(methodName)) {
            // The newest enabled version (bd_mversion) of the material master, "0" when it has none.
            List<DynamicObject> versions = Query.find("bd_mversion",
                    new QFilter[]{new QFilter("material", "=", params[0]), new QFilter("enable", "=", Boolean.TRUE)});
            long newest = 0L;
            for (DynamicObject v : versions) {
                newest = Math.max(newest, (Long) v.getPkValue());
            }
            return String.valueOf(newest);
        }
        throw new KDException("No service " + appId + "." + serviceName + "." + methodName);
    }
}
