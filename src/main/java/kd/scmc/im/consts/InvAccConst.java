package kd.scmc.im.consts;

/**
 * Names of the inventory accounts (the balance the stock warnings read).
 */
public class InvAccConst {

    private InvAccConst() {
    }

    /** The entity of the real-time inventory balance. */
    public static String getBalTb() {
        return "im_inv_realbalance";
    }
}
