// Stand-in for the host platform: the layout metadata of a control; createControl gives it as the map a form loads.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    protected final Map<String, Object> props = new LinkedHashMap<>();

    public void setId(String id) {
        props.put("id", id);
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setName(LocaleString name) {
        props.put("name", name.toString());
    }

    public void setVisible(String visible) {
        props.put("visible", visible);
    }

    private kd.bos.metadata.form.Style style;

    public kd.bos.metadata.form.Style getStyle() {
        return style;
    }

    public void setStyle(kd.bos.metadata.form.Style style) {
        this.style = style;
        props.put("style", style.toMap());
    }

    public void setWidth(LocaleString width) {
        props.put("width", width.toString());
    }

    public void setHeight(LocaleString height) {
        props.put("height", height.toString());
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setAlignSelf(String alignSelf) {
        props.put("alignSelf", alignSelf);
    }

    /** The control as a map; its id is its key unless one was set. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>(props);
        map.putIfAbsent("id", props.get("key"));
        return map;
    }
}
