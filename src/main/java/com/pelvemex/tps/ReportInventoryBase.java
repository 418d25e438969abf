package com.pelvemex.tps;

import com.pelvemex.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Base class for both phone home reports and others that need inventory control.
 *
 */
public abstract class ReportInventoryBase
{
    /**
     * The name of the object, to be used in exceptions and logs
     *
     * @return The name
     */
    protected abstract String getName();

    /**
     * Shared lock guarding all renames and directory listings done by inventory classes.
     */
    protected static final Object filesystemLock = new Object();

    /**
     * Add the specified extension to the passed-in file.
     *
     * @param The file that is supposed to end in the specified extension
     * @param extension
     *            The extension, including preceding period
     * @return The (possibly renamed) file
     */
    protected File addFileExtension(File file, String extension) throws RenameFailedException
    {
        // The lock is static, so renames and listings from every subclass and instance are
        // serialized together; Java monitors are reentrant, so the nested renameFile call can take
        // it again.
        synchronized (filesystemLock)
        {
            // Appends only when missing, so calling twice with ".gz" gives "a.tgz.gz", never
            // "a.tgz.gz.gz".
            if (!file.getName().endsWith(extension)) {
                File newName = new File(file.getAbsolutePath() + extension);
                return renameFile(file, newName, false); //don't overwrite
            } else {
                return file;
            }
        }
    }

    /**
     * Remove the specified extension from the passed-in report file.
     * 
     * @param The
     *            report file that is supposed to end in the specified extension
     * @param extension
     *            The extension, including preceding period
     * @return The (possibly renamed) file
     */
    protected File removeFileExtension(File file, String extension) throws RenameFailedException
    {
        return removeFileExtension(file, extension, false /* don't allow overwrite */);
    }

