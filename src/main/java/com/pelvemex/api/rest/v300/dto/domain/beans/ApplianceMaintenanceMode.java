/*
 * Holds a maintenance window for an appliance: an enabled flag plus start and end times stored as
 * longs, all written as XML attributes. The no-argument constructor, which JAXB uses, leaves the
 * values at false, 0 and 0. The three-argument constructor sets all of them at once.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ApplianceMaintenanceMode extends PelvemexObject {

    private boolean isEnabled;

    private long startTime;

    private long endTime;

    public ApplianceMaintenanceMode() {
    }

    public ApplianceMaintenanceMode(boolean isEnabled, long startTime, long endTime) {
        this.isEnabled = isEnabled;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Because the getter is getIsEnabled, the XML attribute is named isEnabled.
     */
    @XmlAttribute
    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @XmlAttribute
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @XmlAttribute
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
