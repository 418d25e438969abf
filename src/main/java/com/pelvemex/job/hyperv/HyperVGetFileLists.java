/*
 * Collects, for each VM of a Hyper-V snapshot-list workflow, the files to snapshot and stores them
 * on the workflow under the VM's index. execImpl first refreshes or looks up every VM, then may
 * reorder the VM ids together with their snapshot names. After that, each VM runs a precheck and
 * its file list is built. For a VM-consistent snapshot, the first (config) file is copied to a
 * suffixed path and the copy is listed instead. Each per-VM failure is written into that VM's
 * snapshot result and logged through logScheduleMessage, and the loop goes on to the next VM.
 */
package com.pelvemex.job.hyperv;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.UnexpectedInternalException;
import com.pelvemex.util.Util;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

@XStreamAlias("HyperVGetFileLists")
public class HyperVGetFileLists extends Task
{
	protected static Logger logger = Logger.getLogger("workflow");
	/**
	 * Set from the workflow context at the start of execImpl and not serialized. Key 108 receives
	 * each precheck failure cause, so with several failing VMs only the last cause remains.
	 */
	protected transient Map<Integer, Object> dataMap;
	protected static PelvemexDebugLogger tlogger =  PelvemexDebugLogger.getLogger("HyperVGetFileList");

	private static final String VM_NOT_FOUND = "VM is not found in cache.";

	/**
	 * Protected so subclasses can supply another manager; both the orphan-schedule add and remove
	 * calls go through it.
	 */
	protected SnapshotManager getSnapshotManager()
	{
		return SnapshotManager.getInstance();
	}