    /**
     * Remove the specified extension from the passed-in report file.
     * 
     * @param The
     *            report file that is supposed to end in the specified extension
     * @param extension
     *            The extension, including preceding period
     * @param allowOverwrite
     *            Is it permitted to overwrite an existing destination file?
     * @return The (possibly renamed) file
     */
    protected File removeFileExtension(File file, String extension, boolean allowOverwrite) throws RenameFailedException
    {
        synchronized (filesystemLock)
        {
            if (file.getName().endsWith(extension)) {
                // Cuts the extension off the absolute path, e.g. "/q/r.tgz" with ".tgz" becomes
                // "/q/r".
                File newName = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - extension.length()));
                return renameFile(file, newName, allowOverwrite);
            } else {
                return file;
            }
        }
    }

    /**
     * Change extension of passed-in report file from one to another. If the file does not end in the old extension,
     * the new extension is appended unless it is already present.
     * 
     * @param file
     *            A file with the old extension
     * @param oldExtension
     *            E.g.: '.tgz'
     * @param newExtension
     *            E.g.: '.tgz.gz'
     * @return The (possibly renamed) file
     */
    protected File changeFileExtension(File file, String oldExtension, String newExtension) throws RenameFailedException
    {
        return changeFileExtension(file, oldExtension, newExtension, false /* don't allow overwrite */);
    }

    protected File changeFileExtension(File file, String oldExtension, String newExtension,
            boolean allowOverwrite) throws RenameFailedException
    {
        synchronized (filesystemLock)
        {
            // A null or empty new extension means plain removal of the old one.
            if (newExtension == null || newExtension.equals("")) {
                return removeFileExtension(file, oldExtension, allowOverwrite);
            }

            if (file.getName().endsWith(oldExtension)) // found old extension
            {
                File newName = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - oldExtension.length()));
                // Keeps the new extension from being doubled: "a.gz.tmp" changed from ".tmp" to
                // ".gz" becomes "a.gz", not "a.gz.gz". With ".tgz" to ".tgz.gz", "a.tgz" becomes
                // "a.tgz.gz".
                if (!newName.getName().endsWith(newExtension)) {
                    newName = new File(newName.getAbsolutePath() + newExtension);
                }
                return renameFile(file, newName, allowOverwrite);
            } else if (!file.getName().endsWith(newExtension)) {
                // Old extension not present: just append the new one
                File newName = new File(file.getAbsolutePath() + newExtension);
                return renameFile(file, newName, allowOverwrite);
            } else {
                return file;
            }
        }
    }

    public static class RenameFailedException extends Exception
    {
        public RenameFailedException(String s) {
            super(s);
        }

        public RenameFailedException(String s, Throwable t) {
            super(s, t);
        }
    }

    /**
     * Private method to rename a file, log and throw an exception upon error.
     * 
     * @param file
     *            The file to rename
     * @param newName
     *            The new name for the file
     * @param allowOverwrite
     *            Is it permitted to overwrite an existing destination file?
     * @return The new name of the file, which is usually the desired result
     * @throws RenameFailedException
     */
    private File renameFile(File file, File newName, boolean allowOverwrite)
            throws RenameFailedException
    {
        synchronized (filesystemLock)
        {

            // File.renameTo behaves differently across platforms when the target exists, so an
            // existing destination is refused up front unless overwriting is allowed. The check
            // only excludes other callers that hold this same lock.
            if (newName.exists() && (!allowOverwrite)) {
                RenameFailedException e = new RenameFailedException("Destination file already exists: "
                        + newName.getAbsolutePath());
                Log.log(Log.Message.TPS_RENAME_FAILED,
                        new Object[] {getName(), file.getAbsolutePath(), newName.getAbsolutePath(), e.getMessage()});
                throw e;
            }

            try
            {
                // renameTo reports most failures by returning false rather than throwing. Every
                // failure path logs TPS_RENAME_FAILED before throwing.
                if (!file.renameTo(newName)) {
                    RenameFailedException e = new RenameFailedException("Rename failed");
                    Log.log(Log.Message.TPS_RENAME_FAILED,
                            new Object[] {getName(), file.getAbsolutePath(), newName.getAbsolutePath(), e.getMessage()});
                    throw e;
                }
            }
            catch (SecurityException se)
            {
                RenameFailedException e = new RenameFailedException("Rename failed due to permission problem: "
                        + se.getMessage(), se);
                Log.log(Log.Message.TPS_RENAME_FAILED,
                        new Object[] {getName(), file.getAbsolutePath(), newName.getAbsolutePath(), e.getMessage()});
                throw e;
            }
        }

        // Reached only after a successful rename; the caller must use this File from then on,
        // because the old one no longer names the file.
        return newName;
    }

    /**
     * Computes the name only: there is no rename and no lock, and the file need not exist.
     */
    protected File fileWithoutExtension(File file, String extension)
    {
        if (file.getName().endsWith(extension)) {
            return new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - extension.length()));
        } else {
            return file;
        }
    }

    /**
     * This gives the list of plain files in a directory, sorted by last modification time (oldest first).
     *
     * Use an absolute path.
     *
     * @param dir
     *            The directory to list
     * @return A sorted list of files in the directory
     */
    protected List<File> ls(File dir)
    {
        synchronized (filesystemLock)
        {
            try
            {
                // Only SecurityException is caught below, so these argument errors reach the
                // caller.
                if (!dir.isAbsolute()) {
                    throw new IllegalArgumentException("Please use absolute pathnames "
                            + "for QueueServicer.ls(File); passed in: " + dir.getAbsolutePath());
                }
                if (!dir.isDirectory()) {
                    throw new IllegalArgumentException("Please pass a directory to "
                            + "QueueServicer.ls(File); passed in: " + dir.getAbsolutePath());
                }

                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File path)
                    {
                        // Everything that is not a directory passes this filter.
                        return !path.isDirectory();
                    }
                });
                // listFiles returns null on an I/O error; the error is logged and an empty list is
                // returned instead of throwing.
                if (files == null) {
                    Log.log(Log.Message.TPS_LS_FAILED,
                            new Object[] {getName(), dir.getAbsolutePath(), "File.listFiles() had an IOException"});
                    return new ArrayList<File>();
                }
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2)
                    {
                        // The sign of the long difference is returned, not the difference cast to
                        // int, which could truncate and flip the order. Files that vanished report
                        // 0 and sort first.
                        long difference = f1.lastModified() - f2.lastModified();
                        if (difference < 0L) {
                            return -1;
                        } else if (difference > 0L) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add
                // or remove entries.
                return Arrays.asList(files);
            }
            catch (SecurityException e)
            {
                Log.log(Log.Message.TPS_LS_FAILED, new Object[] {getName(), dir.getAbsolutePath(), e.getMessage()});
            }
            // Reached only after a SecurityException; that failure is logged and gives an empty
            // list.
            return new ArrayList<File>();
        }
    }
}
