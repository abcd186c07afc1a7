package kd.scmc.im.consts;

/**
 * Steps of a balance-inventory workbench log (im_balanceinv_wblog.step).
 */
public class BalanceInvWorkbenchLogConstant {

    /** The run has finished: its result may be viewed. */
    public static final String STEP_RESULT_VIEW = "resultview";

    private BalanceInvWorkbenchLogConstant() {
    }
}
