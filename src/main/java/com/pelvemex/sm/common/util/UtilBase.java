package com.pelvemex.sm.common.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UtilBase {

    /**
     * This is a decimal mega used for throughput, unlike the binary byte units below.
     */
    public static double THROUGHPUT_MEGA = 1000000.0;

    public static double KILO_BYTE = 1024;
    public static double MEGA_BYTE = KILO_BYTE * KILO_BYTE;
    public static double GIGA_BYTE = MEGA_BYTE * KILO_BYTE;
    public static double TERA_BYTE = GIGA_BYTE * KILO_BYTE;

    // Number of bytes in a megabit (1024 * 1024 bits / 8)
    public static int MEGABIT_TO_BYTE_CONVERSION = 1024 * 1024 / 8;

    /**
     * @param bytes
     * @return MB with 2 decimal points
     */
    public static double convertBytesToRealMB(long bytes) {
        return convertBytesToRealMB(bytes, 2);
    }

    /**
     * @param bytes
     * @param decimalPlaces
     * @return MB rounded to the given decimal places
     */
    public static double convertBytesToRealMB(long bytes, int decimalPlaces) {
        // For example, 1572864 bytes / 1048576 = 1.5.
        return roundToDecimalPlace((double) bytes / MEGA_BYTE, decimalPlaces);
    }

    /**
     * @param d
     * @param decimalPlaces
     * @return d rounded half up to the given decimal places
     */
    public static double roundToDecimalPlace(double d, int decimalPlaces) {
        // Two places build "#.##", so 1.2345 gives 1.23. Trailing zeros are dropped, and rounding
        // is half up.
        StringBuffer buf = new StringBuffer("#.");
        for (int i = 0; i < decimalPlaces; i++) {
            // add "#" n times to construct pattern
            buf.append("#");
        }

        DecimalFormat formatter = new DecimalFormat(buf.toString(), new DecimalFormatSymbols(Locale.US));
        formatter.setRoundingMode(RoundingMode.HALF_UP);

        return Double.valueOf(formatter.format(d)).doubleValue();
    }
}
