package kd.scmc.im.business.balance.recal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * The inventory application's cache (progress of balance recalculations and of parallel close batches).
 */
public class BalReCalCache {

    private static final String PERCENT = "balrecal_percent";

    private static final String BATCH_COUNT = "balrecal_batchcount";

    /** Rows written at a time by a recalculation when no batch size is set. */
    private static final int DEFAULT_BATCH_COUNT = 2000;

    private BalReCalCache() {
    }

    public static IAppCache getImAppCache() {
        return AppCache.get("im");
    }

    /** The last progress a balance run reported: {percent, text}; 0 and a blank text when none. */
    public static JSONObject getReCalPercent() {
        String value = getImAppCache().get(PERCENT, String.class);
        if (value == null) {
            JSONObject none = new JSONObject();
            none.put("percent", 0);
            none.put("text", "");
            return none;
        }
        return JSONObject.parseObject(value);
    }

    public static void setReCalPercent(int percent, String text) {
        JSONObject value = new JSONObject();
        value.put("percent", percent);
        value.put("text", text);
        getImAppCache().put(PERCENT, value.toJSONString());
    }

    public static void setBatchCount(int size) {
        getImAppCache().put(BATCH_COUNT, size);
    }

    public static int getBatchCount() {
        Integer size = getImAppCache().get(BATCH_COUNT, Integer.class);
        return size == null ? DEFAULT_BATCH_COUNT : size;
    }
}
