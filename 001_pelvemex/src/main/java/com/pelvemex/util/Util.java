package com.pelvemex.util;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Common utility methods. All these methods are public static methods.
 *
 */
public class Util
{
    /**
     * If the controller's hardware status is this string (case-insensitive), then the hardware is acceptable
     */
    public static String HARDWARE_OK_STATUS_CODE = "OK";
    /**
     * Throughput uses decimal units (10^6), while MEGA_BYTE and GIGA_BYTE are binary. As a result,
     * 1,048,576 bytes is 1.05 from convertBytesToMB but 1.0 from convertBytesToRealMB.
     */
    public static double THROUGHPUT_MEGA = 1000000; // = 1,000,000, MBps
    public static double KILO_BYTE = 1024;
    public static double MEGA_BYTE = KILO_BYTE * KILO_BYTE; // 1,048,576
    /**
     * This is 1,073,741,824 bytes.
     */
    public static double GIGA_BYTE = MEGA_BYTE * KILO_BYTE; // (1024)^3
    public static String ID_FIELD = "id";
    public static String NAME_FIELD = "label";
    public static String HOST_NAME_FIELD = "hostName";
    public static String POWER_STATE_FIELD = "powerState";
    public static String ALLOC_TYPE_FIELD = "perfResrcAllocType";
    public static String VALUE_FIELD = "value";
    public static String PERF_RES_FIELD = "perfResrc";
    public static String PERF_RES_CHANGE_FIELD = "perfResrcChange";
    public static String PERF_RES_CHANGE_PERCENT_FIELD = "perfResrcPercentChange";
    public static String USE_SPACE_FIELD = "usedSpace";
    public static String USE_SPACE_CHANGE_FIELD = "usedSpaceChange";
    public static String USE_SPACE_CHANGE_PRECENT_FIELD = "usedSpacePercentChange";

    public static String THROUGHPUT_FIELD = "mbps";
    public static String IOPS_FIELD = "iops";
    public static String LATENCY_FIELD = "latency";
    public static String LATENCY_IOPS_PERCENT_FIELD = "latencyIopsPercent";
    public static String CACHE_HIT_RATIO_FIELD = "cacheHitRatio";
    public static String FLASH_MISS_MBPS_PERCENT_FIELD = "flashMissMbpsPercent";
    public static String PROVI_CAPACITY_FIELD = "provisionedCapacity";
    public static String TEMPLATE_FIELD = "isTemplate";
    public static String VD_ID_FIELD = "virtualDiskId";
    public static String VD_NAME_FIELD = "virtualDiskName";

    public static String SOURCE_FIELD = "source";
    public static String MSG_FIELD = "message";
    public static String SEVERITY_FIELD = "severity";
    public static String STATE_FIELD = "state";
    public static String COMMENT_FIELD = "comment";
    public static String CREATION_TIME_FIELD = "createdTimestamp";

    public static String LOGICAL_THROUGHPUT_FIELD = "logicalThroughput";
    public static String PHYSICAL_THROUGHPUT_FIELD = "physicalThroughput";
    public static String BYTES_REMAINING_FIELD = "bytesRemaining";

    public static String SS_LABEL_FIELD = "ssLabel";
    public static String SS_SOURCE_VM_NAME_FIELD = "sourceVm";
    public static String SS_CREATION_TIME_FIELD = "creationTime";
    public static String SS_EXPIRATION_TIME_FIELD = "expirationTime";
    public static String SS_CLONE_COUNT_FIELD = "numCloneReferences";

    public static String CREATOR_FIELD = "creatorName";
    public static String SIZE_FIELD = "size";

    public static String ASCENDING = "ASC";
    public static String DESCENDING = "DESC";

    // Metric Types
    public static String TIMESTAMP = "ts";
    /**
     * These strings are matched exactly by toMetric. The controller state strings below are not
     * part of that mapping.
     */
    public static String PERFORMANCE_RESOURCE = "perfRes";
    public static String THROUGHPUT = "MBps";
    public static String IOPS = "IOPS";
    public static String LATENCY = "Latency";
    public static String CACHE_HIT_RATIO = "CacheHitRatio";
    public static String USAGE = "Usage";
    public static String HOST_CPU_MEMORY = "HostCpuMemory";
    public static String BYTES_REMAINING = "BytesRemaining";
    public static String REPLICATION_RATE = "ReplicationRate";
    public static String REPLICATION_RATE_INCOMING = "ReplicationRateIncoming";
    public static String ACTIVE_CONTROLLER_STATE = "Active";
    public static String STANDBY_CONTROLLER_STATE = "Standby";
    public static String POWERED_OFF_CONTROLLER_STATE = "PoweredOff";