	/**
	 * For each non-blank id, either asks the multiplexor to refresh the VM or only reads it from
	 * the cache, depending on the workflow. The returned VM is used only for the null check. A
	 * missing VM is reported with schedule=false, so it only logs a warning and registers no
	 * orphan schedule.
	 */
	void refreshVm (List<String> vmIds, HyperVSnapshotListWorkflow workflow)
	{
		for (String vmId: vmIds)
		{
			if (StringUtils.isBlank(vmId))
			{
				continue;
			}

			VirtualMachine vm = null;
			if (HyperVUtil.canPerformSingleVmRefresh(workflow))
			{
				vm = WorkflowHelper.getHypervisorMultiplexor().refreshVm(vmId);

			}
			else
			{
				tlogger.debug4("Getting vm from cache. vmId : "+vmId);
				vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmId);
			}

			if (vm == null)
			{
				// The vm name is not known here, so only the vmId is logged.
				logScheduleMessage(false, Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED, vmId, null,
						"Unable to retrieve VM from the hypervisor cache, likely the VM is deleted.");

			}
		}
	}

	// Logging wrapper that falls back to the vmId when no vm name is given
	protected void logScheduleMessage (boolean schedule, Log.Message message, String vmId, String vmName,
			String cause)
	{
		// When vmName is null the vmId is shown instead. The orphan schedule below is always keyed
		// by vmId, never by the name.
		String friendlyName = vmName;
		if (friendlyName == null)
		{
			friendlyName = vmId;
		}

		// Unscheduled runs just warn. Scheduled runs log at most daily through LogThrottler and
		// register the VM with the snapshot manager as an orphan schedule.
		if (!schedule)
		{
			String formattedMessage = null;
			if (cause != null)
			{
				formattedMessage = message.getFormattedMessage(friendlyName, cause);
			}
			else
			{
				formattedMessage = message.getFormattedMessage(friendlyName);
			}
			logger.warn(formattedMessage);

		}
		else
		{
			if (cause != null)
			{
				LogThrottler.logDaily(message, friendlyName, cause);
			}
			else
			{
				LogThrottler.logDaily(message, friendlyName);
			}

			getSnapshotManager().addOrphanSnapshotSchedule(vmId);
		}
	}

	@Override
	protected void execImpl(Workflow context) throws Exception
	{
		// Per-VM results are stored through the workflow's id-bound state, so a workflow without
		// an id cannot be run.
		if (context.getId() == null)
		{
			throw new UnexpectedInternalException("Executing non-persisted workflow");
		}
		context.updateTaskStatus(this, "starts");
		dataMap = context.getDataMap();
		HyperVSnapshotListWorkflow workflow = (HyperVSnapshotListWorkflow) context;

		refreshVm(workflow.getVmIds(), workflow);

		// Sorting is not required for 1 vm
		if (workflow.getConsistency() == SnapshotConsistency.VM_CONSISTENT && workflow.getVmIds().size() > 1)
		{
			HyperVUtil.VirtualMachineAndSnapshotName output = null;
			// Ids and snapshot names are sorted together so index i still pairs each VM with its
			// own name. A null result leaves the original order in place.
			output = HyperVUtil.sortVmIds(workflow.getVmIds(), workflow.getSnapshotNames());
			if (output != null)
			{
				// Every per-index list (vmIds, snapshotNames, progress and target ids) is switched
				// to the new order before any index-based result is written below.
				workflow.vmIds = output.vmIds;
				workflow.snapshotNames = output.snapshotNames;
				workflow.getProgress().setTargetVmIds(output.vmIds);

				//updateTargetVmIds
				workflow.getTargetVmIds().clear();
				workflow.getTargetVmIds().addAll(output.vmIds);
				// Above 32 ids only the count is logged, otherwise the list itself.
				if (workflow.getVmIds().size() > 32)
				{
					logger.debug("VMIds are sorted. Count: " + workflow.getVmIds().size());
				}
				else
				{
					logger.debug("Sorted vmId list:" + Util.printableString(workflow.getVmIds(),32));
				}
			}
			else
			{
				logger.debug("Failed to sort VMs. Count: " + workflow.getVmIds().size());
			}
		}
		else
		{
			logger.debug("VMIds are unsorted. Count: " + workflow.getVmIds().size());
		}


		List<String> vmIds = workflow.getVmIds();

		// pre-allocate arrays to null and defaults respectively
		List<List<String>> fileNames = new ArrayList<List<String>>(vmIds.size());
		List<Tuple<String, Boolean>> vmStubs = new ArrayList<Tuple<String, Boolean>>(vmIds.size());
		for (int i = 0; i < vmIds.size(); i++)
		{
			fileNames.add(null);
			vmStubs.add(new Tuple<String, Boolean>("", false));
		}

		context.updateTaskStatus(this, "hyperv starts: get vm files");
		boolean scheduled = workflow.isScheduled();
		// Index i keys all per-VM workflow state: snapshot result, file names, stub and
		// consistency.
		for (int i = 0; i < vmIds.size(); i++)
		{
			String vmId = vmIds.get(i);
			try
			{
				// Read from the cache again. A VM that vanished after refreshVm is only warned
				// about, and its result slot stays untouched.
				VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmId);
				if (vm == null)
				{
					String vmNotFound = VM_NOT_FOUND + " VM Id: " + vmId;
					logger.warn(vmNotFound);
					continue;
				}//if
				String cause;
				try
				{
					// A failed precheck writes the formatted cause (keyed by uuid, while the log
					// uses the name) into the VM's result and skips it. A
					// VirtualMachineOperationException takes the same path, with its message as
					// the cause.
					if (!vm.snapshotPreCheckPasses())
					{
						Tuple<SnapshotGlobalIdWrapper, String> res = workflow.getSnapshotResult(i);
						logScheduleMessage(scheduled, Log.Message.HYPERV_VM_SNAP_FAIL_PRECHECK, vm.uuid(), vm.name(),
								"Cannot take snapshot of VM.");
						cause = Log.Message.HYPERV_VM_SNAP_FAIL_PRECHECK.getFormattedMessage(vm.uuid(), "Cannot take snapshot of VM.");
						dataMap.put(108, cause);
						res.setT1(cause);
						workflow.setSnapshotResult(i, res);
						continue;
					}
				}
				catch (VirtualMachineOperationException ex)
				{
					Tuple<SnapshotGlobalIdWrapper, String> res = workflow.getSnapshotResult(i);
					logScheduleMessage(scheduled, Log.Message.HYPERV_VM_SNAP_FAIL_PRECHECK, vm.uuid(), vm.name(),
							ex.getMessage());
					cause = Log.Message.HYPERV_VM_SNAP_FAIL_PRECHECK.getFormattedMessage(vm.uuid(), ex.getMessage());
					dataMap.put(108, cause);
					res.setT1(cause);
					workflow.setSnapshotResult(i, res);
					continue;
				}

				// A powered-off VM is downgraded for this index only. This makes the
				// isVmConsistentSnapshot(i) check further down take the plain-config branch.
				if ("poweredOff".equals(vm.powerState()) && workflow.isVmConsistentSnapshot(i))
				{
					workflow.downgradeConsistency(i, "Vm is powered off. ");
				}

				List<VirtualMachineFile> files = (List<VirtualMachineFile>) vm.snapshotFiles(((BaseSnapshotWorkflow)context).isAllowSnapshotIncompleteVm());

				List<String> vmFilenames = new ArrayList<String>();
				for (int j = 0; j < files.size(); j++)
				{
					VirtualMachineFile f = files.get(j);
					assert (f != null && f.path() != null) : "snapshotFile is malformed: " + f;
					// Asserts may be disabled at run time, so malformed entries are also skipped
					// explicitly.
					if (f == null || f.path() == null)
					{
						continue;
					}

					// For non-SHARED_LIVE VMs the first file is expected to be the config file. If
					// it is not, it is neither tracked nor listed.
					if (j == 0 && vm.syntheticType() != VirtualMachineType.SHARED_LIVE)
					{
						assert (HyperVVirtualMachineFile.isConfigFile(f.path())) : "First file in VM snapshot files is not a config file!";
						// track the old crash consistent config file
						{
							if (HyperVVirtualMachineFile.isConfigFile(f.path()))
							{
								// Recorded for every VM, whether or not the snapshot stays
								// VM-consistent.
								workflow.getOldCrashConsistentConfigFile().add(f.path());
								if (!workflow.isVmConsistentSnapshot(i))
									vmFilenames.add(f.path());
								else
								{
									String addNewConfigFilePathError = null;
									String originalConfigFilePath = f.path();
									String subConfigFilePath = FilenameUtils.removeExtension(originalConfigFilePath);
									String newConfigFilePath;
									// Only a case-insensitive ".xml" ending picks the XML suffix.
									// For example "a.XML" becomes "a" plus the XML suffix, while
									// any other extension gets the vmcx suffix.
									if (originalConfigFilePath.toLowerCase().endsWith(".xml"))
									{
										newConfigFilePath = subConfigFilePath + HyperVUtil.vmConsistentSnapshotXmlSuffix;
									}
									else
									{
										newConfigFilePath = subConfigFilePath + HyperVUtil.vmConsistentSnapshotVmcxSuffix;
									}
									FileOperationsResult opResultRead;
									long maxFileReadSize = Constants.getFileMaxReadSize();
									try
									{
										// The read serves as an existence check. An earlier copy
										// is unlinked so create starts from a fresh file.
										opResultRead = context.getFileOperationService().read(newConfigFilePath, maxFileReadSize);
										if (opResultRead.getErrorCode() == FileOperationsErrorCode.NO_ERROR)
										{
											context.getFileOperationService().unlink(newConfigFilePath);
										}
										// Steps run as create, read original, write copy. The
										// first failing step, or any thrift exception, sets the
										// error text and stops the chain.
										FileOperationsCreateResult opResultCreate = context.getFileOperationService().create(newConfigFilePath);
										if (opResultCreate.getErrorCode() == FileOperationsErrorCode.NO_ERROR)
										{
											opResultRead = context.getFileOperationService().read(originalConfigFilePath, maxFileReadSize);
											if (opResultRead.getErrorCode() == FileOperationsErrorCode.NO_ERROR)
											{
												List<Byte> originalConfigFileContent = opResultRead.getContents();
												FileOperationsResult opResultWrite = context.getFileOperationService().write(newConfigFilePath, originalConfigFileContent);
												if (opResultWrite.getErrorCode() != FileOperationsErrorCode.NO_ERROR)
												{
													addNewConfigFilePathError = "Write to " + newConfigFilePath + " failed with: " + opResultWrite.getErrorCode().toString();
												}
											}
											else
											{
												addNewConfigFilePathError = "Read " + originalConfigFilePath + " failed with: " + opResultRead.getErrorCode().toString();
											}
										}
										else
										{
											addNewConfigFilePathError = "Create " + newConfigFilePath + " failed with: " + opResultCreate.getErrorCode().toString();
										}
									}
									catch (PelvemexThriftException ex)
									{
										addNewConfigFilePathError = ex.toString();
									}
									catch (TException ex)
									{
										addNewConfigFilePathError = ex.toString();
									}
									// On success the copy is snapshotted. On any failure the
									// original is listed and the VM is downgraded, with the error
									// text as the reason.
									if (addNewConfigFilePathError == null)
									{
										vmFilenames.add(newConfigFilePath);
									}
									else
									{
										vmFilenames.add(originalConfigFilePath);
										workflow.downgradeConsistency(i, "Failed to copy configuration file for the vm: "+addNewConfigFilePathError);
									}
								} //else of if (!workflow.isVmConsistentSnapshot(i))
							} // end of if (HyperVVirtualMachineFile.isConfigFile(f.path()))
						}
					} // end of if (j == 0 && vm.syntheticType() != VirtualMachineType.SHARED_LIVE)
					else
					{
						vmFilenames.add(f.path());
					}
				}

				// Runs once a file list was produced, even an empty one, so a previously
				// registered orphan schedule for this VM is cleared.
				getSnapshotManager().removeOrphanSnapshotSchedule(vmId);
				if (vmFilenames.size() == 0)
				{
					logger.warn("file list is empty for " + vmId);
				}
				else
				{
					// Only non-empty lists are stored, together with the VM's name and template
					// flag.
					workflow.setFileNames(i, vmFilenames);
					workflow.setVmStub(i, new Tuple<String, Boolean>(vm.name(), vm.template()));
				}
			}
			// Catch all exceptions so that a failure on one vm does not stop the remaining vms
			catch (Throwable e) // NOSONAR
			{
				logger.error("exception " + e.getClass().getName() + ":" + e.getMessage() +
						" getting files for vm:" + vmIds.get(i) + " skipping:" + Log.backtrace(e));

				// log throttle messaging if everything fails
				logScheduleMessage(scheduled, Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED, vmId, null, e.getMessage());

				// The VM's own result gets the exception text so the failure is visible per VM.
				Tuple<SnapshotGlobalIdWrapper, String> tuple = workflow.getSnapshotResult(i);
				tuple.setT1("exception " + e.getClass().getName() + ":" + e.getMessage() +
						" getting files for vm:" + vmIds.get(i));
				workflow.setSnapshotResult(i, tuple);
			}
		}// end of for (int i = 0; i < vmIds.size(); i++)

		CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.hyperv.HyperVGetFileLists.AfterXmlFileCopied");
		context.updateTaskStatus(this, "hyperv ends: get vm files");
		// The task always finishes OK. Per-VM failures are carried only in the snapshot results
		// and downgrades.
		outcome = TaskOutcome.FINISHED_OK;
	}// end of execImpl

	@Override
	public boolean persistRequired()
	{
		// The task keeps no state that must be saved; dataMap is transient.
		return false;
	}

}
