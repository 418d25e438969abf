/*
 * Holds a weekly snapshot schedule and converts it to and from cron expressions. The schedule has
 * a comma-separated list of clock times, one day-of-week field, local and remote retention counts
 * and a consistency setting, and XStream reads and writes it under its alias. toCronStrings makes
 * one cron expression per time that parses, and all of them share the same day field.
 * fromCronStrings does the reverse: it rebuilds the times string and the day field from such a
 * list.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.util.Util;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@XStreamAlias("WeeklySnapshotSchedule")
public class WeeklySnapshotSchedule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String timesOfDay;

    private String daysOfWeek;

    private int retention;

    private int remoteRetention;

    private SnapshotConsistency consistency;

    public WeeklySnapshotSchedule() {
    }

    public WeeklySnapshotSchedule(String timesOfDay, String daysOfWeek,
            int retention, int remoteRetention, SnapshotConsistency consistency) {
        // Only this constructor normalizes its inputs, through SnapshotUtils and Util. The setters
        // store values unchanged.
        this.timesOfDay = SnapshotUtils.parseTimesOfDay(timesOfDay);
        this.daysOfWeek = Util.stripSpaces(daysOfWeek);
        this.retention = retention;
        this.remoteRetention = remoteRetention;
        this.consistency = consistency;
    }

    public String getTimesOfDay() {
        return timesOfDay;
    }

    public void setTimesOfDay(String timesOfDay) {
        this.timesOfDay = timesOfDay;
    }

    public String getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(String daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public int getRetention() {
        return retention;
    }

    public void setRetention(int retention) {
        this.retention = retention;
    }

    public int getRemoteRetention() {
        return remoteRetention;
    }

    public void setRemoteRetention(int remoteRetention) {
        this.remoteRetention = remoteRetention;
    }

    public SnapshotConsistency getConsistency() {
        return consistency;
    }

    public void setConsistency(SnapshotConsistency consistency) {
        this.consistency = consistency;
    }

    /**
     * Each entry is parsed with the 12-hour pattern and turned into the fields seconds, minutes,
     * hours, "?", "*" and day-of-week. For example, "2:30pm" with days "MON,WED" gives "0 30 14 ?
     * * MON,WED". An empty times string splits into one empty entry, which fails to parse, so the
     * result is an empty list. A null times string throws NullPointerException.
     */
    public List<String> toCronStrings() {
        SimpleDateFormat format = new SimpleDateFormat("hh:mmaa");
        // Times of day are comma separated; unparsable entries are skipped
        String[] times = timesOfDay.split(",");
        List<String> res = new ArrayList<>();
        for(String t: times) {
            try {
                Date date = format.parse(t);
                // The formatter and the Calendar both use the default time zone, so HOUR_OF_DAY
                // and MINUTE return the clock values that were parsed.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                int minutes = calendar.get(Calendar.MINUTE);
                String cronExpression = "0 "+minutes+
                                           " "+hours+
                                           " ? * " +daysOfWeek;
                res.add(cronExpression);
            } catch (java.text.ParseException e) {
            }
        }
        return res;
    }

    /** Given a list of cron strings, update this WeeklySnapshotSchedule with them.
     * Assumes that each has the same days field, and no other alterations than HH and mm.
     */
    public void fromCronStrings(List<String> list) {
        // The times are reset first, so the list replaces the old times rather than adding to
        // them. With an empty list, timesOfDay ends as "" and daysOfWeek keeps its old value.
        timesOfDay = "";
        for (int i=0; i<list.size(); i++) {
            String[] tokens = list.get(i).split(" ");
            // Token 5 is the day-of-week field. It is overwritten on each pass, so the last entry
            // decides it.
            daysOfWeek = tokens[5];
            int hour = Integer.parseInt(tokens[2]);
            boolean pm = false;
            // This turns the 24-hour cron hour into 12-hour form. For example, 13 becomes 1 pm, 12
            // becomes 0 and then 12 pm, and 0 becomes 12 am.
            if (hour >= 12) {
                hour -= 12;
                pm = true;
            }
            if (hour == 0) {
                hour = 12;
            }
            String minutes = tokens[1];
            // A cron minute of "0" becomes "00", so "0 0 13 ? * MON" yields "1:00pm".
            if (minutes.equals("0")) {
                minutes = "00";
            }
            timesOfDay += hour + ":" + minutes + (pm ? "pm" : "am");

            // A comma goes between entries but not after the last one, matching the split(",") in
            // toCronStrings.
            if (list.size() > 1 && i != list.size()-1) {
                timesOfDay += ",";
            }
        }
    }

    /**
     * All five fields are compared, and consistency is compared by identity. hashCode uses the
     * same five fields, so equal schedules hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WeeklySnapshotSchedule other = (WeeklySnapshotSchedule) obj;
        if (consistency != other.consistency)
            return false;
        if (daysOfWeek == null) {
            if (other.daysOfWeek != null)
                return false;
        } else if (!daysOfWeek.equals(other.daysOfWeek))
            return false;
        if (retention != other.retention)
            return false;
        if (timesOfDay == null) {
            if (other.timesOfDay != null)
                return false;
        } else if (!timesOfDay.equals(other.timesOfDay))
            return false;
        if (remoteRetention != other.remoteRetention)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timesOfDay, daysOfWeek, retention, remoteRetention, consistency);
    }
}
