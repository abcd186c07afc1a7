// Stand-in for the host platform: the layout metadata of a panel and the controls in it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.control.ControlAp;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        props.put("direction", direction);
    }

    public void setAlignItems(String alignItems) {
        props.put("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        props.put("justifyContent", justifyContent);
    }

    public void setOverflow(String overflow) {
        props.put("overflow", overflow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> controls = new ArrayList<>();
        for (ControlAp item : items) {
            controls.add(item.createControl());
        }
        map.put("items", controls);
        return map;
    }
}
