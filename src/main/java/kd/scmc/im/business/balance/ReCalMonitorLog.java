/*
 * Static-only wrapper that writes errors raised during balance recalculations to this class's
 * platform logger.
 */
package kd.scmc.im.business.balance;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The log of the balance recalculations.
 */
public class ReCalMonitorLog {

    private static final Log LOG = LogFactory.getLog(ReCalMonitorLog.class);

    private ReCalMonitorLog() {
    }

    public static void error(Throwable e) {
        LOG.error(e);
    }
}
