/*
 * Orders data points in ascending order of their uncached traffic, total_bytes_ps times (1 -
 * cache_hit_ratio). Ties on that product are broken by raw total_bytes_ps.
 */
package com.pelvemex.util;

import com.pelvemex.db.PerfStatsNormalizedDataPoint;

import java.util.Comparator;

public class PerfStatsDpCacheHitRatioThroughPutComparator
        implements Comparator<PerfStatsNormalizedDataPoint>
{
    @Override
    public int compare(PerfStatsNormalizedDataPoint dp0, PerfStatsNormalizedDataPoint dp1)
    {
        double weightedCatchHitRatio0 = dp0.total_bytes_ps * (1 - dp0.cache_hit_ratio);
        double weightedCatchHitRatio1 = dp1.total_bytes_ps * (1 - dp1.cache_hit_ratio);
        // For example, 100 bytes/s at ratio 0.5 and 50 bytes/s at ratio 0 both give 50. Comparing
        // 100 against 50 then places the second point first.
        if (weightedCatchHitRatio0 == weightedCatchHitRatio1) {
            weightedCatchHitRatio0 = dp0.total_bytes_ps;
            weightedCatchHitRatio1 = dp1.total_bytes_ps;
        }
        return Double.compare(weightedCatchHitRatio0, weightedCatchHitRatio1);
    }
}
