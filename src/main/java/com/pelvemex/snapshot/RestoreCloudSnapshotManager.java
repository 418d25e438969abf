/*
 * Validates and submits restore-from-cloud-snapshot jobs. Its collaborators live in static fields
 * initialised from singletons, and static setters replace them. createRestoreCloudSnapshotJob
 * reads the collaborators through the getters. It parses the instance id, finds the cloud
 * replication link for the repository, checks the snapshot id and enforces a cap on queued and
 * running restore jobs. It then builds a RestoreCloudSnapshotWorkflow, hands it to the job service
 * and returns the workflow's id.
 */
package com.pelvemex.snapshot;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.ipc.client.ReplicationServiceMultiplexor;
import com.pelvemex.job.JobService;
import com.pelvemex.job.cloud.RestoreCloudSnapshotWorkflow;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RestoreCloudSnapshotManager {

    // Logger.
    static Logger logger = Logger.getLogger("job");

    /**
     * These fields are static and shared, so a replacement made through a setter applies to every
     * later submission from any caller.
     */
    static JobService jobService = JobService.getInstance();

    static SnapshotManager snapshotManager = SnapshotManager.getInstance();

    static ReplManager replManager = ReplManager.getInstance();

    static SnapshotInventory snapshotInventory = SnapshotInventoryImpl.getInstance();

    static ReplicationServiceMultiplexor replServiceMultiplexor = ReplicationServiceMultiplexor.getInstance();

    public static JobService getJobService() {
        return jobService;
    }
    public static void setJobService(JobService jobService) {
        RestoreCloudSnapshotManager.jobService = jobService;
    }

    static public SnapshotManager getSnapshotManager()
    {
        return snapshotManager;
    }

    static public void setSnapshotManager(SnapshotManager snapshotManager)
    {
        RestoreCloudSnapshotManager.snapshotManager = snapshotManager;
    }

    static public ReplManager getReplManager()
    {
        return replManager;
    }

    static public void setReplManager(ReplManager replManager)
    {
        RestoreCloudSnapshotManager.replManager = replManager;
    }

    static public SnapshotInventory getSnapshotInventory()
    {
        return snapshotInventory;
    }

    static public void setSnapshotInventory(SnapshotInventory inventory)
    {
        RestoreCloudSnapshotManager.snapshotInventory = inventory;
    }

    static public ReplicationServiceMultiplexor getReplServiceMultiplexor()
    {
        return replServiceMultiplexor;
    }

    static public void setReplServiceMultiplexor(ReplicationServiceMultiplexor multiplexor)
    {
        RestoreCloudSnapshotManager.replServiceMultiplexor = multiplexor;
    }

    /**
     * Synchronized on the class, so one call's active-job count and its submission do not
     * interleave with another call of this method.
     */
    public static synchronized   String createRestoreCloudSnapshotJob(String vmId, String vmName, String pelvemexUuid,
            String snapshotInstanceId, SnapshotGlobalIdWrapper snapshotId, long retentionMinutes) throws PelvemexException  {

        // snapshotInstanceId is of format: FsUuid-SST-repoId
        String[] inst = snapshotInstanceId.split("-SST-");
        // Asserts run only with -ea. Otherwise an id without "-SST-" splits to one element and
        // is rejected below with PelvemexException; split also drops a trailing empty part,
        // so "abc-SST-" fails the same way. An id with two "-SST-" markers gives three parts and
        // the third is ignored. Example: "abc-SST-42" gives uploader "abc", repository "42".
        assert(inst != null && inst.length == 2): "instanceId should be of format FsUuid-SST-repoId.";
        if (inst.length < 2) {
            throw new PelvemexException("instanceId should be of format FsUuid-SST-repoId.");
        }
        String uploaderFsid = inst[0];
        String repoId =  inst[1];
        // Only the repository part selects the link. The link supplies the destination id, while
        // the uploader part goes to the workflow directly.
        ReplLink linkExists = getReplManager().findCloudReplLinkByRepositoryId(repoId);
        if (linkExists == null) {
            throw new PelvemexException("ReplLink not found for repository Id : " + repoId +
            ". Please make sure the replLink exists. ");
        }

        long destId = linkExists.getReplDestId();

        // This check runs after the link lookup, so a bad instance id or a missing link is
        // reported first. A null wrapper, or a creator snapshot id of zero or below, is rejected.
        if (snapshotId == null || snapshotId.getCreatorSnapshotId() <= 0L) {
            logger.debug("Invalid snapshot id: " + snapshotId);
            throw new PelvemexException("Invalid snapshot Id: " + snapshotId);
        }

        // Limit the number of restore cloud snapshot jobs.
        List<JobType> jobTypes = new ArrayList<JobType>();
        jobTypes.add(JobType.CLOUD_RESTORE);
        List<JobState> jobStates = new ArrayList<JobState>();
        jobStates.add(JobState.QUEUED);
        jobStates.add(JobState.RUNNING);
        // The cap is read from configuration on every call and defaults to 5. Example: with the
        // default, 5 active jobs gives 5 >= 5 and the call is rejected, while 4 active jobs lets
        // the workflow be submitted.
        int maxRestoreCloudSnapJobs = Constants.getAsInt("pelvemex.job.restorecloudsnapshot.max", 5);
        int activeJobCount = getJobService().getJobCount(jobTypes, jobStates);
        logger.debug("active: " + activeJobCount + ", max: " + maxRestoreCloudSnapJobs);
        if (activeJobCount >= maxRestoreCloudSnapJobs) {
            StringBuilder buf = new StringBuilder();
            buf.append("Maximum number (");
            buf.append(maxRestoreCloudSnapJobs);
            buf.append(") of restore cloud snapshot operation already submitted. Please try again later.");
            throw new PelvemexException(buf.toString());
        }

        RestoreCloudSnapshotWorkflow wf = new RestoreCloudSnapshotWorkflow(vmId, vmName, pelvemexUuid,
        snapshotInstanceId, snapshotId, uploaderFsid, destId, retentionMinutes);
        getJobService().doWorkflow(wf, -1L);
        // Returns the id of the workflow object built here.
        return wf.getId();
    }
}
