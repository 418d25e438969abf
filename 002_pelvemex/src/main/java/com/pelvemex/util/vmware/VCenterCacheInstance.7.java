package com.pelvemex.util.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VmFileFlags;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.CustomizationSpecItem;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualPCIController;
import com.vmware.vim25.VirtualPS2Controller;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualUSBController;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class VCenterCacheInstance {

    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");

    /**
     * Matches only whole names of the form pelvemex-snapshot-<digits>. searchUnusedSnapshots reads
     * the digits as the snapshot creation time in epoch milliseconds.
     */
    static Pattern pattern = Pattern.compile("pelvemex-snapshot-\\d+");
    /**
     * "[ds1] vms/a.vmx" yields "ds1". There must be exactly one space after the closing bracket;
     * any other form makes extractDatastoreName return null.
     */
    private static final Pattern datastorePathPattern = Pattern.compile("^\\[([^\\]]+)\\] (.*)$");

    List<String> customizedSpecs = new ArrayList<String>();

    // This list contains the reused connections.
    private final Object connectionListLock = new Object();
    private Deque<VcConnection> connectionList = new LinkedList<VcConnection>();

    private VirtualMachineManager vmManager;

    @VisibleForTesting
    protected static final List<String> supportedVCenterVersions = new ArrayList<String>(Arrays.asList(Constants.getAsArray(
            "pelvemex.vmware.vcenter.supported.versions", "6.5,6.7,7.0")));
    @VisibleForTesting
    protected static String supportedVcenterVersionsDisplayStr = "";

    /**
     * Maps each controller's device key to a label of type and bus; for example, a SCSI controller
     * on bus 1 becomes "SCSI 1". Other devices are skipped, and despite the map's name all five
     * controller kinds are stored.
     */
    private void prepareScsiLookup(VirtualDevice[] devices, HashMap<Integer, String> scsiMap) {
        for (VirtualDevice device : devices) {
            boolean found = false;
            int key = -1;
            int busNumber = -1;
            String value = "";

            if (device instanceof VirtualSCSIController) {
                found = true;
                VirtualSCSIController controller = (VirtualSCSIController) device;
                key = controller.getKey();
                busNumber = controller.getBusNumber();
                value = "SCSI " + busNumber;
            } else if (device instanceof VirtualIDEController) {
                found = true;
                VirtualIDEController controller = (VirtualIDEController) device;
                key = controller.getKey();
                busNumber = controller.getBusNumber();
                value = "IDE " + busNumber;
            } else if (device instanceof VirtualPS2Controller) {
                found = true;
                VirtualPS2Controller controller = (VirtualPS2Controller) device;
                key = controller.getKey();
                busNumber = controller.getBusNumber();
                value = "PS2 " + busNumber;
            } else if (device instanceof VirtualPCIController) {
                found = true;
                VirtualPCIController controller = (VirtualPCIController) device;
                key = controller.getKey();
                busNumber = controller.getBusNumber();
                value = "PCI " + busNumber;
            } else if (device instanceof VirtualUSBController) {
                found = true;
                VirtualUSBController controller = (VirtualUSBController) device;
                key = controller.getKey();
                busNumber = controller.getBusNumber();
                value = "USB " + busNumber;
            }
            if (found) {
                scsiMap.put(key, value);
            }
        }
    }

    class FileInformation {
        // the swap file
        VirtualMachineFileLayoutExFileInfo swapFile = null;
        // count all the snapshots
        int snapshotDataFileCount = 0;
    }

    // TODO: Consider the case where layoutEx is null while taking the snapshot of a VM.
    private FileInformation prepareFileLookup(VirtualMachineFileLayoutEx layout, HashMap<Integer, VirtualMachineFileLayoutExFileInfo> fileMap) {

        FileInformation fileInformation = new FileInformation();
        // layout itself must not be null, since layout.file is read before any check. Only a null
        // file array is tolerated.
        VirtualMachineFileLayoutExFileInfo[] files = layout.file;

        // No file information available; leave the fileMap empty.
        if (layout.file == null) {
            return fileInformation;
        }

        // Every entry goes into fileMap by key, and a repeated key keeps the last entry. With
        // several swap entries, swapFile also keeps the last one.
        for (int i = 0; i < files.length; i++) {
            VmFileFlags.Type type = VmFileFlags.Type.fileTypeFromString(files[i].getType());
            if (type == VmFileFlags.Type.swap) {
                fileInformation.swapFile = files[i];
            }
            if (type == VmFileFlags.Type.snapshotData) {
                fileInformation.snapshotDataFileCount++;
            }
            int key = files[i].getKey();
            fileMap.put(key, files[i]);
        }
        return fileInformation;
    }

    /**
     * The hex digits after the percent match in either case, so %2f and %2F both decode to a
     * slash.
     */
    private static final Pattern slashPattern = Pattern.compile("%2[Ff]");

    private static final Pattern backslashPattern = Pattern.compile("%5[Cc]");

    private static final Pattern percentPattern = Pattern.compile("%25");

    private String unescapeVmName(String name) {
        if (name == null) {
            return null;
        }

        name = slashPattern.matcher(name).replaceAll(Matcher.quoteReplacement("/"));
        name = backslashPattern.matcher(name).replaceAll(Matcher.quoteReplacement("\\"));
        // Order matters: %25 is decoded last so an escaped percent is not decoded twice. For
        // example, "a%252Fb" gives "a%2Fb", not "a/b".
        name = percentPattern.matcher(name).replaceAll(Matcher.quoteReplacement("%"));

        return name;
    }

    enum VSphereVersion {
        UNSUPPORTED, VSPHERE_4, VSPHERE_5, VSPHERE_6
    };

    static {
        // This block must stay after the supportedVCenterVersions declaration, because static
        // initializers run in text order. The list 6.5,6.7,7.0 gives "6.5, 6.7 and 7.0", a single
        // entry gives just that entry, and an empty list gives "none".
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(supportedVCenterVersions)) {
            for (int i = 0; i < supportedVCenterVersions.size(); i++) {
                sb.append(supportedVCenterVersions.get(i));
                if (supportedVCenterVersions.size() > 1) {
                    if (i < supportedVCenterVersions.size() - 2) {
                        sb.append(", ");
                    } else if (i == supportedVCenterVersions.size() - 2) {
                        sb.append(" and ");
                    }
                }
            }
            supportedVcenterVersionsDisplayStr = sb.toString();
        } else {
            supportedVcenterVersionsDisplayStr = "none";
        }
    }

    private VSphereVersion vSphereVersion = VSphereVersion.UNSUPPORTED;
    private String previousApiVersion = "";

    void handleVersioning(ServiceInstance si) {
        String apiVersion = si.getAboutInfo().apiVersion;

        // A repeated apiVersion returns early, so the detection or support message is logged once
        // per change of version, not once per call.
        if (apiVersion.equals(previousApiVersion)) {
            return;
        }

        previousApiVersion = apiVersion;

        // An unsupported version, or a supported one not starting with 4., 5. or 6., leaves
        // vSphereVersion at its earlier value.
        if (!isVSphereSupported(apiVersion)) {
            Log.log(Log.Message.VCENTER_VERSION_NOT_SUPPORTED,
                    new Object[] { apiVersion, getVCenterHostname(), supportedVcenterVersionsDisplayStr });
        } else {
            Log.log(Log.Message.VCENTER_VERSION_DETECTED, new Object[] { apiVersion, getVCenterHostname() });
            if (apiVersion.startsWith("4.")) {
                vSphereVersion = VSphereVersion.VSPHERE_4;

            } else if (apiVersion.startsWith("5.")) {
                vSphereVersion = VSphereVersion.VSPHERE_5;

            } else if (apiVersion.startsWith("6.")) {
                vSphereVersion = VSphereVersion.VSPHERE_6;
            }
        }
    }

    boolean isVSphereSupported(String apiVersion) {

        if (StringUtils.isBlank(apiVersion)) {
            return false;
        }

        for (String ver : supportedVCenterVersions) {
            // This is a prefix match, so an apiVersion of "6.7.3" counts as supported through the
            // "6.7" entry.
            if (apiVersion.startsWith(ver)) {
                return true;
            }
        }
        return false;
    }

    public boolean isVSphere4() {
        return vSphereVersion == VSphereVersion.VSPHERE_4;
    }

    public boolean isVSphere5() {
        return vSphereVersion == VSphereVersion.VSPHERE_5;
    }

    public boolean isVSphere6() {
        return vSphereVersion == VSphereVersion.VSPHERE_6;
    }

    protected static String extractDatastoreName(String path) {
        Matcher matcher = datastorePathPattern.matcher(path);
        if (matcher.matches()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Returns a valid connection, logging in to the vCenter again if needed,
     * and marks it as being in use.
     */
    protected VcConnection useConnection() throws VirtualMachineManager.RefreshError {
        VcConnection connection = null;
        // The lock is held across login, so concurrent callers wait for that login instead of
        // starting their own.
        synchronized (connectionListLock) {
            // Two passes allow at most one login. The first bad check logs in, and the second bad
            // check gives up with a ConnectionError.
            int connectionAttempt = 2;

            boolean goodConnection = false;
            while (!goodConnection) {
                connectionAttempt--;
                if (CollectionUtils.isNotEmpty(connectionList)) {
                    // Only the head of the list is ever checked or handed out.
                    connection = connectionList.getFirst();
                }
                if (connection != null && connection.isValid() && connection.getServiceInstance().getServerConnection().getVimService() != null) {
                    goodConnection = true;
                    break;
                } else {
                    String message = "Connection with the vCenter is bad. So attempting to login to the vCenter again. VcConnection: "
                            + (connection != null ? connection.toString() : "null");
                    tLogger.warn(message);
                    if (connectionAttempt <= 0) {
                        break;
                    }
                    login(true);
                }
            }

            if (!goodConnection) {
                String message= "Failed to obtain a valid connection to talk to the vCenter, please try again.";
                tLogger.warn(message);
                throw new VirtualMachineManager.ConnectionError("Connection error: " + message, null);
            }

            String vInfo = connection != null ? connection.toString() : "null";

            assert(connection != null && connection.isValid()) : "The VcConnection should be valid. " + vInfo;
            // Each successful call must be matched by exactly one closeConnection, usually in a
            // finally block, to bring useCount back down.
            connection.useCount.incrementAndGet();
            tLogger.debug("VcConnection: useConnection returns " + connection.toString());
        }

        return connection;
    }

    protected void closeConnection(VcConnection conn) {
        // Null is ignored.
        if(conn != null) {
            conn.useCount.decrementAndGet();
            tLogger.debug4("Finish using vCenter connection: " + conn.toString());
        }
    }

    @VisibleForTesting
    protected VcConnection useConnectionWithoutLogin() {
        VcConnection connection = null;
        synchronized (connectionListLock) {
            // No validity check and no login here; on an empty list getFirst throws
            // NoSuchElementException.
            connection = connectionList.getFirst();
            connection.useCount.incrementAndGet();
            tLogger.debug("VcConnection: useConnection returns " + connection.toString());
        }
        return connection;
    }

    public static class CachedVirtualMachineInfo {
        VirtualMachine vm;
        ManagedEntity vmManagedEntity;
    }

    /**
     * @return Snapshot of the current list of {@link VirtualMachine} objects stored
     *         in the cache, or {@code null} if the cache is not yet ready. This
     *         will contain only {@link VirtualMachine} objects that exist (and
     *         have a {@link ManagedEntity} counter-part).
     */
    public Collection<CachedVirtualMachineInfo> getCachedVirtualMachineInfoList(VcConnection connectionInUse) {
        // A null return means the cache is not ready. This is distinct from an empty list, which
        // means no VM matched.
        if (!isReady()) {
            return null;
        }

        Collection<VirtualMachine> vms = vmManager.allVirtualMachines();
        ArrayList<CachedVirtualMachineInfo> cachedVms = new ArrayList<>();

        for (VirtualMachine vm : vms) {
            CachedVirtualMachineInfo info = new CachedVirtualMachineInfo();
            info.vm = vm;
            // A VM whose lookup fails or returns null is dropped silently, so the result can be
            // shorter than allVirtualMachines.
            try {
                com.vmware.vim25.mo.VirtualMachine moVm = connectionInUse.getVm(vm.uuid());
                if (moVm != null) {
                    info.vmManagedEntity = moVm;
                    cachedVms.add(info);
                }
            } catch (RuntimeFault fault) {
            } catch (RemoteException e) {
            }
        }
        return cachedVms;
    }

    public com.vmware.vim25.mo.VirtualMachine searchVmByName(ServiceInstance service, String vmName) throws Exception {
        Folder root = service.getRootFolder();
        InventoryNavigator navigator = new InventoryNavigator(root);

        com.vmware.vim25.mo.VirtualMachine vm = (com.vmware.vim25.mo.VirtualMachine) navigator.searchManagedEntity("VirtualMachine", vmName);
        if (vm != null) {
            return vm;
        } else {
            tLogger.debug("searchVmByName:cannot find vm, returning nothing");
            return null;
        }
    }

    public List<String> getCustomizationSpecNames() {
        // Returns the field itself, not a copy, so callers see later changes and their own changes
        // reach this cache.
        return customizedSpecs;
    }

    public Throwable[] cutomizeClones(String specName, String[] vmIds) throws Exception {
        tLogger.debug("cutomize with spec:" + specName + ", for vms:" + Util.printableString(vmIds, 16));
        VcConnection conn = useConnection();
        try {
            ServiceInstance service = conn.getServiceInstance();
            CustomizationSpecManager cm = service.getCustomizationSpecManager();

            CustomizationSpecItem item = cm.getCustomizationSpec(specName);
            CustomizationSpec spec = item.getSpec();

            int batchSize = Constants.getAsInt("pelvemex.workflow.vm.customization.batch");

            // errors runs parallel to vmIds; a null entry means no error was recorded for that VM.
            Throwable[] errors = new Throwable[vmIds.length];

            int startIndex = 0;
            // With 5 ids and a batch size of 2, the passes cover indexes 0-1, 2-3 and 4. The batch
            // size must be at least 1, or startIndex never advances.
            int batch = Math.min(batchSize, vmIds.length);
            int taskCount = 0;
            // do/while, so an empty vmIds still makes one pass with zero-length arrays and then
            // returns an empty errors array.
            do {
                // reset task counter
                taskCount = 0;
                Task[] tasks = new Task[batch];
                tLogger.debug("startIndex: " + startIndex + " , batch: " + batch + ", vmIds.length: " + vmIds.length);
                for (int i = startIndex; i < batch + startIndex; i++) {
                    try {
                        try {
                            com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
                            if (vm == null) {
                                errors[i] = new Exception("vm with uuid:" + vmIds[i] + " not found");
                                // taskCount advances for failures too, so tasks[k] always belongs
                                // to vmIds[startIndex + k]. A failed VM leaves a null slot that
                                // waitTasks skips, so the error set here is kept.
                                taskCount++;
                            } else {
                                Task task = vm.customizeVM_Task(spec);
                                tasks[taskCount] = task;
                                taskCount++;
                            }
                        } catch (Throwable tx) {
                            tLogger.debug("error creating customization task for uuid:" + vmIds[i] + ":" + Log.backtrace(tx));
                            errors[i] = tx;
                            taskCount++;
                        }
                    } catch (Throwable e) {
                        taskCount++;
                        throw e;
                    }
                }
                tLogger.debug("wating for tasks...");
                Object[] res = waitTasks(tasks, Constants.getVcenterCustomizeTimeoutInMs());
                // res is indexed from 0 within the batch; errorCount maps it back to the position
                // in vmIds. Only Throwable results overwrite errors, so VMs that were customized
                // keep a null entry.
                int errorCount = startIndex;
                for (int i = 0; i < batch; i++) {
                    if (Throwable.class.isInstance(res[i])) {
                        errors[errorCount] = (Throwable) res[i];
                    }
                    errorCount++;
                }

                // bump startIndex
                startIndex += batch;
                batch = Math.min(batchSize, vmIds.length - startIndex);

            } while (startIndex <= vmIds.length - 1);

            return errors;
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Polls every non-null task every 3 seconds until each has an outcome or the deadline passes.
     * res[i] ends as the task result on success, a MethodFault or Exception on failure or timeout,
     * and stays null for a null slot. The deadline is checked only at the top of a pass, so the
     * wait can overrun by up to one pass plus the 3 second sleep.
     */
    Object[] waitTasks(Task[] tasks, long timeout) {
        Object[] res = new Object[tasks.length];
        int waitCount = 0;
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i] != null) {
                waitCount++;
            }
        }

        int count = 0;
        tLogger.debug("waiting task size:" + waitCount);
        // In case something unexpected happen where task never finishes,
        // timeout is used to exit the method.
        long deadline = System.currentTimeMillis() + timeout;
        // A successful task may return a null result, so res[i] == null alone cannot mark a task
        // as pending; okSet records those successes so they are neither polled again nor counted
        // twice.
        Set<Integer> okSet = new HashSet<Integer>();
        while (count < waitCount) {
            if (System.currentTimeMillis() > deadline) {
                tLogger.error("timeout waiting for all tasks to finish. Timeout: " + timeout);
                for (int i = 0; i < tasks.length; i++) {
                    if (tasks[i] != null && (res[i] == null)) {
                        res[i] = new Exception("Timeout waiting for respond from vCenter. Timeout value is " + timeout);
                    }
                }
                break;
            }
            for (int i = 0; i < tasks.length; i++) {
                if (tasks[i] == null) {
                    continue;
                }
                if (res[i] == null && !okSet.contains(i)) {
                    try {
                        Task task = tasks[i];
                        boolean gotConnectionError = false;
                        // Verify the task is still in a good connection.
                        if (tasks[i].getServerConnection() != null) {
                            tLogger.debug("getServerConnection() hashCode: " + task.getServerConnection().hashCode());
                            if (task.getServerConnection().getServiceInstance() != null) {
                                tLogger.debug("getServiceInstance() hashCode: " + task.getServerConnection().getServiceInstance().hashCode());
                                if (task.getServerConnection().getServiceInstance().getPropertyCollector() == null) {
                                    gotConnectionError = true;
                                    tLogger.debug("getPropertyCollector() is null");
                                }
                            } else {
                                gotConnectionError = true;
                                tLogger.debug("getServiceInstance() is null");
                            }
                        } else {
                            gotConnectionError = true;
                            tLogger.debug("serverConnection() is null");
                        }

                        if (gotConnectionError) {
                            tLogger.info("Verified the task serviceConnection is bad. The operation will failed.");
                            res[i] = new Exception("Unexpected error, service connection is invalid.");
                            count++;
                        } else {
                            tLogger.debug("Retreiving task info for task: " + task.toString());
                            TaskInfo info = null;
                            try {
                                info = task.getTaskInfo();
                            } catch (RemoteException e) {
                                tLogger.debug("error localized message:" + e.getLocalizedMessage() + ", message:" + e.getMessage() + ", error: "
                                        + e.toString());
                                res[i] = e;
                                count++;
                            }
                            // the info is still not there yet, continue
                            if (info != null) {
                                // Queued or running states set nothing here, so the task is polled
                                // again on the next pass.
                                TaskInfoState state = info.getState();
                                tLogger.debug("state for task " + i + ":" + state);
                                if (state == TaskInfoState.error) {
                                    MethodFault fault = info.getError().getFault();
                                    if (fault != null) {
                                        tLogger.debug("error localized message:" + fault.getLocalizedMessage() + ", message:" + fault.getMessage());
                                        res[i] = fault;
                                        count++;
                                    } else {
                                        res[i] = new Exception(info.getError().toString());
                                        count++;
                                    }
                                }
                                if (state == TaskInfoState.success) {
                                    Object result = info.getResult();
                                    res[i] = result;
                                    okSet.add(i);
                                    count++;
                                }
                            }
                        }
                    } catch (Exception e) {
                        tLogger.debug("error getting task info for task " + i + ":" + Log.backtrace(e));
                        res[i] = e;
                        count++;
                    }
                }
            }

            // An interrupt is swallowed and polling goes on; only completion of every task or the
            // deadline ends the loop.
            try {
                Thread.sleep(3 * 1000);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        return res;
    }

    /**
     * Returns null when vm or its snapshot info is null, or when the tree cannot be read.
     * Otherwise returns a possibly empty list, and collection stops once the list size reaches
     * deleteUnusedSnapshotNum.
     */
    private List<VirtualMachineSnapshot> searchUnusedSnapshots(com.vmware.vim25.mo.VirtualMachine vm) throws ParseException {
        if (vm == null) {
            tLogger.debug("Unable to search unused snapshots of the vm, the vm is null.");
            return null;
        } else {
            int deleteUnusedSnapshotNum = Constants.getAsInt("pelvemex.vcentercache.deleteunusedsnapshot.num", 1);
            // 10 minutes
            long deleteUnusedSnapshotThreshold = Constants.getAsLong("pelvemex.vcentercache.deleteunusedsnapshot.threshold.ms", 10 * 60 * 1000);
            String morVal = (vm.getMOR() == null ? "[NULL MOR]" : vm.getMOR().val);
            String vmName = (vm.getName() == null ? "[NULL VM Name]" : vm.getName());
            String vmDebugInfo = "{'mor': " + morVal + ", 'name': " + vmName + "}";

            if (vm.getSnapshot() == null) {
                tLogger.debug("No unused snapshots found for the " + vmDebugInfo);
                return null;
            }

            List<VirtualMachineSnapshot> unusedSnapshots = new ArrayList<VirtualMachineSnapshot>();
            VirtualMachineSnapshotInfo info = vm.getSnapshot();
            if (info != null) {
                Stack<VirtualMachineSnapshotTree> stack = new Stack<VirtualMachineSnapshotTree>();
                try {
                    VirtualMachineSnapshotTree[] trees = info.getRootSnapshotList();
                    if (trees != null) {
                        for (VirtualMachineSnapshotTree tree : trees) {
                            if (tree != null) {
                                stack.push(tree);
                            }
                        }
                    }
                } catch (Exception e) {
                    tLogger.debug("Failed to get a root snapshot list from the VM snapshot info, reason: " + Log.backtrace(e));
                    return null;
                }

                // Depth-first walk over the whole snapshot tree. Results follow stack order, not
                // creation time.
                while (!stack.isEmpty()) {
                    VirtualMachineSnapshotTree tree = stack.pop();
                    try {
                        String unusedSnapshotName = tree.getName();
                        Matcher matcher = pattern.matcher(unusedSnapshotName);
                        if (matcher.matches()) {
                            long snapshotCreationTimeMs = Long.parseLong(StringUtils.substringAfter(unusedSnapshotName, "pelvemex-snapshot-"));
                            // With the default threshold of 600000 ms, a snapshot whose name
                            // carries time T counts as unused once the clock passes T + 600000.
                            if (System.currentTimeMillis() - snapshotCreationTimeMs > deleteUnusedSnapshotThreshold) {
                                tLogger.debug("Found unused snapshot " + unusedSnapshotName);
                                unusedSnapshots.add(new VirtualMachineSnapshot(vm.getServerConnection(), tree.getSnapshot()));
                            }

                            // stop once the configured number of unused snapshots is found
                            if (unusedSnapshots.size() == deleteUnusedSnapshotNum) {
                                return unusedSnapshots;
                            }
                        }

                        VirtualMachineSnapshotTree[] childSnapshotList = tree.getChildSnapshotList();
                        if (childSnapshotList != null) {
                            for (VirtualMachineSnapshotTree snapshotTree : childSnapshotList) {
                                if (snapshotTree != null) {
                                    stack.push(snapshotTree);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure aborts the walk and returns null rather than the partial
                        // list. This includes a digit string too long for a long.
                        tLogger.debug("Failed to get a child snapshot list from the VM snapshot tree, reason: " + Log.backtrace(e));
                        return null;
                    }
                }
            }
            return unusedSnapshots;
        }
    }
}
