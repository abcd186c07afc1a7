// Stand-in for another module's service (purchase, pm): defaults of purchase requisitions.
package kd.bos.stub.biz;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurApplyService {

    private PurApplyService() {
    }

    /** A copy of each requisition with its org and that org's base currency (bos_org.basecurrency) as currency. */
    public static List<DynamicObject> batchSetPRDefValue(List<DynamicObject> bills) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("pm_purapplybill");
            DynamicObject org = bill.getDynamicObject("org");
            copy.set("org", org);
            copy.set("currency", org == null ? null : org.get("basecurrency"));
            result.add(copy);
        }
        return result;
    }
}
