/*
 * Checks the static quantity conversion helpers of the purchase-order-to-receipt and
 * purchase-return-match plugins on base data that the stub console loads before each test; each
 * assertion converts a quantity of one measure unit of a material into another unit.
 */
package kd.scmc.im.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Console;
import kd.scmc.im.formplugin.botp.PurOrderToReciveConvertPlugin;
import kd.scmc.im.formplugin.botp.PurReturnMatchPushPlugin;

/** BP-20 and BP-22: the public unit conversion helpers that callers outside a push use (no console path). */
class DesQtyConvTest {

    private DynamicObject material;
    private DynamicObject pcs;
    private DynamicObject box;

    @BeforeEach
    void load() {
        // Console output goes to a discarded in-memory stream, and the load runs before the
        // loadSingle calls below that read the records with these ids.
        new Console(Paths.get("src/test/resources/jobs/botp"), new PrintStream(new ByteArrayOutputStream())).run(List.of("load ../data/botp.json"));
        material = BusinessDataServiceHelper.loadSingle(41L, "bd_materialinventoryinfo");
        pcs = BusinessDataServiceHelper.loadSingle(21L, "bd_measureunits");
        box = BusinessDataServiceHelper.loadSingle(22L, "bd_measureunits");
    }

    @Test
    void purOrderToReciveConvertsByRateAndPrecision() {
        // The round trip gives the rate: 2.5 of unit 22 is 30 of unit 21, so 30 / 12 = 2.5,
        // written 2.50 because unit 22 keeps two decimals; assertEquals on BigDecimal compares
        // scale too, so "2.5" would fail.
        assertEquals(new BigDecimal("2.50"), PurOrderToReciveConvertPlugin.getDesQtyConv(material, pcs, new BigDecimal(30), box));
        assertEquals(new BigDecimal("30"), PurOrderToReciveConvertPlugin.getDesQtyConv(material, box, new BigDecimal("2.5"), pcs));
        // Converting into the same unit gives the quantity back, still at scale 0.
        assertEquals(new BigDecimal(7), PurOrderToReciveConvertPlugin.getDesQtyConv(material, pcs, new BigDecimal(7), pcs));
        // A null material gives zero, not the unconverted quantity.
        assertEquals(BigDecimal.ZERO, PurOrderToReciveConvertPlugin.getDesQtyConv(null, pcs, new BigDecimal(7), box));
    }

    @Test
    void purReturnMatchConvertsByRateAndPrecision() {
        assertEquals(new BigDecimal("2.50"), PurReturnMatchPushPlugin.getDesQtyConv(material, pcs, new BigDecimal(30), box));
        // 0.05 × 12 = 0.6, which comes back as 1: unit 21 keeps no decimals here and the 0.6 is
        // rounded upward.
        assertEquals(new BigDecimal("1"), PurReturnMatchPushPlugin.getDesQtyConv(material, box, new BigDecimal("0.05"), pcs));
        // A null target unit also gives zero.
        assertEquals(BigDecimal.ZERO, PurReturnMatchPushPlugin.getDesQtyConv(material, pcs, new BigDecimal(7), null));
    }
}
