package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;
import kd.scmc.im.business.helper.matchruleout.MatchingRuleOutPageCache;

/**
 * Matching-rule outbound (old flow) state of a form.
 */
public class MatchingRuleOutHelper {

    private MatchingRuleOutHelper() {
    }

    /** The user declined the matches: the rows' matches are forgotten. */
    public static void resetMatchInfoPageCache(IFormView view) {
        for (int row = 0; row < view.getModel().getEntryRowCount("billentry"); row++) {
            MatchingRuleOutPageCache.deleteMatchInfoPageCache(row, view, "billentry");
        }
    }
}
