package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Provides information about the appliance state of the disk encryption.
 *
 */

@XmlRootElement

public class ApplianceDiskEncryptionInfo extends PelvemexObject {

    /**
     * Information about the appliance encryption state. Values Include: NONE, ENABLED_GOOD, ENABLED_BAD, DISABLED.
     */
    public enum ApplianceEncryptionState {
        /**
         * With no XmlEnumValue mapping, JAXB writes these constants by name, so renaming one
         * changes the value clients see in the state attribute.
         */
        NONE,

        ENABLED_GOOD,

        ENABLED_BAD,

        DISABLED
    }

    /**
     * Encryption state.
     */
    private ApplianceEncryptionState state;

    /**
     * Encryption message.
     */
    private String message;

    /**
     * Creation date and time of the key.
     */
    private long keyTimestamp;

    /**
     * Key vault information.
     */
    private KeyServer keyServer;
    
    /**
     * Indicates whether disk encryption with a FIPS compliant algorithm is enabled.
     */
    private boolean isFipsEncryptionEnabled;

    /**
     * @return Information about the appliance encryption state. Values Include: NONE, ENABLED_GOOD, ENABLED_BAD, DISABLED.
     */
    @XmlAttribute
    public ApplianceEncryptionState getState() {
        return state;
    }

    public void setState(ApplianceEncryptionState state) {
        this.state = state;
    }

    /**
     * @return Encryption message.
     */
    @XmlAttribute
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return Creation date and time of the key.
     */
    @XmlAttribute
    public long getKeyTimestamp() {
        // A primitive long, so an object whose key time was never set reports 0 instead of leaving
        // the attribute out.
        return keyTimestamp;
    }

    public void setKeyTimestamp(long keyTimestamp) {
        this.keyTimestamp = keyTimestamp;
    }

    /**
     * @return Key vault information.
     */
    @XmlElement
    public KeyServer getKeyServer() {
        // Marshalled as a nested element, not an attribute, because it is an object; when null,
        // JAXB leaves the element out.
        return keyServer;
    }

    public void setKeyServer(KeyServer keyServer) {
        this.keyServer = keyServer;
    }
    
	/**
	 * @return true if disk encryption with a FIPS compliant algorithm is enabled, else false.
	 */

    @XmlAttribute
	public boolean getIsFipsEncryptionEnabled() {
		// JAXB takes the attribute name isFipsEncryptionEnabled from this getter's name, so
		// renaming the getter renames the attribute.
		return isFipsEncryptionEnabled;
	}

	public void setIsFipsEncryptionEnabled(boolean isFipsEncryptionEnabled) {
		this.isFipsEncryptionEnabled = isFipsEncryptionEnabled;
	}

    @Override
    public String toString() {
        // A null keyServer prints as "null"; otherwise its own toString is used.
        return "[ state: " + state + ", message: " + message + ", keyTimestamp: " + keyTimestamp + ", keyServer: " + keyServer
                        + ", isFipsEncryptionEnabled: " + isFipsEncryptionEnabled + "]";
    }
}
