package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Parameters set on a bill type.
 */
public class BillTypeParameterHelper {

    private BillTypeParameterHelper() {
    }

    /** The parameter record of that bill type of the entity; null when none. */
    public static DynamicObject getBillTypeParameter(String entity, Long billTypeId) {
        QFilter filter = new QFilter("billformid", "=", entity).and("billtypeid", "=", billTypeId);
        return BusinessDataServiceHelper.loadSingle("bos_billtypeparameter", filter.toArray());
    }
}
