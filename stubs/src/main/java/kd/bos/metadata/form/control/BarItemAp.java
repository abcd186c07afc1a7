// Stand-in for the host platform: the design of a bar item: its drop-down items with their titles.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<BarItemAp> {

    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public BarItemAp(String key, JSONObject dropdown) {
        super(key);
        if (dropdown != null) {
            for (String item : dropdown.keySet()) {
                dropdownItems.add(new DropdownItem(item, new LocaleString(dropdown.getString(item))));
            }
        }
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }
}
