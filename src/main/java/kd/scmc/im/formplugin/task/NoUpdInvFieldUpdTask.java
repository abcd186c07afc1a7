/*
 * Copies each transfer bill entry's fnoupdateinvfields value into a second column as a scheduled
 * job: direct transfer entries get it in finnoupdateinvfields, and transfer-in entries get it in
 * foutnoupdateinvfields. execute reads the bill id limits stored under two keys in im_invdbparam.
 * It hands each limit to setNoUpdInvFieldByBill with that key's entry table name. That method
 * counts the matching entries and finds their entry id range, then updates the range in slices
 * from the top down, each slice in a new transaction.
 */
package kd.scmc.im.formplugin.task;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 不允许修改的库存字段同步任务
 */
public class NoUpdInvFieldUpdTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String algoKey = this.getClass().getName();
        kd.bos.db.DBRoute scmRoute = new kd.bos.db.DBRoute("scm");

        // Only rows for the two keys are read, and a key with no row means its entry table is not
        // processed.
        try (DataSet invDbData = QueryServiceHelper.queryDataSet(algoKey, "im_invdbparam", "key,value",
                new QFilter("key", "in", new String[]{"nupd_im_transdirbill", "nupd_im_transinbill"}).toArray(), null)) {
        for (Row row : invDbData) {
            String key = row.getString("key");
            String value = row.getString("value");
            // 直接调拨单
            if ("nupd_im_transdirbill".equals(key)) {
                setNoUpdInvFieldByBill(scmRoute, algoKey, "t_im_transdirbillentry", value);
                continue;
            }
            // 调入单
            if ("nupd_im_transinbill".equals(key)) {
                setNoUpdInvFieldByBill(scmRoute, algoKey, "t_im_transinbillentry", value);
            }
        }
        }
    }

    /**
     * 设置不允许修改的库存字段
     *
     * @param scmRoute      scm数据库路由
     * @param algoKey       数据集的KEY
     * @param billEntryName 单据分录表的名称
     * @param value         需处理的单据id上限
     */
    private void setNoUpdInvFieldByBill(kd.bos.db.DBRoute scmRoute, String algoKey, String billEntryName, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        int batchSize = 10000;
        // value must be a decimal integer, otherwise Long.valueOf throws NumberFormatException and
        // the job stops.
        Long maxBillId = Long.valueOf(value);

        StringBuilder billSelSqlSb = new StringBuilder("select COUNT(1) count,max(fentryid) maxeid,min(fentryid) mineid from ");
        billSelSqlSb.append(billEntryName).append(" where  fid <= ").append(maxBillId).append(" and fnoupdateinvfields <> ' ' ;");
        int count = 0;
        Long maxEid = 0L, minEid = 0L;
        try (DataSet entryCountData = DB.queryDataSet(algoKey, scmRoute, billSelSqlSb.toString())) {
        while (entryCountData.hasNext()) {
            Row row = entryCountData.next();
            count = row.getInteger("count");
            maxEid = row.getLong("maxeid");
            minEid = row.getLong("mineid");
        }
        }
        // 需要更新的单据分录行数为0，跳出
        if (count == 0) {
            return;
        }

        // 分录SQL语句
        StringBuilder billUpdSqlSb = new StringBuilder();
        if ("t_im_transdirbillentry".equals(billEntryName)) {
            // 直接调拨单分录
            billUpdSqlSb = new StringBuilder("update t_im_transdirbillentry set finnoupdateinvfields = " +
                    "fnoupdateinvfields where fentryid >= ? and fentryid <= ? and fnoupdateinvfields <> ' ';");
        } else if ("t_im_transinbillentry".equals(billEntryName)) {
            // 调入单分录
            billUpdSqlSb = new StringBuilder("update t_im_transinbillentry set foutnoupdateinvfields = " +
                    "fnoupdateinvfields where fentryid >= ? and fentryid <= ? and fnoupdateinvfields <> ' ' ;");
        }
        final String billUpdSql = billUpdSqlSb.toString();
        // batchCount is count / 10000 + 1, so 25000 entries give 3 batches and 9999 give 1. addEId
        // splits the id span evenly: ids 1000..31000 over 3 batches give a step of 10000.
        int batchCount = count / batchSize + 1;
        Long addEId = (maxEid - minEid) / batchCount;

        // 根据分录ID分批处理
        Long updMaxEid = maxEid;
        // Slices walk downward, so the example above gives 21000..31000, then 11000..21000, then
        // minEid..11000. The last slice is pinned to minEid so integer division never leaves the
        // lowest ids out. Both bounds are inclusive, so a boundary id falls in two slices and gets
        // the same value written twice.
        for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
            Long updMinEid = updMaxEid - addEId;
            if (batchIndex == batchCount - 1) {
                updMinEid = minEid;
            }
            try (
                    TXHandle tx = TX.requiresNew(this.getClass().getName())) {

                DB.execute(scmRoute, billUpdSql, new Object[]{updMinEid, updMaxEid});
            }
            updMaxEid = updMinEid;
        }
    }
}
