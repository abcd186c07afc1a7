/*
 * Holds the fixed Long ids of the adjust bill's business types, one per kind of adjustment, as the
 * class comment describes.
 */
package kd.scmc.im.consts;

/**
 * Business types of the adjust bill (ids of bd_biztype records).
 */
public class AdjustBillConst {

    /**
     * The seven ids are consecutive, running from 1501 to 1507.
     */
    public static final Long BIZTYPE_STATUSADJUST = 1501L;
    public static final Long BIZTYPE_LOTADJUST = 1502L;
    public static final Long BIZTYPE_UNITADJUST = 1503L;
    public static final Long BIZTYPE_SNADJUST = 1504L;
    public static final Long BIZTYPE_OTHERADJUST = 1505L;
    public static final Long BIZTYPE_INSPECTADJUST = 1506L;
    public static final Long BIZTYPE_MATERIALADJUST = 1507L;

    private AdjustBillConst() {
    }
}
