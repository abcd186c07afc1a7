/*
 * Supplies the localized texts the inventory close uses to report bills that block it: three
 * reason fragments for a failed row and seven message formats. Each getter loads its text from the
 * scmc-im-common resource under its own key, with the Chinese text passed as the default.
 */
package kd.scmc.im.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the inventory close: the reason fragments of a failed row (each ends with ';') and the formats of the
 * bill messages (one %s for the bill's entity name).
 */
public class CloseAccountConst {

    private CloseAccountConst() {
    }

    /**
     * Because each fragment ends with ';', joining several, e.g. this one and getSettleBill(),
     * yields a ';'-separated reason list with no extra separator.
     */
    public static String getSubmitOrSaveBill() {
        return ResManager.loadKDString("存在暂存或已提交的单据;", "CloseAccountConst_0", "scmc-im-common");
    }

    public static String getOmcBill() {
        return ResManager.loadKDString("存在未生成应付单的虚拟出运单据;", "CloseAccountConst_1", "scmc-im-common");
    }

    public static String getSettleBill() {
        return ResManager.loadKDString("存在未结算或结算失败的单据;", "CloseAccountConst_2", "scmc-im-common");
    }

    /**
     * The formats take exactly one argument; filling one with String.format and no argument throws
     * MissingFormatArgumentException.
     */
    public static String getUNAUDITFORMAT() {
        return ResManager.loadKDString("%s存在未审核的单据", "CloseAccountConst_3", "scmc-im-common");
    }

    public static String getTEMPORARYSTORAGEFORMAT() {
        return ResManager.loadKDString("%s存在暂存的单据", "CloseAccountConst_4", "scmc-im-common");
    }

    public static String getSUBMITFORMAT() {
        return ResManager.loadKDString("%s存在已提交的单据", "CloseAccountConst_5", "scmc-im-common");
    }

    /**
     * Covers the case where both temporary and submitted bills exist, beside the single-status
     * formats above; its %s is likewise the entity name.
     */
    public static String getTEMPORARYANDSUBMITFORMAT() {
        return ResManager.loadKDString("%s存在暂存和已提交的单据", "CloseAccountConst_6", "scmc-im-common");
    }

    public static String getNotConvertAp() {
        return ResManager.loadKDString("%s存在未生成应付单的虚拟单据", "CloseAccountConst_7", "scmc-im-common");
    }

    public static String getNotSETTLE() {
        return ResManager.loadKDString("%s存在未结算的单据", "CloseAccountConst_8", "scmc-im-common");
    }

    public static String getSETTLEFAILED() {
        return ResManager.loadKDString("%s存在结算失败的单据", "CloseAccountConst_9", "scmc-im-common");
    }
}
