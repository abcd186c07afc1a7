// Stand-in for the host platform: the source and target entries whose rows a convert rule links.
package kd.bos.entity.botp;

public class LinkEntityPolicy {

    private final String sourceEntryKey;
    private final String targetEntryKey;

    public LinkEntityPolicy(String sourceEntryKey, String targetEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
        this.targetEntryKey = targetEntryKey;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }
}
