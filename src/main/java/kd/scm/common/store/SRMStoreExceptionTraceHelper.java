/*
 * Writes one scm_exceptiontrace record for a throwable, holding its message, its stack trace from
 * ExceptionUtil and the current time, and saves it at once.
 */
package kd.scm.common.store;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 异常跟踪：记入异常跟踪表（scm_exceptiontrace）
 */
public class SRMStoreExceptionTraceHelper {

    public static void saveExceptionData(Throwable e) {
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("scm_exceptiontrace");
        // String.valueOf stores the text "null" for an exception without a message.
        trace.set("message", String.valueOf(e.getMessage()));
        trace.set("stacktrace", ExceptionUtil.getStackTrace(e));
        trace.set("tracetime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {trace});
    }
}
