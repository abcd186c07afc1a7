package kd.scmc.im.business.helper;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.InvAccConst;

/**
 * Queries of the inventory accounts.
 */
public class InvaccDataSetHelper {

    private InvaccDataSetHelper() {
    }

    /** The available base quantity of the balance by org and material master (summed), of the rows passing the filter (may be null). */
    public static DataSet queryInvAccs(QFilter filter) {
        DataSet rows = QueryServiceHelper.queryDataSet(InvaccDataSetHelper.class.getName(), InvAccConst.getBalTb(),
                "org, material, avbbaseqty", filter == null ? null : filter.toArray(), null);
        return rows.groupBy(new String[]{"org", "material"}).sum("avbbaseqty").finish();
    }
}
