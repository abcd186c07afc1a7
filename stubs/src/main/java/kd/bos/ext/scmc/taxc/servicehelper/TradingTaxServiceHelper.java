// Stand-in for the maker's tax extension: the tax org of a bill and whether trading-tax tracing is on
// (records of taxc_tracingtax: org, entity, recordentity, enable).
package kd.bos.ext.scmc.taxc.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class TradingTaxServiceHelper {

    private TradingTaxServiceHelper() {
    }

    /** The bill's settle org where it has one, else its inventory org; null without either. */
    public static Object getTaxOrg(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        for (String field : new String[] {"settleorg", "org"}) {
            if (bill.getDataEntityType().getProperty(field) != null && bill.getDynamicObject(field) != null) {
                return bill.getDynamicObject(field).getPkValue();
            }
        }
        return null;
    }

    public static boolean isEnableTracingTax(Object taxOrg, String entityKey, String recordEntity) {
        return taxOrg != null && !Query.find("taxc_tracingtax", new QFilter("org", "=", taxOrg).and("entity", "=", entityKey)
                .and("recordentity", "=", recordEntity).and("enable", "=", true).toArray()).isEmpty();
    }
}
