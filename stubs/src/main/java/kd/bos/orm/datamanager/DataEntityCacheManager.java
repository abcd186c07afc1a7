// Stand-in for the host platform: the cache of entities of one type. The stand-in caches no entities (every read
// goes to the store), so removing them leaves nothing stale.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    /** Drops the cached entities of the type: none are cached here. */
    public void removeByDt() {
        kd.bos.stub.Console.note("cache of " + type.getName() + " cleared");
    }
}
