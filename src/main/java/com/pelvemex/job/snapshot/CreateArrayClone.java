/*
 * Clones one snapshot into a number of new directories through the snapshot service's IPC
 * interface, working through the requested clone count in batches no larger than the service's
 * batch limit. Each execImpl run reloads its progress (start index, IPC state, proposed suffixes,
 * call size, conflicts, retry count) from the workflow data map and picks a branch from the saved
 * state. Each branch builds destination paths from the base name and numeric suffixes, makes one
 * blocking ipcCall, and lets handleResult write the next state and the task outcome back to the
 * map. A static per-base-name counter hands out suffix ranges under a lock. The state is persisted
 * as IPC_CALLED before the reply is awaited, so a restarted run resends the same paths.
 */
package com.pelvemex.job.snapshot;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.CloneKind;
import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.CloneSnapshotInfo;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.job.TaskException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;
import com.pelvemex.vm.vcenter.VmwareVCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * The transient fields are filled during execImpl from the data map and the destination lookup;
 * only addToInventory and preservePelvemexUuid are set by a constructor.
 */
public class CreateArrayClone extends Task {

    /**
     * Saved under data map key 211; execImpl treats a missing value as IPC_NOTYET, ipcCall writes
     * IPC_CALLED, and handleResult writes IPC_RESULT_OK, IPC_RESULT_FAILED or IPC_RETRY.
     * IPC_RESULT_FAILED has no execImpl branch and ends in the illegal-state exception.
     */
    public enum IPCState {
        IPC_NOTYET, IPC_CALLED, IPC_RESULT_OK, IPC_RESULT_FAILED, IPC_RETRY
    }

    /**
     * Hand-off between the IPC thread and the waiting caller: the thread sets info or error, then
     * sets done and notifies under this object's monitor, and ipcCall waits on the same monitor.
     */
    public static class IPCResult {
        public CloneSnapshotRequestInfo getInfo() {
            return info;
        }

        /**
         * Read and written only while holding the object's monitor, and checked in a loop by the
         * waiter.
         */
        boolean done = false;
        /**
         * Set only when the thread threw, including the last TException once transport retries run
         * out; stays null when a reply arrived, even a null reply.
         */
        Throwable error;
        CloneSnapshotRequestInfo info;
    }

    protected static Logger logger = Logger.getLogger("workflow");
    /**
     * Joins base name and suffix, e.g. base "vm" with suffix 3 gives the path "/vm-3".
     */
    public static final String DEFAULT_SEPARATOR_IN_VM_NAMES = "-";
    /**
     * Caps CLONE_SNAPSHOT_RETRY_NEEDED replies per batch. This is separate from
     * Workflow.IPC_RETRY_COUNT, which covers thrift transport errors inside one ipcCall.
     */
    protected static final int IPC_RETRY_LIMIT = 25;

    /**
     * Shared by every instance in the process and keyed by base name, including any datastore
     * mount prefix. It holds the highest suffix handed out so far, and all access locks on the map
     * itself. It is not persisted, so after a restart it is reseeded from the saved suffixes
     * through initSuffixMap.
     */
    protected static Map<String, Integer> suffixMap = new HashMap<String, Integer>();

    // instance members set from task args
    protected transient Workflow owner;
    /**
     * Persistent workflow state keyed by integers. This class reads start from 209, results from
     * 210, state from 211, call size from 213, suffixes from 214, conflict indexes from 215, retry
     * count from 216 and the restart flag from 219.
     */
    protected transient Map<Integer, Object> dataMap;
    // true when we restarted from a system restart
    protected transient boolean systemRestart;
    // dir path to directory where to place the clones.
    protected transient String baseName;
    /**
     * The snapshot being cloned, built from the value under key 105.
     */
    protected transient SnapshotGlobalIdWrapper snapshotId;
    // the starting index to process in the realstore list
    protected transient int start;
    // state of the IPC result
    protected transient IPCState state;
    // clone count which was given as arg
    protected transient int cloneCount;
    // number of clone to batch in one IPC call.
    protected transient int callSize;
    // the proposed suffixes for the current batch
    protected transient short[] proposedSuffixes;
    // relative path to the destination datastore
    protected transient String destRelativeMountDirectory;
    // UUID of VM to clone from
    protected transient String cloneFromVmId;
    // Whether this workflow should add clones to inventory or not. Defaults to true.
    protected boolean addToInventory = true;
    // Whether or not the existing pelvemex_uuid should be inherited into the VM clone
    protected boolean preservePelvemexUuid = false;

    /**
     * Keeps the field defaults: clones are added to inventory and the UUID is not preserved.
     */
    public CreateArrayClone() {
    }

    public CreateArrayClone(boolean addToInventory, boolean preservePelvemexUuid) {
        this.addToInventory = addToInventory;
        this.preservePelvemexUuid = preservePelvemexUuid;
    }

