package kd.scmc.im.billcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.stub.Console;
import kd.bos.stub.View;
import kd.scmc.im.formplugin.ImBillEditPlugin;

/**
 * The base form's helpers that only subclasses call (no subclass is in the build yet) and the refusal of a date
 * the near-expiry confirmation cannot read, and the repeated unaudit after a wipe-quantity warning (raised by no
 * form in the build): BC-9, BC-14, BC-29, BC-31, BC-34.
 */
class ImBillEditPluginCallersTest {

    /** A subclass as the inbound and outbound bill forms are: it calls the protected helpers. */
    static class Caller extends ImBillEditPlugin {
        void amountByPrice(int row) {
            calAmonutByPriceChange(row, "price", "qty", "amount", "settlecurrency");
        }

        void priceByAmount(int row) {
            calPriceByAmountChange(row, "price", "qty", "amount", "settlecurrency");
        }

        boolean drawn(int row) {
            return isPushOrDraw(row);
        }

        Long company(Long orgId) {
            return getCompanyByOrg(orgId);
        }

        void clear() {
            clearWarehouse("warehouse", "location");
        }

        void warehouseChanged(ChangeData change) {
            changeOutWarehouse(new ChangeData[] {change}, "location");
        }
    }

    private View view;
    private Caller plugin;

    @BeforeEach
    void open() {
        new Console(Paths.get("src/test/resources/jobs/billcore"), new PrintStream(new ByteArrayOutputStream()))
                .run(Collections.singletonList("load ../data/billcore-edit.json"));
        view = View.open("im_otherinbill", 203L);
        plugin = new Caller();
        plugin.setView(view);
    }

    @Test
    void amountAndPriceFollowEachOther() {
        view.getModel().setValue("qty", new BigDecimal("3"), 0);
        view.getModel().setValue("price", new BigDecimal("2.345"), 0);
        plugin.amountByPrice(0);
        assertEquals(new BigDecimal("7.04"), view.getModel().getValue("amount", 0));
        view.getModel().setValue("amount", new BigDecimal("10"), 0);
        plugin.priceByAmount(0);
        assertEquals(new BigDecimal("3.3333333333"), view.getModel().getValue("price", 0));
        // im_otherinbill's own plug-in checks a typed price at once: the value goes in silently, for the base check alone.
        view.getModel().beginInit();
        view.getModel().setValue("price", new BigDecimal("9999999999999"), 0);
        view.getModel().endInit();
        KDBizException error = assertThrows(KDBizException.class, () -> plugin.amountByPrice(0));
        assertEquals("金额超出了允许的最大值。", error.getMessage());
        view.getModel().setValue("qty", BigDecimal.ZERO, 0);
        view.takeOutput();
        plugin.amountByPrice(0);
        assertTrue(view.takeOutput().contains("tip: 数量不能为空或为0。"));
    }

    @Test
    void drawnRowsAndCompanyOfOrg() {
        assertTrue(plugin.drawn(0));
        view.getModel().setValue("srcbillid", 0L, 0);
        assertFalse(plugin.drawn(0));
        assertEquals(Long.valueOf(1L), plugin.company(2L));
        assertEquals("1", view.getPageCache().get("settleOrgIdcache_2"));
        assertEquals(null, plugin.company(3L));
        assertEquals("empty", view.getPageCache().get("settleOrgIdcache_3"));
    }

    @Test
    void warehousesClearedAndLocationsLocked() {
        view.getModel().setValue("warehouse", 52L, 0);
        view.getModel().setValue("location", 53L, 0);
        plugin.warehouseChanged(new ChangeData(0, null, 51L, view.getModel().getValue("warehouse", 0)));
        assertEquals(null, view.getModel().getValue("location", 0));
        assertTrue(view.states().contains("location[0]: enable=false"));
        plugin.clear();
        assertEquals("W2", ((DynamicObject) view.getModel().getValue("warehouse", 0)).getString("number"));
        View both = View.open("im_otherinbill", 202L);
        plugin.setView(both);
        both.getModel().setValue("warehouse", 51L, 0);
        plugin.clear();
        assertEquals(null, both.getModel().getValue("warehouse", 0));
    }

    @Test
    void unreadableLifeDateIsRefused() {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, "MaterialLifeDate", MessageBoxResult.Yes);
        e.setCustomVaule("[{\"index\":0,\"newExpiryDate\":\"31.01.2026\",\"newProduceDate\":\"2026-01-01\"}]");
        KDBizException error = assertThrows(KDBizException.class, () -> plugin.confirmCallBack(e));
        assertEquals("日期转换错误，请联系管理员。", error.getMessage());
    }

    @Test
    void unauditIsRepeatedAfterTheWarning() {
        view.takeOutput();
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "checkWipeQty", MessageBoxResult.Yes));
        assertTrue(view.takeOutput().contains("op unaudit options: {afterconfirm=true}"));
    }
}
