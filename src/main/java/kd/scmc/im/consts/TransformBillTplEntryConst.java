package kd.scmc.im.consts;

/**
 * Which entry of a transform bill takes stock out and which puts it in.
 */
public class TransformBillTplEntryConst {

    private TransformBillTplEntryConst() {
    }

    /** The outbound entry (after = false) or the inbound one (after = true) of the transform bill. */
    public static String getEntryByBillType(String formId, boolean after) {
        boolean outIsMain = !"im_assembbill".equals(formId);
        return outIsMain != after ? "billentry" : "afterentity";
    }
}
