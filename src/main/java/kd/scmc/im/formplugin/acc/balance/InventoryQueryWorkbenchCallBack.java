package kd.scmc.im.formplugin.acc.balance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Close callback of the inventory query opened from the workbench card ("systemdeal"): the host creates it by class
 * name with the card's view. The chosen inventory row (a map of grid field to value, or a list whose first item is one)
 * is written into the card's selected row, each value through the model, so the card mirrors it into the cached bill.
 */
public class InventoryQueryWorkbenchCallBack extends AbstractFormPlugin {

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if (returnData instanceof Collection && !((Collection<?>) returnData).isEmpty()) {
            returnData = new ArrayList<>((Collection<?>) returnData).get(0);
        }
        if (!(returnData instanceof Map)) {
            return;
        }
        EntryGrid grid = this.getControl("entryentity");
        int[] rows = grid.getSelectRows();
        if (rows == null || rows.length == 0) {
            return;
        }
        IDataModel model = this.getModel();
        List<String> updated = new ArrayList<>();
        for (Map.Entry<?, ?> value : ((Map<?, ?>) returnData).entrySet()) {
            String key = String.valueOf(value.getKey());
            if (model.getProperty(key) != null) {
                model.setValue(key, value.getValue(), rows[0]);
                updated.add(key);
            }
        }
        updated.forEach(key -> this.getView().updateView(key, rows[0]));
    }
}
