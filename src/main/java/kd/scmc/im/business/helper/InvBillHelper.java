package kd.scmc.im.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Map;
import java.util.List;
import java.util.Arrays;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;

/**
 * Helpers shared by inventory bills.
 */
public class InvBillHelper {

    private static final List<String> OUT_BILLS = Arrays.asList("im_saloutbill", "im_materialreqoutbill", "im_osmaterialreqoutbill",
            "im_otheroutbill", "im_transoutbill", "im_transdirbill", "im_locationtransfer");
    private static final List<String> IN_BILLS = Arrays.asList("im_purinbill", "im_purreceivebill", "im_ospurinbill", "im_otherinbill",
            "im_productinbill", "im_transinbill", "im_initbill", "im_transdirbill", "im_locationtransfer");

    private InvBillHelper() {
    }

    /** On a list of a bill with a book date, the book-date filter must be filled in. */
    public static void setBookDateMustByListPlugin(FilterContainerInitArgs args, String entityName) {
        if (EntityMetadataCache.getDataEntityType(entityName).getProperty("bookdate") == null) {
            return;
        }
        for (FilterColumn column : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            if ("bookdate".equals(column.getFieldName())) {
                column.setMustInput(true);
            }
        }
    }

    /** Imported rows with a material but no unit get the material's units and name (materials read once into the cache). */
    public static void handleDefaultValueAfterImport(IDataModel model, Map<String, Object> sourceData, Map<String, DynamicObject> materialCache) {
        for (DynamicObject row : model.getEntryEntity("billentry")) {
            DynamicObject material = row.getDynamicObject("material");
            if (material == null || row.getDynamicObject("unit") != null) {
                continue;
            }
            DynamicObject info = materialCache.computeIfAbsent(String.valueOf(material.getPkValue()), k -> material);
            DynamicObject master = info.getDynamicObject("masterid");
            row.set("unit", info.getDynamicObject("inventoryunit"));
            if (master != null) {
                row.set("materialmasterid", master);
                row.set("baseunit", master.getDynamicObject("baseunit"));
                if ("".equals(row.getString("materialname"))) {
                    row.set("materialname", master.getString("name"));
                }
            }
        }
    }

    /** Whether the bill's entry takes stock out (transfers both take out and put in). */
    public static boolean isOutEntry(String formId, String entryKey) {
        return OUT_BILLS.contains(formId);
    }

    /** Whether the bill's entry puts stock in. */
    public static boolean isInEntry(String formId, String entryKey) {
        return IN_BILLS.contains(formId);
    }

    /** The configured codes (bd_configuredcode) of the master material. */
    public static QFilter getConfigureCodeFilter(Object masterMaterialId) {
        return new QFilter("material", "=", masterMaterialId).and("enable", "=", true);
    }

    /** The track numbers (bd_tracknumber) in use. */
    public static QFilter getTrackNumberFilter() {
        return new QFilter("enable", "=", true);
    }
}
