// Stand-in for the base-data module's master-data service, answered from the store.
package kd.bos.stub.biz;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class IMasterDataService {

    private IMasterDataService() {
    }

    /** The newest enabled version (bd_mversion) of the material master as text, "0" when it has none. */
    public static String getVersionByMaterial(Object materialId) {
        long newest = 0L;
        for (DynamicObject v : Query.find("bd_mversion",
                new QFilter[]{new QFilter("material", "=", materialId), new QFilter("enable", "=", Boolean.TRUE)})) {
            newest = Math.max(newest, (Long) v.getPkValue());
        }
        return String.valueOf(newest);
    }
}
