/*
 * Serializable value holder for one per-disk sample: a sample time, two uuid strings, two byte
 * counts and two int tru figures, set through the constructor or the setters. Its fields are
 * package-private, so OldVdPerfStatContainer can read them directly.
 */
package com.pelvemex.db;

import java.io.Serializable;
import java.util.Date;

public class OldVdPerfStat implements Serializable {

    /**
     * Changing this breaks Java deserialization of instances serialized before the change.
     */
    private static final long serialVersionUID = 1287689323328614157L;

    /**
     * Gson uses these field names as JSON keys when a container is serialized, so renaming them
     * changes the stored format.
     */
    Date sample_ts = null;
    String vcenter_uuid = null;
    String vdisk_uuid = null;

    long live_bytes = 0;
    long live_physical_bytes = 0;

    int tru = 0;
    int tru_pinned = 0;

    public OldVdPerfStat() {
    }

    /**
     * Arguments follow field order; the Date and the strings are stored as given, not copied.
     */
    public OldVdPerfStat(Date sample_ts, String vcenter_uuid, String vdisk_uuid, long live_bytes, long live_physical_bytes, int tru, int tru_pinned) {
        this.sample_ts = sample_ts;
        this.vcenter_uuid = vcenter_uuid;
        this.vdisk_uuid = vdisk_uuid;
        this.live_bytes = live_bytes;
        this.live_physical_bytes = live_physical_bytes;
        this.tru = tru;
        this.tru_pinned = tru_pinned;
    }

    public Date getSampleTs() {
        return sample_ts;
    }

    public void setSampleTs(Date sample_ts) {
        this.sample_ts = sample_ts;
    }

    public String getVcenterUuid() {
        return vcenter_uuid;
    }

    public void setVcenterUuid(String vcenter_uuid) {
        this.vcenter_uuid = vcenter_uuid;
    }

    public String getDiskUuid() {
        return vdisk_uuid;
    }

    public void setDiskUuid(String vdisk_uuid) {
        this.vdisk_uuid = vdisk_uuid;
    }

    public long getLiveBytes() {
        return live_bytes;
    }

    public void setLiveBytes(long live_bytes) {
        this.live_bytes = live_bytes;
    }

    public int getTru() {
        return tru;
    }

    public void setTru(int tru) {
        this.tru = tru;
    }

    public int getTruPinned() {
        return tru_pinned;
    }

    public void setTruPinned(int tru_pinned) {
        this.tru_pinned = tru_pinned;
    }

    public long getLive_physical_bytes() {
        return live_physical_bytes;
    }

    public void setLive_physical_bytes(long live_physical_bytes) {
        this.live_physical_bytes = live_physical_bytes;
    }
}
