package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Serial numbers of materials.
 */
public class SerialNumberHelper {

    private SerialNumberHelper() {
    }

    public static boolean isEnableSerial(DynamicObject materialInvInfo) {
        return materialInvInfo.getBoolean("enableserialno");
    }
}
