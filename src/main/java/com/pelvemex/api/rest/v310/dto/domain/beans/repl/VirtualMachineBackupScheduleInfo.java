/*
 * Pairs a schedule name with a destination retention time in minutes, and JAXB writes both as
 * attributes.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VirtualMachineBackupScheduleInfo extends PelvemexObject {
    private String scheduleName;
    /**
     * A primitive int, so it reads 0 when unset; one day of retention, for example, is stored as
     * 1440.
     */
    private int retentionDestinationMinutes;

    @XmlAttribute
    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    @XmlAttribute
    public int getRetentionDestinationMinutes() {
        return retentionDestinationMinutes;
    }

    public void setRetentionDestinationMinutes(final int retentionDestinationMinutes) {
        this.retentionDestinationMinutes = retentionDestinationMinutes;
    }
}
