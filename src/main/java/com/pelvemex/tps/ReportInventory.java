package com.pelvemex.tps;

import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Code for querying what reports we have available
 */
public class ReportInventory extends ReportInventoryBase {

    /**
     * Non-null only while cleanupInterruptedFiles runs. checkForDuplicateFiles must only be called
     * then.
     */
    private Set<String> reportBaseNames;

    public static class AvailableReport {
        // The creation time of the report.
        public Date creationTime;
        // The user-visible name of the report.
        public String name;
        // The status, taken from the file name extension, e.g.
        // never-uploaded, uploading, upload-succeeded, upload-failed-to-start,
        // upload-failed-during-transmission, upload-cancelled, archiving or
        // sweeping.
        public String status;

        boolean uploadRequested = false;
    }

    @Override
    protected String getName() {
        return "ReportInventory";
    }

    /**
     * Computes the status of a report based on the name of the file.
     */
    private AvailableReport reportStatus(File f) {
        try {
            AvailableReport r = new AvailableReport();
            r.creationTime = new Date(f.lastModified());

            String n = f.getName();

            r.uploadRequested = false;
            if (n.endsWith(".upload-requested")) {
                n = n.substring(0, n.length() - ".upload-requested".length());
                r.uploadRequested = true;
            }

            // "r.zip.archiving" gives status "archiving" and name "r". A trailing
            // ".upload-requested" is stripped both before and after the status.
            if (n.endsWith(".archiving") || n.endsWith(".sweeping")) {
                // A report that has been kicked off but is not yet uploading.
                int extensionStart = n.lastIndexOf('.');
                r.status = n.substring(extensionStart + 1);
                n = n.substring(0, extensionStart);
                if (n.endsWith(".upload-requested")) {
                    n = n.substring(0, n.length() - ".upload-requested".length());
                    r.uploadRequested = true;
                }
                extensionStart = n.lastIndexOf('.');
                // A name with no dot, or whose only dot is first, is kept whole.
                if (extensionStart > 0) {
                    r.name = n.substring(0, extensionStart);
                } else {
                    r.name = n;
                }
                return r;
            }

            if (n.endsWith(".uploading") || n.endsWith(".upload-failed-to-start")
                    || n.endsWith(".upload-failed-during-transmission")
                    || n.endsWith(".never-uploaded") || n.endsWith(".upload-succeeded")
                    || n.endsWith(".upload-cancelled")) {
                // "r.zip.never-uploaded" gives name "r.zip" and status "never-uploaded".
                int extensionStart = n.lastIndexOf('.');
                r.name = n.substring(0, extensionStart);
                r.status = n.substring(extensionStart + 1);
                return r;
            }

            // Files with any other suffix are not reports and are skipped by addReports.
            return null;
        } catch (Exception e) {
            Log.log(Message.REPORT_STATUS_UNKNOWN, f.getName(), e.toString());
            return null;
        }

    }

    private void addReports(File inDirectory, List<AvailableReport> toList) {
        List<File> filesInDir = ls(inDirectory);
        for (File f : filesInDir) {
            AvailableReport r = reportStatus(f);
            if (r != null) {
                toList.add(r);
            }
        }

    }

    /**
     * Lists the reports that we have available
     *
     * @return the reports
     */
    public List<AvailableReport> reports() {
        List<AvailableReport> all = new ArrayList<AvailableReport>();

        File holdingDir = new File(Constants.get("tps.complete.dir"));
        // Both directories are listed with no de-duplication between them.
        addReports(holdingDir, all);

        File archiveDir = new File(Constants.get("tps.archive.dir"));
        addReports(archiveDir, all);

        return all;
    }

    /**
     * Removes duplicate report zips (files whose names match up to ".zip")
     * from the tps-complete and tps-archive directories, then recovers files
     * whose sweeping, archiving or uploading was interrupted.
     */
    public void cleanupInterruptedFiles() {
        reportBaseNames = new HashSet<String>();

        File holdingDir = new File(Constants.get("tps.complete.dir"));
        // One name set spans both directories, and the holding directory is scanned first. A base
        // name present there causes same-named zips in the archive directory to be deleted.
        cleanupFilesInDirectory(holdingDir);

        File archiveDir = new File(Constants.get("tps.archive.dir"));
        cleanupFilesInDirectory(archiveDir);

        reportBaseNames = null;
    }

    private void cleanupFilesInDirectory(File dir) {
        List<File> filesInDir = ls(dir);
        for (File f : filesInDir) {
            checkForDuplicateFiles(f);
        }

        // Get new list after removing duplicates.
        filesInDir = ls(dir);
        for (File f : filesInDir) {
            checkInterruptedFile(f);
        }
    }

    public boolean checkForDuplicateFiles(File f) {
        String n = f.getName();
        // The base name is everything before the first ".zip". "r.zip.archiving" and
        // "r.zip.never-uploaded" both give "r", and whichever is listed second is deleted whatever
        // its status.
        int p = n.indexOf(".zip");
        if (p == -1) {
            return false;
        }
        String nameWithoutSuffixes = n.substring(0, p);
        if (reportBaseNames.contains(nameWithoutSuffixes)) {
            if (f.delete()) {
                Log.log(Message.TPS_DUPLICATE_FOUND_AND_DELETED, n);
            } else {
                Log.log(Message.TPS_DUPLICATE_FOUND, n);
            }
            // True is returned even when the delete fails, which is logged as a duplicate found.
            return true;
        } else {
            reportBaseNames.add(nameWithoutSuffixes);
            return false;
        }
    }

    private void checkInterruptedFile(File f) {
        String n = f.getName();
        try {
            if (n.endsWith(".sweeping")) {
                Log.log(Message.TPS_INTERRUPTED_FOUND, n);
                removeFileExtension(f, ".sweeping", true);
            } else if (n.endsWith(".archiving")) {
                Log.log(Message.TPS_INTERRUPTED_FOUND, n);
                removeFileExtension(f, ".archiving", true);
            } else if (n.endsWith(".uploading")) {
                Log.log(Message.TPS_INTERRUPTED_FOUND, n);
                // An interrupted upload is marked failed. Sweeping and archiving files just lose
                // their in-progress extension.
                changeFileExtension(f, ".uploading", ".upload-failed-during-transmission", true);
            }
        } catch (RenameFailedException e) {
            // The rename failed; nothing more can be done for this file.
        }
    }
}
