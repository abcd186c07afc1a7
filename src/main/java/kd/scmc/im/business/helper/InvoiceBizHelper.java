package kd.scmc.im.business.helper;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.list.ListShowParameter;
import kd.bos.form.IFormView;
import kd.bos.entity.datamodel.IDataModel;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Invoice business types of bills.
 */
public class InvoiceBizHelper {

    private InvoiceBizHelper() {
    }

    /** A bill whose invoice business type allows no deduction (isdeductible off) keeps no deductible rate on its rows. */
    public static void handleDeductibleRateBotp(DynamicObject bill) {
        if (bill.getDataEntityType().getProperty("invoicebiztype") == null) {
            return;
        }
        DynamicObject invoiceBizType = bill.getDynamicObject("invoicebiztype");
        if (invoiceBizType == null || invoiceBizType.getBoolean("isdeductible")) {
            return;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            row.set("deductiblerate", BigDecimal.ZERO);
        }
    }

    private static final Long DEFAULT_INVOICE_BIZ = 1533341968170710016L;

    /** The invoice business type picker lists the enabled types. */
    public static void invoiceBizSelect(IFormView view, ListShowParameter sp) {
        sp.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", true));
    }

    /** A new invoice business type re-derives every row's deductible rate. */
    public static void invoiceBizChange(IDataModel model, DynamicObject invoiceBizType) {
        for (int row = 0; row < model.getEntryRowCount("billentry"); row++) {
            taxPayerChange(model, row);
        }
    }

    /**
     * On a purchase-in bill the row deducts its tax rate when its owner is a general taxpayer ("1") and the invoice
     * business type allows deduction; else it deducts nothing.
     */
    public static void taxPayerChange(IDataModel model, int row) {
        if (!isPurInBillType(model.getDataEntity())) {
            return;
        }
        DynamicObject invoiceBizType = (DynamicObject) model.getValue("invoicebiztype");
        boolean deductible = "1".equals(model.getValue("taxpayertype", row)) && invoiceBizType != null && invoiceBizType.getBoolean("isdeductible");
        model.setValue("deductiblerate", deductible ? model.getValue("taxrate", row) : BigDecimal.ZERO, row);
    }

    /** Whether the bill is a purchase-in bill, whose rows carry a deductible rate. */
    public static boolean isPurInBillType(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        return ("im_purinbill".equals(entity) || "im_ospurinbill".equals(entity)) && bill.getDataEntityType().getProperty("billtype") != null
                && bill.getDynamicObject("billtype") != null;
    }

    /** An empty invoice business type takes the supplier's invoice category's, else the default one. */
    public static void handleInvoiceBizNull(DynamicObject bill, String appId) {
        if (bill.getDataEntityType().getProperty("invoicebiztype") == null || bill.getDynamicObject("invoicebiztype") != null) {
            return;
        }
        DynamicObject supplier = bill.getDynamicObject("supplier");
        DynamicObject category = supplier == null ? null : supplier.getDynamicObject("invoicecategory");
        Object type = category == null ? null : DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "CommonHelperService", "getInvoiceBizType",
                category.getLong("id"), appId);
        bill.set("invoicebiztype", type != null ? type : BusinessDataServiceHelper.loadSingle(DEFAULT_INVOICE_BIZ, "bd_invoicebiztype"));
    }
}