    /**
     * Seeds the counter for a base name without ever lowering it: with 7 stored and count 4 it
     * stays 7; with nothing stored and count 4 it becomes 4. bumpSuffix needs this entry to exist
     * first, because it unboxes the stored value.
     */
    protected void initSuffixMap(String baseName, int count) {
        synchronized (suffixMap) {
            Integer current = suffixMap.get(baseName);
            if (current == null) {
                suffixMap.put(baseName, new Integer(count));
                logger.debug("init suffix map for base name " + baseName + " with " + count);
            } else {
                int maxValue = Math.max(count, current.intValue());
                logger.debug("suffix map already have value " + current.intValue() + " for base name " + baseName + ", init with " + maxValue);
                suffixMap.put(baseName, maxValue);
            }
        }
    }

    /**
     * Reserves n consecutive suffixes and returns the first one: with 4 stored and n = 3 it
     * returns 5 and stores 7, reserving 5, 6 and 7. The read and the update share one lock, so two
     * tasks with the same base name get disjoint ranges.
     */
    protected int bumpSuffix(String baseName, int n) {
        int res;
        synchronized (suffixMap) {
            Integer current = suffixMap.get(baseName);
            res = current.intValue() + 1;
            suffixMap.put(baseName, current.intValue() + n);
            logger.debug("bump the suffix for base name " + baseName + " to " + (current.intValue() + n));
        }

        return res;
    }

