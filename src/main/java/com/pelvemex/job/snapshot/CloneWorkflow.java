/*
 * Drives an asynchronous clone job as a state machine. A constructor seeds the shared dataMap,
 * picks the first task and its matching state, persists the workflow and registers its progress.
 * After that, next() is called with each finished task and chooses the following task from the
 * current state and that task's outcome. Clones made from an existing snapshot start at clone
 * creation, while clones made from a live VM first take a hypervisor snapshot (VM-consistent
 * only), list the VM's files, take an array snapshot and drop the hypervisor snapshot. Config-file
 * updates, disk-path removal, inventory add, revert, reconfigure, snapshot cleanup and optional
 * customization follow, with tasks and states exchanging values through integer-keyed dataMap
 * entries.
 */
package com.pelvemex.job.snapshot;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.JobService;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.management.FakeStub;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * XStream uses this alias as the element name when it serializes the workflow, and the empty
 * constructor below serves the restored instance.
 */
@XStreamAlias("CloneWorkflow")
public class CloneWorkflow extends BaseSnapshotWorkflow
{

    private static final long serialVersionUID = 1L;

    /**
     * Shared by every workflow instance; all state transitions and failures are logged at debug
     * level under the "workflow" category.
     */
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * the states for snapshot workflow.
     */
    protected enum State
    {
        /**
         * Entry state for crash-consistent clones of a live VM, and re-entered after a successful
         * hypervisor snapshot on the VM-consistent path.
         */
        STATE_GET_FILE,
        /**
         * Entry state only for VM-consistent clones of a live VM.
         */
        STATE_HYPERV_SNAP_CREATE,
        STATE_ARRAY_SNAP_CREATE,
        STATE_HYPERV_SNAP_DELETE,
        /**
         * Entry state for clones made from an existing snapshot, which already has its array
         * snapshot and so skips the states above.
         */
        STATE_CLONE_CREATE,
        STATE_UPDATE_VM_CONFIG_FILES,
        STATE_INVENTORY_ADD,
        STATE_REVERT_CLONE,
        STATE_RECONFIGURE,
        STATE_HYPERV_SNAPS_DELETE,
        STATE_CUSTOMIZE_CLONE,
        /**
         * From here a restore (addToInventory false) ends the workflow, while other clones go on
         * to STATE_INVENTORY_ADD.
         */
        STATE_REMOVE_ABSOLUTE_DISK_PATH
    }

    /**
     * indicate the current state for snapshot workflow.
     */
    protected State state;


    // True if clones needs to be added to inventory.
    protected boolean addToInventory = true;

    // True if clones needs to be preserved with Pelvemex UUID.
    protected boolean preservePelvemexUuid = false;

    // True if clones needs to be made unique.
    protected boolean makeUnique = true;

    // error messages
    private static final String ORPHAN_SNAPSHOT_NO_CUSTOMIZATION = "Customization option is not available to orphan snapshot. Please remove the option and try again.";
    private static final String SNAPSHOT_NO_CUSTOMIZATION = "Customization specification requires user input and is incompatible with the operation. Please pick a different customization and try again.";
    /**
     * The two VM messages replace the orphan and snapshot messages above when
     * validateCustomizationSpec runs with forVM true.
     */
    private static final String VM_NOTFOUND_NO_CUSTOMIZATION = "VM is not found in system. Please do refresh and try again. ";
    private static final String VM_INCOMPATIBLE_NO_CUSTOMIZATION = "Customization specification requires user input and is incompatible with the operation. Please pick a different customization and try again.";

    /**
     * Empty constructor used when the workflow is restored.
     */
    public CloneWorkflow()
    {
    }

