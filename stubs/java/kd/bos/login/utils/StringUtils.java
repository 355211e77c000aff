// Stand-in for the platform's login string helpers: hands on to commons-lang3.
package kd.bos.login.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
