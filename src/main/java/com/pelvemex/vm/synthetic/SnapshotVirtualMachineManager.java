/*
 * Serves virtual machines out of a SnapshotInventory instead of a live hypervisor. Every lookup
 * goes through virtualMachineByUuid, which builds a new SnapshotVm from the stored information on
 * each call. Listing, refreshing, config-change handling and the JSON dump all reach VMs that way.
 * The class keeps no state of its own besides the inventory reference, so results track the
 * inventory as it stands at call time. Hypervisor-specific operations such as datastores, clone
 * destinations, compute resources and credentials return empty collections or null, or do nothing,
 * and two of them throw UnsupportedOperationException.
 */
package com.pelvemex.vm.synthetic;

import com.google.gson.Gson;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.fs.vm.FilesystemVmUtils;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.VirtualMachineOperationException;
import com.pelvemex.util.vmware.DatastoreCacheObj;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.ComputeResource;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.thrift.TException;

public class SnapshotVirtualMachineManager extends SyntheticVmManager {

    /**
     * Shared with every SnapshotVm built here, which reads it back through getSnapshotInvnetory to
     * compute its files, uuid and last-updated time.
     */
    protected SnapshotInventory inventory_;

    public SnapshotVirtualMachineManager(SnapshotInventory inventory) {
        super(VirtualMachineManager.Type.SNAPSHOT);
        inventory_ = inventory;
    }

    @Override
    public VirtualMachine virtualMachineByUuid(String instanceUuid) {
        VirtualMachine result = null;
        // An instance uuid the inventory does not know yields null here, so the method returns
        // null without building anything.
        SnapshotInventory.StoredVmInformation vm = inventory_.storedVmInformation(instanceUuid);
        if (vm != null) {
            try {
                // A VM whose stored information cannot be assembled is reported to callers as null
                // rather than as an exception.
                result = new SnapshotVm(vm, this, instanceUuid);
            } catch (IncompleteVmException e) {
                // The throttle key joins the uuid with a fixed suffix, so throttling is applied
                // per VM.
                LogThrottler.register(instanceUuid + "SnapshotSyntheticVm", LogInterval.DAY);
                LogThrottler.logDebug(logger, instanceUuid + "SnapshotSyntheticVm",
                        "Failed to create Snapshot Synthetic VM for uuid: " + instanceUuid + " Error is: " + e.toString());
            }
        }
        return result;
    }

    @Override
    public Collection<VirtualMachine> allVirtualMachines() {
        ArrayList<VirtualMachine> ret = new ArrayList<>();
        // Uuids whose VM cannot be built are dropped, so the result can be shorter than the
        // inventory's uuid list.
        for (String uuid : inventory_.allVmInstanceUuids()) {
            VirtualMachine vm = virtualMachineByUuid(uuid);
            if (vm != null) {
                ret.add(vm);
            }
        }
        return ret;
    }

    @Override
    public void refresh() throws VirtualMachineManager.RefreshError {
        // no refresh
    }

    @Override
    public VirtualMachine refreshVm(String uuid) {

        // For a SnapshotVm, hydration of VmInventory is not done, so just get
        // SnapshotVm from inventory_
        return virtualMachineByUuid(uuid);
    }

    @Override
    public VirtualMachine refreshVm(String uuid, String anotherVmUniqueKey) {

        // For a SnapshotVm, hydration of VmInventory is not done, so just get
        // SnapshotVm from inventory_
        return virtualMachineByUuid(uuid);
    }

    @Override
    public List<VirtualMachine> refreshVMsandUpdateFs(List<String> instanceUuids)
            throws PersistenceException, PelvemexThriftException, TException, PelvemexException {
        List<VirtualMachine> vmsRefreshed = new ArrayList<>();
        // A null or empty list returns an empty result and skips the filesystem update entirely.
        if (CollectionUtils.isNotEmpty(instanceUuids)) {
            for (String instanceUuid : instanceUuids) {
                VirtualMachine vm = refreshVm(instanceUuid);
                if (vm != null) {
                    vmsRefreshed.add(vm);
                }
            }

            // The filesystem update receives every requested uuid, including those for which
            // refreshVm returned null.
            FilesystemVmUtils.updateVmsOnFs(instanceUuids);
        }
        return vmsRefreshed;
    }

    @Override
    public List<CloneDest> getCloneDestinations(String managerName) {
        // not applicable for a SnapshotManager
        return new ArrayList<>();
    }

    @Override
    public CloneDest getPreferredCloneDestination(String vmUuid) {
        throw null;
    }

