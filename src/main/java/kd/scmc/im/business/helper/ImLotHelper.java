package kd.scmc.im.business.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Lots (bd_lot: number, material master, producedate, expirydate) of bill rows.
 */
public class ImLotHelper {

    private ImLotHelper() {
    }

    /** The lots of those materials (inventory info) and numbers, keyed "orgId_materialId_lotNumber" for each org. */
    public static Map<String, DynamicObject> getLotIntrackMap(Collection<Object> orgIds, Collection<Object> materialIds, Collection<String> lotNumbers) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (Object materialId : materialIds) {
            DynamicObject info = BusinessDataServiceHelper.loadSingle(materialId, "bd_materialinventoryinfo");
            QFilter f = new QFilter("material", "=", info == null ? 0L : info.get("masterid_id")).and("number", "in", lotNumbers);
            for (DynamicObject lot : BusinessDataServiceHelper.load("bd_lot", "id", f.toArray())) {
                for (Object orgId : orgIds) {
                    map.put(orgId + "_" + materialId + "_" + lot.getString("number"), lot);
                }
            }
        }
        return map;
    }
}
