package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Lot settings.
 */
public class LotMainFileHelper {

    private LotMainFileHelper() {
    }

    /** The range in which lot numbers must be unique (1 to 4), parameter "unqctrl" of the application; 1 when unset. */
    public static int getUnqctrl() {
        DynamicObject param = QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "paramvalue",
                new QFilter("number", "=", "unqctrl").toArray());
        return param == null || param.getString("paramvalue").trim().isEmpty() ? 1 : Integer.parseInt(param.getString("paramvalue").trim());
    }
}
