/*
 * Holds a replication bandwidth throttle: an on/off flag, two cron expressions bounding a peak
 * period, and peak and non-peak bandwidth limits stored in bytes. The constructor takes bandwidths
 * in megabits and converts them with Util, while the setters and JSON deserialization store values
 * unchanged, so callers must pass bytes there. Equality and hashing cover all five fields, and
 * toString emits the same JSON that toJson produces.
 */
package com.pelvemex.repl;

import java.util.Objects;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.util.Util;

@XStreamAlias("ReplThrottle")
public class ReplThrottle implements Cloneable
{
    private boolean enable;
    private String startTime; // CRON expression
    private String endTime; // CRON expression
    private long peakBandwidth; // bytes
    private long nonPeakBandwidth; // bytes

    /**
     * Bandwidth arguments are megabits and are converted once here, so the getters return bytes
     * unless a setter later replaces the value.
     */
    public ReplThrottle(boolean enable, String startTime,
            String endTime, long peakBandwidth, long nonPeakBandWidth)
    {
        this.enable = enable;
        this.startTime = startTime;
        this.endTime = endTime;
        this.peakBandwidth = Util.convertMegabitsToBytes(peakBandwidth);
        this.nonPeakBandwidth = Util.convertMegabitsToBytes(nonPeakBandWidth);
    }

    public boolean isEnable()
    {
        return enable;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public String getEndTime()
    {
        return endTime;
    }

    public long getPeakBandwidth()
    {
        return peakBandwidth;
    }

    public long getNonPeakBandwidth()
    {
        return nonPeakBandwidth;
    }

    public void setEnable(boolean enable)
    {
        this.enable = enable;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
    }

    /**
     * Stores the value as given, with no megabit conversion, unlike the constructor.
     */
    public void setPeakBandwidth(long peakBandwidth)
    {
        this.peakBandwidth = peakBandwidth;
    }

    public void setNonPeakBandwidth(long nonPeakBandwidth)
    {
        this.nonPeakBandwidth = nonPeakBandwidth;
    }

    @Override
    public boolean equals(Object o) {
        // Returns true only when the other object's start and end times are non-null and equal to
        // these, and both bandwidths and the enable flag also match.
        if (o instanceof ReplThrottle
                && ((ReplThrottle) o).startTime != null
                && ((ReplThrottle) o).startTime.equals(this.startTime)
                && ((ReplThrottle) o).endTime != null
                && ((ReplThrottle) o).endTime.equals(this.endTime)
                && ((ReplThrottle) o).peakBandwidth == this.peakBandwidth
                && ((ReplThrottle) o).nonPeakBandwidth == this.nonPeakBandwidth
                && ((ReplThrottle) o).enable == this.enable) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startTime, endTime, peakBandwidth, nonPeakBandwidth, enable);
    }

    @Override
    public Object clone()
    {
        try
        {
            // A shallow copy is enough because every field is a primitive or an immutable String.
            return (ReplThrottle) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Ignores this instance and returns a new one; Gson fills the fields directly from the JSON
     * keys without running the constructor, so bandwidths in the JSON are taken as bytes.
     */
    public ReplThrottle fromJson(String json)
    {
        Gson gson = new Gson();
        return gson.fromJson(json, ReplThrottle.class);
    }

    public String toJson()
    {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String toString()
    {
        return toJson();
    }
}
