/*
 * Records the state of a session with a storage appliance: the time of the last successful API
 * request, whether it is connected, and an error code. connected is a boxed Boolean, so null (not
 * known) differs from false. Each SessionErrorCode constant overrides toString to return its own
 * name, so the string form always equals name().
 */
package com.pelvemex.api.rest.v300.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.Date;

import javax.xml.bind.annotation.XmlEnum;

public class VmstoreSessionStatusInfo extends PelvemexObject {

    private Date lastSuccesAPIRequestTime;

    /**
     * Null means the state is not set, which differs from false.
     */
    private Boolean connected;

    /**
     * Stays null until an error is set.
     */
    private SessionErrorCode errorCode;

    /**
     * Typed as String in XML, with each constant serialized as its name.
     */
    @XmlEnum(String.class)
    public static enum SessionErrorCode {
        UNKNOWN_HOST_ERROR {
            public String toString() {
                return "UNKNOWN_HOST_ERROR";
            }
        },
        NETWORK_ERROR {
            public String toString() {
                return "NETWORK_ERROR";
            }
        },
        API_VERSION_UNKNOWN {
            public String toString() {
                return "API_VERSION_UNKNOWN";
            }
        },
        API_VERSION_NOT_SUPPORTED {
            public String toString() {
                return "API_VERSION_NOT_SUPPORTED";
            }
        },
        MAX_SESSION_LIMIT_REACHED {
            public String toString() {
                return "MAX_SESSION_LIMIT_REACHED";
            }
        },
        ADMIN_AUTHENTICATION_ERROR {
            public String toString() {
                return "ADMIN_AUTHENTICATION_ERROR";
            }
        },
        TC_AUTHENTICATION_ERROR {
            public String toString() {
                return "TC_AUTHENTICATION_ERROR";
            }
        },
        INSUFFICIENT_LICENSES {
            public String toString() {
                return "INSUFFICIENT_LICENSES";
            }
        },
        SESSION_LOGIN_ERROR {
            public String toString() {
                return "SESSION_LOGIN_ERROR";
            }
        },
        UNEXPECTED_SESSION_ERROR {
            public String toString() {
                return "UNEXPECTED_SESSION_ERROR";
            }
        },
    }

    public Date getLastSuccesAPIRequestTime() {
        return lastSuccesAPIRequestTime;
    }

    public void setLastSuccesAPIRequestTime(Date lastSuccesAPIRequestTime) {
        this.lastSuccesAPIRequestTime = lastSuccesAPIRequestTime;
    }

    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public SessionErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(SessionErrorCode errorCode) {
        this.errorCode = errorCode;
    }

}
