// Stand-in for the host platform: data objects written to a JSON text and read back, entries included, base data by id.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Values;

public class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] objects, IDataEntityType type) {
        List<Object> list = new ArrayList<>();
        for (Object o : objects) {
            list.add(write((DynamicObject) o));
        }
        return JSON.toJSONString(list);
    }

    /** The objects of that type written by serialize; null for a blank text. */
    public static Object[] deserialize(String text, IDataEntityType type) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        JSONArray list = (JSONArray) JSON.parse(text, Feature.OrderedField);
        Object[] objects = new Object[list.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = read(list.getJSONObject(i), (DynamicObjectType) type, null);
        }
        return objects;
    }

    private static Map<String, Object> write(DynamicObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.getRaw(p.getName());
            if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(write(row));
                }
                v = rows;
            } else if (v instanceof Values.Ref) {
                v = ((Values.Ref) v).getId();
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> ids = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(row -> ids.add(row.get("id")));
                v = ids;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            map.put(p.getName(), v);
        }
        return map;
    }

    private static DynamicObject read(JSONObject map, DynamicObjectType type, Object parent) {
        DynamicObject o = new DynamicObject(type);
        o.setParent(parent);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = map.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (Object row : v == null ? new JSONArray() : (JSONArray) v) {
                    rows.add(read((JSONObject) row, ((EntryProp) p).getItemType(), o));
                }
            } else if (map.containsKey(p.getName())) {
                o.set(p.getName(), v instanceof JSONArray ? new ArrayList<>((JSONArray) v) : v);
            }
        }
        return o;
    }
}
