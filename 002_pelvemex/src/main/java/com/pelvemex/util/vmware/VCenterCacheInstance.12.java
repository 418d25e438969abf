package com.pelvemex.util.vmware;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineRelocateStatus;
import com.pelvemex.vm.vcenter.VmGuestOsInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Task;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.apache.commons.lang.StringUtils;

public class VCenterCacheInstance {
    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");
    static final SimpleDateFormat vmAnnotationFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String TYPE_TASK = "Task".intern();

    /**
     * For the given taskMor, call hypervisor to query the task status.
     *
     * Note: cache is not used for this. Just call VC.
     *
     * @param taskMor
     * @return VirtualMachineRelocateStatus
     * @throws VirtualMachineOperationException, VirtualMachineManager.RefreshError
     */
    public VirtualMachineRelocateStatus getRelocateStatus(final String pelvemexUuid, final String instanceUuid, final String taskMor)
        throws VirtualMachineOperationException, VirtualMachineManager.RefreshError {

        // The connection taken here is released in the finally block on every path, including a
        // thrown exception.
        VcConnection conn = useConnection();
        try {
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setVal(taskMor);
            mor.setType(TYPE_TASK);

            Task task = new Task(conn.getServiceInstance().getServerConnection(), mor);
            TaskInfo info = task.getTaskInfo();
            VirtualMachineRelocateStatus status = new VirtualMachineRelocateStatus(pelvemexUuid, instanceUuid);
            // A task the hypervisor has no information for is reported as missing rather than
            // thrown.
            if (info == null) {
                status.setState(VirtualMachineRelocateStatus.TaskState.missing);
                status.setError("Failed to find task information on hypervisor");
            } else {
                // Cancellation is checked before the state, so a cancelled task is always reported
                // as cancelled, whatever its state.
                if (info.isCancelled()) {
                    status.setCancelled(info.isCancelled());
                    status.setState(VirtualMachineRelocateStatus.TaskState.cancelled);
                    if (info.getCompleteTime() != null) {
                        status.setCompleteTimeInMs(info.getCompleteTime().getTimeInMillis());
                    }
                } else if (TaskInfoState.success == info.getState()) {
                    // Success forces progress to 100, even when the hypervisor reports no progress
                    // value.
                    status.setProgress(100.0F);
                    status.setState(VirtualMachineRelocateStatus.TaskState.success);
                    if (info.getCompleteTime() != null) {
                        status.setCompleteTimeInMs(info.getCompleteTime().getTimeInMillis());
                    }
                } else if (TaskInfoState.error == info.getState()) {
                    status.setState(VirtualMachineRelocateStatus.TaskState.error);
                    if (info.getError() != null) {
                        tLogger.debug(info.getError());
                        status.setError(info.getError().getLocalizedMessage());
                    }
                } else if (TaskInfoState.queued == info.getState()) {
                    status.setProgress(0.0F);
                    status.setState(VirtualMachineRelocateStatus.TaskState.queued);
                } else if (TaskInfoState.running == info.getState()) {
                    // Progress is only copied when present. intValue truncates, so 42.9 becomes
                    // 42.
                    if (info.getProgress() != null) {
                        status.setProgress(info.getProgress().intValue());
                    }
                    status.setState(VirtualMachineRelocateStatus.TaskState.running);
                }
            }
            // The task id is set for every outcome, including missing.
            status.setTaskId(taskMor);
            return status;
        } catch (NoPermission ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            // A permission fault surfaces as a credentials error naming the missing privilege.
            throw new VirtualMachineManager.InvalidCredentials("Missing privilege " + ex.getPrivilegeId());
        } catch (InvalidProperty ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            // Falls back to toString when the exception carries no message.
            String message = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
            throw new VirtualMachineOperationException("InvalidProperty error for Task operation: " + message, ex);
        } catch (RuntimeFault ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
            throw new VirtualMachineOperationException("Runtime error for Task operation: " + message, ex);
        } catch (RemoteException ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
            throw new VirtualMachineManager.ConnectionError("Connection error for Task operation " + message, ex);
        } catch (Throwable ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
            throw new VirtualMachineOperationException("Error for Task operation: " + message, ex);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Cancel relocate task on hypervisor side.
     */
    public boolean cancelRelocate(final String taskMor) throws VirtualMachineOperationException, VirtualMachineManager.RefreshError {
        // The connection is released in the finally block whether cancellation succeeds or fails.
        VcConnection conn = useConnection();
        try {
            tLogger.debug("cancel taskMor starts");
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setVal(taskMor);
            mor.setType(TYPE_TASK);
            Task task = new Task(conn.getServiceInstance().getServerConnection(), mor);
            task.cancelTask();

            // check the task status after delay
            final int delay = Constants.getAsInt("pelvemex.workflow.relocatevm.cancel.hypervisor.op.checkresult.delay.in.ms", 3000);
            // Cancellation completes on the hypervisor after the request, so the task is re-read
            // after a configurable delay (3000 ms by default). If it has not finished cancelling
            // by then, false is returned. An interrupt during the sleep is reported through the
            // generic Exception branch.
            Thread.sleep(delay);
            boolean isCancelled = task.getTaskInfo().isCancelled();
            tLogger.debug("cancel state: " + isCancelled);
            return isCancelled;

        } catch (NoPermission ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineManager.InvalidCredentials("Missing privilege " + ex.getPrivilegeId());
        } catch (NotSupported ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineManager.ProcessingError("Not supported", ex);
        } catch (RuntimeFault ex) {
            tLogger.debug(Log.backtrace(ex));
            // A blank message falls back to the exception's simple class name, so the error text
            // is never empty.
            String message = StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.getClass().getSimpleName();
            throw new VirtualMachineOperationException("Runtime error for cancel operation: " + message);
        } catch (RemoteException ex) {
            tLogger.debug(Log.backtrace(ex));
            String message = StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.getClass().getSimpleName();
            throw new VirtualMachineManager.ConnectionError("Connection error for Task operation " + message, ex);
        } catch (Exception ex) {
            tLogger.debug(Log.backtrace(ex));
            String message = StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.getClass().getSimpleName();
            throw new VirtualMachineOperationException("Error for cancel operation: " + message, ex);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so this shared static formatter is only used under the
     * class lock.
     */
    static synchronized String getDateString(Date date) {
        return vmAnnotationFormat.format(date);
    }

    /**
     * Reads three guest properties for one VM from already-fetched results by index, without
     * calling the hypervisor.
     */
    private VmGuestOsInfo getVmGuestInfo(NavigatorResult cachedVms, int vmIndex) {
        VmGuestOsInfo vmInfo = new VmGuestOsInfo();
        vmInfo.setGuestFullName(cachedVms.getPropertyValueAsString(vmIndex, "config.guestFullName"));
        vmInfo.setGuestId(cachedVms.getPropertyValueAsString(vmIndex, "config.guestId"));
        vmInfo.setIpAddress(cachedVms.getPropertyValueAsString(vmIndex, "guest.ipAddress"));
        return vmInfo;
    }
}
