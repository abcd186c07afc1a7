package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Accounting currency of an org.
 */
public class CurrencyHelper {

    private CurrencyHelper() {
    }

    /** {"baseCurrencyID": the org's base currency, "exchangeRateTableID": its exchange-rate table}; null when the org has no base currency. */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org == null || org.getLong("basecurrency") == 0L) {
            return null;
        }
        Map<String, Long> table = new HashMap<>(2);
        table.put("baseCurrencyID", org.getLong("basecurrency"));
        table.put("exchangeRateTableID", org.getLong("exratetable"));
        return table;
    }
}
