package kd.scmc.im.business.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.consts.TransformBillTplEntryConst;

/**
 * Helpers shared by inventory bills.
 */
public class InvBillHelper {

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

    /**
     * After an import: rows with a material but no name or base unit take them from the material master; masters
     * read are kept in materialCache by inventory-info id for later rows and imports.
     */
    public static void handleDefaultValueAfterImport(IDataModel model, Map<String, Object> sourceData, Map<String, DynamicObject> materialCache) {
        for (int row = 0; row < model.getEntryRowCount("billentry"); row++) {
            DynamicObject material = (DynamicObject) model.getValue("material", row);
            if (material == null) {
                continue;
            }
            DynamicObject master = materialCache.computeIfAbsent(String.valueOf(material.getPkValue()),
                    k -> BusinessDataServiceHelper.loadSingle(material.getLong("masterid"), "bd_material"));
            if (master == null) {
                continue;
            }
            if (MetaDataHelper.isExistField(model, "billentry", "materialname") && ((String) model.getValue("materialname", row)).isEmpty()) {
                model.setValue("materialname", master.getString("name"), row);
            }
            if (MetaDataHelper.isExistField(model, "billentry", "baseunit") && model.getValue("baseunit", row) == null) {
                model.setValue("baseunit", master.getLong("baseunit"), row);
            }
        }
    }

    /** The configured codes (bd_configuredcode) of the material master. */
    public static QFilter getConfigureCodeFilter(Object materialMasterId) {
        return new QFilter("material", "=", materialMasterId);
    }

    /** The track numbers (bd_tracknumber) that may be used: audited and enabled. */
    public static QFilter getTrackNumberFilter() {
        return new QFilter("status", "=", "C").and(new QFilter("enable", "=", Boolean.TRUE));
    }

    /** Whether the entry takes stock out: the outbound entry of a transform bill, any entry of an outbound bill. */
    public static boolean isOutEntry(String formId, String entryKey) {
        if (TRANSFORM_BILLS.contains(formId)) {
            return TransformBillTplEntryConst.getEntryByBillType(formId, false).equals(entryKey);
        }
        return OUT_BILLS.contains(formId);
    }

    /** Whether the entry puts stock in: the inbound entry of a transform bill, any entry of an inbound bill. */
    public static boolean isInEntry(String formId, String entryKey) {
        if (TRANSFORM_BILLS.contains(formId)) {
            return TransformBillTplEntryConst.getEntryByBillType(formId, true).equals(entryKey);
        }
        return IN_BILLS.contains(formId);
    }

    private static final List<String> TRANSFORM_BILLS = Arrays.asList("im_adjustbill", "im_assembbill", "im_disassemblebill");
    private static final List<String> OUT_BILLS = Arrays.asList("im_saloutbill", "im_materialreqoutbill", "im_osmaterialreqoutbill",
            "im_otheroutbill", "im_transoutbill", "im_transdirbill", "im_locationtransfer");
    private static final List<String> IN_BILLS = Arrays.asList("im_purinbill", "im_purreceivebill", "im_ospurinbill", "im_otherinbill",
            "im_productinbill", "im_transinbill", "im_initbill", "im_transdirbill", "im_locationtransfer");
}
