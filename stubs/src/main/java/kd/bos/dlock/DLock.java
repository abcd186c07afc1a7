// Stand-in for the host platform: a named lock shared by every run in this process; tryLock fails while another holder has it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HELD = new HashMap<>();

    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        synchronized (HELD) {
            DLock holder = HELD.get(name);
            if (holder != null && holder != this) {
                return false;
            }
            HELD.put(name, this);
            return true;
        }
    }

    /** Waits until the lock is free, then holds it. */
    public void lock() {
        while (!tryLock()) {
            Thread.onSpinWait();
        }
    }

    public void unlock() {
        synchronized (HELD) {
            HELD.remove(name, this);
        }
    }

    @Override
    public void close() {
        unlock();
    }

    /** Stand-in only: frees every lock, so each script starts with none held. */
    public static void reset() {
        synchronized (HELD) {
            HELD.clear();
        }
    }
}
