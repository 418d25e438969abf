/*
 * Uploads queued report files one at a time on the worker thread that QueueServicer runs.
 * chooseFile, called under filesystemLock, picks the next file from the complete dir and then the
 * archive dir, and renames it to end in ".uploading". workOnFile then uploads it and renames it
 * again to record how the upload ended. Other threads read progress through the volatile
 * currentFile and bytesTransferredInCurrentUpload fields, and can cancel the upload through the
 * client guarded by clientLock.
 */
package com.pelvemex.tps.workers;

import com.pelvemex.tps.ReportCreator;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.tps.TPSConstants;
import com.pelvemex.tps.UploadClient;
import com.pelvemex.tps.UploadProgressListener;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PhaseTimer;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Uploader extends QueueServicer
{
    Uploader()
    {
        super("PhoneHomeUploader");
        // Stores each reported count as it is, rather than adding it to a total, so num must be
        // the running byte total; the reset on start and end makes progress read 0 between
        // uploads.
        this.progressListener = new UploadProgressListener()
        {
            public void uploadStarting() {
                bytesTransferredInCurrentUpload = 0;
            }
            public void uploadEnded() {
                bytesTransferredInCurrentUpload = 0;
            }
            public void transferred(long num) {
                bytesTransferredInCurrentUpload = num;
            }
        };
    }

    private static final Logger logger = Logger.getLogger("tps");
    /**
     * Static, so it affects every Uploader; when false, workOnFile marks files succeeded without
     * contacting the server.
     */
    private static boolean useNetwork = true;

    public static void setNetworkEnabled(boolean useNetwork)
    {
        Uploader.useNetwork = useNetwork;
    }

    /**
     * Renames under filesystemLock so the rename cannot interleave with chooseFile, then calls
     * go() after the lock is released; on a failed rename it returns null and the daemon is not
     * woken.
     */
    public File requestFileUpload(File uploadThisFile)
    {
        File newName = null;
        synchronized(filesystemLock)
        {
            try
            {
                newName = addFileExtension(uploadThisFile, ".upload-requested");
            }
            catch(RenameFailedException e)
            {
                Log.log(Log.Message.TPS_UPLOADER_RENAME_FAILED_DURING_DELETE_REQUEST, uploadThisFile.getAbsolutePath());
                return null;
            }
        }
        go();
        return newName;
    }

    /**
     * Only affects an upload whose client already exists; a cancel that arrives before the client
     * is created, or after it is cleared, does nothing.
     */
    public void cancelUpload()
    {
        synchronized(clientLock)
        {
            if(client != null)
            {
                client.cancel();
            }
        }
    }

    /**
     * Null whenever no upload is in progress, because workOnFile clears it in its finally block.
     */
    public File getCurrentUploadFile()
    {
        return currentFile;
    }

    public long getCurrentUploadProgress()
    {
        return bytesTransferredInCurrentUpload;
    }

    private UploadProgressListener progressListener;
    private volatile long bytesTransferredInCurrentUpload = 0;
    private volatile File currentFile;
    private UploadClient client;
    private final Object clientLock = new Object();


    @Override
    protected File chooseFile()
    {
        // Returning null ends the worker's current pass; queued files keep their names and are
        // picked up on a later go() once PhoneHome is enabled.
        if (ReportCreator.isPhoneHomeEnabled() == false)
        {
          logger.debug("Skip choosing a report file for uploading, since PhoneHome is not enabled on the VMstore.");
          return null;
        }

        final File holdingDir = new File(Constants.get("tps.complete.dir"));
        List<File> holdingFiles = ls(holdingDir);
        // Declared outside the try so the catch can log the file whose rename failed.
        File file = null;  // For the catch with the ReportInventoryBase.RenameFailedException
        
        try
        {
        	// Priority order is: explicit requests in the complete dir, then any uploadable file
        	// there (including failed retries), then the same two passes over the archive dir; for
        	// example, with "a.upload-failed-to-start" and "b.upload-requested" in the complete
        	// dir, b is chosen first.
        	for (Iterator<File> i = holdingFiles.iterator(); i.hasNext();)
        	{
        		file = i.next();
        		if (filenameIsUploadRequested(file))
        		{
        			return markFileForUpload(file);
        		}
        	}
        	for (Iterator<File> i = holdingFiles.iterator(); i.hasNext();)
        	{
        		file = i.next();
        		if (filenameIsUploadable(file))
        		{
        			return markFileForUpload(file);
        		}
        	}

        	final File archiveDir = new File(Constants.get("tps.archive.dir"));
        	List<File> archiveFiles = ls(archiveDir);
        	for (Iterator<File> i = archiveFiles.iterator(); i.hasNext();)
        	{
        		file = i.next();
        		if (filenameIsUploadRequested(file))
        		{
        			return markFileForUpload(file);
        		}
        	}
        	for (Iterator<File> i = archiveFiles.iterator(); i.hasNext();)
        	{
        		file = i.next();
        		if (filenameIsUploadable(file))
        		{
        			return markFileForUpload(file);
        		}
        	}
        }
        catch(RenameFailedException e)
        {
            // If that doesn't work, either the file been moved mysteriously, or we have
            // a file of unknown state. Anyway, ignore the problem, and let other monitoring
            // figure it out.
            Log.log(Log.Message.TPS_UPLOADER_DIDNT_START_UPLOAD_BECAUSE_RENAME_FAILED, file);
            // A null return stops the worker loop until the next go(), so the other candidate
            // files wait for that call.
            return null;
        }

        return null;
    }

    /**
     * Try to upload a file that has been marked as .uploading, then rename it
     * according to the outcome of the upload (succeeded, failed to start,
     * failed during transmission or cancelled). When the network is disabled,
     * the file is marked as succeeded without uploading.
     */
    @Override
    protected boolean workOnFile(File file)
    {
        PhaseTimer phaseTimer = new PhaseTimer(logger, "ReportUploadTiming");
        phaseTimer.nextPhase("reportInitiateUpload");
        Log.log(Log.Message.TPS_UPLOADER_STARTING_UPLOAD, file.getAbsolutePath());
        String filePath = file.getAbsolutePath();
        this.currentFile = new File(filePath);
        // May be null; the transmission-failure branch checks for this before comparing.
        ReportReason reason = ReportReason.guessReasonFromFilename(filePath);
        try
        {
            if(! useNetwork)
            {
                changeFileExtension(file, ".uploading", ".upload-succeeded");
                Log.log(Log.Message.TPS_UPLOADER_UPLOAD_FINISHED_SUCCESS, file.getAbsolutePath());
                phaseTimer.nextPhase("fileUploaded");
                return true;
            }

            // The client is published under clientLock so cancelUpload sees either null or a fully
            // built client.
            synchronized(clientLock)
            {
                phaseTimer.nextPhase("reportUploading");
                client = new UploadClient(Constants.get("tps.upload.url"));
            }
            client.addProgressListener(progressListener);
            try
            {
                // Blocks until the transfer ends; each exception type maps to a different final
                // extension, and only the success path falls through to return true.
                client.upload(file);
                Log.log(Log.Message.TPS_UPLOADER_UPLOAD_FINISHED_SUCCESS, file.getAbsolutePath());
                phaseTimer.nextPhase("reportUploadComplete");
                changeFileExtension(file, ".uploading", ".upload-succeeded");
            }
            catch(UploadClient.UploadCouldNotStartException e)
            {
                Log.log(Log.Message.TPS_UPLOADER_UPLOAD_FINISHED_FAILURE, file.getAbsolutePath(), e.getMessage());
                changeFileExtension(file, ".uploading", ".upload-failed-to-start");
                // The false return stops the worker loop; the "upload-failed-to-start" name is
                // still uploadable, so the file is retried on a later pass.
                return false;
            }
            catch(UploadClient.UploadDidNotFinishException e)
            {
                String message = e.getMessage();
                // Only a NIGHTLY report whose failure message mentions SSLPeerUnverifiedException
                // is logged as server busy; either way the file gets the retryable
                // transmission-failure extension.
                if ((reason != null) && (ReportReason.NIGHTLY == reason)
                        && (message != null) && (message.contains("SSLPeerUnverifiedException")))
                {
                    Log.log(Log.Message.TPS_UPLOADER_SERVER_TOO_BUSY, file.getAbsolutePath(), message);
                }
                else
                {
                    Log.log(Log.Message.TPS_UPLOADER_UPLOAD_FINISHED_FAILURE, file.getAbsolutePath(), message);
                }
                changeFileExtension(file, ".uploading", ".upload-failed-during-transmission");
                return false;
            }
            catch(UploadClient.UploadCancelledException e)
            {
                Log.log(Log.Message.TPS_UPLOADER_UPLOAD_FINISHED_FAILURE, file.getAbsolutePath(), "Upload cancelled");
                // "upload-cancelled" is not matched by filenameIsUploadable, so a cancelled file
                // is not retried automatically.
                changeFileExtension(file, ".uploading", ".upload-cancelled");
                return false;
            }
            finally
            {
                // Runs on success and on every failure, so the listener does not stay attached to
                // the client.
                client.removeProgressListener(progressListener);
            }
            return true;
        }
        catch(RenameFailedException e)
        {
            // If that doesn't work, either the file been moved mysteriously, or we have
            // a file of unknown state. Anyway, ignore the problem, and let other monitoring
            // figure it out.
            Log.log(Log.Message.TPS_ACTIVE_FILE_LEFT_REMAINING, getName(), file.getAbsolutePath());
            return false;
        }
        finally
        {
            // Clears the client under the same lock cancelUpload uses, then resets currentFile, so
            // idle state reads as null file and no cancellable client.
            synchronized(clientLock)
            {
                this.client = null;
            }
            this.currentFile = null;
            phaseTimer.done(true);
        }
    }

    /**
     * The ALL_EXTENSIONS loop runs first so that a known extension in front of ".upload-requested"
     * is replaced together with it; if the list held ".tgz", then "r.tgz.upload-requested" becomes
     * "r.uploading" rather than "r.tgz.uploading".
     */
    private File markFileForUpload(File file) throws RenameFailedException
    {
        String name = file.getName();
        if (!filenameIsUploadable(file))
        {
            throw new IllegalArgumentException("markFileForUpload(File) expects only uploadable files");
        }
        for (String extension : TPSConstants.ALL_EXTENSIONS)
        {
            if (name.endsWith(extension + ".upload-requested"))
            {
                return changeFileExtension(file, extension + ".upload-requested", ".uploading");
            }
        }
        if (name.endsWith(".upload-requested"))
        {
            return changeFileExtension(file, ".upload-requested", ".uploading");
        }
        else if (name.endsWith(".upload-failed-to-start"))
        {
            return changeFileExtension(file, ".upload-failed-to-start", ".uploading");
        }
        else if (name.endsWith(".upload-failed-during-transmission"))
        {
            return changeFileExtension(file, ".upload-failed-during-transmission", ".uploading");
        }
        throw new IllegalArgumentException("markFileForUpload(File) expects only uploadable files");
    }

    /**
     * Succeeded and cancelled files are excluded, so only requested or failed uploads are ever
     * chosen.
     */
    private boolean filenameIsUploadable(File file)
    {
        String name  = file.getName();
        return name.endsWith(".upload-requested") ||
               name.endsWith(".upload-failed-to-start") ||
               name.endsWith(".upload-failed-during-transmission");
    }

    /**
     * A narrower test than filenameIsUploadable, used in chooseFile so that explicit requests are
     * taken before retries of failed uploads.
     */
    private boolean filenameIsUploadRequested(File file)
    {
        String name  = file.getName();
        return name.endsWith(".upload-requested");
    }
}
