/*
 * Reacts to a workbench grid edit on one row. A material change clears the lot when the new
 * material has no lot management, and clears both dates when it has no shelf-life management. A
 * production or expiry date change on a material whose shelf life is calculated computes the other
 * date with ShelfLifeDateUtil. An empty other date is filled directly; a different one is put to
 * the user in a Yes/No confirm that carries a callback id and a JSON payload for the plugin. All
 * writes go through WorkbenchServiceHelper.setValueNoChange, so they raise no further change
 * events and also reach the cached bill.
 */
package kd.scmc.im.business.workbench;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.helper.ShelfLifeDateUtil;

/**
 * Business follow-ups of a workbench grid edit: a new material drops the lot and dates it does not manage; a new
 * production or expiry date of a shelf-life material proposes the other date (confirm "MaterialLifeDate").
 */
public class WorkbenchPropertyChangeHelper {

    /**
     * The callback id given to the confirm, so the plugin's confirm callback can tell this prompt
     * apart.
     */
    private static final String MATERIAL_LIFE_DATE = "MaterialLifeDate";

    private WorkbenchPropertyChangeHelper() {
    }

    public static void propertyChange(String key, Object newValue, Object oldValue, int row, boolean dataFromBOTP, IFormView view,
                                      IFormPlugin plugin) {
        // Read after the edit, so for a material change this is already the new material.
        DynamicObject material = (DynamicObject) view.getModel().getValue("materiel", row);
        if ("materiel".equals(key)) {
            // No material counts as no lot management, so the lot is cleared.
            if (material == null || !material.getBoolean("enablelot")) {
                clear(view, row, "lotnumber");
            }
            if (material == null || !material.getBoolean("enableshelflifemgr")) {
                clear(view, row, "producedate");
                clear(view, row, "expiredate");
            }
        } else if (("producedate".equals(key) || "expiredate".equals(key)) && newValue != null
                && MaterialHelper.isCalShelflife(material, "producedate".equals(key))) {
            // Only a filled date is passed on; clearing a date leaves the other date as it is.
            proposeDates(key, (Date) newValue, (Date) oldValue, row, material, view, plugin);
        }
    }

    private static void clear(IFormView view, int row, String field) {
        // Skips fields the grid lacks and cells that are already empty, so no needless write or
        // cache update happens.
        if (view.getModel().getProperty(field) != null && view.getModel().getValue(field, row) != null) {
            WorkbenchServiceHelper.setValueNoChange(field, null, row, view);
        }
    }

    /** The other date is computed from the edited one; an empty other date is filled at once, a differing one is asked. */
    private static void proposeDates(String key, Date date, Date oldDate, int row, DynamicObject material, IFormView view,
                                     IFormPlugin plugin) {
        int shelfLife = material.getInt("shelflife");
        String unit = material.getString("shelflifeunit");
        String calEndDate = material.getString("calculationforenddate");
        int offset = ShelfLifeDateUtil.getCalculationForEnddateNum(material);
        boolean fromProduce = "producedate".equals(key);
        String otherKey = fromProduce ? "expiredate" : "producedate";
        Date other = (Date) view.getModel().getValue(otherKey, row);
        // The same shelf-life count runs forward from a production date and backwards, negated,
        // from an expiry date. For example, a shelf life of 30 gives the expiry date as 30 units
        // after the production date, or the production date as 30 units before the expiry date.
        Date newOther = ShelfLifeDateUtil.shelflifeDateCal(unit, fromProduce ? shelfLife : -shelfLife, date, calEndDate, offset);
        if (other == null) {
            WorkbenchServiceHelper.setValueNoChange(otherKey, newOther, row, view);
            return;
        }
        // Compared as yyyy-MM-dd text, so a difference only in time of day raises no prompt.
        if (format(other).equals(format(newOther))) {
            return;
        }
        // The payload carries the zero-based row and both the proposed and the previous dates. The
        // old value of the edited field comes from oldDate, and the old value of the other field
        // comes from the grid.
        Map<String, Object> item = new HashMap<>(8);
        item.put("index", row);
        item.put("newProduceDate", format(fromProduce ? date : newOther));
        item.put("newExpiryDate", format(fromProduce ? newOther : date));
        item.put("oldProduceDate", format(fromProduce ? oldDate : other));
        item.put("oldExpiryDate", format(fromProduce ? other : oldDate));
        List<Map<String, Object>> items = new ArrayList<>(1);
        items.add(item);
        // The message shows a one-based row (row + 1), while the index in the payload stays
        // zero-based.
        String msg = String.format(ResManager.loadKDString("第%1$s行的生产日期和到期日期将改为“%2$s”和“%3$s”，是否继续？",
                "WorkbenchPropertyChangeHelper_0", "scmc-im-business"), row + 1, item.get("newProduceDate"), item.get("newExpiryDate"));
        view.showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(MATERIAL_LIFE_DATE, plugin),
                null, SerializationUtils.toJsonString(items));
    }

    private static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
