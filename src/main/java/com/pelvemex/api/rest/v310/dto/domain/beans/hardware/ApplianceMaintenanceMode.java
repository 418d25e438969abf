package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

/**
 * Appliance maintenance settings.
 *
 */
@XmlRootElement
public class ApplianceMaintenanceMode extends PelvemexObject {

    /**
     * True, if maintenance mode should be enabled; False if maintenance mode should be disabled.
     */
    private boolean isEnabled;

    /**
     * Time at which maintenance mode should be enabled.
     */
    private DateTime startTime;

    /**
     * Time at which maintenance mode should be disabled.
     */
    private DateTime endTime;

    /**
     * No-argument constructor kept so JAXB can create the object before setting its properties.
     */
    public ApplianceMaintenanceMode() {
        super();
    }

    /**
     * No check that startTime comes before endTime, and either may be null; the times are kept
     * even when isEnabled is false.
     */
    public ApplianceMaintenanceMode(boolean isEnabled, DateTime startTime, DateTime endTime) {
        this.isEnabled = isEnabled;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * @return True, if maintenance mode should be enabled; False if maintenance mode should be disabled.
     */
    @XmlAttribute
    public boolean getIsEnabled() {
        // Primitive, so a request without this attribute unmarshals as false.
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * @return Time at which maintenance mode should be enabled.
     */
    @XmlAttribute
    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    /**
     * @return Time at which maintenance mode should be disabled.
     */
    @XmlAttribute
    public DateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }
}
