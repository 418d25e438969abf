/*
 * Describes an hourly snapshot schedule as minute and weekday lists plus two retention values and
 * a consistency level, marshalled by XStream as HourlySnapshotSchedule. toCronStrings builds one
 * cron expression whose fields are second, minute, hour, day of month, month and day of week.
 * fromCronStrings reads the minute and weekday fields back from such strings. equals and hashCode
 * use the same five fields.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XStreamAlias("HourlySnapshotSchedule")
public class HourlySnapshotSchedule implements Serializable {
    private static final long serialVersionUID = 1L;

    //valid minutes are 0-59
    private String minutesOfHour;

    // can take values in the string form MON, TUE, WED etc
    private String daysOfWeek;

    private int retention;

    private int remoteRetention;

    private SnapshotConsistency consistency;

    public HourlySnapshotSchedule() {
    }

    public HourlySnapshotSchedule(
	    String minutesOfHour, String daysOfWeek,
	    int retention, int remoteRetention, SnapshotConsistency consistency) {
	// Only the constructor passes the two strings through Util.stripSpaces; the setters store them
	// unchanged.
	this.minutesOfHour = Util.stripSpaces(minutesOfHour);
	this.daysOfWeek = Util.stripSpaces(daysOfWeek);
	this.retention = retention;
	this.remoteRetention = remoteRetention;
	this.consistency = consistency;
    }

    public String getMinutesOfHour() {
	return minutesOfHour;
    }

    public void setMinutesOfHour(String minutesOfHour) {
	this.minutesOfHour = minutesOfHour;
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

    public void fromCronStrings (List<String> list) {

	// Minutes are rebuilt from scratch and joined with commas, while daysOfWeek is overwritten for
	// each string, so the last string's weekday field wins; retention and consistency are
	// untouched. Example: "0 5 * ? * MON" and "0 35 * ? * TUE" give minutes "5,35" and days "TUE".
	// An empty list leaves minutes empty and days unchanged.
	minutesOfHour = "";

	for (int i = 0; i < list.size(); i++) {
	    // Splits on single spaces, so a string with fewer than six tokens throws
	    // ArrayIndexOutOfBoundsException.
	    String[] tokens = list.get(i).split(" ");

	    // "0 minutesOfHours * ? * daysOfWeek [Year]"
	    daysOfWeek = tokens[5];
	    if (minutesOfHour.length() != 0) {
		minutesOfHour += ",";
	    }
	    minutesOfHour += tokens[1];
	}
    }

    public List<String> toCronStrings () {

	List<String> res = new ArrayList<String>();

	// Example: minutes "0,30" and days "MON-FRI" give "0 0,30 * ? * MON-FRI"; a space inside
	// either value would add fields to the expression.
	String cronExpression = "0 " + minutesOfHour + " * ? * " + daysOfWeek;
	res.add (cronExpression);

	return res;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	HourlySnapshotSchedule other = (HourlySnapshotSchedule) obj;
	// Compares consistency with ==, not equals.
	if (consistency != other.consistency)
	    return false;
	if (daysOfWeek == null) {
	    if (other.daysOfWeek != null)
		return false;
	} else if (!daysOfWeek.equals(other.daysOfWeek))
	    return false;
	if (minutesOfHour == null) {
	    if (other.minutesOfHour != null)
		return false;
	} else if (!minutesOfHour.equals(other.minutesOfHour))
	    return false;
	if (retention != other.retention)
	    return false;
	if (remoteRetention != other.remoteRetention)
	    return false;
	return true;
    }

    @Override
    public int hashCode() {
	return Objects.hash(minutesOfHour, daysOfWeek, retention, remoteRetention, consistency);
    }
}
