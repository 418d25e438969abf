/*
 * Builds the VM view for a uuid held only in snapshot inventory, marked as a DELETED synthetic VM.
 * Its file list is read from the manager's inventory whenever computeFiles runs. Its Pelvemex uuid
 * and last-updated time come from the latest replicated snapshot. The constructor copies the
 * template flag and hypervisor details, calls populate, then fills the MOR and manager name from
 * the deleted-VM record. Live-VM operations are inert: the snapshot workflow, datastores and
 * storage containers return null, paths are empty, isSame is always false, and the capability set
 * is fixed.
 */
package com.pelvemex.vm.synthetic;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.db.transactions.GetDeletedVms;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.job.snapshot.BaseSnapshotWorkflow;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.util.Log;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineCapability;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A deleted VM rebuilt from stored snapshot information. Files and the Pelvemex uuid come from the
 * snapshot inventory. The MOR and vCenter name come from the deleted-VM record.
 */
public class SnapshotVm extends SyntheticVm {

    protected static final Logger logger = Logger.getLogger("vmManager");
    

    private String mor;
    private String vCenterName;
    private boolean isTemplate;
    private long lastConfigChangedTimeInMs;
    private String hypervisorSubType;
    /**
     * Transient keeps the manager out of Java serialization and Gson output. It supplies the
     * inventory, the display name and the fallback manager name.
     */
    private transient SnapshotVirtualMachineManager manager;
    
    /**
     * Leaves manager null, so any method that goes through getSnapshotInventory or manager would
     * throw a NullPointerException on an instance built this way.
     */
    @VisibleForTesting
    public SnapshotVm() throws IncompleteVmException {
    }
    
    public SnapshotVm(SnapshotInventory.StoredVmInformation snapVm, VirtualMachineManager manager, String uuid) throws IncompleteVmException {
        // Assertions only run with -ea; without them a manager of another type fails with a
        // ClassCastException at the cast below.
        assert (manager != null) : "manager is null";
        assert (manager instanceof SnapshotVirtualMachineManager) : "manager is not SnapshotVirtualMachineManager";

        // Assigned first, because the fallback in populateAttributesFromDeletedVm and every
        // inventory lookup read it.
        this.manager = (SnapshotVirtualMachineManager) manager;

        isTemplate = snapVm.isTemplate();
        // hypervisorType is an inherited field.
        hypervisorType = snapVm.getHypervisorType();
        hypervisorSubType = snapVm.getHypervisorSubType();
        // populate must run before populateAttributesFromDeletedVm, which looks up deleted records
        // by getPelvemexUuid().
        populate(SyntheticVm.Type.SNAPSHOT, snapVm.getVmName(), uuid, VirtualMachineType.DELETED, snapVm.getPelvemexUuid());
        
        populateAttributesFromDeletedVm();
    }

    @Override
    public boolean template() {
        return isTemplate;
    }
    
    @Override
    protected Collection<VirtualMachineFile> computeFiles() throws IncompleteVmException {
        List<VirtualMachineFile> result = new ArrayList<>();
        SnapshotInventory.StoredVmInformation vm = getSnapshotInventory().storedVmInformation(uuid());
        if (vm != null) {
            if (vm.getFileIds() != null) {
                // File ids and paths are parallel lists paired by index, so the path list must be
                // at least as long as the id list. For example ids [a, b] and paths [p1, p2] give
                // files (a, p1) and (b, p2).
                for (int i=0; i<vm.getFileIds().size(); i++) {
                    result.add(new SyntheticVmFile(vm.getFileIds().get(i), vm.getFilePaths().get(i)));
                }
            }
            // A null id list yields an empty file list, whereas missing stored information throws
            // instead.
            return result;            
        } else {
            throw new IncompleteVmException("Could not find stored snapshot information for vm: " + uuid());
        }
    }

    @Override
    protected String computePelvemexUuid() throws IncompleteVmException {
        String pelvemexUuid = null;
        // The Pelvemex uuid is resolved from the vCenter instance uuid of the most recently created
        // replicated snapshot. A VM with no such snapshot is incomplete.
        SnapshotAttributes sa = getSnapshotInventory().getLatestCreatedReplSnapshot(uuid());
        if (sa != null) {
            pelvemexUuid = UuidAssociation.getInstance().getPelvemexUuid(sa.getVcenterInstanceUUID());
            return pelvemexUuid;
        } else {
            throw new IncompleteVmException("Could not find snapshot attribute information for VM with instance Uuid: " + uuid());
        }
        
    }

