// Stand-in for the host platform: a bill row in the link tracker: entry table id, bill id and entry row id.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {

    private final Long tableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long tableId, Long billId, Long entryId) {
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFRowId && Objects.equals(tableId, ((BFRowId) o).tableId)
                && Objects.equals(billId, ((BFRowId) o).billId) && Objects.equals(entryId, ((BFRowId) o).entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, billId, entryId);
    }
}
