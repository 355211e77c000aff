// Stand-in for the platform's error of an operation on one bill.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String title;
    private final String message;
    private final String level;
    private int dataEntityIndex = -1;

    public OperateErrorInfo(Object pkValue, String title, String message, String level) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLevel() {
        return level;
    }

    /** the place in the operation's batch of the bill this is about */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public OperateErrorInfo setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
        return this;
    }
}
