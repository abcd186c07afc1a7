// Stand-in for the host platform: the metadata of a field: its key, type and settings, given as a map.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

public class Field {

    protected final Map<String, Object> props = new LinkedHashMap<>();

    protected Field(String type) {
        props.put("type", type);
    }

    public void setId(String id) {
        props.put("id", id);
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setMustInput(boolean mustInput) {
        props.put("mustInput", mustInput);
    }

    public Map<String, Object> createField() {
        return new LinkedHashMap<>(props);
    }
}
