/*
 * Builds the v310 profiler DTOs from phase timer data points read from the database. The methods
 * nest. adaptPhaseDataPointToPhaseStat converts a single phase.
 * adaptPhaseTimerDpAndPhaseStatsToPhaseTimerStat attaches a list of those phase stats to their
 * timer. adaptListOfPhaseTimerStatsToPhaseTimingStats wraps the timer stats together with the
 * model string.
 */
package com.pelvemex.broker.impl.v310.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvemex.api.rest.v310.dto.KeyValuePair;
import com.pelvemex.api.rest.v310.dto.domain.beans.profiler.phasetimer.PhaseTimerPhaseStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.profiler.phasetimer.PhaseTimerStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.profiler.phasetimer.PhaseTimingStats;
import com.pelvemex.db.phasetimer.PhaseTimerDataPoint;
import com.pelvemex.db.phasetimer.PhaseTimerPhaseDataPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Class to adapt between {@link PhaseTimerDataPoint} and
 * {@link PhaseTimingStats} API dto object.
 *
 *
 */
public class PhaseTimerAdapter {

    public static PhaseTimingStats adaptListOfPhaseTimerStatsToPhaseTimingStats(
            List<PhaseTimerStat> listTimerStats,
            String model) {
        PhaseTimingStats stats = new PhaseTimingStats(model);
        stats.setSortedStats(listTimerStats);
        return stats;
    }

    public static PhaseTimerStat adaptPhaseTimerDpAndPhaseStatsToPhaseTimerStat(PhaseTimerDataPoint timerDp,
            List<PhaseTimerPhaseStat> phaseStats) {

        // Metadata from both JSON objects is flattened into one list, with the info metadata
        // first; a key present in both objects appears twice.
        List<KeyValuePair> metadataList = new ArrayList<KeyValuePair>();

        JsonObject metadata = null;

        metadata = timerDp.getMetadata();
        JsonObject infoMetadata = timerDp.getInfoMetadata();

        for (Map.Entry<String, JsonElement> entry : infoMetadata.entrySet()) {
            // Each value must be readable by getAsString; a nested JSON object makes Gson throw.
            metadataList.add(new KeyValuePair(entry.getKey(), entry.getValue().getAsString()));
        }

        for (Map.Entry<String, JsonElement> entry : metadata.entrySet()) {
            metadataList.add(new KeyValuePair(entry.getKey(), entry.getValue().getAsString()));
        }


        // Timestamps are epoch milliseconds and are wrapped in Date here and in the method below.
        return new PhaseTimerStat(timerDp.getName(), timerDp.getTotalElapsed(),
                phaseStats, metadataList, new Date(timerDp.getTimestamp()));
    }

    public static PhaseTimerPhaseStat adaptPhaseDataPointToPhaseStat(PhaseTimerPhaseDataPoint phaseDp) {
        return new PhaseTimerPhaseStat(phaseDp.getName(), phaseDp.getElapsed(),
                new Date(phaseDp.getTimestamp()));
    }

}
