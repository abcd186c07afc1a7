// Stand-in for the host platform: a form's layout; here its toolbars.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.control.ToolbarAp;

public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    /** toolbars: their bar items by toolbar key; dropdowns: {"bar item": {"drop-down item": "title"}} (may be null). */
    public FormMetadata(Map<String, List<String>> toolbars, JSONObject dropdowns) {
        toolbars.forEach((key, barItems) -> items.add(new ToolbarAp(key, barItems, dropdowns)));
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
