/*
 * Shifts Quartz cron fire times around daylight-saving transitions of the JVM default time zone:
 * getTimeAfter takes the standard next fire time and, when DST starts or ends between the given
 * date and that time, may move it.
 */
package com.pelvemex.job;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.quartz.CronExpression;

public class PelvemexQuartzCronExpression extends CronExpression {
    private static Logger logger = Logger.getLogger("job");
    private final int ONE_HOUR_OFFSET=3600*1000;
    private final int ONE_MINUTE_OFFSET = 60*1000;
	public PelvemexQuartzCronExpression(String cronExpression)
			throws ParseException {
		super(cronExpression);
	}

	@Override

	public Date getTimeAfter(Date date) {
        Date nextFireDate = super.getTimeAfter(new Date(date.getTime()));
        if (nextFireDate == null) {
            return null;
        }
        // DST ends between date and the next fire time. If the hours field (the third field) is a
        // fixed value, the plain Quartz result stands; with a wildcard hours field or fewer than
        // four fields, the result is pulled back one hour.
        if (!TimeZone.getDefault().inDaylightTime(nextFireDate) && TimeZone.getDefault().inDaylightTime(date))
        {
             String cronExpr = this.getCronExpression();
             String[] timeSets = cronExpr.split("\\s+");
             if (timeSets.length > 3 && !timeSets[2].equals("*")) {
                 Date dt = super.getTimeAfter(date);
                 logger.debug("Cron next trigger time is " + dt.toString()); 
                 return dt;
             } else {
                 Date dstEnd = new Date(nextFireDate.getTime() - ONE_HOUR_OFFSET);  
                 logger.debug("Cron next trigger time is " + dstEnd.toString()); 
                 return dstEnd;
             } 
        }
        else if (TimeZone.getDefault().inDaylightTime(nextFireDate) && !TimeZone.getDefault().inDaylightTime(date))
        {
            DateTime nextFireDateTime = new DateTime(nextFireDate);
            DateTimeZone dtz = DateTimeZone.getDefault();
            DateTime dstStart = new DateTime(new Date(dtz.nextTransition(date.getTime())));
            int dstStartHour = dstStart.getHourOfDay();
            // Hours of shift at the fire time, e.g. a DST offset of -4h against a standard offset
            // of -5h gives (-4h - -5h) / 1h = 1.
            int dstDuration = (dtz.getOffset(nextFireDateTime.getMillis()) - dtz.getStandardOffset(nextFireDateTime.getMillis())) / ONE_HOUR_OFFSET;
            int hour = nextFireDateTime.getHourOfDay();

            // With the transition shown as hour 3 and a one-hour shift, a fire time at hour 2
            // matches (2 < 3 and 2 >= 2), while hour 3 falls through to the plain Quartz result.
            if (hour < dstStartHour && hour >= (dstStartHour - dstDuration)) {
                // A fire time within the hours skipped at DST start is moved to the DST transition time.
                Date dt = dstStart.toDate();
                logger.debug("Cron next trigger time is " + dt.toString()); 
                return dt;
            } else {
                Date dt = super.getTimeAfter(date);
                logger.debug("Cron next trigger time is " + dt.toString()); 
                return dt;
            }
        }            
        else
        {
            Date dt = super.getTimeAfter(date);
            logger.debug("Cron next trigger time is " + dt.toString()); 
            return dt;
        }
    
    }
}
