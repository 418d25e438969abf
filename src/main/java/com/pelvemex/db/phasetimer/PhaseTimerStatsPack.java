package com.pelvemex.db.phasetimer;

import java.util.List;

/**
 * A data transfer object for phase timer stats. This could be for a phase timer
 * or multiple phase timers.
 *
 */
public class PhaseTimerStatsPack {

    /**
     * The timer datapoint in which to collect all of the phases data points
     * into. This is used for a single timer.
     */
    private PhaseTimerDataPoint timerDatapoint;

    /**
     * THe timer datapoints to use for stats collections. This is used for
     * multiple timers.
     */
    private List<PhaseTimerDataPoint> timerDps;
    /**
     * Phase data points; both constructors set this, whichever timer mode the pack is for.
     */
    private List<PhaseTimerPhaseDataPoint> phaseDps;

    /**
     * Single-timer form. It leaves timerDps null, so a reader must check which timer field is set.
     */
    public PhaseTimerStatsPack(PhaseTimerDataPoint timerDatapoint, List<PhaseTimerPhaseDataPoint> phaseDps) {
        this.timerDatapoint = timerDatapoint;
        this.phaseDps = phaseDps;
    }

    /**
     * Multi-timer form. It leaves timerDatapoint null.
     */
    public PhaseTimerStatsPack(List<PhaseTimerDataPoint> timerDps, List<PhaseTimerPhaseDataPoint> phaseDps) {
        this.timerDps = timerDps;
        this.phaseDps = phaseDps;
    }

    public PhaseTimerDataPoint getTimerDatapoint() {
        return timerDatapoint;
    }

    public void setTimerDatapoint(PhaseTimerDataPoint timerDatapoint) {
        this.timerDatapoint = timerDatapoint;
    }

    public List<PhaseTimerDataPoint> getTimerDps() {
        return timerDps;
    }

    public void setTimerDps(List<PhaseTimerDataPoint> timerDps) {
        this.timerDps = timerDps;
    }

    public List<PhaseTimerPhaseDataPoint> getPhaseDps() {
        return phaseDps;
    }

    public void setPhaseDps(List<PhaseTimerPhaseDataPoint> phaseDps) {
        this.phaseDps = phaseDps;
    }

    @Override
    public String toString() {
        // Prints only the single timer datapoint; the lists are left out.
        return "PhaseTimerStatsPack [timerDatapoint=" + timerDatapoint + "]";
    }

}
