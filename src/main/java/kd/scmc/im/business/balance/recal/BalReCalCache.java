package kd.scmc.im.business.balance.recal;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * Caches of the inventory application.
 */
public class BalReCalCache {

    private BalReCalCache() {
    }

    /** The shared cache of the inventory application. */
    public static IAppCache getImAppCache() {
        return AppCache.get("im");
    }
}
