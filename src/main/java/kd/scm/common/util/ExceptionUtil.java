package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Exception texts for logs and messages.
 */
public class ExceptionUtil {
    /** the exception's stack trace as text, causes included */
    public static String getStackTrace(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }

    /** 操作的错误或校验信息，一条一行 */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        return infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
