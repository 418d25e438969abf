/*
 * Holds a time window given as start and end strings, two throughput figures in Mbps and an
 * enabled flag. @XmlType is used instead of @XmlRootElement, so the throttle appears only nested
 * inside another element. toString renders the whole object through Gson.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class DatastoreReplicationPathThrottle extends PelvemexObject
{
    private String timeStart;
    private String timeEnd;
    private long throughputThrottledMbps;
    private long throughputNonThrottledMbps;
    /**
     * The getter is named getIsEnabled, so JAXB derives the property name isEnabled, not enabled,
     * for the attribute.
     */
    private boolean isEnabled;

    public DatastoreReplicationPathThrottle()
    {

    }

    @XmlAttribute
    public String getTimeStart()
    {
        return timeStart;
    }

    public void setTimeStart(
            final String startTime)
    {
        this.timeStart = startTime;
    }

    @XmlAttribute
    public String getTimeEnd()
    {
        return timeEnd;
    }

    public void setTimeEnd(
            final String endTime)
    {
        this.timeEnd = endTime;
    }

    @XmlAttribute
    public long getThroughputThrottledMbps()
    {
        return throughputThrottledMbps;
    }

    public void setThroughputThrottledMbps(
            final long peakBandwidth)
    {
        this.throughputThrottledMbps = peakBandwidth;
    }

    @XmlAttribute
    public long getThroughputNonThrottledMbps()
    {
        return throughputNonThrottledMbps;
    }

    public void setThroughputNonThrottledMbps(
            final long nonPeakBandwidth)
    {
        this.throughputNonThrottledMbps = nonPeakBandwidth;
    }

    @XmlAttribute
    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(
            final boolean enabled)
    {
        this.isEnabled = enabled;
    }

    @Override
    public String toString()
    {
        // A new Gson is built on each call, and the keys come from field names. For a fresh
        // throttle, the fields declared here give throughputThrottledMbps 0,
        // throughputNonThrottledMbps 0 and isEnabled false, while the null timeStart and timeEnd
        // are left out because Gson skips nulls by default.
        return new Gson().toJson(this);
    }
}
