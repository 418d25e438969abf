package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.v310.dto.domain.beans.CriticalActionPrompt;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

/**
 * Operational information for an appliance.
 *
 */
@XmlRootElement
public class ApplianceOperationalInfo extends PelvemexObject {

    /**
     * Time at which the sample was collected.
     */
    private DateTime sampleTime;

    /**
     * Time for which the appliance has been active.
     */
    private String uptime;

    /**
     * Number of unread alerts.
     */
    private int alertsUnreadCount;

    /**
     * Indicates whether the filesystem is running.
     */
    private boolean isFilesystemUp;

    /**
     * Prompt for critical action to be taken.
     */
    private List<CriticalActionPrompt> criticalActionPrompts = new ArrayList<>();

    /**
     * Indicates any urgent message from the appliance.
     */
    private String urgentMessage;

    /**
     * Evaluation license message.
     */
    private String evalLicenseMessage;

    /**
     * @return Time at which the sample was collected.
     */
    @XmlAttribute
    public DateTime getSampleTime() {
        // A Joda DateTime here, while ApplianceFailedComponents uses java.util.Date for its sample
        // time.
        return sampleTime;
    }

    public void setSampleTime(DateTime sampleTime) {
        this.sampleTime = sampleTime;
    }

    /**
     * @return Time for which the appliance has been active.
     */
    @XmlAttribute
    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    /**
     * @return Number of unread alerts.
     */
    @XmlAttribute
    public int getAlertsUnreadCount() {
        // Primitive int: reads 0 both when there are no unread alerts and when the count was never
        // set.
        return alertsUnreadCount;
    }

    public void setAlertsUnreadCount(int alertsUnreadCount) {
        this.alertsUnreadCount = alertsUnreadCount;
    }

    /**
     * @return Indicates whether the filesystem is running.
     */
    @XmlAttribute
    public boolean getIsFilesystemUp() {
        // JAXB takes the attribute name isFilesystemUp from this getter's name; false when never
        // set.
        return isFilesystemUp;
    }

    public void setIsFilesystemUp(boolean filesystemUp) {
        isFilesystemUp = filesystemUp;
    }

    /**
     * @return Indicates any urgent message from the appliance.
     */
    @XmlAttribute
    public String getUrgentMessage() {
        return urgentMessage;
    }

    public void setUrgentMessage(String urgentMessage) {
        this.urgentMessage = urgentMessage;
    }

    /**
     * @return Prompt for critical action to be taken.
     */
    @XmlElement(name = "criticalActionPrompts")
    public List<CriticalActionPrompt> getCriticalActionPrompts() {
        // The list is created at construction, so this is non-null unless a caller sets null. The
        // live list is returned, each prompt marshals as its own criticalActionPrompts element,
        // and an empty list produces none.
        return criticalActionPrompts;
    }

    public void setCriticalActionPrompts(List<CriticalActionPrompt> criticalActionPrompts) {
        this.criticalActionPrompts = criticalActionPrompts;
    }

    /**
     * @return Evaluation license message.
     */
    @XmlAttribute
    public String getEvalLicenseMessage() {
        return evalLicenseMessage;
    }

    public void setEvalLicenseMessage(String evalLicenseMessage) {
        this.evalLicenseMessage = evalLicenseMessage;
    }
}
