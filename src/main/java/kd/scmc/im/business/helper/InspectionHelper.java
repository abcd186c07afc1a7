package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Receipt inspection: which rows of a receiving bill need quality inspection.
 */
public class InspectionHelper {

    private InspectionHelper() {
    }

    /** The given indexes of billentry rows whose material's inventory info asks for purchase inspection. */
    public static Set<Integer> getNeedInspectByIndex(DynamicObject bill, List<Integer> entryIndexes) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        List<Object> materialIds = new ArrayList<>();
        for (Integer index : entryIndexes) {
            DynamicObject material = entries.get(index).getDynamicObject("material");
            if (material != null) {
                materialIds.add(material.getPkValue());
            }
        }
        Map<Object, DynamicObject> inspected = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
                new QFilter[] { new QFilter("id", "in", materialIds), new QFilter("ispurchaseinspect", "=", Boolean.TRUE) });
        Set<Integer> result = new HashSet<>();
        for (Integer index : entryIndexes) {
            DynamicObject material = entries.get(index).getDynamicObject("material");
            if (material != null && inspected.containsKey(material.getPkValue())) {
                result.add(index);
            }
        }
        return result;
    }
}
