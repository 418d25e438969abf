/*
 * Fetches phase-timer statistics from the PhaseTimer manager and returns them as a one-item Page.
 * The request's name, since and until become a filter map. The returned pack of timer and phase
 * data points is stitched into PhaseTimerStat objects. The adapter then folds these together with
 * the hardware model into a single PhaseTimingStats.
 */
package com.pelvemex.broker.impl.v310;

import com.google.common.base.Strings;
import com.pelvemex.api.rest.v310.ProfilerBroker;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.beans.profiler.phasetimer.PhaseTimerPhaseStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.profiler.phasetimer.PhaseTimerStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.profiler.phasetimer.PhaseTimingStats;
import com.pelvemex.broker.impl.v310.adapter.PhaseTimerAdapter;
import com.pelvemex.db.phasetimer.PhaseTimerDataPoint;
import com.pelvemex.db.phasetimer.PhaseTimerPhaseDataPoint;
import com.pelvemex.db.phasetimer.PhaseTimerStatsPack;
import com.pelvemex.db.transactions.GetPhaseTimerStats;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.profiler.phasetimer.PhaseTimerManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ProfilerBrokerImpl implements ProfilerBroker {
    @Override
    public Page getPhaseTimingStats(PageFilterSpec params) throws ValidationException, Page.PaginationException, PelvemexException {
        if (params.getName() == null) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "Filter \"name\" is not specified.");
        }
        // getPhaseTimingStats is the entry point that insists on a name.
        // getPhaseTimingStatsInternal is public and skips that check, so a null name there just
        // adds no name filter.
        return getPhaseTimingStatsInternal(params);
    }

    public Page getPhaseTimingStatsInternal(PageFilterSpec params)
            throws Page.PaginationException, PelvemexException {
        Page page = new Page(params);

        Map<String, String> filters = adaptFilterSpecToMap(params);

        PhaseTimerStatsPack pack = PhaseTimerManagerImpl.getInstance().fetchDatapoints(filters);
        if (pack == null) {
            throw new PelvemexException("Failed to get non-null data pack from PhaseTimer manager.");
        }

        List<PhaseTimerStat> phaseTimerStats = getPhaseTimerStatsFromPack(pack);

        String model = "";
        try {
            model = Platform.get().getHardwareModel();
        } catch (ExecFailedException e) {
            throw new PelvemexException(e);
        }
        // The assertion runs only when Java assertions are enabled; otherwise an empty model
        // reaches the adapter unchecked.
        assert !Strings.isNullOrEmpty(model) : "The model should not be null or empty before adapting the phase timer stats.";

        PhaseTimingStats timingStats = PhaseTimerAdapter.adaptListOfPhaseTimerStatsToPhaseTimingStats(phaseTimerStats, model);
        // However many timers matched, the page holds exactly one item.
        page.setItems(Collections.singletonList(timingStats));

        return page;
    }

    private Map<String, String> adaptFilterSpecToMap(PageFilterSpec spec) {
        Map<String, String> filters = new HashMap<>();

        if (spec.getName() != null) {
            filters.put(GetPhaseTimerStats.FILTER_NAME, spec.getName());
        }
        if (spec.getSince() != null) {
            // Since and until are passed as text from Joda DateTime's toString, which gives ISO
            // 8601 with the default zone's offset.
            filters.put(GetPhaseTimerStats.FILTER_SINCE, new DateTime(spec.getSince()).toString());
        }
        if (spec.getUntil() != null) {
            filters.put(GetPhaseTimerStats.FILTER_UNTIL, new DateTime(spec.getUntil()).toString());
        }

        return filters;
    }

    /**
     * Works as a single forward merge: phases are consumed in order while their stats id equals
     * the current timer's id, so each timer's phases must sit together and in the same order as
     * the timers. With timers [7, 9] and phase stats ids [7, 7, 9], timer 7 gets two phases and
     * timer 9 gets one. With phases [9, 7], timer 7 gets none, timer 9 gets one, and the trailing
     * 7 is never attached.
     */
    private List<PhaseTimerStat> getPhaseTimerStatsFromPack(PhaseTimerStatsPack pack) {

        List<PhaseTimerDataPoint> timerDps = pack.getTimerDps();
        List<PhaseTimerPhaseDataPoint> phaseDps = pack.getPhaseDps();

        int phaseId = 0;
        List<PhaseTimerStat> phaseTimerStats = new ArrayList<>();
        for (int i=0; i<timerDps.size(); ++i) {
            long statsId = timerDps.get(i).getId();
            List<PhaseTimerPhaseStat> phaseStats = new ArrayList<>();
            while (phaseId < phaseDps.size() && phaseDps.get(phaseId).getPhaseTimerStatsId() == statsId) {
                phaseStats.add(PhaseTimerAdapter.adaptPhaseDataPointToPhaseStat(phaseDps.get(phaseId)));
                ++phaseId;
            }
            phaseTimerStats.add(PhaseTimerAdapter.adaptPhaseTimerDpAndPhaseStatsToPhaseTimerStat(timerDps.get(i), phaseStats));
        }

        return phaseTimerStats;
    }
}
