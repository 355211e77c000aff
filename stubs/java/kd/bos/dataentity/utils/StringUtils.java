// Stand-in for the platform's string helpers: hands on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
    /** a value that is not null and whose text is not blank */
    public static boolean isNotBlank(Object value) {
        return value != null && isNotBlank(value.toString());
    }

    /** a mainland mobile number: 11 digits from 13 to 19, optionally after +86 */
    public static boolean isPhoneNumberValid(String phone) {
        return phone != null && phone.matches("^(\\+86)?1[3-9]\\d{9}$");
    }
}
