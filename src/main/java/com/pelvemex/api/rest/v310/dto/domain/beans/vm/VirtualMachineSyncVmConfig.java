/*
 * Holds per-VM disk settings for a sync: whether an added disk is detached automatically, after
 * how many minutes, and when it was added. Without constructor arguments it defaults to
 * auto-detach on, a 2880-minute (two-day) period and no added time.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.joda.time.DateTime;

/**
 * The v310 class which represents the configuration for a certain VM info.
 */
@XmlType
public class VirtualMachineSyncVmConfig extends PelvemexObject {

    private static final int DEFAULT_RETENTION_IN_MINUTES = 2880;

    private boolean isDiskAutoDetach = true;
    private int diskAutoDetachInMinutes = DEFAULT_RETENTION_IN_MINUTES;
    /**
     * Stored as a Joda DateTime; the three-argument constructor converts the java.util.Date it
     * receives.
     */
    private org.joda.time.DateTime diskWhenAdded;

    /**
     * Keeps the field defaults, leaving diskWhenAdded null.
     */
    public VirtualMachineSyncVmConfig() {
    }

    public VirtualMachineSyncVmConfig(boolean isDiskAutoDetach, int diskAutoDetachInMinutes, Date diskWhenAdded) {
        setIsDiskAutoDetach(isDiskAutoDetach);
        setDiskAutoDetachInMinutes(diskAutoDetachInMinutes);
        // The assert runs only when the JVM has assertions enabled, for example with -ea;
        // otherwise a null date passes straight to the DateTime constructor.
        assert diskWhenAdded != null : "diskWhenAdded is invalid";
        setDiskWhenAdded(new DateTime(diskWhenAdded));
    }

    @XmlAttribute
    public boolean getIsDiskAutoDetach() {
        return this.isDiskAutoDetach;
    }

    public void setIsDiskAutoDetach(boolean isDiskAutoDetach) {
        this.isDiskAutoDetach = isDiskAutoDetach;
    }

    @XmlAttribute
    public int getDiskAutoDetachInMinutes() {
        return this.diskAutoDetachInMinutes;
    }

    public void setDiskAutoDetachInMinutes(int diskAutoDetachInMinutes) {
        this.diskAutoDetachInMinutes = diskAutoDetachInMinutes;
    }

    @XmlAttribute
    public org.joda.time.DateTime getDiskWhenAdded() {
        return this.diskWhenAdded;
    }

    public void setDiskWhenAdded(org.joda.time.DateTime diskWhenAdded) {
        this.diskWhenAdded = diskWhenAdded;
    }
}