    @Override
    public void dumpToJson(File outputDirectory, ReportReason reason) throws IOException {
        // Writes newline-delimited JSON: one SyntheticVMJsonDumpContainer object per VM, each on
        // its own line.
        Gson gson = new Gson();

        try {
            File outFile = new File(outputDirectory, "snapshotSyntheticVms.json");
            try (FileOutputStream out = new FileOutputStream(outFile)) {
            Collection<VirtualMachine> vms = allVirtualMachines();

            for (VirtualMachine m : vms) {
                SyntheticVMJsonDumpContainer syntheticJsonDump = new SyntheticVMJsonDumpContainer();
                SyntheticVMDump vmDump = new SyntheticVMDump();
                vmDump._name = m.name();
                vmDump.type = m.syntheticType().name();
                vmDump.uuid = m.uuid();
                // The cast holds because virtualMachineByUuid only ever builds SnapshotVm
                // instances.
                vmDump.files = ((SyntheticVm) m).getFiles();
                vmDump.snapshotIds = inventory_.getSnapshotIdsForVmInstanceUuidFromCache(m.uuid());
                // A missing cache entry becomes an empty list so the field is written as [] rather
                // than omitted, since Gson skips null fields by default.
                if (vmDump.snapshotIds == null) {
                    vmDump.snapshotIds = new ArrayList<>();
                }

                syntheticJsonDump.syntheticVM = vmDump;

                // getBytes() encodes with the platform default charset.
                out.write(gson.toJson(syntheticJsonDump).getBytes());
                out.write('\n');
            }

            out.close();
            }

        } catch (Exception e) {
            // Any exception raised while building or writing VMs is recorded in this error file
            // instead of propagating; only an IOException from writing the error file itself
            // escapes the method.
            FileWriter fw = new FileWriter(new File(outputDirectory, "syntheticVms.json.ERROR"));
            fw.write("Uncaught exception: " + e.toString() + "\n");
            fw.close();
        }

    }

    @Override
    public Collection<VirtualMachine> allVirtualMachinesByUuid(String uuid) {
        Collection<VirtualMachine> allVMs = new ArrayList<>();
        // The collection always holds exactly one element, which is null for an unknown uuid;
        // onVmConfigChanged skips such null entries.
        allVMs.add(virtualMachineByUuid(uuid));
        return allVMs;
    }

    @Override
    public List<Datastore> getAllDatastores() {
        // Not applicable for snapshot manager
        return new ArrayList<>();
    }

    @Override
    public HypervisorType getHypervisorType() {
        // not applicable
        return null;
    }

    @Override
    public DatastoreCacheObj getDatastoreByName(String dsName) {
        // NA
        return null;
    }

    @Override
    public void onVmConfigChanged(Object eventData) {
            
        // Event data that is not a Map is ignored. The map is read as instance uuid to change time
        // in milliseconds: for example {"u1": 1500} sets VM u1's last config change to 1500.
        if (eventData instanceof Map) {
            
            @SuppressWarnings("unchecked")
            Map<String, Long> vmInstanceUuidToTimestampMap = (Map<String, Long>)eventData;
            
            Set<String> vmInstanceUuids = vmInstanceUuidToTimestampMap.keySet();
            
            for (String vmInstanceUuid : vmInstanceUuids) {
                
                Collection<VirtualMachine> virtualMachines = allVirtualMachinesByUuid(vmInstanceUuid);
                Long configChangeTimestamp = vmInstanceUuidToTimestampMap.get(vmInstanceUuid);
                
                // A uuid mapped to a null timestamp is skipped, since the setter takes a primitive
                // long and unboxing null would throw.
                if (configChangeTimestamp != null) {

                    for (VirtualMachine vm : virtualMachines) {
                        if (vm != null) {
                            vm.setLastConfigChangedTimeInMs(configChangeTimestamp);
                        }
                    }
                }
            }
            
        }
        
    }

    @Override
    public void removeVmFromInventory(String instanceUuid) throws VirtualMachineOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnected() {
        // There is no remote endpoint to lose, so the manager always reports itself as connected.
        return true;
    }

    @Override
    public Collection<VirtualDisk> getUnAttachedVolumes() {
        // return empty collection
        return Collections.emptyList();
    }

    /**
     * Used by SnapshotVm.getSnapshotInventory to reach the shared inventory.
     */
    public SnapshotInventory getSnapshotInvnetory() {
        return inventory_;
    }

    @Override
    public void updateCredentials(String host, String username, String password) throws VirtualMachineManager.RefreshError {
        // No creds
    }

    @Override
    public String getHypervisorUuid() {
        // NA for snapshot virtual machine manager
        return "";
    }

    @Override
    public void setHypervisorUuid(String hypervisorUuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ComputeResource> getComputeHosts() {
        // not applicable
        return null;
    }

    @Override
    public Collection<ComputeResource> getComputeClusters() {
        // not applicable
        return null;
    }
}
