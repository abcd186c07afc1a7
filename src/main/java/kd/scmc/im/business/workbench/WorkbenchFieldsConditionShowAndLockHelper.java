package kd.scmc.im.business.workbench;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

/**
 * Which cells of a workbench row may be edited: the rule a row's own state sets beside the config's lock.
 */
public class WorkbenchFieldsConditionShowAndLockHelper {

    /** Filled by the workbench itself, never typed. */
    private static final Set<String> SYSTEM_FIELDS = new HashSet<>(Arrays.asList("billno", "billstatus", "sourcebillno",
            "sourcebillid", "sourcerowid"));
    /** A change of these decides the locks of the others. */
    private static final Set<String> CONDITION_FIELDS = new HashSet<>(Arrays.asList("materiel", "billno", "billstatus"));

    private WorkbenchFieldsConditionShowAndLockHelper() {
    }

    /** After changedKey changed on the row, re-evaluates that row's mapped cells when their locks depend on it. */
    public static void propertyChangeLock(IFormView view, DynamicObject entryRow, boolean dataFromBOTP, String changedKey, int row,
                                          List<InterfaceCfgField> list) {
        if (!CONDITION_FIELDS.contains(changedKey)) {
            return;
        }
        for (InterfaceCfgField field : list) {
            boolean lock = field.getLock() || isLock(entryRow, dataFromBOTP, field.getInterfaceField());
            view.setEnable(!lock, row, field.getInterfaceField());
        }
    }

    /**
     * Locked: every cell of a row already generated (it has a bill number), the fields the workbench fills, the material
     * of a row converted from a source bill, the lot of a material without lot management, and the dates of one without
     * shelf-life management.
     */
    public static boolean isLock(DynamicObject entryRow, boolean dataFromBOTP, String interfaceField) {
        if (entryRow.containsProperty("billno") && StringUtils.isNotBlank(entryRow.getString("billno"))) {
            return true;
        }
        if (SYSTEM_FIELDS.contains(interfaceField) || dataFromBOTP && "materiel".equals(interfaceField)) {
            return true;
        }
        DynamicObject material = entryRow.containsProperty("materiel") ? entryRow.getDynamicObject("materiel") : null;
        if (material == null) {
            return false;
        }
        if ("lotnumber".equals(interfaceField) && material.containsProperty("enablelot")) {
            return !material.getBoolean("enablelot");
        }
        if (("producedate".equals(interfaceField) || "expiredate".equals(interfaceField)) && material.containsProperty("enableshelflifemgr")) {
            return !material.getBoolean("enableshelflifemgr");
        }
        return false;
    }
}
