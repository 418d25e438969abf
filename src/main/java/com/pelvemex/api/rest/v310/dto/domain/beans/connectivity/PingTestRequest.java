/*
 * Carries the settings of a ping test as an XML root element: target host name, packet size and
 * source IP, each mapped to an attribute by its getter. Host name and source IP carry validation
 * constraints that a validator checks when it processes the object.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.connectivity;

import com.pelvemex.api.rest.util.validation.constraints.HostName;
import com.pelvemex.api.rest.util.validation.constraints.IP;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PingTestRequest extends PelvemexObject {
    @HostName
    protected String hostName;

    /**
     * No constraint is declared, so any int passes, and 0 is used when the attribute is absent.
     */
    protected int packetSize;

    @IP
    protected String sourceIP;

    @XmlAttribute
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @XmlAttribute
    public int getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    @XmlAttribute
    public String getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(String sourceIP) {
        this.sourceIP = sourceIP;
    }

    @Override
    public String toString() {
        // Builds a bracketed list of fields; a null string appends as the text "null".
        StringBuffer sb = new StringBuffer();
        sb.append("PingTestRequest [hostName=");
        sb.append(hostName);
        sb.append(", packetSize=");
        sb.append(packetSize);
        sb.append(", sourceIP=");
        sb.append(sourceIP);
        sb.append("]");
        return sb.toString();
    }
}
