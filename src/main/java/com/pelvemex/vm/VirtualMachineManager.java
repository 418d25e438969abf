package com.pelvemex.vm;

import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.VirtualMachineOperationConfigException;
import com.pelvemex.util.VirtualMachineOperationException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.thrift.TException;

/**
 * Represents connection to a virtual machine manager to build list of virtual
 * machine. Specific implementation represents connection to particular vendor
 * infrastructure such as VMware vCenter.
 */
public interface VirtualMachineManager
{
    /**
     * Spec definitions for Vm properties files
     *
     * VMS_FILE
     *  List of json serialized VirtualMachine objects
     *
     * HOSTS_FILE
     *  List of json serialized ComputeResource objects
     */
    String VMS_FILE = "vms.json";
    /**
     * Error variants of the two dump file names, formed by appending ".ERROR" to VMS_FILE and
     * HOSTS_FILE.
     */
    String VMS_ERROR_FILE = "vms.json.ERROR";
    String HOSTS_FILE = "hosts.json";
    String HOSTS_ERROR_FILE = "hosts.json.ERROR";

    enum Type {
        HYPERVISORMULTIPLEXOR("HypervisorMultiPlexor"),
        VCENTER("VCenter"),
        SNAPSHOT("Snapshot"),
        REPLICATION("Replication"),
        RHEV("RHEV"),
        HYPERV("HYPERV"),
        OPENSTACK("OpenStack"),
        XENSERVER("XenServer"),
        SHAREDDISK("SharedDisk"),
        GENERIC("GENERIC"),
        OTHER("Other"),
        ;
        /**
         * Display string, for example "VCenter" for VCENTER. It can differ from name() in case and
         * spelling, as "HypervisorMultiPlexor" shows.
         */
        private String name;

        private Type(String typeName) {
            name = typeName;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches the constant name, not the display name from getName: getType("VCENTER") returns
         * VCENTER, but getType("VCenter") throws. The match is case-sensitive, and a null name
         * throws NullPointerException.
         */
        public static Type getType(String name) {
            Type[] types = Type.values();
            for (Type type : types) {
                if (name.equals(type.name())) {
                    return type;
                }
            }

            // An unknown name never falls back to OTHER or GENERIC. Callers must handle
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid Hypervisor type " + name);
        }
    }

    /**
     * Exceptions representing errors at various stages of connection and refresh event.
     */
    class RefreshError extends Exception
    {
        /**
         * Null when built with one of the manager-less constructors. managerName() then reports
         * "unknown".
         */
        public VirtualMachineManager manager;

        // Transient so that the password is not serialized with the error
        private transient String password;

        /**
         * Constructs a new refresh error with the specified detail message.
         *
         * @param manager - Virtual machine manager (such as vCenter) that owns this vm.
         * @param message - Printable string that will sent to UI.
         */
        protected RefreshError(VirtualMachineManager manager, String message)
        {
            // Subclasses that know the manager use these protected constructors. The public ones
            // below leave the manager null.
            super(message);
            this.manager = manager;
        }

        protected RefreshError(VirtualMachineManager manager, String message, Throwable cause)
        {
            super(message, cause);
            this.manager = manager;
        }

        /**
         * Used when the manager is not known.
         */
         public RefreshError(String message)
         {
             super(message);
         }

         public RefreshError(String message, Throwable cause)
         {
             super(message, cause);
         }

        /**
         * @return Returns the manager.
         */
        public VirtualMachineManager getManager()
        {
            return manager;
        }

        /**
         * @return Returns name of virtual manager that caused error.
         */
        public String managerName()
        {
            // Guards errors raised without a manager, so managerName() never throws for them.
            if (manager != null)
            {
                return manager.managerName();
            }

            return "unknown";
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String pw) {
            password = pw;
        }

        @Override
        public String toString() {
            // With no stored password, the standard Throwable text is used unchanged.
            if (password == null) {
                return super.toString();
            }
            // Uses the runtime class name, so subclasses such as InvalidCredentials print their
            // own name, in the usual Throwable form "class: message".
            String s = getClass().getName();
            String message = getLocalizedMessage();
            if (message != null) {
                // Every occurrence of the password is masked. With password "abc", the message
                // "login abc failed" prints as "login **** failed".
                message = message.replace(password, "****");
            }
            // With no message, only the class name is printed, as Throwable itself does.
            return (message != null) ? (s + ": " + message) : s;
        }
    }

    /**
     * Has no constructor taking a cause, so it never wraps another exception.
     */
    class InvalidCredentials extends RefreshError
    {
        public InvalidCredentials(VirtualMachineManager manager, String message)
        {
            super(manager, message);
        }

