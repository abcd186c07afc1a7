// Stand-in for the host platform: an entity's type from its metadata.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Meta;

public class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.typeOf(entity);
    }
}
