/*
 * Fills blank material names on a page of bill rows with a single query. It collects the material
 * ids of rows whose name is blank, reads the master names of those bd_materialinventoryinfo
 * records, and writes a name back only where the row has a material and a blank name. Rows that
 * already have a name are never changed.
 */
package kd.scmc.im.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Fills the material-name column of a bill list page (billentry.materialname) from the material master, for rows
 * that show a material (billentry.material) but no name.
 */
public class MaterialNameProvider {

    private static final String MATERIAL = "billentry.material";
    private static final String NAME = "billentry.materialname";

    private MaterialNameProvider() {
    }

    public static void setMaterialName(DynamicObjectCollection pageData) {
        // Only the first row is checked for both properties, so every other row on the page is
        // taken to have the same fields; a null or empty page returns at once.
        if (pageData == null || pageData.isEmpty() || !pageData.get(0).containsProperty(MATERIAL)
                || !pageData.get(0).containsProperty(NAME)) {
            return;
        }
        List<Object> materialIds = new ArrayList<>();
        for (DynamicObject row : pageData) {
            // A name that holds only whitespace counts as blank.
            if (row.get(MATERIAL) != null && (row.getString(NAME) == null || row.getString(NAME).trim().isEmpty())) {
                materialIds.add(row.get(MATERIAL));
            }
        }
        if (materialIds.isEmpty()) {
            return;
        }
        Map<Long, String> names = new HashMap<>();
        // The ids are matched against inventory-info ids, and a material id with no such record
        // simply gets no name.
        for (DynamicObject m : QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid.name",
                new QFilter("id", "in", materialIds).toArray())) {
            names.put(m.getLong("id"), m.getString("masterid.name"));
        }
        for (DynamicObject row : pageData) {
            // A row whose material has no record in the map gets null and is left as it is.
            String name = row.get(MATERIAL) == null ? null : names.get(row.getLong(MATERIAL));
            if (name != null && (row.getString(NAME) == null || row.getString(NAME).trim().isEmpty())) {
                row.set(NAME, name);
            }
        }
    }
}
