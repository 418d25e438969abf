package com.pelvemex.tps;

import com.pelvemex.ha.HaManager;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Cached data about the PhoneHome reports stored on the peer.
 *
 */
public class PelvemexPhoneHomeReports extends ReportInventory
{
    /**
     * Compares a raw status keyword with a dotted status suffix.
     */
    private boolean statusMatches(String status, String constant)
    {
        // Statuses are held without the leading dot, so one is prefixed to compare against the
        // dotted suffix form, e.g. "archiving" matches ".archiving".
        return ("." + status).equals(constant);
    }

    /**
     * Transient states that are left alone until they change.
     */
    private boolean temporaryStatus(String status)
    {
        return statusMatches(status, ".archiving") ||
                statusMatches(status, ".sweeping") ||
                statusMatches(status, ".uploading");
    }

    /**
     * Upload is considered requested if the flag is set or a previous upload attempt failed.
     */
    private boolean uploadRequested(AvailableReport report)
    {
        return report.uploadRequested ||
                statusMatches(report.status, ".upload-failed-to-start") ||
                statusMatches(report.status, ".upload-failed-during-transmission");
    }

    /**
     * True if the status is a final upload outcome (cancelled or succeeded).
     */
    private boolean terminalState(String status)
    {
        return statusMatches(status, ".upload-cancelled") ||
                statusMatches(status, ".upload-succeeded");
    }

    /**
     * If the peer's report status is not a permanent status then leave it alone.
     * We will see it again after it changes state.
     * If it's upload succeeded or cancelled, and we have upload requested, change our local one.
     */
    private void reportStatusDiffers(AvailableReport local, AvailableReport remote)
    {
        String archiveDir = Constants.get("tps.archive.dir");
        // The local file name is name + "." + status, plus ".upload-requested" when flagged, e.g.
        // "r1.upload-failed-to-start.upload-requested".
        String suffix = "." + local.status;
        if (local.uploadRequested) {
            suffix += ".upload-requested";
        }
        File localFile = new File(archiveDir, local.name + suffix);
        // If no local file has this name there is nothing to rename.
        if (!localFile.exists()) {
            return;
        }

        // A transient peer status is not acted on; the next sync sees the status it settles into.
        if (temporaryStatus(remote.status)) {
            return;
        }

        if (uploadRequested(local)) {
            if (terminalState(remote.status)) {
                try {
                    // The whole old suffix, including any ".upload-requested", is replaced by the
                    // peer's final status, so the local file takes the same state as the peer.
                    changeFileExtension(localFile, suffix, "." + remote.status);
                    Log.log(Log.Message.TPS_STATECHANGE_SUCCESS, local.name, remote.status);
                } catch (RenameFailedException e) {
                    // rename failures are ignored here
                }
            }
        }
    }

    private boolean attemptCopy(String remoteDirName, AvailableReport remote, String remoteSuffix, String localName)
    {
        try {
            String remoteName = remoteDirName + "/" + remote.name + "." + remote.status + remoteSuffix;

            Platform.get().secureCopy(Constants.get("ha.peer.hostname"), remoteName, localName);
            Log.log(Log.Message.TPS_COPY_SUCCESS, remote.name, remote.status);
            return true;
        } catch (ExecFailedException e) {
            Log.log(Log.Message.TPS_COPY_FAILED, remote.name, e.getMessage());
            return false;
        }
    }

    /**
     * New report on peer filesystem.
     * Copy it from the peer's archive directory, and if that fails, from its complete directory.
     * If that also fails, give up.
     */
    private void newReportOnPeer(AvailableReport remote)
    {
        if (temporaryStatus(remote.status)) {
            return;
        }

        // After a takeover, skip reports the peer created later than the takeover time
        if (HaManager.isHaEnabled() && HaManager.isPrimary() &&
                (remote.creationTime.getTime() > HaManager.getTakeOverMs())) {
            return;
        }

        // Only accept reports within the retention period
        long reportAge = (new Date().getTime()) - remote.creationTime.getTime();
        // Converts retention days to milliseconds, e.g. 7 days gives 7 * 86,400,000 = 604,800,000
        // ms.
        long maxAge = Constants.getAsLong("tps.archive.retentionDays") * 1000 * 3600 * 24;
        // A report whose age is exactly the limit is also skipped.
        if (reportAge >= maxAge) return;

        String archiveDir = Constants.get("tps.archive.dir");
        String completeDir = Constants.get("tps.complete.dir");

        // The copy keeps the peer's status suffix, so the local inventory shows the same state.
        String localName = archiveDir + "/" + remote.name + "." + remote.status;
        boolean success;
        if (remote.uploadRequested) {
            localName += ".upload-requested";
            // The archive directory is tried first and the complete directory second. The local
            // name stays the same either way.
            if (!attemptCopy(archiveDir, remote, ".upload-requested", localName)) {
                success = attemptCopy(completeDir, remote, ".upload-requested", localName);
            } else {
                success = true;
            }
        } else {
            if (!attemptCopy(archiveDir, remote, "", localName)) {
                success = attemptCopy(completeDir, remote, "", localName);
            } else {
                success = true;
            }
        }
    }

    /**
     * Compare the contents of the peer's warehouse with our local one. For new reports, copy in the file.
     */
    public void updateCompletedPhoneHomeReports(List<AvailableReport> remoteReportList)
    {
        // Local reports are indexed by name. If two share a name, the last one listed wins.
        HashMap<String, AvailableReport> localReports = new HashMap<>();
        for (AvailableReport report : reports()) {
            localReports.put(report.name, report);
        }

        for (AvailableReport remote : remoteReportList) {
            AvailableReport local = localReports.get(remote.name);

            if (local == null) {
                /* we have never seen this one. Copy it in from the peer. */
                newReportOnPeer(remote);
            }
            else if (!Objects.equals(local.status, remote.status)) {
                /* the reports differ somehow. Get latest status and possibly state changes. */
                reportStatusDiffers(local, remote);
            }
            // do nothing if equal
        }
    }
}
