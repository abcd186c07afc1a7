// Stand-in for the maker's tax extension: the trading tax code of bill rows is recomputed by the tax service; the
// stand-in has no tax service and tells which rows it was asked for.
package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.Arrays;

import kd.bos.ext.scmc.taxc.TaxCalcEnum;
import kd.bos.form.IFormView;
import kd.bos.stub.Console;

public class TradingTaxViewHelper {

    private TradingTaxViewHelper() {
    }

    public static void invokeCalcTaxCodeThread(IFormView view, int[] rows, TaxCalcEnum mode, Object extra) {
        Console.note("tax code recalculation of rows " + Arrays.toString(rows) + " by " + mode);
    }
}
