package kd.scmc.im.business.helper.matchout;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutPageCache;
import kd.scmc.im.consts.TransformBillTplEntryConst;
import kd.scmc.im.formplugin.ImTransformBillEditPlugin;

/**
 * Matching-rule outbound of a transform bill without an inventory query configuration: the quantity of each row of
 * the bill's outbound entry is taken from the stock (im_inv_realbalance) of its org and material, earliest expiry
 * first; the user confirms (callback bar_matchingrule) before the matches fill the rows.
 */
public class MatchingRuleOutOldTransFormHelper {

    private final ImTransformBillEditPlugin plugin;

    public MatchingRuleOutOldTransFormHelper(ImTransformBillEditPlugin plugin) {
        this.plugin = plugin;
    }

    public void matchingRuleOut(BeforeDoOperationEventArgs args) {
        IDataModel model = plugin.getModel();
        String entry = TransformBillTplEntryConst.getEntryByBillType(model.getDataEntityType().getName(), false);
        List<Map<String, Object>> matches = MatchingRuleOutOldFormHelper.matchStocks(model, entry);
        if (matches.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有匹配到可用库存。", "MatchingRuleOutOldTransFormHelper_0", "scmc-im-business"));
            return;
        }
        String json = SerializationUtils.toJsonString(matches);
        for (Map<String, Object> m : matches) {
            plugin.getView().getPageCache().put(MatchingRuleOutPageCache.key((Integer) m.get("row"), entry), json);
        }
        plugin.getView().showConfirm(String.format(ResManager.loadKDString("匹配到%s条库存，是否按匹配结果更新分录？",
                "MatchingRuleOutOldTransFormHelper_1", "scmc-im-business"), matches.size()), null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener("bar_matchingrule", plugin), null, json);
    }

    /** Fills the matched rows: a row's first match fills the row, each further one a new row of the same material. */
    public void insertEntry(List<Map<String, Object>> insertEntryInfo, boolean after, String formId) {
        IDataModel model = plugin.getModel();
        String entry = TransformBillTplEntryConst.getEntryByBillType(formId, after);
        Set<Integer> filled = new HashSet<>();
        for (Map<String, Object> m : insertEntryInfo) {
            int row = ((Number) m.get("row")).intValue();
            MatchingRuleOutPageCache.deleteMatchInfoPageCache(row, plugin.getView(), entry);
            if (!filled.add(row)) {
                Object material = ((DynamicObject) model.getValue("material", row)).getPkValue();
                row = model.createNewEntryRow(entry);
                model.setValue("material", material, row);
            }
            model.setValue("warehouse", m.get("warehouse"), row);
            model.setValue("lotnumber", m.get("lotnumber"), row);
            model.setValue("qty", m.get("qty"), row);
        }
    }

    public void dealWithEntry(List<Map<String, Object>> insertEntryInfo, List<String> ruleList, boolean after, String formId) {
        insertEntry(insertEntryInfo, after, formId);
    }
}
