package kd.scm.common.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Exception texts for logs and messages.
 */
public class ExceptionUtil {
    /** the exception's stack trace as text, causes included */
    public static String getStackTrace(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }
}