    @Override
    public VirtualMachineManager manager() {
        return manager;
    }

    @Override
    public String getManagerName() {
        return vCenterName;
    }    
   
    @Override
    public String getMor() {
        return mor;
    }

    protected void populateAttributesFromDeletedVm() {
        try {
            // The lookup is keyed by the Pelvemex uuid set by populate, and only the first
            // returned record is used.
            List<DeletedVmRecord> deletedVms = new GetDeletedVms(
                    getPelvemexUuid()).execute();
            if (!deletedVms.isEmpty()) {
                DeletedVmRecord record = deletedVms.get(0);
                if (record != null) {
                    if (record.getJsonAttributes() != null) {
                        mor = record.getJsonAttributes().getMor();
                    }
                    vCenterName = record.getVcenterName();
                }
            }
        } catch (Exception ex) {
            logger.error("Failed to read MOR from deleted vm record."
                    + Log.backtrace(ex));
        }

        // A blank or missing record name falls back to the manager's name, so getManagerName
        // reflects the manager when the record gives nothing.
        if (StringUtils.isBlank(vCenterName)) {
            vCenterName = manager.managerName();
        }
    }

    /**
     * Ignored because getLastUpdated derives its value from the inventory rather than from a
     * stored field.
     */
    @Override
    public void setLastUpated(long timestampInMs) {
        // No op
    }

    @Override
    public long getLastUpdated() {
        // Returns the creation time of the latest replicated snapshot. It returns 0 when the VM
        // has no such snapshot or when the lookup throws.
        try {
            SnapshotAttributes sa = getSnapshotInventory().getLatestCreatedReplSnapshot(uuid());
            if (sa == null) {
                return 0;
            } 
            return sa.getCreationTimeMs();
        } catch (Exception ex) {
            // The key combines the class and the uuid, so warnings are throttled separately for
            // each VM.
            String key = getClass() + "-getLastestSnapshot-"
                    + uuid();
            LogThrottler.logWarn(logger, key,
                    Log.backtrace(ex));
            return 0;
        }
    }
    
    @Override
    public boolean isSame(VirtualMachine anotherVm){
        // never treated as the same VM
        return false;
    }

    @Override
    public BaseSnapshotWorkflow snapshotWorkflow(boolean scheduled,
            String userName, SnapshotConsistency consistency,
            String snapshotName, long retentionMinutes,
            long replicaRetentionMinutes, String scheduleName) {
        // not applicable
        return null;
    }
    
    @Override
    public Set<Datastore> getDatastores() {
        // NA
        return null;
    }
    
    @Override
    public List<VirtualMachine.DisplayStorageContainer> getDisplayOnlyStorageContainers() {
        return null;
    }

    @Override
    public String getPath() {
        // NA
        return "";
    }

    @Override
    public String getSubdir() {
        // NA
        return "";
    }

    @Override
    public long getLastConfigChangedTimeInMs() {
        return lastConfigChangedTimeInMs;
    }

    @Override
    public void setLastConfigChangedTimeInMs(long timestampInMs) {
        lastConfigChangedTimeInMs = timestampInMs;        
    }

    protected SnapshotInventory getSnapshotInventory() {
        return manager.getSnapshotInvnetory();
    }

    @Override
    public String getManagerDisplayName() {
        return manager.displayName();
    }

    @Override
    public VirtualMachineCapability getCapability() {
        
        // A new capability object is built on each call, always with the same four supported
        // types.
        VirtualMachineCapability capability = new VirtualMachineCapability();
        
        Set<VirtualMachineCapability.VirtualMachineCapabilityType> supportedTypes = new HashSet<>();
        
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.QOS);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.REPLICATION);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.PIN);
        supportedTypes.add(VirtualMachineCapability.VirtualMachineCapabilityType.UNPIN);
        
        capability.setSupportedTypes(supportedTypes);
        
        return capability;
    }

    @Override
    public String getHypervisorSubType() {        
        return this.hypervisorSubType;
    }


}
