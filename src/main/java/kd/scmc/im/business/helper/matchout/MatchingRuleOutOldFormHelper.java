package kd.scmc.im.business.helper.matchout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutPageCache;
import kd.scmc.im.formplugin.ImBillEditPlugin;

/**
 * Matching-rule outbound of the bill form (old flow): each row with a material and quantity is matched with the
 * stock (im_inv_realbalance) of its org and material, earliest expiry first, spread over several stocks where one
 * is not enough; the user confirms (bar_matchingrule) and the matches fill the rows, a further stock a new row.
 */
public class MatchingRuleOutOldFormHelper {

    private final ImBillEditPlugin plugin;
    private final boolean isDraw;

    public MatchingRuleOutOldFormHelper(ImBillEditPlugin plugin, boolean isDraw) {
        this.plugin = plugin;
        this.isDraw = isDraw;
    }

    public void matchingRuleOut(BeforeDoOperationEventArgs args) {
        List<Map<String, Object>> matches = matchStocks(plugin.getModel(), "billentry");
        if (matches.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有匹配到可用库存。", "MatchingRuleOutOldFormHelper_0", "scmc-im-business"));
            return;
        }
        plugin.getView().showConfirm(String.format(ResManager.loadKDString("匹配到%s条库存，是否按匹配结果更新分录？",
                "MatchingRuleOutOldFormHelper_1", "scmc-im-business"), matches.size()), null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener("bar_matchingrule", plugin), null, JSON.toJSONString(matches));
    }

    /**
     * The stock of the bill org for each row of the entry with a material and a positive quantity, earliest expiry
     * first, as much of each as the row still needs: {row, warehouse, lotnumber, qty}.
     */
    static List<Map<String, Object>> matchStocks(IDataModel model, String entry) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        List<Map<String, Object>> matches = new ArrayList<>();
        for (int row = 0; org != null && row < model.getEntryRowCount(entry); row++) {
            DynamicObject material = (DynamicObject) model.getValue("material", row);
            BigDecimal need = (BigDecimal) model.getValue("qty", row);
            if (material == null || need == null || need.signum() <= 0) {
                continue;
            }
            for (DynamicObject stock : QueryServiceHelper.query("im_inv_realbalance", "warehouse, lotnum, baseqty, expirydate",
                    new QFilter("org", "=", org.getPkValue()).and("material", "=", material.getLong("masterid")).and("baseqty", ">", 0).toArray(),
                    "expirydate")) {
                if (need.signum() > 0) {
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
        }
        return matches;
    }

    /** A row's first match fills the row, each further one a new row of the same material. */
    public void insertEntry(List<Map<String, Object>> entryInfo) {
        IDataModel model = plugin.getModel();
        List<Integer> filled = new ArrayList<>();
        for (Map<String, Object> m : entryInfo) {
            int row = ((Number) m.get("row")).intValue();
            int target = row;
            if (filled.contains(row)) {
                target = model.createNewEntryRow("billentry");
                model.setValue("material", model.getEntryRowEntity("billentry", row).get("material_id"), target);
            }
            filled.add(row);
            model.setValue("warehouse", m.get("warehouse"), target);
            model.setValue("lotnumber", m.get("lotnumber"), target);
            model.setValue("qty", m.get("qty"), target);
            plugin.getView().getPageCache().put(MatchingRuleOutPageCache.key(target, "billentry"), String.valueOf(m.get("warehouse")));
        }
    }

    public void dealWithEntry(List<Map<String, Object>> entryInfo, List<String> rules) {
        insertEntry(entryInfo);
    }
}
