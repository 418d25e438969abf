package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents an error in the appliance capacity status response
 */
@XmlRootElement
public class ApplianceCapacityErrorInfo extends PelvemexObject {
    /**
     * These fields are package-private, so code in this package can change them without the
     * setters. errorCode is a primitive, so it reads 0 after the no-argument constructor.
     */
    int errorCode;
    String errorName;
    String errorDescription;
    String errorDetailDescription;

    /**
     * <p>Constructor for ApplianceCapacityErrorInfo.</p>
     */
    public ApplianceCapacityErrorInfo() {
    }

    /**
     * <p>Constructor for ApplianceCapacityErrorInfo.</p>
     *
     * @param errorCode an int.
     * @param errorName a {@link java.lang.String} object.
     * @param errorDescription a {@link java.lang.String} object.
     * @param errorDetailDescription a {@link java.lang.String} object.
     */
    public ApplianceCapacityErrorInfo(int errorCode, String errorName, String errorDescription,
                                      String errorDetailDescription) {
        // The four values are stored as given. None is checked for null, empty or range.
        this.errorCode = errorCode;
        this.errorName = errorName;
        this.errorDescription = errorDescription;
        this.errorDetailDescription = errorDetailDescription;
    }

    /**
     * <p>Getter for the field <code>errorCode</code>.</p>
     *
     * @return an int.
     */
    @XmlAttribute
    public int getErrorCode() {
        // Each getter is marked @XmlAttribute, so JAXB writes these fields as attributes of the
        // root element. A null string attribute is left out, while errorCode is always written.
        return errorCode;
    }

    /**
     * <p>Setter for the field <code>errorCode</code>.</p>
     *
     * @param errorCode an int.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * <p>Getter for the field <code>errorName</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    @XmlAttribute
    public String getErrorName() {
        return errorName;
    }

    /**
     * <p>Setter for the field <code>errorName</code>.</p>
     *
     * @param errorName a {@link java.lang.String} object.
     */
    public void setErrorName(String errorName) {
        this.errorName = errorName;
    }

    /**
     * <p>Getter for the field <code>errorDescription</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    @XmlAttribute
    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * <p>Setter for the field <code>errorDescription</code>.</p>
     *
     * @param errorDescription a {@link java.lang.String} object.
     */
    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * <p>Getter for the field <code>errorDetailDescription</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    @XmlAttribute
    public String getErrorDetailDescription() {
        return errorDetailDescription;
    }

    /**
     * <p>Setter for the field <code>errorDetailDescription</code>.</p>
     *
     * @param errorDetailDescription a {@link java.lang.String} object.
     */
    public void setErrorDetailDescription(String errorDetailDescription) {
        this.errorDetailDescription = errorDetailDescription;
    }

    /**
     * Null strings print as "null". For example, code 5 with nothing else set gives
     * "ApplianceCapacityErrorInfo [errorCode=5, errorName=null, errorDescription=null,
     * errorDetailDescription=null]".
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("ApplianceCapacityErrorInfo [errorCode=").append(errorCode);
        sb.append(", errorName=").append(errorName);
        sb.append(", errorDescription=").append(errorDescription);
        sb.append(", errorDetailDescription=").append(errorDetailDescription).append("]");
        return sb.toString();
    }
}
