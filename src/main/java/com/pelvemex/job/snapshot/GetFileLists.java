/*
 * Collects snapshot file paths for each VM ID under data map key 1. It writes the path lists to
 * key 2 and name/template tuples to key 10, at the same indexes as the IDs. In the get-files state
 * with VM-consistent snapshots, some VMs are skipped without a lookup: those whose sanity-check
 * entry from key 2 is null, and, on unscheduled runs, those with no VM snapshot in key 8. Failures
 * are logged according to workflow kind and scheduling, and the latest failure cause goes into key
 * 108. Scheduled failures also register an orphan snapshot schedule. The task fails only when
 * every VM counted an issue.
 */
package com.pelvemex.job.snapshot;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Task;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.TaskOutcome;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * For each VM ID in the workflow's list, look up the VM and collect the names of
 * its snapshot files.
 */
@XStreamAlias("GetFileLists")
public class GetFileLists extends Task
{
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Only STATE_GET_FILES combined with VM-consistent snapshots enables the skip checks below.
     */
    private SnapshotListWorkflow.State state;

    public GetFileLists(SnapshotListWorkflow.State state)
    {
        super();
        this.state = state;
    }

    SnapshotManager getSnapshotManager()
    {
        return SnapshotManager.getInstance();
    }

    VirtualMachine getVm(String vmId)
    {
        return WorkflowHelper.getHypervisorMultiplexor().refreshVm(vmId);
    }

