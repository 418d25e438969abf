package com.pelvemex.util.vmware;
import com.google.gson.Gson;
import com.pelvemex.job.syncvm.SyncVmFileLevelRestoreFileNotFound;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.Util;
import com.pelvemex.vm.CloneResult;
import com.vmware.vim25.Description;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Task;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class VCenterCacheInstance {

    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");

    static final String PELVEMEX_DELETE_FLR_DISK_KEY = "pelvemex.delete.flr.disks".intern();

    private PerformanceTimer importCloneTimer = new PerformanceTimer("import_clones");
    private PerformanceTimer reconfigureCloneTimer = new PerformanceTimer("reconfigure_clones");

    private enum ReconfigTaskType {
        RESET_UUIDS, ADD_DISKS, DELETE_DISKS
    }

    /**
     * A controller plus the next unit number and key to use on it. toString renders it as JSON for
     * debug logging.
     */
    class DiskControllerInfo {
        VirtualDevice controller;
        int nextKey;
        int nextUnitNumber;

        public DiskControllerInfo(VirtualDevice controller, int nextKey, int nextUnitNumber) {
            this.controller = controller;
            this.nextKey = nextKey;
            this.nextUnitNumber = nextUnitNumber;
        }

        public VirtualDevice getController() {
            return controller;
        }

        public int getNextUnitNumber() {
            return nextUnitNumber;
        }

        public int getNextKey() {
            return nextKey;
        }

        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Applies one kind of reconfigure to a batch of clones. Every array here is indexed by clone
     * position, so entry i of tasks, errors, resultIds and resultMors all refer to cloneNames[i].
     * All tasks are started first and then waited on together.
     */
    private class ReconfigureVmTask {
        ReconfigTaskType type;
        VcConnection conn;
        Task[] tasks;
        String[] resultIds;
        String[] resultMors;
        Throwable[] errors;

        String[] cloneNames;
        com.vmware.vim25.mo.VirtualMachine[] importedMachines;
        List<String> vmdkFiles = new ArrayList<String>();

        public ReconfigureVmTask(ReconfigTaskType type, VcConnection conn, String[] cloneNames,
            com.vmware.vim25.mo.VirtualMachine[] importedMachines, Throwable[] errors) {
            this(type, conn, cloneNames, importedMachines, new ArrayList<String>(), errors);
        }

        public ReconfigureVmTask(ReconfigTaskType type, VcConnection conn, String[] cloneNames,
            com.vmware.vim25.mo.VirtualMachine[] importedMachines, List<String> vmdkFiles, Throwable[] errors) {
            this.type = type;
            this.conn = conn;
            this.cloneNames = cloneNames;
            this.importedMachines = importedMachines;
            // The result arrays are sized from cloneNames, so importedMachines and errors must be
            // at least that long.
            this.resultIds = new String[cloneNames.length];
            this.resultMors = new String[cloneNames.length];
            this.errors = errors;
            this.tasks = new Task[cloneNames.length];
            this.vmdkFiles = vmdkFiles;
            // Work on a copy so per-VM failures recorded here never write into the caller's array.
            // getResult hands back this copy.
            this.errors = new Throwable[errors.length];
            System.arraycopy(errors, 0, this.errors, 0, errors.length);
            assert (this.vmdkFiles != null) : "vmdkFiles is invalid.";
            assert (this.importedMachines != null) : "importedMachines is invalid.";
        }

        private int numVirtualMachines() {
            return cloneNames.length;
        }

        public CloneResult getResult() {
            return new CloneResult(resultIds, resultMors, errors);
        }

        // Reconfig the cloned machine to let the host generates it's own UUID
        private VirtualMachineConfigSpec createResetUuidConfigSpec(int index) {
            VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();

            // 1. Put the option
            OptionValue option = new OptionValue();
            OptionValue[] extraConfigs = { option };
            option.setKey("uuid.action");
            option.setValue("create");
            spec.setExtraConfig(extraConfigs);

            // 2. Reset instanceUUID
            spec.setInstanceUuid("");

            return spec;
        }

        private void createUuidResetReconfigTask(int i) {
            // Only reconfigure VMs that were imported
            if (importedMachines[i] != null) {
                try {
                    VirtualMachineConfigSpec spec = createResetUuidConfigSpec(i);
                    Log.log(Log.Message.VSPHERE_RECONFIG_VM_TASK, "biosUuid", spec.getUuid(), "instanceUuid",
                        spec.getInstanceUuid(), cloneNames[i]);
                    tasks[i] = importedMachines[i].reconfigVM_Task(spec);
                } catch (RemoteException tx) {
                    Log.log(Log.Message.VSPHERE_RECONFIG_VM_FAIL, cloneNames[i], tx.toString());
                    errors[i] = tx;
                }
            } else {
                // A null task keeps the slot aligned with cloneNames. That VM is skipped, and no
                // error is recorded for it unless one was passed in.
                tasks[i] = null;
            }
        }

        private void createAddDiskConfigTask(int i) {
            // Only reconfigure VMs that were imported
            if (importedMachines[i] != null) {
                try {
                    tasks[i] = importedMachines[i].reconfigVM_Task(createAddDiskConfigSpec(i));
                } catch (RemoteException tx) {
                    Log.log(Log.Message.VSPHERE_RECONFIG_VM_FAIL, cloneNames[i], tx.toString());
                    errors[i] = tx;
                }
            } else {
                tasks[i] = null;
            }
        }

        private VirtualMachineConfigSpec createAddDiskConfigSpec(int index) throws RemoteException {
            assert (CollectionUtils.isNotEmpty(vmdkFiles)) : "vmdkFiles is invalid.";

            tLogger.debug("vmdkFiles: " + vmdkFiles);

            com.vmware.vim25.mo.VirtualMachine vm = importedMachines[index];
            assert (vm != null) : "vm is invalid";
            tLogger.debug("vm: " + vm.getName() + ", " + vm.getMOR());

            Datastore[] datastores = null;
            try {
                datastores = vm.getDatastores();
            } catch (Exception ex) {
                tLogger.debug(Log.backtrace(ex));
            }
            // Operation only support VM on a single datastore.
            if (datastores == null || datastores.length != 1) {
                throw new RemoteException("Operation does not support VM on multiple datastores.");
            }
            Datastore datastore = datastores[0];
            tLogger.debug("datastore: " + datastore);

            String relativeMountDir = null;
            // The cache is keyed by the datastore MOR value. Its relative mount directory is used
            // to normalize each vmdk path.
            DatastoreCacheObj dsCacheObj = getDatastoreToCacheObjMapValue(datastore.getMOR().getVal());
            if (dsCacheObj != null) {
                relativeMountDir = dsCacheObj.getRelativeMountDirectory();
            } else {
                throw new RemoteException("Internal error: Operation find to find datastore object in cache.");
            }
            tLogger.debug("relativeMountDir: " + relativeMountDir);

            Map<Integer, DiskControllerUsageTracker> scsiControllerMap = buildAvailableControllerMap(vm);
            // All free slots are checked up front, so a spec is built for every disk or not at
            // all. This avoids adding only some of the disks.
            if (totalFreeSlots(scsiControllerMap) < vmdkFiles.size()) {
                throw new RemoteException("Existing disk controller(s) does not have sufficient free slot to add the "
                    + "number of new disks(" + vmdkFiles.size() + ").");
            }

            List<VirtualDeviceConfigSpec> deviceChangeSpecs = new ArrayList<VirtualDeviceConfigSpec>();
            for (String vmdkFile : vmdkFiles) {
                tLogger.debug("vmdk: " + vmdkFile);
                String normalizedVmdkFile = FileUtil.normalizeFileForSubmount(vmdkFile, relativeMountDir);
                tLogger.debug("normalizedVmdkFile: " + normalizedVmdkFile);

                // Get the next available disk controller info.
                DiskControllerInfo controllerInfo = getNextAvailableDiskControllerInfo(scsiControllerMap);
                if (controllerInfo == null) {
                    throw new RemoteException("Failed to find slot to add the new disks(" + vmdkFiles.size() + ")");
                }
                tLogger.debug(controllerInfo);

                int diskControllerKey = controllerInfo.getController().getKey();
                int diskUnitNumber = controllerInfo.getNextUnitNumber();

                VirtualDeviceConfigSpec deviceChangeSpec = new VirtualDeviceConfigSpec();
                deviceChangeSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

                Description description = new Description();
                description.setLabel("Disk added by Pelvemex.");
                description.setSummary("Disk added by Pelvemex via SyncVM File-Level Restore.");

                VirtualDiskFlatVer2BackingInfo fileBackingInfo = new VirtualDiskFlatVer2BackingInfo();
                fileBackingInfo.setDatastore(datastore.getMOR());
                // vSphere datastore path form, e.g. "[ds1] vm/disk.vmdk".
                String destFile = "[" + datastore.getName() + "] " + normalizedVmdkFile;
                tLogger.debug("destFile: " + destFile);
                fileBackingInfo.setFileName(destFile);
                // Independent non-persistent: the disk is not part of snapshots, and guest writes
                // are discarded at power off.
                fileBackingInfo.setDiskMode("independent_nonpersistent");

                com.vmware.vim25.VirtualDisk vdisk = new com.vmware.vim25.VirtualDisk();
                vdisk.setDeviceInfo(description);
                vdisk.setBacking(fileBackingInfo);
                // A negative key is a placeholder for a new device; vCenter assigns the real key.
                vdisk.setKey(-1);
                vdisk.setControllerKey(diskControllerKey);
                vdisk.setUnitNumber(diskUnitNumber);
                tLogger.debug("Key: " + vdisk.getKey() + ", controllerKey: " + vdisk.getControllerKey()
                    + ", unitNumber: " + vdisk.getUnitNumber());

                VirtualDeviceConnectInfo connectInfo = new VirtualDeviceConnectInfo();
                connectInfo.setAllowGuestControl(true);
                connectInfo.setConnected(true);
                connectInfo.setStartConnected(true);

                vdisk.setConnectable(connectInfo);
                deviceChangeSpec.setDevice(vdisk);
                deviceChangeSpecs.add(deviceChangeSpec);

                // Update the controller info.
                updateAvailableDiskControllerInfo(scsiControllerMap, controllerInfo);
            }

            VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
            spec.setDeviceChange(deviceChangeSpecs.toArray(new VirtualDeviceConfigSpec[deviceChangeSpecs.size()]));
            return spec;
        }

        private void createDeleteDiskConfigTask(int i) {
            // Only reconfigure VMs that were imported
            if (importedMachines[i] != null) {
                try {
                    tasks[i] = importedMachines[i].reconfigVM_Task(createDeleteDiskConfigSpec(i));
                } catch (Throwable tx) {
                    Log.log(Log.Message.VSPHERE_RECONFIG_VM_FAIL, cloneNames[i], tx.toString());
                    errors[i] = tx;
                }
            } else {
                tasks[i] = null;
            }
        }

        private VirtualMachineConfigSpec createDeleteDiskConfigSpec(int index) throws RemoteException,
            SyncVmFileLevelRestoreFileNotFound {
            assert (CollectionUtils.isNotEmpty(vmdkFiles)) : "vmdkFiles is invalid.";

            tLogger.debug("vmdkFiles: " + vmdkFiles);

            com.vmware.vim25.mo.VirtualMachine vm = importedMachines[index];
            assert (vm != null) : "vm is invalid";
            tLogger.debug("vm: " + vm.getName() + ", " + vm.getMOR());

            List<VirtualDeviceConfigSpec> deviceChangeSpecs = new ArrayList<VirtualDeviceConfigSpec>();
            for (String vmdkFile : vmdkFiles) {
                tLogger.debug("deleting vmdk: " + vmdkFile);
                VirtualDevice vdisk = findVirtualDiskDevice(vm, vmdkFile);
                // One disk that cannot be found fails the whole spec for this VM, so no disk is
                // removed from it.
                if (vdisk == null) {
                    throw new SyncVmFileLevelRestoreFileNotFound("Failed to find virtual disk for '"
                        + vmdkFile + "'");
                }

                VirtualDeviceConfigSpec deviceChangeSpec = new VirtualDeviceConfigSpec();

                deviceChangeSpec.setDevice(vdisk);
                deviceChangeSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
                // destroy deletes the backing file from the datastore, not just the device from
                // the VM.
                deviceChangeSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.destroy);
                deviceChangeSpecs.add(deviceChangeSpec);
            }

            VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
            spec.setDeviceChange(deviceChangeSpecs.toArray(new VirtualDeviceConfigSpec[deviceChangeSpecs.size()]));

            // Records the deletion time on the VM under PELVEMEX_DELETE_FLR_DISK_KEY, in the same
            // reconfigure as the disk removal.
            String valueString = getDateString(Calendar.getInstance().getTime());
            OptionValue option = new OptionValue();
            OptionValue[] extraConfigs = { option };
            option.setKey(PELVEMEX_DELETE_FLR_DISK_KEY);
            option.setValue(valueString);
            spec.setExtraConfig(extraConfigs);

            return spec;
        }

        private void reconfigureTasks() {
            // Create the right reconfigure task for each of the
            // machines
            for (int i = 0; i < numVirtualMachines(); i++) {
                if (ReconfigTaskType.RESET_UUIDS == type) {
                    createUuidResetReconfigTask(i);
                } else if (ReconfigTaskType.ADD_DISKS == type) {
                    createAddDiskConfigTask(i);
                } else if (ReconfigTaskType.DELETE_DISKS == type) {
                    createDeleteDiskConfigTask(i);
                } else {
                    // Only reached if a new ReconfigTaskType value is added without a branch here.
                    throw new IllegalArgumentException("Unsupported type: " + type);
                }
            }

            // Wait for the task
            Object[] res = waitTasks(tasks, Constants.getVcenterReconfigureVmTimeoutInMs());

            String uuid;
            for (int i = 0; i < numVirtualMachines(); i++) {
                tLogger.debug("Waiting for reconfigure tasks..." + conn.toString() + ", " + "this: " + this);
                // A VM whose task could not be created keeps its original error.
                if (errors[i] == null) {

                    if (Throwable.class.isInstance(res[i])) {
                        errors[i] = (Throwable) res[i];
                        Log.log(Log.Message.VSPHERE_RECONFIG_VM_FAIL, cloneNames[i], errors[i].toString());
                    } else if (ReconfigTaskType.RESET_UUIDS == type) {
                        VirtualMachineConfigInfo config = importedMachines[i].getConfig();
                        uuid = null;
                        // If the vcenter returns an invalid vm uuid wait for few seconds to see if it was a
                        // transient issue
                        for (int retry = 0; retry < 5; retry++) {
                            if (config != null && Util.isValidUUID((uuid = config.getInstanceUuid()))) {
                                resultIds[i] = uuid;
                                resultMors[i] = importedMachines[i].getMOR().getVal();
                                Log.log(Log.Message.VSPHERE_RECONFIG_VM_SUCCESS, cloneNames[i], uuid, importedMachines[i]
                                    .getMOR().getVal());
                                break;
                            }
                            tLogger.debug("VM '" + cloneNames[i] + "' MOR " + importedMachines[i].getMOR().getVal()
                                + " has invalid UUID '" + uuid + "', waiting 2 seconds.");
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ex) {
                                // Interruption only shortens the wait before the next check.
                            }
                            config = importedMachines[i].getConfig();
                        }

                        if (!Util.isValidUUID(uuid)) {
                            errors[i] = new Exception("vcenter returned invalid instanceUUID:[" + uuid + "] for MOR "
                                + importedMachines[i].getMOR().getVal());
                            Log.log(Log.Message.VSPHERE_RECONFIG_VM_FAIL, cloneNames[i], errors[i].toString());
                        }
                    }
                }
            }
        }
    }

    // Imports clones of a base VM and registers them, returning their UUIDs and MORs.
    public CloneResult importClones(String baseVmId, String configFileName, String[] cloneNames, String[] vmIds,
        CloneDestParam destParam, boolean isTemplate, boolean retry, boolean forSyncVm) throws Exception {
        tLogger.debug("importing " + cloneNames.length + " clones from base VM:" + baseVmId + ", config:"
            + configFileName + ", names:" + Util.printableString(cloneNames, 16));

        importCloneTimer.start();
        VcConnection conn = useConnection();
        ImportTask task = new ImportTask(conn, baseVmId, configFileName, cloneNames, vmIds, destParam, isTemplate,
            retry);
        // The inner finally stops the timer whether or not the import fails. The outer finally
        // always closes the connection, including when result processing throws.
        try {
            try {
                task.readBaseVmInformation();

                task.importTasks(conn);

                // Convert templates to VMs, unless this is for SyncVM.
                if (!forSyncVm && task.cloneDest.template) {
                    task.markAsVms();
                }
            } finally {
                importCloneTimer.stop();
                tLogger.debug(importCloneTimer.toString());
            }

            CloneResult result = null;
            tLogger.debug("processing import result");
            Throwable[] errors = task.getErrors();
            com.vmware.vim25.mo.VirtualMachine[] vms = task.getImportedMachines();
            String[] vmMors = new String[vms.length];
            // index keeps vms aligned with cloneNames, vmIds and errors, so getImportedMachines
            // must return them in clone order.
            int index = 0;
            // Record the UUID and MOR of each registered VM, or an error for those that failed.
            for (com.vmware.vim25.mo.VirtualMachine vm : vms) {
                if (vm != null) {
                    String uuid = vm.getConfig().getInstanceUuid();
                    // Same wait as for reconfigure: up to 5 checks, 2 s apart.
                    for (int uuidRetry = 0; uuidRetry < 5; uuidRetry++) {
                        if (Util.isValidUUID(uuid)) {
                            // vmIds is the caller's array. It is filled in place and also returned
                            // in the result.
                            vmIds[index] = uuid;
                            vmMors[index] = vm.getMOR().getVal();
                            break;
                        }
                        tLogger.debug("VM '" + cloneNames[index] + "' MOR " + vm.getMOR().getVal()
                            + " has invalid UUID '" + uuid + "', waiting 2 seconds.");
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            // Interruption only shortens the wait before the next check.
                        }
                        uuid = vm.getConfig().getInstanceUuid();
                    }
                    if (!Util.isValidUUID(uuid)) {
                        errors[index] = new Exception("vcenter returned invalid instanceUUID:[" + uuid + "] for MOR "
                            + vmMors[index]);
                        Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL, cloneNames[index], errors[index].toString());
                    } else {
                        tLogger.debug("VM: '" + cloneNames[index] + "' MOR: " + vm.getMOR().getVal());
                    }
                } else {
                    // Keep any error from the import itself rather than the generic one.
                    if (errors[index] == null) {
                        errors[index] = new Exception("vcenter returned null vm object");
                    }
                    Log.log(Log.Message.VSPHERE_REGISTER_VM_FAIL, cloneNames[index], errors[index].toString());
                }
                index++;
            }
            tLogger.debug("vmIds: " + Arrays.toString(vmIds) + ", vmMors: " + Arrays.toString(vmMors));
            result = new CloneResult(vmIds, vmMors, errors);
            return result;

        } finally {
            closeConnection(conn);
        }
    }

    // Resets the UUIDs of a given set of clones.
    public CloneResult reconfigureClones(String[] cloneNames, String[] vmIds) throws Exception {
        tLogger.debug("Reconfigure clone " + cloneNames.length + ", names: " + Util.printableString(cloneNames, 16));

        com.vmware.vim25.mo.VirtualMachine[] importedMachines = new com.vmware.vim25.mo.VirtualMachine[cloneNames.length];
        Throwable[] errors = new Throwable[cloneNames.length];
        VcConnection conn = useConnection();
        try {
            // Blank IDs leave importedMachines[i] null. That clone gets no reconfigure task, and
            // no error is recorded for it.
            for (int i = 0; i < vmIds.length; i++) {
                if (!StringUtils.isBlank(vmIds[i])) {
                    com.vmware.vim25.mo.VirtualMachine vm = conn.getVm(vmIds[i]);
                    // If the connection does not return the VM, the ID is used directly as a
                    // VirtualMachine MOR value.
                    if (vm == null) {
                        ManagedObjectReference mor = new ManagedObjectReference();
                        mor.setVal(vmIds[i]);
                        mor.setType("VirtualMachine");
                        vm = new com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(),
                            mor);
                    }
                    importedMachines[i] = vm;
                }
            }

            ReconfigureVmTask configureVmTask = new ReconfigureVmTask(ReconfigTaskType.RESET_UUIDS, conn, cloneNames,
                importedMachines, errors);
            try {
                reconfigureCloneTimer.start();
                configureVmTask.reconfigureTasks();
                return configureVmTask.getResult();
            } finally {
                reconfigureCloneTimer.stop();
                tLogger.debug(reconfigureCloneTimer.toString());
            }
        } finally {
            closeConnection(conn);
        }
    }
}
