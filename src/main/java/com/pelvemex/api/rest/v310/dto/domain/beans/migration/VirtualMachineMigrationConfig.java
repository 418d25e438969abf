/*
 * Holds the settings for one virtual machine migration as a JAXB root element: where it comes
 * from, where it goes and with what passphrase, plus any error and a numeric id. The getters write
 * the source IP and the three destination values as XML attributes and the error as a nested
 * element. The id getter carries no JAXB annotation here.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.migration;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public class VirtualMachineMigrationConfig extends PelvemexObject {
    private String sourceIP;
    private String destinationAddress;
    /**
     * Boxed, so a request can leave the port unset as null rather than reading as 0.
     */
    private Integer destinationPort;
    private String destinationPassphrase;
    private PelvemexError error;
    /**
     * Primitive, so it reads 0 until setId is called.
     */
    private long id;

    @XmlAttribute
    public String getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(String sourceIP) {
        this.sourceIP = sourceIP;
    }

    @XmlAttribute
    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    @XmlAttribute
    public Integer getDestinationPort() {
        return destinationPort;
    }

    public void setDestinationPort(Integer destinationPort) {
        this.destinationPort = destinationPort;
    }

    @XmlAttribute
    public String getDestinationPassphrase() {
        return destinationPassphrase;
    }

    public void setDestinationPassphrase(String destinationPassphrase) {
        this.destinationPassphrase = destinationPassphrase;
    }

    @XmlElement
    public PelvemexError getError() {
        return error;
    }

    public void setError(PelvemexError error) {
        this.error = error;
    }

    public long getId() {
        return id;
    }

    public void setId(long migrationConfigId) {
        this.id = migrationConfigId;
    }
}
