// Stand-in for the host platform: a form's layout; here its toolbars, as {"toolbar": {"item": {"dropdown item": "title"}}}.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.control.ToolbarAp;

public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(JSONObject toolbars) {
        if (toolbars != null) {
            for (String key : toolbars.keySet()) {
                items.add(new ToolbarAp(key, toolbars.getJSONObject(key)));
            }
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
