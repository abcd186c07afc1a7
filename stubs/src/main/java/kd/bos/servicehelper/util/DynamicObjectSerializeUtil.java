// Stand-in for the host platform: writes data objects (entries included) as JSON text and reads them back by their type.
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Values;

public class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    /** The objects as a JSON array: base data by id, dates as millis, entries as arrays of rows. */
    public static String serialize(Object[] objects, IDataEntityType type) {
        JSONArray array = new JSONArray();
        for (Object o : objects) {
            array.add(o == null ? null : write((DynamicObject) o));
        }
        return array.toJSONString();
    }

    /** The objects of that type read back from serialize's text; null for a blank text. */
    public static Object[] deserialize(String text, IDataEntityType type) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        JSONArray array = JSON.parseArray(text);
        Object[] objects = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            objects[i] = json == null ? null : read(json, new DynamicObject((DynamicObjectType) type));
        }
        return objects;
    }

    private static Map<String, Object> write(DynamicObject o) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.getRaw(p.getName());
            if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                ((Collection<?>) v).forEach(row -> ids.add(((DynamicObject) row).getPkValue()));
                json.put(p.getName(), ids);
            } else if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                if (v != null) {
                    ((Collection<?>) v).forEach(row -> rows.add(write((DynamicObject) row)));
                }
                json.put(p.getName(), rows);
            } else {
                json.put(p.getName(), plain(v));
            }
        }
        return json;
    }

    private static Object plain(Object v) {
        if (v instanceof Values.Ref) {
            return ((Values.Ref) v).getId();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static DynamicObject read(JSONObject json, DynamicObject o) {
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (!json.containsKey(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                JSONArray array = json.getJSONArray(p.getName());
                for (int i = 0; i < array.size(); i++) {
                    read(array.getJSONObject(i), rows.addNew());
                }
            } else {
                o.set(p.getName(), json.get(p.getName()));
            }
        }
        return o;
    }
}
