// Stand-in for the host platform: applies the user's saved grid layout to an open form: hidden columns, column order.
package kd.bos.form.gridconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.IFormView;
import kd.bos.stub.View;
import kd.bos.userconfig.GridConfigDAO;

public class GridConfigRenderUtils {

    private GridConfigRenderUtils() {
    }

    public static void resetGridConfig(IFormView view, String entryKey) {
        List<GridConfigurationRow> rows = new GridConfigDAO().getGridConfig(view.getFormShowParameter().getFormId(), entryKey);
        if (rows == null) {
            return;
        }
        List<String> shown = new ArrayList<>();
        for (GridConfigurationRow row : rows) {
            view.setVisible(!row.isHide(), row.getFieldKey());
            if (!row.isHide()) {
                shown.add(row.getFieldKey());
            }
        }
        ((View) view).setState(entryKey, "columns", String.join(" ", shown));
    }
}
