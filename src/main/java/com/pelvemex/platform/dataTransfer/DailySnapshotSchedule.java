/*
 * Describes a repeating snapshot schedule as times of day, days of week, local and remote
 * retention counts and a consistency mode. toCronStrings turns each time into a six-field cron
 * expression sharing one day-of-week field, and fromCronStrings rebuilds the time and day strings
 * from such expressions. equals and hashCode use the same five fields, so both must change
 * together.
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

@XStreamAlias("DailySnapshotSchedule")
public class DailySnapshotSchedule implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** Comma-separated times of day, e.g. "HH:MMpm,HH:MMam,...". */
  private String timesOfDay;
  /**
   * Copied verbatim into the sixth field of each cron expression.
   */
  private String daysOfWeek;
  private int retention;

  /** Snapshot retention number for snapshots kept on remote end. */
  private int remoteRetention;

  /** quiesce or crash consistent VM snapshots. */
  private SnapshotConsistency consistency;

  public DailySnapshotSchedule() {}

  public DailySnapshotSchedule(String timesOfDay, String daysOfWeek, int retention,
      int remoteRetention, SnapshotConsistency consistency)
  {
    // Only this constructor normalizes input; the setters store their values unchanged.
    this.timesOfDay = SnapshotUtils.parseTimesOfDay(timesOfDay);
    this.daysOfWeek = Util.stripSpaces(daysOfWeek);
    this.retention = retention;
    this.remoteRetention = remoteRetention;
    this.consistency = consistency;
  }

  public String getTimesOfDay()
  {
    return timesOfDay;
  }

  public void setTimesOfDay(String hours)
  {
    timesOfDay = hours;
  }

  public String getDaysOfWeek()
  {
    return daysOfWeek;
  }

  public void setDaysOfWeek(String daysOfWeek)
  {
    this.daysOfWeek = daysOfWeek;
  }

  public int getRetention()
  {
    return retention;
  }

  public void setRetention(int retention)
  {
    this.retention = retention;
  }

  public int getRemoteRetention()
  {
    return remoteRetention;
  }

  public void setRemoteRetention(int remoteRetention)
  {
    this.remoteRetention = remoteRetention;
  }

  public SnapshotConsistency getConsistency()
  {
    return consistency;
  }

  public void setConsistency(SnapshotConsistency consistency)
  {
    this.consistency = consistency;
  }

  /**
   * Converts the schedule into cron expressions, one per time of day.
   *
   * @return the cron expressions
   */
  public List<String> toCronStrings()
  {
    // timesOfDay must be non-null here, or the split throws.
    SimpleDateFormat format = new SimpleDateFormat("hh:mmaa");
    String times[] = timesOfDay.split(",");
    List<String> res = new ArrayList<String>();

    for (String t : times)
    {
      try
      {
        // A token that does not match the pattern is skipped, so the returned list can be shorter
        // than the number of times.
        Date date = format.parse(t);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        // For "2:30pm" with daysOfWeek "MON,WED" this gives "0 30 14 ? * MON,WED"; minutes are not
        // zero-padded, so 9:05am becomes "0 5 9 ? * ...".
        String cronExpression = "0 " + minutes + " " + hours + " ? * " + daysOfWeek;

        res.add(cronExpression);
      }
      catch (ParseException e)
      {
        // parser operation failed, skip this strange expression
      }
    }

    return res;
  }

  /**
   * Sets the times of day and days of week from the given cron expressions.
   */
  public void fromCronStrings(List<String> list)
  {
    // An empty list leaves timesOfDay empty and daysOfWeek unchanged.
    timesOfDay = "";

    for (int i = 0; i < list.size(); i++)
    {
      String[] tokens = list.get(i).split(" ");
      // Each expression must have at least six space-separated fields, or this throws; the last
      // expression's day field is the one kept.
      daysOfWeek = tokens[5];

      int hour = Integer.parseInt(tokens[2]);
      boolean pm = false;
      // Turns the 24-hour cron hour into 12-hour form: 14 becomes 2pm, 12 becomes 12pm, 0 becomes
      // 12am.
      if (hour >= 12)
      {
        hour -= 12;
        pm = true;
      }
      if (hour == 0)
      {
        hour = 12;
      }

      String minutes = tokens[1];
      // Only a lone "0" is widened to "00"; any other minute text is kept as it is.
      if (minutes.equals("0"))
      {
        minutes = "00";
      }

      timesOfDay += hour + ":" + minutes + (pm ? "pm" : "am");
      // Adds a comma after each entry except the last, so two expressions give "9:00am,2:30pm".
      if (list.size() > 1 && i != list.size() - 1)
      {
        timesOfDay += ",";
      }
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DailySnapshotSchedule other = (DailySnapshotSchedule) obj;
    // consistency is compared by identity with !=, not with equals.
    if (consistency != other.consistency)
      return false;
    if (daysOfWeek == null)
    {
      if (other.daysOfWeek != null)
        return false;
    }
    else if (!daysOfWeek.equals(other.daysOfWeek))
      return false;
    if (timesOfDay == null)
    {
      if (other.timesOfDay != null)
        return false;
    }
    else if (!timesOfDay.equals(other.timesOfDay))
      return false;
    if (retention != other.retention)
      return false;
    if ( remoteRetention != other.remoteRetention)
    	return false;
    return true;
  }

  @Override
  public int hashCode()
  {
    // Mixes the same five fields that equals compares, so equal schedules always hash alike.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((consistency == null) ? 0 : consistency.hashCode());
    result = prime * result + ((daysOfWeek == null) ? 0 : daysOfWeek.hashCode());
    result = prime * result + ((timesOfDay == null) ? 0 : timesOfDay.hashCode());
    result = prime * result + retention;
    result = prime * result + remoteRetention;
    return result;
  }
}
