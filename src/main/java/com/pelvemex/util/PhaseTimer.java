/*
 * Splits a task into named, consecutive phases, logging each phase's start and duration and a
 * final total since construction. nextPhase closes the current phase and opens the next; done
 * closes the last one. When the persist setting is on, only the first timer created with a given
 * name in the process records phase data points, and done publishes them with a timer data point
 * as a PHASETIMER_COMPLETED event. The static name set, shared by all threads, enforces that rule.
 */
package com.pelvemex.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;
import com.pelvemex.db.phasetimer.PhaseTimerDataPoint;
import com.pelvemex.db.phasetimer.PhaseTimerPhaseDataPoint;
import com.pelvemex.db.phasetimer.PhaseTimerStatsPack;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class PhaseTimer {

    /**
     * Names that already had a recording timer; clearPersistedPhaseTimers empties it.
     */
    private static Set<String> persistedPhaseTimers = Collections.synchronizedSet(new HashSet<String>());

    private String currentPhase = "";
    private long firstStartTime = System.currentTimeMillis();
    private long startTime = firstStartTime;
    private Logger logger;
    private String name;
    /**
     * Set by the latest nextPhase call; it decides whether the end of that phase is logged at info
     * or through logMessage.
     */
    private boolean logInfo = false;

    private boolean persistEnabled = false;
    private boolean hasPersistedBefore = false;

    private PhaseTimerDataPoint timerDatapoint = null;
    private List<PhaseTimerPhaseDataPoint> phaseDatapoints = null;
    private static final String INIT_PHASE_NAME = "[init]".intern();

    public PhaseTimer(Logger logger, String name) {
        this.logger = logger;
        this.name = name;
        assert logger != null : "logger is null. it should be non-null.";
        assert name != null : "logger name is null. it should be non-null.";

        persistEnabled = Constants.getAsBoolean(
                "pelvemex.util.phasetimer.persist.enabled", false);
        if (persistEnabled) {
            // The check and the add share one lock, so two same-named timers created concurrently
            // cannot both record.
            synchronized (PhaseTimer.persistedPhaseTimers) {
                hasPersistedBefore = PhaseTimer.persistedPhaseTimers.contains(name);
                if (!hasPersistedBefore) {
                    PhaseTimer.persistedPhaseTimers.add(name);
                }
            }

            if (!hasPersistedBefore) {
                // Only the recording timer allocates data points; in the others they stay null,
                // and every use is guarded by the same condition.
                initDatapoints();
            }
        }
    }

    public void nextPhase(String nextPhase) {
        nextPhase(nextPhase, false, 1);
    }

    public void nextPhase(String nextPhase, boolean inLogInfo) {
        nextPhase(nextPhase, inLogInfo, 1);
    }

    public void nextPhase(String nextPhase, int level) {
        nextPhase(nextPhase, false, level);
    }

    public void nextPhase(String nextPhase, boolean inLogInfo, int level) {
        long now = System.currentTimeMillis();
        long delta = now - startTime;
        if (persistEnabled && !hasPersistedBefore) {
            // Closes the open phase; the list always holds at least the init phase, so the last
            // element exists. Elapsed milliseconds are cast to int.
            PhaseTimerPhaseDataPoint currDp = phaseDatapoints.get(phaseDatapoints.size() - 1);
            currDp.setElapsed((int) (now - startTime));

            PhaseTimerPhaseDataPoint nextDp = new PhaseTimerPhaseDataPoint();
            nextDp.setName(nextPhase);
            nextDp.setTimestampUsingDateTime(new DateTime(now));
            phaseDatapoints.add(nextDp);
        }

        // No finish message on the first call, since currentPhase starts empty.
        if (!currentPhase.equals("")) {
            if (logInfo) {
                logger.info(name + ": finished " + currentPhase + " took " + delta + " ms.");
            } else {
                logMessage(name + ": finished " + currentPhase + " took " + delta + " ms.", level);
            }
        }
        // The new setting applies to this start message and to the finish message of the phase now
        // being opened.
        logInfo = inLogInfo;
        if (logInfo) {
            logger.info(name + ": starting " + nextPhase);
        } else {
            logMessage(name + ": starting " + nextPhase, level);
        }
        currentPhase = nextPhase;
        startTime = now;
    }

    /**
     * All debug messages should be logged through this method so that specified level is used.
     *
     * @param message
     */
    @VisibleForTesting
    void logMessage(String message, int level) {
        // Levels 1 to 5 map to debug1 through debug5 on a PelvemexDebugLogger and any other level
        // uses plain debug; other loggers always use debug.
        if (logger instanceof PelvemexDebugLogger) {
            PelvemexDebugLogger tLogger = (PelvemexDebugLogger)logger;
            switch(level) {
            case 1:
                tLogger.debug1(message);
                break;
            case 2:
                tLogger.debug2(message);
                break;
            case 3:
                tLogger.debug3(message);
                break;
            case 4:
                tLogger.debug4(message);
                break;
            case 5:
                tLogger.debug5(message);
                break;
            default:
                tLogger.debug(message);
                break;
            }
        } else {
            logger.debug(message);
        }
    }

    public void done() {
        done(false, 1);
    }

    public void done(boolean inLogInfo) {
        done(inLogInfo, 1);
    }

    public void done(boolean inLogInfo, int level) {

        long now = System.currentTimeMillis();
        long delta = now - startTime;
        // Closes the last phase and stamps the timer with the first start time and total elapsed,
        // e.g. construction at 1,000 ms and done at 4,500 ms gives 3,500.
        if (persistEnabled && !hasPersistedBefore) {
            PhaseTimerPhaseDataPoint phaseDp = phaseDatapoints
                    .get(phaseDatapoints.size() - 1);
            phaseDp.setElapsed((int) delta);

            timerDatapoint.setTimestampUsingDateTime(new DateTime(firstStartTime));
            timerDatapoint.setTotalElapsed((int) (now - firstStartTime));
            timerDatapoint.setName(name);
            timerDatapoint.setInfoMetadata(collectInfoMetadata());

            PhaseTimerStatsPack pack = new PhaseTimerStatsPack(timerDatapoint, phaseDatapoints);
            EventService.getInstance().publish(new Event(EventType.PHASETIMER_COMPLETED,pack));
        }

        // The last phase's duration follows the setting from the latest nextPhase, while the total
        // line follows this call's inLogInfo.
        if (logInfo) {
            logger.info(name + ": " + currentPhase + " took " + delta + " ms.");
        } else {
            logMessage(name + ": " + currentPhase + " took " + delta + " ms.", level);
        }
        if (inLogInfo) {
            logger.info(toString());
        } else {
            logMessage(toString(), level);
        }
    }

    @Override
    public String toString() {
        long now = System.currentTimeMillis();
        // Measured from construction to now, e.g. 2,345 ms shows as 2.345 secs, so a later call
        // shows a larger total.
        float seconds = (now - firstStartTime) / 1000.0f;
        return name + ": total " + (seconds) + " secs.";
    }

    protected void initDatapoints() {
        timerDatapoint = new PhaseTimerDataPoint();
        phaseDatapoints = new ArrayList<PhaseTimerPhaseDataPoint>();

        // The list starts with an init phase stamped at construction, so the first nextPhase
        // closes it with the time spent before that call.
        PhaseTimerPhaseDataPoint initPhaseDp = new PhaseTimerPhaseDataPoint();
        initPhaseDp.setName(INIT_PHASE_NAME);
        initPhaseDp.setTimestampUsingDateTime(new DateTime(firstStartTime));
        phaseDatapoints.add(initPhaseDp);
    }

    /**
     * Records the class and method of the caller that completed this timer.
     */
    private JsonObject collectInfoMetadata() {
        // Index 3 skips this method, done(boolean,int) and one done overload, so it names the code
        // that called done() or done(boolean).
        StackTraceElement[] trace = new Throwable().getStackTrace();
        StackTraceElement neededElem = trace[3];

        String threadName = neededElem.getClassName();
        String methodName = neededElem.getMethodName();

        JsonObject metadata = new JsonObject();
        // The frame's class name goes under the thread_name key.
        metadata.addProperty("thread_name", threadName);
        metadata.addProperty("method_name", methodName);
        return metadata;
    }

    /**
     * For Junit testing only !
     */
    public static void clearPersistedPhaseTimers() {
        PhaseTimer.persistedPhaseTimers.clear();
    }

    public String getName() {
        return name;
    }
}
