/*
 * Runs in the background and mirrors the progress of a balance inventory computation log into the
 * task's progress feedback. It reads the log id, the log number and an optional workbench log id
 * from the task parameters. It re-reads the log's status and process rate on each pass. Status A
 * reports a clamped progress, B updates the workbench log step and ends the task, and C or D raise
 * a business exception that ends it with an error.
 */
package kd.scmc.im.formplugin.balanceinv.workbenches.progress;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.BalanceInvWorkbenchLogConstant;
import kd.scmc.im.formplugin.balanceinv.workbenches.BalanceInvWorkbenchLog;

/**
 * Balance inventory execution background task.
 */
public class BalanceInvExecBackgroundTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BalanceInvExecBackgroundTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // logId selects the log record. logNum is used only in messages and in the workbench log
        // update.
        Object logId = map.get("balanceInvLogId");
        Object logNum = map.get("balanceInvLogNum");
        // Polls the log every five seconds. The loop returns on status B or when the task thread
        // is interrupted. It leaves otherwise only by exception.
        while (true) {
            try {
                // The sleep comes before each query, so the first progress report appears about
                // five seconds after start.
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                logger.error(e);
                Thread.currentThread().interrupt();
                return;
            }
            DynamicObject execLog = QueryServiceHelper.queryOne("im_balanceinv_log",
                    "status,processrate", new QFilter("id", "=", logId).toArray());
            // If the log record is missing, the task fails with a message naming the log number.
            if (execLog == null) {
                throw new KDBizException(
                        ResManager.loadKDString("未查询到编码为“{0}”的运算日志。",
                                "IM-D-153505", "scmc-im-formplugin", new Object[] { logNum }));
            }
            String status = execLog.getString("status");
            int progress = execLog.getInt("processrate");
            switch (status) {
                case "A":
                    // While running, progress is held in the range 0 to 99, so 100 appears only on
                    // completion. For example, a stored 100 is reported as 99 and a stored -5 as
                    // 0.
                    if (progress >= 100) {
                        progress = 99;
                    } else if (progress < 0) {
                        progress = 0;
                    }
                    feedbackProgress(progress);
                    break;
                case "B":
                    Object benchLog = map.get("benchLogId");
                    if (benchLog != null) {
                        // The workbench log id may arrive as a Long or as text. For example, "123"
                        // becomes 123L.
                        Long benchLogId = benchLog instanceof Long
                                ? (Long) benchLog
                                : Long.parseLong(benchLog.toString());
                        BalanceInvWorkbenchLog.updateLogStatus(benchLogId, logNum.toString(),
                                BalanceInvWorkbenchLogConstant.STEP_RESULT_VIEW);
                    }
                    // On completion the stored rate is reported unclamped before the loop exits.
                    feedbackProgress(progress);
                    return;
                case "C":
                    // C means abnormal termination and D means manual termination. Both end the
                    // task with a localized business exception.
                    String desc = ResManager.loadKDString("异常终止", "IM-D-471121",
                            "scmc-im-formplugin", new Object[0]);
                    throw new KDBizException(desc);
                case "D":
                    String desc1 = ResManager.loadKDString("手工终止", "IM-D-423062",
                            "scmc-im-formplugin", new Object[0]);
                    throw new KDBizException(desc1);
                // Any other status reports nothing and waits for the next poll.
                default:
                    break;
            }
        }
    }
}
