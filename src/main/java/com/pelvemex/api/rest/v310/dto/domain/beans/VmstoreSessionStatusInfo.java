/*
 * Reports the state of a session with a VMstore: whether it is connected, when its last successful
 * API request happened, and an error code describing a failure. Each getter carries the JAXB
 * annotation, and the setters carry none. The time and the connected flag are written as
 * attributes of the root element, while the error code is written as a child element.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Information regarding a VMstore session status.
 *
 */
@XmlRootElement
public class VmstoreSessionStatusInfo extends PelvemexObject {

    @XmlEnum(String.class)
    public enum SessionErrorCode {
        UNKNOWN_HOST_ERROR {
            @Override
            public String toString() {
                return "UNKNOWN_HOST_ERROR";
            }
        },
        NETWORK_ERROR {
            @Override
            public String toString() {
                return "NETWORK_ERROR";
            }
        },
        API_VERSION_UNKNOWN {
            @Override
            public String toString() {
                return "API_VERSION_UNKNOWN";
            }
        },
        API_VERSION_NOT_SUPPORTED {
            @Override
            public String toString() {
                return "API_VERSION_NOT_SUPPORTED";
            }
        },
        MAX_SESSION_LIMIT_REACHED {
            @Override
            public String toString() {
                return "MAX_SESSION_LIMIT_REACHED";
            }
        },
        ADMIN_AUTHENTICATION_ERROR {
            @Override
            public String toString() {
                return "ADMIN_AUTHENTICATION_ERROR";
            }
        },
        TC_AUTHENTICATION_ERROR {
            @Override
            public String toString() {
                return "TC_AUTHENTICATION_ERROR";
            }
        },
        INSUFFICIENT_LICENSES {
            @Override
            public String toString() {
                return "INSUFFICIENT_LICENSES";
            }
        },
        SESSION_LOGIN_ERROR {
            @Override
            public String toString() {
                return "SESSION_LOGIN_ERROR";
            }
        },
        UNEXPECTED_SESSION_ERROR {
            @Override
            public String toString() {
                return "UNEXPECTED_SESSION_ERROR";
            }
        };
    }

    /**
     * Left null until set, and JAXB omits a null attribute from the output.
     */
    private Date lastSuccesAPIRequestTime;

    /**
     * Boxed Boolean, so "not reported" (null) stays distinct from false, which a primitive would
     * force.
     */
    private Boolean connected;

    /**
     * Null when no error applies, and the errorCode element is then left out of the XML.
     */
    private SessionErrorCode errorCode;

    /**
     * This is a java.util.Date, not a Joda DateTime, so the package's DateTime adapter does not
     * apply. JAXB's default dateTime format is used instead.
     */
    @XmlAttribute
    public Date getLastSuccesAPIRequestTime() {
        return lastSuccesAPIRequestTime;
    }

    public void setLastSuccesAPIRequestTime(Date lastSuccesAPIRequestTime) {
        this.lastSuccesAPIRequestTime = lastSuccesAPIRequestTime;
    }

    @XmlAttribute
    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    @XmlElement
    public SessionErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(SessionErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
