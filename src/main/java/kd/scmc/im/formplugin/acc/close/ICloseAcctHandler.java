package kd.scmc.im.formplugin.acc.close;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Runs a close (CloseAcctHandler) or a reopen (UnCloseAcctHandler) on the selected rows of the close grid.
 */
public interface ICloseAcctHandler {

    /**
     * @param dataEntity            the grid rows
     * @param selectRows            the selected row indexes
     * @param successRows           rows that passed the date check (close only)
     * @param dateEqualLastDateRows rows whose close date equals the last close date (close only)
     * @param checkMap              the four check options; null for a reopen
     */
    void handle(DynamicObjectCollection dataEntity, int[] selectRows, List<Integer> successRows,
                List<Integer> dateEqualLastDateRows, Map<String, Boolean> checkMap);
}
