// Stand-in for the host platform: base-data services: the unit conversion of a material and which base data an org may use.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /**
     * The conversion (bd_measureunitconv: numerator, denominator) from one unit to another, the material's own before
     * a general one; a conversion stored the other way round is answered with numerator and denominator swapped.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        if (srcUnitId != null && srcUnitId.equals(desUnitId)) {
            // A unit converts to itself one to one.
            DynamicObject same = BusinessDataServiceHelper.newDynamicObject("bd_measureunitconv");
            same.set("numerator", 1);
            same.set("denominator", 1);
            return same;
        }
        for (boolean reverse : new boolean[] {false, true}) {
            QFilter f = new QFilter("measureunitid", "=", reverse ? desUnitId : srcUnitId).and("desmuid", "=", reverse ? srcUnitId : desUnitId)
                    .and(new QFilter("material", "=", materialId).or(new QFilter("material", "is null", null)));
            List<DynamicObject> found = Query.find("bd_measureunitconv", f.toArray());
            found.sort((a, b) -> Boolean.compare(a.getLong("material") == 0L, b.getLong("material") == 0L));
            if (!found.isEmpty()) {
                DynamicObject conv = found.get(0);
                if (reverse) {
                    DynamicObject swapped = BusinessDataServiceHelper.newDynamicObject("bd_measureunitconv");
                    swapped.set("numerator", conv.get("denominator"));
                    swapped.set("denominator", conv.get("numerator"));
                    return swapped;
                }
                return conv;
            }
        }
        return null;
    }

    /** The stand-in keeps no use-range cache: its use-range tables are read as they are stored. */
    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
    }

    /** The units the material's quantity may be entered in: the source unit (when asked) and those it converts with. */
    public static List<Long> getAssistMUListResult(Long materialId, Long srcUnitId, String convertType, Boolean includeSelf) {
        List<Long> units = new ArrayList<>();
        if (Boolean.TRUE.equals(includeSelf)) {
            units.add(srcUnitId);
        }
        QFilter f = new QFilter("measureunitid", "=", srcUnitId).or(new QFilter("desmuid", "=", srcUnitId));
        f = new QFilter("material", "=", materialId).or(new QFilter("material", "is null", null)).and(f);
        for (DynamicObject conv : Query.find("bd_measureunitconv", f.toArray())) {
            units.add(conv.getLong("measureunitid") == srcUnitId ? conv.getLong("desmuid") : conv.getLong("measureunitid"));
        }
        return units;
    }

    /** The latest rate (bd_exrate) of the table from one currency to the other effective on the date; null when none. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        DynamicObject rate = exRate(exRateTableId, srcCurrencyId, tgtCurrencyId, date);
        return rate == null ? null : rate.getBigDecimal("excval");
    }

    /** {"exchangeRate": the rate, "quoteType": true when quoted indirectly}; both null when there is no rate. */
    public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long tgtCurrencyId, Long exRateTableId, Date date) {
        DynamicObject rate = exRate(exRateTableId, srcCurrencyId, tgtCurrencyId, date);
        Map<String, Object> map = new HashMap<>(2);
        map.put("exchangeRate", rate == null ? null : rate.getBigDecimal("excval"));
        map.put("quoteType", rate == null ? null : rate.getBoolean("indirect"));
        return map;
    }

    private static DynamicObject exRate(Long tableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        QFilter f = new QFilter("exratetable", "=", tableId).and("cur", "=", srcCurrencyId).and("orgcur", "=", tgtCurrencyId)
                .and("effectdate", "<=", date);
        List<DynamicObject> rates = Query.find("bd_exrate", f.toArray());
        rates.sort((a, b) -> b.getDate("effectdate").compareTo(a.getDate("effectdate")));
        return rates.isEmpty() ? null : rates.get(0);
    }

    /** The base data the org may use: that created by the org, where the entity records a creating org. */
    /** The base data any of the orgs may use (created by one of them, where the entity records a creating org). */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSelf) {
        if (Meta.typeOf(entity).getProperty("createorg") == null) {
            return new QFilter("id", "is not null", null);
        }
        return new QFilter("createorg", "in", orgIds);
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (Meta.typeOf(entity).getProperty("createorg") == null) {
            return new QFilter("id", "is not null", null);
        }
        return new QFilter("createorg", "=", orgId);
    }
}
