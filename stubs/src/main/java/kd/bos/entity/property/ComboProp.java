// Stand-in for the host platform: a combo field with its items (metadata "combos": {field: {value: caption}}).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String fieldType) {
        super(name, fieldType);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** One item: value and caption. */
    public static class ValueMapItem {

        private final String value;
        private final LocaleString name;

        public ValueMapItem(String value, String name) {
            this.value = value;
            this.name = new LocaleString(name);
        }

        public String getValue() {
            return value;
        }

        public LocaleString getName() {
            return name;
        }
    }
}
