package com.pelvemex.sm.common.util;

import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.util.FileNamePrefixFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class contains the utility functions for file operations.
 *
 */
public class FileUtil {

	private static final Logger logger = Logger.getLogger("management");

	/**
	 * Purges old files that match a given prefix in a certain directory. If
	 * there are more files than {@code maxCount} that match the given prefix in
	 * the directory, then this method sorts the files by their last modified
	 * date from newest to oldest and then deletes the older files as needed.
	 *
	 * @param directory
	 *            to check (not recursive)
	 * @param prefix
	 *            to match for files to purge
	 * @param maxCount
	 *            of files to keep - this is the max number to keep
	 */
	public static void purgeFiles(String directory, String prefix, int maxCount) {
		try {
			File folder = new File(directory);
			// listFiles returns null when the directory is missing or cannot be read, and then
			// nothing is purged.
			File[] files = folder.listFiles(new FileNamePrefixFilter(prefix));
			if (files != null) {
				List<File> targetFiles = new ArrayList<File>();
				targetFiles.addAll(Arrays.asList(files));
				if (targetFiles.size() > maxCount) {
					// Sorting newest first means indices below maxCount are kept. For example, 7
					// matches with maxCount 5 delete the two oldest.
					Collections.sort(targetFiles, new FileDescendingComparator());

					for (int i = maxCount; i < targetFiles.size(); ++i) {
						try {

							File deleteFile = targetFiles.get(i);
							// The delete result is ignored and exceptions are swallowed, so a file
							// that cannot be removed is skipped silently.
							deleteFile.delete();
						} catch (Exception ex) {
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Orders by last-modified time, newest first. Collections.sort is stable, so files with equal
	 * times keep their listing order.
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
	 * Deletes depth first and works on plain files too. A null or missing path counts as success.
	 * It stops at the first failure, which leaves part of the tree in place.
	 */
	public static boolean removeDirectory(File directory) {
		if (directory == null) {
			return true;
		}
		if (!directory.exists()) {
			return true;
		}
		if (directory.isDirectory()) {
			String[] children = directory.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					boolean success = removeDirectory(new File(directory, children[i]));
					if (!success) {
						return false;
					}
				}
			}
		}

		// The directory is now empty so delete it
		return directory.delete();
	}

	/**
	 * Remove one directory by prefix name
	 */
	public static boolean removeSubdirectoriesByPrefix(String prefix, File directory) {
		if (directory == null) {
			return true;
		}
		if (!directory.exists()) {
			return true;
		}

		File[] files = directory.listFiles(new FileNamePrefixFilter(prefix));
		if ((files == null) || (files.length == 0)) {
			return true;
		}

		for (File file : files) {
			// Only the first matching entry is removed. listFiles gives no order, so which one
			// goes depends on the file system.
			return removeDirectory(file);
		}
		return true;
	}

	/**
	 * Given a filepath, get the file name, strip the path if any
	 *
	 * @param filepath
	 * @return the file name
	 */
	public static String getFileName(String filepath) {
		if (StringUtils.isBlank(filepath)) {
			return null;
		}

		File file = new File(filepath);
		return file.getName();
	}

	/**
	 * get a no-ext file name from the given file name
	 *
	 * @param filename
	 * @return the no-ext file name
	 */
	public static String getFileNameNoExt(String filename) {
		if (StringUtils.isBlank(filename)) {
			return null;
		}
		// lastIndexOf removes only the last extension, so "a.tar.gz" gives "a.tar". A name
		// starting with a dot, such as ".cfg", gives "".
		int pos = filename.lastIndexOf(".");
		if (pos == -1) {
			return filename;
		}
		return filename.substring(0, pos);
	}

	/**
	 * Normalize the file name given a submount
	 *
	 * @param file
	 * @return normalized file name
	 */
	public static String normalizeFileForSubmount(String file, String mountDir) {
		assert (StringUtils.isNotBlank(file)) : "file is null or empty.";

		String resultFile = file;
		// For example, "/mnt/a/b.vmdk" with mountDir "/mnt" gives "a/b.vmdk".
		if (!StringUtils.isBlank(mountDir) && resultFile.startsWith(mountDir)) {
			resultFile = resultFile.substring(mountDir.length());
		}
		if (resultFile.startsWith("/")) {
			resultFile = resultFile.substring(1);
		}
		return resultFile;
	}

	public static void touch(File file) throws IOException {
		long timestamp = System.currentTimeMillis();
		touch(file, timestamp);
	}

	public static void touch(File file, long timestamp) throws IOException {
		if (file == null) {
			return;
		}

		if (!file.exists()) {
			// Creates an empty file only when it is absent, so existing content is left as is. The
			// setLastModified result is not checked.
			new FileOutputStream(file).close();
		}

		file.setLastModified(timestamp);
	}

	/**
	 * Normalize the path of file, relative to the mount dir Normalize means no
	 * leading / and trailing /
	 *
	 * @param path
	 * @return null for invalid input
	 */
	public static String normalizePath(String path) {
		String result = path;
		if (StringUtils.isNotBlank(result)) {
			// Trims, converts backslashes and removes one leading and one trailing slash. For
			// example " \\vm\\disk\\ " becomes "vm/disk". Null or blank input is returned
			// unchanged.
			result = result.trim().replace("\\", "/");
			if (result.startsWith("/")) {
				result = result.substring(1);
			}
			if (result.endsWith("/")) {
				result = result.substring(0, result.length() - 1);
			}
		}
		return result;
	}

	/**
	 * Create directory, path format support three types: "C:\\" "C:\\Program
	 * Files\\VMware" "/opt/Pelvemex/tmp"
	 *
	 * @param directory
	 * @return operation result, true for sure directory existed
	 * @throws Exception
	 */
	public static boolean createDirectory(String directory) throws Exception {
		logger.debug("Try to create the directory " + directory);
		// Each accumulated prefix is passed to mkdir in turn. ERROR_EXIST counts as success, so
		// parents that already exist pass. Any other error returns false, and the levels already
		// made stay.
		String[] pathElements = directory.split(Pattern.quote(File.separator));
		String pathSoFar = directory.startsWith(File.separator) ? File.separator : "";
		for (String pathElement : pathElements) {
			if (StringUtils.isEmpty(pathElement)) {
				continue;
			}
			if (!StringUtils.isEmpty(pathSoFar) && !pathSoFar.endsWith(File.separator)) {
				pathSoFar += File.separator;
			}
			pathSoFar += pathElement;
			FileOperationsCreateResult opResult = WorkflowHelper.getFileOperationService().mkdir(pathSoFar);

			if ((opResult.getErrorCode() != FileOperationsErrorCode.NO_ERROR)
					&& (opResult.getErrorCode() != FileOperationsErrorCode.ERROR_EXIST)) {
				logger.debug("Unable to create directory " + pathSoFar + " with error: " + opResult.getErrorCode());
				return false;
			}
		}
		return true;
	}

}
