// Stand-in for the host platform: a common (quick) filter column, with its combo choices for an org or combo field.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** Several values chosen by default: held as their comma-joined text. */
    public void setDefaultValues(Object... values) {
        setDefaultValue(Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(",")));
    }

    public void setDefaultValues(List<?> values) {
        setDefaultValues(values.toArray());
    }
}
