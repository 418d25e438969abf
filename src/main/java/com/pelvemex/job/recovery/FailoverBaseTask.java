/*
 * Base class for failover tasks. It wraps the lookups of the hypervisor multiplexor, snapshot
 * inventory, replication, snapshot and file-operation services and UUID associations in protected
 * methods that subclasses call and can override. It also provides helpers for destination naming
 * and group persistence. buildFailoverGroupDir picks a free destination directory for a failover
 * group by probing the file-operations service, appending a growing sequence number on each
 * collision, then storing the chosen path as the group's live destination. The transient fields
 * hold path state between calls on the same task instance and are not kept when the task is
 * serialized.
 */
package com.pelvemex.job.recovery;

import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.Replication;
import com.pelvemex.ipc.generated.Snapshot;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.recovery.model.FailoverGroup;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.svg.model.ServiceGroupException;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.vcenter.UuidAssociation;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public abstract class FailoverBaseTask extends Task {
    protected static Logger logger = Logger.getLogger("workflow");

    private transient String relativeMountDir = null;
    /**
     * Candidate destination path. It is reset to null whenever the probe finds it taken or fails,
     * which makes the next call rebuild it from the group with the next sequence number.
     */
    private transient String failoverToplevelDir = null;
    private transient int failoverDestDirSequence = 0; // incremented on each name collision to sequence the directory name

    protected HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    protected SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    protected FileOperations.Iface getFileOpertionService() {
        return ServiceFactory.getFileOperationsService();
    }

    protected Replication.Iface getReplService() {
        return ServiceFactory.getReplicationService();
    }

    protected ReplManager getReplManager() {
        return ReplManager.getInstance();
    }

    protected Snapshot.Iface getSnapshotService() {
        return ServiceFactory.getSnapshotService();
    }

    protected UuidAssociation getUuidAssociation() {
        return UuidAssociation.getInstance();
    }

    /**
     * Returns the subdirectory of the first non-null VM passed in. Later calls return that cached
     * value whatever VM they get, and a null VM before any caching yields null.
     */
    protected String getVMSubmountPath(VirtualMachine vm) {
        // cache the VM's original subdirectory on first use
        if (relativeMountDir == null && vm != null) {
            relativeMountDir = vm.getSubdir();
        }
        return relativeMountDir;
    }

    protected void buildFailoverGroupDir(FailoverWorkflow wf, FailoverGroup group) throws Exception {
        if (failoverToplevelDir == null) {
            failoverToplevelDir = group.getDestSubdir();
        }
        // Destination subdir "dr" with sequence 2 gives "dr.2", and a test failover then gives
        // "dr.2-TEST-FAILOVER".
        if (failoverDestDirSequence > 0) {
            failoverToplevelDir += ("." + failoverDestDirSequence);
        }
        if (FailoverWorkflow.Type.FAILOVER_TEST == wf.getType()) {
            failoverToplevelDir += "-TEST-FAILOVER";
        }

        try {
            logger.debug("Checking if top level directory exists: " + failoverToplevelDir + " for failover group: " + group.getId());
            FileOperationsAttrResult attrResult = getFileOpertionService().getattr(failoverToplevelDir);
            // A successful getattr means the path exists, so the candidate is dropped. A null
            // result or any error code counts as free.
            if ((attrResult != null) && (attrResult.errorCode == FileOperationsErrorCode.NO_ERROR)) {
                logger.debug("Directory " + failoverToplevelDir + " already exists for the " + wf.getType() +
                             " clone request, sequencing and trying again.");
                failoverToplevelDir = null;
            }
        } catch (PelvemexThriftException e) {
            logger.debug("Error looking for " + failoverToplevelDir + " to determine desired destination path availability for " +
                         wf.getType() + " clones.  Exception: " + e.toString());
            throw e;
        } catch (TException e) {
            // Transport errors are retried through the same recursion, counted in tryCount until
            // it exceeds tryLimit. Each retry also moves on to the next sequence number.
            if (tryCount > tryLimit) {
                logger.debug("Error looking for " + failoverToplevelDir + " to determine desired destination path availability for " +
                             wf.getType() + " clones.  Exception: " + e.toString());
                throw e;
            }
            logger.debug("Error looking for " + failoverToplevelDir + " to determine desired destination path availability for " +
                         wf.getType() + " clones.  Exception: " + e.toString());
            tryCount++;
            failoverToplevelDir = null;
        }
        // Recurses until a free name is found or an exception ends the search.
        if (failoverToplevelDir == null) {
            failoverDestDirSequence++;
            buildFailoverGroupDir(wf, group);
        } else {
            logger.debug("FailoverWorkflow: Updating failover liveDestSubdir from '" + group.getLiveDestSubdir()
                         + "' to '" + failoverToplevelDir + "'");
            // Persisted right away, so the stored group record holds the chosen path.
            group.setLiveDestSubdir(failoverToplevelDir);
            wf.getServiceGroupMgr().updateFailoverGroup(group);
        }
    }

    /**
     * Persists the group, saves a progress message naming its new state (for a state named ACTIVE:
     * "Completed setting the failover group state to ACTIVE"), and marks the task finished.
     */
    protected void updateGroup(FailoverWorkflow wf, FailoverGroup group) throws ServiceGroupException {
        wf.getServiceGroupMgr().updateFailoverGroup(group);
        String statusMessage = "Completed setting the failover group state to " + group.getState().name();
        wf.saveJobProgress(statusMessage);
        outcome = TaskOutcome.FINISHED_OK;
    }
}
