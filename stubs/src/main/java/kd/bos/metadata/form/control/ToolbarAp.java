// Stand-in for the host platform: the design of a toolbar: its bar items.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.ControlAp;

public class ToolbarAp extends ControlAp<ToolbarAp> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public ToolbarAp(String key, List<String> barItems, JSONObject dropdowns) {
        super(key);
        for (String item : barItems) {
            items.add(new BarItemAp(item, dropdowns == null ? null : dropdowns.getJSONObject(item)));
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
