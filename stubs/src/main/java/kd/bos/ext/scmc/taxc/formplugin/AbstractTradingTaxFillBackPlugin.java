// Stand-in for the maker's tax extension: base of a bill plug-in that fills tax records back into the bill. The
// toolbar item "taxrecord" shows the tax records of the bill (taxc_taxrecord); when that form returns its records,
// the bill (a copy) is synchronised by synchTaxAmount, the fill-back's entry fields are written into the form by
// row, and executeFillBackExt gets the recomputed bill.
package kd.bos.ext.scmc.taxc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Values;

public abstract class AbstractTradingTaxFillBackPlugin extends AbstractBillPlugIn {

    private static final String RECORD_FORM = "taxc_taxrecord";
    private static final String FILL_BACK = "taxc_fillback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        if ("taxrecord".equals(e.getItemKey())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(RECORD_FORM);
            parameter.setCloseCallBack(new CloseCallBack(this, FILL_BACK));
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (!FILL_BACK.equals(e.getActionId()) || !(e.getReturnData() instanceof List)) {
            return;
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Object item : (List<?>) e.getReturnData()) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD_FORM);
            ((Map<?, ?>) item).forEach((k, v) -> record.set(k.toString(), v));
            records.add(record);
        }
        IDataModel model = getModel();
        TaxcRecordFillBack fillBack = synchTaxAmount(Values.copy(model.getDataEntity(true)), "billentry", records);
        if (fillBack.getBill() == null) {
            return;
        }
        DynamicObjectCollection rows = fillBack.getBill().getDynamicObjectCollection(fillBack.getEntryKey());
        model.beginInit();
        for (int i = 0; i < rows.size(); i++) {
            for (String field : fillBack.getEntryFields()) {
                model.setValue(field, rows.get(i).get(field), i);
            }
        }
        model.endInit();
        executeFillBackExt(fillBack.getBill());
        getView().updateView(fillBack.getEntryKey());
    }

    protected TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecords) {
        return new TaxcRecordFillBack();
    }

    protected void executeFillBackExt(DynamicObject billNew) {
    }
}