    @Override
    protected void execImpl(Workflow context) throws Exception
    {
        context.updateTaskStatus(this, "starts");
        List<String> vmIds = (List<String>) context.getDataMap().get(1);
        List<Tuple<SnapshotGlobalIdWrapper, String>> resultList;
        resultList = SnapshotGlobalIdWrapper.toObjectSnapshotIdTupleList(context.getDataMap());
        // Key 2 holds input from an earlier step here and is overwritten with this task's result
        // at the end.
        List<List<String>> sanityCheckFileNames = (List<List<String>>) context.getDataMap().get(2);

        // Both lists are pre-filled to the ID count so that set(i) can place results by index.
        // Failed or skipped VMs keep null and ("", false).
        List<List<String>> fileNames = new ArrayList<List<String>>(vmIds.size());
        List<Tuple<String, Boolean>> vmStubs = new ArrayList<Tuple<String, Boolean>>(vmIds.size());
        for (int i = 0; i < vmIds.size(); ++i)
        {
            fileNames.add(null);
            vmStubs.add(new Tuple<>("", false));
        }

        // Retrieve information from vmware vcenter
        context.updateTaskStatus(this, "vcenter starts: get vm files");

        // Key 4 must hold a Boolean, because a null value throws on unboxing.
        boolean scheduled = ((Boolean) context.getDataMap().get(4)).booleanValue();
        boolean[] proceed = new boolean[vmIds.size()];

        // Every VM proceeds by default, and only the branch below can clear an entry.
        Arrays.fill(proceed, true);

        if (state == SnapshotListWorkflow.State.STATE_GET_FILES && ((BaseSnapshotWorkflow) context).getConsistency() == SnapshotConsistency.VM_CONSISTENT)
        {
            String[] vmSnapshots = (String[]) context.getDataMap().get(8);

            for (int i = 0; i < proceed.length; i++)
            {
                if (sanityCheckFileNames.get(i) == null)
                {
                    proceed[i] = false;
                }
                else if (!scheduled && vmSnapshots[i] == null)
                {
                    proceed[i] = false;
                }
            }
        }

        int vmValidationIssueCount = 0;
        for (int i = 0; i < vmIds.size(); i++)
        {
            String vmId = vmIds.get(i);
            if (!proceed[i])
            {
                // A skipped VM that has a sanity-check entry gets a failure message in its result
                // tuple and an orphan schedule. A skipped VM with a null entry is passed over
                // silently.
                if (sanityCheckFileNames.get(i) != null)
                {
                    logger.debug("VM consistent snapshot failed, skip getting file list for VM " + vmId);
                    Tuple<SnapshotGlobalIdWrapper, String> tuple = resultList.get(i);
                    tuple.setT1("VM consistent snapshot failed");
                    getSnapshotManager().addOrphanSnapshotSchedule(vmId);
                }
            }
            else
            {
                try
                {
                    VirtualMachine vm;

                    if (context instanceof SnapshotListWorkflow)
                    {
                        // The MDC log level is 3 for snapshot list workflows and 1 otherwise. The
                        // finally block removes it so it does not stay on this thread.
                        MDC.put("com.pelvemex.util.pelvemex.mdc.loglevel", 3);
                        vm = getVm(vmId);
                    }
                    else
                    {
                        MDC.put("com.pelvemex.util.pelvemex.mdc.loglevel", 1);
                        vm = getVm(vmId);
                    }
                    if (vm == null)
                    {
                        String failureCause = "Reason: Failed to find the virtual machine.";
                        logger.debug("not getting VM " + vmId + " from the cache, likely the vm is deleted");
                        // This is an exact class match, so subclasses of CloneWorkflow take the
                        // scheduled or manual branch.
                        if (context.getClass().equals(CloneWorkflow.class))
                        {
                            Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_AUTO, vmId, failureCause);
                        }
                        else if (scheduled)
                        {
                            LogThrottler.logDaily(Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED, vmId, failureCause);
                            getSnapshotManager().addOrphanSnapshotSchedule(vmId);
                        }
                        else
                        {
                            Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_MAN, vmId, failureCause);
                        }
                        vmValidationIssueCount++;
                        // Key 108 is overwritten on each failure, so it ends up holding the last
                        // cause recorded.
                        context.getDataMap().put(108, failureCause);
                        continue;
                    }

                    Collection<VirtualMachineFile> files = vm.snapshotFiles(((BaseSnapshotWorkflow) context).isAllowSnapshotIncompleteVm());
                    List<String> vmFilenames = new ArrayList<>();
                    for (VirtualMachineFile f : files)
                    {
                        vmFilenames.add(f.path());
                    }

                    // The orphan schedule is cleared as soon as the VM is found, even if its file
                    // list turns out empty.
                    getSnapshotManager().removeOrphanSnapshotSchedule(vmId);
                    if (vmFilenames.size() == 0)
                    {
                        logger.warn("file list is empty for " + vmId);
                        String failureCause = "Reason: Failed to find virtual machine file paths.";
                        // An empty file list uses the throttled scheduled-failure message whatever
                        // the scheduling mode.
                        LogThrottler.logDaily(Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED, vmId, failureCause);
                        context.getDataMap().put(108, failureCause);
                        vmValidationIssueCount++;
                        continue;
                    }
                    // provide the file names
                    fileNames.set(i, vmFilenames);
                    vmStubs.set(i, new Tuple<>(vm.name(), vm.template()));
                }
                catch (Throwable e)
                {
                    String failureCause = "";
                    logger.error("exception " + e.getClass().getName() + ":" + e.getMessage() + " getting files for vm:" + vmIds.get(i)
                            + " skipping:" + Log.backtrace(e));
                    // Only IncompleteVmException supplies a cause. Other errors log an empty cause
                    // and leave key 108 untouched.
                    if (e instanceof IncompleteVmException)
                    {
                        failureCause = "Reason: " + e.getMessage();
                    }

                    if (context.getClass().equals(CloneWorkflow.class))
                    {
                        Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_AUTO, vmId, failureCause);
                    }
                    else if (scheduled)
                    {
                        LogThrottler.logDaily(Log.Message.WF_SNAP_FAIL_GETFILE_SCHEDULED, vmId, failureCause);
                        getSnapshotManager().addOrphanSnapshotSchedule(vmId);
                    }
                    else
                    {
                        Log.log(Log.Message.WF_SNAP_FAIL_GETFILE_MAN, vmId, failureCause);
                    }
                    if (StringUtils.isNotEmpty(failureCause))
                    {
                        context.getDataMap().put(108, failureCause);
                    }
                    vmValidationIssueCount++;
                }
                finally
                {
                    MDC.remove("com.pelvemex.util.pelvemex.mdc.loglevel");
                }
            }
        }

        // Skipped VMs do not count as issues. With three VMs, one skipped and two failing, the
        // count is 2, so the task finishes OK. If all three fail, the task fails and keys 2 and 10
        // are not written.
        if (vmValidationIssueCount == vmIds.size())
        {
            outcome = TaskOutcome.FINISHED_FAILED;
            return;
        }
        context.updateTaskStatus(this, "vcenter ends: get vm files");
        // file names per VM, null for VMs that failed
        context.getDataMap().put(2, fileNames);
        // VM name and template flag per VM
        context.getDataMap().put(10, vmStubs);
        outcome = TaskOutcome.FINISHED_OK;
    }

    @Override
    public boolean persistRequired()
    {
        return false;
    }
}
