package com.pelvemex.broker.impl.v110;

import com.google.gson.Gson;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class AbnormalLatencyFilter {
	/*
	 * Data points with a latency above this threshold are dropped, and a few
	 * of them get logged.
	 */
	
	public static long HIGH_LATENCY_MS = 1501;

	/*
	 * Filter out entries whose total latency is above HIGH_LATENCY_MS
	 */
	public static List<? extends CommonStat> filterOutAbnormalLatencies(List<? extends CommonStat> dataPoints) {
		if (CollectionUtils.isEmpty(dataPoints))
			return dataPoints;

		List<CommonStat> droppedDatapoints = new ArrayList<CommonStat>();
		// The default 1501 marks the threshold as not yet loaded, so the first call replaces it
		// with the "plot.latency.ms" setting. If that setting is itself 1501, it is read again on
		// every call.
		if (HIGH_LATENCY_MS == 1501) {
			// try get runtime value of the constant.
			HIGH_LATENCY_MS = Constants.getAsLong("plot.latency.ms");
		}
		// Walking backwards keeps unvisited indexes valid as remove(i) shifts later entries. The
		// caller's list is changed in place and must support remove. The dropped list ends up in
		// reverse order.
		for (int i = dataPoints.size() - 1; i >= 0; i--) {
			CommonStat perfSlice = dataPoints.get(i);
			if (perfSlice.getLatencyTotalMs() > HIGH_LATENCY_MS) {
				dataPoints.remove(i);
				droppedDatapoints.add(perfSlice);
			}
		}
		/*
		 * only log when a few entries were removed; with many removed entries, skip the log
		 */
		if ((0 < droppedDatapoints.size()) && (droppedDatapoints.size() < 5))
			Log.log(Log.Message.DUMP_ABNORMAL_LATENCIES_DROPPED, new Object[] { HIGH_LATENCY_MS,
					datapointsToJson(droppedDatapoints) });
		return dataPoints;
	}

	public static String datapointsToJson(List<? extends CommonStat> datapoints) {
		StringBuilder s = new StringBuilder();
		for (CommonStat trendDataSo : datapoints) {
			s.append(new Gson().toJson(trendDataSo));
		}
		return s.toString();
	}	
}
