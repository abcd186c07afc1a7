// Stand-in for the other module's reader of a row's "inventory fields not to update" value: the field keys it lists.
package kd.bos.ext.scmc.operation.helper;

import java.util.ArrayList;
import java.util.List;

public class NoUpdateFieldsAnalysisExtHelper {

    private NoUpdateFieldsAnalysisExtHelper() {
    }

    /** The keys of a stored value such as "lotnumber,warehouse" (commas or semicolons, blanks dropped); never null. */
    public static List<String> getNoUpdateFieldsList(String storedValue) {
        List<String> keys = new ArrayList<>();
        if (storedValue != null) {
            for (String key : storedValue.split("[,;]")) {
                if (!key.trim().isEmpty()) {
                    keys.add(key.trim());
                }
            }
        }
        return keys;
    }
}
