package com.pelvemex.vm.hyperv.wmiwrapper;

import com.pelvemex.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Tracks WMI call successes and failures per UUID.
 */
public class WMIErrorCounter
{
    private static final Logger logger = Logger.getLogger("hyperv");

    /**
     * Count the number of errors and successes
     */
    public static class WMIErrorHolder
    {
        private int  successes                 = 0;

        private int  failures                  = 0;

        /**
         * Both times hold System.currentTimeMillis() values, not durations.
         */
        private long timeSinceFirstFailure     = 0;

        private long timeSinceLastFailure      = 0;
    }

    private static final long ERROR_TIMER_RESET;

    private static final int  ERROR_THRESHOLD;

    static {
        // The default of 28800000 ms is eight hours. ERROR_THRESHOLD defaults to 67 percent.
        ERROR_TIMER_RESET = Constants.getAsLong("pelvemex.hyperv.vm.wmi.error.timer.reset.in.msec", 28800000);

        ERROR_THRESHOLD = Constants.getAsInt(
                "pelvemex.hyperv.vm.wmi.error.warning.threshold.percentage", 67);
    }

    /**
     * A key mapped to null counts as having no record.
     */
    private static Map<String, WMIErrorHolder> errorsPerUuid = new HashMap<String, WMIErrorHolder>();

    /**
     * increment the success count of a UUID
     * 
     * @param uuid
     */
    public static void incrementSuccess(String uuid) {
        // Successes count only after a failure has created a record. A success arriving more than
        // ERROR_TIMER_RESET after the last failure clears the record instead of counting.
        if (errorsPerUuid.get(uuid) == null) {
            return;
        } else if (System.currentTimeMillis() > (errorsPerUuid.get(uuid).timeSinceLastFailure + ERROR_TIMER_RESET)) {
            errorsPerUuid.put(uuid, null);
            return;

        }
        errorsPerUuid.get(uuid).successes++;
    }

    /**
     * increment the failure count of a UUID, returns true if recovery needed.
     * NOTE: if successes are 0 and failure > threshold then the failure
     * percentage is 100%. Thus threshold >= 100 would not work.
     * 
     * @param uuid
     * @return true if recovery needed
     */
    public static boolean incrementFailure(String uuid) {
        if (errorsPerUuid.get(uuid) == null) {
            errorsPerUuid.put(uuid, new WMIErrorHolder());
        }

        WMIErrorHolder error = errorsPerUuid.get(uuid);

        if (error.failures == 0) {
            error.timeSinceFirstFailure = System.currentTimeMillis();
        }

        error.timeSinceLastFailure = System.currentTimeMillis();
        error.failures++;

        // Until the window since the first failure has passed, false is returned whatever the
        // rate. The percentage uses integer division: 5 failures and 2 successes give 500 / 7 =
        // 71, above 67, while 2 failures and 1 success give 66.
        if (System.currentTimeMillis() > (error.timeSinceFirstFailure + ERROR_TIMER_RESET)) {
            if ((error.failures * 100 / (error.successes + error.failures)) > ERROR_THRESHOLD) {
                return true;
            }
        }

        return false;

    }

}
