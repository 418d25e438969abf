/*
 * Orders data points in ascending order of total_iops multiplied by the larger of the RPC and vc
 * average latencies, each converted through Util.convertMicroToMilliDouble.
 */
package com.pelvemex.util;

import com.pelvemex.db.PerfStatsNormalizedDataPoint;

import java.util.Comparator;

public class PerfStatsDpLatencyIopsComparator
	implements Comparator<PerfStatsNormalizedDataPoint>
{
	@Override
	public int compare(PerfStatsNormalizedDataPoint dp0, PerfStatsNormalizedDataPoint dp1)
	{
		double weightedLatency0 = dp0.total_iops*Math.max(Util.convertMicroToMilliDouble(dp0.rpc_average_latency_us), Util.convertMicroToMilliDouble(dp0.vc_average_latency_us));
		double weightedLatency1 = dp1.total_iops*Math.max(Util.convertMicroToMilliDouble(dp1.rpc_average_latency_us), Util.convertMicroToMilliDouble(dp1.vc_average_latency_us));
		// There is no tie-breaker, so points whose products are equal compare as 0.
		return Double.compare(weightedLatency0, weightedLatency1);
	}
}
