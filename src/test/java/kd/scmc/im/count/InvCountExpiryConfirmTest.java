/*
 * Calls the count bill plugin's confirmation callback directly with a near-expiry answer whose
 * expiry date is written day-first, and expects the plugin's date conversion business error.
 */
package kd.scmc.im.count;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.stub.Store;
import kd.bos.stub.View;
import kd.scmc.im.formplugin.count.InvCountBillEditPlugin;

/** CT-15: the near-expiry confirmation refuses a date it cannot read (the console only answers with dates it made). */
class InvCountExpiryConfirmTest {

    @Test
    void malformedDateIsRefused() {
        // The store is cleared so the new count bill starts empty, and one entry row is added so
        // that index 0 in the answer names an existing row.
        Store.reset();
        View view = View.open("im_invcountbill", null);
        view.getModel().createNewEntryRow("billentry");
        InvCountBillEditPlugin plugin = new InvCountBillEditPlugin();
        plugin.setView(view);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, "MaterialLifeDate", MessageBoxResult.Yes);
        // Only the expiry date breaks the year-month-day form that the produce date uses.
        e.setCustomVaule("[{\"index\":0,\"newExpiryDate\":\"31.01.2026\",\"newProduceDate\":\"2026-01-01\"}]");
        KDBizException error = assertThrows(KDBizException.class, () -> plugin.confirmCallBack(e));
        assertEquals("日期转换错误，请联系管理员。", error.getMessage());
    }
}
