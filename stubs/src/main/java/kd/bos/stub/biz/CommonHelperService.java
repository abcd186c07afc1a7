// Stand-in for another module's service (master data, msbd): the invoice business type of each invoice category
// (bd_invoicebiztype.invoicecategory), for an application.
package kd.bos.stub.biz;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class CommonHelperService {

    private CommonHelperService() {
    }

    public static Map<Long, DynamicObject> getInvoiceBizTypes(List<Long> invoiceCategoryIds, String appNumber) {
        Map<Long, DynamicObject> types = new HashMap<>();
        for (DynamicObject type : Query.find("bd_invoicebiztype", new QFilter("invoicecategory", "in", invoiceCategoryIds).toArray())) {
            types.putIfAbsent(type.getLong("invoicecategory"), type);
        }
        return types;
    }

    /** The invoice business type of one invoice category; null when it has none. */
    public static DynamicObject getInvoiceBizType(Long invoiceCategoryId, String appNumber) {
        return getInvoiceBizTypes(java.util.Collections.singletonList(invoiceCategoryId), appNumber).get(invoiceCategoryId);
    }
}
