/*
 * Decides whether a bill is red from its inventory scheme's direction and its charge-off flag,
 * finds which quantity and amount columns the entity defines, negates those values on every
 * billentry row, and colours the columns red or back to default on the client. Callers first get
 * the column list from getNeedInverseColumns and then pass it to the negating and colouring
 * methods.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;


/**
 * Red (negative) bills: a scheme of direction "1" (red) that is not charged off, or of direction "0" charged off.
 * Their quantities and amounts are kept positive and shown negative, in red.
 */
public class InverseBillHelper {

    /**
     * Candidate columns; only those the entity defines are used.
     */
    private static final List<String> COLUMNS = Arrays.asList("qty", "baseqty", "qtyunit2nd", "amount", "amountandtax", "taxamount",
            "curamount", "curamountandtax", "curtaxamount", "discountamount");

    private InverseBillHelper() {
    }

    /** The quantity and amount fields of the entity's billentry. */
    public static String[] getNeedInverseColumns(String entityName) {
        List<String> cols = new ArrayList<>();
        for (String c : COLUMNS) {
            // A column the entity lacks is left out, so later loops never read an undefined
            // property.
            if (EntityMetadataCache.getDataEntityType(entityName).findProperty(c) != null) {
                cols.add(c);
            }
        }
        return cols.toArray(new String[0]);
    }

    public static boolean isNegativeBill(IDataModel model) {
        // A bill with no invscheme field or no scheme set is never red.
        DynamicObject scheme = model.getDataEntityType().findProperty("invscheme") == null ? null : (DynamicObject) model.getValue("invscheme");
        if (scheme == null) {
            return false;
        }
        // Without an ischargeoff field the bill counts as not charged off.
        boolean chargeOff = model.getDataEntityType().findProperty("ischargeoff") != null && Boolean.TRUE.equals(model.getValue("ischargeoff"));
        // Direction "1" not charged off gives true != false, red; "0" charged off gives false !=
        // true, red; "1" charged off gives false, blue.
        return "1".equals(scheme.getString("bizdirection")) != chargeOff;
    }

    /** Negates the columns' values of every row in memory (no change events). */
    public static void setInverseValues(IDataModel model, String[] cols) {
        for (DynamicObject row : model.getEntryEntity("billentry")) {
            for (String col : cols) {
                BigDecimal v = row.getBigDecimal(col);
                // Empty values are skipped; a call negates again, so two calls give back the
                // original signs.
                if (v != null) {
                    row.set(col, v.negate());
                }
            }
        }
    }

    public static void setNegativeColumnColor(IFormView view, String[] cols) {
        // Colouring both ways lets a bill that stops being red lose its red columns.
        if (isNegativeBill(view.getModel())) {
            setRedColumn(view, cols);
        } else {
            cancelRedColumn(view, cols);
        }
    }

    public static void setRedColumn(IFormView view, String[] cols) {
        color(view, cols, "red");
    }

    public static void cancelRedColumn(IFormView view, String[] cols) {
        color(view, cols, "default");
    }

    private static void color(IFormView view, String[] cols, String color) {
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        for (String col : cols) {
            // Each column name is used as the control key on the client proxy.
            proxy.invokeControlMethod(col, "setForeColor", color);
        }
    }
}
