// Stand-in for the host platform: an application's shared cache with expiring entries.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value, int timeoutSeconds);
}
