/*
 * Captures the state of one sync-replication relationship: role, host and replication IP, both
 * peers' info, the replication state and its severity, any error, resync progress, in-sync
 * percentage, peer connectivity and quorum server state. The constructor seeds state INITIALIZING
 * and an empty quorum server state, so those two start non-null while the other references start
 * null. Some getters carry VMstoreOnly or TgcOnly annotations.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.util.DateTimeAdapter;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.QuorumServerStateInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplError;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplVmstoreInfo;
import com.pelvemex.api.rest.vcommon.LastUpdatedTime;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.joda.time.DateTime;

@XmlType
public class SyncReplStateInfo extends PelvemexObject implements LastUpdatedTime {

    /**
     * Replication lifecycle states, bound to XML by constant name; INITIALIZING is the value every
     * new instance starts in.
     */
    @XmlEnum(String.class)
    public enum SyncReplState {
        IN_SYNC,
        PAUSED,
        RESYNCING,
        ERROR,
        INITIALIZING,
        DELETION_IN_PROGRESS,
        DELETED,
        UNKNOWN,
        OUT_OF_SERVICE,
    }

    /**
     * Boxed, so it stays null until setIsPrimary is called, unlike isConnectedToPeer, which is a
     * primitive and starts false.
     */
    private Boolean isPrimary;
    private String host;
    private String replicationIp;
    private SyncReplVmstoreInfo primaryInfo;
    private SyncReplVmstoreInfo secondaryInfo;
    private SyncReplState state;
    private Severity status;
    private SyncReplError error;
    private DateTime lastUpdatedTime = new DateTime(0);
    private SyncReplResyncStats resyncStats;
    private Double inSyncTimePercent;
    private boolean isConnectedToPeer;
    private QuorumServerStateInfo quorumServerStateInfo;

    public SyncReplStateInfo() {
        state = SyncReplState.INITIALIZING;
        quorumServerStateInfo = new QuorumServerStateInfo();
    }

    /**
     * Used in the VMstore API.
     */
    @VMstoreOnly
    @XmlAttribute
    public boolean getIsConnectedToPeer() {
        return isConnectedToPeer;
    }

    public void setIsConnectedToPeer(boolean connectedToPeer) {
        this.isConnectedToPeer = connectedToPeer;
    }

    @XmlElement
    public QuorumServerStateInfo getQuorumServerStateInfo() {
        return quorumServerStateInfo;
    }

    public void setQuorumServerStateInfo(QuorumServerStateInfo quorumServerStateInfo) {
        this.quorumServerStateInfo = quorumServerStateInfo;
    }

    @XmlAttribute
    public SyncReplState getState() {
        return state;
    }

    public void setState(SyncReplState syncReplState) {
        this.state = syncReplState;
    }

    /**
     * Holds a value from the Severity enum and stays null until set, since nothing here derives it
     * from state.
     */
    @TgcOnly
    @XmlAttribute
    public Severity getStatus() {
        return status;
    }

    public void setStatus(Severity status) {
        this.status = status;
    }

    @XmlElement
    public SyncReplError getError() {
        return error;
    }

    public void setError(SyncReplError syncReplConfigError) {
        this.error = syncReplConfigError;
    }

    @XmlAttribute
    public Boolean getIsPrimary() {
        return isPrimary;
    }

    public void setIsPrimary(Boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    @VMstoreOnly
    @XmlAttribute
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @TgcOnly
    @XmlElement
    public SyncReplVmstoreInfo getPrimaryInfo() {
        return primaryInfo;
    }

    public void setPrimaryInfo(SyncReplVmstoreInfo primaryInfo) {
        this.primaryInfo = primaryInfo;
    }

    @TgcOnly
    @XmlElement
    public SyncReplVmstoreInfo getSecondaryInfo() {
        return secondaryInfo;
    }

    public void setSecondaryInfo(SyncReplVmstoreInfo secondaryInfo) {
        this.secondaryInfo = secondaryInfo;
    }

    @XmlAttribute
    @VMstoreOnly
    public String getReplicationIp() {
        return replicationIp;
    }

    public void setReplicationIp(String replicationIp) {
        this.replicationIp = replicationIp;
    }

    /**
     * Writes the same replicationIp field as setReplicationIp, so whichever of the two setters is
     * called last wins.
     */
    public void setLocalReplicationIp(String localReplicationIp) {
        this.replicationIp = localReplicationIp;
    }

    /**
     * Final, so subclasses keep this mapping: an XML attribute converted through DateTimeAdapter,
     * defaulting to the epoch.
     */
    @Override
    @XmlAttribute
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    public final DateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    @Override
    public void setLastUpdatedTime(DateTime l) {
        lastUpdatedTime = l;
    }

    /**
     * Uses reflection over all fields, so lastUpdatedTime and any field added later appear
     * automatically; nested objects print through their own toString.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @XmlElement
    public SyncReplResyncStats getResyncStats() {
        return resyncStats;
    }

    public void setResyncStats(SyncReplResyncStats resyncStats) {
        this.resyncStats = resyncStats;
    }

    /**
     * Boxed Double that stays null until set; no range is enforced, so nothing here keeps it
     * between 0 and 100.
     */
    @TgcOnly
    @XmlElement
    public Double getInSyncTimePercent() {
        return inSyncTimePercent;
    }

    public void setInSyncTimePercent(Double inSyncTimePercent) {
        this.inSyncTimePercent = inSyncTimePercent;
    }
}
