// Stand-in for the platform's kd.bos.util string helpers: hands on to commons-lang3.
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
