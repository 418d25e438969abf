package com.pelvemex.db;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A simple class for parsing the timestamp format used in system logs:
 * 2013-04-08T10:48:09.131415-07:00
 * 
 * SimpleDateFormat alone only handles milliseconds and "-0700" style offsets,
 * so the microseconds and the offset colon are handled here.
 */
public class DateFormatSystemLog
{
    /**
     * Parses and formats with a shared SimpleDateFormat, which is not thread-safe; both methods
     * therefore lock the class.
     */
    private static final Logger logger = Logger.getLogger("util");
    
    public static final String ISO_8601_TIME_FORMAT_STR = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    
    /**
     * Non-final and protected so tests can replace it; replacements must keep the "SSSZ" tail that
     * format() slices.
     */
    @VisibleForTesting
    protected static SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat(ISO_8601_TIME_FORMAT_STR);

    private static final int MICROSEC_LEN = 6;
    private static int noTimeZoneCount = 0;
    private static final int LOG_NO_TIME_ZONE_FREQ = 10;
    
    public static synchronized Timestamp parse(String s) throws ParseException, NumberFormatException
    {
        // A sign before index 19, the length of "yyyy-MM-ddTHH:mm:ss", is a date hyphen, not an
        // offset.
        if (s.endsWith("Z")) {
            s = s.substring(0, s.length() - 1) + "+00:00";
        }
        int timezoneOffsetSignIdx = s.lastIndexOf("+");
        if (timezoneOffsetSignIdx == -1 ) {
            timezoneOffsetSignIdx = s.lastIndexOf("-");
        }
        String timeZoneOffset = null;
        if (timezoneOffsetSignIdx < 19) { // missing, or only found within the date part
            // Warns on the first and every tenth such input.
            if (noTimeZoneCount++ % LOG_NO_TIME_ZONE_FREQ == 0) {
                logger.warn ("Parsing time string with no timezone: " + s);
            }

            // If there is no timezone, append the local timezone offset valid at that date
            Date now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s);
            SimpleDateFormat ISO8601TimeZone = new SimpleDateFormat ("Z");
            timeZoneOffset = ISO8601TimeZone.format(now);
            s += timeZoneOffset;
        } else {
            // Remove the colon from a "+hh:mm" offset so that the "Z" pattern can parse it.
            if (s.substring(s.length() - 4).contains(":")) {
                // "-07:00" becomes "-0700".
                s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
            }
        }

        int lastDotPos = s.lastIndexOf('.');
        if (lastDotPos == -1)
        {
        	// append ".000000" to the end if there is no fraction in second
        	s = s.substring(0, s.length() - 5) + ".000000" + s.substring(s.length() - 5);
			lastDotPos = s.lastIndexOf('.');
        }
        timezoneOffsetSignIdx = s.lastIndexOf("+");
        if (timezoneOffsetSignIdx == -1 ) {
            timezoneOffsetSignIdx = s.lastIndexOf("-");
        }

        String microString = "0";
        microString = s.substring(lastDotPos+1, timezoneOffsetSignIdx);
        // Right-pads short fractions: ".1314" gives microseconds "131400".
        int paddingLen = MICROSEC_LEN - microString.length();
        if (paddingLen > 0) {
         	char[] padding = new char[paddingLen];
        	Arrays.fill(padding, '0');
        	s = s.substring(0, timezoneOffsetSignIdx) + new String(padding) + s.substring(timezoneOffsetSignIdx);
        	microString += new String(padding);
        } 
        
        // SimpleDateFormat would read all fraction digits as milliseconds, so keep only three;
        // the full microseconds are set on the Timestamp below
        s = s.replaceFirst("(\\.\\d\\d\\d)\\d*", "$1");
        Date d = ISO8601FORMAT.parse(s);
        int micro = Integer.parseInt(microString);
        Timestamp timestamp = new Timestamp(d.getTime());
        // Overrides the millisecond part: ".131415" parses as 131 ms, then nanos become 131415000.
        timestamp.setNanos(micro*1000);
        return timestamp;
    }
    
    /**
     * "…09.131-0700" becomes "…09.131415-07:00"; the last 8 characters are three millisecond
     * digits plus the offset.
     */
    public static synchronized String format(Timestamp timestamp) {
        String s = ISO8601FORMAT.format(timestamp);
        int micro = timestamp.getNanos() / 1000;
        String microString = "" + micro;
        int paddingLen = MICROSEC_LEN - microString.length();
        if (paddingLen > 0) {
         	char[] padding = new char[paddingLen];
        	Arrays.fill(padding, '0');
        	// Left-pads: 5000 microseconds become "005000".
        	microString = new String(padding) + microString;
        }

        s = s.substring(0, s.length()-8) + microString + s.substring(s.length()-5);
        s = s.substring(0, s.length()-2) + ":" + s.substring(s.length()-2);

        return s;
    }
    
}
