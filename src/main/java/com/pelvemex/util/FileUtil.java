package com.pelvemex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File helpers that swallow or report failures instead of throwing.
 */
public class FileUtil {
    /**
     *
     * @param directory The dir with files for a specific prefix
     * @param prefix The prefix that all the files in a dir start with
     * @param maxCount The max files to keep
     */
    public static void purgeFiles(String directory, String prefix, int maxCount) {
        // Keeps the maxCount most recently modified files matching the prefix and deletes the
        // rest. With 7 matches and maxCount 5, the 2 oldest go. A missing directory or listing
        // error gives null and nothing is deleted. All errors are ignored.
        try {
            File folder = new File(directory);
            File[] files = folder.listFiles(new FileNamePrefixFilter(prefix));
            if (files != null) {
                List<File> targetFiles = new ArrayList<>();
                targetFiles.addAll(Arrays.asList(files));
                if (targetFiles.size() > maxCount) {
                    Collections.sort(targetFiles, new FileDescendingComparator());
                    for (int i = maxCount; i < targetFiles.size(); i++) {
                        try {
                            File deleteFile = targetFiles.get(i);
                            // File.delete reports failure by returning false, which is ignored
                            // here.
                            deleteFile.delete();
                        } catch (Exception ex) {
                            //Continue deletion of other files on an exception
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Newest first, so indices from maxCount onward are the oldest. Equal timestamps keep listing
     * order because the sort is stable.
     */
    private static class FileDescendingComparator implements Comparator<File> {
        @Override
        public int compare(File one, File two) {
            if (one.lastModified() > two.lastModified()) {
                return -1;
            } else if (one.lastModified() < two.lastModified()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     *
     * @param directory The directory to be removed.
     * @return true if the directory was removed or did not exist, false otherwise.
     */
    public static boolean removeDirectory(File directory) {
        // If the directory is null or doesn't exist, return true.
        if (null == directory) {
            return true;
        }

        if (!directory.exists()) {
            return true;
        }

        // If it is a dir, remove all files/subdirs in it.
        if (directory.isDirectory()) {
            String[] children = directory.list();
            if (null != children) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = removeDirectory(new File(directory, children[i]));

                    // Stop at the first failure.
                    if (!success) {
                        // Returns at once, leaving the directory partly emptied.
                        return false;
                    }
                }
            }
        }

        // The directory should be empty at this point. Let's remove it.
        return directory.delete();
    }
}