    // Support URL
    public static String SUPPORT_URL_SUPPORT_SITE = "http://www.vendor.example";
    public static String SUPPORT_URL_SUPPORT_BUNDLE = "/logs/support";
    public static String SUPPORT_URL_PHONE_HOME_REPORT = "/logs/support";

    /**
     * Cleanses input messages or strings for passwords, access and secret keys etc
     * 
     * @param msg the message or string you'd like to cleanse for passwords, secret keys etc
     * @param msgType whether this is an XML or JSON string
     * @return message that is safe to be logged
     */
    public static String cleanseSensitiveInformation (String msg, MessageType msgType)
    {
        // The message is lower-cased before matching but the list entries are not, so each
        // configured entry must be lower case to ever match.
        String exclusionList = Constants.get("com.pelvemex.util.property.name.exclusion.list", "password,passphrase,authkey,accesskey,secretkey");
        String []exclusionListArr = StringUtils.split(exclusionList, ",");
        String clean = "";
        boolean containsSensitiveData = false;

        if (StringUtils.isNotBlank(msg))
        {
            for (int i = 0; i < exclusionListArr.length; i++)
            {
                // Each match overwrites msg, so later keys are searched only in the text that is
                // left after earlier keys were removed.
                if (msg.toLowerCase().contains(exclusionListArr[i]))
                {
                    containsSensitiveData = true;
                    int first = msg.toLowerCase().indexOf(exclusionListArr[i]);
                    int last = msg.toLowerCase().lastIndexOf(exclusionListArr[i]);
                    switch (msgType)
                    {
                        case JsonMessage:

                            // JSON handling drops everything from the first occurrence of the key
                            // onward and appends "...", so values after a sensitive field never
                            // reach the result. For example, {"user":"a","password":"x"} becomes
                            // {"user":"a","...".
                            clean = msg.substring(0, first) + "...";
                            msg = clean;
                            break;

                        case XmlMessage:

                            // When the key occurs at least twice, as in an opening and a closing
                            // tag, everything from the first occurrence to the end of the last is
                            // cut out. For example, <a/><password>x</password><b/> becomes
                            // <a/><><b/>.
                            if (first != last)
                                clean = msg.substring(0, first) + msg.substring(last+exclusionListArr[i].length());
                            else
                                clean = msg.substring(0, first) + "...";
                            msg = clean;
                            break;

                        default:

                            break;
                    }
                }
            }
        }

        // A blank message, or one with no listed key, is returned unchanged.
        return (containsSensitiveData ? clean : msg) ;
    }

    /**
     * NONE is what toMetric returns for a non-empty string that matches no metric constant.
     */
    public enum Metric
    {
        NONE,
        TIMESTAMP,
        PERFORMANCE_RESOURCE,
        THROUGHPUT,
        IOPS,
        LATENCY,
        CACHE_HIT_RATIO,
        USAGE,
        HOST_CPU_MEMORY,
        BYTES_REMAINING,
        REPLICATION_RATE,
        REPLICATION_RATE_INCOMING;
    };

    public enum MessageType
    {
        XmlMessage,
        JsonMessage;
    };

    /**
     * Map from metric string to enum.
     */
    public static final Metric toMetric (String s)
    {
        // Null or empty input maps to PERFORMANCE_RESOURCE rather than NONE. Any other unmatched
        // string maps to NONE.
        if (s == null || s.length() == 0)
        {
            return Metric.PERFORMANCE_RESOURCE;
        }

        // Matching is exact and case-sensitive against the String constants above. For example,
        // "MBps" matches but "mbps" does not.
        if (s.equals(TIMESTAMP))
        {
            return Metric.TIMESTAMP;
        }

        if (s.equals(PERFORMANCE_RESOURCE))
        {
            return Metric.PERFORMANCE_RESOURCE;
        }

        if (s.equals(THROUGHPUT))
        {
            return Metric.THROUGHPUT;
        }

        if (s.equals(IOPS))
        {
            return Metric.IOPS;
        }

        if (s.equals(LATENCY))
        {
            return Metric.LATENCY;
        }

        if (s.equals(CACHE_HIT_RATIO))
        {
            return Metric.CACHE_HIT_RATIO;
        }

        if (s.equals(USAGE))
        {
            return Metric.USAGE;
        }

        if (s.equals(HOST_CPU_MEMORY))
        {
            return Metric.HOST_CPU_MEMORY;
        }

        if (s.equals(BYTES_REMAINING))
        {
            return Metric.BYTES_REMAINING;
        }

        if (s.equals(REPLICATION_RATE))
        {
            return Metric.REPLICATION_RATE;
        }

        if (s.equals(REPLICATION_RATE_INCOMING))
        {
            return Metric.REPLICATION_RATE_INCOMING;
        }

        return Metric.NONE;
    }

