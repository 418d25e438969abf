/*
 * Gives subclass managers of synthetic VMs a fixed answer for each VirtualMachineManager call. It
 * reports ready, exposes its type and empty statistics, and returns empty lists or null for
 * lookups. Clone, snapshot, power, disk and relocation calls throw UnsupportedOperationException,
 * so a subclass overrides only what it needs. Two inner classes describe the JSON layout of a
 * dumped synthetic VM.
 */
package com.pelvemex.vm.synthetic;

import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineRelocateStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Synthetic Vm Manager does not provide any services. Inherit from it to reuse code.
 */
public abstract class SyntheticVmManager implements VirtualMachineManager {

    /**
     * A single static logger named vmManager, shared by every subclass.
     */
    protected static final Logger logger = Logger.getLogger("vmManager");

    /**
     * Set once by the subclass constructor and read by getType and managerName; a null type makes
     * managerName throw NullPointerException.
     */
    protected final Type type_;

    protected SyntheticVmManager(Type t) {
        this.type_ = t;
    }

    @Override
    public String managerName() {
        // A type whose getName returns "Snapshot" gives "Synthetic Snapshot VM manager".
        return "Synthetic " + type_.getName() + " VM manager".intern();
    }

    @Override
    public String displayName() {
        return "";
    }

    @Override
    public Type getType() {
        return type_;
    }

    /**
     * Outer wrapper whose one field maps to a syntheticVM key in the JSON dump. As a non-static
     * inner class, each instance needs an enclosing manager.
     */
    protected class SyntheticVMJsonDumpContainer {
        public SyntheticVMDump syntheticVM;
    }

    /**
     * The public fields make up the dumped VM: _name, uuid and type as text, its files, and its
     * snapshot ids as SnapshotGlobalIdWrapper entries.
     */
    protected class SyntheticVMDump {
        public String _name;
        public String uuid;
        public String type;
        public Collection<VirtualMachineFile> files;
        public List<SnapshotGlobalIdWrapper> snapshotIds;
    }

    @Override
    public boolean ready() {
        return true;
    }

    @Override
    public SystemStats systemPerformance() {
        return new SystemStats();
    }

    @Override
    public SystemStats currentSystemPerformance() {
        return new SystemStats();
    }

    @Override
    public List<String> getCustomizationSpecNames() {
        return new ArrayList<String>();
    }

    /**
     * The calls from here through deleteUnusedSnapshots throw with this same message; the power,
     * disk and relocation calls below throw without one.
     */
    @Override
    public Throwable[] cutomizeClones(String specName, String[] vmIDs) throws Exception {
        throw new UnsupportedOperationException("Modifying operation called on synthetic VM manager.");
    }

    @Override
    public Throwable[] revertVMs(String[] vmList, String[] snapshotList) throws Exception {
        throw new UnsupportedOperationException("Modifying operation called on synthetic VM manager.");
    }

    @Override
    public CloneResult importClones(String baseVmId, String configFileName, String[] cloneNames, String[] vmIds, CloneDestParam destParam, boolean isTemplate, boolean retry, boolean forSyncVm) throws Exception {
        throw new UnsupportedOperationException("Modifying operation called on synthetic VM manager.");
    }

    @Override
    public CloneResult reconfigureClones(String[] cloneNames, String[] vmIds) throws Exception {
        throw new UnsupportedOperationException("Modifying operation called on synthetic VM manager.");
    }

    @Override
    public Throwable[] createSnapshots(String[] vmIds, String[] snapshotIds, String signature) throws Exception {
        throw new UnsupportedOperationException("Modifying operation called on synthetic VM manager.");
    }

    @Override
    public Throwable[] deleteSnapshots(String[] vmIds, String[] snapshotIds) throws Exception {
        throw new UnsupportedOperationException("Modifying operation called on synthetic VM manager.");
    }

    @Override
    public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception {
        throw new UnsupportedOperationException("Modifying operation called on synthetic VM manager.");
    }

    /**
     * Returns true for any spec name, even though getCustomizationSpecNames lists none.
     */
    @Override
    public boolean isCustomizationSpecSupported(String specName) {
        return true;
    }

    @Override
    public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
        return Collections.emptyList();
    }

    /**
     * Returns null, unlike getSharedDisks, which returns an empty list, so callers must check
     * before iterating; getPreferredCloneDestination also returns null.
     */
    @Override
    public List<CloneDest> getCloneDestinations(String managerName, String datastoreId) {
        return null;
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid, String datastoreId) {
        return null;
    }

    @Override
    public Collection<VirtualDisk> getSharedDisks() {
        return new ArrayList<>();
    }

    @Override
    public void powerOnVm(String instanceUuid) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void powerOffVm(String instanceUuid) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeVmFromInventory(String instanceUuid) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Does nothing, whatever the value of deleteVMs.
     */
    @Override
    public void releaseResources(boolean deleteVMs) {
    }

    @Override
    public CloneResult addDisks(List<String> instanceUuidOrMors, List<String> vmdkFiles) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloneResult deleteDisks(String instanceUuidOrMor, List<String> vmdkFiles) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String relocateVm(VirtualMachine vm, String destination) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public VirtualMachineRelocateStatus getRelocateVmStatus(String pelvemexUuid, String instanceUuid, String taskInfo) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean cancelRelocateVm(String taskInfo) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Discards the value, so getOtherConfigs keeps returning null.
     */
    @Override
    public void setOtherConfigs(String otherConfigs) {
        // do nothing
    }

    @Override
    public String getOtherConfigs() {
        return null;
    }
}
