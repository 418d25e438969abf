package com.pelvemex.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Reusable utility methods.
 * 
 */
public class UtilBase  {

	/**
	 * Decimal factor of 1,000,000, unlike the 1024-based sizes below.
	 */
	public static double THROUGHPUT_MEGA = 1000 * 1000;
	// In industry standards, e.g. iometer, or older DOS days, we use
	// 1024 based data size.
	public static double KILO_BYTE = 1024;
	public static double MEGA_BYTE = KILO_BYTE * KILO_BYTE;
	public static double GIGA_BYTE = MEGA_BYTE * KILO_BYTE;
	public static double TERA_BYTE = GIGA_BYTE * KILO_BYTE;
	/**
	 * Bytes per megabit: 1024 * 1024 / 8 = 131072, so the integer division is exact.
	 */
	public static int MEGABIT_TO_BYTE_CONVERSION = 1024 * 1024/8;

	// +===========
	// Conversion
	// +===========
	
	public static double convertBytesToRealMB(long l) {
		return convertBytesToRealMB(l, 2);
	}

	/**
	 * Convert bytes to mega bytes and rounding it to the given decimal place.
	 * Note: this method use 1024 based data size --> Mega bytes
	 * 
	 * see definition of MEGA_BYTE.
	 * 
	 * @param longValueLong
	 *            value in bytes
	 * @param decimalPlace
	 *            the number of the digits on the right side of the decimal
	 * @return double value converted
	 * 
	 */
	public static double convertBytesToRealMB(long longValueLong, int decimalPlace) {
		// Example: 1572864 bytes / 1048576 gives 1.5 MB.
		return roundToDecimalPlace(longValueLong / MEGA_BYTE, decimalPlace);
	}
	
	/**
	 * Round the given value to the given aDecimalPlace. This will keep the
	 * result for number of the digits on the right side of the decimal.
	 * @param aValue the double value that you want to round.
	 * @param aDecimalPlace the number of the digits on the right side of the decimal.
	 * @return the rounded double value.
	 */
	public static double roundToDecimalPlace(double aValue, int aDecimalPlace) {
		// The pattern gets one '#' per decimal place, so 2 places gives "#.##".
		StringBuffer buf = new StringBuffer("#.");
		for (int i = 0; i < aDecimalPlace; i++) {
			buf.append("#");
		}
		DecimalFormat df = new DecimalFormat(buf.toString(), new DecimalFormatSymbols(Locale.US));
		// HALF_UP rounds ties away from zero, so 0.125 with 2 places gives 0.13.
		df.setRoundingMode(RoundingMode.HALF_UP);
		
		// The value goes through formatted text and is parsed back, so trailing zeros are lost.
		return Double.valueOf(df.format(aValue));
	}

}
