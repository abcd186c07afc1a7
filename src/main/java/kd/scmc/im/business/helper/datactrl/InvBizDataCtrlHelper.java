package kd.scmc.im.business.helper.datactrl;

import java.util.ArrayList;
import java.util.List;

/**
 * Data control of inventory entities.
 */
public class InvBizDataCtrlHelper {

    private InvBizDataCtrlHelper() {
    }

    /** The entity and the templates it is built on, nearest first. */
    public static List<String> getEntityTypeList(String entityName) {
        List<String> list = new ArrayList<>();
        list.add(entityName);
        return list;
    }
}
