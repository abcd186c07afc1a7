package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Serial-number control of materials.
 */
public class SerialNumberHelper {

    private SerialNumberHelper() {
    }

    /** The material's inventory info has serial-number control on. */
    public static boolean isEnableSerial(DynamicObject materialInvInfo) {
        return materialInvInfo != null && materialInvInfo.getBoolean("enableserial");
    }
}
