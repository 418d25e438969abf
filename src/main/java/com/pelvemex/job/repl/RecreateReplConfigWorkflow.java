package com.pelvemex.job.repl;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.JobService;
import com.pelvemex.job.runtime.BaseWorkflow;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.warehouse.WarehouseManagerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Workflow to recreate replication configuration
 */
@XStreamAlias("RecreateReplConfigWorkflow")
public class RecreateReplConfigWorkflow extends BaseWorkflow {

    /**
     * Marker id recorded in place of a real replId when there was nothing to delete.
     */
    public static final transient long REP_CFG_ALREADY_DELETED = -1;
	private static final transient long serialVersionUID = 1L;

	private static final transient Logger logger = Logger.getLogger("workflow");
	/**
	 * Lazily set by getReplManager; setReplManager replaces it for every instance.
	 */
	protected static ReplManager replMgr;

	public static enum State {
		REPL_CFG_DELETED,
		REPL_CFG_CREATED
	}

	// Internal fields
	private State state;

	// Input fields
	private String vmId;
	private String existingPelvemexUuid;
	private String newPelvemexUuid;

	// Determines if the VM, if it was part of DR-SVG, should not be considered
	private boolean managedByServiceGroup;

	private Collection<ReplVmConfiguration> existingOutgoingReplConfig;
	
	private List<Long> fileIds;
	private List<Long> successfullyRemovedReplId;	
	private List<Long> successfullyCreatedReplId;
	
	/**
	 * Recreates replication config resetting the status.
	 * @param vmId VM unique identifier
	 * @param ETuuid existing pelvemex uuid, used for validation purposes
	 */
	public RecreateReplConfigWorkflow(String vmId, String ETuuid, String NTuuid, Collection<Long> fIds) {
		super();
		if (StringUtils.isBlank(ETuuid) || StringUtils.isBlank(NTuuid)) {
			logger.error("Invalid arguments, cannot create RecreateReplConfigWorkflow.");
			throw new IllegalArgumentException("One of the arguments is null, cannot create RecreateReplConfigWorkflow.");
		}

		if(fIds != null) { //might be empty
			this.fileIds = new ArrayList<>(fIds);
		} else {
			this.fileIds = new ArrayList<>();
		}
		this.vmId = vmId;
		this.existingPelvemexUuid = ETuuid;
		this.newPelvemexUuid = NTuuid;
		this.current = new DeleteReplConfigTask();
		this.jobState = JobState.QUEUED;
		this.state = State.REPL_CFG_DELETED;
		this.jobType = JobType.RECREATE_REPL_CONFIG;
		Updatable updatedObject = persist();
		if (updatedObject != null) {
			this.setId(updatedObject.getId());
		}		
	}

	@Override
	public Task next(Task current) {
		Task nextTask = null;
		this.jobState = JobState.RUNNING;

		String vmName = vmId;
		VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);
		if(vm != null) {
			vmName = vm.name();
		}

		if (State.REPL_CFG_DELETED.equals(state)) {
			if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
				this.jobState = JobState.FAILED;
				this.result = WorkflowResult.createError(id, current.getTaskName() + " has failed.");

				// set when at least one failed configuration is to be reported to the user
				boolean sendUserAlert  = false;
				List<String> failedReplLinks = Lists.newArrayList();
				if(CollectionUtils.isNotEmpty(existingOutgoingReplConfig)) {
					for (ReplVmConfiguration existingReplConfig : existingOutgoingReplConfig) {
						ReplicationState rs = existingReplConfig.getState();
						// For a service group candidate, each configuration logs the service group
						// message and none counts toward the user alert.
						if (managedByServiceGroup) {
							Log.log(Log.Message.WF_RECREATE_REPL_CONFIG_FAILED_TO_DELETE_MANAGED_BY_SVG,
									vmName);
							continue;
						}
						// We should not alert that currently 'not configured' state replication deletion has failed.
						if (ReplicationState.NOT_CONFIGURED == rs) {
							logger.debug("Failed to delete 'not configured' replication for vm " + vmName);
							continue;
						} else {
							sendUserAlert = true;
							failedReplLinks.add(existingReplConfig.getReplLink());
						}
					}
					if(sendUserAlert) {
						Log.log(Log.Message.WF_RECREATE_REPL_CONFIG_FAILED_TO_DELETE,
								vmName,
								"Older configurations exists at destinations: " + failedReplLinks.toString());
					}
				}
				// The configurations that were removed are still recreated; the workflow fails all
				// the same once they are.
				if (CollectionUtils.isEmpty(getSuccessfullyRemovedReplId())) {
					refreshWarehouse();
					return null;
				}
				this.jobState = JobState.RUNNING;
			}

