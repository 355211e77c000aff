package kd.scm.common.util;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 通用工具
 */
public class CommonUtil {
    /** 操作失败时抛出其错误信息 */
    public static void check(OperationResult result) {
        if (result == null || result.isSuccess()) {
            return;
        }
        StringBuilder message = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            message.append(info.getMessage()).append(System.lineSeparator());
        }
        throw new KDBizException(message.length() == 0 ? result.getMessage() : message.toString().trim());
    }
}