    /**
     * Runs one step of the clone session. It loads state and the destination, then each state
     * branch obtains suffixes and callSize in its own way and ends with the same ipcCall and
     * handleResult pair. handleResult sets outcome and the next state.
     */
    @Override
    protected void execImpl(Workflow context) throws Exception {

        context.updateTaskStatus(this, "start");

        owner = context;
        dataMap = context.getDataMap();
        // Key 219 is expected to hold a Boolean.
        systemRestart = (Boolean) dataMap.get(219);

        if (systemRestart) {
            logger.debug("starting task from a system restart or failover");
            // Cleared in the map at once so later runs of this task are not treated as restarts;
            // this run keeps the local copy for handleResult.
            dataMap.put(219, false);
        }

        baseName = (String) dataMap.get(207);
        cloneFromVmId = (String) dataMap.get(101);

        // With a destination whose datastore is found and has a non-empty relative mount
        // directory, the base name gets that directory as a prefix, e.g. "ds1" and "vm" give
        // "ds1/vm" and paths like "/ds1/vm-4". An unknown manager changes nothing, and an unknown
        // datastore only logs a warning.
        CloneDestParam dest = (CloneDestParam) dataMap.get(235);
        if (dest != null) {
            String dsName = dest.getDatastoreName();
            VirtualMachineManager vmm = HypervisorMultiplexor.getInstance().getMangerByName(dest.getvCenterHostName());
            if (vmm != null) {
                Datastore ds = vmm.getDatastoreByName(dsName);
                if (ds != null) {
                    String path = ds.getRelativeMountDirectory();
                    if (StringUtils.isNotEmpty(path)) {
                        destRelativeMountDirectory = path;
                        baseName = path +"/"+ baseName;
                    }
                } else {
                    logger.warn("Datastore " + dsName + " could not be found in the virtual machine manager " + vmm.displayName()
                            + ".  The cloned VM will be added to the default datastore");
                }
            }
        }

        // Key 209 must hold an Integer on every run, including the first.
        start = (Integer) dataMap.get(209);
        // No saved state means a first pass. A non-zero start then cannot be trusted, so it is
        // reset so the full count is cloned.
        state = (IPCState) dataMap.get(211);
        if (state == null) {
            state = IPCState.IPC_NOTYET;

            if (start != 0) {
                logger.warn("ipc state is NOTYET but start index is " + start + " setting start=0");
                start = 0;
            }
        }

        snapshotId = SnapshotGlobalIdWrapper.toSnapshotGlobalIdWrapper(dataMap.get(105));
        // Total number of clones requested; the batches together must reach this count.
        cloneCount = (Integer) dataMap.get(208);
        logger.debug("state:" + state + ", starting index:" + start + ", remaining:" + (cloneCount - start) + ", base name:" + baseName + " clone count:" + cloneCount
                + ", snapshot id:" + snapshotId);
        // we are being called for the first time in the clone session for this
        // task
        if (state == IPCState.IPC_NOTYET) {
            // Records the wall-clock time of the first call; only this branch writes key 212.
            dataMap.put(212, new Long(System.currentTimeMillis()));

            // we preset the suffix map with 0 on the first pass
            initSuffixMap(baseName, 0);
            // Sizes the first batch, e.g. a batch limit of 10 and a cloneCount of 25 give callSize
            // 10.
            setCallSize();

            // since we bump after setting call size, we need to account for the
            // 0 vars for starting
            int startingSuffix = 0;
            // Only multi-clone requests reserve suffixes. Seeding with 0 does not lower an
            // existing counter, so another session with the same base name already at 7 makes this
            // batch of 3 start at 8.
            if (cloneCount > 1) {
                startingSuffix = bumpSuffix(baseName, callSize);
                logger.debug("starting suffix:" + startingSuffix);
            } else {
                logger.debug("clone count == 1, will try not to use suffix");
            }

            // The array has at least one slot, so slot 0 can hold the single-clone marker even if
            // callSize is 0.
            proposedSuffixes = new short[Math.max(callSize, 1)];
            if (cloneCount > 1) {
                for (int i = 0; i < callSize; i++) {
                    // With startingSuffix 8 and callSize 3 this gives 8, 9, 10.
                    proposedSuffixes[i] = (short) (i + startingSuffix);
                }
            } else {
                // -1 marks the single clone with no suffix; the IPC_CALLED branch maps it back to
                // the bare base name.
                proposedSuffixes[0] = -1;
            }

            // Saved before the call so a restart in IPC_CALLED can rebuild exactly these paths.
            dataMap.put(214, proposedSuffixes);

            // fill in paths
            List<String> proposedPaths = new ArrayList<String>(callSize);
            if (cloneCount > 1) {
                for (int i = 0; i < callSize; i++) {
                    proposedPaths.add("/" + baseName + DEFAULT_SEPARATOR_IN_VM_NAMES + proposedSuffixes[i]);
                }
            } else {
                // A single clone gets "/" plus the base name, e.g. "/vm".
                proposedPaths.add("/" + baseName);
            }

            IPCResult result = new IPCResult();
            context.updateTaskStatus(this, "ipc starts: create clone");
            // Blocks until the IPC thread finishes; handleResult then reads the reply or the error
            // it left.
            ipcCall(result, snapshotId, proposedPaths);
            context.updateTaskStatus(this, "ipc ends: create clone");
            handleResult(result);

        } else if (state == IPCState.IPC_RESULT_OK) {
            // we are ready for the next call
            // for the next run, we need to figure out the suffix change.
            proposedSuffixes = (short[]) dataMap.get(214);
            // The largest suffix of the finished batch reseeds the counter, which matters after a
            // restart, when the static map starts empty.
            int maxSuffix = Integer.MIN_VALUE;
            for (short s : proposedSuffixes) {
                maxSuffix = Math.max(s, maxSuffix);
            }

            logger.debug("max suffix previously:" + maxSuffix);

            // initSuffixMap never lowers the value, so a counter already past maxSuffix is kept.
            initSuffixMap(baseName, maxSuffix);

            // Recomputed from the clones still to make, e.g. start 20, cloneCount 25 and limit 10
            // give callSize 5.
            setCallSize();

            // With the counter at 10 and callSize 10 this batch gets suffixes 11 through 20.
            int startingSuffix = bumpSuffix(baseName, callSize);
            logger.debug("starting suffix:" + startingSuffix);

            proposedSuffixes = new short[callSize];
            for (int i = 0; i < callSize; i++) {
                proposedSuffixes[i] = (short) (i + startingSuffix);
            }
            dataMap.put(214, proposedSuffixes);

            // fill in paths
            List<String> proposedPaths = new ArrayList<String>(callSize);
            for (int i = 0; i < callSize; i++) {
                proposedPaths.add("/" + baseName + DEFAULT_SEPARATOR_IN_VM_NAMES + proposedSuffixes[i]);
            }

            IPCResult result = new IPCResult();
            context.updateTaskStatus(this, "ipc starts: create clone");
            ipcCall(result, snapshotId, proposedPaths);
            context.updateTaskStatus(this, "ipc ends: create clone");
            handleResult(result);

        } else if (state == IPCState.IPC_RETRY) {
            // we are in a retry situation, we must not move the start from the
            // highest continous chunk
            // while retrying.
            proposedSuffixes = (short[]) dataMap.get(214);
            // The retry keeps the previous batch's size and start, so only the conflicting slots
            // need new suffixes.
            int maxSuffix = Integer.MIN_VALUE;
            for (short s : proposedSuffixes) {
                maxSuffix = Math.max(s, maxSuffix);
            }

            @SuppressWarnings("unchecked")
            List<Integer> conflicts = (List<Integer>) dataMap.get(215);
            int conflictSize = conflicts.size();

            // Only logged here; handleResult reads key 216 again to enforce the limit.
            int retryCount = (Integer) dataMap.get(216);

            logger.debug("conflict size previously:" + conflictSize + " current retry:" + retryCount);

            // we add conflictSize to the max suffix since we need to clear up
            // blanks
            initSuffixMap(baseName, maxSuffix + conflictSize);

            // keep the value since we will reuse it just below
            int startingSuffix = bumpSuffix(baseName, conflictSize);
            logger.debug("starting suffix for conflicts:" + startingSuffix);

            // Only conflicting slots get fresh suffixes. For suffixes 11, 12, 13 with conflicts at
            // indexes 0 and 2, the counter is seeded to at least 15 and bumped by 2, returning 16,
            // so the batch becomes 16, 12, 17. A single clone saved as -1 gets seeded to 0 and
            // retries as "/vm-1".
            for (int i = 0; i < conflictSize; i++) {
                proposedSuffixes[conflicts.get(i).intValue()] = (short) (startingSuffix++);
            }
            // Taken from key 213 rather than setCallSize, so the resent batch keeps the size of
            // the rejected call.
            callSize = (Integer) dataMap.get(213);

            dataMap.put(214, proposedSuffixes);

            // fill in paths
            List<String> proposedPaths = new ArrayList<String>(callSize);
            for (int i = 0; i < callSize; i++) {
                proposedPaths.add("/" + baseName + DEFAULT_SEPARATOR_IN_VM_NAMES + proposedSuffixes[i]);
            }

            IPCResult result = new IPCResult();
            context.updateTaskStatus(this, "ipc starts: create clone");
            ipcCall(result, snapshotId, proposedPaths);
            context.updateTaskStatus(this, "ipc ends: create clone");
            handleResult(result);

        } else if (state == IPCState.IPC_CALLED) {
            // we must have been restarted in between. Let's redo the call.
            logger.debug("we must have been restarted in between IPC call");

            proposedSuffixes = (short[]) dataMap.get(214);
            // Both are restored unchanged from keys 214 and 213, and no new suffixes are reserved,
            // so the resent paths match the interrupted call.
            callSize = (Integer) dataMap.get(213);

            // fill in paths; a single clone's saved suffix -1 stands for the bare base name
            List<String> proposedPaths = new ArrayList<String>(callSize);
            for (int i = 0; i < callSize; i++) {
                proposedPaths.add(proposedSuffixes[i] == -1 ? "/" + baseName
                        : "/" + baseName + DEFAULT_SEPARATOR_IN_VM_NAMES + proposedSuffixes[i]);
            }

            IPCResult result = new IPCResult();
            context.updateTaskStatus(this, "ipc starts: create clone");
            ipcCall(result, snapshotId, proposedPaths);
            context.updateTaskStatus(this, "ipc ends: create clone");
            handleResult(result);
        } else {
            // Reached for IPC_RESULT_FAILED or any other state with no branch above.
            TaskException te = new TaskException("Unable to complete the clone workflow, received an illegal IPC state: " + state);
            setLastKnownException(te);
            throw te;
        }
    }