    /**
     * Constructs a workflow instance of clone VM asynchronously.
     *
     * @param snapshotId
     *            the snapshot's id.
     * @param baseName
     *            the prefix used to construct the name of clones.
     * @param count
     *            number of clone instances to create.
     * @param customSpec
     *            the name of customization spec to apply to VM. Null means no spec is
     *            applied.
     * @param dest
     *            the clone destination parameters.
     * @param addToInventory
     *            True if we need to update the clones in vcenter inventory.
     * @param preservePelvemexUuid
     *            True if we need preserve Pelvemex UUID.
     * @param snapshotInventory
     *            the inventory used to look up the snapshot attributes.
     * @param makeUnique
     *            True if clone need to be made unique.
     */
    public CloneWorkflow(SnapshotGlobalIdWrapper snapshotId, String baseName, int count,
            String customSpec, CloneDestParam dest, boolean addToInventory,
            boolean preservePelvemexUuid, SnapshotInventory snapshotInventory, boolean makeUnique) throws Exception
    {
        // Every field and dataMap entry is set before persist() at the end, so the stored workflow
        // already carries the first task and state.
        this.jobState = JobState.QUEUED;
        this.jobType = JobType.CLONE;
        // The timestamped id is only provisional; it is replaced with the persisted object's id
        // when persist() returns one.
        this.id = "cloneSnapshot" + "@" + format.format(new Date());
        this.addToInventory = addToInventory;
        this.preservePelvemexUuid = preservePelvemexUuid;
        this.makeUnique = makeUnique;

        // Key 105 holds the source snapshot id, 208 the requested clone count and 209 starts at
        // zero. Key 221 set to TRUE marks this workflow as cloning from a snapshot, which
        // isCloneFromSnapshot reports and which the pre-clone states in next() reject.
        dataMap.put(105, snapshotId);
        dataMap.put(219, new Boolean(false));
        dataMap.put(207, baseName);
        dataMap.put(209, new Integer(0));
        dataMap.put(208, new Integer(count));
        dataMap.put(221, Boolean.TRUE);
        if (customSpec != null)
        {
            dataMap.put(226, customSpec);
        }

        // get vmId from the snapshot.
        SnapshotAttributes attr = snapshotInventory.getSnapshotAttributes(snapshotId);
        // The source VM's vCenter instance UUID becomes both the single target VM and key 101,
        // which vmNames, getVmIds and allTasksCompleted read.
        this.getTargetVmIds().add(attr.getVcenterInstanceUUID());
        dataMap.put(101, attr.getVcenterInstanceUUID());
        // Key 110 keeps the VM snapshot id from the snapshot's attributes; STATE_RECONFIGURE later
        // pairs it with every added clone for deletion.
        dataMap.put(110, attr.getVmSnapshotId());

        // Consistency is inferred from the stored attributes rather than passed in, and it later
        // decides whether STATE_INVENTORY_ADD goes on to RevertClone or straight to customization.
        if (attr.isVmwareSnapshotTaken())
        {
            logger.debug("VM snapshot was taken for this snapshot");
            this.setConsistency(SnapshotConsistency.VM_CONSISTENT);
        }
        else
        {
            logger.debug("VM snapshot was not taken for this snapshot");
            this.setConsistency(SnapshotConsistency.CRASH_CONSISTENT);
        }

        // Key 230 records whether the source was a template VM, stored explicitly as TRUE or FALSE
        // so it is never absent.
        if (attr.isVmIsTemplate())
        {
            logger.debug("Snapshot was taken from a template VM");
            dataMap.put(230, Boolean.TRUE);
        }
        else
        {
            logger.debug("Snapshot was taken from a non-template VM");
            dataMap.put(230, Boolean.FALSE);
        }

        // Do validation to rule out invalid customization upfront.
        // One known invalid scenario is to apply specification that requires user input.
        if (customSpec != null)
        {
            String sourceVmInstanceUuid = attr.getVcenterInstanceUUID();
            // A failed validation throws out of the constructor before persist() and registration
            // run, so no workflow is stored or reported for a rejected spec.
            validateCustomizationSpec(sourceVmInstanceUuid, customSpec, false);
        }

        // Set the clone destination param.
        if (dest != null && !dest.isEmpty())
        {
            // An empty or null destination leaves key 235 absent; allTasksCompleted then takes the
            // host name from the source VM's manager instead.
            this.dataMap.put(235, dest);
        }

        // The array snapshot already exists, so the first task is clone creation; the inventory
        // and UUID flags are passed to the task as well as kept in fields for later states.
        CreateArrayClone task = new CreateArrayClone(addToInventory, preservePelvemexUuid);
        this.current = task;
        this.state = State.STATE_CLONE_CREATE;

        logger.debug("workflow " + this.id + " created");
        // persist() may return null, in which case the timestamped id is kept.
        Updatable updatedObject = this.persist();
        if (updatedObject != null)
        {
            this.setId(updatedObject.getId());
        }

        // Progress is registered only after persisting, using whatever id setId left on the
        // workflow.
        JobService.getInstance().registerWorkflowProgress(this);
    }

    /**
     * Constructs a workflow instance of clone VM asynchronously.
     *
     * @param vmUUID
     *            the VM's id.
     * @param baseName
     *            the prefix used to construct the name of clones.
     * @param count
     *            number of clone instances to create.
     * @param consistency
     *            the consistency of the snapshot to clone from.
     * @param customSpec
     *            the name of customization spec to apply to VM. Null means no spec is
     *            applied.
     */
    public CloneWorkflow(String vmUUID, String baseName, int count,
            SnapshotConsistency consistency, String customSpec)
    {
        // Delegates with a null destination, so key 235 stays unset.
        this(vmUUID, baseName, count, consistency, customSpec, null);
    }

