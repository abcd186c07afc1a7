package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bills that update the inventory balance, and their tables.
 */
public class InvBalanceConst {

    private InvBalanceConst() {
    }

    /** Bill entities that update the inventory balance. */
    public static Collection<String> getBalBillList() {
        return Arrays.asList("im_purinbill", "im_saloutbill", "im_ospurinbill", "im_productinbill", "im_mdc_mftmanuinbill",
                "im_mdc_mftreturnbill");
    }

    /** Entities shared by several kinds of bill, and the bill type number of each kind. */
    public static Map<String, String> getMdcBillTypeMap() {
        Map<String, String> map = new LinkedHashMap<>(4);
        map.put("im_mdc_mftmanuinbill", "im_MdcMftManuInBill_STD_BT_S");
        map.put("im_mdc_mftreturnbill", "im_MdcMftReturnBill_STD_BT_S");
        return map;
    }

    /** Each balance bill's main table. */
    public static Map<String, String> getIMBillTableMap() {
        Map<String, String> map = new LinkedHashMap<>(8);
        map.put("im_purinbill", "t_im_purinbill");
        map.put("im_saloutbill", "t_im_saloutbill");
        map.put("im_ospurinbill", "t_im_ospurinbill");
        map.put("im_productinbill", "t_im_productinbill");
        map.put("im_mdc_mftmanuinbill", "t_im_mdc_mftmanuinbill");
        map.put("im_mdc_mftreturnbill", "t_im_mdc_mftreturnbill");
        return map;
    }
}
