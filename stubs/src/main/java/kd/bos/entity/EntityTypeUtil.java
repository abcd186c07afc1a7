// Stand-in for the host platform: the filter columns of an entity, one per field of the head and of each entry
// (fieldName as a QFilter path, caption, entryEntity = the entity of the field's owner).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        add(columns, entityType, "", entityType.getName());
        return columns;
    }

    private void add(List<Map<String, Object>> columns, EntityType type, String prefix, String owner) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                add(columns, ((EntryProp) p).getItemType(), prefix + p.getName() + ".", p.getName());
            } else {
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("fieldName", prefix + p.getName());
                column.put("caption", p.getName());
                column.put("entryEntity", owner);
                columns.add(column);
            }
        }
    }
}
