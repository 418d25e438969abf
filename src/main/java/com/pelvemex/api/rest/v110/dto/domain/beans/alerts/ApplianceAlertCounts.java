/*
 * Holds per-appliance alert tallies as a root XML element, with each value written as an
 * attribute. The counts are split by inbox versus archive and by alert versus notice, with a
 * separate count of unread alerts. The bean only stores what a caller sets and computes nothing
 * itself.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.alerts;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Appliance alert counts info bean.
 */
@XmlRootElement
public class ApplianceAlertCounts extends PelvemexObject {
    /**
     * uuid starts as an empty string rather than null, so its attribute appears even when never
     * set. Every count starts at 0 and, as a primitive, is always written.
     */
    private String uuid = "";
    private int numInboxAlerts = 0;
    private int numInboxNotices = 0;
    private int numArchivedAlerts = 0;
    private int numArchivedNotices = 0;
    private int numUnreadAlerts = 0;

    public ApplianceAlertCounts() {
    }

    @XmlAttribute
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @XmlAttribute
    public int getNumInboxAlerts() {
        return numInboxAlerts;
    }

    public void setNumInboxAlerts(int numInboxAlerts) {
        this.numInboxAlerts = numInboxAlerts;
    }

    @XmlAttribute
    public int getNumInboxNotices() {
        return numInboxNotices;
    }

    public void setNumInboxNotices(int numInboxNotices) {
        this.numInboxNotices = numInboxNotices;
    }

    @XmlAttribute
    public int getNumArchivedAlerts() {
        return numArchivedAlerts;
    }

    public void setNumArchivedAlerts(int numArchivedAlerts) {
        this.numArchivedAlerts = numArchivedAlerts;
    }

    @XmlAttribute
    public int getNumArchivedNotices() {
        return numArchivedNotices;
    }

    public void setNumArchivedNotices(int numArchivedNotices) {
        this.numArchivedNotices = numArchivedNotices;
    }

    @XmlAttribute
    public int getNumUnreadAlerts() {
        return numUnreadAlerts;
    }

    public void setNumUnreadAlerts(int numUnreadAlerts) {
        this.numUnreadAlerts = numUnreadAlerts;
    }
}
