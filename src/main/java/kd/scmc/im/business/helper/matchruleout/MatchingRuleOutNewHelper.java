package kd.scmc.im.business.helper.matchruleout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Matching-rule outbound: the rows' quantities are taken from the stock (im_inv_realbalance) of their org and
 * material, earliest expiry first; the user confirms the matches, which fill the rows' warehouse and lot and split
 * a row over several stocks.
 */
public class MatchingRuleOutNewHelper {

    private MatchingRuleOutNewHelper() {
    }

    public static void execMatchingFromView(AbstractBillPlugIn plugin, String formId, String entryKey, String opKey, IFormView view,
            List<Integer> rows) {
        confirmMatches(plugin, view, entryKey, rows, "cb_matchruleout_new");
    }

    /** Finds the matches of the rows and asks to apply them (callback callBackId, the matches as its value). */
    public static void confirmMatches(IFormPlugin plugin, IFormView view, String entryKey, List<Integer> rows, String callBackId) {
        List<Map<String, Object>> matches = match(view.getModel(), entryKey, rows);
        if (matches.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有匹配到可用库存。", "MatchingRuleOutNewHelper_0", "scmc-im-business"));
            return;
        }
        Map<String, Object> byRow = new LinkedHashMap<>();
        matches.forEach(m -> byRow.put(String.valueOf(m.get("row")), m));
        view.getPageCache().put(MatchingRuleOutPageCache.KEY + entryKey, JSON.toJSONString(byRow));
        view.showConfirm(String.format(ResManager.loadKDString("匹配到%s条库存，是否按匹配结果更新分录？", "MatchingRuleOutNewHelper_1",
                "scmc-im-business"), matches.size()), null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, plugin), null, JSON.toJSONString(matches));
    }

    private static List<Map<String, Object>> match(IDataModel model, String entryKey, List<Integer> rows) {
        List<Map<String, Object>> matches = new ArrayList<>();
        DynamicObject org = (DynamicObject) model.getValue("org");
        Set<Object> used = new HashSet<>();
        for (int row : rows) {
            DynamicObject entry = model.getEntryRowEntity(entryKey, row);
            BigDecimal need = entry.getBigDecimal("qty");
            if (org == null || entry.getDynamicObject("material") == null || need == null || need.signum() <= 0) {
                continue;
            }
            List<DynamicObject> stocks = QueryServiceHelper.query("im_inv_realbalance", "id, warehouse, lotnum, baseqty, expirydate",
                    new QFilter("org", "=", org.getPkValue()).and("material", "=", entry.get("material.masterid_id")).and("baseqty", ">", 0).toArray(),
                    "expirydate, id");
            for (DynamicObject stock : stocks) {
                if (need.signum() <= 0 || !used.add(stock.get("id"))) {
                    continue;
                }
                BigDecimal take = need.min(stock.getBigDecimal("baseqty"));
                need = need.subtract(take);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("row", row);
                m.put("warehouse", stock.get("warehouse"));
                m.put("lotnumber", stock.getString("lotnum"));
                m.put("qty", take);
                matches.add(m);
            }
        }
        return matches;
    }

    /** Applies matches: a row's first match fills the row, each further one a new row of the same material. */
    public static void applyMatches(IFormView view, String entryKey, List<Map<String, Object>> matches) {
        IDataModel model = view.getModel();
        Set<Object> filled = new HashSet<>();
        for (Map<String, Object> m : matches) {
            int row = ((Number) m.get("row")).intValue();
            if (!filled.add(row)) {
                Object material = model.getEntryRowEntity(entryKey, row).get("material_id");
                int added = model.createNewEntryRow(entryKey);
                model.setValue("material", material, added);
                row = added;
            }
            model.setValue("warehouse", m.get("warehouse"), row);
            model.setValue("lotnumber", m.get("lotnumber"), row);
            model.setValue("qty", m.get("qty"), row);
        }
        view.getPageCache().remove(MatchingRuleOutPageCache.KEY + entryKey);
    }

    @SuppressWarnings("unchecked")
    public static void confirmCallBack(IFormView view, MessageBoxClosedEvent e) {
        if (MessageBoxResult.Yes.equals(e.getResult())) {
            List<Map<String, Object>> matches = new ArrayList<>();
            JSON.parseArray(e.getCustomVaule()).forEach(o -> matches.add((Map<String, Object>) o));
            applyMatches(view, "billentry", matches);
        } else {
            view.getPageCache().remove(MatchingRuleOutPageCache.KEY + "billentry");
        }
    }
}
