// Stand-in for the platform's id of a linked row: its bill and its entry row.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final long billId;
    private final long entryId;

    public BFRowId(long billId, long entryId) {
        this.billId = billId;
        this.entryId = entryId;
    }

    public long getBillId() {
        return billId;
    }

    public long getEntryId() {
        return entryId;
    }
}
