package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Inspection: rows drawn from an inspection, and receiving rows that need one.
 */
public class InspectionHelper {

    private InspectionHelper() {
    }

    /** On a drawn bill, the quantity of rows drawn from an inspection bill (im_invinspectbill) is fixed by its result. */
    public static void handleQtyEnable(IDataModel model, IFormView view, Long billId) {
        for (int row = 0; row < model.getEntryRowCount("billentry"); row++) {
            boolean inspected = "im_invinspectbill".equals(model.getEntryRowEntity("billentry", row).getString("srcbillentity"));
            view.setEnable(!inspected, row, "qty");
        }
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
