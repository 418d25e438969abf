/*
 * Restores the saved identity settings into the configuration file of each clone. Clone names and
 * saved settings are paired by index. For each clone, the file is read through the file-operation
 * service and passed through findAndReplace. The result is then written back to the same path. The
 * loop stops at the first clone that fails to read, transform or write. The task then asks for a
 * retry while tryCount is below tryLimit, and calls handleFailure with the failed VM name once the
 * limit is reached.
 */
package com.pelvemex.job.syncvm.vmware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.job.syncvm.vmware.model.SyncVmSavedVmSetting;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

@XStreamAlias("SyncVmRestoreSettingTask")
public class SyncVmRestoreSettingTask extends Task {

	{
		// Retry limit and delay come from configuration. execImpl compares tryCount with tryLimit
		// to choose between RETRY and failure.
		tryLimit = Constants.getAsInt("pelvemex.workflow.clone.vc.op.retry.limit");
		tryDelay = Constants.getAsLong("pelvemex.workflow.clone.vc.op.retry.delay.in.ms");
	}

	/**
	 * Set from the context at the start of every execImpl, so getWorkflow returns null before the
	 * first run.
	 */
	private transient SyncVmWorkflow workflow;

	/**
	 * Last contents written to a VMX file.
	 */
	transient List<Byte> lastResultContents;

	/**
	 * Size cap passed to each read: 1024 * 1024 = 1048576 bytes.
	 */
	public static final long MAX_FILE_SIZE_READ = 1024 * 1024;

	/**
	 * These keys are compared with the trimmed text before the first '=' of each line in
	 * findAndReplace.
	 */
	public static final String VMX_DISPLAY_NAME_KEY = "displayName".intern();
	public static final String VMX_VC_UUID_KEY = "vc.uuid".intern();
	public static final String VMX_VC_UUID_BIOS_KEY = "uuid.bios".intern();
	public static final String VMX_VC_UUID_LOCATION_KEY = "uuid.location".intern();

	@Override
	protected void execImpl(Workflow context) throws Exception {
		workflow = (SyncVmWorkflow) context;

		String message = getClass().getSimpleName() + " starts.";
		logDebug(this, getWorkflow().getId(), message);
		getWorkflow().updateTaskStatus(this, message);

		// crash point for workflow testing
		CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmRestoreSettingTask.Before");

		// savedVmSettings.get(i) belongs to cloneNames.get(i), so both lists must have the same
		// size and order. The asserts check this only when assertions are enabled.
		List<SyncVmSavedVmSetting> savedVmSettings = getWorkflow().getSavedVmSettings();
		logDebug(this, getWorkflow().getId(), "savedVmSettings: " + savedVmSettings);
		assert CollectionUtils.isNotEmpty(savedVmSettings) : "Invalid savedVmSettings value.";

		List<String> cloneNames = SnapshotUtils.normalizedCloneNamesList(getWorkflow().getCloneNames());
		logDebug(this, getWorkflow().getId(), "cloneNames: " + cloneNames);
		assert CollectionUtils.isNotEmpty(cloneNames) : "Unexpected error where cloneNames is empty.";

		assert savedVmSettings.size() == cloneNames.size() : "Mismatch size for savedVmSettings and cloneNames attributes.";

		String cloneConfigFileName = getWorkflow().getCloneConfigFileName();
		logDebug(this, getWorkflow().getId(), "cloneConfigFileName: " + cloneConfigFileName);
		assert StringUtils.isNotBlank(cloneConfigFileName) : "Unexpected error where cloneConfigFileName is invalid.";

		boolean gotError = false;
		List<String> failedVms = new ArrayList<>();
		for (int i = 0; i < cloneNames.size(); i++) {
			String cloneName = cloneNames.get(i);

			// The file lives inside the clone's directory, for example clone name "a" and file
			// name "b" give "a" + separator + "b".
			String path = cloneName + File.separator + cloneConfigFileName;
			logDebug(this, getWorkflow().getId(), "processing " + cloneName + ", " + savedVmSettings.get(i));
			// Read file contents to memory
			FileOperationsResult readResult = getFileOperationService().read(path, MAX_FILE_SIZE_READ);
			if (FileOperationsErrorCode.NO_ERROR != readResult.getErrorCode()) {
				logError(this, getWorkflow().getId(), "Failed to read VMX file: " + path + ", got error code: "
						+ readResult.getErrorCode());
				gotError = true;
				failedVms.add(savedVmSettings.get(i).getName());
				// Clones processed before this one keep their rewritten files. A retry starts
				// again from the first clone and reads those already-updated files.
				break;
			}

			// find and update with the original settings.
			List<Byte> contents = readResult.getContents();
			List<Byte> updatedContents = findAndReplace(contents, savedVmSettings.get(i));
			if (updatedContents == null) {
				logError(this, getWorkflow().getId(), "updatedContents is null.");
				gotError = true;
				failedVms.add(savedVmSettings.get(i).getName());
				break;
			}

			// Write result to clone
			FileOperationsResult writeResult = getFileOperationService().write(path, updatedContents);
			if (FileOperationsErrorCode.NO_ERROR != writeResult.getErrorCode()) {
				message = "Failed to write updated VMX file: " + path + ", got error code: "
						+ writeResult.getErrorCode();
				logError(this, getWorkflow().getId(), message);
				gotError = true;
				failedVms.add(savedVmSettings.get(i).getName());
				break;
			} else {
				// Only the contents of the most recent successful write are kept.
				setLastResultContents(updatedContents);
			}
		}

		// execute crash point for workflow.
		CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.syncvm.vmware.SyncVmRestoreSettingTask.After");

		if (gotError) {
			// With a limit of 3, attempts with tryCount 0, 1 and 2 return RETRY; once tryCount
			// reaches 3 the task fails.
			if (tryCount < tryLimit) {
				message = Log.log(Message.WF_TASK_RETRY_SUMMARY, new Object[] { getClass().getSimpleName(), tryCount,
						tryLimit });
				getWorkflow().updateTaskStatus(this, message);

				outcome = TaskOutcome.RETRY;
				return;
			} else {
				message = Log.log(Message.WF_TASK_RETRY_REACH_LIMIT_SUMMARY, new Object[] { getClass().getSimpleName(),
						tryCount, tryLimit });
				getWorkflow().updateTaskStatus(this, message);

				message = Log.log(Message.WF_SYNC_VM_RESTORE_SETTING_FAILED, new Object[] { failedVms });
				logDebug(this, getWorkflow().getId(), message);
				handleFailure(workflow, message);
			}
		} else {
			message = getClass().getSimpleName() + " completed.";
			logDebug(this, getWorkflow().getId(), message);
			getWorkflow().updateTaskStatus(this, message);

			// reset lastKnownException
			setLastKnownException(null);

			// return to caller
			outcome = TaskOutcome.FINISHED_OK;
		}
	}

