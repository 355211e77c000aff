// Stand-in for the platform's validation message: an error or warning on one bill of an operation, by its place
// in the batch.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo(String entryKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode, String title, String message, ErrorLevel level) {
        super(pkValue, title, message, level.name());
        setDataEntityIndex(dataEntityIndex);
    }
}
