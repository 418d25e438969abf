/*
 * Declares read access to stored phase timer data: a filtered pack of datapoints, and the info
 * record for one timer name and software version.
 */
package com.pelvemex.profiler.phasetimer;

import com.pelvemex.db.phasetimer.PhaseTimerRecord;
import com.pelvemex.db.phasetimer.PhaseTimerStatsPack;

import java.util.Map;

public interface PhaseTimerManager {
    PhaseTimerStatsPack fetchDatapoints(Map<String, String> filters);
    PhaseTimerRecord getInfoRecord(String phaseTimerName, String version);
}
