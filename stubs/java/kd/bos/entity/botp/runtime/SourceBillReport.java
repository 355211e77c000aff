// Stand-in for the platform's push report of one source bill: converted or not, and the messages of its rows
// that were left out.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final Map<Object, String> leftOutRows = new LinkedHashMap<>();
    private boolean success;

    public SourceBillReport(Object billId, String billNo) {
        this.billId = billId;
        this.billNo = billNo;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    /** true where at least one row of the bill was converted */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** entry id (the bill id for a bill without entry rows) to the message of the filter it failed */
    public Map<Object, String> getLeftOutRows() {
        return leftOutRows;
    }

    public String getFailMessage() {
        return String.join("；", leftOutRows.values().stream().distinct().toList());
    }
}
