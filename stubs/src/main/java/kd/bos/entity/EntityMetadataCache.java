// Stand-in for the host platform: an entity's type from its metadata.
package kd.bos.entity;

import kd.bos.stub.Meta;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.typeOf(entity);
    }
}
