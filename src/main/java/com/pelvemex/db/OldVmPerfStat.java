/*
 * Holds one VM sample as a serializable value: a timestamp, a vcenter uuid, two byte counts and
 * the tru and tru_pinned counters, filled by the full constructor or by setters.
 * OldVmPerfStatContainer reads it only through the getters when turning it into normalized points.
 * Gson serializes the snake_case field names themselves, so renaming a field changes the JSON
 * keys.
 */
package com.pelvemex.db;

import java.io.Serializable;
import java.util.Date;

public class OldVmPerfStat implements Serializable {
    /**
     * Changing this value makes previously Java-serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 837268910422761957L;

    Date sample_ts = null;

    String vcenter_uuid = null;

    long live_bytes = 0;

    long live_physical_bytes = 0;

    int tru = 0;

    int tru_pinned = 0;

    public OldVmPerfStat() {

    }

    public OldVmPerfStat(Date sample_ts, String vcenter_uuid, long live_bytes, long live_physical_bytes, int tru, int tru_pinned) {
        this.sample_ts = sample_ts;
        this.vcenter_uuid = vcenter_uuid;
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
