package kd.scmc.im.business.helper;

import kd.bos.orm.query.QFilter;
import java.util.List;
import java.util.Arrays;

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
