/*
 * Wraps a timestamp and a collection of OldVdPerfStat samples, converts the pair to and from JSON
 * with Gson, and turns the samples into PerfStatsNormalizedVdDataPoint records.
 */
package com.pelvemex.db;

import com.google.gson.Gson;
import com.pelvemex.util.PelvemexResourceUnits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class OldVdPerfStatContainer implements Serializable {

    /**
     * Container for the "old" vdisk perf stats format, serialized as JSON.
     */

    public static final int TYPE = 1;
    private static final long serialVersionUID = -6737896349312615920L;

    private long timestamp = 0;
    private Collection<OldVdPerfStat> records = new ArrayList<OldVdPerfStat>();

    public OldVdPerfStatContainer() {
    }

    public OldVdPerfStatContainer(long timestamp, Collection<OldVdPerfStat> records) {
        // Checked only when assertions are enabled; otherwise a null is stored, which getRecords
        // tolerates.
        assert(records != null);
        this.timestamp = timestamp;
        this.records = records;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Collection<OldVdPerfStat> getRawRecords() {
        return records;
    }

// Handy method to convert to PerfStatsNormalizedVdDataPoint (will add TRU values)
    public Collection<PerfStatsNormalizedVdDataPoint> getRecords() {
        Collection<PerfStatsNormalizedVdDataPoint> result = new ArrayList<PerfStatsNormalizedVdDataPoint>();
        if (records != null) {
            for (OldVdPerfStat oldStat : records) {
                // Each sample gets a fresh data point and a fresh TruValue filled from tru and
                // pinned tru; live_physical_bytes is read from the field directly.
                PerfStatsNormalizedVdDataPoint vdRec = new PerfStatsNormalizedVdDataPoint();
                vdRec.sample_ts = oldStat.getSampleTs();
                vdRec.vcenter_uuid = oldStat.getVcenterUuid();
                vdRec.vdisk_uuid = oldStat.getDiskUuid();
                vdRec.live_bytes = oldStat.getLiveBytes();
                vdRec.tru = new PelvemexResourceUnits.TruValue();
                vdRec.tru.setTru(oldStat.getTru(), oldStat.getTruPinned());
                vdRec.live_physical_bytes = oldStat.live_physical_bytes;
                result.add(vdRec);
            }
        }
        return result;
    }

    public static OldVdPerfStatContainer fromJson(String json) {
        // Gson fills fields by name; malformed JSON throws JsonSyntaxException, and the JSON
        // literal null returns null.
        return new Gson().fromJson(json, OldVdPerfStatContainer.class);
    }

    public String toJson() {
        // Writes timestamp and records; Gson skips static fields, so TYPE and serialVersionUID are
        // not written.
        return new Gson().toJson(this);
    }
}
