package com.ralnonia.custservice.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间格式转换
 */
public class DateUtil {

    /**
     * 日期转换
     *
     * @param date    yyyyMMdd 格式的日期
     * @param pattern 输出格式，如 yyyy-MM-dd
     */
    public static String getDateToString(String date, String pattern) throws ParseException {
        return format(date, "yyyyMMdd", pattern);
    }

    /**
     * 时间转换
     *
     * @param time    HHmmss 格式的时间
     * @param pattern 输出格式，如 HH:mm:ss
     */
    public static String getTimeToString(String time, String pattern) throws ParseException {
        return format(time, "HHmmss", pattern);
    }

    private static String format(String text, String inPattern, String outPattern) throws ParseException {
        if (text == null || text.length() != inPattern.length()) {
            throw new ParseException("格式应为" + inPattern + "：" + text, 0);
        }
        SimpleDateFormat in = new SimpleDateFormat(inPattern, Locale.CHINA);
        in.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = in.parse(text, pos);
        if (d == null || pos.getIndex() != text.length()) {
            throw new ParseException("格式应为" + inPattern + "：" + text, Math.max(pos.getErrorIndex(), 0));
        }
        SimpleDateFormat out = new SimpleDateFormat(outPattern, Locale.CHINA);
        out.setTimeZone(in.getTimeZone());
        return out.format(d);
    }
}
