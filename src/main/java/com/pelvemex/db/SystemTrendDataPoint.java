/*
 * Pairs a day with the bytes in use on it; getTime returns the day's epoch milliseconds and needs
 * day to be non-null.
 */
package com.pelvemex.db;

import java.util.Date;

public class SystemTrendDataPoint {
   public Date day;
   public long bytesInUse;

   public SystemTrendDataPoint(Date day, long bytesInUse) {
      this.day = day;
      this.bytesInUse = bytesInUse;
   }

   public long getTime() {
      return day.getTime();
   }
}
