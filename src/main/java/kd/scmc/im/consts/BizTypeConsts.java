package kd.scmc.im.consts;

/**
 * Ids of preset business types (bd_biztype).
 */
public class BizTypeConsts {

    /** VMI material requisition out. */
    public static final Long BIZTYPE_MOUT_VMI = 1021L;
    /** VMI material requisition return. */
    public static final Long BIZTYPE_MOUTRETURN_VMI = 1022L;
    /** Asset requisition out. */
    public static final Long BIZTYPE_MROUT_ASSET = 1023L;

    private BizTypeConsts() {
    }
}
