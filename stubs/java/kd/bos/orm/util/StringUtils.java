// Stand-in for the platform's string helpers (kd.bos.orm.util): hands on to commons-lang3.
package kd.bos.orm.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
