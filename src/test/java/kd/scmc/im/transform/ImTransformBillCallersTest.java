/*
 * Exercises the protected services of the transform bill edit plugin through a nested subclass, on
 * bills that the stub console loads before each test. The subclass only forwards calls with fixed
 * field keys. The tests check the material unit rate, the price and amount recalculation on an
 * entry row, the stock direction codes, the drawn flag kept in the page cache, and the reading and
 * writing of date text.
 */
package kd.scmc.im.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Console;
import kd.bos.stub.View;
import kd.scmc.im.formplugin.ImTransformBillEditPlugin;

/**
 * The transform base form's services that only subclasses call (none of them is in the build yet): TF-29 unit rate,
 * TF-30 price and amount, TF-31 stock direction, drawn flag and dates.
 */
class ImTransformBillCallersTest {

    /** A subclass as the assembly and disassembly bill forms are: it calls the protected services. */
    static class Caller extends ImTransformBillEditPlugin {
        /**
         * Both forwarders work on entry row 0 with the same price, qty, amount and settlecurrency
         * keys, so they act on the first row of whatever view is set.
         */
        String amountByPrice() {
            return calAmonutByPriceChange(0, -1, "price", "qty", "amount", "settlecurrency");
        }

        String priceByAmount() {
            return calPriceByAmountChange(0, -1, "price", "qty", "amount", "settlecurrency");
        }

        String invFlu(boolean sub) {
            return getInvFlu(sub);
        }

        boolean drawn() {
            return isDraw();
        }

        /**
         * The text goes through parseDate and back through getDateStr; text that parseDate cannot
         * read throws before getDateStr is reached.
         */
        String dateText(String text) {
            return getDateStr(parseDate(text));
        }
    }

    private Caller plugin;

    @BeforeEach
    void load() {
        // Each test gets a fresh load and a new Caller bound to adjust bill 901.
        new Console(Paths.get("src/test/resources/jobs/transform"), new PrintStream(new ByteArrayOutputStream()))
                .run(Collections.singletonList("load ../data/transform.json"));
        plugin = new Caller();
        plugin.setView(View.open("im_adjustbill", 901L));
    }

    @Test
    void unitRateOfMaterial() {
        // From unit 12 to unit 11, material 201 gives 12 at ten decimals. The same unit gives
        // exactly ONE, and material 202 or a null material gives ZERO for the same pair.
        assertEquals(new BigDecimal("12.0000000000"), plugin.getUnitRateConv(201L, 12L, 11L));
        assertEquals(BigDecimal.ONE, plugin.getUnitRateConv(201L, 11L, 11L));
        assertEquals(BigDecimal.ZERO, plugin.getUnitRateConv(202L, 12L, 11L));
        assertEquals(BigDecimal.ZERO, plugin.getUnitRateConv(null, 12L, 11L));
    }

    @Test
    void amountAndPriceFollowEachOther() {
        // The plugin is switched to a new empty other-in bill so that the price, qty and amount
        // fields exist on one entry row.
        View view = View.open("im_otherinbill", null);
        plugin.setView(view);
        view.getModel().createNewEntryRow("billentry");
        view.getModel().beginInit();
        view.getModel().setValue("qty", new BigDecimal("3"), 0);
        view.getModel().setValue("price", new BigDecimal("1.235"), 0);
        // An empty string means success: 3 × 1.235 = 3.705 comes back as 3.71 at two decimals, so
        // the half is rounded up (half-even would give 3.70).
        assertEquals("", plugin.amountByPrice());
        assertEquals(new BigDecimal("3.71"), view.getModel().getValue("amount", 0));
        view.getModel().setValue("amount", new BigDecimal("10"), 0);
        // With amount 10 and qty 3, the price is 10 / 3, kept to ten decimals.
        plugin.priceByAmount();
        assertEquals(new BigDecimal("3.3333333333"), view.getModel().getValue("price", 0));
        view.getModel().setValue("price", new BigDecimal("9999999999999"), 0);
        // A 13-digit price times qty 3 gives an amount that the method refuses with a business
        // error rather than a returned message.
        assertThrows(KDBizException.class, plugin::amountByPrice);
        view.getModel().setValue("qty", BigDecimal.ZERO, 0);
        // A zero quantity returns the message text instead of throwing.
        assertEquals("数量不能为空或为0。", plugin.amountByPrice());
    }

    @Test
    void directionDrawnFlagAndDates() {
        // Without the flag the direction code is "2", with it "1".
        assertEquals("2", plugin.invFlu(false));
        assertEquals("1", plugin.invFlu(true));
        assertFalse(plugin.drawn());
        // drawn() leaves its answer in the page cache as the text "Boolean.FALSE" under
        // IM_BILL_ISDRAW.
        assertEquals("Boolean.FALSE", plugin.getPageCache().get("IM_BILL_ISDRAW"));
        assertEquals("2026-03-05", plugin.dateText("2026-03-05"));
        // Day-first text such as "5.3.2026" is refused, and the message quotes the field name.
        KDBizException error = assertThrows(KDBizException.class, () -> plugin.dateText("5.3.2026"));
        assertEquals("“日期”转换错误，请联系管理员。", error.getMessage());
    }
}
