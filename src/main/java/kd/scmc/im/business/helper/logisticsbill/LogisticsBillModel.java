package kd.scmc.im.business.helper.logisticsbill;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Logistics tracking of bills: a bill with a head field logisticsbill is matched with the open logistics bill
 * (im_logisticsbill: org, customer, billstatus) of its org and customer.
 */
public class LogisticsBillModel {

    private static final LogisticsBillModel INSTANCE = new LogisticsBillModel();

    private LogisticsBillModel() {
    }

    public static LogisticsBillModel getInstance() {
        return INSTANCE;
    }

    /** The fields whose change re-runs matching; empty for forms without logistics tracking. */
    public Set<Object> getKeySet(String formId) {
        if (EntityMetadataCache.getDataEntityType(formId).findProperty("logisticsbill") == null) {
            return Collections.emptySet();
        }
        return new LinkedHashSet<>(Arrays.asList("org", "customer"));
    }

    public void matchLogisticsBill(IDataModel model) {
        String formId = model.getDataEntityType().getName();
        if (!getKeySet(formId).isEmpty()) {
            match(model.getDataEntity());
        }
    }

    public void matchLogisticsBill(String formId, List<DynamicObject> bills) {
        if (!getKeySet(formId).isEmpty()) {
            bills.forEach(this::match);
        }
    }

    private void match(DynamicObject bill) {
        DynamicObject found = QueryServiceHelper.queryOne("im_logisticsbill", "id", new QFilter("org", "=", bill.get("org_id"))
                .and("customer", "=", bill.get("customer_id")).and("billstatus", "<>", "C").toArray());
        bill.set("logisticsbill", found == null ? null : found.get("id"));
    }
}