    /**
     * Asks the service for its batch limit and caps it by the clones still to make: a limit of 10
     * with cloneCount 25 and start 20 gives 5. The min runs on longs before the cast, so the int
     * holds at most cloneCount - start.
     */
    protected void setCallSize() throws Exception {
        // we must get how many children we can have, if it's too much shrinks
        // destpath list in chunk.
        long size = ServiceFactory.getSnapshotService().cloneSnapshotBatchSize();
        logger.debug("realstore batch size:" + size);

        size = Math.min(size, cloneCount - start);
        logger.debug("call size:" + size);

        callSize = (int) size;

        // record the callSize so that when there is a failover
        // we know how many are expected.
        dataMap.put(213, new Integer(callSize));
    }

    /**
     * Sends the clone request on its own thread and blocks the caller until that thread finishes.
     * Between starting the thread and waiting, it records IPC_CALLED and persists the workflow, so
     * a failover during the wait resumes in the IPC_CALLED branch. Interrupts of the waiting
     * thread are swallowed, so only the done flag ends the wait.
     */
    @VisibleForTesting
    public void ipcCall(final IPCResult result, final SnapshotGlobalIdWrapper id, final List<String> paths) {
        Thread t = new Thread() {
            @Override
            public void run() {
                    try {
                        logger.debug("ipc clone call starting");
                        // Transport errors are retried up to Workflow.IPC_RETRY_COUNT times,
                        // Workflow.IPC_RETRY_DELAY_MS apart. The TException from the last try is
                        // rethrown and ends up in result.error.
                        for (int i = 1; i <= Workflow.IPC_RETRY_COUNT; i++) {
                            try {
                                // All paths of the batch go in one request, and the reply carries
                                // one cloneInfo entry per path plus an overall errCode.
                                CloneSnapshotRequestInfo info = ServiceFactory.getSnapshotService().cloneSnapshot(id.toSnapshotGlobalId(), paths,
                                        CloneKind.CLONE_KIND_USER);
                                // The Pelvemex UUID is preserved only after a successful reply. Any
                                // failure in this step is only logged, and the clone reply is
                                // still returned.
                                if (preservePelvemexUuid && (info != null) && (info.errCode == SnapshotErrorCode.NO_ERROR)) {
                                    // Preserve the Pelvemex-Uuid to make sure the new VMs cloned from a VM get the same Pelvemex-UUID
                                    final UuidAssociation ua = UuidAssociation.getInstance();
                                    // The snapshot's attributes supply the vCenter instance UUID
                                    // used to find the UUID to preserve.
                                    final SnapshotAttributes attrs = SnapshotInventoryImpl.getInstance().getSnapshotAttributes(id);
                                    if (attrs == null) {
                                        Log.log(Log.Message.WF_CLONE_SNAPSHOT_PRESERVE_TUUID_FAILED,
                                                "Unable to locate snapshot attributes used to preserve the Pelvemex Uuid for snapshot " + id.getCreatorSnapshotId());
                                    } else {
                                        // The preserved record is built for the first path of the
                                        // batch only.
                                        String vmPathDir = paths.get(0);
                                        String pelvemexUuid = ua.getPelvemexUuid(attrs.getVcenterInstanceUUID());
                                        if (StringUtils.isNotBlank(pelvemexUuid)) {
                                            try {
                                                UuidAssociation.UuidAssocRecord recToPreserve = VmPelvemexUuid.buildUuidAssocRecordToPreserve(vmPathDir,
                                                        pelvemexUuid, attrs.getVcenterInstanceUUID(), UuidAssociation.UuidAssocRecord.GenerationType.CLONE_WORKFLOW, true);
                                                ua.updateUuidAssociation(recToPreserve);
                                            } catch (Exception e) {
                                                Log.log(Log.Message.WF_CLONE_SNAPSHOT_PRESERVE_TUUID_FAILED, e.getMessage());
                                            }
                                        } else {
                                            Log.log(Log.Message.WF_CLONE_SNAPSHOT_PRESERVE_TUUID_NOT_FOUND, attrs.getVcenterInstanceUUID());
                                        }
                                    }
                                }
                                // Stored even when null; handleResult treats a null info, or a
                                // null errCode, as a failed call.
                                result.info = info;
                                // Any reply ends the retry loop, whatever its error code; only
                                // TException causes another try.
                                break;
                            } catch (TException tex) {
                                logger.debug("Caught thrift exception: " + ExceptionUtils.getStackTrace(tex) + ", try:" + i);
                                if (i == Workflow.IPC_RETRY_COUNT) {
                                    logger.debug("reached max thrift retry");
                                    throw tex;
                                } else {
                                    logger.debug("wait " + Workflow.IPC_RETRY_DELAY_MS + " ms to retry");
                                    // An interrupt during this sleep is not a TException, so the
                                    // outer catch turns it into result.error.
                                    Thread.sleep(Workflow.IPC_RETRY_DELAY_MS);
                                }
                            }
                        }
                    } catch (Throwable tx) {
                        // Catches everything, so no error escapes the thread without being
                        // recorded in result.error.
                        logger.error("Unexpected error caught: " + ExceptionUtils.getStackTrace(tx));
                        result.error = tx;
                    } finally {
                        // The finally block releases the waiting caller on every path out of run.
                        synchronized (result) {
                            result.done = true;
                            result.notify();
                        }
                    }
                }
        };
        t.setName("createArrayClone-ipc");
        t.start();

        // record that we are ready for a reply
        // we record the state since a failover could happen while waiting for
        // the reply
        state = IPCState.IPC_CALLED;
        // Persisted before waiting, so the saved state shows a request in flight while the reply
        // is pending.
        dataMap.put(211, state);
        owner.persist();

        synchronized (result) {
            // If the thread finished before this point, done is already true and no wait happens,
            // so an early notify is not lost; the loop also covers spurious wakeups.
            while (!result.done) {
                try {
                    result.wait();
                } catch (InterruptedException e) {
                }
            }
            logger.debug("ipc clone call returned");
        }
    }

