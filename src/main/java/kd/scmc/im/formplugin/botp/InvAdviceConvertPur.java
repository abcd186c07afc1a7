/*
 * Completes purchase requisitions produced by a conversion. After field mapping it collects every
 * target bill of the main target type. It passes them in one call to the purchase application
 * service's batchSetPRDefValue. It then fills in any bill that still has no currency, using the
 * currency from a returned bill with the same organization.
 */
package kd.scmc.im.formplugin.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Inventory advice convert purchase requisition.
 */
public class InvAdviceConvertPur extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().toString();
        // Only target entities of the main target type are processed.
        ExtendedDataEntity[] entity = entitySet.FindByEntityKey(tgtMainType);
        List<DynamicObject> billList = new ArrayList<>(entity.length);
        for (ExtendedDataEntity dataEntity : entity) {
            DynamicObject bill = dataEntity.getDataEntity();
            billList.add(bill);
        }
        // The service gets all bills at once and returns a list; here that list is used only as a
        // source of currencies by organization.
        List<DynamicObject> billWithCurrencyList = (List) DispatchServiceHelper.invokeBizService("scmc",
                "pm", "PurApplyService", "batchSetPRDefValue", new Object[] { billList });
        setBillCurrency(entity, billWithCurrencyList);
        // The same entity set is assigned back to the event after its bills have been changed in
        // place.
        e.setTargetExtDataEntitySet(entitySet);
    }

    /**
     * Set currency for purchase requisition based on organization.
     */
    private void setBillCurrency(ExtendedDataEntity[] entity, List<DynamicObject> billWithCurrencyList) {
        // Bills that already have a currency are left alone. For the rest, the first returned bill
        // with the same org primary key and a non-null currency supplies the currency id. For
        // example, for a bill of org 100 and returned bills [org 200 currency X, org 100 no
        // currency, org 100 currency Y], the bill gets Y.
        for (ExtendedDataEntity dataEntity : entity) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject currency = bill.getDynamicObject("currency");
            if (Objects.isNull(currency)) {
                Object botpOrgId = bill.getDynamicObject("org").getPkValue();
                for (DynamicObject billWithCurrency : billWithCurrencyList) {
                    DynamicObject orgObj = billWithCurrency.getDynamicObject("org");
                    if (orgObj != null) {
                        Object billCurrencyOrgId = billWithCurrency.getDynamicObject("org").getPkValue();
                        if (botpOrgId.equals(billCurrencyOrgId)) {
                            DynamicObject currencyObj = billWithCurrency.getDynamicObject("currency");
                            if (currencyObj != null) {
                                Object currencyId = billWithCurrency.getDynamicObject("currency").getPkValue();
                                bill.set("currency", currencyId);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
