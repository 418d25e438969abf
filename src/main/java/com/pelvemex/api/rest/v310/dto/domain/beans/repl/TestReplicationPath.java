/*
 * Describes a replication path to be tested as a JAXB root element. Source and destination
 * addresses, port, passphrase and a test type of ALL, EXCLUDE_ENCRYPTION or ONLY_ENCRYPTION are
 * written as attributes, and an optional cloud destination is written as a nested element. It has
 * the same addressing fields as DatastoreReplicationPath but no ids or throttle.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestReplicationPath extends PelvemexObject {

    private String sourceIp;

    private String destinationIp;

    /**
     * As a primitive int, the port reads 0 when it was never set or is absent from the input.
     */
    private int destinationPort;

    private String destinationPassphrase;

    /**
     * Null until set, because no constructor assigns a default; a switch over it needs a null
     * check first.
     */
    private TestReplicationType testType;

    private CloudReplDestination cloudReplDestination;

    /**
     * Constants serialize by name; the space before the comma after EXCLUDE_ENCRYPTION has no
     * effect.
     */
    @XmlEnum(String.class)
    public static enum TestReplicationType {
        ALL,
        EXCLUDE_ENCRYPTION ,
        ONLY_ENCRYPTION
    }

    public TestReplicationPath() {
    }

    @XmlAttribute
    public String getSourceIp() {
        return this.sourceIp;
    }

    public void setSourceIp(final String sourceIp) {
        this.sourceIp = sourceIp;
    }

    @XmlAttribute
    public String getDestinationIp() {
        return this.destinationIp;
    }

    public void setDestinationIp(final String destinationIp) {
        this.destinationIp = destinationIp;
    }

    @XmlAttribute
    public int getDestinationPort() {
        return this.destinationPort;
    }

    public void setDestinationPort(final int destinationPort) {
        this.destinationPort = destinationPort;
    }


    @XmlAttribute
    public String getDestinationPassphrase() {
        return this.destinationPassphrase;
    }

    public void setDestinationPassphrase(final String destinationPassphrase) {
        this.destinationPassphrase = destinationPassphrase;
    }

    @XmlAttribute
    public TestReplicationType getTestType() {
        return testType;
    }

    public void setTestType(TestReplicationType testType) {
        this.testType = testType;
    }

    @XmlElement
    public CloudReplDestination getCloudReplDestination() {
        return this.cloudReplDestination;
    }

    public void setCloudReplDestination(final CloudReplDestination cloudReplDestination) {
        this.cloudReplDestination = cloudReplDestination;
    }
}
