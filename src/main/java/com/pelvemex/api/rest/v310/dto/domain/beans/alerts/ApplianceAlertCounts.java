/*
 * Holds alert tallies for one appliance, identified by uuid: inbox and archived totals, each split
 * into alerts and notices, plus an unread-alert count. All six values are written as XML
 * attributes through their getters.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.alerts;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ApplianceAlertCounts extends PelvemexObject {

    /**
     * Starts non-null, so the uuid attribute appears even on an instance that was never filled in.
     * Passing null to the setter makes JAXB drop the attribute.
     */
    private String uuid = "";

    /**
     * The counts are primitive ints and cannot be null, so each is always written, as 0 if never
     * set.
     */
    private int numInboxAlerts = 0;

    private int numInboxNotices = 0;

    private int numArchivedAlerts = 0;

    private int numArchivedNotices = 0;

    /**
     * Stored on its own, and nothing here checks it against the inbox or archived counts. Callers
     * must keep these values consistent themselves.
     */
    private int numUnreadAlerts = 0;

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
