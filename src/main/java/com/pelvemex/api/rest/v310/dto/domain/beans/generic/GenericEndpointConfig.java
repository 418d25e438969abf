/*
 * Carries an endpoint configuration string plus a second, sensitive one for XML binding, with the
 * string form from Util.toString.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.generic;

import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@SuppressWarnings("serial")
public class GenericEndpointConfig extends PelvemexObject {
    private String configInfo;

    @AuditLogExclude
    private transient String sensitiveConfigInfo;

    @XmlAttribute
    public String getConfigInfo() {
        return configInfo;
    }

    public void setConfigInfo(String configInfo) {
        this.configInfo = configInfo;
    }

    @XmlAttribute
    public String getSensitiveConfigInfo() {
        return sensitiveConfigInfo;
    }

    public void setSensitiveConfigInfo(String sensitiveConfigInfo) {
        this.sensitiveConfigInfo = sensitiveConfigInfo;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