    /**
     * Constructs a workflow instance of clone VM asynchronously.
     *
     * @param vmUUID
     *            the VM's id.
     * @param baseName
     *            the prefix used to construct the name of clones.
     * @param count
     *            number of clone instances to create.
     * @param consistency
     *            the consistency of the snapshot to clone from.
     * @param customSpec
     *            the name of customization spec to apply to VM. Null means no spec is
     *            applied.
     * @param dest
     *            the clone destination parameters.
     */
    public CloneWorkflow(String vmUUID, String baseName, int count,
            SnapshotConsistency consistency, String customSpec, CloneDestParam dest)
    {
        this.jobType = JobType.CLONE;
        this.jobState = JobState.QUEUED;
        // Same provisional id scheme as the snapshot constructor, with a "cloneVM" prefix instead.
        this.id = "cloneVM" + "@" + format.format(new Date());

        // Checked before validation, because validateCustomizationSpec looks up the VM by this
        // UUID.
        if (vmUUID == null || vmUUID.isEmpty())
        {
            throw new IllegalArgumentException("vmUUID is null or empty.");
        }

        if (customSpec != null)
        {
            // forVM true selects the VM-not-found and VM-incompatible messages; as in the other
            // constructor, a failure here stops construction before anything is persisted.
            validateCustomizationSpec(vmUUID, customSpec, true);
        }

        dataMap.put(219, new Boolean(false));
        dataMap.put(207, baseName);
        dataMap.put(209, new Integer(0));
        dataMap.put(208, new Integer(count));
        // Key 103 gets "for " plus the base name, so a base name of "db" yields "for db", which
        // getSnapshotNames returns.
        dataMap.put(106, new Boolean(false));
        dataMap.put(107, "pelvemex_system");
        dataMap.put(101, vmUUID);
        dataMap.put(103, "for " + baseName);
        // Key 221 set to FALSE lets next() pass through the snapshot-taking states that are
        // forbidden for snapshot-based clones.
        dataMap.put(221, Boolean.FALSE);
        if (customSpec != null)
        {
            dataMap.put(226, customSpec);
        }
        // Set the clone destination param.
        if (dest != null && !dest.isEmpty())
        {
            this.dataMap.put(235, dest);
        }
        this.setConsistency(consistency);
        Task task;
        // Only VM_CONSISTENT starts with a hypervisor snapshot; any other value, including null,
        // starts directly with the file listing.
        if (consistency == SnapshotConsistency.VM_CONSISTENT)
        {
            task = new CreateHyperVisorSnapshot();
            this.state = State.STATE_HYPERV_SNAP_CREATE;
        }
        else
        {
            task = new GetFiles();
            this.state = State.STATE_GET_FILE;
        }
        List<String> vmIds = new ArrayList<String>();
        vmIds.add(vmUUID);
        // The target VM is recorded both on the progress object and in the workflow's own target
        // list.
        this.progress.setTargetVmIds(vmIds);
        this.getTargetVmIds().add(vmUUID);
        this.current = task;

        logger.debug("workflow " + this.id + " created");
        Updatable updatedObject = this.persist();
        if (updatedObject != null)
        {
            this.setId(updatedObject.getId());
        }

        JobService.getInstance().registerWorkflowProgress(this);
        return;
    }

    @Override
    public JobType getJobType()
    {
        return JobType.CLONE;
    }

    @Override
    protected void allTasksCompleted()
    {
        // The base completion runs first; the extra logging and modified-file reporting below
        // follow it.
        super.allTasksCompleted();

        String vmUUID = (String) dataMap.get(101);
        String vcenterHostName = "";

        // A non-blank host name in the clone destination wins; otherwise the name comes from the
        // manager of the VM in key 101.
        final CloneDestParam destParam = (CloneDestParam) dataMap.get(235);
        if (destParam != null && !StringUtils.isBlank(destParam.getvCenterHostName()))
        {
            vcenterHostName = destParam.getvCenterHostName();
        }
        else
        {
            vcenterHostName = WorkflowHelper.getVmmManagerName(vmUUID);
        }
        // The paths in key 227 are logged in compacted range form using "-" as separator.
        Log.log(Log.Message.WF_CLONE_IMPORTED_PATHS, new Object[] { vcenterHostName,
                Util.rangeCompactedRepresentation((List<String>) (dataMap.get(227)), "-",
                        logger) });

        // Key 231 holds pairs from the clone step; they are turned into a map from first to second
        // element, so a repeated first element keeps the last pair's value.
        List<Tuple<String, String>> modifiedFilesData = (List<Tuple<String, String>>) getDataMap().get(
                231);
        if (modifiedFilesData != null)
        {
            Map<String, String> modifiedFiles = new HashMap<String, String>();
            for (Tuple<String, String> filename : modifiedFilesData)
            {
                modifiedFiles.put(filename.getT0(), filename.getT1());
            }
            this.progress.setModifiedFiles(modifiedFiles);
        }
    }

