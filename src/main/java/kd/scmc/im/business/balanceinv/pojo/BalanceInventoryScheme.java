package kd.scmc.im.business.balanceinv.pojo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A balance-inventory scheme (im_balanceinv_scheme) as the advice generators read it.
 */
public class BalanceInventoryScheme {

    private final DynamicObject scheme;

    public BalanceInventoryScheme(DynamicObject scheme) {
        this.scheme = scheme;
    }

    public Object getId() {
        return scheme.getPkValue();
    }

    public String getNumber() {
        return scheme.getString("number");
    }

    /** Whether the saved advices are released at once. */
    public boolean isAutoOutPut() {
        return scheme.getBoolean("autooutput");
    }
}
