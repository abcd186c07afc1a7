package kd.scmc.im.business.helper;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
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

    /** The inspection org of a requesting org: its insporg where it names one, else the org itself. */
    public static Object getInspOrg(DynamicObject reqOrg) {
        if (reqOrg == null) {
            return null;
        }
        DynamicObject inspOrg = reqOrg.getDataEntityType().getProperty("insporg") == null ? null : reqOrg.getDynamicObject("insporg");
        return inspOrg != null ? inspOrg.getPkValue() : reqOrg.getPkValue();
    }

    /** The inspection parameters of those billentry rows that have a material and an inspection org, keyed by row. */
    public static Map<String, JSONObject> buildInspectionParams(DynamicObject bill, List<Integer> rows) {
        Map<String, JSONObject> params = new HashMap<>();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        for (Integer row : rows) {
            DynamicObject entry = entries.get(row);
            JSONObject param = buildInspectionParam(bill.getDynamicObject("supplier"), entry.getDynamicObject("material"), entry.getDynamicObject("insporg"));
            if (param != null) {
                params.put(String.valueOf(row), param);
            }
        }
        return params;
    }

    /** {supplier, material, insporg} ids; null without a material or an inspection org. */
    public static JSONObject buildInspectionParam(DynamicObject supplier, DynamicObject material, DynamicObject inspOrg) {
        if (material == null || inspOrg == null) {
            return null;
        }
        JSONObject param = new JSONObject();
        param.put("supplier", supplier == null ? 0L : supplier.getPkValue());
        param.put("material", material.getPkValue());
        param.put("insporg", inspOrg.getPkValue());
        return param;
    }

    /**
     * The keys of the parameters that need receipt inspection by the quality settings (qcbd_inspectcfg: insporg,
     * material, supplier - empty for any supplier -, enable).
     */
    public static Set<String> calInspect(Map<String, JSONObject> params) {
        Set<String> result = new HashSet<>();
        for (Map.Entry<String, JSONObject> param : params.entrySet()) {
            JSONObject p = param.getValue();
            QFilter filter = new QFilter("insporg", "=", p.get("insporg")).and("material", "=", p.get("material")).and("enable", "=", true)
                    .and(new QFilter("supplier", "=", p.get("supplier")).or(new QFilter("supplier", "is null", null)));
            if (BusinessDataServiceHelper.load("qcbd_inspectcfg", "id", filter.toArray()).length > 0) {
                result.add(param.getKey());
            }
        }
        return result;
    }
}
