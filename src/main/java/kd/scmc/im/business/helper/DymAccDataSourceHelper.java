package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scmc.im.consts.InvBalanceConst;

/**
 * The bills that update the inventory balance data source, with their org and warehouse field paths.
 */
public class DymAccDataSourceHelper {

    private DymAccDataSourceHelper() {
    }

    /**
     * The bill mappings of the balance data source that the bills update on their own (each balance bill: org on the
     * head, warehouse on the entry). withManual also lists bills that update it only by hand, which this module has none of.
     */
    public static List<DymAccDSMappingBill> getUpdateBillFromDymAccDS(boolean withManual) {
        List<DymAccDSMappingBill> bills = new ArrayList<>();
        for (String bill : InvBalanceConst.getBalBillList()) {
            Map<String, String> mapping = new HashMap<>(4);
            mapping.put("org", "org");
            mapping.put("warehouse", "billentry.warehouse");
            bills.add(new DymAccDSMappingBill(bill, mapping));
        }
        return bills;
    }
}
