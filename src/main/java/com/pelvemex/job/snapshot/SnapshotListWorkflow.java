/*
 * Runs one snapshot job over a list of VMs as a state machine. The constructors store the
 * parameters in dataMap under integer keys and choose the first task. Each call to next() then
 * reads the finished task's outcome, moves state forward and returns the following task, or null
 * when nothing more runs. A VM-consistent job goes through unused hypervisor snapshot delete, file
 * sanity check, hypervisor snapshot create, file listing, array snapshot, replication (scheduled
 * jobs only) and hypervisor snapshot delete; other consistencies start at file listing.
 * consolidate() merges workflows that share a consolidationKey(), and getSyncReplKey() adds a
 * cached datastore part to that key.
 */
package com.pelvemex.job.snapshot;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.runtime.WorkflowResult;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.VmwareVirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Create local snapshots for a list of VMs. Get vdisk lists, create array snapshots.
 */
@XStreamAlias("SnapshotListWorkflow")
public class SnapshotListWorkflow extends BaseSnapshotWorkflow {
    // marks the sync repl datastore part of a consolidation key
    public static final String SYNC_REPL_CONSOLIDATION_KEYWORD = "-SyncRepl-";

    private static final long serialVersionUID = 1L;
    private static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("workflow");

    /**
     * Cache for getSyncReplKey(). It is set only when at least one VM is on a sync-repl datastore,
     * so while it stays null the VM lookups are repeated on every call.
     */
    private String calculatedSyncReplKey = null;

    /**
     * Schedule names per VM id. consolidate() appends other workflows' names into this map, and
     * the merged workflow is built with this same map object.
     */
    Map<String, List<String> > scheduleNameMap;

    /**
     * The task that next() last handed out; next() uses it to decide what the finished task's
     * outcome means.
     */
    public enum State {
        STATE_UNUSED_HYPERV_SNAP_DELETE, STATE_GET_FILE_SANITY_CHECK, STATE_GET_FILES, STATE_HYPERV_SNAP_CREATE, STATE_ARRAY_SNAP_CREATE, STATE_REPLICATE_SNAPSHOT_TO_CLOUD, STATE_HYPERV_SNAP_DELETE,

    }

    private State state;

    public SnapshotListWorkflow(final boolean scheduled,
            final String userName,
            final SnapshotConsistency consistency,
            final List <String> vmIds,
            final List <String> snapshotNames,
            final long retentionMinutes,
            final long replicaRetentionMinutes,
            final Map<String, List<String> > scheduleNameMap) {
        // vmIds and snapshotNames are treated as parallel lists: snapshot name i belongs to VM i,
        // and consolidate() depends on that alignment.
        init(scheduled, userName, consistency, vmIds, snapshotNames, retentionMinutes,
                replicaRetentionMinutes, scheduleNameMap);
    }