        public InvalidCredentials(String message)
        {
            super(message);
        }
    }

    class ConnectionError extends RefreshError
    {
        public ConnectionError(VirtualMachineManager manager, String message)
        {
            super(manager, message);
        }

        public ConnectionError(String message, Throwable cause)
        {
            super(message, cause);
        }

        public ConnectionError(String message)
        {
            super(message);
        }
    }

    class FileOperationError extends RefreshError
    {
        public FileOperationError(VirtualMachineManager manager, String message)
        {
            super(manager, message);
        }

        public FileOperationError(VirtualMachineManager manager, String message, Throwable t)
        {
            super(manager, message, t);
        }

        public FileOperationError(String message, Throwable cause)
        {
            super(message, cause);
        }

        public FileOperationError(String message)
        {
            super(message);
        }
    }

    /**
     * Both constructors take a cause, so a ProcessingError always carries the throwable passed in
     * with it.
     */
    class ProcessingError extends RefreshError
    {
        public ProcessingError(VirtualMachineManager manager, String message, Throwable cause)
        {
            super(manager, message, cause);
        }

        public ProcessingError(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * Returns virtual manager type.
     */
    Type getType();

    /**
     * Name of the Virtual Machine Manager.
     */
    String managerName();

    /**
     * Display name of the Virtual Machine Manager.
     */
    String displayName();

    /**
     * Returns true if this manager is ready to serve data.
     */
    boolean ready();

    /**
     * Returns whether this manager is successfully connected to
     * the vendor infrastructure.
     */
    boolean isConnected();

    /****************************************************************************
     **  Accessor functions to get various managed object containers.
     ****************************************************************************/

    /**
     * Get virtual machine by its UUID.
     */
    VirtualMachine virtualMachineByUuid(String uuid);

    /**
     * Returns all VMs that have requested uuid.
     */
    Collection<VirtualMachine> allVirtualMachinesByUuid(String uuid);

    /**
     * @return Returns all virtualMachines in this manager.
     */
    Collection<VirtualMachine> allVirtualMachines();

    /**
     * @return Returns list of all compute resources.
     */
    Collection<ComputeResource> getComputeHosts();

    /**
     * @return Returns list of all compute clusters.
     */
    Collection<ComputeResource> getComputeClusters();

    /**
     * Update the state of the VirtualMachineManager (aka refresh), the management applications
     * such as VCenter.
     *
     * @throws RefreshError
     */
    void refresh() throws RefreshError;

    /**
     * Returns a list of Snapshot Consistency types supported for this manager.
     */
    List<SnapshotConsistency> getSupportedSnapshotConsistencyTypes();

    /**
     * Called when a VM is modified such as when a snapshot is taken.
     */
    void onVmConfigChanged(Object eventData);

    /**
     * Clean up resources when a manager is deleted.
     *
     * @param deleteVMs if true, the manager is being removed and its VMs are dropped as well.
     */
    void releaseResources(boolean deleteVMs);

    /**
     * Returns the hypervisor UUID.
     */
    String getHypervisorUuid();

    void setHypervisorUuid(String uuid);

    /**
     * Refresh the VM's state.
     *
     * @param uuid VM Stable ID representing this VM throughout its life cycle.
     * @return Updated VM
     *         or null if the VM with the input UUID doesn't exist from this provider manager's calls.
     */
    VirtualMachine refreshVm(String uuid);

    /**
     * Refresh virtual machine.
     */
    VirtualMachine refreshVm(String uuid, String anotherVmUniqueKey);

    /**
     * Refresh virtual machines and update the database and the file system.
     */
    List<VirtualMachine> refreshVMsandUpdateFs(List<String> instanceUuids) throws PersistenceException, PelvemexThriftException, TException, PelvemexException;

    /**
     * Returns the performance statistics of the system running the virtual machines
     */
    SystemStats systemPerformance();

    /**
     * Returns the current performance statistics of the system running the virtual machines
     */
    SystemStats currentSystemPerformance();

    /**
     * Returns customization spec list
     */
    List<String> getCustomizationSpecNames();

    /**
     * Reconfigure clone artifacts using selected Guest OS customization spec
     */
    Throwable[] cutomizeClones(String specName, String[] cloneUuid) throws Exception;

    /**
     * Revert a set of VMs to requested snapshot
     */
    Throwable[] revertVMs(String[] vmMors, String[] snapshotIds) throws Exception;

    /**
     * Import VM artifacts into target manager as clones
     */
    CloneResult importClones(String sourceUuid, String configFileName, String[] cloneNames, String[] vmIds,
            CloneDestParam destParam, boolean isTemplate, boolean retry, boolean forSyncVm) throws Exception;

    /**
     * Reconfigure the imported clones, given by name and by VM id
     */
    CloneResult reconfigureClones(String[] cloneNames, String[] vmIds) throws Exception;

    /**
     * Create snapshots on a set of VMs
     */
    Throwable[] createSnapshots(String[] vmUuid, String[] snapshotUuid, String signature) throws Exception;

    /**
     * Remove a list of snapshots from a set of VMs. This call expects input VM UUID, Snapshot UUID
     * pairs for all VMs and all snapshots for this call.
     *
     * @param vmUuids A set of VM UUIDs that will have snapshots removed. The size should be the same as
     *        the size of snapshotUuids.
     * @param snapshotUuids A set of Snapshot UUIds that will be removed from the VMs. The size should
     *        be the same as the size of vmUuids which is the collection of their owning VMs
     */
    Throwable[] deleteSnapshots(String[] vmUuids, String[] snapshotUuids) throws Exception;

    /**
     * Remove the snapshots of a list of VMs if they are unused by clones.
     */
    Throwable[] deleteUnusedSnapshots(String[] vmIds) throws Exception;

    /**
     * Dumps internal state of manager to JSON files.
     *
     * @param dir where the files will need to be dumped.
     * @throws IOException
     */
    void dumpToJson(File dir, ReportReason reason) throws IOException;

    /**
     * Check if the given customization spec name is supported.
     */
    boolean isCustomizationSpecSupported(String specName);

    /**
     * Return all the destinations suitable for cloning
     */
    List<CloneDest> getCloneDestinations(String managerName);

    /**
     * Select the preferred destination for cloning, may return null
     */
    CloneDest getPreferredCloneDestination(String vmUuid);

    /**
     * Get all available data stores
     */
    List<Datastore> getAllDatastores();

    /**
     * Get a data store by its name.
     */
    Datastore getDatastoreByName(String name);

    /**
     * Get all suitable clone destinations
     */
    List<CloneDest> getCloneDestinations(String managerName, String datastoreId);

    /**
     * Select the preferred destination for cloning
     * May return null
     */
    CloneDest getPreferredCloneDestination(String vmUuid, String datastoreId);

    HypervisorType getHypervisorType();

    Collection<VirtualDisk> getSharedDisks();

    /**
     * Unlike getSharedDisks, this one declares RefreshError, so callers must handle it.
     */
    Collection<VirtualDisk> getUnAttachedVolumes() throws RefreshError;

    /**
     * These identify the VM by its instance UUID or MOR rather than by a VirtualMachine object,
     * unlike the argument-less lifecycle calls on VirtualMachine.
     */
    void powerOnVm(String instanceUuidOrMor) throws VirtualMachineOperationException;
    void powerOffVm(String instanceUuidOrMor) throws VirtualMachineOperationException;
    void removeVmFromInventory(String instanceUuidOrMor) throws VirtualMachineOperationException;
    CloneResult addDisks(List<String> instanceUuidOrMors, List<String> volumePaths) throws VirtualMachineOperationException;
    /**
     * Returns a CloneResult, whereas VirtualMachine.deleteDisks returns nothing.
     */
    CloneResult deleteDisks(String instanceUuidOrMor, List<String> volumePaths) throws VirtualMachineOperationException;

    void updateCredentials(String host, String username, String password) throws RefreshError;
    void setOtherConfigs(String otherConfigs);
    String getOtherConfigs();

    /**
     * Takes the source VirtualMachine itself. getRelocateVmStatus instead names the VM by its
     * pelvemex UUID and instance UUID and follows the move by relocateTaskId, which
     * cancelRelocateVm also takes.
     */
    String relocateVm(VirtualMachine sourceVm, String destinationStore)
            throws VirtualMachineOperationException, VirtualMachineOperationConfigException, RefreshError;

    VirtualMachineRelocateStatus getRelocateVmStatus(String pelvemexUuid, String instanceUuid, String relocateTaskId)
            throws VirtualMachineOperationException, RefreshError;

    boolean cancelRelocateVm(String relocateTaskId)
            throws VirtualMachineOperationException, RefreshError;

    /**
     * Mutable holder. Both averages start at zero, so an instance nobody filled in cannot be told
     * apart from a measured zero.
     */
    class SystemStats
    {
        public long averageLatency = 0;
        public long averageIoSize = 0;

        @Override
        public String toString() {
            // averageIoSize is labelled "operation size avg" in this text.
            return "[SYSSTAT] latency avg: " + averageLatency + " operation size avg: " + averageIoSize;
        }
    }
}
