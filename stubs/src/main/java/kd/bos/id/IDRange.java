// Stand-in for the host platform: the ids of one day, from the first to the last.
package kd.bos.id;

public class IDRange {

    private final long minId;
    private final long maxId;

    public IDRange(long minId, long maxId) {
        this.minId = minId;
        this.maxId = maxId;
    }

    public long getMinId() {
        return minId;
    }

    public long getMaxId() {
        return maxId;
    }
}
