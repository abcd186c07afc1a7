package kd.scmc.im.business.helper.matchruleout;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

/**
 * The matches found for an entry's rows, kept in the page cache (key matchinfo_<entry>, JSON by row index).
 */
public class MatchingRuleOutPageCache {

    public static final String KEY = "matchinfo_";

    private MatchingRuleOutPageCache() {
    }

    /** A deleted row's matches are dropped. */
    public static void deleteMatchInfoPageCache(int row, IFormView view, String entryKey) {
        String cached = view.getPageCache().get(KEY + entryKey);
        if (cached != null) {
            Map<String, Object> info = JSON.parseObject(cached);
            info.remove(String.valueOf(row));
            view.getPageCache().put(KEY + entryKey, JSON.toJSONString(info));
        }
    }
}