    /**
     * Whether the given hardware status code means the hardware is OK.
     */
    public static boolean isHardwareStatusOk(String statusCode)
    {
        // The comparison ignores case and null is never OK.
        return statusCode != null && statusCode.equalsIgnoreCase(HARDWARE_OK_STATUS_CODE);
    }

    public static String toStringAccountForNull (String str)
    {
        return str == null ? "null" : str;
    }

    public static final int PERF_ALLOCATION_TYPE_INVALID = -1;

    /**
     * State of pinned perf resources
     **/
    public static final int PERF_ALLOCATION_TYPE_UNPINNED = 0;
    public static final int PERF_ALLOCATION_TYPE_PINNED = 1;
    public static final int PERF_ALLOCATION_TYPE_PARTIALLY_PINNED = 2;
    /**
     * This is the number of valid allocation types, 0 to 2. INVALID and COUNT both print as
     * "unknown".
     */
    public static final int PERF_ALLOCATION_TYPE_COUNT = 3;

    public static final int REALSTORE_STATUS_UP = 0;
    public static final int REALSTORE_STATUS_DOWN = 1;

    /**
     * A printable string for perf allocation type
     */
    public static final String perfAllocationToString(int perfAllocation)
    {
        switch (perfAllocation)
        {
        case PERF_ALLOCATION_TYPE_PINNED:
            return "pinned";
        case PERF_ALLOCATION_TYPE_PARTIALLY_PINNED:
            return "partially";
        case PERF_ALLOCATION_TYPE_UNPINNED:
            return "unpinned";
        // This covers PERF_ALLOCATION_TYPE_INVALID, PERF_ALLOCATION_TYPE_COUNT and any other
        // value.
        default:

            return "unknown";
        }
    }

    /**
     * Add extension to the specified file name.
     **/
    public static File addExtension (File file, String extension)
    {
        // The check is case-sensitive and looks only at the file name, not the directory.
        if (file.getName().endsWith(extension))
        {
            return file;
        }
        // The result is always built from the absolute path, so a relative file comes back
        // absolute.
        return new File(file.getAbsolutePath() + extension);
    }

    /**
     * Remove extension from the specified file name.
     **/
    public static File removeExtension (File file, String extension)
    {
        int extensionIndex = file.getName().endsWith(extension) ? file.getAbsolutePath().length() - extension.length() : -1;
        if (extensionIndex == -1)
        {
            return file;
        }
        return new File(file.getAbsolutePath().substring(0, extensionIndex));
    }

    public static String trimAway (String delim, String source)
    {
        if (delim == null || delim.isEmpty() || source == null || source.isEmpty())

            return "";
        
        // This keeps the text before the last delimiter. For example, ("." , "a.b.c") gives "a.b".
        return source.lastIndexOf(delim) == -1 ? source : source.substring(0, source.lastIndexOf(delim));
    }

    /**
     * Strip spaces from the specified input.
     */
    public static String stripSpaces (String input)
    {
        if (input == null)
        {
            return input;
        }
        // The pattern removes all whitespace, including tabs and line breaks, not only spaces.
        // Null input is returned as null.
        return input.replaceAll("\\s+", "");
    }

    /**
     * Join the array elements, separated by the specified delimiter.
     */
    public static String arrayToString (String array[], String delim)
    {
        StringBuffer returnValue = new StringBuffer();
        // An empty array yields an empty string, and the delimiter only goes between elements.
        if (array.length > 0) returnValue.append(array[0]);

        for (int i = 1; i < array.length; i++)
        {
            returnValue.append(delim);
            returnValue.append(array[i]);
        }

        return returnValue.toString();
    }

    /**
     * map from a list of longs to a list of Strings
     */
    public static List<String> longs2strings(List<Long> longs)
    {
        List<String> strings = new ArrayList<String>();
        for (Long l : longs)
        {
            // A null element becomes the string "null".
            strings.add(String.valueOf(l));
        }
        return strings;
    }

    /**
     * Convert from bytes to KB.
     */
    public static double convertBytesToKB (long bytes)
    {
        return roundToDecimalPlace(bytes / KILO_BYTE, 2);
    }

