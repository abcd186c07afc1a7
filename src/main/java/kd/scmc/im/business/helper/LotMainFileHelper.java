package kd.scmc.im.business.helper;

import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.Date;
import java.text.SimpleDateFormat;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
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

    /** Opens the lot list (bd_lot) of the row's material; it returns (action "msmod_selectlot") lotidfield, lotnumfield, lotnumber, lotid. */
    public static void showPageLotMainfileList(AbstractFormPlugin plugin, IFormView view, DynamicObject bill, DynamicObject entryRow,
            String lotnumField) {
        ListShowParameter sp = new ListShowParameter();
        sp.setBillFormId("bd_lot");
        sp.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject material = entryRow == null ? null : entryRow.getDynamicObject("material");
        if (material != null) {
            sp.getListFilterParameter().getQFilters().add(new QFilter("material", "=", material.getLong("masterid")));
        }
        String numField = lotnumField.substring(lotnumField.indexOf('.') + 1);
        sp.setCustomParam("lotnumfield", numField);
        sp.setCustomParam("lotidfield", "lotnumber".equals(numField) ? "lot" : numField.replace("lotnumber", "lot"));
        sp.setCloseCallBack(new CloseCallBack(plugin, "msmod_selectlot"));
        view.showForm(sp);
    }

    /** A lot was picked on the row: its number, and its dates where the row has them, are written without change events. */
    public static void changeLot(PropertyChangedArgs e, IDataModel model, IFormView view, String entryName, int row, String lotidField,
            String lotnumberField) {
        DynamicObject lot = (DynamicObject) model.getValue(lotidField.substring(lotidField.indexOf('.') + 1), row);
        if (lot == null) {
            return;
        }
        DataChangeHelper.setValue(model, lotnumberField, lot.getString("number"), row, false);
        for (String date : new String[] {"producedate", "expirydate"}) {
            if (MetaDataHelper.isExistField(model, entryName, date) && lot.get(date) != null) {
                DataChangeHelper.setValue(model, date, lot.get(date), row, false);
            }
        }
    }

    /** The lot picker lists the lots of the row's material. */
    public static void setLotMainfFileF7Filter(BeforeF7SelectEvent e, DynamicObject bill, DynamicObject entryRow, String lotidField) {
        DynamicObject material = entryRow == null ? null : entryRow.getDynamicObject("material");
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("material", "=", material == null ? 0L : material.getLong("masterid")));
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
            lot.set("material", material.get("masterid_id"));
            lot.set("producedate", row.get("producedate"));
            lot.set("expirydate", row.get("expirydate"));
            SaveServiceHelper.save(new DynamicObject[] {lot});
            view.getModel().setValue(lotNumField, lot.getString("number"), i);
            view.getModel().setValue(lotIdField.substring(lotIdField.indexOf('.') + 1), lot.getPkValue(), i);
        }
    }
}
