/*
 * Drops performance data points whose total latency exceeds a configurable limit, working on the
 * caller's list, and logs the dropped points as JSON when there are only a few.
 */
package com.pelvemex.broker.impl.v310;

import com.google.gson.Gson;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class AbnormalLatencyFilter {

    /**
     * Starts at a marker value: while it still holds 1501, each call reloads it from the
     * plot.latency.ms constant, and once a different value is loaded it is kept.
     */
    public static long HIGH_LATENCY_MS = 1501;

    public static List<? extends CommonStat> filterOutAbnormalLatencies(List<? extends CommonStat> dataPoints) {
        if (CollectionUtils.isEmpty(dataPoints)) {
            return dataPoints;
        }

        List<CommonStat> droppedDatapoints = new ArrayList<CommonStat>();
        if (HIGH_LATENCY_MS == 1501) {
            HIGH_LATENCY_MS = Constants.getAsLong("plot.latency.ms");
        }
        int i;
        // Iterates backwards so that remove(i) does not shift indexes still to be visited; the
        // caller's list is changed in place and must support removal.
        for (i = dataPoints.size() - 1; i >= 0; i--) {
            CommonStat perfSlice = dataPoints.get(i);
            if (perfSlice.getLatencyTotalMs() > HIGH_LATENCY_MS) {
                dataPoints.remove(i);
                droppedDatapoints.add(perfSlice);
            }
        }

        // Logging happens only when between 1 and 4 points were dropped.
        if (0 < droppedDatapoints.size() && droppedDatapoints.size() < 5) {
            Log.log(Log.Message.DUMP_ABNORMAL_LATENCIES_DROPPED, HIGH_LATENCY_MS, datapointsToJson(droppedDatapoints));
        }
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
