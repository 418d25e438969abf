/*
 * Orders VM data points in ascending order of physical usage, which is live bytes plus
 * snapshot-only written bytes.
 */
package com.pelvemex.util;

import com.pelvemex.db.PerfStatsNormalizedVmDataPoint;

import java.util.Comparator;

public class PerfStatsDpUsageComparator implements Comparator<PerfStatsNormalizedVmDataPoint>
{
    @Override
    public int compare(PerfStatsNormalizedVmDataPoint dp0, PerfStatsNormalizedVmDataPoint dp1)
    {
        long usage0 = dp0.live_physical_bytes + dp0.snapshot_only_written_physical_bytes;
        long usage1 = dp1.live_physical_bytes + dp1.snapshot_only_written_physical_bytes;
        // Compares directly rather than subtracting, because the difference of two large long sums
        // could overflow. For example, 10+5 against 12+0 gives 15 > 12 and returns 1.
        if (usage0 > usage1) {
            return 1;
        } else if (usage0 == usage1) {
            return 0;
        } else {
            return -1;
        }
    }
}