			this.state = State.REPL_CFG_CREATED;
			nextTask = new CreateReplConfigTask();
		} else if (State.REPL_CFG_CREATED.equals(state)) {
			if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
				this.jobState = JobState.FAILED;
				this.result = WorkflowResult.createError(id, current.getTaskName() + " has failed.");

				refreshWarehouse();

				return null;
			}
			// A configuration that the delete step could not remove keeps its failure.
			if (existingOutgoingReplConfig.size() > getSuccessfullyRemovedReplId().size()) {
				this.jobState = JobState.FAILED;
				refreshWarehouse();
				return null;
			}
			this.jobState = JobState.SUCCESS;
			this.result = WorkflowResult.createGenericOkInstance(id);
			Log.log(Log.Message.WF_RECREATE_REPL_CONFIG_COMPLETED_OK,
					vmName);
			refreshWarehouse();
		} else {
			this.jobState = JobState.FAILED;
			this.result = WorkflowResult.createError(id, "Got invalid state: " + state.toString());
			Log.log(Log.Message.WF_RECREATE_REPL_CONFIG_COMPLETED_FAILED,
					vmName,
					"Invalid state (" + state + ")");
			refreshWarehouse();
		}

		return nextTask;
	}

	public String getVmId() {
		return vmId;
	}

	public String getExistingPelvemexUuid() {
		return existingPelvemexUuid;
	}

	public String getNewPelvemexUuid() {
		return newPelvemexUuid;
	}
	
	public Collection<ReplVmConfiguration> getReplConfiguration() {
		return existingOutgoingReplConfig;
	}
	
	List<Long> getFileIds() {
		return this.fileIds;
	}
	
	boolean isConfigurationCreated() {
		// True as soon as the VM has any outgoing configuration, whichever workflow created it,
		// other than one that the delete step could not remove.
		for (ReplVmConfiguration config : RecreateReplConfigWorkflow.getReplManager().findOutgoingReplVmConfigurations(vmId)) {
			boolean keptByDelete = false;
			for (ReplVmConfiguration existing : existingOutgoingReplConfig) {
				keptByDelete |= existing.getReplId() == config.getReplId();
			}
			if (!keptByDelete) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether this workflow should proceed: the VM has outgoing replication
	 * configurations, is not a service group candidate and no other workflow for
	 * the same target is queued or running.
	 */
	public boolean preconditionCheck() {
		boolean result = false;
		existingOutgoingReplConfig = RecreateReplConfigWorkflow.getReplManager().findOutgoingReplVmConfigurations(vmId);
		if(CollectionUtils.isEmpty(existingOutgoingReplConfig)) {
			logger.info("Did not find any outgoing repl vm configuration for vm " + vmId + " no need to recreate repl config. (workflow id: " + getId() + ")");
			return false;
		}


		// Check if vm belongs to a DR service group, if yes, we do nothing
		VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);
		if (vm != null) {
			ServiceGroup svg = RecoveryManagerImpl.getInstance().getFailoverPrimaryCandidateGroupForVm(vm);
			if (svg != null) {
				managedByServiceGroup = true;
				logger.debug(String.format("No need to recreate repl conig. VM is a service group member candidate: {newPelvemexUuid: %s, instanceUuid: %s, groupName: %s}",
						                   newPelvemexUuid, vmId, svg.getName()));
				return false;
			}
		}

		logger.info("RecreateReplConfigWorkflow.preconditionCheck(): "+existingOutgoingReplConfig.toString());

		// Another queued or running job of this type for the same vmId and both pelvemex uuids makes
		// this one stop. This workflow's own id is excluded. The cast assumes every
		// RECREATE_REPL_CONFIG job is this class.
		List<Workflow> wfs = JobService.getInstance().getJobs(JobType.RECREATE_REPL_CONFIG, JobState.QUEUED, JobState.RUNNING);
		if (wfs != null && !wfs.isEmpty()) {
			for (Workflow wf : wfs) {
				if (!getId().equals(wf.getId()) && isSameTarget((RecreateReplConfigWorkflow)wf)) {
					logger.info("Found earlier workflow with id " + wf.getId() + " for vm " + vmId + " no need to recreate repl config. (original workflow id: " + getId() + ")");
					return result;	
				}
			}
			result = true;
		} else {
			result = true;
		}
		logger.info("RecreateReplConfigWorkflow.preconditionCheck() returns "+result);
		return result;
	}

	/**
	 * Refreshes warehouse data when any replication configuration was removed or created.
	 */
	private void refreshWarehouse() {
		// Either list being non-empty triggers the general update. Only removals, including the
		// marker id, trigger the deletion update.
		if (CollectionUtils.isNotEmpty(getSuccessfullyRemovedReplId()) || CollectionUtils.isNotEmpty(getSuccessfullyCreatedReplId())) {
			ReplManager.getInstance().updateWarehouse(vmId);
			
		}	
		if (CollectionUtils.isNotEmpty(getSuccessfullyRemovedReplId())) {
			List<String> vmInstanceUuids = new ArrayList<>();
			vmInstanceUuids.add(vmId);
			WarehouseManagerService.getInstance().updateWarehouseOnVmConfigeDeleted(vmInstanceUuids);
		}
		
	}

	/**
	 * All three of vmId, existing and new pelvemex uuid must match.
	 */
	private boolean isSameTarget(RecreateReplConfigWorkflow incomingWf) {
		boolean result = false;

		if (vmId.equals(incomingWf.vmId) &&
				existingPelvemexUuid.equals(incomingWf.existingPelvemexUuid) &&
				newPelvemexUuid.equals(incomingWf.newPelvemexUuid)) {
			result = true;
		}

		return result;
	}

	public static synchronized ReplManager getReplManager() {
		if(replMgr == null) {
			replMgr = ReplManager.getInstance();
		}
		return replMgr;
	}
	
	public static synchronized void setReplManager(ReplManager testReplMgr) {
		replMgr = testReplMgr;
	}

	/**
	 * Stays null until the first add; callers here test it with CollectionUtils, which accepts
	 * null.
	 */
	public List<Long> getSuccessfullyRemovedReplId() {
		return successfullyRemovedReplId;
	}
	
	/**
	 * The list is created on first add, so a workflow with no removals keeps a null list.
	 */
	public void addSuccessfullyRemovedReplId(long successfullyRemovedReplId) {
		if(this.successfullyRemovedReplId == null) {
			this.successfullyRemovedReplId = Lists.newArrayList();
		}
		this.successfullyRemovedReplId.add(successfullyRemovedReplId);
	}

	public List<Long> getSuccessfullyCreatedReplId() {
		return successfullyCreatedReplId;
	}

	public void addSuccessfullyCreatedReplId(long successfullyCreatedReplId) {
		if(this.successfullyCreatedReplId == null) {
			this.successfullyCreatedReplId = Lists.newArrayList();
		}
		this.successfullyCreatedReplId.add(successfullyCreatedReplId);
	}

	
}
