/*
 * Carries one replication path between appliances as a JAXB bean: source and destination
 * addresses, destination port and passphrase, an optional throttle schedule, two identifiers, a
 * display name and a paused flag. Accessors store and return values unchecked; JAXB maps the
 * scalars to XML attributes and the throttle to a nested element.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.repl;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Defines a replication path with one or more Pelvemex VMstore appliances/datastores.
 */

@XmlRootElement
public class DatastoreReplicationPath extends PelvemexObject {
    private String sourceIp;
    private String destinationIp;
    private int destinationPort;
    private String destinationPassphrase;
    private DatastoreReplicationPathThrottle throttle;
    /**
     * A numeric id distinct from the string id below, which VirtualMachineCloneSpec refers to as
     * replicationPathId.
     */
    private long internalId;
    private String displayName;
    /**
     * Primitive fields default to false or zero, so an unset port reads 0 and an unset path reads
     * as not paused.
     */
    private boolean isPaused;
    private String id;

    public enum Type {
        OUTGOING, INCOMING;
    }

    /**
     * No-argument constructor that JAXB needs to create the bean when unmarshalling.
     */
    public DatastoreReplicationPath() {
    }

    /**
     * @return source IP used for replication
     */
    @XmlAttribute
    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    /**
     * @return destination IP of the destination appliance/datastore
     */
    @XmlAttribute
    public String getDestinationIp() {
        return destinationIp;
    }

    public void setDestinationIp(String destinationIp) {
        this.destinationIp = destinationIp;
    }

    /**
     * @return port number of the destination appliance/datastore
     */
    @XmlAttribute
    public int getDestinationPort() {
        return destinationPort;
    }

    public void setDestinationPort(int destinationPort) {
        this.destinationPort = destinationPort;
    }

    /**
     * A null throttle leaves the element out of the XML output.
     */
    @XmlElement
    public DatastoreReplicationPathThrottle getThrottle() {
        return throttle;
    }

    public void setThrottle(DatastoreReplicationPathThrottle throttle) {
        this.throttle = throttle;
    }

    @XmlAttribute
    public String getDestinationPassphrase() {
        return destinationPassphrase;
    }

    public void setDestinationPassphrase(String destinationPassphrase) {
        this.destinationPassphrase = destinationPassphrase;
    }

    @XmlAttribute
    public long getInternalId() {
        return internalId;
    }

    public void setInternalId(long internalId) {
        this.internalId = internalId;
    }

    @XmlAttribute
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Getter is named getIsPaused, so the JAXB attribute is isPaused rather than paused.
     */
    @XmlAttribute
    public boolean getIsPaused() {
        return isPaused;
    }

    public void setIsPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }

    @XmlAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
