package kd.scmc.im.business.helper.matchruleout;

import kd.bos.form.IFormView;

/**
 * The outbound matching result of entry rows, kept in the page cache under "matchruleout_<entry>_<row>".
 */
public class MatchingRuleOutPageCache {

    private MatchingRuleOutPageCache() {
    }

    public static String key(int row, String entryKey) {
        return "matchruleout_" + entryKey + "_" + row;
    }

    public static void deleteMatchInfoPageCache(int row, IFormView view, String entryKey) {
        view.getPageCache().remove(key(row, entryKey));
    }
}
