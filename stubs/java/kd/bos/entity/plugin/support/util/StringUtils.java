// Stand-in for the platform's string helpers (kd.bos.entity.plugin.support.util): hands on to commons-lang3.
package kd.bos.entity.plugin.support.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
