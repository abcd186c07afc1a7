// Stand-in internals: the base-data module's master-data service as DispatchServiceHelper calls it.
package kd.bos.stub.biz;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class IMasterDataService {

    private IMasterDataService() {
    }

    /** The id (as text) of the material's first enabled version (bd_mversion), "0" when it has none. */
    public static String getVersionByMaterial(Long masterId) {
        List<DynamicObject> versions = Query.find("bd_mversion", new QFilter("material", "=", masterId).and("enable", "=", true).toArray());
        return versions.isEmpty() ? "0" : String.valueOf(versions.get(0).getPkValue());
    }
}
