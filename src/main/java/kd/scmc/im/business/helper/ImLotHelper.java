package kd.scmc.im.business.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Lot in-track records (im_lotintrack: org, materialmaster, lotnumber, producedate, expirydate) of bill rows.
 */
public class ImLotHelper {

    private ImLotHelper() {
    }

    /** The in-track records of those orgs, materials (inventory info) and numbers, keyed "orgId_materialId_lotNumber"; the newest of a key wins. */
    public static Map<String, DynamicObject> getLotIntrackMap(Collection<Object> orgIds, Collection<Object> materialIds, Collection<String> lotNumbers) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (Object materialId : materialIds) {
            DynamicObject info = BusinessDataServiceHelper.loadSingle(materialId, "bd_materialinventoryinfo");
            QFilter f = new QFilter("materialmaster", "=", info == null ? 0L : info.get("masterid_id")).and("org", "in", orgIds).and("lotnumber", "in", lotNumbers);
            for (DynamicObject track : QueryServiceHelper.query("im_lotintrack", "org,lotnumber,producedate,expirydate", f.toArray(), "biztime, createtime")) {
                map.put(track.get("org") + "_" + materialId + "_" + track.getString("lotnumber"), track);
            }
        }
        return map;
    }
}
