/*
 * Wraps a timestamp and a collection of OldVmPerfStat records that travel as JSON through Gson,
 * and converts them on demand into PerfStatsNormalizedVmDataPoint objects. fromJson and toJson map
 * the fields timestamp and records by name, and getRecords then builds the normalized form from
 * the raw records.
 */
package com.pelvemex.db;

import com.google.gson.Gson;
import com.pelvemex.util.PelvemexResourceUnits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class OldVmPerfStatContainer implements Serializable {
    private static final long serialVersionUID = 7520905278359131120L;

    public static final int TYPE = 0;

    private long timestamp = 0;

    /**
     * Defaults to an empty list, but the two-argument constructor may store null, which getRecords
     * tolerates.
     */
    private Collection<OldVmPerfStat> records = new ArrayList<OldVmPerfStat>();

    public OldVmPerfStatContainer() {
    }

    public OldVmPerfStatContainer(long timestamp, Collection<OldVmPerfStat> records) {
        this.timestamp = timestamp;
        this.records = records;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Collection<OldVmPerfStat> getRawRecords() {
        return records;
    }

    /**
     * Builds a new list on every call, with one point per raw record in iteration order, merging
     * tru and tru_pinned into a single TruValue; a null collection yields an empty list.
     */
    public Collection<PerfStatsNormalizedVmDataPoint> getRecords() {
        Collection<PerfStatsNormalizedVmDataPoint> result = new ArrayList<PerfStatsNormalizedVmDataPoint>();

        if (records != null) {
            for (OldVmPerfStat oldStat : records) {
                PerfStatsNormalizedVmDataPoint rec = new PerfStatsNormalizedVmDataPoint();
                rec.sample_ts = oldStat.getSampleTs();
                rec.vcenter_uuid = oldStat.getVcenterUuid();
                rec.live_bytes = oldStat.getLiveBytes();
                rec.tru = new PelvemexResourceUnits.TruValue();
                rec.tru.setTru(oldStat.getTru(), oldStat.getTruPinned());
                rec.live_physical_bytes = oldStat.getLive_physical_bytes();
                result.add(rec);
            }
        }

        return result;
    }

    public static OldVmPerfStatContainer fromJson(String json) {
        Gson gson = new Gson();

        return gson.fromJson(json, OldVmPerfStatContainer.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