    /**
     * dataMap keys set here are 1 VM ids, 2 an empty list, 3 snapshot names, 4 scheduled flag, 6
     * result tuples, 7 user, 9 retention and 12 replica retention. next() also reads key 8 (per-VM
     * hypervisor snapshots) and key 108 (task error text), which are not set here.
     */
    private void init(final boolean scheduled,
            final String userName,
            final SnapshotConsistency consistency,
            final List <String> vmIds,
            List <String> snapshotNames,
            final long retentionMinutes,
            final long replicaRetentionMinutes,
            final Map<String, List<String> > vmToScheduleNameMap) {

        jobState = JobState.QUEUED;
        jobType = JobType.SNAPSHOT;
        dataMap.put(7, userName);
        dataMap.put(4, scheduled);
        // One placeholder tuple per VM (empty id, -1, null second element), so result entry i
        // lines up with VM i; consolidate() appends placeholders the same way.
        List <Tuple <SnapshotGlobalIdWrapper, String> > resultList = new ArrayList <Tuple <SnapshotGlobalIdWrapper, String> >();
        for (int i = 0; i < vmIds.size(); i++) {
            resultList.add(new Tuple <SnapshotGlobalIdWrapper, String>(
                    new SnapshotGlobalIdWrapper("", -1L), null));
        }
        dataMap.put(6, resultList);
        dataMap.put(9, retentionMinutes);
        dataMap.put(12, replicaRetentionMinutes);
        dataMap.put(1, vmIds);
        // The names are passed through updateSnapshotNames, together with the VM ids and the
        // incomplete-VM flag, before they are stored, so key 3 holds that method's result and not
        // the caller's list.
        snapshotNames = updateSnapshotNames(vmIds, snapshotNames, isAllowSnapshotIncompleteVm());
        dataMap.put(3, snapshotNames);
        // Key 2 starts empty (size 0); vmIds.size() only sets its initial capacity.
        dataMap.put(2, new ArrayList<String>(vmIds.size()));
        progress.setTargetVmIds(vmIds);
        getTargetVmIds().addAll(vmIds);

        setConsistency(consistency);
        // Only VM-consistent jobs clear leftover hypervisor snapshots and take hypervisor
        // snapshots. Every other consistency starts at GetFileLists in STATE_GET_FILES, which is
        // also the only state in which consolidationKey() accepts such a job.
        if (consistency == SnapshotConsistency.VM_CONSISTENT) {
            state = State.STATE_UNUSED_HYPERV_SNAP_DELETE;
            current = new DeleteUnusedHypervisorSnapshotList();
        } else {
            state = State.STATE_GET_FILES;
            current = new GetFileLists(state);
        }
        // 86400000 ms is 24 hours; unscheduled jobs keep whatever ttl they inherit.
        if (scheduled) {
            // ttl for scheduled snapshots
            ttl = 86400000L;
        }
        this.scheduleNameMap = vmToScheduleNameMap;
    }

    @Override
    public void initialPersist() {
        // The base persistence runs first, then the parameters are read back from dataMap and
        // logged. VM ids and names are passed through Util.printableString with a limit of 32.
        super.initialPersist();
        List <String> vmIds = (List <String>) dataMap.get(1);
        List <String> snapshotNames = (List <String>) dataMap
                .get(3);
        Boolean scheduled = (Boolean) dataMap.get(4);

        String userName = (String) dataMap.get(7);
        Long retentionMinutes = (Long) dataMap.get(9);
        Long replicaRetentionMinutes = (Long) dataMap
                .get(12);
        logger.debug5("creating snapshot list workflow scheduled:" + scheduled + ", userName:"
                + userName + " consistency:" + consistency + ", retention:" + retentionMinutes
                + ", replicaRetention: " + replicaRetentionMinutes);
        logger.debug5("vmIds:" + Util.printableString(vmIds, 32));
        logger.debug5("snapshot names:" + snapshotNames);
        logger.debug(getClass().getSimpleName() + " wfId: " + getId() + ", vmId: "
                + Util.printableString(vmIds, 32) + ", snapshotName: "
                + Util.printableString(snapshotNames, 32) + ", scheduled:" + scheduled
                + ", userName:" + userName + ", consistency:" + consistency + ", retention:"
                + retentionMinutes + ", replicaRetention: " + replicaRetentionMinutes);
    }

    public SnapshotListWorkflow(final boolean scheduled, String userName,
            final SnapshotConsistency consistency, final String uuid, String snapshotName,
            long retentionMinutes, long replicaRetentionMinutes, String scheduleName) {
        // Single-VM form: wraps the id and name in one-element lists and builds the schedule map
        // {uuid: [scheduleName]} before calling the shared init.
        final List <String> vmIds = new ArrayList<>();
        vmIds.add(uuid);
        final List<String> snapshotNames = new ArrayList<>();
        snapshotNames.add(snapshotName);
        Map<String, List<String> > scheduleNameMultiMap = new HashMap<String, List<String> >();
        List<String> scheduleNameList = new ArrayList<String>();
        scheduleNameList.add(scheduleName);
        scheduleNameMultiMap.put(uuid, scheduleNameList);
        init(scheduled, userName, consistency, vmIds, snapshotNames, retentionMinutes,
                replicaRetentionMinutes, scheduleNameMultiMap);
    }

