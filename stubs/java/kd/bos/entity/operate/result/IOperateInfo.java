// Stand-in for the platform's message of an operation: an error or a validation message on one bill.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getTitle();

    String getMessage();

    String getLevel();
}