    /**
     * Turns the reply into the next persisted state and the task outcome. NO_ERROR advances the
     * batch, CLONE_SNAPSHOT_RETRY_NEEDED sets up a retry or accepts existing directories, other
     * error codes end FINISHED_FAILED without throwing, and a missing reply ends FINISHED_FAILED
     * and throws. The state field itself stays IPC_CALLED; only the map gets the new state.
     */
    protected void handleResult(IPCResult result) throws Exception {
        if (result.info != null && result.info.errCode != null) {
            if (result.info.errCode == SnapshotErrorCode.NO_ERROR) {
                // Clearing conflicts and the retry count lets the next batch start its retry limit
                // from zero.
                dataMap.put(215, null);
                dataMap.put(216, null);
                dataMap.put(211, IPCState.IPC_RESULT_OK);
                // check if we have made all the clones
                if (start + callSize >= cloneCount) {
                    logger.debug("all clones made");
                    outcome = TaskOutcome.FINISHED_OK;
                } else {
                    logger.debug("bactch clone done, moving on");
                    start = start + callSize;
                    dataMap.put(209, new Integer(start));
                    outcome = TaskOutcome.CONTINUE;
                }

                @SuppressWarnings("unchecked")
                List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap.get(210);
                if (resultList == null) {
                    resultList = new ArrayList<Tuple<Long, String>>();
                    dataMap.put(210, resultList);
                }

                for (CloneSnapshotInfo c : result.info.cloneInfo) {
                    resultList.add(new Tuple<Long, String>(c.cloneId, c.destPath));
                }
                // put the first found config name in the data map
                String config = (String) dataMap.get(228);
                // Only the first batch that lacks a saved config name searches for one. If none is
                // found, the task fails and throws even though this batch's clones were made.
                if (config == null) {
                    logger.debug("setting config file from list:" + result.info.getCloneFileNames());
                    String configName = findVmConfig(result.info.getCloneFileNames());
                    if (configName == null) {
                        CloneSnapshotRequestInfo info = result.info;
                        List<String> newFileNames = VmwareVCenter.getNewNamesFromCloneSnapshotFileNames(info.getCloneFileNames());
                        String errMsg = Log.log(Log.Message.WF_CLONE_SNAPSHOT_CONFIG_FILES_MISSING, StringUtils.join(newFileNames, ", "));
                        outcome = TaskOutcome.FINISHED_FAILED;
                        TaskException te = new TaskException(errMsg);
                        setLastKnownException(te);
                        throw te;
                    } else {
                        logger.debug("setting config name:" + configName);
                        dataMap.put(228, configName);
                    }
                }
                List<Tuple<String, String>> modifiedFilenames = new ArrayList<Tuple<String, String>>();
                // Replaced on every successful batch with this batch's original-to-new file name
                // pairs, so it does not accumulate across batches.
                dataMap.put(231, modifiedFilenames);
                for (CloneSnapshotFileName filename : result.info.getCloneFileNames()) {
                    modifiedFilenames.add(new Tuple<String, String>(filename.getOriginalName(), filename.getNewName()));
                }
            } else if (result.info.errCode == SnapshotErrorCode.CLONE_SNAPSHOT_RETRY_NEEDED) {
                logger.debug("IPC indicated to retry");
                // we check how many retry we have done
                Integer retryCount = (Integer) dataMap.get(216);
                int rcount = 0;
                if (retryCount != null) {
                    rcount = retryCount;
                }
                // The check runs before the increment, so with 25 stored the retry goes ahead and
                // 26 is stored, while with 26 stored the task throws and reports 27.
                if (rcount++ > IPC_RETRY_LIMIT) {
                    String errMsg = Log.log(Log.Message.WF_CLONE_SNAPSHOT_RETRY_FAILED, rcount);
                    logger.error(errMsg);
                    TaskException te = new TaskException(errMsg);
                    setLastKnownException(te);
                    throw te;
                }
                dataMap.put(216, rcount);
                List<Integer> conflicts = new ArrayList<Integer>();
                boolean allExist = true;
                // Every entry not NO_ERROR is a conflict, recorded by its index in the batch.
                // allExist stays true only if every entry is CLONE_SNAPSHOT_INPUT_DIR_EXISTS, and
                // it also stays true for an empty list.
                for (int i = 0; i < result.info.cloneInfo.size(); i++) {
                    SnapshotErrorCode err = result.info.cloneInfo.get(i).errorCode;
                    allExist = allExist && (err == SnapshotErrorCode.CLONE_SNAPSHOT_INPUT_DIR_EXISTS);
                    switch (err) {
                    case NO_ERROR:
                        break;
                    default:
                        logger.debug("error code:" + err);
                        conflicts.add(i);
                        break;
                    }
                }
                logger.debug("addToInventory: " + addToInventory + ", allExist: " + allExist + "systemRestart: " + systemRestart);
                // When every directory exists and clones are not added to inventory, a fresh run
                // fails with a directory-exists error. After a restart, the task ends FINISHED_OK
                // at once.
                if (allExist && !addToInventory) {
                    if (!systemRestart) {
                        logger.error("ipc call got error:" + result.info.errCode);
                        dataMap.put(211, IPCState.IPC_RESULT_FAILED);
                        String errMsg = Log.log(Log.Message.WF_CLONE_SNAPSHOT_DIRECTORY_EXISTS);
                        outcome = TaskOutcome.FINISHED_FAILED;
                        TaskException te = new TaskException(errMsg);
                        setLastKnownException(te);
                        throw te;
                    } else {
                        logger.debug("allExist and systemRestart are true. Mark operation as FINISHED_OK");
                        outcome = TaskOutcome.FINISHED_OK;
                    }
                } else if (allExist && systemRestart) {
                    logger.debug("all paths exists on realstore after a restart");
                    dataMap.put(215, null);
                    dataMap.put(216, null);
                    dataMap.put(211, IPCState.IPC_RESULT_OK);
                    // check if we have made all the clones
                    if (start + callSize >= cloneCount) {
                        logger.debug("all clones made");
                        outcome = TaskOutcome.FINISHED_OK;
                    } else {
                        logger.debug("batch clone done, moving on");
                        start = start + callSize;
                        dataMap.put(209, new Integer(start));
                        outcome = TaskOutcome.CONTINUE;
                    }

                    @SuppressWarnings("unchecked")
                    List<Tuple<Long, String>> resultPaths = (List<Tuple<Long, String>>) dataMap.get(210);
                    if (resultPaths == null) {
                        resultPaths = new ArrayList<Tuple<Long, String>>();
                        dataMap.put(210, resultPaths);
                    }
                    for (int i = 0; i < callSize; i++) {
                        resultPaths.add(new Tuple<Long, String>(new Long(0), "/" + baseName + DEFAULT_SEPARATOR_IN_VM_NAMES + proposedSuffixes[i]));
                    }

                } else {
                    // Otherwise the conflict indexes are saved and the state becomes IPC_RETRY, so
                    // the next run takes the retry branch. Partial conflicts after a restart also
                    // land here.
                    dataMap.put(215, conflicts);
                    dataMap.put(211, IPCState.IPC_RETRY);
                    // redo the task.
                    outcome = TaskOutcome.CONTINUE;
                }
            } else {
                // The VM name is used only in messages, and falls back to the UUID text when the
                // VM is not found.
                VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(cloneFromVmId);
                String vmName = (vm != null)?vm.name():("with UUID " + cloneFromVmId);
                // These codes only log and, for most of them, record the exception through
                // logAndSetError; all of them end FINISHED_FAILED without throwing.
                if (result.info.errCode == SnapshotErrorCode.CANNOT_CLONE_DELETED_SNAPSHOT) {
                    Log.log(Log.Message.WF_CLONE_SNAPSHOT_DELETED, vmName);
                } else if (result.info.errCode == SnapshotErrorCode.CANNOT_CLONE_DIFFERENT_SYNCREPL_DATASTORES) {
                    String errMsg = Log.log(Log.Message.WF_CLONE_SNAPSHOT_ACROSS_SYNCREPL_UNSUPPORTED);
                    logAndSetError(errMsg);
                } else if (result.info.errCode == SnapshotErrorCode.CANNOT_CLONE_ACROSS_DIFFERENT_QUOTAS) {
                    // Each directory in the message defaults to "/" when the VM's subdirectory or
                    // the destination mount directory is blank.
                    String srcDir = "/";
                    String desDir = "/";
                    if (null != vm && StringUtils.isNotBlank(vm.getSubdir())) {
                        srcDir = vm.getSubdir();
                    }
                    if (StringUtils.isNotBlank(destRelativeMountDirectory)) {
                        desDir = destRelativeMountDirectory;
                    }
                    String errMsg = Log.log(Log.Message.WF_CLONE_SNAPSHOT_ACROSS_QUOTAS_UNSUPPORTED, srcDir, desDir);
                    logAndSetError(errMsg);
                } else if (result.info.errCode == SnapshotErrorCode.CANNOT_CLONE_INTO_SYNCREPL_DATASTORE) {
                    String errMsg = Log.log(Log.Message.WF_CLONE_SNAPSHOT_SYNCREPL_UNSUPPORTED);
                    logAndSetError(errMsg);
                } else if (result.info.errCode == SnapshotErrorCode.CANNOT_CREATE_CLONE_BASE_SNAPSHOT_RESYNCING) {
                    String errMsg = Log.log(Log.Message.WF_CLONE_SNAPSHOT_RESYNCING_UNSUPPORTED);
                    logAndSetError(errMsg);
                } else {
                    Log.log(Log.Message.WF_CLONE_FAIL_IPC, vmName, result.info.errCode.toString());
                }
                logger.error("ipc call unrecoverale error:" + result.info.errCode + ", bailing out");
                dataMap.put(211, IPCState.IPC_RESULT_FAILED);
                outcome = TaskOutcome.FINISHED_FAILED;
            }
            return;
        }
        // Reached when there was no reply or the reply had no errCode: either the thread stored an
        // error, or cloneSnapshot returned null. In the null case errorMsg stays empty.
        VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(cloneFromVmId);
        String vmName = (vm != null) ? vm.name() : ("with UUID " + cloneFromVmId);
        Log.log(Log.Message.WF_CLONE_FAIL_IPC, vmName, "Not available");
        String errorMsg = "";
        if (result.error != null) {
            errorMsg = result.error.getMessage();
        }
        logger.debug("ipc call has failed:" + errorMsg);
        dataMap.put(211, IPCState.IPC_RESULT_FAILED);
        outcome = TaskOutcome.FINISHED_FAILED;
        TaskException te = new TaskException(errorMsg);
        setLastKnownException(te);
        throw te;
    }

