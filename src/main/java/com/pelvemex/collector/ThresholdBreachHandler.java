/*
 * Decides when a capacity reading above a threshold gets logged, keeping state between calls so
 * repeated breaches are rate-limited by the interval the caller passes in. Performance readings
 * are logged only when they are past the threshold, the last notice is older than the interval,
 * and the whole-percent value has risen. Space readings have two thresholds. Low-level breaches
 * become notices after a set number of alerts in a row. A high-level breach right after a low
 * alert or notice is logged without waiting for the interval.
 */
package com.pelvemex.collector;

import com.pelvemex.util.Log;

public class ThresholdBreachHandler {

    /**
     * Whole-percent value of the last logged performance notice. It is only ever raised, so after
     * 85 is logged a later reading must floor to at least 86.
     */
    private int lastTruAlertValue = 0;
    private long lastTruAlertTimeMillis = 0;
    private long lastSpaceAlertTimeMillis = 0;
    private long lowThresholdAlertCount = 0;
    /**
     * Set after a low alert or notice and cleared after a high alert. While set, a high breach
     * skips the interval wait.
     */
    private boolean isLowAlertOrNoticeFiredPreviously = false;

    public void handlePerformanceThresholdBreaches(long currentTimeMillis, float currentPerformanceCapacityPercent,
            int performanceCapacityThreshold, long intervalMs) {
        long lastWeekTimeMillis = currentTimeMillis - intervalMs;

        // Strictly greater: a reading of exactly 80.0 against a threshold of 80 is not a breach.
        if (Float.compare(currentPerformanceCapacityPercent, performanceCapacityThreshold) > 0) {
            // Example: 85.7 floors to 85; with lastTruAlertValue 0 and no recent notice it is
            // logged and 85 is stored, so a later 85.2 is not logged.
            int truAlertValue = (int) Math.floor(currentPerformanceCapacityPercent);
            if (lastTruAlertTimeMillis < lastWeekTimeMillis && truAlertValue > lastTruAlertValue) {
                firePerformanceNotice(currentPerformanceCapacityPercent);
                lastTruAlertTimeMillis = currentTimeMillis;
                lastTruAlertValue = truAlertValue;
            }
        }
    }

    private void firePerformanceNotice(float currentPerformanceCapacityPercent) {
        Log.log(Log.Message.STATS_TRU_THRESHOLD_REACHED, currentPerformanceCapacityPercent);
    }

    public void handleSpaceThresholdBreaches(long currentTimeMillis, float currentSpaceCapacityPercent,
            int spaceCapacityCriticalThreshold, int spaceCapacityCatastrophicThreshold, long intervalMs,
            long maxConsecutiveLowThresholdAlerts) {
        long yesterdayTimeMillis = currentTimeMillis - intervalMs;
        long maxLowThresholdAlertsBeforeDowngrade = maxConsecutiveLowThresholdAlerts;
        // The critical threshold is the lower of the two; only readings above it are considered at
        // all.
        boolean isLowThresholdExceed = Float.compare(currentSpaceCapacityPercent, spaceCapacityCriticalThreshold) > 0;
        boolean isLastAlertMoreThanADay = lastSpaceAlertTimeMillis < yesterdayTimeMillis;

        if (isLowThresholdExceed) {
            boolean isHighAlert = Float.compare(currentSpaceCapacityPercent, spaceCapacityCatastrophicThreshold) > 0;

            // Binds as (previous low alert or notice AND high) OR interval elapsed.
            if (isLowAlertOrNoticeFiredPreviously && isHighAlert || isLastAlertMoreThanADay) {
                if (isHighAlert) {
                    fireHighThresholdAlert(currentSpaceCapacityPercent);
                    isLowAlertOrNoticeFiredPreviously = false;
                    lowThresholdAlertCount = 0;
                } else {
                    // Example with a limit of 3: the first three low-level firings in a row are
                    // alerts, and the fourth and later are notices. This lasts until a high alert
                    // or a reading at or below the critical threshold resets the count.
                    if (lowThresholdAlertCount < maxLowThresholdAlertsBeforeDowngrade) {
                        fireLowThresholdAlert(currentSpaceCapacityPercent);
                        lowThresholdAlertCount++;
                    } else {
                        fireSpaceNotice(currentSpaceCapacityPercent);
                    }
                    isLowAlertOrNoticeFiredPreviously = true;
                }
                lastSpaceAlertTimeMillis = currentTimeMillis;
            }
        } else {
            lowThresholdAlertCount = 0;
        }
    }

    private void fireLowThresholdAlert(float currentSpaceCapacityPercent) {
        Log.log(Log.Message.STATS_SPACE_LOW_THRESHOLD_REACHED_ALERT, currentSpaceCapacityPercent);
    }

    private void fireHighThresholdAlert(float currentSpaceCapacityPercent) {
        Log.log(Log.Message.STATS_SPACE_HIGH_THRESHOLD_REACHED_ALERT, currentSpaceCapacityPercent);
    }

    private void fireSpaceNotice(float currentSpaceCapacityPercent) {
        Log.log(Log.Message.STATS_SPACE_THRESHOLD_REACHED_NOTICE, currentSpaceCapacityPercent);
    }
}
