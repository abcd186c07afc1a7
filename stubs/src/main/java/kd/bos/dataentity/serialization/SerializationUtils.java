// Stand-in for the host platform: JSON (de)serialization, handed on to fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }
}