    /**
     * Convert from bytes to MB.
     */
    public static double convertBytesToMB (long bytes)
    {
        // This divides by THROUGHPUT_MEGA (10^6), not MEGA_BYTE. Use convertBytesToRealMB for
        // 1024-based megabytes.
        return roundToDecimalPlace(bytes / THROUGHPUT_MEGA, 2);
    }

    /**
     * Convert from MB to bytes.
     */
    public static double convertMBToBytes (double MB)
    {
        // This multiplies by 10^6, the inverse of convertBytesToMB apart from that method's
        // rounding.
        return MB * THROUGHPUT_MEGA;
    }

    /**
     * Convert from bytes to GB.
     */
    public static double convertBytesToGB (long bytes)
    {
        return convertBytesToGB(bytes, 2);
    }

    /**
     * Convert from bytes to GB with given decimal places
     */
    public static double convertBytesToGB (long bytes, int decimalPlaces)
    {
        return roundToDecimalPlace(bytes / GIGA_BYTE, decimalPlaces);
    }

    /**
     * Convert from Bytes to MB (1024 ^2)
     */
    public static double convertBytesToRealMB (long bytes)
    {
        return convertBytesToRealMB(bytes, 2);
    }

    /**
     * Convert from Bytes to MB (1024 ^2) with given decimal places
     */
    public static double convertBytesToRealMB(long bytes, int decimalPlaces)
    {
        return roundToDecimalPlace(bytes / MEGA_BYTE, decimalPlaces);
    }

    /**
     * Convert a time reported in microseconds to milliseconds, rounded to 0 digits after the decimal point.
     */
    public static long convertMicroToMilli (long microSeconds)
    {
        // Math.round rounds halves up, so 1500 becomes 2 and 1499 becomes 1. For negatives it
        // rounds toward positive infinity, so -1500 becomes -1.
        return Math.round((microSeconds) / 1000d);
    }

    /**
     * Convert a time reported in microseconds to milliseconds, rounded to 2 digits after the decimal point.
     */
    public static double convertMicroToMilliDouble (long microSeconds)
    {
        return roundToDecimalPlace(microSeconds / 1000d, 2);
    }

    /**
     * Convert from units of 10ks to units of 100s
     * rounded to 2 digits after the decimal point
     */
    public static double convertTRUS10Kto100 (int trus)
    {
        // For example, 12345 becomes 123.45.
        return roundToDecimalPlace(trus / 100d, 2);
    }

    /**
     * Convert a real to percent format.
     */
    public static double convertRealToPercent (double real)
    {
        // For example, 0.5 becomes 50.0.
        return roundToDecimalPlace(real * 100, 2);
    }

    /**
     * Convert seconds to days. 
     */
    public static String convertSecondsToDays (double seconds)
    {
        String returnValue = "";

        double minutes = seconds / 60;
        double hours = seconds / 3600;
        // Each unit is taken from the total and then reduced modulo the next larger unit, and
        // leftover seconds are truncated. For example, 90061 seconds gives "1 day 1 hour 1 minute
        // ".
        double days = seconds / 86400;

        int intDays = (int) days;
        int intHours = (int) (hours % 24);
        int intMinutes = (int) (minutes % 60);

        // Days and hours are omitted when zero, but minutes are always printed, so 30 seconds
        // gives "0 minutes ". The result always ends with a space.
        if (intDays == 1)
            returnValue += intDays + " day ";
        else if (intDays > 1)
            returnValue += intDays + " days ";

        if (intHours == 1)
            returnValue += intHours + " hour ";
        else if (intHours > 1)
            returnValue += intHours + " hours ";

        if (intMinutes == 1)
            returnValue += intMinutes + " minute ";
        else
            returnValue += intMinutes + " minutes ";

        return returnValue;
    }

