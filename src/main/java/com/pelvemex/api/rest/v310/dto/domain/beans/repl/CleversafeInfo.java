/*
 * Carries a data endpoint, an admin endpoint and an access and secret key pair for a cloud store
 * as a JAXB root element. All four getters are annotated @XmlAttribute, so each value maps to an
 * attribute, and fields left unset remain null.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CleversafeInfo extends PelvemexObject {
    private String dataEndPoint;
    private String adminEndPoint;
    private String accessKey;
    private String secretKey;

    /**
     * Kept public and empty so JAXB can create the object during unmarshalling and then fill it
     * through the setters.
     */
    public CleversafeInfo() {
    }

    @XmlAttribute
    public String getDataEndPoint() {
        return dataEndPoint;
    }

    public void setDataEndPoint(final String dataEndPoint) {
        this.dataEndPoint = dataEndPoint;
    }

    @XmlAttribute
    public String getAdminEndPoint() {
        return adminEndPoint;
    }

    public void setAdminEndPoint(final String adminEndPoint) {
        this.adminEndPoint = adminEndPoint;
    }

    @XmlAttribute
    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(final String accessKey) {
        this.accessKey = accessKey;
    }

    @XmlAttribute
    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
