// Stand-in for the host platform: JSON (de)serialization, handed on to fastjson; maps and lists read back as
// LinkedHashMap and ArrayList at every level and null values are written, as the platform does.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SerializationUtils {

    private SerializationUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == Map.class || type == List.class) {
            return (T) plain(JSON.parse(json, Feature.OrderedField));
        }
        return JSON.parseObject(json, type);
    }

    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(k, plain(x)));
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(x -> list.add(plain(x)));
            return list;
        }
        return v;
    }

    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<T> type) {
        return com.alibaba.fastjson.JSON.parseArray(json, type);
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(written(o), SerializerFeature.WriteMapNullValue);
    }

    /** A data object is written as the map of its field values, base data by id, its entries left out. */
    private static Object written(Object v) {
        if (v instanceof DynamicObject) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : ((DynamicObject) v).getDataEntityType().getProperties()) {
                Object x = ((DynamicObject) v).get(p.getName());
                if (!(x instanceof DynamicObjectCollection)) {
                    map.put(p.getName(), x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : x);
                }
            }
            return map;
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(k, written(x)));
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(x -> list.add(written(x)));
            return list;
        }
        return v;
    }
}
