package kd.scmc.im.business.helper;

import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.ShowType;
import kd.bos.form.IFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.bill.AbstractBillPlugIn;
import java.util.Date;
import java.text.SimpleDateFormat;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Lot settings.
 */
public class LotMainFileHelper {

    private LotMainFileHelper() {
    }

    /** The range in which lot numbers must be unique (1 to 4), parameter "unqctrl" of the application; 1 when unset. */
    public static int getUnqctrl() {
        DynamicObject param = QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "paramvalue",
                new QFilter("number", "=", "unqctrl").toArray());
        return param == null || param.getString("paramvalue").trim().isEmpty() ? 1 : Integer.parseInt(param.getString("paramvalue").trim());
    }

    private static String field(String path) {
        return path.substring(path.indexOf('.') + 1);
    }

    /** Lot-managed rows without a lot number get a new lot (bd_lot) numbered L<yyyyMMdd>-<row>, with the row's dates. */
    public static void handleLotMainFileNumber(IFormView view, DynamicObject bill, DynamicObjectCollection rows, String itemKey,
            String lotIdField, String lotNumField) {
        String day = new SimpleDateFormat("yyyyMMdd").format(bill.getDate("biztime") == null ? new Date() : bill.getDate("biztime"));
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject material = row.getDynamicObject("material");
            if (material == null || !material.getBoolean("enablelot") || !row.getString(lotNumField).trim().isEmpty()) {
                continue;
            }
            DynamicObject lot = BusinessDataServiceHelper.newDynamicObject("bd_lot");
            lot.set("number", "L" + day + "-" + (i + 1));
            lot.set("material", material.getPkValue());
            lot.set("createorg", bill.get("org_id"));
            lot.set("producedate", row.get("producedate"));
            lot.set("expirydate", row.get("expirydate"));
            lot.set("enable", true);
            SaveServiceHelper.save(new DynamicObject[] {lot});
            view.getModel().setValue(lotNumField, lot.getString("number"), i);
            view.getModel().setValue(field(lotIdField), lot.getPkValue(), i);
        }
    }

    /** Opens the lot list of the row's material and org; it returns {lotidfield, lotnumfield, lotnumber, lotid} (msmod_selectlot). */
    public static void showPageLotMainfileList(AbstractBillPlugIn plugin, IFormView view, DynamicObject bill, DynamicObject row, String lotNumField) {
        String numField = field(lotNumField);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("bd_lot");
        list.getOpenStyle().setShowType(ShowType.Modal);
        list.getListFilterParameter().getQFilters().add(lotFilter(bill, row));
        list.setCustomParam("lotnumfield", numField);
        list.setCustomParam("lotidfield", numField.startsWith("in") ? "inlot" : "lot");
        list.setCloseCallBack(new CloseCallBack(plugin, "msmod_selectlot"));
        view.showForm(list);
    }

    private static QFilter lotFilter(DynamicObject bill, DynamicObject row) {
        Object material = row == null ? null : row.get("material_id");
        return new QFilter("material", "=", material == null ? 0L : material).and("createorg", "=", bill.get("org_id"));
    }

    /** A lot was chosen: its number and dates go to the row; cleared: the number too. */
    public static void changeLot(PropertyChangedArgs e, IDataModel model, IFormView view, String entryKey, int row, String lotIdField,
            String lotNumField) {
        DynamicObject lot = (DynamicObject) model.getValue(field(lotIdField), row);
        DataChangeHelper.setValue(model, lotNumField, lot == null ? null : lot.getString("number"), row, false);
        if (lot != null) {
            DataChangeHelper.setValue(model, "producedate", lot.get("producedate"), row, false);
            DataChangeHelper.setValue(model, "expirydate", lot.get("expirydate"), row, false);
        }
    }

    /** The lot F7 lists the lots of the row's material in the bill's org. */
    public static void setLotMainfFileF7Filter(BeforeF7SelectEvent e, DynamicObject bill, DynamicObject row, String lotIdField) {
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(lotFilter(bill, row));
    }
}
