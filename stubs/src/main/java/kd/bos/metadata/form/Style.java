// Stand-in for the host platform: the style of a control (its margins).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {

    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (margin != null) {
            map.put("m", margin.sides);
        }
        return map;
    }
}