    /**
     * Applies the same state handling to a single-path call. Success always finishes, with no
     * start advance and no config or file-name bookkeeping. A retry reply marks only index 0 as
     * conflicting, and any retry reply after a restart counts as success. A missing reply throws a
     * plain Exception wrapping result.error.
     */
    protected void handleGenericResult(IPCResult result) throws Exception {

        if (result.info != null && result.info.errCode != null) {
            if (result.info.errCode == SnapshotErrorCode.NO_ERROR) {
                dataMap.put(215, null);
                dataMap.put(216, null);
                dataMap.put(211, IPCState.IPC_RESULT_OK);
				logger.debug("all clones made");
				outcome = TaskOutcome.FINISHED_OK;

                @SuppressWarnings("unchecked")
                List<Tuple<Long, String>> resultList = (List<Tuple<Long, String>>) dataMap.get(210);
                if (resultList == null) {
                    resultList = new ArrayList<Tuple<Long, String>>();
                    dataMap.put(210, resultList);
                }

                for (CloneSnapshotInfo c : result.info.cloneInfo) {
                    resultList.add(new Tuple<Long, String>(c.cloneId, c.destPath));
                }

            } else if (result.info.errCode == SnapshotErrorCode.CLONE_SNAPSHOT_RETRY_NEEDED) {
                logger.debug("IPC indicated to retry");
                // we check how many retry we have done
                Integer retryCount = (Integer) dataMap.get(216);
                int rcount = 0;
                if (retryCount != null) {
                    rcount = retryCount;
                }
                if (rcount++ > IPC_RETRY_LIMIT) {
                    String errMsg = Log.log(Log.Message.WF_CLONE_SNAPSHOT_RETRY_FAILED, rcount);
                    logger.error(errMsg);
                    TaskException te = new TaskException(errMsg);
                    setLastKnownException(te);
                    throw te;
                }
                dataMap.put(216, rcount);
                List<Integer> conflicts = new ArrayList<Integer>();
                boolean allExist = true;
                // Only the first entry is read; its code is logged but does not change the
                // decision.
                SnapshotErrorCode err = result.info.cloneInfo.get(0).errorCode;
                logger.debug("error code:" + err);
                conflicts.add(0);
                logger.debug(", allExist: " + allExist + "systemRestart: " + systemRestart);
                // After a restart the retry reply is accepted as success whatever the entry's
                // code, and paths are rebuilt from the proposed suffixes with clone id 0.
                if (systemRestart) {
                    logger.debug("all paths exists on realstore after a restart");
                    dataMap.put(215, null);
                    dataMap.put(216, null);
                    dataMap.put(211, IPCState.IPC_RESULT_OK);
                    logger.debug("all clones made");
                    outcome = TaskOutcome.FINISHED_OK;

                    @SuppressWarnings("unchecked")
                    List<Tuple<Long, String>> resultPaths = (List<Tuple<Long, String>>) dataMap.get(210);
                    if (resultPaths == null) {
                        resultPaths = new ArrayList<Tuple<Long, String>>();
                        dataMap.put(210, resultPaths);
                    }
                    for (int i = 0; i < callSize; i++) {
                        resultPaths.add(new Tuple<Long, String>(new Long(0), "/" + baseName + DEFAULT_SEPARATOR_IN_VM_NAMES + proposedSuffixes[i]));
                    }
                } else {
                    dataMap.put(215, conflicts);
                    dataMap.put(211, IPCState.IPC_RETRY);
                    // redo the task.
                    outcome = TaskOutcome.CONTINUE;
                }
            } else {
                // The VM UUID is read again from key 101, and only the deleted-snapshot code gets
                // its own message here.
                String vmId = (String) dataMap.get(101);
                VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmId);
                String vmName = (vm != null)?vm.name():("with UUID " + vmId);
                if (result.info.errCode == SnapshotErrorCode.CANNOT_CLONE_DELETED_SNAPSHOT) {
                    Log.log(Log.Message.WF_CLONE_SNAPSHOT_DELETED, vmName);
                } else {
                    Log.log(Log.Message.WF_CLONE_FAIL_IPC, vmName, result.info.errCode.toString());
                }
                logger.error("ipc call unrecoverale error:" + result.info.errCode + ", bailing out");
                dataMap.put(211, IPCState.IPC_RESULT_FAILED);
                outcome = TaskOutcome.FINISHED_FAILED;
            }
            return;
        }

