/*
 * Fills the invoice business type on bills being saved through a business flow when they have
 * none. For bills without one, the supplier's invoice category is collected: AP finance and
 * business bills take the supplier from the bd_supplier counterparty fields and load its category,
 * while other bills read it from their supplier. A remote service maps categories to business
 * types, and any bill whose supplier, category or mapping is missing gets the default type.
 */
package kd.scmc.im.formplugin.ctbotp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * CtInvInvoiceBizTypeBotpPlugin
 * 发票业务类型插件（业务流程协同平台规则）
 */
public class CtInvInvoiceBizTypeBotpPlugin implements ICtSavePlugIn {
    /**
     * DEFAULT_INVOICE_BIZ_ID：默认发票业务类型
     */
    private static final Long DEFAULT_INVOICE_BIZ_ID = 1533341968170710016L;
    /**
     * The two AP bill keys mark bills whose supplier comes from the counterparty type and value
     * fields rather than a supplier field.
     */
    private static final String AP_FINAPBILL = "ap_finapbill";
    private static final String AP_BUSBILL = "ap_busbill";
    private static final String ASSTACTTYPE = "asstacttype";
    private static final String ASSTACT = "asstact";

    @Override
    public void beforeSave(BeforeSaveEventArgs e) {
        ICtSavePlugIn.super.beforeSave(e);
        List<DynamicObject> dataEntities = e.getDynamicObjects();
        if (dataEntities == null || dataEntities.isEmpty()) {
            return;
        }
        IDataEntityType dataEntityType = dataEntities.get(0).getDataEntityType();
        // The bill type is taken from the first bill and applied to the whole batch.
        String entityKey = dataEntityType.getName();
        // The default business type is loaded once and shared by every fallback below.
        DynamicObject defInvoiceBiz = BusinessDataServiceHelper.loadSingleFromCache("bd_invoicebiztype", "number", new QFilter("id", "=", DEFAULT_INVOICE_BIZ_ID).toArray());
        Set<Object> supplierIds = new HashSet<>(16);
        List<Long> invoiceCateIds = new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject invoiceBizType = dataEntity.getDynamicObject("invoicebiztype");
            // Bills that already have a business type are skipped in both passes and never
            // overwritten.
            if (invoiceBizType != null) {
                continue;
            }
            if (AP_FINAPBILL.equals(entityKey) || AP_BUSBILL.equals(entityKey)) {
                String assTactType = dataEntity.getString(ASSTACTTYPE);
                DynamicObject supplier = dataEntity.getDynamicObject(ASSTACT);
                if ("bd_supplier".equals(assTactType) && supplier != null) {
                    supplierIds.add(supplier.getPkValue());
                }
            } else {
                DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                if (supplier != null) {
                    DynamicObject invoiceCategory = supplier.getDynamicObject("invoicecategory");
                    if (invoiceCategory != null) {
                        invoiceCateIds.add(invoiceCategory.getLong("id"));
                    }
                }
            }
        }
        // Suppliers of AP bills are loaded in one batch with their invoice category, and the
        // result is reused in the second pass.
        Map<Object, DynamicObject> cacheSupplierMap = BusinessDataServiceHelper.loadFromCache("bd_supplier", "invoicecategory", new QFilter("id", "in", supplierIds).toArray());
        for (Map.Entry<Object, DynamicObject> supplierMap : cacheSupplierMap.entrySet()) {
            DynamicObject supplier = supplierMap.getValue();
            DynamicObject invoiceCategory = supplier.getDynamicObject("invoicecategory");
            if (invoiceCategory != null) {
                invoiceCateIds.add(invoiceCategory.getLong("id"));
            }
        }
        // The remote service returns a map from invoice category id to business type; a null
        // result sends every unfilled bill to the default.
        Map<Long, DynamicObject> invoiceBizMap = (Map) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "CommonHelperService", "getInvoiceBizTypes", new Object[]{invoiceCateIds, "im"});
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject invoiceBizType = dataEntity.getDynamicObject("invoicebiztype");
            if (invoiceBizType != null) {
                continue;
            }
            if (invoiceBizMap == null) {
                dataEntity.set("invoicebiztype", defInvoiceBiz);
                continue;
            }
            DynamicObject supplier;
            if (AP_FINAPBILL.equals(entityKey) || AP_BUSBILL.equals(entityKey)) {
                String assTactType = dataEntity.getString(ASSTACTTYPE);
                supplier = dataEntity.getDynamicObject(ASSTACT);
                // For AP bills the loaded supplier replaces the bill's reference; a non-supplier
                // counterparty or a supplier missing from the load ends as null and gets the
                // default.
                if ("bd_supplier".equals(assTactType) && supplier != null) {
                    supplier = cacheSupplierMap.get(supplier.getPkValue());
                } else {
                    supplier = null;
                }
            } else {
                supplier = dataEntity.getDynamicObject("supplier");
            }

            if (supplier == null) {
                dataEntity.set("invoicebiztype", defInvoiceBiz);
                continue;
            }

            // With a category but no mapped type, as with no category at all, the default is
            // written.
            DynamicObject invoiceType = (DynamicObject) supplier.get("invoicecategory");
            if (invoiceType != null) {
                Long invoiceTypeId = invoiceType.getLong("id");
                DynamicObject newInvoiceBizType = invoiceBizMap.get(invoiceTypeId);
                if (newInvoiceBizType != null) {
                    dataEntity.set("invoicebiztype", newInvoiceBizType);
                } else {
                    dataEntity.set("invoicebiztype", defInvoiceBiz);
                }
            } else {
                dataEntity.set("invoicebiztype", defInvoiceBiz);
            }
        }
    }
}
