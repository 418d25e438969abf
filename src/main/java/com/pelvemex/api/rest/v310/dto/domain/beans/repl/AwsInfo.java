/*
 * Holds a region and an access and secret key pair as a JAXB root element. Each getter carries
 * @XmlAttribute, so all three values serialize as attributes, and any value left unset stays null.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AwsInfo extends PelvemexObject {
    private String region;
    private String accessKey;
    private String secretKey;

    /**
     * JAXB needs this public no-argument constructor to create the bean before it calls the
     * setters during unmarshalling.
     */
    public AwsInfo() {
    }

    @XmlAttribute
    public String getRegion() {
        return region;
    }

    public void setRegion(final String region) {
        this.region = region;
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
