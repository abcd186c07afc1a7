package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Exchange rates of a bill's settle currency to its base currency.
 */
public class ExchangeRateHelper {

    private ExchangeRateHelper() {
    }

    /**
     * {"quoteType": true when quoted indirectly, "exchangeRate": the rate} from the settle currency to the base
     * currency in the table on the date (1, direct, when the two are one currency); null without a currency, a
     * table or a date, or when the table has no rate.
     */
    public static Map<String, Object> getExRateMap(Object currency, Object settleCurrency, Object exRateTable, Date date) {
        if (!(currency instanceof DynamicObject) || !(settleCurrency instanceof DynamicObject) || date == null) {
            return null;
        }
        Long currencyId = ((DynamicObject) currency).getLong("id");
        Long settleCurrencyId = ((DynamicObject) settleCurrency).getLong("id");
        if (currencyId.equals(settleCurrencyId)) {
            Map<String, Object> same = new HashMap<>(2);
            same.put("quoteType", Boolean.FALSE);
            same.put("exchangeRate", BigDecimal.ONE);
            return same;
        }
        if (!(exRateTable instanceof DynamicObject)) {
            return null;
        }
        Map<String, Object> map = BaseDataServiceHelper.getExchangeRateMap(settleCurrencyId, currencyId, ((DynamicObject) exRateTable).getLong("id"), date);
        return map.get("exchangeRate") == null ? null : map;
    }
}
