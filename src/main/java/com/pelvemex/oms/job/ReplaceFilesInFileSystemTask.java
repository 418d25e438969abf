/*
 * Replaces destination files with source files through the file-operations service, driven by a
 * source-to-destination path map read from the task data under key 1067. execute checks each pair,
 * requiring both paths to exist in the file system. It collects the pairs into two parallel lists
 * in map iteration order and sends them in a single revertFiles call. Any exception, including a
 * failed check or a failed service result, is recorded as a TaskError on the workflow context and
 * sets FINISHED_FAILED; otherwise the outcome is FINISHED_OK.
 */
package com.pelvemex.oms.job;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.oms.StorageObjectOperationsUtil;
import com.pelvemex.oms.exception.FileOperationException;
import com.pelvemex.util.Log;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * Description : Task that replaces files in a filesystem.
 * The destination file(s) are replaced with the source file(s).
 * 
 */
@XStreamAlias("ReplaceFilesInFileSystemTask")
public class ReplaceFilesInFileSystemTask extends TaskImpl {
	private static Logger logger = Logger.getLogger("oms.task");

	@Override
	public String getName() {
		return this.getClass().getName();
	}

	@Override
	public void execute() {
		// A null or empty map is rejected by the first check inside the try, so it ends as
		// FINISHED_FAILED rather than escaping execute.
		Map<String, String> filePathsMap = (Map<String, String>) getData(1067);

		try {
			
            if (MapUtils.isEmpty(filePathsMap)) {
                throw new IllegalArgumentException(
                        "No file paths specified for the file replace operation in the file system.");
            }

			FileOperationsRenameResult opResult = null;
			Log.log(Log.Message.WF_FILE_REPLACE_WARNING);
			List<String> srcFileNames = Lists.newArrayList();
			List<String> dstFileNames = Lists.newArrayList();

			// Entries with a blank source or destination are skipped, not failed; for example
			// {a->b, c->""} sends only a and b.
			for (Map.Entry<String, String> entry : filePathsMap.entrySet()) {
				String srcFileName = entry.getKey();
				String dstFileName = entry.getValue();

				// if any of the source or destination paths are blank,
				// then skip this entry
				// from the replace operation
				if (StringUtils.isNotBlank(srcFileName)
						&& StringUtils.isNotBlank(dstFileName)) {

					// Existence is checked for every pair before the service is called, so one
					// missing path fails the task before any replace is requested.
					if (!getStorageObjectOpUtil().existsInFs(srcFileName)) {
						logger.error("File path '" + srcFileName
								+ "' does not exist in the file system.");
						throw new FileOperationException("File path '"
								+ srcFileName
								+ "' does not exist in the file system.");
					}

					if (!getStorageObjectOpUtil().existsInFs(dstFileName)) {
						logger.error("File path '" + dstFileName
								+ "' does not exist in the file system.");
						throw new FileOperationException("File path '"
								+ dstFileName
								+ "' does not exist in the file system.");
					}

					// Index i of srcFileNames pairs with index i of dstFileNames, so both lists
					// must always be added to together.
					srcFileNames.add(srcFileName);
					dstFileNames.add(dstFileName);
					logger.debug("Replacing file " + dstFileName + " with "
							+ srcFileName);
				}
			}
			
			// Reached when every entry was skipped as blank, for example a map whose only entry
			// has an empty destination.
			if (CollectionUtils.isEmpty(srcFileNames )) {
			    logger.error("No source file paths specified for the file replace operation in the file system");
			    throw new IllegalArgumentException("No source file paths specified for the file replace operation in the file system");
			}
			
			if (CollectionUtils.isEmpty(dstFileNames )) {
			    logger.error("No destination file paths specified for the file replace operation in the file system");
			    throw new IllegalArgumentException("No destination file paths specified for the file replace operation in the file system");
			}
			
            // revert the files in the file system
            opResult = getFileOperationService().revertFiles(srcFileNames,
                    dstFileNames);

            // A null result or any code other than NO_ERROR becomes an exception, so the shared
            // catch block records it like any other failure.
            if (opResult == null) {
                logger.error("Unexpected error while replacing file. Reason: FileOperationsResult is null from FS.");
                throw new FileOperationException(
                        "Unexpected error while replacing file. Reason: FileOperationsResult is null from FS.");
            }

            if (opResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                logger.error("Could not replace files. Operation failed with result "
                        + opResult.toString());
                throw new FileOperationException(
                        "Could not replace files. Operation failed with result "
                                + opResult.toString());
            }
            logger.info("Replaced the files in the file system successfully");
            getWorkflowContext().updateStatusForTask(this,
                    "replace operation on files succeeded in FS complete");
			outcome = TaskOutcome.FINISHED_OK;

		} catch (Throwable ex) {
			logger.error("ReplaceFilesInFileSystemTask.execute failed with exception: "
					+ Log.backtrace(ex));
			// The error uses the fixed code -9892 and a formatted message, and keeps the original
			// text and cause inside the wrapped Exception.
			TaskError te = new TaskError(-9892,
					Log.Message.WF_FILE_REPLACE_OPERATION_FAILED
							.getFormattedMessage(), new Exception(
							ex.getLocalizedMessage(), ex));
			getWorkflowContext().getErrors().add(te);
			outcome = TaskOutcome.FINISHED_FAILED;
		}
	}

	@Override
	public void revert() throws Exception {
	}

	@Override
	public List<TaskError> getErrors() {
		return null;
	}

	/**
	 * Package-visible so tests can substitute their own file-operations service.
	 */
	@VisibleForTesting
	FileOperations.Iface getFileOperationService() {
		return ServiceFactory.getFileOperationsService();
	}

    protected StorageObjectOperationsUtil getStorageObjectOpUtil() {
        return StorageObjectOperationsUtil.getInstance();
    }
}
