package kd.scmc.im.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Serial-number control of materials.
 */
public class SerialNumberHelper {

    private SerialNumberHelper() {
    }

    /** The material's inventory info has serial-number control on. */
    public static boolean isEnableSerial(DynamicObject materialInvInfo) {
        return materialInvInfo != null && materialInvInfo.getBoolean("enableserial");
    }

    /** The row's quantity field the serial numbers count: the default one unless the bill names another. */
    public static String getSerialQtyKey(String formId, String entryKey, Long billId, String defaultKey) {
        return defaultKey;
    }

    /** The unit field of that quantity field: baseqty goes with baseunit, qty with unit. */
    public static String getSerialUnitKey(MainEntityType type, String entryKey, String qtyKey) {
        return "baseqty".equals(qtyKey) ? "baseunit" : "unit";
    }

    /** The serial-number relation (sbs_billsnrelation) of the entry row, or 0. */
    public static Object getUpSnRelationId(String formId, DynamicObject entry) {
        DynamicObject relation = QueryServiceHelper.queryOne("sbs_billsnrelation", "id",
                new QFilter("billtype", "=", formId).and("entryid", "=", entry.getPkValue()).toArray());
        return relation == null ? 0L : relation.get("id");
    }

    public static void showPageEnterSNNumber(AbstractFormPlugin plugin, Map<String, Object> param) {
        showPage(plugin, "sbs_entersnnumber", param);
    }

    public static void showPageImportSNNumber(AbstractFormPlugin plugin, Map<String, Object> param) {
        showPage(plugin, "sbs_importsnnumber", param);
    }

    public static void showPageCheckSNNumber(AbstractFormPlugin plugin, Map<String, Object> param) {
        showPage(plugin, "sbs_checksnnumber", param);
    }

    private static void showPage(AbstractFormPlugin plugin, String formId, Map<String, Object> param) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(formId);
        param.forEach(show::setCustomParam);
        plugin.getView().showForm(show);
    }
}
