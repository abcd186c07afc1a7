/*
 * Runs the close-date upgrade in CloseAcctHelper only if a distributed lock with the given id can
 * be taken without waiting, and always unlocks afterwards; otherwise the run does nothing.
 */
package kd.scmc.im.formplugin.acc.close;

import kd.bos.dlock.DLock;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;

/**
 *  包装DLock锁对象的线程
 */
class CloseAcctLockTask implements Runnable {
    private final DLock lock;

    public CloseAcctLockTask(String lockId) {
        this.lock = DLock.create(lockId);
    }

    @Override
    public void run() {
         if (lock.tryLock()) {
            try {
                CloseAcctHelper.upgradleCloseDate();
            } finally {
                lock.unlock();
            }
        }
    }

}
