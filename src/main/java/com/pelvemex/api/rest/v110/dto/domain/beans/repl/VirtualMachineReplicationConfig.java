/*
 * Describes one VM's replication relationship as a JAXB bean: the VM and datastore UUIDs, a
 * numeric id, the path it runs over, whether this side is the source, an alert threshold, flags
 * and the latest performance stat. Scalars map to XML attributes, while the UUIDs, path and stat
 * become nested elements. Accessors store and return values as given, except setVmUuidReference,
 * which wraps a string in a new Uuid.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.repl;

import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.ReplicationStat;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Configuration properties for source or destination entity replication.
 */
@XmlRootElement
public class VirtualMachineReplicationConfig extends PelvemexObject {

    private Uuid datastoreUuid;
    private Uuid vmUuid;
    private long id;
    private boolean isPaused;
    private DatastoreReplicationPath path;
    private boolean isSource;
    /**
     * Lag alert threshold in minutes; reads 0 if never set, since the field is a primitive int.
     */
    private int alertThresholdMinutes;
    private boolean replicateParentsRequested;
    private boolean isOneshot;
    private ReplicationStat stat;
    private String sourceIpAddress;

    public VirtualMachineReplicationConfig() {
    }

    /**
     * Sets only the id; every other field keeps its default, and this() runs the no-arg
     * constructor first.
     */
    public VirtualMachineReplicationConfig(long replId) {
        this();
        this.id = replId;
    }

    /**
     * @return true if the replication is paused, false otherwise.
     */
    @XmlAttribute
    public boolean getIsPaused() {
        return isPaused;
    }

    public void setIsPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }

    @XmlElement
    public DatastoreReplicationPath getPath() {
        return path;
    }

    /**
     * Holds the whole path, whose getDestinationIp gives the far end; the source address is kept
     * separately in sourceIpAddress.
     */
    public void setPath(DatastoreReplicationPath replLink) {
        this.path = replLink;
    }

    @XmlAttribute
    public boolean getIsSource() {
        return isSource;
    }

    public void setIsSource(boolean source) {
        this.isSource = source;
    }

    @XmlAttribute
    public int getAlertThresholdMinutes() {
        return alertThresholdMinutes;
    }

    public void setAlertThresholdMinutes(int lagAlertThresholdInMin) {
        this.alertThresholdMinutes = lagAlertThresholdInMin;
    }

    /**
     * @return true if replication of the parents was requested, false otherwise.
     */
    @XmlAttribute
    public boolean isReplicateParentsRequested() {
        return replicateParentsRequested;
    }

    public void setReplicateParentsRequested(boolean replicateParentsRequested) {
        this.replicateParentsRequested = replicateParentsRequested;
    }

    @XmlAttribute
    public boolean getIsOneshot() {
        return isOneshot;
    }

    public void setIsOneshot(boolean oneshot) {
        this.isOneshot = oneshot;
    }

    /**
     * @return replication configuration id
     */
    @XmlAttribute
    public long getId() {
        return id;
    }

    public void setId(long replConfigId) {
        this.id = replConfigId;
    }

    @XmlElement
    public Uuid getVmUuid() {
        return vmUuid;
    }

    public void setVmUuid(Uuid vmUuid) {
        this.vmUuid = vmUuid;
    }

    @XmlElement
    public Uuid getDatastoreUuid() {
        return datastoreUuid;
    }

    public void setDatastoreUuid(Uuid datastoreUuid) {
        this.datastoreUuid = datastoreUuid;
    }

    /**
     * Most recent replication perf slice.
     *
     * @return the most recent replication performance slice.
     */
    @XmlElement
    public ReplicationStat getStat() {
        // Null until setStat is called, in which case JAXB omits the stat element.
        return stat;
    }

    public void setStat(ReplicationStat lastReplPerfSlice) {
        this.stat = lastReplPerfSlice;
    }

    /**
     * The source IP of this replication relationship. The destination IP can be obtained from the replication path.
     *
     * @return The source IP address / hostname.
     */
    @XmlAttribute
    public String getSourceIpAddress() {
        return sourceIpAddress;
    }

    public void setSourceIpAddress(String sourceIpAddress) {
        this.sourceIpAddress = sourceIpAddress;
    }

    /**
     * Replaces vmUuid with a new Uuid built from the string; with no matching getter, JAXB does
     * not treat it as a property.
     */
    public void setVmUuidReference(String vmUuidRef) {
        this.vmUuid = new Uuid(vmUuidRef);
    }
}