    /**
     * Round a double to the desired decimal place.
     */
    public static double roundToDecimalPlace (double d, int decimalPlaces)
    {
        StringBuffer buf = new StringBuffer("#.");
        for (int i=0; i<decimalPlaces; i++)
        {
            buf.append("#");
        }
        DecimalFormat formatter = new DecimalFormat(buf.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        // The formatted text is parsed back into a double, so the rounding happens in decimal
        // rather than in binary. For example, 0.125 with 2 places formats as ".13" and returns
        // 0.13. With 0 places the pattern is "#." and 2.5 becomes 3.0.
        return Double.valueOf(formatter.format(d));
    }

    /**
     * Round a double to 2 digits after the decimal point.
     */
    public static double roundToDecimalPlace (double d)
    {
        return roundToDecimalPlace(d, 2);
    }


    /**
     * Get the date that is 7 days ago.
     */
    public static Date getTime7DaysAgo ()
    {
        // A null date makes addDays count back from the current time.
        return Util.addDays(null, -7);
    }

    /**
     * Get the date that is 24 hours ago.
     * @param date the input date
     * @return the date that is 24 hours ago
     */
    public static Date get24HoursAgo (Date date)
    {
        return Util.addDays(date, -1);
    }

    /**
     * Get the date that is 24 hours after.
     * @param date the input date
     * @return the date that is 24 hours after
     */
    public static Date get24HoursAfter (Date date)
    {
        return Util.addDays(date, 1);
    }

    /**
     * Add days to a specified date.
     * @param date the input date
     * @return the date that is daysNumber days after
     */
    public static Date addDays (Date date, int daysNumber)
    {
        // A null date means the current time, and the same holds for addMinutes, addSeconds and
        // addHours.
        if (date == null)
        {
            date = new Date();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar works in the default time zone, and adding days keeps the wall-clock time.
        // Across a daylight-saving change, one day can therefore be 23 or 25 hours, which also
        // applies to get24HoursAgo and get24HoursAfter.
        calendar.add(Calendar.DATE, daysNumber); // daysNumber can be negative
        Date newDate = calendar.getTime();

        return newDate;
    }

    /**
     * Add minutes to a specified date.
     * @param date the input date
     * @return the date that is minuteNumber minutes to the date
     */
    public static Date addMinutes (Date date, int minuteNumber)
    {
        if (date == null)
        {
            date = new Date();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minuteNumber); // minuteNumber can be negative
        Date newDate = calendar.getTime();

        return newDate;
    }

    /**
     * Add seconds to a specified date.
     * @param date the input date
     * @return the date that is secNumber seconds to the date
     */
    public static Date addSeconds (Date date, int secNumber)
    {
        if (date == null)
        {
            date = new Date();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, secNumber); // secNumber can be negative
        Date newDate = calendar.getTime();

        return newDate;
    }

    /**
     * Add hours to a specified date.
     * @param date the input date
     * @return the date that is hourNumber hours to the date
     */
    public static Date addHours (Date date, int hourNumber)
    {
        if (date == null)
        {
            date = new Date();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR_OF_DAY, hourNumber); // hourNumber can be negative
        Date newDate = calendar.getTime();

        return newDate;
    }

    /**
     * Get a date that occurs on multiples of n minutes after the hour.
     */
    public static Date getMultiplesOfTenMinutesAfterTheHour ()
    {
        int n = 10;

        Calendar cal = Calendar.getInstance(); // creates calendar
        int currentMinute = cal.get(Calendar.MINUTE); // gets minute of hour

        // This always moves forward by 1 to 10 minutes, never 0, so 14:20 becomes 14:30. Seconds
        // and milliseconds are kept, so 14:23:45.678 becomes 14:30:45.678.
        int remainingMinutes = n - currentMinute % n;
        cal.add(Calendar.MINUTE, remainingMinutes); // moves to the next multiple of n minutes

        return new Date(cal.getTimeInMillis());
    }

    /**
     * Generate a random date.
     */
    public static Date genRandomDate (Random random)
    {
        long now = new Date().getTime(); // ms
        long time = genRandomLong(random, true, now);

        if (time >= now)
        {
            System.out.println ("time is too big: " + time);
        }
        else if (time < 10)
        {
            System.out.println ("time is too small: " + time);
        }

        // Make sure that the time is not too big or too small
        time = (time >= 10 && time <= now) ? time : now;

        // Add the current time, truncated to 10 seconds
        return new Date(time + (long)(Math.ceil(now / 10000)*10000));
    }

    /**
     * Generate a random integer
     */
    public static int genRandomInt (Random random, boolean positiveOnly, long max)
    {
        // The float draw is in [0, 1) and the product is truncated, so max 100 gives 0 to 99.
        return (int)(max * genRandomFloat(random, positiveOnly));
    }

    /**
     * Generate a random integer that ends with the specified number
     */
    public static int genRandomIntEndingWith (Random random, boolean positiveOnly, long max, int endingNumber)
    {
        int rn = genRandomInt (random, positiveOnly, max); // a random number
        int remainder = rn%10;
        int retNum = rn;

        if (remainder != endingNumber)
        {
            // This replaces the last decimal digit. For example, a draw of 47 with ending 3 gives
            // 43.
            retNum = rn - remainder + endingNumber;
        }
        return retNum;
    }

    /**
     * Generate a random integer that starts with the specified number
     */
    public static int genRandomIntStartingWith (Random random, boolean positiveOnly, long max, int startingNumber)
    {
        // Apply max to the random number (because of the startingNumber)
        max = max / (startingNumber > 9 ? 100 : 10);

        int rn = genRandomInt (random, positiveOnly, max); // a random number
        String strRn = rn < 0 ? "-" + Integer.toString(startingNumber) + Integer.toString(0-rn) : 
                                 Integer.toString(startingNumber) + Integer.toString(rn);
                                 
        int retNum = 0;
        
        try {
            // If the joined digits exceed the int range, parsing fails, a message is printed and 0
            // is returned.
            retNum = Integer.parseInt(strRn);
        }
        catch (Exception e)
        {
            // Not expected. However, just in case, print an error message
            System.out.println("Invalid number exception in genRandomIntStartingWith while parsing '" + strRn + "'");
        }

        return retNum;
    }

    /**
     * Generate a random long integer
     */
    public static long genRandomLong (Random random, boolean positiveOnly, long max)
    {
        return (long)(max * genRandomFloat(random, positiveOnly));
    }

    /**
     * Generate a random long that ends with the specified number
     */
    public static long genRandomLongEndingWith (Random random, boolean positiveOnly, long max,  int endingNumber)
    {
        long rn = genRandomLong (random, positiveOnly, max); // a random number
        long remainder = rn%10;
        long retNum = rn;

        if (remainder != endingNumber)
        {
            retNum = rn - remainder + endingNumber;
        }
        return retNum;
    }

    /**
     * Generate a random long that starts with the specified number
     */
    public static long genRandomLongStartingWith (Random random, boolean positiveOnly, long max, int startingNumber)
    {
        // Apply max to the random number (because of the startingNumber)
        max = max / (startingNumber > 9 ? 100 : 10);

        long rn = genRandomLong (random, positiveOnly, max); // a random number
        String strRn = rn < 0 ? "-" + Integer.toString(startingNumber) + Long.toString(0-rn) : 
                                 Integer.toString(startingNumber) + Long.toString(rn);
                                
        long retNum = 0;
        
        try {
            // If the joined digits exceed the long range, parsing fails, a message is printed and
            // 0 is returned.
            retNum = Long.parseLong(strRn);
        }
        catch (Exception e)
        {
            // Not expected. However, just in case, print an error message
            System.out.println("Invalid number exception in genRandomIntStartingWith while parsing '" + strRn + "'");
        }

        return retNum;
    }

    /**
     * Generate a random boolean
     */
    public static boolean genRandomBoolean (Random random)
    {
        if (random == null)
        {
            random = new Random(new Date().getTime());
        }

        return genRandomFloat(random, false) >= 0.5f;
    }

    /**
     * Generate a random float
     */
    public static float genRandomFloat (Random random, boolean positiveOnly)
    {
        if (random == null)
        {
            // A new Random is seeded with the current milliseconds, so calls without a Random in
            // the same millisecond return the same value.
            random = new Random(new Date().getTime());
        }

        float num = (float) random.nextDouble();

        if (positiveOnly && num < 0)
        {
            num = -num;
        }

        return num;
    }

    /**
     * Generate a random float that starts with the specified number
     */
    public static float genRandomFloatStartingWith (Random random, boolean positiveOnly, int startingNumber)
    {
        float rn = genRandomFloat (random, positiveOnly); // a random number

        // For example, start 5 and a draw of 0.25 give 0.05 + 0.00025 = 0.05025.
        float retNum = rn < 0 ? (rn * 1/1000f) - startingNumber / 100f : startingNumber / 100f + rn * 1/1000f;

        return retNum;
    }

    /**
     * Prepend a string so that the whole string's returned length is at least the desiredLength
     * For example, prependString("1234", "0", 7) -> "0001234"
     */
    public static String prependString (String srcString, String paddingString, int desiredLength)
    {
        int cLength = srcString.length();
        StringBuffer buff = new StringBuffer("");

        // The padding is appended once for each missing character, whatever its length, so
        // prependString("ab", "xy", 4) gives "xyxyab". A source already at the desired length is
        // returned unchanged.
        while (cLength < desiredLength)
        {
            buff.append(paddingString);
            cLength++;
        }

        buff.append(srcString);

        return buff.toString();
    }  

    /**
     * Convert a numeric long to a fixed length string
     * For example, (1234, 7) -> "0001234"
     */
    public static String toFixedLengthNumber (long num, int desiredLength)
    {
        return prependString(Long.toString(num), "0", desiredLength);
    }

    /**
     * Convert a UUID to an integer, based on its last hex digit.
     */    
    public static int uuidToInt(String uuid)
    {
        int num = 1;

        // The result is 1 to 16 for a final hex digit. Null or empty input, or a last character
        // that is not hex, yields 1, the same as a final '0'. For example, a trailing 'f' gives
        // 16.
        if (uuid == null || uuid.equals(""))
        {
            return 1;
        }

        String lastDigit = uuid.substring(uuid.length()-1);

        if (Character.isDigit(lastDigit.charAt(0)))
        {
            // 0 to 9 (10 cases)
            try {
                num = Integer.parseInt(lastDigit);
            }
            catch (Exception e)
            {
                // Not expected. However, just in case, print an error message
                System.out.println("Programming error in uuidToDigit: lastDigit="+lastDigit);
            }
        }
        else
        {
            // a to f (6 cases)
            switch (lastDigit.charAt(0))
            {
            case 'a':
            case 'A':
                num=10; break;
            case 'b':
            case 'B':
                num=11; break;
            case 'c':
            case 'C':
                num=12; break;
            case 'd':
            case 'D':
                num=13; break;
            case 'e':
            case 'E':
                num=14; break;
            case 'f':
            case 'F':
                num=15; break;
            default:
                // Not a hex digit
                num=0; break;
            }
        }

        // Add 1 so that the result is never 0
        return (num+1);
    }

    /**
     * Checks oughts not to be null. throws an exception if it is null.
     */
    public static void checkNotNull(String description, Object o)
    {
        // The description is included in the message so the caller can see which argument was
        // null.
        if (o == null)
            throw new IllegalArgumentException("null value:"+description);
    }
    
    /**
     * Checks if ought not to be null or empty, throws an exception if is null or empty.
     */
    public static void checkNotNullAndNotEmpty(String description, String str)
    {
        // Whitespace-only strings pass this check, because only null and length 0 are rejected.
        if (str == null || str.isEmpty())
            throw new IllegalArgumentException("null or empty value:"+description);
    }
    
    /**
     * Checks if ought to be valid UUID, throws an exception if it is not valid UUID.
     */
    public static void checkValidUUID(String description, String uuid)
    {
        try {
            // UUID.fromString throws on malformed or null input. Catching Throwable turns every
            // such failure into an IllegalArgumentException that carries only the description.
            UUID.fromString(uuid);
        }
        catch(Throwable tx)
        {
            throw new IllegalArgumentException("invalid value:"+description);
        }
    }
    
    /**
     * Return true of it is a valid UUID.
     */
    public static boolean isValidUUID(String uuid)
    {
        try {
            // Null input makes UUID.fromString throw, so this returns false for null.
            UUID.fromString(uuid);
            return true;
        }
        catch(Throwable tx)
        {
            return false;
        }
    }
    
    /**
     * Checks if ought not to be less than zero. throws an exception if it less than zero
     * @param descr description of the value
     * @param number the value of the number
     */
    public static void checkGreaterOrEqualsToZero(String descr, int number)
    {
        // Zero passes this check.
        if (number<0)
            throw new IllegalArgumentException("less than 0:"+ descr);
    }
    
    /**
     * Checks if ought not to be less or equals to zero. throws an exception if it 
     * is less or equals than zero
     * @param descr description of the value
     * @param number the value of the number
     */
    public static void checkGreaterThanZero(String descr, int number)
    {
        // Zero fails this check.
        if (number <= 0)
            throw new IllegalArgumentException("less or equals to 0:"+ descr);
    }
    
    /**
     * Create a human readable string representation of an array. If there are 
     * too many items in the array, just print the first few items in the array
     * and '...' to indicate that there are more items in this array.
     * @param limit up to this limit is printed on one line
     */
    public static String printableString(Object objects[], int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append('[');

        // Every element except the very last is followed by a comma, so [a,b,c] with limit 2
        // prints "[a,b,...]". An empty array prints "[]", and a limit of 0 or less on a non-empty
        // array prints "[...]".
        for (int i=0; (i < objects.length) && (i < limit); i++)
        {
            sb.append(objects[i]);
            if (i != objects.length-1)
                sb.append(',');
        }

        if (objects.length > limit) 
        {
            sb.append("...");
        }

        sb.append(']');

        return sb.toString();
    }

    /**
     * Create a human readable string representation of a list. If there are 
     * too many items in the list, just print the first few items in the list
     * and '...' to indicate that there are more items in this list.
     * @param limit up to this limit is printed on one line
     */
    public static String printableString(List<?> objects, int limit)
    {
        StringBuilder sb = new StringBuilder();
        sb.append('[');

        // A null list prints "[]". Otherwise the output follows the same rules as the array form.
        if (objects != null) {
            for (int i=0; (i < objects.size()) && (i < limit); i++)
            {
                sb.append(objects.get(i));
                if (i != objects.size()-1)
                    sb.append(',');
            }
            
            if (objects.size() > limit) 
            {
                sb.append("...");
            }      
        }
        
        sb.append(']');
        
        return sb.toString();
    }

    /**
     * Useful when reporting an error message that contains a list of strings. 
     */
    public static String listToString(List<String> list, String defaultMessage)
    {
        return listToString(list, defaultMessage, 5);
    }

    /**
     * Useful when reporting an error message that contains a list of strings. 
     * @param maxItems maximum number of elements to display in the string representation of the list.
     */
    public static String listToString(List<String> list, String defaultMessage, int maxItems)
    {
        String result = defaultMessage;
        // Null and empty lists both return defaultMessage. Otherwise at most maxItems entries are
        // joined with ", " and no marker is added for the rest.
        if (list == null) {
            return defaultMessage;
        }  else if (!list.isEmpty())
        {
            StringBuilder buf = new StringBuilder();
            int count = 0;
            for (String error : list)
            {
                if (count > 0)
                {
                    buf.append(", ");
                }
                buf.append(error);
                // The limit is checked after appending, so a maxItems of 0 or less still shows the
                // first entry.
                if (++count >= maxItems) {                    
                    break;
                }
            }
            result = buf.toString();
        }        
        return result;
    }

    /**
     * Convert a byte array to a hex string.
     */
    public static String bytesToHex(byte[] bytes, char[] hexChars)
    {
        char[] chars = new char[2 * bytes.length];
        for ( int i = 0; i < bytes.length; ++ i )
        {
            // Masking with 0xF0 before the unsigned shift keeps negative bytes from
            // sign-extending, so the index is always 0 to 15. For example, byte 0xAB picks
            // hexChars[10] and then hexChars[11]. hexChars must hold at least 16 characters, with
            // the high nibble written first.
            chars[2 * i] = hexChars[(bytes[i] & 0xF0) >>> 4];
            chars[2 * i + 1] = hexChars[bytes[i] & 0x0F];
        }
        return new String(chars);
    }    

    /**
     * Escapes the characters <, >, &, " and ' as XML entities.
     * All other characters are kept as they are.
     */
    public static String encodePath (String s)
    {
        // Null input returns null rather than an empty string.
        if (s == null)
        {
            return null;
        }
        int length = s.length();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < length; i++)
        {
            char c = s.charAt(i);

            // Letters and digits, including non-ASCII ones, are copied directly. Only the five XML
            // special characters are replaced, and all other punctuation and whitespace pass
            // through.
            if (Character.isLetterOrDigit(c))
            {
                result.append(c);
            }
            else 
            {
                switch (c)
                {
                case '>':
                    result.append("&gt;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\'':
                    result.append("&apos;");
                    break;
                case '&':
                    result.append("&amp;");
                    break;
                default:
                    result.append(c);
                    break;
                }
            }

        }
        return result.toString();
    }

    /**
     * Returns the text representation of the throwable and its stack trace of
     * causality.  The stack trace size can be limited by stackLimit.
     */
    public static String getTruncatedStackTrace (Throwable t, int stackLimit)
    {
        // A limit below 1 is raised to 1, so at least one frame of each trace is printed when one
        // exists. A null throwable returns an empty string.
        if (stackLimit < 1)
        {
            stackLimit = 1;
        }
        StringBuilder sb = new StringBuilder();
        if (t != null)
        {
            sb.append(t.toString()).append("; ").append(getTraceAsString(t.getStackTrace(), stackLimit));
            // The root cause is appended only when getRootCause returns non-null, using the same
            // frame limit as the outer throwable.
            Throwable cause = ExceptionUtils.getRootCause(t);
            if (cause != null)
            {
                sb.append(" Root cause: ").append(cause.toString()).append("; ").append(getTraceAsString(cause.getStackTrace(), stackLimit));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the text representation of the given stack trace.  The size can be limited by stackLimit.
     */
    private static String getTraceAsString (StackTraceElement[] trace, int stackLimit)
    {
        // The limit is capped at the trace length, so an empty trace prints nothing.
        stackLimit = Math.min(trace.length, stackLimit);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stackLimit; ++i)
        {
            sb.append(trace[i].toString()).append("; ");
        }
        return sb.toString();
    }

    /**
     * Make the current thread sleep for at least the specified number of milliseconds.
     */
    public static void sleep (long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Restore the interrupt flag.
            Thread.currentThread().interrupt();
        }
    }
}
