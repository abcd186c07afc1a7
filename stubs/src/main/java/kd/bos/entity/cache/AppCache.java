// Stand-in for the host platform: the application caches, kept in memory per application id.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

public class AppCache {

    private static final Map<String, Map<String, Object>> CACHES = new HashMap<>();

    private AppCache() {
    }

    public static synchronized IAppCache get(String appId) {
        Map<String, Object> values = CACHES.computeIfAbsent(appId, k -> new HashMap<>());
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                synchronized (AppCache.class) {
                    return TypeUtils.castToJavaBean(values.get(key), type);
                }
            }

            @Override
            public void put(String key, Object value) {
                synchronized (AppCache.class) {
                    values.put(key, value);
                }
            }
        };
    }

    /** Stand-in only: empties every cache. */
    public static synchronized void reset() {
        CACHES.clear();
    }
}
