/*
 * Starts remote copy jobs. It checks that a snapshot exists and is of a copyable kind, that the
 * replication link is valid, and that job limits allow another copy, then submits a
 * RemoteCopyWorkflow and returns its id. The job service, replication manager and snapshot
 * inventory are static fields taken from their singletons at class load. Every use goes through
 * the getters, so replacing a field with its setter changes what later calls use.
 */
package com.pelvemex.repl;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.collector.SnapshotInventoryNotReadyException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.JobService;
import com.pelvemex.job.repl.RemoteCopyWorkflow;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.SnapshotKind;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RemoteCopyManager {

    static Logger logger = Logger.getLogger("job");

    static JobService jobService = JobService.getInstance();
    static ReplManager replManager = ReplManager.getInstance();
    static VirtualMachineManager vmManager = HypervisorMultiplexor.getInstance();
    static SnapshotInventory snapshotInventory = SnapshotInventoryImpl.getInstance();

    public static JobService getJobService() {
        return jobService;
    }

    public static ReplManager getReplManager() {
        return replManager;
    }

    public static VirtualMachineManager getVirtualMachineManager() {
        return vmManager;
    }

    public static SnapshotInventory getSnapshotInventory() {
        return snapshotInventory;
    }

    /**
     * Synchronised on the class so that the count checks and the job submission run as one step
     * among concurrent calls of this method, which stops two calls from both seeing room under a
     * limit.
     */
    public static synchronized String createRemoteCopyJob(SnapshotGlobalIdWrapper snapshotId,
            String replLinkId, String destinationDirectory) throws PelvemexException {
        // A null wrapper or a creator snapshot id of zero or below is rejected before any lookup.
        if (snapshotId == null || snapshotId.getCreatorSnapshotId() <= 0) {
            logger.debug("Invalid snapshot id: " + snapshotId);
            throw new PelvemexException("Invalid snapshot Id: " + snapshotId);
        }
        String vmId = null;
        String pelvemexUuid = null;

        try {
            SnapshotAttributes snapshotAttributes = getSnapshotInventory().getSnapshotAttributes(snapshotId);

            if (snapshotAttributes == null) {
                logger.debug("Failed to find SnapshotAttribute for invalid snapshot Id: " + snapshotId);
                throw new PelvemexException("Invalid snapshot Id: " + snapshotId);
            }
            // VAAI, ODX and Hyper-V share snapshots are rejected by kind; every other kind
            // proceeds.
            if (SnapshotKind.VAAI_GENERATED_SNAPSHOT.equals(snapshotAttributes.getSnapshotKind())) {
                throw new PelvemexException("VAAI snapshot is not supported by this operation.");
            }

            // Cannot clone odx snapshot.
            if (SnapshotKind.ODX_GENERATED_SNAPSHOT.equals(snapshotAttributes.getSnapshotKind())) {
                throw new PelvemexException("ODX snapshot is not supported by this operation.");
            }

            // Cannot clone (remote copy) hyper-v share file saved as snapshot.
            if (SnapshotKind.HYPERV_SHARE_SNAPSHOT.equals(snapshotAttributes.getSnapshotKind())) {
                throw new PelvemexException("Hyper-V Share snapshot is not supported by this operation.");
            }
            // The snapshot's getVmId value becomes pelvemexUuid, while vmId takes
            // getVcenterInstanceUUID; vmId is what the per-VM job check and the workflow match on.
            pelvemexUuid = snapshotAttributes.getVmId();
            vmId = snapshotAttributes.getVcenterInstanceUUID();
        } catch (PersistenceException ex) {
            // Both lookup failures are logged with a backtrace and rethrown as PelvemexException
            // carrying the original exception's text, so callers handle one exception type.
            logger.debug("Failed to get the snapshot detail information. Reason: " + Log.backtrace(ex));
            throw new PelvemexException("Failed to get the snapshot detail information. Reason: " + ex.toString());
        } catch (SnapshotInventoryNotReadyException ex) {
            logger.debug("Failed to get the snapshot detail information. Reason: " + Log.backtrace(ex));
            throw new PelvemexException("Failed to get the snapshot detail information. Reason: " + ex.toString());
        }
        // getRemoteCopyJobCount throws IllegalArgumentException on a null vmId, so a missing UUID
        // is turned into a PelvemexException here first.
        if (vmId == null) {
            logger.debug("Invalid vmId for snapshot: " + snapshotId);
            throw new PelvemexException("Invalid VM ID for snapshot: " + snapshotId);
        }

        ReplLink replLink = getReplManager().findReplLink(replLinkId);
        if (replLink == null) {
            logger.debug("ReplLink not found for id: " + replLinkId);
            throw new PelvemexException("ReplLink not found for id: " + replLinkId);
        }
        // A destination id of -1 marks a link with no filesystem replication id, and such a link
        // is refused.
        if (replLink.getReplDestId() == -1) {
            logger.debug("Got invalid replication link with no filesystem replication id: " + replLinkId);
            throw new PelvemexException("Got invalid replication link with no filesystem replication id: " + replLinkId);
        }

        // Test the total number of remote copy jobs.
        List<JobType> jobTypes = new ArrayList<JobType>();
        jobTypes.add(JobType.REMOTE_COPY);
        List<JobState> jobStates = new ArrayList<JobState>();
        jobStates.add(JobState.QUEUED);
        jobStates.add(JobState.RUNNING);
        // Queued and running REMOTE_COPY jobs both count; for example, with a maximum of 4, four
        // active jobs make the request fail, while three let it continue.
        int maxRemoteCopyJobAllowed = Constants.getMaxRemoteCopyJobAllowed();
        int activeJobCount = getJobService().getJobCount(jobTypes, jobStates);
        logger.debug("active: " + activeJobCount + ", max: " + maxRemoteCopyJobAllowed);
        if (activeJobCount >= maxRemoteCopyJobAllowed) {
            StringBuilder buf = new StringBuilder();
            buf.append("Maximum number (");
            buf.append(maxRemoteCopyJobAllowed);
            buf.append(") of remote clone operation already submitted. Please try again later.");
            throw new PelvemexException(buf.toString());
        }

        // Test the total number of remote copy jobs for the given vm.
        int activeJobCountById = getRemoteCopyJobCount(jobStates, vmId);
        // Any queued or running copy for the same vmId blocks a new one, so a VM has at most one
        // active remote copy submitted through here.
        if (activeJobCountById > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append("A remote clone operation is already active for this virtual machine. "
                    + "Please try again after the current task has completed.");
            throw new PelvemexException(buf.toString());
        }

        // Start the job.
        RemoteCopyWorkflow wf = new RemoteCopyWorkflow(vmId, snapshotId, replLinkId, destinationDirectory,
                pelvemexUuid);
        // Submits the workflow to the job service; the returned id is read from the workflow after
        // submission.
        getJobService().doWorkflow(wf, -1L);
        return wf.getId();
    }

    /**
     * Counts REMOTE_COPY jobs in the given states whose workflow VM id equals vmId; a null vmId,
     * or a null or empty state list, throws IllegalArgumentException.
     */
    private static int getRemoteCopyJobCount(List<JobState> states, String vmId) {
        if (vmId == null || states == null || states.isEmpty()) {
            throw new IllegalArgumentException();
        }
        List<JobType> types = new ArrayList<JobType>();
        types.add(JobType.REMOTE_COPY);
        int count = 0;
        List<Workflow> jobs = getJobService().getJobs(types, states);
        for (Workflow job : jobs) {
            // The cast relies on getJobs returning only the REMOTE_COPY type requested above; any
            // other workflow type here would throw ClassCastException.
            RemoteCopyWorkflow wf = (RemoteCopyWorkflow) job;
            if (vmId.equals(wf.getVmId())) {
                count++;
            }
        }
        logger.debug("getRemoteCopyJobCount(), vmId: " + vmId + ", count: " + count);
        return count;
    }

    /**
     * The setters replace the shared static collaborators, so the change affects every later call
     * in the process.
     */
    public static void setJobService(JobService service) {
        jobService = service;
    }

    public static void setReplManager(ReplManager manager) {
        replManager = manager;
    }

    public static void setVirtualMachineManager(VirtualMachineManager vmm) {
        vmManager = vmm;
    }

    public static void setSnapshotInventory(SnapshotInventory manager) {
        snapshotInventory = manager;
    }
}
