/*
 * Models a replication path between a source and a destination address as a JAXB root element,
 * with a port, a passphrase, ids, a display name, and two optional nested elements: a throttle
 * window and a cloud destination. Scalars map to attributes and the two nested beans to child
 * elements, so a null throttle or cloud destination is left out of the XML output. It also
 * declares a Type enum with outgoing and incoming values. No method checks or links fields; each
 * setter stores its argument as given.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DatastoreReplicationPath extends PelvemexObject
{



    private String sourceIp;

    private String destinationIp;

    /**
     * As a primitive int, an unset port reads as 0 rather than null; the same holds for
     * internalId, which is a long.
     */
    private int destinationPort;

    private String destinationPassphrase;

    private DatastoreReplicationPathThrottle throttle;

    private long internalId;

    private String displayName;

    private String id;

    private String sourceClusterMemberId;

    private CloudReplDestination cloudReplDestination;

    /**
     * Serialized by constant name, so the text is "OUTGOING" or "INCOMING".
     */
    @XmlEnum(String.class)
    public static enum Type
    {
        OUTGOING,
        INCOMING
    }

    /**
     * Assigning null here matches the field default, so a new path has no throttle element until
     * setThrottle is called.
     */
    public DatastoreReplicationPath()
    {
        throttle = null;
    }

    @XmlAttribute
    public String getSourceIp()
    {
        return sourceIp;
    }

    public void setSourceIp(
            final String sourceIp)
    {
        this.sourceIp = sourceIp;
    }

    @XmlAttribute
    public String getDestinationIp()
    {
        return destinationIp;
    }

    public void setDestinationIp(
            final String destinationIp)
    {
        this.destinationIp = destinationIp;
    }

    @XmlAttribute
    public int getDestinationPort()
    {
        return destinationPort;
    }

    public void setDestinationPort(
            final int destinationPort)
    {
        this.destinationPort = destinationPort;
    }

    @XmlElement
    public DatastoreReplicationPathThrottle getThrottle()
    {
        return throttle;
    }

    public void setThrottle(
            final DatastoreReplicationPathThrottle throttle)
    {
        this.throttle = throttle;
    }

    @XmlAttribute
    public String getDestinationPassphrase()
    {
        return destinationPassphrase;
    }

    public void setDestinationPassphrase(
            final String destinationPassphrase)
    {
        this.destinationPassphrase = destinationPassphrase;
    }

    @XmlAttribute
    public long getInternalId()
    {
        return internalId;
    }

    public void setInternalId(
            final long internalId)
    {
        this.internalId = internalId;
    }

    @XmlAttribute
    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(
            final String displayName)
    {
        this.displayName = displayName;
    }

    @XmlAttribute

    public String getId()
    {
        return id;
    }

    public void setId(
            final String id)
    {
        this.id = id;
    }

    @XmlAttribute
    @TgcOnly
    public String getSourceClusterMemberId()
    {
        return sourceClusterMemberId;
    }

    public void setSourceClusterMemberId(
            final String sourceClusterMemberId)
    {
        this.sourceClusterMemberId = sourceClusterMemberId;
    }

    @XmlElement
    public CloudReplDestination getCloudReplDestination() {
        return this.cloudReplDestination;
    }

    public void setCloudReplDestination(final CloudReplDestination cloudReplDestination) {
        this.cloudReplDestination = cloudReplDestination;
    }
}
