package com.pelvemex.tps.workers;

import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The sweeper is the job processing daemon that handles moving
 * files, deleting files, and selecting which files are
 * to be deleted, so other threads don't have to worry about
 * thread safety. The sweeper is also the class that
 * is responsible for enforcing the file retention policy.
 * <p>
 * The sweeper moves files from the complete dir to the archive
 * dir once they are in a sweepable state (upload requested,
 * failed, succeeded, cancelled or never uploaded).
 */
public class Sweeper extends QueueServicer
{
    private static final Logger logger = Logger.getLogger("tps");

    Sweeper()
    {
        super("PhoneHomeSweeper");
    }

    public void requestFileDelete(File deleteThisFile)
    {
        // The rename is done under filesystemLock so it cannot race with chooseFile(). If it
        // fails, the method returns without waking the daemon.
        synchronized(filesystemLock)
        {
            try
            {
                addFileExtension(deleteThisFile, ".delete-requested");
            }
            catch(RenameFailedException e)
            {
                Log.log(Log.Message.TPS_SWEEPER_RENAME_FAILED_DURING_DELETE_REQUEST, deleteThisFile.getAbsolutePath());
                return;
            }
        }
        go();
    }

    @Override
    protected File chooseFile()
    {
        /*
         * In order:
         *
         * (1) If a .delete-requested file exists in the complete dir or
         *     the archive dir, return it so it gets deleted.
         *
         * (2) If the archive dir exceeds its retention size or number of
         *     days, mark its oldest file for deletion.
         *
         * (3) If any sweepable files exist in the complete dir, mark one
         *     as .sweeping so it gets moved to the archive dir.
         */
        final File holdingDir = new File(Constants.get("tps.complete.dir"));
        // Pending deletes in either directory are handled before retention or archiving. At most
        // one file is chosen per call.
        List<File> holdingFiles = ls(holdingDir);
        for (File f: holdingFiles)
        {
        	if (f.getName().endsWith(".delete-requested"))
        	{
        		return f;
        	}
        }

        final File archiveDir = new File(Constants.get("tps.archive.dir"));
        List<File> archiveFiles = ls(archiveDir);
        for (File f: archiveFiles)
        {
        	if (f.getName().endsWith(".delete-requested"))
        	{
        		return f;
        	}
        }
        // This reuses the archive listing taken above. The file is renamed to .delete-requested
        // and returned, so this same pass deletes it.
        final File deleteThisFile = checkRetentionPolicy(archiveFiles);
        if(deleteThisFile != null)
        {
            try
            {
                return  addFileExtension(deleteThisFile, ".delete-requested");
            }
            catch(RenameFailedException e)
            {
                // Assume someone else got to the file and we'll try the
                // next file next time around.
                return null;
            }
        }

        // Only the first sweepable file in listing order is claimed by appending .sweeping.
        for (File f: holdingFiles)
        {
        	if(filenameIsSweepable(f))
            {
                try
                {
                    return addFileExtension(f, ".sweeping");
                }
                catch(RenameFailedException e)
                {
                    // We assume we've run into a race condition with some
                    // other process and will come back again later and get the
                    // next file in our next pass through.
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    protected boolean workOnFile(File file)
    {
        // Anything else returned by chooseFile() carries the .sweeping suffix.
        if(file.getName().endsWith(".delete-requested"))
        {
            if(! file.delete())
            {
                Log.log(Log.Message.TPS_SWEEPER_DELETE_FAILED, file.getAbsolutePath());
                return false;
            }
            Log.log(Log.Message.TPS_SWEEPER_DELETED_FILE, fileWithoutExtension(file, ".delete-requested").getAbsolutePath());
        }
        else
        {
            // Regularly expected to be archived
            boolean moveSucceeded;
            // The destination keeps the .sweeping suffix, which is stripped only after the move
            // succeeds.
            File destinationFile = new File(Constants.get("tps.archive.dir"), file.getName());

            try
            {
                Platform.get().moveFile(file.getAbsolutePath(), destinationFile.getAbsolutePath());
                moveSucceeded = true;
                logger.debug("Report - " + file.getName() + " is moved from "
                                + file.getAbsolutePath() + " to " + destinationFile.getAbsolutePath());
            }
            catch (ExecFailedException e)
            {
                Log.log(Log.Message.TPS_SWEEPER_MOVE_FAILED, file.getAbsolutePath(), e.getMessage());
                moveSucceeded = false;
            }

            if(! moveSucceeded)
            {
                // If the move failed, remove the ".sweeping" suffix from the
                // file to solicit another archive attempt on a future pass.
                try
                {
                    // Stripping .sweeping restores the earlier sweepable suffix, so a later pass
                    // picks the file up again.
                    removeFileExtension(file, ".sweeping");
                }
                catch(RenameFailedException e)
                {
                    // If the rename failed, we log a message that
                    // a file is left available for processing.
                    Log.log(Log.Message.TPS_ACTIVE_FILE_LEFT_REMAINING, getName(), file.getAbsolutePath());
                }
                return false;
            }
            else
            {
                try
                {
                    removeFileExtension(destinationFile, ".sweeping");
                    Log.log(Log.Message.TPS_SWEEPER_ARCHIVED_FILE, fileWithoutExtension(destinationFile, ".sweeping").getAbsolutePath());
                }
                catch(RenameFailedException e)
                {
                    // If the rename failed, we log a message that
                    // a file is left available for processing.
                    Log.log(Log.Message.TPS_ACTIVE_FILE_LEFT_REMAINING, getName(), destinationFile.getAbsolutePath());
                    return false;
                }
            }
        }
        return true;
    }

    private boolean filenameIsSweepable(File file)
    {
        String name  = file.getName();
        return name.endsWith(".upload-requested") ||
               name.endsWith(".upload-failed-to-start") ||
               name.endsWith(".upload-failed-during-transmission") ||
               name.endsWith(".never-uploaded") ||
               name.endsWith(".upload-succeeded") ||
               name.endsWith(".upload-cancelled");
    }

	/**
	 * Check the retention size and age and return the next File to be deleted
	 */
	public File checkRetentionPolicy (List<File> files) {

		final String productId = Platform.get().getProductId();
		// The limit key is prefixed with the product id. The literal is the fallback when that key
		// is not set.
		final long maxSize = Constants.getAsLong(productId + "." + "tps.archive.retentionSize", 2115098112L);
		long totalSize = 0;
		// The search starts from now, so only files modified strictly before now can become
		// oldestFile. If there are no regular files, the method returns null.
		long oldestTime = System.currentTimeMillis();
		File oldestFile = null;

		// Find the total size of the retention file area
		for(File f: files)
		{
		    // Directories count toward neither size nor age.
		    if(f.isDirectory())
		    {
		        continue;
		    }
		    totalSize += f.length();
		    long modTime = f.lastModified();
		    if(modTime < oldestTime)
		    {
		        oldestTime = modTime;
		        oldestFile = f;
		    }
		}

		if(oldestFile == null)
		{
		    // No files on which to enforce the retention policy.
		    return null;
		}

		// Size is checked before age, so when over the limit the oldest file goes regardless of
		// its age. Only one file is removed per call, so the total shrinks over successive passes.
		if(totalSize > maxSize)
		{
		    Log.log(Log.Message.TPS_SWEEPER_SIZE_LIMIT_REACHED, totalSize, maxSize);
		    Log.log(Log.Message.TPS_SWEEPER_RETENTION_POLICY_PICKED_FILE, oldestFile.getAbsolutePath());
		    return oldestFile;
		}

		// 86,400,000 fits in an int. The product below is long because getAsLong returns long. For
		// example, 30 days gives 2,592,000,000 ms, which would overflow an int.
		final int millisecondsInADay = 1000 * 60 * 60 * 24;
		long deleteIfOlderThan = System.currentTimeMillis() - Constants.getAsLong("tps.archive.retentionDays") * millisecondsInADay;
		if(oldestTime < deleteIfOlderThan)
		{
		    Log.log(Log.Message.TPS_SWEEPER_RETENTION_POLICY_PICKED_FILE, oldestFile.getAbsolutePath());
		    return oldestFile;
		}
		return null;
	}
}
