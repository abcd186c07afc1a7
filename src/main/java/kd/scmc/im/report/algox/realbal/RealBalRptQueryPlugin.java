/*
 * Builds the real-time balance report's data set from the filter panel. It always adds a nonzero
 * base-quantity condition, then adds the selected inventory orgs, a material number range or a
 * material id set, and any filter left in RealBalRptParam. All of these go together to one query
 * on im_inv_realbalance, ordered by id.
 */
package kd.scmc.im.report.algox.realbal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 即时库存报表（im_real_bal_rpt）取数插件：按库存组织、物料范围及 RealBalRptParam 的附加过滤查询有库存的即时库存余额。
 */
public class RealBalRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final String FIELDS = "id, org.number org, material.number material, warehouse.number warehouse,"
            + " location.number location, lotnum, auxpty, producedate, expirydate, baseunit.number baseunit, baseqty, qty, qty2nd";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        FilterInfo filter = queryParam.getFilter();
        List<QFilter> filters = new ArrayList<>();
        // Zero base quantities are always excluded; negative balances still appear.
        filters.add(new QFilter("baseqty", "<>", 0));
        Set<Object> orgIds = ids(filter.getValue("invorg"));
        if (!orgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        Object materialFrom = filter.getValue("materialfrom");
        // A multi-select from-field holding exactly one item becomes that item's base data object
        // and acts as a range start by number. With two or more items it stays a collection and is
        // used as an id set instead.
        if (materialFrom instanceof Collection && ((Collection<?>) materialFrom).size() == 1) {
            materialFrom = ((DynamicObject) ((Collection<?>) materialFrom).iterator().next()).getDynamicObject("fbasedataid");
        }
        Object materialTo = filter.getValue("materialto");
        if (materialFrom instanceof DynamicObject) {
            // Range bounds compare material numbers as text. With from M002 and to M010, a number
            // such as M0025 also falls inside the range.
            filters.add(new QFilter("material.number", ">=", ((DynamicObject) materialFrom).getString("number")));
        }
        if (materialTo instanceof DynamicObject) {
            filters.add(new QFilter("material.number", "<=", ((DynamicObject) materialTo).getString("number")));
        }
        // Ids from collection-valued from and to fields merge into one in-list. A from-field
        // already turned into a single object adds nothing here.
        Set<Object> materialIds = ids(materialFrom instanceof Collection ? materialFrom : null);
        materialIds.addAll(ids(materialTo instanceof Collection ? materialTo : null));
        if (!materialIds.isEmpty()) {
            filters.add(new QFilter("material", "in", materialIds));
        }
        // Either the parameter or its filter may be missing, so both are checked before the filter
        // is added.
        RealBalRptParam param = (RealBalRptParam) queryParam.getCustomParam().get(RealBalRptParam.class.getName());
        if (param != null && param.getMaterialFs() != null) {
            filters.add(param.getMaterialFs());
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), "im_inv_realbalance", FIELDS, filters.toArray(new QFilter[0]), "id");
    }

    private static Set<Object> ids(Object value) {
        // Insertion order is kept and duplicate ids collapse; any other value, including null,
        // gives an empty set.
        Set<Object> ids = new LinkedHashSet<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                ids.add(((DynamicObject) o).getPkValue());
            }
        } else if (value instanceof DynamicObject) {
            ids.add(((DynamicObject) value).getPkValue());
        }
        return ids;
    }
}
