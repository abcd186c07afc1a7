// Stand-in for the host platform: the metadata service; an entity operation's metadata as JSON text.
package kd.bos.service.metadata;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;

public class MetadataService {

    /** The operation's metadata (key, name, type and what the entity's metadata adds); null when the entity has no such operation. */
    public String loadEntityOperationMeta(String entityNumber, String operationKey) {
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entityNumber)) {
            if (operationKey.equals(op.get("key"))) {
                return JSON.toJSONString(op);
            }
        }
        return null;
    }
}
