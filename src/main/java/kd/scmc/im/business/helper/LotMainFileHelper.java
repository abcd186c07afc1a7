/*
 * Handles lot numbers on bill rows: it reads the lot-uniqueness parameter, opens and filters lot
 * pickers by the row's material master, copies a picked lot onto the row, and links or creates lot
 * records (bd_lot) for rows with only a typed number. Field keys may carry an entity prefix such
 * as "billentry.lot", which each method strips first. In the picker methods a key ending in "1"
 * reads the row's material1 instead of material.
 */
package kd.scmc.im.business.helper;

import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
        // Looks up the single application-level parameter row numbered unqctrl and reads only its
        // value.
        DynamicObject param = QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "paramvalue",
                new QFilter("number", "=", "unqctrl").toArray());
        // A blank or missing value falls back to 1; a non-numeric value makes Integer.parseInt
        // throw NumberFormatException.
        return param == null || param.getString("paramvalue").trim().isEmpty() ? 1 : Integer.parseInt(param.getString("paramvalue").trim());
    }

    /** Opens the lot list (bd_lot) of the row's material; it returns (action "msmod_selectlot") lotidfield, lotnumfield, lotnumber, lotid. */
    public static void showPageLotMainfileList(AbstractFormPlugin plugin, IFormView view, DynamicObject bill, DynamicObject entryRow,
            String lotnumField) {
        ListShowParameter sp = new ListShowParameter();
        sp.setBillFormId("bd_lot");
        sp.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject material = entryRow == null ? null : entryRow.getDynamicObject(lotnumField.endsWith("1") ? "material1" : "material");
        if (material != null) {
            // Lots are matched by the material's masterid; without a row or material the list
            // opens unfiltered.
            sp.getListFilterParameter().getQFilters().add(new QFilter("material", "=", material.getLong("masterid")));
        }
        // Drops the entity prefix: "billentry.lotnumber1" becomes "lotnumber1".
        String numField = lotnumField.substring(lotnumField.lastIndexOf('.') + 1);
        sp.setCustomParam("lotnumfield", numField);
        // The id field is derived from the number field: "lotnumber" gives "lot", "lotnumber1"
        // gives "lot1".
        sp.setCustomParam("lotidfield", "lotnumber".equals(numField) ? "lot" : numField.replace("lotnumber", "lot"));
        sp.setCloseCallBack(new CloseCallBack(plugin, "msmod_selectlot"));
        view.showForm(sp);
    }

    /** A lot was picked on the row: its number, and its dates where the row has them, are written without change events. */
    public static void changeLot(PropertyChangedArgs e, IDataModel model, IFormView view, String entryName, int row, String lotidField,
            String lotnumberField) {
        // The picked lot is read from the id field without its prefix, e.g. "billentry.lot"
        // becomes "lot".
        DynamicObject lot = (DynamicObject) model.getValue(lotidField.substring(lotidField.lastIndexOf('.') + 1), row);
        if (lot == null) {
            return;
        }
        DataChangeHelper.setValue(model, lotnumberField, lot.getString("number"), row, false);
        for (String date : new String[] {"producedate", "expirydate"}) {
            // Dates are copied only when the entry defines the field and the lot has a value, so a
            // lot without dates keeps the row's own dates.
            if (MetaDataHelper.isExistField(model, entryName, date) && lot.get(date) != null) {
                DataChangeHelper.setValue(model, date, lot.get(date), row, false);
            }
        }
    }

    /** The lot picker lists the lots of the row's material. */
    public static void setLotMainfFileF7Filter(BeforeF7SelectEvent e, DynamicObject bill, DynamicObject entryRow, String lotidField) {
        // Unlike showPageLotMainfileList, a missing material still adds a filter, comparing
        // material with 0L.
        DynamicObject material = entryRow == null ? null : entryRow.getDynamicObject(lotidField.endsWith("1") ? "material1" : "material");
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("material", "=", material == null ? 0L : material.getLong("masterid")));
    }

    /**
     * Rows of lot-managed material with a lot number but no lot get the lot (bd_lot) of that number and material,
     * created with the row's dates when there is none yet; the number of rows linked is shown.
     */
    public static void handleLotMainFileNumber(IFormView view, DynamicObject bill, DynamicObjectCollection entries, String itemKey,
            String lotIdField, String lotNumberField) {
        // Cuts at the first dot, so "billentry.lot" gives "lot".
        String lotField = lotIdField.substring(lotIdField.indexOf('.') + 1);
        int linked = 0;
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject row = entries.get(i);
            DynamicObject material = row.getDynamicObject("material");
            String number = row.getString(lotNumberField);
            // Skips rows without material, without lot management, with a blank number or already
            // linked; material1 is not consulted here.
            if (material == null || !material.getBoolean("enablelot") || number == null || number.trim().isEmpty()
                    || row.getDynamicObject(lotField) != null) {
                continue;
            }
            // The same number under another material is a different lot.
            QFilter filter = new QFilter("number", "=", number).and("material", "=", material.getLong("masterid"));
            DynamicObject lot = QueryServiceHelper.queryOne("bd_lot", "id", filter.toArray());
            Object lotId;
            if (lot == null) {
                // A new lot takes the bill's org, the row's dates, status C and enable true, and
                // is saved at once so its key can be linked.
                DynamicObject newLot = BusinessDataServiceHelper.newDynamicObject("bd_lot");
                newLot.set("number", number);
                newLot.set("material", material.getLong("masterid"));
                newLot.set("createorg", bill.get("org_id"));
                newLot.set("producedate", row.get("producedate"));
                newLot.set("expirydate", row.get("expirydate"));
                newLot.set("status", "C");
                newLot.set("enable", true);
                SaveServiceHelper.save(new DynamicObject[] {newLot});
                lotId = newLot.getPkValue();
            } else {
                lotId = lot.get("id");
            }
            // The entries index is used as the model row, so entries must be the model's entry
            // rows in the same order.
            DataChangeHelper.setValue(view.getModel(), lotField, lotId, i, false);
            linked++;
        }
        // The notification appears even when no row was linked, showing 0.
        view.showSuccessNotification(String.format(ResManager.loadKDString("%s行已生成批号主档。", "LotMainFileHelper_0", "scmc-im-business"), linked));
    }
}
