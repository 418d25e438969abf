package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.ReplLinkStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CloudReplDestination;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPathThrottle;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * ReplLink information that is returned by a query to the Pelvemex server.
 * ReplLink is a combination of paramters passed for a DatastoreReplicationPath
 * along with some additional fields.
 */
@XmlRootElement
public class ReplLink extends ManagedEntity {
    /**
     * Fields stay null, 0 or 0.0 until set, and the annotated getters decide what JAXB writes.
     */
    private String sourceClusterMemberId;
    private String destClusterMemberId;
    private String sourceIp;
    private String destIp;
    /**
     * Holds 0 until set; nothing in this class checks the port range.
     */
    private int destPort;
    private DatastoreReplicationPathThrottle linkThrottle;
    private double dataProtectedInADay;
    private double dataProtecedInAWeek;
    private String destPassphrase;
    private String displayName;
    private DatastoreReplicationPath.Type type;

    private Stats<ReplLinkStat> stat;

    private CloudReplDestination cloudReplDestination;

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling.
     */
    public ReplLink() {}

    /**
     * Passes the id on to the ManagedEntity constructor.
     */
    public ReplLink(Uuid u) {
        super(u);
    }

    /**
     * Get the ClusterMember ID of the Source ClusterMember for this
     * ReplLink.
     *
     * @return The Source ClusterMember ID for the ReplLink.
     */
    @XmlAttribute
    public String getSourceClusterMemberId() {
        return sourceClusterMemberId;
    }

    /**
     * Set the ClusterMember ID of the Source ClusterMember for this
     * ReplLink.
     *
     * @param sourceClusterMemberId The Source ClusterMember ID for the ReplLink.
     */
    public void setSourceClusterMemberId(String sourceClusterMemberId) {
        this.sourceClusterMemberId = sourceClusterMemberId;
    }

    /**
     * Get the ClusterMember ID of the Destination ClusterMember for this
     * ReplLink.
     *
     * @return The Destiantion ClusterMember ID for the ReplLink.
     */
    @XmlAttribute
    public String getDestClusterMemberId() {
        return destClusterMemberId;
    }

    /**
     * Set the ClusterMember ID of the Destination ClusterMember for this
     * ReplLink.
     *
     * @param destClusterMemberId The Destination ClusterMember ID for the ReplLink.
     */
    public void setDestClusterMemberId(String destClusterMemberId) {
        this.destClusterMemberId = destClusterMemberId;
    }

    /**
     * Get the Source IP for this ReplLink. This IP will be used to establish
     * a link from the Source to the Destination.
     *
     * @return The Source IP Address for the ReplLink.
     */
    @XmlAttribute
    public String getSourceIp() {
        return sourceIp;
    }

    /**
     * Set the Source IP for this ReplLink. This IP will be used to establish
     * a link from the Source to the Destination.
     *
     * @param sourceIp The Source IP Address for the ReplLink.
     */
    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    /**
     * Get the Destination IP for this ReplLink. This IP will be used to establish
     * a link from the Source to the Destination.
     *
     * @return The Destination IP Address for the ReplLink.
     */
    @XmlAttribute
    public String getDestIp() {
        return destIp;
    }

    /**
     * Set the Destination IP for this ReplLink. This IP will be used to establish
     * a link from the Source to the Destination.
     *
     * @param destIp The Destination IP Address for the ReplLink.
     */
    public void setDestIp(String destIp) {
        this.destIp = destIp;
    }

    /**
     * Get the Destination Port for this ReplLink. This Port will be used to establish
     * a connection from the Source to the Destination using the Destination IP.
     *
     * @return The Destination Port number for the ReplLink.
     */
    @XmlAttribute
    public int getDestPort() {
        return destPort;
    }

    /**
     * Set the Destination Port for this ReplLink. This port number will be used to establish
     * a connection from the Source to the Destination with the Destination IP.
     *
     * @param destPort The Destination Port number for the ReplLink.
     */
    public void setDestPort(int destPort) {
        this.destPort = destPort;
    }

    /**
     * Get the max bandwidth that has been set for this ReplLink.
     *
     * @return The max bandwidth configured for the ReplLink.
     */
    @XmlElement
    public DatastoreReplicationPathThrottle getLinkThrottle() {
        // Written as a nested element rather than an attribute; when null, no element is written.
        return linkThrottle;
    }

    /**
     * Set the max bandwidth that has been set for this ReplLink.
     *
     * @param linkThrottle The max bandwidth to be configured for the ReplLink.
     */
    public void setLinkThrottle(DatastoreReplicationPathThrottle linkThrottle) {
        this.linkThrottle = linkThrottle;
    }

    /**
     * Written as the attribute "dataProtectedInADay"; it stays 0.0 until set.
     */
    @XmlAttribute
    public double getDataProtectedInADay() {
        return dataProtectedInADay;
    }

    public void setDataProtectedInADay(double dataProtectedInADay) {
        this.dataProtectedInADay = dataProtectedInADay;
    }

    /**
     * The XML attribute name comes from this getter, so renaming it or its setter changes the name
     * clients read.
     */
    @XmlAttribute
    public double getDataProtecedInAWeek() {
        return dataProtecedInAWeek;
    }

    public void setDataProtecedInAWeek(double dataProtecedInAWeek) {
        this.dataProtecedInAWeek = dataProtecedInAWeek;
    }

    @XmlAttribute
    public String getDestPassphrase() {
        return destPassphrase;
    }

    public void setDestPassphrase(String destPassphrase) {
        this.destPassphrase = destPassphrase;
    }

    @XmlAttribute
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Nested element that stays null unless stats are attached, in which case nothing is written.
     */
    @XmlElement
    public Stats<ReplLinkStat> getStat() {
        return stat;
    }

    public void setStat(Stats<ReplLinkStat> stat) {
        this.stat = stat;
    }

    /**
     * Get the ReplLink Type.
     *
     * @return  The Replication Path Type.
     */
    @XmlAttribute
    public DatastoreReplicationPath.Type getType() {
        return type;
    }

    /**
     * Set the ReplLink Path Type.
     *
     * @param type  The ReplLink Type.
     */
    public void setType(DatastoreReplicationPath.Type type) {
        this.type = type;
    }

    /**
     * Get the CloudReplDestination
     *
     * @return The CloudReplDestination for this ReplLink
     */
    @XmlElement
    public CloudReplDestination getCloudReplDestination() {
        return cloudReplDestination;
    }

    /**
     * Set the CloudReplDestination
     *
     * @param cloudReplDestination The CloudReplDestination for this ReplLink.
     */
    public void setCloudReplDestination(CloudReplDestination cloudReplDestination) {
        this.cloudReplDestination = cloudReplDestination;
    }
}
