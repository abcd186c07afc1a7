package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.List;

/**
 * The customer (bd_customer) properties a bill reads when it loads a customer.
 */
public class CustomerConst {

    private CustomerConst() {
    }

    public static List<String> getSelectorList() {
        return Arrays.asList("id", "number", "name", "bizfunction", "invoicecustomerid", "paymentcustomerid", "delivercustomerid",
                "settlementtypeid", "settlementcyid", "receivingcondid");
    }
}
