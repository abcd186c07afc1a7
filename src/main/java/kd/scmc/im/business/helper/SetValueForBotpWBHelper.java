package kd.scmc.im.business.helper;

import kd.bos.entity.datamodel.IDataModel;
import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Values of converted or written-back bills that an import would derive.
 */
public class SetValueForBotpWBHelper {

    private static final String[] REMAIN_FIELDS = {"remainreturn", "remainjoinprice", "unverify"};

    private SetValueForBotpWBHelper() {
    }

    /** On each purchase-in row the open quantities start at the row's quantity: remain*qty := qty, remain*baseqty := baseqty. */
    public static void purInSetValueByImport(DynamicObject purInBill) {
        for (DynamicObject row : purInBill.getDynamicObjectCollection("billentry")) {
            for (String field : REMAIN_FIELDS) {
                if (row.getDataEntityType().getProperty(field + "qty") != null) {
                    row.set(field + "qty", row.get("qty"));
                    row.set(field + "baseqty", row.get("baseqty"));
                }
            }
        }
    }

    private static final String[] QTY_FIELDS = {"returnqty", "returnbaseqty", "joinpriceqty"};

    /** A new quantity or unit restarts the row's open quantities: remaining return and join-price quantities. */
    public static void purInSetValueByQtyChange(IDataModel model, int row) {
        setRemain(model, row);
    }

    /** A copied purchase-in bill has returned and joined nothing: those quantities are 0 and the remaining ones full. */
    public static void purInAfterCopyData(IDataModel model) {
        for (int row = 0; row < model.getEntryRowCount("billentry"); row++) {
            for (String field : QTY_FIELDS) {
                if (model.getDataEntityType().findProperty(field) != null) {
                    model.setValue(field, BigDecimal.ZERO, row);
                }
            }
            setRemain(model, row);
        }
    }

    /** A bill made through the web API starts with its full open quantities. */
    public static void purInSetValueByWabApi(IDataModel model) {
        purInSetValueByImport(model.getDataEntity());
    }

    private static void setRemain(IDataModel model, int row) {
        if (model.getDataEntityType().findProperty("remainreturnqty") != null) {
            model.setValue("remainreturnqty", model.getValue("qty", row), row);
            model.setValue("remainreturnbaseqty", model.getValue("baseqty", row), row);
        }
        if (model.getDataEntityType().findProperty("remainjoinpriceqty") != null) {
            model.setValue("remainjoinpriceqty", model.getValue("qty", row), row);
        }
    }

    /** A new sales-out quantity or unit restarts the row's open return, join-price and verify quantities. */
    public static void salOutSetValueByPropChange(IDataModel model, int row) {
        setRemain(model, row);
        if (model.getDataEntityType().findProperty("unverifyqty") != null) {
            model.setValue("unverifyqty", model.getValue("qty", row), row);
            model.setValue("unverifybaseqty", model.getValue("baseqty", row), row);
        }
    }

    /** A copied sales-out bill starts with nothing returned, joined or verified. */
    public static void salOutAfterCopyData(IDataModel model) {
        purInAfterCopyData(model);
        for (int row = 0; row < model.getEntryRowCount("billentry"); row++) {
            salOutSetValueByPropChange(model, row);
        }
    }
}
