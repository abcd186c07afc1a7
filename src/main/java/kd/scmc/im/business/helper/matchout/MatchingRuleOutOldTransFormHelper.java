package kd.scmc.im.business.helper.matchout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.consts.TransformBillTplEntryConst;
import kd.scmc.im.formplugin.ImTransformBillEditPlugin;

/**
 * Matching-rule outbound of a transform bill without an inventory query configuration: every row of the bill's
 * outbound entry is matched to stock, and the user confirms (callback bar_matchingrule) before the rows are filled.
 */
public class MatchingRuleOutOldTransFormHelper {

    private final ImTransformBillEditPlugin plugin;

    public MatchingRuleOutOldTransFormHelper(ImTransformBillEditPlugin plugin) {
        this.plugin = plugin;
    }

    public void matchingRuleOut(BeforeDoOperationEventArgs args) {
        IDataModel model = plugin.getModel();
        String entry = TransformBillTplEntryConst.getEntryByBillType(model.getDataEntityType().getName(), false);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount(entry); i++) {
            rows.add(i);
        }
        MatchingRuleOutNewHelper.confirmMatches(plugin, plugin.getView(), entry, rows, "bar_matchingrule");
    }

    /** Fills the matched rows: a row's first match fills the row, each further one a new row. */
    public void insertEntry(List<Map<String, Object>> insertEntryInfo, boolean after, String formId) {
        MatchingRuleOutNewHelper.applyMatches(plugin.getView(), TransformBillTplEntryConst.getEntryByBillType(formId, after), insertEntryInfo);
    }

    public void dealWithEntry(List<Map<String, Object>> insertEntryInfo, List<String> ruleList, boolean after, String formId) {
        insertEntry(insertEntryInfo, after, formId);
    }
}
