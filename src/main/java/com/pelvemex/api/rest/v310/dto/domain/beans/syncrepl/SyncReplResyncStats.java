/*
 * Reports resync progress: total logical bytes, logical bytes still remaining, an estimate of
 * seconds remaining and a last-updated timestamp. It is mapped with XmlType rather than as a root
 * element, and every value is written as an XML attribute.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl;

import com.pelvemex.api.rest.vcommon.LastUpdatedTime;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.joda.time.DateTime;

@XmlType
public class SyncReplResyncStats extends PelvemexObject implements LastUpdatedTime {

    /**
     * The three counters default to 0 and nothing relates them. The setters accept any long, so
     * remaining bytes are never checked against the total or against zero.
     */
    private long resyncTotalLogicalBytes;
    private long resyncLogicalBytesRemaining;
    private long resyncEstimateSecondsRemaining;
    private DateTime lastUpdatedTime = new DateTime(0);

    @Override
    @XmlAttribute
    public DateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    @Override
    public void setLastUpdatedTime(DateTime lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @XmlAttribute
    public long getResyncLogicalBytesRemaining() {
        return resyncLogicalBytesRemaining;
    }

    public void setResyncLogicalBytesRemaining(long resyncLogicalBytesRemaining) {
        this.resyncLogicalBytesRemaining = resyncLogicalBytesRemaining;
    }

    @XmlAttribute
    public long getResyncEstimateSecondsRemaining() {
        return resyncEstimateSecondsRemaining;
    }

    public void setResyncEstimateSecondsRemaining(long resyncEstimateSecondsRemaining) {
        this.resyncEstimateSecondsRemaining = resyncEstimateSecondsRemaining;
    }

    @XmlAttribute
    public long getResyncTotalLogicalBytes() {
        return resyncTotalLogicalBytes;
    }

    public void setResyncTotalLogicalBytes(long resyncTotalLogicalBytes) {
        this.resyncTotalLogicalBytes = resyncTotalLogicalBytes;
    }

    /**
     * Unlike the alert threshold's toString, this one includes lastUpdatedTime, printed through
     * DateTime's own toString.
     */
    @Override
    public String toString() {
        return "SyncReplResyncStats [resyncTotalLogicalBytes=" + resyncTotalLogicalBytes
                + ", resyncLogicalBytesRemaining=" + resyncLogicalBytesRemaining
                + ", resyncEstimateSecondsRemaining=" + resyncEstimateSecondsRemaining + ", lastUpdatedTime="
                + lastUpdatedTime + "]";
    }
}