    protected State getState() {
        return state;
    }

    protected void setState(State state) {
        this.state = state;
    }

    @Override
    public JobType getJobType() {
        return JobType.SNAPSHOT;
    }

    @Override
    public Task next(final Task current) {
        // Every call marks the job RUNNING, including calls that end it with SUCCESS or a failure
        // in the same pass.
        logger.debug("current state:" + state + ", task outcome:" + current.getOutcome());
        String[] vmSnapshots = null;
        setJobState(JobState.RUNNING);

        switch (state) {
        case STATE_UNUSED_HYPERV_SNAP_DELETE:
            // The outcome of the unused-snapshot delete is not checked; the job always moves on to
            // the sanity-check file listing.
            state = State.STATE_GET_FILE_SANITY_CHECK;
            return new GetFileLists(state);
        case STATE_GET_FILE_SANITY_CHECK:
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.STATE_HYPERV_SNAP_CREATE;
                return new CreateHyperVisorSnapshotList();
            } else {
                // A failed sanity check ends the job; break leads to the final return of null.
                handleTaskFailed(current.getOutcome(), null, "Get files operation failed");
            }
            break;
        case STATE_HYPERV_SNAP_CREATE:
            // A failed hypervisor snapshot does not stop the job. It is logged, and file listing
            // and the array snapshot still run.
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                logger.debug("Hypervisor snapshot failed, degrade to crash consistency");
            }
            state = State.STATE_GET_FILES;
            return new GetFileLists(state);
        case STATE_GET_FILES:
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                state = State.STATE_ARRAY_SNAP_CREATE;
                return new CreateArraySnapshotList();
            } else {
                // task failed to get the files: report the task error if there
                // is no result yet, then clean up hypervisor snapshots if any

                if (result == null ) {
                    // Key 108 holds the error text a task left behind; a blank or missing value
                    // falls back to the default message.
                    String errString = (String)dataMap.get(108);
                    if (StringUtils.isBlank(errString)) {
                        errString = "Get files operation failed";
                    }
                    handleTaskFailed(current.getOutcome(), null, errString);
                }
                // Key 8 holds one hypervisor snapshot entry per VM. The first non-null entry sends
                // the job to cleanup. For example, [null, "s"] returns
                // DeleteHypervisorSnapshotList, while all-null entries or a null array end with
                // null.
                vmSnapshots = (String[]) dataMap
                        .get(8);
                if (consistency == SnapshotConsistency.VM_CONSISTENT && vmSnapshots != null
                        && vmSnapshots.length > 0) {
                    for (int i = 0; i < vmSnapshots.length; i++) {
                        if (vmSnapshots[i] != null) {
                            state = State.STATE_HYPERV_SNAP_DELETE;
                            return new DeleteHypervisorSnapshotList();
                        }
                    }
                }
            }
            break;
        case STATE_ARRAY_SNAP_CREATE:
            // Crashpoint hook placed after the array snapshot, before its outcome is acted on.
            CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.SnapshotListWorkflow.After.CreateArraySnapshot");
            // There are three cases. Success on a scheduled job leads to replication. Success on
            // an unscheduled job records the result and marks SUCCESS. Failure is reported only if
            // no result exists yet. The success case without replication still falls through to
            // the cleanup check below, so a VM-consistent job can return a delete task after being
            // marked SUCCESS.
            if (current.getOutcome() == TaskOutcome.FINISHED_OK
                    && (Boolean) dataMap.get(4)) {
                // if the create array snapshot is complete and the snapshot is scheduled,
                // replicate it
                state = State.STATE_REPLICATE_SNAPSHOT_TO_CLOUD;
                return new ReplicateSnapshot();
            } else if (current.getOutcome() == TaskOutcome.FINISHED_OK
                    && !(Boolean) dataMap.get(4)) {
                // otherwise, we are done as long as our vm's didn't fail
                List <Tuple <SnapshotGlobalIdWrapper, String>> resultList = getSnapshotResultList();
                result = new WorkflowResult(id, null, resultList);
                setJobState(JobState.SUCCESS);
                allTasksCompleted();
            } else if (result == null ) {
                // task failed: report the task error, or a default message
                String errString = (String)dataMap.get(108);
                if (StringUtils.isBlank(errString)) {
                    errString = "Create array snapshot operation failed";
                }
                handleTaskFailed(current.getOutcome(), null, errString);
            }
            // see if we should still run hypervisor snapshot delete
            vmSnapshots = (String[]) dataMap
                    .get(8);
            if (consistency == SnapshotConsistency.VM_CONSISTENT && vmSnapshots != null
                    && vmSnapshots.length > 0) {
                for (int i = 0; i < vmSnapshots.length; i++) {
                    if (vmSnapshots[i] != null) {
                        state = State.STATE_HYPERV_SNAP_DELETE;
                        return new DeleteHypervisorSnapshotList();
                    }
                }
            }
            break;
        case STATE_REPLICATE_SNAPSHOT_TO_CLOUD:
            // Replication success builds the WorkflowResult from getSnapshotResultList(); a
            // failure uses the same default message as the array snapshot step.
            if (current.getOutcome() == TaskOutcome.FINISHED_OK) {
                // replication completed, record the results
                List <Tuple <SnapshotGlobalIdWrapper, String>> resultList = getSnapshotResultList();
                result = new WorkflowResult(id, null, resultList);
                setJobState(JobState.SUCCESS);
                allTasksCompleted();
            } else if (result == null ) {
                // task failed: report the task error, or a default message
                String errString = (String)dataMap.get(108);
                if (StringUtils.isBlank(errString)) {
                    errString = "Create array snapshot operation failed";
                }
                handleTaskFailed(current.getOutcome(), null, errString);
            }
            // see if we should still run hypervisor snapshot delete
            vmSnapshots = (String[]) dataMap
                    .get(8);
            if (consistency == SnapshotConsistency.VM_CONSISTENT && vmSnapshots != null
                    && vmSnapshots.length > 0) {
                for (int i = 0; i < vmSnapshots.length; i++) {
                    if (vmSnapshots[i] != null) {
                        state = State.STATE_HYPERV_SNAP_DELETE;
                        return new DeleteHypervisorSnapshotList();
                    }
                }
            }
            break;

        case STATE_HYPERV_SNAP_DELETE:
            // A failed delete is reported through handleTaskFailed whatever the earlier outcome
            // was; success calls allTasksCompleted. Both paths return null.
            if (current.getOutcome() != TaskOutcome.FINISHED_OK) {
                handleTaskFailed(current.getOutcome(), null, "Unable to remove hypervisor snapshot");
            } else {
                allTasksCompleted();
            }
            break;
        }
        // Each branch that does not hand out a task ends here.
        return null;
    }

    @Override
    public String vmNames() {
        // Display names are resolved from the VM ids in key 1.
        List <String> vmIds = (List <String>) dataMap.get(1);
        return vmNamesFromIds(vmIds);
    }

    @Override
    public Workflow consolidate(final List <Workflow> others) {
        // create result workflow
        boolean scheduled = (Boolean) dataMap.get(4);
        String userName = (String) dataMap.get(7);
        List <String> selfVmIds = (List <String>) dataMap.get(1);
        List <String> selfSnapshotNames = (List <String>) dataMap
                .get(3);

        long retentionMinutes = (Long) dataMap.get(9);
        long replicaRetentionMinutes = (Long) dataMap
                .get(12);

        SnapshotListWorkflow ret = new SnapshotListWorkflow(scheduled, userName, consistency,
                selfVmIds, selfSnapshotNames, retentionMinutes, replicaRetentionMinutes,
                scheduleNameMap);
                // union the vmIds together. Note, constructor already copied self vmIds into vmIds
        List <String> vmIds = (List <String>) ret.dataMap.get(1);
        List <String> snapshotNames = (List <String>) ret.dataMap
                .get(3);
        List <Tuple <SnapshotGlobalIdWrapper, String>> resultList = ret.getSnapshotResultList();
        // Example: this workflow holds [A] and another holds [A, B]. The result holds [A, B]; A
        // keeps this workflow's snapshot name and B gets the other's name and a fresh placeholder
        // tuple, so the VM, name and result lists stay index-aligned.
        for (Workflow wf : others) {
            SnapshotListWorkflow w = (SnapshotListWorkflow) wf;
            List <String> otherVmIds = (List <String>) w.getDataMap()
                    .get(1);
            List <String> otherSnapshotNames = (List <String>) w.getDataMap()
                    .get(3);

            // merge schedule names
            Map<String, List<String> > otherScheduleNameMap = w.getScheduleNameMap();

            for (int i = 0; i < otherVmIds.size(); i++) {
                // append all schedule names to the list and store it in the map
                if (otherScheduleNameMap != null) {
                    List<String> scheduleNameList = scheduleNameMap.get(otherVmIds.get(i));
                    if (scheduleNameList == null) {
                        scheduleNameList = new ArrayList<String>();
                    }
                    scheduleNameList.addAll(otherScheduleNameMap.get(otherVmIds.get(i)));
                    scheduleNameMap.put(otherVmIds.get(i), scheduleNameList);
                }
                // skip duplicates
                if (!vmIds.contains(otherVmIds.get(i))) {
                    vmIds.add(otherVmIds.get(i));
                    ret.getTargetVmIds().add(otherVmIds.get(i));
                    // assume all passed in snapshotNames are unique, no duplicates among themselves
                    snapshotNames.add(otherSnapshotNames.get(i));
                    resultList
                            .add(new Tuple <SnapshotGlobalIdWrapper, String>(new SnapshotGlobalIdWrapper("",
                                    -1L), null));
                }
            }
        }

        // The merged workflow is persisted only when this workflow already has an id.
        if (getId() != null) {
            ret.initialPersist();
        }
        return ret;
    }

    @Override
    public String consolidationKey() {
        // Only a workflow still waiting at its first file-listing step is merged. VM-consistent
        // jobs qualify only in STATE_GET_FILE_SANITY_CHECK, so a new one returns null until next()
        // has run once; other jobs qualify only in STATE_GET_FILES.
        if (consistency == SnapshotConsistency.VM_CONSISTENT) {
            if (state != State.STATE_GET_FILE_SANITY_CHECK) {
                // if this workflow is already in later stages, don't consolidate it
                return null;
            }
        } else {
            if (state != State.STATE_GET_FILES) {
                // if this workflow is already in later stages, don't consolidate it
                return null;
            }
        }
        String userName = (String) dataMap.get(7);
        long retentionMinutes = (Long) dataMap.get(9);
        // A missing or non-positive replica retention becomes -1, so those cases share one key.
        long replicaRetentionMinutes = -1L;
        Long replicaRetention = (Long)dataMap.get(12);
        if (replicaRetention != null && replicaRetention > 0) {
            replicaRetentionMinutes = replicaRetention;
        }
        // Example: retention 60, no replica retention and user admin give
        // "SnapshotWorkflow-<consistency>-60--1-admin", followed by the sync-repl suffix if there
        // is one.
        String partialKey = "SnapshotWorkflow-" + consistency + "-" + retentionMinutes + "-"
                + replicaRetentionMinutes
                + "-" + userName;

        // getSyncReplKey() can throw IllegalArgumentException here if the VMs span more than one
        // sync-repl datastore.
        String syncReplKey = getSyncReplKey();
        if (syncReplKey == null) {
            return partialKey;
        } else {
            return partialKey + syncReplKey;
        }
    }

    /**
     * If we have vms that belong to the same sync repl datastore, this function will return a key
     * This also guards that all vms in this workflow that is on sync repl datastore are on the same
     * datastore
     */
    public String getSyncReplKey() {
        // Returns the cached key; a null cache means either not yet computed or no sync-repl VMs
        // found.
        if (calculatedSyncReplKey != null) {
            return calculatedSyncReplKey;
        }
        List<String> vmIds = getVmIds();
        Set<String> dsIds = new HashSet<String>();
        for (String vmid : vmIds) {
            // Each VM is looked up through the hypervisor multiplexor, and VMs without a sync-repl
            // service group are skipped.
            VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmid);
            ServiceGroup sg = VirtualMachineUtil.getSyncReplServiceGroup(vm);
            if (sg == null) {
                continue;
            }
            String datastoreId = ServiceGroupHelper.getSyncReplDataStoreId((GenericServiceGroup)sg);
            // The first datastore id is accepted. A later, different id trips the assert when
            // assertions are enabled, and otherwise throws IllegalArgumentException.
            if (dsIds.isEmpty() || dsIds.contains(datastoreId)) {
                dsIds.add(datastoreId);
            } else {
                String errorMessage = "Found a VM in workflow that doesn't belong to the same datastore: " + datastoreId;
                assert false : errorMessage;
                throw new IllegalArgumentException(errorMessage);
            }
        }
        // No VM is on a sync-repl datastore, so there is no suffix and nothing is cached.
        if (dsIds.isEmpty()) {
            return null;
        }
        assert dsIds.size() == 1: "Found more than one datatstore ID";
        // The key is "-SyncRepl-" followed by the single datastore id and is stored for later
        // calls.
        calculatedSyncReplKey = SYNC_REPL_CONSOLIDATION_KEYWORD + dsIds.iterator().next();
        return calculatedSyncReplKey;
    }

    protected boolean isSyncReplLiveVMIncluded() {
        // The loop checks every VM without stopping early. Missing VMs and VMs of other hypervisor
        // types are skipped before the cast to VmwareVirtualMachine, so the cast is reached only
        // for VMWARE VMs.
        boolean isSyncReplVMIncluded = false;
        for (String vmUuid : getVmIds()) {
            VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmUuid);
            if (vm != null &&
                vm.getHypervisorType() == HypervisorType.VMWARE &&
                VirtualMachineUtil.isSyncReplSupported((VmwareVirtualMachine) vm)) {
                isSyncReplVMIncluded = true;
          }
        }
        return isSyncReplVMIncluded;
    }

    @Override
    public List <String> getVmIds() {
        // These getters unbox or cast the dataMap entries written by init(); the numeric and
        // Boolean getters depend on those keys being present.
        return (List <String>) dataMap.get(1);
    }

    @Override
    public boolean isScheduled() {
        return (Boolean) dataMap.get(4);
    }

    @Override
    public long getReplicaRetentionMinutes() {
        return (Long) dataMap.get(12);
    }

    @Override
    public long getRetentionMinutes() {
        return (Long) dataMap.get(9);
    }

    @Override
    public String getUserName() {
        return (String) dataMap.get(7);
    }

    @Override
    public List <String> getSnapshotNames() {
        return (List <String>) dataMap.get(3);
    }

    @Override
    public Map<String, List<String> > getScheduleNameMap() {
        return this.scheduleNameMap;
    }

    @Override
    public List <Tuple <SnapshotGlobalIdWrapper, String>> getSnapshotResultList() {
        // Builds the result tuples from the whole dataMap through
        // SnapshotGlobalIdWrapper.toObjectSnapshotIdTupleList.
        return SnapshotGlobalIdWrapper.toObjectSnapshotIdTupleList(dataMap);
    }
}
