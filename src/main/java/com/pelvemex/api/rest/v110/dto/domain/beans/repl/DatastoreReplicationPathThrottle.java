package com.pelvemex.api.rest.v110.dto.domain.beans.repl;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Only a type, not a root element; it appears nested as the throttle element of
 * DatastoreReplicationPath.
 */
@XmlType
public class DatastoreReplicationPathThrottle extends PelvemexObject {
    /**
     * Start and end times are kept as plain strings and are not parsed or range-checked here.
     */
    private String timeStart;
    private String timeEnd;
    /**
     * Throttled is the peak-period rate and non-throttled the off-peak rate, both in Mbps, as the
     * setter parameter names show.
     */
    private long throughputThrottledMbps;
    private long throughputNonThrottledMbps;
    private boolean isEnabled;

    public DatastoreReplicationPathThrottle() {
    }

    /**
     * Start time of the period during which the peak rate is enabled.
     *
     * @return start time of peak rate.
     */
    @XmlAttribute
    public String getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(String startTime) {
        this.timeStart = startTime;
    }

    /**
     * End time of the period during which the peak rate is enabled.
     *
     * @return end time of peak rate.
     */
    @XmlAttribute
    public String getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(String endTime) {
        this.timeEnd = endTime;
    }

    /**
     * Throughput setting during the peak rate period.
     *
     * @return throughput during peak rate period.
     */
    @XmlAttribute
    public long getThroughputThrottledMbps() {
        return throughputThrottledMbps;
    }

    public void setThroughputThrottledMbps(long peakBandwidth) {
        this.throughputThrottledMbps = peakBandwidth;
    }

    /**
     * Throughput setting during the non-peak period.
     *
     * @return throughput during non-peak period.
     */
    @XmlAttribute
    public long getThroughputNonThrottledMbps() {
        return throughputNonThrottledMbps;
    }

    public void setThroughputNonThrottledMbps(long nonPeakBandwidth) {
        this.throughputNonThrottledMbps = nonPeakBandwidth;
    }

    /**
     * @return true if the bandwidth throttling is enabled, false otherwise.
     */
    @XmlAttribute
    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    @Override
    public String toString() {
        // Gson writes the Java field names, for example "isEnabled" and "timeStart", which need
        // not match the XML attribute names.
        return new Gson().toJson(this);
    }
}
