// Stand-in for the host platform: a link between a target row and the source row it came from.
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
