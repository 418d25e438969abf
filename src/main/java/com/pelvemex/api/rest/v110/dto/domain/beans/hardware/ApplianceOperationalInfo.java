/*
 * Holds one snapshot of an appliance's operating state: the sample time, uptime text, count of
 * unread alerts, whether the filesystem is up, and an urgent message. Every getter carries
 * @XmlAttribute, so JAXB writes each value as an attribute of the root element rather than as a
 * child element, and the setters store values without checks.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ApplianceOperationalInfo extends PelvemexObject {

    private long sampleTime;
    private String uptime;
    private int alertsUnreadCount;
    private boolean isFilesystemUp;
    private String urgentMessage;

    @XmlAttribute
    public long getSampleTime() {
        return sampleTime;
    }

    public void setSampleTime(long sampleTime) {
        this.sampleTime = sampleTime;
    }

    @XmlAttribute
    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    @XmlAttribute
    public int getAlertsUnreadCount() {
        return alertsUnreadCount;
    }

    public void setAlertsUnreadCount(int alertsUnreadCount) {
        this.alertsUnreadCount = alertsUnreadCount;
    }

    /**
     * The getter and setter share the bean name isFilesystemUp, so JAXB reads and writes the
     * attribute under that name; renaming only one of them breaks unmarshalling.
     */
    @XmlAttribute
    public boolean getIsFilesystemUp() {
        return isFilesystemUp;
    }

    public void setIsFilesystemUp(boolean filesystemUp) {
        isFilesystemUp = filesystemUp;
    }

    @XmlAttribute
    public String getUrgentMessage() {
        return urgentMessage;
    }

    public void setUrgentMessage(String urgentMessage) {
        this.urgentMessage = urgentMessage;
    }
}
