// Stand-in for the base-data module's service of inventory fields not to update: each material's default, read from the store.
package kd.bos.stub.biz;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class NoUpdateInvService {

    private NoUpdateInvService() {
    }

    /** Material id → the material's "noupdateinvfields" (field keys, blank when none), for the given bill entry. */
    public static Map<Object, String> getNoUpdateFields(String formId, String entryKey, Set<Object> materialIds) {
        Map<Object, String> fields = new HashMap<>(materialIds.size());
        for (DynamicObject material : Query.find("bd_materialinventoryinfo", new QFilter("id", "in", materialIds).toArray())) {
            String value = material.getString("noupdateinvfields");
            fields.put(material.getPkValue(), value == null ? "" : value.trim());
        }
        return fields;
    }
}
