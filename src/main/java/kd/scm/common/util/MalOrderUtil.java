/*
 * Reads mall order parameters by name through MalOrderParamUtil, returning the trimmed string
 * value, or an empty string when the parameter is unset.
 */
package kd.scm.common.util;

/**
 * 商城订单参数
 */
public class MalOrderUtil {

    /** 审核时确认京东订单：参数 confirmorder，"1" 为确认 */
    public static String confirmOrder() {
        return MalOrderParamUtil.getParamValue("confirmorder");
    }

    /** 生成ERP单据：参数 generateerpbill，"1" 为生成 */
    public static String getGenerateErpBill() {
        return MalOrderParamUtil.getParamValue("generateerpbill");
    }

    public static boolean getDefaultMalVersion() {
        return MalOrderParamUtil.getDefaultMalVersion();
    }
}
