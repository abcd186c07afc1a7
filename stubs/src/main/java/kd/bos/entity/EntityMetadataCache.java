// Stand-in for the host platform: an entity's type from its metadata.
package kd.bos.entity;

import kd.bos.stub.Meta;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.typeOf(entity);
    }

    /** The operations of an entity: the standard ones and those its metadata names, each with key and name. */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entity) {
        java.util.Map<String, String> names = new java.util.LinkedHashMap<>();
        names.put("save", "保存");
        names.put("submit", "提交");
        names.put("audit", "审核");
        names.put("unaudit", "反审核");
        names.put("delete", "删除");
        Meta.of(entity).operations.keySet().forEach(key -> names.putIfAbsent(key, key));
        Meta.of(entity).operationMeta.keySet().forEach(key -> names.putIfAbsent(key, key));
        java.util.List<java.util.Map<String, Object>> operations = new java.util.ArrayList<>();
        names.forEach((key, name) -> {
            java.util.Map<String, Object> op = new java.util.HashMap<>();
            op.put("key", key);
            op.put("name", name);
            op.put("type", key);
            if (Meta.of(entity).operationMeta.containsKey(key)) {
                op.putAll(Meta.of(entity).operationMeta.getJSONObject(key));
            }
            operations.add(op);
        });
        return operations;
    }
}
