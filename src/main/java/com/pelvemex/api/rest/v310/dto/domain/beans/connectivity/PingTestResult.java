/*
 * Reports a ping outcome as a success flag plus free-form detail text, both as XML attributes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.connectivity;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Outcome of a ping test.
 */
@XmlRootElement
public class PingTestResult extends PelvemexObject {

    private boolean successful;
    private String detail;

    /**
     * The getter is named isSuccessful, so the JAXB property and attribute are named successful;
     * the value stays false until setSuccessful(true) runs.
     */
    @XmlAttribute
    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    @XmlAttribute
    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "PingTestResult [successful=" + successful + ", detail=" + detail + "]";
    }
}
