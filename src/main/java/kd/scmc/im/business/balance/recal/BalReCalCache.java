package kd.scmc.im.business.balance.recal;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * The inventory application's cache (progress of balance recalculations and of parallel close batches).
 */
public class BalReCalCache {

    private BalReCalCache() {
    }

    public static IAppCache getImAppCache() {
        return AppCache.get("im");
    }
}