    /**
     * Check to see if clone requires customization. If required start the customization
     * steps otherwise mark the workflow complete.
     *
     * @return Returns the task for customization. Null if the workflow is completed.
     */
    protected Task readyForCustomization()
    {
        // Key 226 is stored only when a customization spec was given, so its presence alone
        // decides whether customization runs.
        boolean customize = (dataMap.get(226) != null);
        if (customize)
        {
            logger.debug("customization required, proceed to customization");
            this.state = State.STATE_CUSTOMIZE_CLONE;
            return new CustomizeClone();
        }
        else
        {
            logger.debug("no customization required, workflow finished");
            // Without customization this call is what completes the workflow; returning null tells
            // the caller no task follows.
            allTasksCompleted();
            return null;
        }
    }

    @Override
    public Task next(Task current)
    {
        // Each branch checks the state the previous task was started in, then either sets a new
        // state and returns its task, or fails or completes the workflow and returns null.
        logger.debug("current state:" + this.state + ", task outcome:" + current.getOutcome());
        // Marks the job RUNNING on every call, including the call that finishes or fails it.
        setJobState(JobState.RUNNING);
        if (this.state == State.STATE_GET_FILE)
        {
            // Both constructors set key 221, so the unboxing here always has a value to read.
            boolean fromSnapshot = (Boolean) (dataMap.get(221));
            if (fromSnapshot)
            {
                throw new RuntimeException("cannot get here if we are created from a snapshot");
            }

            if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                this.state = State.STATE_ARRAY_SNAP_CREATE;
                // After the file list is gathered the array snapshot is taken; for VM-consistent
                // clones key 105 was set to the -1 marker just before GetFiles.
                return new CreateArraySnapshot(true);
            }
            else
            {
                // With a hypervisor snapshot present, a failed file listing still routes through
                // its deletion, and STATE_HYPERV_SNAP_DELETE then decides from key 105 whether the
                // workflow can go on.
                if (super.getConsistency() == SnapshotConsistency.VM_CONSISTENT)
                {
                    logger.debug("get vm file list has failed, deleting hypervisor snapshot");
                    this.state = State.STATE_HYPERV_SNAP_DELETE;
                    return new DeleteHypervisorSnapshot();
                }

                // no hyper visor snapshot, just go ahead and fail the whole workflow.
                handleTaskFailed(current.getOutcome(), current.getLastKnownException(),
                        "get vm file list has failed");
            }
        }
        else if (this.state == State.STATE_HYPERV_SNAP_CREATE)
        {
            boolean fromSnapshot = (Boolean) (dataMap.get(221));
            if (fromSnapshot)
            {
                throw new RuntimeException("cannot get here if we are created from a snapshot");
            }
            if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                // If the snapshot Id is set to -1, then CreateArraySnapshot task will directly
                // take the snapshot as if it is crash consistent.
                dataMap.put(105, new SnapshotGlobalIdWrapper("", -1));

                // The file listing comes after the hypervisor snapshot here, which is the reverse
                // of nothing: the crash-consistent path simply starts at GetFiles.
                this.state = State.STATE_GET_FILE;
                return new GetFiles();
            }
            else
            {
                logger.debug("VM-Consistent snapshot has failed, the snapshot could be crash consistent. But instead, we are bailing out");
                String defaultMessage = "VM-Consistent snapshot has failed, the snapshot could be crash consistent. Please check Alerts tab for more information.";
                // The workflow fails instead of retrying as crash-consistent; the fixed text is
                // passed as the fallback message with the task's exception.
                handleTaskFailed(current.getOutcome(), current.getLastKnownException(), defaultMessage);
                return null;
            }
        }
        else if (this.state == State.STATE_ARRAY_SNAP_CREATE)
        {
            boolean fromSnapshot = (Boolean) (dataMap.get(221));
            if (fromSnapshot)
            {
                throw new RuntimeException("cannot get here if we are created from a snapshot");
            }
            // For VM-consistent clones the hypervisor snapshot is deleted whatever the array
            // snapshot's outcome; whether cloning proceeds is decided afterwards from the id in
            // key 105.
            if (super.getConsistency() == SnapshotConsistency.VM_CONSISTENT)
            {
                logger.debug("snapshot is vm consistent, proceed to delete hypervisor snapshot");
                this.state = State.STATE_HYPERV_SNAP_DELETE;
                return new DeleteHypervisorSnapshot();
            }
            else if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                this.state = State.STATE_CLONE_CREATE;
                return new CreateArrayClone(addToInventory, preservePelvemexUuid);
            }
            else
            {
                logger.debug("array snapshot failed, workflow finished");
                // A message stored under key 108 takes priority over the fixed text when it is not
                // blank.
                String error = (String) dataMap.get(108);
                if (StringUtils.isBlank(error))
                {
                    error = "array snapshot failed";
                }
                handleTaskFailed(current.getOutcome(), current.getLastKnownException(), error);
            }
        }
        else if (this.state == State.STATE_HYPERV_SNAP_DELETE)
        {
            boolean fromSnapshot = (Boolean) (dataMap.get(221));
            if (fromSnapshot)
            {
                throw new RuntimeException("cannot get here if we are created from a snapshot");
            }
            // A failed deletion is only logged and never stops the workflow.
            if (current.getOutcome() != TaskOutcome.FINISHED_OK)
            {
                String snapId = (String) dataMap.get(110);
                logger.debug("failed to delete hypervisor snapshot:" + snapId);
            }
            SnapshotGlobalIdWrapper snapshotId = SnapshotGlobalIdWrapper
                    .toSnapshotGlobalIdWrapper(dataMap.get(105));
            // Cloning proceeds only when key 105 holds a creator id other than -1, the marker
            // written after the hypervisor snapshot; a missing id or a remaining -1 fails the
            // workflow using key 108's message or the fixed one.
            if (snapshotId != null && snapshotId.getCreatorSnapshotId() != -1)
            {
                this.state = State.STATE_CLONE_CREATE;
                return new CreateArrayClone();
            }
            else
            {
                logger.debug("array snapshot failed previously during the worklfow, workflow finished");
                String error = (String) dataMap.get(108);
                if (StringUtils.isBlank(error))
                {
                    error = "array snapshot failed previously during the worklfow";
                }
                handleTaskFailed(current.getOutcome(), current.getLastKnownException(), error);
            }
        }
        else if (this.state == State.STATE_CLONE_CREATE)
        {
            // The crash point is hit on every return from clone creation, before the outcome is
            // examined.
            CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.job.CloneWorkflow.After.CreateArrayClone");
            if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                logger.debug("clone creation done, proceed to update VMX file.");

                this.state = State.STATE_UPDATE_VM_CONFIG_FILES;
                return new UpdateVmConfigFileTask(makeUnique);
            }
            else
            {
                logger.debug("clone creation failed (not all clones are created)");

                @SuppressWarnings("unchecked")
                List<Tuple<String, String>> modifiedFilenames = (List<Tuple<String, String>>) dataMap
                        .get(231);
                // A failed clone step still continues when both key 231 and the clone result list
                // in key 210 are non-empty; for example, three requested clones with two entries
                // in 210 go on to update the config files of those two.
                if (modifiedFilenames != null && !modifiedFilenames.isEmpty())
                {
                    @SuppressWarnings("unchecked")
                    List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap
                            .get(210);

                    if (resultList != null && resultList.size() > 0)
                    {
                        logger.debug("not all clones were made, created " + resultList.size()
                                + " clones");

                        this.state = State.STATE_UPDATE_VM_CONFIG_FILES;
                        return new UpdateVmConfigFileTask(makeUnique);
                    }
                    else
                    {
                        logger.debug("no clones were made, workflow finished. Better luck next time -:)");
                        handleTaskFailed(current.getOutcome(), current.getLastKnownException(),
                                "Operation completed but no clone is created.");
                    }
                }
                else
                {
                    String defaultMessage = "Operation completed but no clone is created.";
                    logger.debug(defaultMessage);
                    handleTaskFailed(current.getOutcome(), current.getLastKnownException(), defaultMessage);
                }
            }
        }
        else if (this.state == State.STATE_UPDATE_VM_CONFIG_FILES)
        {
            @SuppressWarnings("unchecked")
            List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap
                    .get(210);
            // Names are computed before the outcome check because only the failure branch below
            // uses them, for the clone event.
            final List<String> cloneNames = SnapshotUtils.normalizedCloneNames(resultList);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                this.state = State.STATE_REMOVE_ABSOLUTE_DISK_PATH;
                return new RemoveAbsoluteDiskPathTask();
            }
            else
            {
                logger.debug("clone creation failed (not all clones are created)");
                boolean foundOneOk = false;
                @SuppressWarnings("unchecked")
                List<Tuple<String, UpdateVmConfigResultEnum>> updateResult = (List<Tuple<String, UpdateVmConfigResultEnum>>) dataMap
                        .get(233);
                // Any single OK entry in key 233 is enough to treat the config update as a partial
                // success.
                for (Tuple<String, UpdateVmConfigResultEnum> e : updateResult)
                {
                    if (UpdateVmConfigResultEnum.OK.equals(e.getT1()))
                    {
                        foundOneOk = true;
                        break;
                    }
                }

                if (foundOneOk)
                {
                    if (resultList != null && resultList.size() > 0)
                    {
                        logger.debug("not all clones were made, created " + resultList.size() + " clones");
                        // [TODO] For now send the clone created event. We need to
                        // add more information to this like success/failure, etc.
                        sendCloneEvent(cloneNames);

                        this.state = State.STATE_REMOVE_ABSOLUTE_DISK_PATH;
                        return new RemoveAbsoluteDiskPathTask();
                    }

                    // we should never get here, since resultList should not be empty.
                    return null;
                }
                else
                {
                    logger.debug("no clones were made, workflow finished. Better luck next time -:)");
                    handleTaskFailed(current.getOutcome(), current.getLastKnownException(),
                            "Operation completed but no clone is created.");
                    return null;
                }
            }
        }
        else if (this.state == State.STATE_REMOVE_ABSOLUTE_DISK_PATH)
        {
            // Without inventory registration this is a restore, and it ends here via
            // handleRemoveAbsoluteDiskPathResult whatever the outcome.
            if (this.addToInventory == false)
            {
                handleRemoveAbsoluteDiskPathResult();
                return null;
            }

            @SuppressWarnings("unchecked")
            List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap
                    .get(210);
            final List<String> cloneNames = SnapshotUtils.normalizedCloneNames(resultList);

            if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                // [TODO] For now send the clone created event. We need to
                // add more information to this like success/failure, etc.
                sendCloneEvent(cloneNames);

                logger.debug("clone creation and vm config file update are done, proceed to adding clones to vcenter inventory");
                this.state = State.STATE_INVENTORY_ADD;
                return new AddCloneToVCenter();
            }
            else
            {
                logger.debug("clone creation failed (not all clones are created)");
                boolean foundOneOk = false;
                @SuppressWarnings("unchecked")
                List<Tuple<String, UpdateVmConfigResultEnum>> updateResult = (List<Tuple<String, UpdateVmConfigResultEnum>>) dataMap
                        .get(233);
                // Same partial-success rule as in STATE_UPDATE_VM_CONFIG_FILES, again reading key
                // 233.
                for (Tuple<String, UpdateVmConfigResultEnum> e : updateResult)
                {
                    if (UpdateVmConfigResultEnum.OK.equals(e.getT1()))
                    {
                        foundOneOk = true;
                        break;
                    }
                }

                if (foundOneOk)
                {
                    if (resultList != null && resultList.size() > 0)
                    {
                        logger.debug("not all clones were made, created " + resultList.size() + " clones");
                        // [TODO] For now send the clone created event. We need to
                        // add more information to this like success/failure, etc.
                        sendCloneEvent(cloneNames);

                        this.state = State.STATE_INVENTORY_ADD;
                        return new AddCloneToVCenter();
                    }

                    // we should never get here, since resultList should not be empty.
                    return null;
                }
                else
                {
                    logger.debug("no clones were made, workflow finished. Better luck next time -:)");
                    handleTaskFailed(current.getOutcome(), current.getLastKnownException(),
                            "Operation completed but no clone is created.");
                    return null;
                }
            }
        }
        else if (this.state == State.STATE_INVENTORY_ADD)
        {
            // Only VM-consistent clones need RevertClone; crash-consistent clones go straight to
            // the customization check.
            if (super.getConsistency() == SnapshotConsistency.VM_CONSISTENT)
            {
                if (current.getOutcome() == TaskOutcome.FINISHED_OK)
                {
                    logger.debug("snapshot was vm consistent, proceed to reverting clones");
                    this.state = State.STATE_REVERT_CLONE;
                    return new RevertClone();
                }
                else
                {
                    logger.debug("failed adding add clone to inventory, workflow finished");
                    handleTaskFailed(current.getOutcome(), current.getLastKnownException(),
                            "No clone is added to inventory. Please manually add them through the datastore browser.");
                }
            }
            else
            {
                if (current.getOutcome() == TaskOutcome.FINISHED_OK)
                {
                    logger.debug("snapshot was crash consistent, proceed to customization or end");
                    return readyForCustomization();
                }
                else
                {
                    logger.debug("failed adding any clone to inventory, workflow finished.");
                    handleTaskFailed(current.getOutcome(), current.getLastKnownException(),
                            "No clone is added to inventory. Please manually add them through the datastore browser.");
                }
            }
        }
        else if (this.state == State.STATE_REVERT_CLONE)
        {
            // The revert outcome is stored under key 229 before branching, so it is kept whether
            // or not the revert succeeded.
            dataMap.put(229, current.getOutcome());

            if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                logger.debug("revert clone task finished successfully, proceed to reconfigure clone");
                this.state = State.STATE_RECONFIGURE;
                return new ReconfigureClone();
            }
            else
            {
                logger.debug("revert clone task has failed");
                handleTaskFailed(
                        current.getOutcome(),
                        current.getLastKnownException(),
                        "Revert clone task was not executed successfully. "
                                + "Please manually revert to and then delete the snapshot in the snapshot manager in vCenter.");
            }
        }
        else if (this.state == State.STATE_RECONFIGURE)
        {
            // Reconfiguration failure is only logged; snapshot deletion in the clones still
            // follows.
            if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                logger.debug("reconfigure task finished, proceed to deleting snapshots in clones");
            }
            else
            {
                logger.debug("reconfigure task has failed");
            }

            // Pair every added clone with the hypervisor snapshot to delete in it.
            List<String> addedIDs = (List<String>) dataMap.get(222);
            // Keys 1 and 8 form parallel arrays for DeleteHypervisorSnapshotList: with added
            // clones ["a","b","c"] and key 110 holding "s1", key 8 becomes ["s1","s1","s1"].
            dataMap.put(1, addedIDs);
            String snapId = (String) dataMap.get(110);
            String[] snapshotIds = new String[addedIDs.size()];
            Arrays.fill(snapshotIds, snapId);
            dataMap.put(8, snapshotIds);

            // notify hypervisor multiplexor to refresh cache.
            logger.debug("refreshing cache for clone vms");
            // Each added clone is refreshed in the hypervisor multiplexor before its snapshot is
            // deleted.
            for (String vmId : addedIDs)
            {
                WorkflowHelper.getHypervisorMultiplexor().refreshVm(vmId);
            }
            logger.debug("refreshed cache for clone vms");

            this.state = State.STATE_HYPERV_SNAPS_DELETE;
            return new DeleteHypervisorSnapshotList();
        }
        else if (this.state == State.STATE_HYPERV_SNAPS_DELETE)
        {
            // Deletion failure is only logged; the workflow still moves on to customization or
            // completion.
            if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                logger.debug("delete snapshots for clone finished");
            }
            else
            {
                logger.debug("delete snapshots for clone task has failed");
            }

            logger.debug("revert clone succeeded, check for customization");

            return readyForCustomization();
        }
        else if (this.state == State.STATE_CUSTOMIZE_CLONE)
        {
            // Customization is the final step, so its outcome alone decides between completion and
            // failure.
            if (current.getOutcome() == TaskOutcome.FINISHED_OK)
            {
                logger.debug("customization done, workflow finished");
                allTasksCompleted();
            }
            else
            {
                logger.debug("customization failed, workflow finished");
                handleTaskFailed(current.getOutcome(), current.getLastKnownException(),
                        "Customization task was not performed successfully.");
            }
        }
        // we should never get here, or we get here if the outcome is error.
        // let's just return null.
        return null;
    }

    /**
     * Put together the clone created event and send to event service.
     */
    private void sendCloneEvent(final List<String> paths)
    {
        // The notification carries this workflow's id and the clone names, and is published as
        // ARRAY_CLONE_RESULT.
        Event event = new Event(EventType.ARRAY_CLONE_RESULT, new CloneNotification(this.id, paths));
        EventService.getInstance().publish(event);
    }

    /**
     * Check to see if specName can be applied to the vm. Clone is a best efforts
     * operation and we have to do extensive validation to rule out obvious issues. Any
     * exception thrown here should bubble up to the client.
     *
     * @param vmInstanceUuid
     *            the VM's instance UUID.
     * @param specName
     *            name of the customization spec.
     * @param forVM
     *            true validate for VM false validate for Snapshot.
     */
    private void validateCustomizationSpec(String vmInstanceUuid, String specName, boolean forVM)
    {
        // When the FAKE_ALL flag is set, validation is skipped entirely.
        if (FakeStub.FAKE_ALL)
            return;

        // Both constructors call this only with a non-null spec; the check guards other callers.
        if (specName == null)
        {
            throw new IllegalArgumentException("Invalid call, specName is null.");
        }

        // Check to see if this is an orphan snapshot. If yes fail the request.
        String messageNoVm = ORPHAN_SNAPSHOT_NO_CUSTOMIZATION;
        String messageNotSupported = SNAPSHOT_NO_CUSTOMIZATION;

        // The same two checks run in both cases; forVM only changes which messages are logged and
        // thrown.
        if (forVM)
        {
            messageNoVm = VM_NOTFOUND_NO_CUSTOMIZATION;
            messageNotSupported = VM_INCOMPATIBLE_NO_CUSTOMIZATION;
        }
        // A VM missing from the hypervisor multiplexor fails validation before the spec itself is
        // examined.
        VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmInstanceUuid);
        if (vm == null)
        {
            logger.info(messageNoVm);
            throw new RuntimeException(messageNoVm);
        }

        // Check to see if we support the spec and it does not need user input.
        if (!vm.manager().isCustomizationSpecSupported(specName))
        {
            // The spec check is delegated to the VM's manager, and a rejected spec ends the
            // request with a RuntimeException carrying the chosen message.
            logger.info(messageNotSupported);
            throw new RuntimeException(messageNotSupported);
        }
    }

    /**
     * Finishes a restore (clone not added to inventory) after the disk paths were updated.
     */
    void handleRemoveAbsoluteDiskPathResult()
    {
        // Reached only from STATE_REMOVE_ABSOLUTE_DISK_PATH when addToInventory is false.
        @SuppressWarnings("unchecked")
        List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap
                .get(210);
        final List<String> cloneNames = SnapshotUtils.normalizedCloneNames(resultList);

        // The outcome is read from the workflow's current field, not from the task passed to
        // next().
        if (current.getOutcome() == TaskOutcome.FINISHED_OK)
        {
            logger.debug("restore creation is successful.");
            String cloneName = "Unknown";
            // Only the first normalized clone name is logged; with no names the log shows
            // "Unknown" and the restore still completes.
            if (cloneNames.isEmpty())
            {
                logger.warn("Failed to find the VM path during a restore operation.");
            }
            else
            {
                // [TODO] add multiple names.
                cloneName = cloneNames.get(0);
            }
            Log.log(Log.Message.WF_RESTORE_OK, new Object[] { cloneName });
            allTasksCompleted();
        }
        else
        {
            logger.debug("restore creation failed");
            String baseName = (String) dataMap.get(207);
            Log.log(Log.Message.WF_RESTORE_FAILED, new Object[] { baseName });
            TaskException te = null;
            // The error on the workflow result is forwarded only when it is a TaskException; any
            // other error type is replaced with null.
            if (this.getResult() != null && this.getResult().getError() != null)
            {
                if (this.getResult().getError() instanceof TaskException)
                {
                    te = (TaskException) this.getResult().getError();
                }
            }
            String defaultMessage = "Operation completed but not all tasks completed for restore operation.";
            if (te != null)
            {
                super.handleTaskFailed(current.getOutcome(), te, defaultMessage);
            }
            else
            {
                super.handleTaskFailed(current.getOutcome(), null, defaultMessage);
            }
        }
    }

    @Override
    public boolean isCloneOperation()
    {
        return true;
    }

    public int getCloneCount()
    {
        // Returns 0 when key 208 was never stored.
        Integer count = (Integer) dataMap.get(208);
        return count == null ? 0 : count.intValue();
    }

    @Override
    public String vmNames()
    {
        // Builds names from the single source VM in key 101.
        String vmId = (String) dataMap.get(101);
        List<String> vmIds = new ArrayList<String>();
        vmIds.add(vmId);
        return vmNamesFromIds(vmIds);
    }

    @Override
    public List<String> getVmIds()
    {
        List<String> ret = new ArrayList<String>();
        // Always a new one-element list; the element is null if key 101 is missing.
        ret.add((String) dataMap.get(101));
        return ret;
    }

    @Override
    public boolean isScheduled()
    {
        // Clone workflows are always started on demand, never by a schedule.
        return false;
    }

    @Override
    public long getReplicaRetentionMinutes()
    {
        // The Long in key 12 is unboxed, so the key must hold a value whenever this is called; the
        // same holds for keys 9 and 7 below.
        return ((Long) dataMap.get(12));
    }

    @Override
    public long getRetentionMinutes()
    {
        return ((Long) dataMap.get(9));
    }

    @Override
    public String getUserName()
    {
        return ((String) dataMap.get(7));
    }

    @Override
    public List<String> getSnapshotNames()
    {
        List<String> ret = new ArrayList<String>();
        // Only the VM constructor stores key 103, so for snapshot-based clones the list holds a
        // single null.
        ret.add((String) dataMap.get(103));
        return ret;
    }

    @Override
    public boolean isCloneFromSnapshot()
    {
        // A missing key 221 counts as false.
        Boolean res = ((Boolean) dataMap.get(221));
        if (res != null)
        {
            return res;
        }
        return false;
    }

    @Override
    public Map<String, List<String>> getScheduleNameMap()
    {
        // A new empty map on each call, since clone workflows have no schedules.
        return new HashMap<String, List<String>>();
    }

    @Override
    public List<Tuple<SnapshotGlobalIdWrapper, String>> getSnapshotResultList()
    {
        // Clone workflows report no snapshot results and return null instead of a list.
        return null;
    }

}
