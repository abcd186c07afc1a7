package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Lot records (bd_lot: number, material, createorg, producedate, expirydate).
 */
public class ImLotHelper {

    private ImLotHelper() {
    }

    /** The lots of those orgs, materials and numbers, keyed "orgId_materialId_lotNumber". */
    public static Map<String, DynamicObject> getLotIntrackMap(List<Object> orgIds, List<Object> materialIds, List<String> lotNumbers) {
        Map<String, DynamicObject> map = new HashMap<>();
        QFilter f = new QFilter("createorg", "in", orgIds).and("material", "in", materialIds).and("number", "in", lotNumbers);
        for (DynamicObject lot : BusinessDataServiceHelper.load("bd_lot", "id", f.toArray())) {
            map.put(lot.get("createorg_id") + "_" + lot.get("material_id") + "_" + lot.getString("number"), lot);
        }
        return map;
    }
}
