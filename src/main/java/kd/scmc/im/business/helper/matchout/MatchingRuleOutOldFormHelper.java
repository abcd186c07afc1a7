package kd.scmc.im.business.helper.matchout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutNewHelper;
import kd.scmc.im.formplugin.ImBillEditPlugin;

/**
 * Matching-rule outbound of the bill form (old flow): every row is matched, the user confirms (bar_matchingrule).
 */
public class MatchingRuleOutOldFormHelper {

    private final ImBillEditPlugin plugin;
    private final boolean isDraw;

    public MatchingRuleOutOldFormHelper(ImBillEditPlugin plugin, boolean isDraw) {
        this.plugin = plugin;
        this.isDraw = isDraw;
    }

    public void matchingRuleOut(BeforeDoOperationEventArgs args) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < plugin.getModel().getEntryRowCount("billentry"); i++) {
            rows.add(i);
        }
        MatchingRuleOutNewHelper.confirmMatches(plugin, plugin.getView(), "billentry", rows, "bar_matchingrule");
    }

    public void insertEntry(List<Map<String, Object>> entryInfo) {
        MatchingRuleOutNewHelper.applyMatches(plugin.getView(), "billentry", entryInfo);
    }

    public void dealWithEntry(List<Map<String, Object>> entryInfo, List<String> rules) {
        insertEntry(entryInfo);
    }
}
