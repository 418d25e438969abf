package com.pelvemex.util.vmware;

import com.google.gson.Gson;
import com.pelvemex.sm.common.util.FileUtil;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.VirtualMachineOperationConfigException;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.vmware.vim25.InvalidPowerState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.Task;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang.StringUtils;

public class VCenterCacheInstance {

    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");

    /**
     * Serves both as the highest unit number tried (0 to 15 inclusive) and as the number of keys a
     * controller may hold before it counts as full.
     */
    private static final int MAX_MUNIT_VALUE = 15;

    private static final int RESERVED_UNIT_NUMBER = 7;

    private PerformanceTimer reconfigureAddDisksTimer = new PerformanceTimer("reconfigure_add_disks");

    public static String TYPE_DATASTORE = "Datastore".intern();
    public static String TYPE_VM = "VirtualMachine".intern();

    /**
     * Guards connectionList; getVcConnectionCount reads its size under this lock.
     */
    private final Object connectionListLock = new Object();
    private Deque<VcConnection> connectionList = new LinkedList<>();

    public void poweredOnVm(String vmMor) throws VirtualMachineOperationException {
        tLogger.debug("Powering on: " + vmMor);

        VcConnection conn = null;
        // The connection is taken outside the main try, so closeConnection in finally runs only
        // for a connection that was actually obtained.
        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            throw new VirtualMachineOperationException(
                    "Failed to obtain a vCenter connection. Reason: " + error.getLocalizedMessage(), error);
        }

        try {
            Task[] tasks = new Task[1];

            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setVal(vmMor);
            mor.setType(TYPE_VM);

            com.vmware.vim25.mo.VirtualMachine vm = new com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(), mor);

            if (vm != null) {
                tLogger.debug(vm.getMOR().getVal());
            }

            tasks[0] = vm.powerOnVM_Task(null);

            String taskMor = tasks[0].getMOR().getVal();
            tLogger.debug("Power on vm requested " + vmMor + ", task: " + taskMor);

