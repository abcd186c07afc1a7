package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;

/**
 * The second-unit quantity of a bill row.
 */
public class AuxQtyAndUnitHelper {

    private AuxQtyAndUnitHelper() {
    }

    /**
     * After the unit, quantity or base quantity of the row changed: the quantity in the second unit (unit2nd)
     * converted from the base quantity, silently. A second-unit quantity typed by hand is kept.
     */
    public static void setAuxBizQtyAndUnit(IPageCache pageCache, IDataModel model, int row, String changedField, Object newValue) {
        if ("qtyunit2nd".equals(changedField)) {
            return;
        }
        DynamicObject unit2nd = (DynamicObject) model.getValue("unit2nd", row);
        DynamicObject master = (DynamicObject) model.getValue("materialmasterid", row);
        if (unit2nd == null || master == null) {
            return;
        }
        BigDecimal qty2nd = BillUnitAndQtytHelper.getDesQtyConv(master, (DynamicObject) model.getValue("baseunit", row),
                (BigDecimal) model.getValue("baseqty", row), unit2nd);
        DataChangeHelper.setValue(model, "qtyunit2nd", qty2nd, row, false);
    }
}
