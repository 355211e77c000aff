// Stand-in for the platform's configuration-client string helpers: hands on to commons-lang3.
package kd.bos.config.client.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