            Object[] res = waitTasks(tasks, Constants.getVcenterCustomizeTimeoutInMs());
            // waitTasks yields one entry per task; a Throwable entry means that task failed.
            if (res[0] != null && res[0] instanceof Throwable) {
                throw new VirtualMachineOperationException((Throwable) res[0]);
            }
        } catch (VirtualMachineOperationException ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw ex;
        } catch (Exception ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineOperationException("Powered on VM failed.", ex);
        } finally {
            closeConnection(conn);
        }
        tLogger.debug("Powered on: " + vmMor);
    }

    public void poweredOffVm(String vmMor) throws VirtualMachineOperationException {
        tLogger.debug("Powering off: " + vmMor);

        VcConnection conn = null;
        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            throw new VirtualMachineOperationException(
                    "Failed to obtain a vCenter connection. Reason: " + error.getLocalizedMessage(), error);
        }

        try {
            Task[] tasks = new Task[1];

            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setVal(vmMor);
            mor.setType(TYPE_VM);

            com.vmware.vim25.mo.VirtualMachine vm = new com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(), mor);

            if (vm != null) {
                tLogger.debug(vm.getMOR().getVal());
            }

            tasks[0] = vm.powerOffVM_Task();

            String taskMor = tasks[0].getMOR().getVal();
            tLogger.debug("Power off vm requested " + vmMor + ", task: " + taskMor);

            Object[] res = waitTasks(tasks, Constants.getVcenterCustomizeTimeoutInMs());
            if (res[0] != null && res[0] instanceof Throwable) {
                // InvalidPowerState is tolerated so a VM that is already off counts as powered
                // off; power-on has no such exception.
                if (!(res[0] instanceof InvalidPowerState)) {
                    throw new VirtualMachineOperationException((Throwable) res[0]);
                }
            }
        } catch (VirtualMachineOperationException ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw ex;
        } catch (Exception ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineOperationException("Powered off VM failed.", ex);
        } finally {
            closeConnection(conn);
        }

        tLogger.debug("Powered off: " + vmMor);
    }

    public void removeVmFromInventory(String vmMor) throws VirtualMachineOperationException {
        tLogger.debug("Removing vm from inventory: " + vmMor);

        VcConnection conn = null;
        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            throw new VirtualMachineOperationException(
                    "Failed to obtain a vCenter connection. Reason: " + error.getLocalizedMessage(), error);
        }

        try {
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setVal(vmMor);
            mor.setType(TYPE_VM);

            com.vmware.vim25.mo.VirtualMachine vm = new com.vmware.vim25.mo.VirtualMachine(conn.getServiceInstance().getServerConnection(), mor);

            if (vm != null) {
                tLogger.debug(vm.getMOR().getVal());
            }

            vm.unregisterVM();
        } catch (InvalidPowerState ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineOperationException("Remove from inventory VM failed.", ex);
        } catch (RuntimeFault ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineOperationException("Remove from inventory VM failed.", ex);
        } catch (RemoteException ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineOperationException("Remove from inventory VM failed.", ex);
        } catch (Exception ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.error(ex.toString());
            throw new VirtualMachineOperationException("Remove from inventory VM failed.", ex);
        } finally {
            closeConnection(conn);
        }
        tLogger.debug("Removed vm from inventory: " + vmMor);
    }

    public CloneResult addDisks(List<String> vmMors, List<String> disks)
            throws VirtualMachineOperationException {
        tLogger.debug("addDisks to VM: " + vmMors);
        // Both arrays are indexed like vmMors, so entry i always refers to vmMors.get(i).
        com.vmware.vim25.mo.VirtualMachine[] importedMachines = new com.vmware.vim25.mo.VirtualMachine[vmMors.size()];
        Throwable[] errors = new Throwable[vmMors.size()];
        VcConnection conn = null;
        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            throw new VirtualMachineOperationException(
                    "Failed to obtain a vCenter connection. Reason: " + error.getLocalizedMessage(), error);
        }

        try {
            for (int i = 0; i < vmMors.size(); ++i) {
                assert (!StringUtils.isBlank(vmMors.get(i))) : "got an invalid VM MOR.";

                com.vmware.vim25.mo.VirtualMachine vm = null;
                // A failed or empty lookup falls back to a managed object built straight from the
                // MOR string, so the reconfigure is still attempted for that VM.
                try {
                    vm = conn.getVm(vmMors.get(i));
                } catch (Exception ex) {
                    tLogger.debug("getVm() get exception: " + Log.backtrace(ex));
                }
                if (vm == null) {
                    ManagedObjectReference mor = new ManagedObjectReference();
                    mor.setVal(vmMors.get(i));
                    mor.setType(TYPE_VM);

                    vm = new com.vmware.vim25.mo.VirtualMachine(
                            conn.getServiceInstance().getServerConnection(), mor);
                }
                assert (vm != null) : "Unexpected VM is null.";
                importedMachines[i] = vm;
            }

            ReconfigureVmTask configureVmTask = new ReconfigureVmTask(
                    ReconfigTaskType.ADD_DISKS,
                    conn,
                    vmMors.toArray(new String[vmMors.size()]),
                    importedMachines,
                    disks,
                    errors);
            try {
                reconfigureAddDisksTimer.start();
                configureVmTask.reconfigureTasks();
                CloneResult result = configureVmTask.getResult();
                return result;
            } finally {
                reconfigureAddDisksTimer.stop();
                tLogger.debug(reconfigureAddDisksTimer.toString());
            }

        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Orders controller keys from highest to lowest, with null placed after every non-null key.
     */
    class VirtualDeviceControllerKeyComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer arg0, Integer arg1) {
            // Make null the lowest value
            if (arg1 == null) {
                return -1;
            }
            if (arg0 == null) {
                return 1;
            }
            // Keys sort in descending order, so a TreeMap built with this comparator visits the
            // highest controller key first; for keys 1000 and 1001, 1001 comes first.
            return arg1 - arg0;
        }
    }

    /**
     * Tracks, for one SCSI controller, the keys attached to it and the unit numbers they occupy,
     * so new disks can be given a free key and unit.
     */
    class DiskControllerUsageTracker {
        VirtualDevice device;
        List<Integer> diskControllerKeys = new ArrayList<>();
        List<Integer> diskUnitNumbers = new ArrayList<>();

        public DiskControllerUsageTracker(VirtualDevice device, int[] inUseArray) {
            this.device = device;
            for (int i = 0; i < inUseArray.length; ++i) {
                diskControllerKeys.add(Integer.valueOf(inUseArray[i]));
            }
        }

        public List<Integer> getDiskControllerKeys() {
            return diskControllerKeys;
        }

        public void addDiskControllerKey(int diskControllerKey) {
            diskControllerKeys.add(Integer.valueOf(diskControllerKey));
        }

        /**
         * Returns the lowest unit number from 0 to MAX_MUNIT_VALUE that is neither recorded nor
         * RESERVED_UNIT_NUMBER; with 0 to 6 in use it returns 8, not 7. Returns -1 once every
         * other number is taken.
         */
        public int getNextDiskUnitNumber() {
            for (int i = 0; i <= MAX_MUNIT_VALUE; ++i) {
                if (diskUnitNumbers.contains(i)) {
                    continue;
                }
                if (i == RESERVED_UNIT_NUMBER) {
                    continue;
                }
                return i;
            }
            return -1;
        }

        public void addDiskUnitNumber(int unitNumber) {
            diskUnitNumbers.add(Integer.valueOf(unitNumber));
        }

        /**
         * Proposes one past the largest key recorded on this controller; recorded keys 2000, 2001
         * and 2003 give 2004. The list must hold at least one key, since Collections.max throws
         * NoSuchElementException on an empty list.
         */
        public int getNextDiskControllerKey() {
            // Returns -1 once the controller is full.
            if (getDiskControllerKeys().size() < MAX_MUNIT_VALUE) {
                int currentMax = Collections.max(diskControllerKeys);
                return currentMax + 1;
            }
            return -1;
        }

        public VirtualDevice getDevice() {
            return device;
        }

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * One proposed placement: the controller plus the key and unit number for the new disk.
     * Creating it reserves nothing in the tracker map.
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

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Maps each SCSI controller's key to a tracker seeded with the device keys attached to it; a
     * controller reporting a null device array is left out. A missing config, hardware or device
     * list yields an empty map.
     */
    protected TreeMap<Integer, DiskControllerUsageTracker> buildAvailableControllerMap(com.vmware.vim25.mo.VirtualMachine vm) {
        TreeMap<Integer, DiskControllerUsageTracker> map = new TreeMap<Integer, DiskControllerUsageTracker>(new VirtualDeviceControllerKeyComparator());

        VirtualMachineConfigInfo vmConfig = vm.getConfig();
        if (vmConfig != null) {
            VirtualHardware virtualHardware = vmConfig.getHardware();
            if (virtualHardware != null) {
                VirtualDevice[] devices = virtualHardware.getDevice();
                if (devices != null) {
                    for (VirtualDevice device : devices) {
                        if (device instanceof VirtualSCSIController) {
                            int[] inUse = ((VirtualSCSIController) device).getDevice();
                            if (inUse != null) {
                                DiskControllerUsageTracker info = new DiskControllerUsageTracker(device, inUse);
                                map.put(device.getKey(), info);
                            }
                        }
                    }

                    // initialize the map with the controller's current unit numbers in use.
                    for (Integer key : map.keySet()) {
                        DiskControllerUsageTracker info = map.get(key);
                        for (VirtualDevice device : devices) {
                            if (info.getDiskControllerKeys().contains(device.getKey())) {
                                info.addDiskUnitNumber(device.getUnitNumber());
                            }
                        }
                    }
                } // no devices on hardware?
            } // no virtual hardware?
        } // no vmConfig?

        return map;
    }

    /**
     * Matches on file name alone, ignoring the directory, and returns the first disk whose flat
     * backing file has that name. Returns null for a null VM or path, or when nothing matches.
     */
    protected VirtualDevice findVirtualDiskDevice(com.vmware.vim25.mo.VirtualMachine vm, String vmdkPath) {

        VirtualDevice virtualDeviceDisk = null;

        if (vm != null && vmdkPath != null) {
            String targetFilename = FileUtil.getFileName(vmdkPath);
            VirtualMachineConfigInfo vmConfig = vm.getConfig();
            if (vmConfig != null) {
                VirtualHardware virtualHardware = vmConfig.getHardware();
                if (virtualHardware != null) {
                    VirtualDevice[] devices = virtualHardware.getDevice();
                    if (devices != null) {
                        for (VirtualDevice device : devices) {
                            if (device.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                                VirtualDiskFlatVer2BackingInfo backingV2 = (VirtualDiskFlatVer2BackingInfo) device.getBacking();

                                String fileNameNoDir = FileUtil.getFileName(backingV2.getFileName());
                                if (targetFilename.equals(fileNameNoDir)) {
                                    virtualDeviceDisk = device;
                                    break;
                                }
                            }
                        }
                    } // as long as the hardware has devices
                } // as long as vmConfig has some hardware
            } // if we have a vmConfig
        } // if we have a vm and a vmdk path.
        return virtualDeviceDisk;
    }

    /**
     * Sums MAX_MUNIT_VALUE minus the recorded key count over all controllers; two controllers
     * holding 4 and 15 keys give 11 + 0 = 11.
     */
    protected int totalFreeSlots(Map<Integer, DiskControllerUsageTracker> map) {
        int totalFree = 0;
        for (DiskControllerUsageTracker used : map.values()) {
            int free = MAX_MUNIT_VALUE - used.getDiskControllerKeys().size();
            assert (free >= 0) : "free is negative: " + free;
            totalFree += free;
        }
        return totalFree;
    }

    /**
     * Takes the first controller, in the map's descending key order, that can still offer both a
     * key and a unit number. Returns null when the map is empty or every controller is full.
     * Nothing is reserved here, so the caller must pass the result to
     * updateAvailableDiskControllerInfo before asking again, or the same key and unit come back.
     */
    protected DiskControllerInfo getNextAvailableDiskControllerInfo(Map<Integer, DiskControllerUsageTracker> map) {
        for (Integer controllerKey : map.keySet()) {
            DiskControllerUsageTracker info = map.get(controllerKey);
            int nextKey = info.getNextDiskControllerKey();
            int nextUnitNumber = info.getNextDiskUnitNumber();
            if (nextKey == -1 || nextUnitNumber == -1) {
                continue;
            } else {
                return new DiskControllerInfo(info.getDevice(), nextKey, nextUnitNumber);
            }
        }
        return null;
    }

    /**
     * Records the key and unit number just handed out, so the next lookup on that controller moves
     * past them. The controller must already be in the map.
     */
    protected void updateAvailableDiskControllerInfo(Map<Integer, DiskControllerUsageTracker> map, DiskControllerInfo used) {
        DiskControllerUsageTracker value = map.get(used.getController().getKey());
        assert (value != null) : "Failed to find value in the map, key is " + used.getController();
        value.addDiskControllerKey(used.getNextKey());
        value.addDiskUnitNumber(used.getNextUnitNumber());
    }

    public CloneResult deleteDisks(String vmMor, List<String> paths)
            throws VirtualMachineOperationException {

        CloneResult result = null;

        tLogger.debug("deleteDisks VM: " + vmMor + ", paths: " + paths);

        assert(!StringUtils.isBlank(vmMor)) : "vmMor is invalid";
        assert(paths != null) : "paths is invalid";

        String[] vmIds = new String[1];
        String[] vmMors = new String[1];
        Throwable[] errors = new Throwable[1];
        result = new CloneResult(vmIds, vmMors, errors);

        // Only a single VM is operated on here.
        result.getVmMors()[0] = vmMor;

        // With no paths the result is returned without opening a connection, and only the VM MOR
        // slot is filled.
        if (paths.isEmpty()) {
            return result;
        }

        // Before going any further, make sure all the paths start with pelvemex.flr.
        for (String path : paths) {
            String sourceFileName = FileUtil.getFileName(path);
            assert(!StringUtils.isBlank(sourceFileName));

            if (!sourceFileName.startsWith("pelvemex.flr.")) {
                throw new VirtualMachineOperationException("Cannot delete disk without 'pelvemex.flr', path: " + path);
            }
        }

        com.vmware.vim25.mo.VirtualMachine[] importedMachines = new com.vmware.vim25.mo.VirtualMachine[1];
        VcConnection conn = null;
        try {
            conn = useConnection();
        } catch (VirtualMachineManager.RefreshError error) {
            throw new VirtualMachineOperationException(
                    "Failed to obtain a vCenter connection. Reason: " + error.getLocalizedMessage(), error);
        }

        try {
            com.vmware.vim25.mo.VirtualMachine vm = null;
            try {
                vm = conn.getVm(vmMor);
            } catch (Exception ex) {
                tLogger.debug("getVm() get exception: " + Log.backtrace(ex));
            }
            if (vm == null) {
                ManagedObjectReference mor = new ManagedObjectReference();
                mor.setVal(vmMor);
                mor.setType(TYPE_VM);

                vm = new com.vmware.vim25.mo.VirtualMachine(
                        conn.getServiceInstance().getServerConnection(), mor);
            }
            assert (vm != null) : "Unexpected VM is null.";
            importedMachines[0] = vm;

            ReconfigureVmTask configureVmTask = new ReconfigureVmTask(
                    ReconfigTaskType.DELETE_DISKS,
                    conn,
                    vmMors,
                    importedMachines,
                    paths,
                    errors
            );

            try {
                reconfigureAddDisksTimer.start();
                configureVmTask.reconfigureTasks();
                result = configureVmTask.getResult();
            } finally {
                reconfigureAddDisksTimer.stop();
                tLogger.debug(reconfigureAddDisksTimer.toString());
            }

        } finally {
            closeConnection(conn);
        }

        return result;
    }

    public int getVcConnectionCount() {
        synchronized (connectionListLock) {
            return connectionList.size();
        }
    }

    private enum ReconfigTaskType {
        RESET_UUIDS,
        ADD_DISKS,
        DELETE_DISKS
    }

    public String relocate(
            VirtualMachine vm,
            String destination)
            throws VirtualMachineOperationException, VirtualMachineOperationConfigException, VirtualMachineManager.RefreshError {

        assert(vm != null) : "vm is invalid.";
        assert(!StringUtils.isBlank(vm.getMor())) : "vm.mor is invalid";
        assert(!StringUtils.isBlank(destination)) : "destination is invalid";

        tLogger.debug("Relocating vm " + (vm != null ? vm.getMor() : "null")
                + ", " + destination);

        // First check they didn't pass us something bogus as the destination.
        String dsCacheObjMor = null;
        // The destination is resolved against the datastore cache before any connection is taken,
        // so an unknown name fails without touching vCenter.
        DatastoreCacheObj dsCacheObj = getDatastoreByName(destination);
        if (dsCacheObj != null) {
            dsCacheObjMor = dsCacheObj.getDatastoreMOR();
        }
        if (StringUtils.isBlank(dsCacheObjMor)) {
            throw new VirtualMachineOperationConfigException("destination '" + destination + "' is invalid (no datastore found).");
        }

        // Now we can get going (with the storage motion command).
        VcConnection conn = useConnection();

        try {
            ManagedObjectReference vmMor = new ManagedObjectReference();
            vmMor.setVal(vm.getMor());
            vmMor.setType(TYPE_VM);

            com.vmware.vim25.mo.VirtualMachine vim25Vm = new com.vmware.vim25.mo.VirtualMachine(
                    conn.getServiceInstance().getServerConnection(), vmMor);

            ManagedObjectReference dsMor = new ManagedObjectReference();
            dsMor.setVal(dsCacheObjMor);
            dsMor.setType(TYPE_DATASTORE);

            VirtualMachineRelocateSpec spec = new VirtualMachineRelocateSpec();
            spec.setDatastore(dsMor);

            // The task is returned as soon as it is created and is not waited on, so the
            // relocation may still be running or may fail afterwards; the caller has to follow the
            // returned task MOR.
            Task task = vim25Vm.relocateVM_Task(spec);
            if (task == null || task.getMOR() == null) {
                throw new VirtualMachineOperationException("Unexpected error, no task object returned from hypervisor");
            }

            String taskMor = task.getMOR().getVal();
            tLogger.debug("Relocating vm requested " + vm.getMor() + ", destination: "
                    + destination
                    + ", task: " + taskMor);

            return task.getMOR().getVal();

        } catch (NoPermission ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            throw new VirtualMachineManager.InvalidCredentials("Missing privilege " + ex.getPrivilegeId());
        } catch (RuntimeFault ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            throw new VirtualMachineOperationException("Runtime error for relocate: " + message, ex);
        } catch (RemoteException ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            throw new VirtualMachineManager.ConnectionError("Connection error for relocate: " + message, ex);
        } catch (Exception ex) {
            tLogger.debug(Log.backtrace(ex));
            tLogger.warn(ex.toString());
            String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            throw new VirtualMachineOperationException("Exception for relocate: " + message, ex);

        } finally {
            closeConnection(conn);
        }
    }
}
