package kd.scmc.im.business.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.utils.DateUtils;

/**
 * Inventory close dates of an org (the latest im_closeaccountrecord) and the book date they give a bill.
 */
public class CloseDateHelper {

    private CloseDateHelper() {
    }

    /**
     * The bill's book date: its business date, or the day after the org's close date when the business date is not
     * later (unless parameter INV0004 keeps the book date on the business date).
     */
    public static void initBookDate(String entityId, DynamicObject bill) {
        Date bizTime = bill.getDate("biztime");
        if (bizTime == null) {
            return;
        }
        Date bookDate = bizTime;
        Map<String, Object> close = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004") ? null : getCloseDateMap(entityId, bill);
        if (close != null) {
            Date next = DateUtils.addOneDay((Date) close.get("closeDate"));
            bookDate = bizTime.before(next) ? next : bizTime;
        }
        bill.set("bookdate", bookDate);
    }

    /** {"closeDate": the latest close date of the bill's org}; null when the org was never closed. */
    public static Map<String, Object> getCloseDateMap(String formId, DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("im_transdirbill".equals(formId) ? "outorg" : "org");
        if (org == null) {
            return null;
        }
        List<DynamicObject> records = QueryServiceHelper.query("im_closeaccountrecord", "closedate",
                new QFilter("org", "=", org.getPkValue()).toArray(), "closedate desc");
        if (records.isEmpty()) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("closeDate", records.get(0).getDate("closedate"));
        return map;
    }
}
