/*
 * Fills tax results back into an inventory bill form and keeps the entry grid in step.
 * synchTaxAmount groups the tax records by bill entry id, then lets ImAmountReCalculator apply the
 * tax amounts, recalculate amounts and build the returned fill-back. The entry rows whose tax rate
 * must be cleared are saved as JSON in the page cache under clearTaxRateIndex. closedCallBack
 * clears those rows after the base class has handled the closed window. For purchase-in bills,
 * executeFillBackExt also copies the deduction fields from the filled bill into the form model.
 */
package kd.scmc.im.formplugin.taxc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.formplugin.AbstractTradingTaxFillBackPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.scmc.im.business.taxc.ImAmountReCalculator;

/**
 * 库存单据税务记录回填插件
 *
 */
public class ImBillTradingTaxFillBackPlugin extends AbstractTradingTaxFillBackPlugin {


    /**
     * 根据税务记录同步单据税额
     *
     * @param bill the bill
     */
    protected TaxcRecordFillBack synchTaxAmount(
            DynamicObject bill, String entryKey, List<DynamicObject> taxRecords) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        // Without a bill or records an empty fill-back is returned and the page cache is left
        // untouched.
        if (bill == null || taxRecords == null) {
            return fillBack;
        }
        String formKey = this.getView().getEntityId();

        Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId =
                groupTaxRecordsByEntryId(taxRecords);

        // 处理税额，获取需要清空税率的字段index
        this.getPageCache().remove("clearTaxRateIndex");
        HashSet<Integer> clearTaxRateIndex =
                ImAmountReCalculator.processTaxAmounts(
                        bill, formKey, entryKey, groupTaxRecordsByEntryId);
        String indexString = SerializationUtils.toJsonString(clearTaxRateIndex);
        this.getPageCache().put("clearTaxRateIndex", indexString);
        // 计算金额
        ImAmountReCalculator.calculateAmounts(bill, formKey);

        // 回写数据
        return ImAmountReCalculator.buildFillBack(bill, formKey);
    }

    /**
     * Groups records by their bizbillentryid and keeps their order, so records for entries 5, 5
     * and 7 give {5: [r1, r2], 7: [r3]}.
     */
    private Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(
            List<DynamicObject> taxRecords) {
        Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId = new HashMap<>();
        for (DynamicObject taxRecord : taxRecords) {
            Long entryId = taxRecord.getLong("bizbillentryid");
            taxRecordsGroupedByEntryId
                    .computeIfAbsent(entryId, k -> new ArrayList<>())
                    .add(taxRecord);
        }
        return taxRecordsGroupedByEntryId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        super.closedCallBack(e);
        String indexString = this.getPageCache().get("clearTaxRateIndex");
        // The key is removed once read, so the indexes are cleared only on the first callback
        // after a fill.
        if (indexString != null) {
            this.getPageCache().remove("clearTaxRateIndex");
            @SuppressWarnings("unchecked")
            HashSet<Integer> indexSet =
                    SerializationUtils.fromJsonString(indexString, HashSet.class);
            // Both tax rate fields are set inside beginInit/endInit, and the billentry grid is
            // refreshed once afterwards.
            model.beginInit();
            for (Integer index : indexSet) {
                model.setValue("taxrate", null, index);
                model.setValue("taxrateid", null, index);
            }
            model.endInit();
            view.updateView("billentry");
        }
    }

    @Override
    protected void executeFillBackExt(DynamicObject billNew) {
        super.executeFillBackExt(billNew);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String formKey = this.getView().getEntityId();
        if("im_purinbill".equals(formKey)){
            DynamicObjectCollection billEntry = billNew.getDynamicObjectCollection("billentry");
            // A null entry collection counts as zero rows. Row i of billNew is written to row i of
            // the model's entries, so both must be in the same order.
            int rowCount = (billEntry == null ? 0 : billEntry.size());
            model.beginInit();
            for (int i = 0; i < rowCount; i++) {
                DynamicObject row = billEntry.get(i);
                //回调后设置抵扣信息
                model.setValue("curdeductibleamt", row.getBigDecimal("curdeductibleamt"),i);
                model.setValue("deductiblerate", row.getBigDecimal("deductiblerate"),i);
            }
            model.endInit();
            view.updateView("billentry");
    	}

    }
}