        String vmId = (String) dataMap.get(101);
        VirtualMachine vm = WorkflowHelper.getHypervisorMultiplexor().virtualMachineByUuid(vmId);
        String vmName = (vm != null)?vm.name():("with UUID " + vmId);
        Log.log(Log.Message.WF_CLONE_FAIL_IPC, vmName, "Not available");
        logger.debug("ipc call has failed:" + Log.backtrace(result.error));
        dataMap.put(211, IPCState.IPC_RESULT_FAILED);
        outcome = TaskOutcome.FINISHED_FAILED;
        // Unlike handleResult, this throws a plain Exception with result.error as its cause, which
        // is null when the reply itself was null.
        throw new Exception(result.error);
    }

    /**
     * Records the exception without throwing; the caller still sets outcome and returns normally.
     */
    private void logAndSetError(String errMsg) {
        logger.error(errMsg);
        TaskException te = new TaskException(errMsg);
        setLastKnownException(te);
    }

    /**
     * Returns null when no config file name is found, which handleResult turns into a failure.
     */
    protected String findVmConfig(List<CloneSnapshotFileName> names) {
        return VmwareVCenter.findVmConfig(names);
    }

    /**
     * Returns the in-memory state, which handleResult never updates, so after a call it stays
     * IPC_CALLED while the map holds the new state.
     */
    @VisibleForTesting
    public IPCState getIPCState() {
        return state;
    }
}
