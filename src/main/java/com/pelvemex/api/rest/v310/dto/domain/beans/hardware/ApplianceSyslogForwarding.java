/*
 * Holds one remote host for syslog forwarding, written as an XML attribute; it has XmlType and no
 * root element, so it is marshalled only when nested in another bean.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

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
