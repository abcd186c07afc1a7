// Stand-in for the host platform: a cache shared by every request of one application.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    /** With a timeout in seconds; the stand-in keeps the entry for the whole run. */
    default void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
    }
}
