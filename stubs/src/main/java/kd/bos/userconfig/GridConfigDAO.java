// Stand-in for the host platform: the current user's saved grid layouts, by form and entry (kept for the run).
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.GridConfigurationRow;

public class GridConfigDAO {

    private static final Map<String, List<GridConfigurationRow>> SAVED = new HashMap<>();

    public void saveGridConfig(String formId, String entryKey, List<GridConfigurationRow> rows) {
        SAVED.put(RequestContext.get().getCurrUserId() + "/" + formId + "/" + entryKey, new ArrayList<>(rows));
    }

    /** The saved layout; null when none was saved. */
    public List<GridConfigurationRow> getGridConfig(String formId, String entryKey) {
        return SAVED.get(RequestContext.get().getCurrUserId() + "/" + formId + "/" + entryKey);
    }
}
