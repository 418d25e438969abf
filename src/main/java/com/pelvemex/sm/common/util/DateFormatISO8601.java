/*
 * Formats and parses ISO 8601 timestamps through a set of shared SimpleDateFormat instances.
 * format always writes the full form, with milliseconds and a colon-separated offset. parse picks
 * a pattern from the input length alone and sends inputs that carry an offset through
 * getDateFromFull_ISO, which rewrites the offset into the form the Z pattern reads. setTimezone
 * changes only the full zoned formatter, so it affects format output while the shorter patterns
 * keep the JVM default zone. All methods are static synchronized and share one class lock around
 * the formatters.
 */
package com.pelvemex.sm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class DateFormatISO8601 {

    // CHECKSTYLE:BEGIN
    private static final int ISO_LENGTH                 =                29;
    /**
     * A length of 32 covers six fraction digits, e.g. 2009-11-13T06:26:11.684123-08:00, while 29
     * is the same with three digits.
     */
    private static final int ISO_FULL_LENGTH            =                32;
    private static final int ISO_LENGTH_WITHOUT_TIMEZONE=                23;
    private static final int ISO_LENGTH_TILL_SECONDS    =                19;
    private static final int ISO_LENGTH_TILL_MINUTES    =                16;
    private static final int ISO_LENGTH_TILL_HOURS      =                13;
    private static final int ISO_LENGTH_TILL_DATE       =                10;

                  // CHECKSTYLE:END

    public static SimpleDateFormat ISO8601FORMAT =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    public static SimpleDateFormat ISO8601FORMAT_WITHOUT_TIMEZONE =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    public static SimpleDateFormat ISO8601FORMAT_WITHOUT_TILL_SECONDS =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static SimpleDateFormat ISO8601FORMAT_WITHOUT_TILL_MINUTES =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    public static SimpleDateFormat ISO8601FORMAT_WITHOUT_TILL_HOURS =
                new SimpleDateFormat("yyyy-MM-dd'T'HH");
    public static SimpleDateFormat ISO8601FORMAT_WITHOUT_TILL_DATE =
                new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat TIMESTAMP_AS_SERVICE_GROUP_NAME =
        new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

    public static synchronized void setTimezone(String timeZone)
    {
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        // TimeZone.getTimeZone falls back to GMT for an unknown ID, so the ID comparison ignores
        // unknown names instead of silently switching the formatter to GMT.
        if (tz != null && tz.getID().equalsIgnoreCase(timeZone)) {
             ISO8601FORMAT.setTimeZone(tz);
        }
    }

    public static synchronized String format(Date d) {

        String s = ISO8601FORMAT.format(d);
        // Z writes the offset as -0800; inserting a colon before the last two characters gives
        // -08:00, e.g. 2009-11-13T06:26:11.684-08:00.
        s = s.substring(0, s.length()-2) + ":" + s.substring(s.length()-2);
        return s;
    }

    /**
     * parse
     * Assumes local timezone if timezone not supplied in input string
     */
    public static synchronized Date parse(String s) throws ParseException {

        Date isoFormatDate = null;
        // Null or blank input returns null rather than throwing.
        if(StringUtils.isNotBlank(s)) {
            switch (s.length()) {
                case ISO_LENGTH_TILL_DATE:
                    isoFormatDate = getDateFrom_Input(s, ISO8601FORMAT_WITHOUT_TILL_DATE);
                    break;

                case ISO_LENGTH_TILL_HOURS:
                    isoFormatDate = getDateFrom_Input(s, ISO8601FORMAT_WITHOUT_TILL_HOURS);
                    break;

                case ISO_LENGTH_TILL_MINUTES:
                    isoFormatDate = getDateFrom_Input(s, ISO8601FORMAT_WITHOUT_TILL_MINUTES);
                    break;

                case ISO_LENGTH_TILL_SECONDS:
                    isoFormatDate = getDateFrom_Input(s, ISO8601FORMAT_WITHOUT_TILL_SECONDS);
                    break;

                case ISO_LENGTH_WITHOUT_TIMEZONE:
                    isoFormatDate = getDateFrom_Input(s, ISO8601FORMAT_WITHOUT_TIMEZONE);
                    break;

                case ISO_LENGTH:
                    isoFormatDate = getDateFromFull_ISO(s);
                    break;

                case ISO_FULL_LENGTH:
                    isoFormatDate = getDateFromFull_ISO(s);
                    break;

                // Any other length is rejected, including seconds followed by only one or two
                // fraction digits, e.g. 2009-11-13T06:26:11.6 at 21 characters.
                default:
                    throw new ParseException("Unrecognized Date Format",  1);
            }
        }
        return isoFormatDate;
    }

    /**
     * getDateFromFull_ISO
     * Assumes, input string following ISO 8601 standards with timezone info supplied in input
     */
    private static synchronized Date getDateFromFull_ISO(String isoFormatDate) throws ParseException {

        isoFormatDate = isoFormatDate.substring(0,isoFormatDate.length() - 3)  //e.g. change 2009-11-13T06:26:11.684-08:00 to
        		 + isoFormatDate.substring(isoFormatDate.length() - 2) ;        //2009-11-13T06:26:11.684-0800 for compatibility with JAVA
        // Extra fraction digits are cut, not rounded, so the 32-character form parses with
        // three-digit milliseconds.
        isoFormatDate = isoFormatDate.replaceFirst("(\\.\\d\\d\\d)\\d*", "$1"); // only handle ms not smaller
        return ISO8601FORMAT.parse(isoFormatDate);
    }

    /**
     * Used for inputs without an offset, which the given format reads in its own zone, the JVM
     * default unless set elsewhere.
     */
    private static synchronized Date getDateFrom_Input(String isoWithoutTimeZone, SimpleDateFormat format) throws ParseException {

        return format.parse(isoWithoutTimeZone);
    }


}
