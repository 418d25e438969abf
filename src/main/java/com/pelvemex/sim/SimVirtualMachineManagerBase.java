/*
 * Simulates a VirtualMachineManager by giving a fixed answer to each operation instead of reaching
 * real infrastructure. It reports itself ready and connected, offers crash- and VM-consistent
 * snapshots, and names VMware as its hypervisor; most other queries return empty lists, null or
 * false. displayName and both refreshVm overloads are routed to managerName and
 * virtualMachineByUuid. The class keeps no fields, so its methods can be called in any order.
 */
package com.pelvemex.sim;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.CloneResult;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineRelocateStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.thrift.TException;

/**
 * Stub/Sim base class implementing the VirtualMachineManager interface
 *
 */
public abstract class SimVirtualMachineManagerBase implements VirtualMachineManager {

	/**
	 * Does no setup, because there is no state to initialise.
	 */
	public SimVirtualMachineManagerBase() {
	}

	@Override
	public String displayName() {
		// Display name and manager name are always the same string.
		return managerName();
	}

	@Override
	public boolean ready() {
		return true;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void refresh() throws RefreshError {
		// NOP
	}

	@Override
	public List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes() {
		// A new list is built on each call, so a caller can change the result without affecting
		// later calls; the order is crash-consistent first, then VM-consistent.
		List<SnapshotConsistency> supportedSnapshotConsistencyTypes = new ArrayList<>();
		supportedSnapshotConsistencyTypes.add(SnapshotConsistency.CRASH_CONSISTENT);
		supportedSnapshotConsistencyTypes.add(SnapshotConsistency.VM_CONSISTENT);
		return supportedSnapshotConsistencyTypes;
	}

	@Override
	public void onVmConfigChanged(Object eventData) {
		// NOP
	}

	@Override
	public void releaseResources(boolean deleteVMs) {
		// NOP
	}

	@Override
	public VirtualMachine refreshVm(String uuid) {
		// Nothing is fetched again; the VM that virtualMachineByUuid finds for this uuid is
		// returned as is.
		return virtualMachineByUuid(uuid);
	}

	@Override
	public VirtualMachine refreshVm(String uuid, String anotherVmUniqueKey) {
		// The second key is ignored, so this behaves exactly like the single-argument overload.
		return virtualMachineByUuid(uuid);
	}

	@Override
	public List<VirtualMachine> refreshVMsandUpdateFs(List<String> instanceUuids) throws PersistenceException,
			PelvemexThriftException, TException, PelvemexException {
		// Returns null rather than an empty list, so a caller that loops over the result has to
		// check for null first.
		return null;
	}

	@Override
	public SystemStats systemPerformance() {
		return null;
	}

	@Override
	public SystemStats currentSystemPerformance() {
		return null;
	}

	@Override
	public List<String> getCustomizationSpecNames() {
		return new ArrayList<>();
	}

	@Override
	public Throwable[] cutomizeClones(String specName, String[] vmIDs) throws Exception {
		// The array gets one slot per VM ID and every slot is null; for example, three IDs give a
		// three-slot array of nulls, and a null vmIDs throws NullPointerException here.
		return new Throwable[vmIDs.length];
	}

	@Override
	public Throwable[] revertVMs(String[] vmList, String[] snapshotList) throws Exception {
		// The size comes from vmList alone; snapshotList is never read, so the two lengths do not
		// need to match.
		return new Throwable[vmList.length];
	}

	@Override
	public CloneResult importClones(String baseVmId, String configFileName, String[] cloneNames, String[] vmIds,
			final CloneDestParam destParam, final boolean isTemplate, final boolean retry, final boolean forSyncVm) throws Exception {
		// No clones are imported, and callers receive null instead of a CloneResult.
		return null;
	}

	@Override
	public CloneResult reconfigureClones(String[] cloneNames, String[] vmIds) throws Exception {
		return null;
	}

	@Override
	public Throwable[] createSnapshots(String[] vmIds, String snapshotIds[], String signature) throws Exception {
		// One null slot per VM ID; snapshotIds and signature are not read.
		return new Throwable[vmIds.length];
	}

	@Override
	public Throwable[] deleteSnapshots(String[] vmIds, String snapshotIds[]) throws Exception {
		return new Throwable[vmIds.length];
	}

	@Override
	public Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception {
		return new Throwable[vmIds.length];
	}

	@Override
	public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException {
		// NOP
	}

	@Override
	public boolean isCustomizationSpecSupported(String specName) {
		return false;
	}

	@Override
	public List<CloneDest> getCloneDestinations(String managerName) {
		return new ArrayList<>();
	}

	@Override
	public CloneDest getPreferredCloneDestination(String vmUuid) {
		return null;
	}

	@Override
	public List<Datastore> getAllDatastores() {
		// Unlike the clone-destination lookups, which return empty lists, this returns null.
		return null;
	}

	@Override
	public Datastore getDatastoreByName(String dsName) {
		return null;
	}

	@Override
	public List<CloneDest> getCloneDestinations(String managerName, String datastoreId) {
		return new ArrayList<>();
	}

	@Override
	public CloneDest getPreferredCloneDestination(String vmUuid, String datastoreId) {
		return null;
	}

	@Override
	public HypervisorType getHypervisorType() {
		// Fixed at VMWARE whatever the simulated VMs are.
		return HypervisorType.VMWARE;
	}

	@Override
	public Collection<VirtualDisk> getSharedDisks() {
		return new ArrayList<>();
	}

	@Override
	public Collection<VirtualDisk> getUnAttachedVolumes() throws RefreshError {
		return new ArrayList<>();
	}

	@Override
	public void powerOnVm(String instanceUuid) throws VirtualMachineOperationException {
		// NOP
	}

	@Override
	public void powerOffVm(String instanceUuid) throws VirtualMachineOperationException {
		// NOP
	}

	@Override
	public void removeVmFromInventory(String instanceUuid) throws VirtualMachineOperationException {
		// NOP
	}

	@Override
	public CloneResult addDisks(List<String> instanceUuidOrMors, List<String> vmdkFiles)
			throws VirtualMachineOperationException {
		// No disks are attached, and callers receive null.
		return null;
	}

	@Override
	public CloneResult deleteDisks(String instanceUuidOrMor, List<String> vmdkFiles)
			throws VirtualMachineOperationException {
		return null;
	}

	@Override
	public void updateCredentials(String host, String username, String password) throws RefreshError {
		// NOP
	}

	@Override
	public String relocateVm(VirtualMachine vm, String destination) throws VirtualMachineOperationException {
		// No relocation starts, so there is no task reference to give to getRelocateVmStatus or
		// cancelRelocateVm.
		return null;
	}

	@Override
	public VirtualMachineRelocateStatus getRelocateVmStatus(String pelvemexUuid, String instanceUuid, String taskInfo) throws VirtualMachineOperationException {
		return null;
	}

	@Override
	public boolean cancelRelocateVm(String taskInfo) throws VirtualMachineOperationException {
		return false;
	}

	@Override
	public void setOtherConfigs(String otherConfigs) {
		// NOP
	}

	@Override
	public String getOtherConfigs() {
		// Always null, even after setOtherConfigs, because that method stores nothing.
		return null;
	}
}
