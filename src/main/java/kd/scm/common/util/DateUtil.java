/*
 * Parses text with a new SimpleDateFormat per call and reports a parse failure as a KDBizException
 * that quotes the text.
 */
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 日期工具
 */
public class DateUtil {
    public static Date string2date(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new KDBizException("日期格式不正确：" + text);
        }
    }
}
