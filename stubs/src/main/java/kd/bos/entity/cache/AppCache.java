// Stand-in for the host platform: the shared cache of each application, kept in memory; entries expire.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {

    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new AppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object[] e = entries.get(key);
        if (e == null || System.currentTimeMillis() > (Long) e[1]) {
            entries.remove(key);
            return null;
        }
        return type.cast(e[0]);
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }
}
