/*
 * Pulls the peer's inventory of phone home reports, parses it with Gson into AvailableReport
 * entries and hands them to PelvemexPhoneHomeReports to update completed reports. Each run does
 * one pass, then asks SyncData for a new task at a normal or slow interval and cancels this one.
 */
package com.pelvemex.ha;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvemex.tps.ReportInventory;
import com.pelvemex.tps.PelvemexPhoneHomeReports;
import com.pelvemex.util.Log;

import java.lang.reflect.Type;
import java.util.List;

import static com.pelvemex.util.Log.Message.*;

/**
 * Sync report data between prim and sec.
 *
 */
class SyncDataReportTask extends SyncDataBaseTask {
    // sync individual objects (e.g. phone home reports)
    PelvemexPhoneHomeReports pelvemexPhoneHomeReports = new PelvemexPhoneHomeReports();

    /**
     * Any failure, including a parse error, is logged as a warning when shouldWarn allows and at
     * debug otherwise; the completion line is skipped only when checkSocketTimeError returns true.
     */
    private void syncDataReport() {
        try {
            String json = getSystemManagementService()
                    .phoneHomeReportInventory();
            Type jsonType = new TypeToken<List<ReportInventory.AvailableReport>>() {
            }.getType();
            List<ReportInventory.AvailableReport> remoteReports = new Gson()
                    .fromJson(json, jsonType);
            pelvemexPhoneHomeReports.updateCompletedPhoneHomeReports(remoteReports);
        } catch (Exception e) {
            if(shouldWarn(SyncDataTime.lastWarningMillisPhoneHome)) {
                Log.log(HA_SYNC_TPS_REPORTS_FROM_PEER_FAILED, e.toString());
                SyncDataTime.lastWarningMillisPhoneHome = System.currentTimeMillis();
            } else {
                logger.debug(HA_SYNC_TPS_REPORTS_FROM_PEER_FAILED.getFormattedMessage(e.toString()));
            }
            if (checkSocketTimeError("sync-phone-home-reports", e)) {
                return;
            }
        }

        logger.debug("SyncDataReport: completed");
    }

    @Override
    public void run() {
        try {
            logger.debug3(Thread.currentThread().getName() + ", threadId="
                    + Thread.currentThread().getId() + ", this=" + toString());
            syncDataReport();
        } catch (Throwable e) {
            Log.log(HA_SYNC_DATA_THREAD_DIED, Log.backtrace(e));
        } finally {
            // A socket timeout in the pass selects SLOW_REPORT_POLL_INTERVAL_MS for the next task;
            // because this is in finally, rescheduling happens even after a Throwable.
            if (gotSocketTimeoutError) {
                logger.warn("re-create sync-data-report schedule to (ms): "
                        + SyncData.SLOW_REPORT_POLL_INTERVAL_MS);
                getSyncData().recreateSyncDataReportTask(
                        SyncData.SLOW_REPORT_POLL_INTERVAL_MS);
            } else {
                getSyncData().recreateSyncDataReportTask(
                        SyncData.NORMAL_REPORT_POLL_INTERVAL_MS);
            }
            cancel();
        }
    }
}
