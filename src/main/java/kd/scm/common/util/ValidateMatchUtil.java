/*
 * Checks text against fixed-line telephone and e-mail patterns; null never matches.
 */
package kd.scm.common.util;

import java.util.regex.Pattern;

/**
 * 格式校验：固定电话、邮箱
 */
public class ValidateMatchUtil {
    /**
     * Matches e.g. 010-12345678 and 12345678-123; the number itself must not start with 0.
     */
    private static final Pattern TEL = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /** 固定电话：可带区号（0 开头 3～4 位）与分机号 */
    public static boolean isTel(String text) {
        return text != null && TEL.matcher(text).matches();
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }
}
