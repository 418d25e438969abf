/*
 * Carries the remote host for syslog forwarding as one JAXB attribute; with only the implicit
 * constructor, the host stays null until set.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ApplianceSyslogForwarding extends PelvemexObject {
    private String remoteHost;

    @XmlAttribute
    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }
}
