// Stand-in for the host platform: JSON to bean, through fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {

    private JSONUtils() {
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
