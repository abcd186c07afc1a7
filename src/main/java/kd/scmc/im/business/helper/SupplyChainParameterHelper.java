package kd.scmc.im.business.helper;

/**
 * Supply-chain parameters (the application-level parameters of sbs_scmcapplevelparam).
 */
public class SupplyChainParameterHelper {

    private SupplyChainParameterHelper() {
    }

    /** Whether the supply-chain parameter numbered key is switched on. */
    public static boolean getEnableScmParam(String key) {
        return SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", key);
    }

    /** Whether the supply-chain parameter numbered key (e.g. INV0009: stock kept in the base unit) is switched on. */
    public static boolean isEnableScmParam(String key) {
        return getEnableScmParam(key);
    }
}