	/**
	 * Scans the bytes, cutting a line at each '\n' byte. A line whose key is in the replacement
	 * map is rewritten as key = "value". A line whose key starts with "ethernet" is dropped. Any
	 * other line is copied unchanged. Bytes after the last '\n' are copied without being checked.
	 * The NIC config entries of the setting are then appended. Returns null when contents is null
	 * or when any step throws.
	 */
	List<Byte> findAndReplace(List<Byte> contents, SyncVmSavedVmSetting vmSetting) {
		 if (contents == null)
		 return null;
		 HashMap<String,String> replacementMap = new HashMap<>();
		 replacementMap.put(VMX_DISPLAY_NAME_KEY, vmSetting.getName());
		 replacementMap.put(VMX_VC_UUID_KEY, vmSetting.getInstanceUuid());
		 replacementMap.put(VMX_VC_UUID_BIOS_KEY, vmSetting.getBiosUuid());
		 // uuid.location is always rewritten with an empty value, giving the line uuid.location =
		 // "".
		 replacementMap.put(VMX_VC_UUID_LOCATION_KEY, "");

		 List<Byte> resultContents = new ArrayList<>();
		 try {
		 List<Byte> originalData = new ArrayList<>();
		 byte ch = 0;
		 for (int i=0; i<contents.size(); i++) {
		 ch = contents.get(i);
		 originalData.add(ch);
		 if ((char)ch == '\n') {
		 boolean replacedLine = false;
		 // The bytes are decoded with the platform default charset, and replacement lines are
		 // encoded the same way below.
		 String updatedContents = new String(SnapshotUtils.toByteArray(originalData));
		 if (updatedContents.length() > 0) {
		 // Only the first piece is used, so a line with no '=' becomes a key made of the whole
		 // trimmed line. For example, displayName = "old" gives the key "displayName" and is
		 // replaced by displayName = "new" followed by '\n'.
		 String[] splitStrings = updatedContents.split("=");
		 if (splitStrings != null && splitStrings.length > 0) {
		 String key = splitStrings[0];
		 key = key.trim();
		 // A setting value of null means the key has no replacement, so the original line is kept
		 // byte for byte.
		 if (replacementMap.get(key) != null) {
		// if there is a replacement key set, replace the new value
		 StringBuilder buf = new StringBuilder();
		 buf.append(key);
		 buf.append(" = ");
		 buf.append("\"");
		 buf.append(replacementMap.get(key));
		 buf.append("\"");
		 buf.append("\n");
		 // add it to update the file
		 for (byte aByte : buf.toString().getBytes()) {
		 resultContents.add(aByte);
		 }
		 replacedLine = true;
		 }
		 else if (key.startsWith("ethernet")) { // we will not move this line to clone file.
		 replacedLine = true;
		 }
		 }
		 }
		 // Unmatched lines keep their exact original bytes, including any '\r' before the newline.
		 if (!replacedLine) {
		// write out the entire line
		 for (Byte aByte : originalData) {
		 resultContents.add(aByte);
		 }
		 }
		 originalData.clear();
		 }
		 }
		 // Leftover bytes form a last line with no newline, and it is copied without key matching.
		 for (Byte aByte : originalData) {
		 resultContents.add(aByte);
		 }
		 // copy over the nic configs
		 if (MapUtils.isNotEmpty(vmSetting.getNicConfigs())) {
		 for (String key : vmSetting.getNicConfigs().keySet()) {
		 StringBuilder buf = new StringBuilder();
		 buf.append(key);
		 buf.append(" = ");
		 buf.append("\"");
		 buf.append(vmSetting.getNicConfigs().get(key));
		 buf.append("\"");
		 buf.append("\n");
		 // add it to update the file
		 for (byte aByte : buf.toString().getBytes()) {
		 resultContents.add(aByte);
		 }
		 }
		 }
		 } catch (Exception ex) {
		 // Any exception during the scan is logged and turned into null, which execImpl counts as
		 // a failure for this clone.
		 logError(this, getWorkflow().getId(),  "updateFile failed, " + Log.backtrace(ex));
		 return null;
		 }
		 logDebug(this, getWorkflow().getId(),  "after update, contents: " + new String(SnapshotUtils.toByteArray(resultContents)));
		 return resultContents;
		}

	public SyncVmWorkflow getWorkflow() {
		return workflow;
	}

	public List<Byte> getLastResultContents() {
		return lastResultContents;
	}

	public void setLastResultContents(List<Byte> lastResultContents) {
		this.lastResultContents = lastResultContents;
	}

	public FileOperations.Iface getFileOperationService() {
		return WorkflowHelper.getFileOperationService();
	}
}
