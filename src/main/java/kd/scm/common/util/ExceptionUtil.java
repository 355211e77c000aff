package kd.scm.common.util;

import java.util.List;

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

    /** 操作的各条错误、校验信息，逐条换行 */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringBuilder text = new StringBuilder();
        infos.forEach(info -> text.append(info.getMessage()).append('\n'));
        return text.toString();
    }
}
