/*
 * Looks up the im_invquerycfg rows whose bill form, entry key and operation key all equal the
 * given values, read through the platform's cache.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Inventory query configurations of matching-rule outbound (im_invquerycfg: billform, entrykey, opkey).
 */
public class MatchingRuleOutHandler {

    private MatchingRuleOutHandler() {
    }

    /**
     * Callers get the service's map of loaded rows. A combination with no configuration gives no
     * rows.
     */
    public static Map<Object, DynamicObject> getInvQueryCfgs(String formId, String entryKey, String opKey) {
        return BusinessDataServiceHelper.loadFromCache("im_invquerycfg",
                new QFilter("billform", "=", formId).and("entrykey", "=", entryKey).and("opkey", "=", opKey).toArray());
    }
}
