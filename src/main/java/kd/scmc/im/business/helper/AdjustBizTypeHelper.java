package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scmc.im.consts.AdjustBillConst;

/**
 * Field lists of the adjust bill by business type: an after row starts as a copy of its parent row; what the
 * business type adjusts stays editable on the after row, the rest is locked there and follows the parent row.
 */
public class AdjustBizTypeHelper {

    /** The billentry fields an after row takes from its parent row. */
    private static final List<String> STOCK_FIELDS = Arrays.asList("material", "materialmasterid", "unit", "qty", "baseunit",
            "baseqty", "unit2nd", "qtyunit2nd", "auxpty", "lot", "lotnumber", "producedate", "expirydate", "invtype", "invstatus",
            "ownertype", "owner", "keepertype", "keeper", "warehouse", "location", "mversion", "configuredcode", "tracknumber",
            "project", "wbs");

    /** The fields each business type adjusts. */
    private static final Map<Object, List<String>> ADJUSTED = new HashMap<>();

    static {
        ADJUSTED.put(AdjustBillConst.BIZTYPE_STATUSADJUST, Arrays.asList("invstatus"));
        ADJUSTED.put(AdjustBillConst.BIZTYPE_INSPECTADJUST, Arrays.asList("invstatus"));
        ADJUSTED.put(AdjustBillConst.BIZTYPE_LOTADJUST, Arrays.asList("lot", "lotnumber", "producedate", "expirydate"));
        ADJUSTED.put(AdjustBillConst.BIZTYPE_UNITADJUST, Arrays.asList("unit", "qty", "unit2nd", "qtyunit2nd"));
        ADJUSTED.put(AdjustBillConst.BIZTYPE_SNADJUST, Collections.emptyList());
        ADJUSTED.put(AdjustBillConst.BIZTYPE_OTHERADJUST, Arrays.asList("invtype", "ownertype", "owner", "keepertype", "keeper",
                "warehouse", "location", "auxpty", "configuredcode", "tracknumber", "project", "wbs"));
        ADJUSTED.put(AdjustBillConst.BIZTYPE_MATERIALADJUST, STOCK_FIELDS);
    }

    private AdjustBizTypeHelper() {
    }

    /** The billentry fields (without suffix) whose after-row twins are locked for the business type. */
    public static List<String> getNeedLockFields(Object bizTypeId) {
        List<String> adjusted = ADJUSTED.get(bizTypeId);
        List<String> locked = new ArrayList<>();
        if (adjusted != null) {
            for (String field : STOCK_FIELDS) {
                if (!adjusted.contains(field)) {
                    locked.add(field);
                }
            }
        }
        return locked;
    }

    /** The billentry fields copied into a new after row. */
    public static List<String> getNeedCopyFields(Object bizTypeId) {
        return new ArrayList<>(STOCK_FIELDS);
    }

    /** The billentry fields whose edits are pushed to the after rows: those the after rows may not change. */
    public static List<String> getNeedSyncFields(Object bizTypeId) {
        return getNeedLockFields(bizTypeId);
    }
}
