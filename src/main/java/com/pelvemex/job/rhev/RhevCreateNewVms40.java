/*
 * Clones a virtual machine on an oVirt/RHV engine through the version 4 Java SDK. It creates a new
 * VM under a temporary "Lck-" name from a base configuration map, adds NICs, optional permissions
 * and empty inactive disks, then calls the inherited moveDiskFromTheClone with each disk's image
 * id and storage path before activating the disks. createRhevClone drives the whole path and, in
 * its finally block, either reverts the VM with its disks or renames it to its final name. The
 * connection and the system and VMs services are kept in fields that createRhevClone sets first
 * and the engine-facing helpers then use.
 */
package com.pelvemex.job.rhev;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.rhev.RhevException;
import com.pelvemex.vm.rhev.RhevGroup;
import com.pelvemex.vm.rhev.RhevM;
import com.pelvemex.vm.rhev.RhevRole;
import com.pelvemex.vm.rhev.RhevUser;
import com.pelvemex.vm.rhev.RhevVirtualMachineManager;
import com.pelvemex.vm.rhev.RhevVmPermission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.ovirt.engine.sdk4.Connection;
import org.ovirt.engine.sdk4.builders.Builders;
import org.ovirt.engine.sdk4.builders.CpuBuilder;
import org.ovirt.engine.sdk4.builders.CpuTopologyBuilder;
import org.ovirt.engine.sdk4.services.AssignedPermissionsService;
import org.ovirt.engine.sdk4.services.DiskAttachmentService;
import org.ovirt.engine.sdk4.services.DiskAttachmentsService;
import org.ovirt.engine.sdk4.services.DiskService;
import org.ovirt.engine.sdk4.services.DisksService;
import org.ovirt.engine.sdk4.services.GroupsService;
import org.ovirt.engine.sdk4.services.RolesService;
import org.ovirt.engine.sdk4.services.StorageDomainsService;
import org.ovirt.engine.sdk4.services.SystemService;
import org.ovirt.engine.sdk4.services.UsersService;
import org.ovirt.engine.sdk4.services.VmNicsService;
import org.ovirt.engine.sdk4.services.VmService;
import org.ovirt.engine.sdk4.services.VmsService;
import org.ovirt.engine.sdk4.services.VnicProfilesService;
import org.ovirt.engine.sdk4.types.Cluster;
import org.ovirt.engine.sdk4.types.Cpu;
import org.ovirt.engine.sdk4.types.CpuTopology;
import org.ovirt.engine.sdk4.types.Disk;
import org.ovirt.engine.sdk4.types.DiskAttachment;
import org.ovirt.engine.sdk4.types.DiskFormat;
import org.ovirt.engine.sdk4.types.DiskInterface;
import org.ovirt.engine.sdk4.types.DiskStatus;
import org.ovirt.engine.sdk4.types.Group;
import org.ovirt.engine.sdk4.types.MemoryPolicy;
import org.ovirt.engine.sdk4.types.NicInterface;
import org.ovirt.engine.sdk4.types.OperatingSystem;
import org.ovirt.engine.sdk4.types.Permission;
import org.ovirt.engine.sdk4.types.Role;
import org.ovirt.engine.sdk4.types.StorageDomain;
import org.ovirt.engine.sdk4.types.Template;
import org.ovirt.engine.sdk4.types.User;
import org.ovirt.engine.sdk4.types.Vm;
import org.ovirt.engine.sdk4.types.VmStatus;
import org.ovirt.engine.sdk4.types.VmType;
import org.ovirt.engine.sdk4.types.VnicProfile;

/**
 * Serialized by XStream under the element name given here; implements the createRhevClone and
 * revertClone hooks of RhevCreateNewVms with the SDK 4 API.
 */
@XStreamAlias("RhevCreateNewVms40")
public class RhevCreateNewVms40 extends RhevCreateNewVms {

    /**
     * Static logger named "workflow", shared by all instances.
     */
    private static Logger logger = Logger.getLogger("workflow");

    /**
     * Engine connection taken from RhevM.getApi on each createRhevClone call; revertClone and the
     * disk helpers resolve links through it.
     */
    protected Connection conn;

    /**
     * Root of the engine services; assigned in createRhevClone, so any helper that uses it must
     * run after that assignment.
     */
    protected SystemService systemService;

    /**
     * VMs collection service derived from systemService; single-VM lookups go through
     * vmService(id) on it.
     */
    protected VmsService vmsService;

    /* (non-Javadoc)
     * @see com.pelvemex.job.rhev.RhevCreateNewVms#createRhevClone(java.lang.String, java.util.Map, com.pelvemex.vm.rhev.RhevVirtualMachineManager)
     */
    @Override
    protected void createRhevClone(String clone, Map<String, Object> baseVmConfig, RhevVirtualMachineManager vmm)
            throws Exception {

        // Set by every failure path; the finally block uses it to choose between counting a
        // failure and reverting, or counting a success and renaming.
        boolean createCloneFailed = false;
        // Holds the VM once addNewVmToInventory has returned it, so the finally block knows
        // whether there is a VM to revert or rename.
        Vm inFlightVm = null;
        // Collects the disks whose image move has completed, in the same order as the disks list.
        List<Disk> inFlightDisks = new ArrayList<>();

        // Exits before the try block count the failure and release the latch themselves, because
        // the finally block below does not cover them.
        RhevM rhevM = vmm.getRhevM();
        if (rhevM == null) {
            logger.error("Create Rhev Clone operation failed, RhevM is null ");
            failedClones.incrementAndGet();
            latch.countDown();
            return;
        }

        // The API object is cast to the SDK 4 Connection type.
        conn = (org.ovirt.engine.sdk4.Connection) rhevM.getApi();

        // Unlike the null RhevM case, this one throws after counting, so the caller also sees the
        // error.
        if ((conn == null) || (baseVmConfig == null)) {
            failedClones.incrementAndGet();
            latch.countDown();
            throw new Exception("Config data(Connection/VM/BaseConfig) is null");
        }

        systemService = conn.systemService();
        vmsService = systemService.vmsService();

        assert (conn != null) : "RhevCreateNewVms::createClones::Connection is null";
        assert (systemService != null) : "RhevCreateNewVms::createClones::Connection.systemService is null";

        // The result is the final name; the VM is created as "Lck-" plus this name and keeps that
        // name until the success branch renames it.
        String vmName = getNewVmName(clone);

        try {
            // Renamed so log lines carry the clone's VM name, for example "Rhev-Clone-web01".
            Thread.currentThread().setName("Rhev-Clone-" + vmName);
            logger.debug("About to add " + vmName + " to the inventory");

            // Count this clone as in flight
            inFlightClones.incrementAndGet();

            // A VM already holding the final name counts as a duplicate: it is recorded and the
            // clone marked failed, and the return still runs the finally block, which counts the
            // failure without reverting because inFlightVm is still null.
            if (getExistingVms(vmName) > 0) {
                logger.debug("Clone " + vmName + " already exists");
                dupeCloneNames.add(vmName);
                createCloneFailed = true;
                return;
            }

            // After a restart, a "Lck-" VM left from an interrupted run is removed together with
            // its disks through revertClone before a fresh one is created; only the first search
            // hit is reverted.
            if (systemRestart) {
                // Is there a chance that an inflight clone already exists, but did not get renamed(because of "systemRestart")?
                // If so, remove it. We will attempt a fresh clone in its place
                String inFlightCloneName = "Lck-" + vmName;
                logger.debug("inFlight clone vm name after restart = " + inFlightCloneName);
                if (getExistingVms(inFlightCloneName) > 0) {
                    Vm inFlightCloneVmFromSystemRestart = vmsService.list().search("name=" + inFlightCloneName).send().vms()
                            .get(0);
                    logger.debug("An in flight clone " + inFlightCloneName + " exists: removing it");
                    revertClone(inFlightCloneVmFromSystemRestart);
                }

            }

            // inFlightVm is assigned only after this returns, so an exception thrown inside it
            // leaves inFlightVm null and the finally block skips revertClone.
            Vm vm = addNewVmToInventory(vmName, vmm, baseVmConfig);
            logger.debug(vmName + " is added to the inventory");
            inFlightVm = vm;

            // The returned disks follow the order of the "disks" entries in baseVmConfig, which is
            // what lets position index disksData below.
            List<Disk> disks = addDisksToVm(vm, vmName, baseVmConfig);
            ArrayList<HashMap<String, Object>> disksData = (ArrayList<HashMap<String, Object>>) baseVmConfig.get("disks");

            int position = 0;
            // Example: with two disk entries, disk 0 takes the image id of disksData[0] and disk 1
            // that of disksData[1], each paired with the path getPathToDisk builds for it.
            for (Disk disk : disks) {
                String pathToDisk = getPathToDisk(disk);

                logger.debug("About to rename " + pathToDisk);
                HashMap<String, Object> diskData = disksData.get(position);
                String imageId = (String) diskData.get("image-id");
                assert imageId != null : "RhevCreateNewVms::createRhevClone::image id is null";
                moveDiskFromTheClone(clone, imageId, pathToDisk);
                logger.debug(pathToDisk + " is renamed");

                // ok, the rename is done, track the disk
                inFlightDisks.add(disk);
                position++;
            }

            // Disks are created inactive by reconstituteDisk and turned on only after every move
            // has completed; activation errors are logged, not thrown.
            activeVdisks(vm);
        } catch (Exception e) {
            createCloneFailed = true;
            logger.error("Create Rhev Clone operation failed for " + clone, e);
            return;
        } finally {
            // Nested try so the in-flight counter and the latch are updated even if cleanup,
            // revert or rename throws.
            try {
                // Runs on success and failure alike, including the duplicate-name return.
                removeArrayCloneDirectory(vmName);

                if (createCloneFailed) {
                    failedClones.incrementAndGet();
                    if (inFlightVm != null) {
                        revertClone(inFlightVm);
                    }
                } else {
                    successfulClones.incrementAndGet();
                    if (inFlightVm != null) {
                        // Success renames the VM from "Lck-<name>" to the final name with an
                        // update carrying only the name.
                        filteredCloneNames.add(vmName);
                        VmService vmService = vmsService.vmService(inFlightVm.id());
                        vmService.update().vm(Builders.vm().name(vmName)).send();
                    }
                }
            } finally {
                // Reached once by every path that entered the try, balancing the increment above
                // and releasing one latch count.
                inFlightClones.decrementAndGet();
                latch.countDown();
            }
        }
    }

    /**
     * Returns how many VMs the engine's "name=" search matches, or zero when vmsService or any
     * result along the chain is null; the search is sent again for each check, three times when
     * every step is non-null.
     */
    private int getExistingVms(String inFlightCloneName) {
        if (vmsService != null && vmsService.list() != null && vmsService.list().search("name=" + inFlightCloneName) != null
                && vmsService.list().search("name=" + inFlightCloneName).send() != null
                && vmsService.list().search("name=" + inFlightCloneName).send()
                .vms() != null) {
            return vmsService.list().search("name=" + inFlightCloneName).send()
                    .vms().size();
        }
        // Return zero(i.e, no existing VM)
        return 0;
    }

    /**
     * Marks every disk attachment of the VM active, updating only those not yet active. Any
     * Throwable is logged and swallowed, so the declared exceptions never leave this method.
     */
    private void activeVdisks(Vm vm) throws ClientProtocolException, IOException {
        List<DiskAttachment> diskAtachements = new ArrayList<>();
        try {
            VmService vmService = vmsService.vmService(vm.id());

            DiskAttachmentsService diskAttachmentsService = vmService.diskAttachmentsService();
            diskAtachements = diskAttachmentsService.list().send().attachments();

            if (CollectionUtils.isNotEmpty(diskAtachements)) {
                for (DiskAttachment diskAttachment : diskAtachements) {
                    if (!diskAttachment.active()) {
                        DiskAttachmentService diskAtt = diskAttachmentsService.attachmentService(diskAttachment.id());
                        diskAtt.update().diskAttachment(Builders.diskAttachment().active(true)).send();
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("Failed to activate VM Disks", t);
        }
    }

    /**
     * Removes each attached disk through the disks service, then the VM itself. The two steps have
     * separate catches, so a disk failure still lets the VM removal run whenever vmService was
     * obtained; errors from the engine calls are logged, not thrown.
     */
    @Override
    protected void revertClone(Object inFlightVm) {
        assert (inFlightVm != null) : "RhevCreateNewVms::revertClone::inFlightVm is null";
        Vm ifVm = (Vm) inFlightVm;


        VmService vmService = null;
        try {
            vmService = vmsService.vmService(ifVm.id());
            DiskAttachmentsService diskAttachmentsService = vmService.diskAttachmentsService();
            List<DiskAttachment> diskAtachements = diskAttachmentsService.list().send().attachments();
            List<Disk> vmDisks = new ArrayList<>();
            for (DiskAttachment diskAttachment : diskAtachements) {
                // followLink resolves the attachment's disk reference into a full Disk whose id is
                // used for removal.
                Disk disk = conn.followLink(diskAttachment.disk());
                vmDisks.add(disk);
            }

            for (Disk disk : vmDisks) {
                DisksService disksService = systemService.disksService();

                disksService.diskService(disk.id()).remove().send();
            }
        } catch (Exception e) {
            logger.error("Failed to delete failed vm disk : " + Log.backtrace(e));
        }

        try {
            if (vmService != null) {
                vmService.remove().send();
            }
        } catch (Exception e) {
            logger.error("Failed to delete failed vm : " + Log.backtrace(e));
        }
    }

    private Vm addNewVmToInventory(String vmName, RhevVirtualMachineManager vmm, Map<String, Object> baseVmConfig)
            throws Exception {
        // vmUUID is inherited and must be non-blank; otherwise the call fails before anything is
        // created.
        if (StringUtils.isBlank(vmUUID)) {
            throw new Exception("No VM id found");
        }

        Vm newVm = createVm(vmName, baseVmConfig);
        // addToInventory returns only after the engine reports the new VM down.
        Vm vm = addToInventory(vmm, newVm);

        // Permission failures are throttled to one daily log entry and do not fail the clone,
        // whereas NIC failures below propagate and do.
        if (RhevM.RHEVM_ENABLE_PERMISSIONS_OPERATIONS) {
	        try {
	            addPermissionsToVm(vm, baseVmConfig);
	        } catch (Throwable e) {
	            LogThrottler.logDaily(Log.Message.RHEVM_ADD_PERMISSIONS_TO_VM_FAILED, vmName, e.getMessage());
	        }
        }

        addNicsToVm(vm, baseVmConfig);

        assert (vm != null);
        return vm;
    }

    /**
     * Only prefixes the name with "Lck-" and delegates; the empty Vm built here is replaced by
     * reconstituteVM's result.
     */
    protected Vm createVm(String vmName, Map<String, Object> baseVmConfig) throws Exception {
        Vm vm = Builders.vm().build();
        vmName = "Lck-" + vmName;
        vm = reconstituteVM(vm, baseVmConfig, vmName);
        return vm;
    }

    /**
     * Builds, without sending, the VM definition from the base config: Blank template, type, OS,
     * CPU topology, memory size and policy, cluster taken from dest, and custom emulated machine.
     */
    protected Vm reconstituteVM(Vm vm, Map<String, Object> baseVmConfig, String vmName) throws Exception {

        assert (vm != null) : "RhevCreateNewVms:reconstituteVM::vm is null";
        assert (baseVmConfig != null) : "RhevCreateNewVms:reconstituteVM::baseVmConfig is null";

        String description = (String) baseVmConfig.get("description");


        Template template = Builders.template().name("Blank").build();

        VmType vmType = null;
        // A missing "VmType" entry makes toString throw NullPointerException; a value other than
        // server or desktop leaves the type null.
        Object type = baseVmConfig.get("VmType");
        if (type.toString().equalsIgnoreCase("server")) {
            vmType = VmType.SERVER;
        } else if (type.toString().equalsIgnoreCase("desktop")) {
            vmType = VmType.DESKTOP;
        }

        String osType = (String) baseVmConfig.get("os_type");
        OperatingSystem os = Builders.operatingSystem().type(osType).build();
        logger.debug("osType: " + osType);

        // "CpuPerSocket" feeds the socket count; each topology part defaults to 1, so a config
        // with none of the keys yields 1 socket, 1 core and 1 thread.
        Integer socketCount = (Integer) baseVmConfig.get("CpuPerSocket");
        if (socketCount == null) {
            socketCount = Integer.valueOf(1);
        }

        Integer coreCount = (Integer) baseVmConfig.get("CpuCorePerSocket");
        if (coreCount == null) {
            coreCount = Integer.valueOf(1);
        }

        Integer threadCount = (Integer) baseVmConfig.get("CpuThreadPerSocket");
        if (threadCount == null) {
            threadCount = Integer.valueOf(1);
        }

        Integer cpuCpunt = (Integer) baseVmConfig.get("CpuCount");

        if (cpuCpunt == null) {
            cpuCpunt = Integer.valueOf(1);
        }

        logger.debug(String.format("socket,core,thread: %s,%s,%s", socketCount, coreCount, threadCount));
        CpuTopology cpuTopo = new CpuTopologyBuilder().sockets(socketCount).cores(coreCount).threads(threadCount).build();
        Cpu cpu = new CpuBuilder().topology(cpuTopo).build();

        // "Memory" is compared with byte values below, so it is taken as bytes; it defaults to 0,
        // and both memory bounds start at this value.
        Long mem = (Long) baseVmConfig.get("Memory");
        if (mem == null) {
            mem = Long.valueOf(0);
        }
        long minMemInBytes = mem;
        Long maxMemInBytes = mem;

        // The min and max entries are in MiB and converted to bytes, for example MinAllocatedMem
        // 1024 gives 1073741824.
        Integer minMemInt = (Integer) baseVmConfig.get("MinAllocatedMem");
        if (minMemInt != null) {
            minMemInBytes = Long.valueOf(minMemInt) * 1024 * 1024;
        }
        Integer maxMemInt = (Integer) baseVmConfig.get("MaxMemorySizeMb");

        if (maxMemInt != null) {
            maxMemInBytes = Long.valueOf(maxMemInt) * 1024 * 1024;
        }

        // Example: Memory 536870912 with MinAllocatedMem 1024 raises mem to 1073741824; with
        // MaxMemorySizeMb 4096 (4294967296 bytes) the max clamp leaves it there. The max clamp
        // applies only when max exceeds min.
        if (mem < minMemInBytes) {
            mem = minMemInBytes;
        }

        if (maxMemInBytes > minMemInBytes) {
            if (mem > maxMemInBytes) {
                mem = maxMemInBytes;
            }
        }
        // With dest null, destinationClusterId stays null.
        String destinationClusterId = null;
        if (dest != null) {
            destinationClusterId = dest.getHostClusterMorefValue();
        }

        assert (!StringUtils.isBlank(destinationClusterId)) : "destinationClusterId is blank";

        Cluster cluster = Builders.cluster().id(destinationClusterId).build();

        // Guaranteed memory is the min bound and the policy max is the max bound, while mem, after
        // raising or clamping, is the VM's configured size.
        MemoryPolicy newMemoryPolicy = Builders.memoryPolicy().guaranteed(minMemInBytes).max(maxMemInBytes).build();

        logger.debug("minMem:" + minMemInBytes + ", maxMem:" + maxMemInBytes + ", mem:" + mem);

        String newCustomEmulatedMachine = (String) baseVmConfig.get("CustomEmulatedMachine");
        logger.debug("newCustomEmulatedMachine: " + newCustomEmulatedMachine);

        try {
            vm = Builders.vm().name(vmName).description(description).template(template)
                    .type(vmType).os(os).cluster(cluster).cpu(cpu).memory(mem)
                    .memoryPolicy(newMemoryPolicy).customEmulatedMachine(newCustomEmulatedMachine).build();

            logger.debug(Util.convertObjectToJson(vm));
        } catch (Exception e) {
            logger.debug("Create Rhev VM failed " + e);
            throw new Exception(e);
        }

        return vm;
    }
    /**
     * Adds one NIC per "nics" entry, named nic1, nic2 and so on in list order. The first failing
     * NIC throws and stops the rest; NICs already added remain on the VM.
     */
    private void addNicsToVm(Vm vm, Map<String, Object> baseVmConfig) throws Exception {

        assert (vm != null) : "RhevCreateNewVms:addNicsToVm::vm is null";
        assert (baseVmConfig != null) : "RhevCreateNewVms:addNicsToVm::basVmConfig is null";

        if (vm == null) {
            logger.error("Adding nic failed for VM ; Reason: VM is null");
            throw new Exception("Adding nic failr for VM ; Reason: VM is null");
        }

        int count = 0;
        ArrayList<HashMap<String, Object>> nicsData = (ArrayList<HashMap<String, Object>>) baseVmConfig.get("nics");

        for (HashMap<String, Object> nicData : nicsData) {
            try {
                String nicName = "nic" + ++count;
                // A blank profile, or a name with no exact match, yields a NIC without a vNIC
                // profile.
                String profileName = (String) nicData.get("Profile");
                VnicProfile vnicProfile = null;
                if (!StringUtils.isBlank(profileName)) {
                    vnicProfile = getVnicProfileByName(profileName);
                }
                // "Linked" is passed as read; when absent the builder receives null.
                Boolean linked = (Boolean) nicData.get("Linked");

                NicInterface nicI = null;
                // Interface defaults to VIRTIO when blank or when fromValue yields null.
                String nicInterface = (String) nicData.get("Interface");
                if (StringUtils.isBlank(nicInterface)) {
                    nicI = NicInterface.VIRTIO;
                } else {
                    nicI = NicInterface.fromValue(nicInterface);
                }

                if (nicI == null) {
                    nicI = NicInterface.VIRTIO;
                }
                VmNicsService nicsService = vmsService.vmService(vm.id()).nicsService();
                if (vnicProfile != null) {
                    nicsService.add().nic(Builders.nic().name(nicName)
                            .vnicProfile(vnicProfile).linked(linked).interface_(nicI)).send();
                } else {
                    nicsService.add().nic(Builders.nic().name(nicName).linked(linked).interface_(nicI)).send();
                }
            } catch (Exception e) {
                logger.error("Adding nic failed for VM: " + vm.name() + " : " + Log.backtrace(e));
                throw new Exception("Add nic failed for VM " + vm.name(), e);
            }
        }
    }

    /**
     * Lists every vNIC profile and returns the first whose name equals the given one exactly, case
     * included, or null when none match or the list is empty.
     */
    private VnicProfile getVnicProfileByName(String name) throws ClientProtocolException, IOException {
        VnicProfilesService profilesService = systemService.vnicProfilesService();
        List<VnicProfile> profiles = profilesService.list().send().profiles();
        if (CollectionUtils.isEmpty(profiles)) {
            return null;
        }

        for (VnicProfile profile : profiles) {
            if ((profile.name() != null) && profile.name().equals(name)) {
                return profile;
            }
        }

        return null;
    }

    /**
     * Adds each configured "VmPermissions" entry that the VM does not already carry, comparing
     * with RhevVmPermission.equals against the list read back through getPermissions. A missing or
     * empty config list is a no-op.
     */
    private void addPermissionsToVm(Vm vm, Map<String, Object> baseVmConfig) throws RhevException {

        assert (vm != null) : "addPermisionsToVm:vm is null";
        assert (baseVmConfig != null) : "addPermisionsToVm:basVmConfig is null";

        List<RhevVmPermission> permissionConfigs = (ArrayList<RhevVmPermission>) baseVmConfig.get("VmPermissions");
        if (vm == null) {
            logger.error("Adding permission failed for VM; Reason: VM is null.");
            throw new RhevException("Adding permission failed for VM;  Reason: VM is null.");
        }

        if (CollectionUtils.isEmpty(permissionConfigs)) {
            logger.debug("Skip add permissions: No permission configs for vm " + vm.name());
            return;
        }

        VmService vmService = null;
        try {
            List<RhevVmPermission> existingPermissions = getPermissions(vm);
            vmService = systemService.vmsService().vmService(vm.id());
            // This raw list is only checked for null and logged; each addition is sent through
            // assignedPermissionsService on its own.
            List<Permission> vmPermissions = vmService.permissionsService().list().send().permissions();

            AssignedPermissionsService assignedPermissionsService = vmService.permissionsService();

            if (vmPermissions == null) {
                logger.error("Adding permission failed for VM " + vm.name() + " Reason: failed to read permissions.");
                throw new RhevException("Adding permission failed for VM " + vm.name() + " Reason: failed to read permissions.");
            }

            logger.debug("existing vmPermissions size = " + vmPermissions.size());
            RhevVmPermission failedPermission = null;
            try {
                for (RhevVmPermission rhevPermission : permissionConfigs) {
                    // Remembered before each attempt so the error message names the permission
                    // that failed.
                    failedPermission = rhevPermission;

                    logger.debug("Try to add permission:" + rhevPermission);
                    if (!existingPermissions.contains(rhevPermission)) {
                        Permission permission = null;
                        permission = adaptPermission(rhevPermission);
                        vmPermissions.add(permission);

                        assignedPermissionsService.add().permission(permission).send();
                    }
                }
            } catch (Exception e) {
                logger.error("Adding permission \"" + failedPermission + "\" failed for VM: " + vm.name() + " : "
                        + Log.backtrace(e));
                throw new RhevException("Adding permission \"" + failedPermission + "\" failed for VM: " + vm.name(), e);
            }
        } catch (Throwable e) {
            if (e instanceof RhevException) {
                throw (RhevException) e;
            }

            logger.error("Adding permission failed for VM " + vm.name() + " Reason: failed to read permissions.");
            throw new RhevException("Adding permission failed for VM " + vm.name() + " Reason: failed to read permissions.");
        }
    }

    /**
     * Converts a RhevVmPermission into an SDK Permission that carries only ids: the role's id plus
     * the group's id, or the user's id when there is no group, so the group wins if both are set.
     * Returns null when the role is null.
     */
    private Permission adaptPermission(RhevVmPermission rhevPermission) {
        assert (rhevPermission != null) : "rhevPermission is null";
        assert (rhevPermission.getRole() != null) : "rhevPermission role is null";
        assert (rhevPermission.getGroup() != null || rhevPermission.getUser() != null) : "rhevPermission group/user is null";

        Permission permission = null;
        Role role = null;

        if (rhevPermission.getRole() != null) {
            role = Builders.role().id(rhevPermission.getRole().getId()).build();

            if (rhevPermission.getGroup() != null) {
                Group group = Builders.group().id(rhevPermission.getGroup().getId()).build();
                permission = Builders.permission().role(role).group(group).build();
            } else {
                User user = Builders.user().id(rhevPermission.getUser().getId()).build();
                permission = Builders.permission().role(role).user(user).build();
            }
        }
        return permission;
    }

    /**
     * Checks its inputs and wraps any failure of createNewDisks as "Adding disks to Vm failed".
     */
    private List<Disk> addDisksToVm(Vm vm, String vmName, Map<String, Object> baseVmConfig) throws Exception {

        assert (conn != null) : "RhevCreateNewVms::addDisksToVm::Connection is null";
        assert (vm != null) : "RhevCreateNewVms::addDisksToVm::vm is null";
        assert (baseVmConfig != null) : "RhevCreateNewVms::addDisksToVm::baseVmConfig is null";

        if ((conn == null) || (vm == null) || (baseVmConfig == null)) {
            throw new Exception("Config data(Connection/VM/BaseConfig) is null");
        }

        try {
            return createNewDisks(vm, vmName, baseVmConfig);
        } catch (Exception e) {
            logger.error("addDisksToVm failed : " + Log.backtrace(e));
            throw new Exception("Adding disks to Vm failed", e);
        }
    }

    /**
     * First collects the disks already attached to the VM, then creates one disk per "disks"
     * entry, named "<vmName>_Disk1", "<vmName>_Disk2" and so on, re-reads each from the disks
     * service and waits until all report ok. The returned list keeps the entry order that
     * createRhevClone relies on.
     */
    private ArrayList<Disk> createNewDisks(Vm vm, String vmName, Map<String, Object> baseVmConfig) throws Exception {

        assert (conn != null) : "RhevCreateNewVms::createNewDisks::Connection is null";
        assert (vm != null) : "RhevCreateNewVms::createNewDisks::vm is null";
        assert (baseVmConfig != null) : "RhevCreateNewVms::createNewDisks::baseVmConfig is null";

        if ((conn == null) || (vm == null) || (baseVmConfig == null)) {
            throw new Exception("Config data(Connection/VM/BaseConfig) is null");
        }

        List<Disk> rhevDisks = new ArrayList<Disk>();
        try {
            DiskAttachmentsService diskAttachmentsService = vmsService.vmService(vm.id()).diskAttachmentsService();
            List<DiskAttachment> diskAtachements = diskAttachmentsService.list().send().attachments();
            for (DiskAttachment diskAttachment : diskAtachements) {
                Disk disk = conn.followLink(diskAttachment.disk());
                rhevDisks.add(disk);
            }
        }
        catch (Exception e) {
            logger.error("Failed to delete failed vm disk : " + Log.backtrace(e));
        }
        
        List<Disk> newDisks = new ArrayList<Disk>();
        ArrayList<Disk> diskArray = new ArrayList<Disk>();
        List<HashMap<String, Object>> disksData = (ArrayList<HashMap<String, Object>>) baseVmConfig.get("disks");
        int count = 0;
        for (HashMap<String, Object> diskData : disksData) {
            try {
                String diskName = vmName + "_Disk" + ++count;

                Disk rhevDisk = reconstituteDisk(diskData, diskName, vm);

                DisksService disksService = systemService.disksService();
                DiskService diskService = disksService.diskService(rhevDisk.id());
                Disk disk = diskService.get().send().disk();

                Disk newDisk = null;
                // ArrayList.add always returns true, so newDisk is always the freshly read disk,
                // and newDisks and diskArray end up with the same elements.
                if (rhevDisks.add(rhevDisk)) {
                    newDisk = disk;
                }

                newDisks.add(newDisk);
                diskArray.add(newDisk);
            } catch (Exception e) {
                logger.error("Add RHEV disk failed for: " + Log.backtrace(e));
                throw new Exception("Adding Rhev disk failed", e);
            }
        }

        try {
            // A failed wait is wrapped and propagates, which makes createRhevClone mark the clone
            // failed and revert the VM.
            waitForDisksToBeCreated(vm, newDisks);
        } catch (Exception e) {
            throw new Exception("Waiting for disks failed ", e);
        }

        return diskArray;
    }

    /**
     * With dest set, picks the first storage domain whose name equals dest's datastore name
     * ignoring case; with dest null, fetches the domain by the disk entry's storage_domain_id.
     */
    private StorageDomain getStorageDomain(HashMap<String, Object> diskData, String defaultStorageDomainId) throws Exception {

        StorageDomainsService sdsService = systemService.storageDomainsService();
        List<StorageDomain> storageDomains = sdsService.list().send().storageDomains();

        StorageDomain storageDomain = null;
        String dataStoreName = null;
        if (dest != null) {
            dataStoreName = dest.getDatastoreName();
            assert (!StringUtils.isBlank(dataStoreName)) : "RhevCreateNewVms::createNewDisks::dataStoreName is blank";
        } else {
            assert (!StringUtils.isBlank(defaultStorageDomainId)) : "RhevCreateNewVms::getStorageDomain::defaultStorageDomainId is blank";
            storageDomain = sdsService.storageDomainService(defaultStorageDomainId).get().send().storageDomain();
        }

        if ((dataStoreName != null) && (storageDomain == null)) {
            for (StorageDomain s : storageDomains) {
                if (s.name().equalsIgnoreCase(dataStoreName)) {
                    storageDomain = s;
                    break;
                }
            }
        }

        assert (storageDomain != null);
        return storageDomain;
    }

    /**
     * Creates one disk on the VM through its disk attachments service and returns the disk from
     * the attachment the engine sends back.
     */
    private Disk reconstituteDisk(HashMap<String, Object> diskData, String diskName, Vm vm) throws Exception {
        DiskAttachmentsService diskAttachmentsService = vmsService.vmService(vm.id()).diskAttachmentsService();

        // size and actual_size are treated as GiB and multiplied by 1024^3 below, so 20 becomes
        // 21474836480 bytes; a missing value fails on unboxing.
        Long size = (Long) diskData.get("size");

        Long actualSize = (Long) diskData.get("actual_size");

        // Only "cow" and "raw", in any case, map to a format; other values leave it null, and a
        // missing entry throws on toString.
        Object volFormat = diskData.get("volume-format");
        DiskFormat volumeFormat = null;
        if (volFormat.toString().equalsIgnoreCase("cow")) {
            volumeFormat = DiskFormat.COW;
        } else if (volFormat.toString().equalsIgnoreCase("raw")) {
            volumeFormat = DiskFormat.RAW;
        }

        // Recognised interfaces are ide, spapr_vscsi, virtio and virtio_scsi, matched ignoring
        // case; anything else leaves the interface null.
        Object diskInterfaceType = diskData.get("disk-interface");
        DiskInterface diskInterface = null;
        if (diskInterfaceType.toString().equalsIgnoreCase("ide")) {
            diskInterface = DiskInterface.IDE;
        } else if (diskInterfaceType.toString().equalsIgnoreCase("spapr_vscsi")) {
            diskInterface = DiskInterface.SPAPR_VSCSI;
        } else if (diskInterfaceType.toString().equalsIgnoreCase("virtio")) {
            diskInterface = DiskInterface.VIRTIO;
        } else if (diskInterfaceType.toString().equalsIgnoreCase("virtio_scsi")) {
            diskInterface = DiskInterface.VIRTIO_SCSI;
        }

        // Boolean.valueOf gives true only for "true" in any case, so a missing entry gives false.
        Boolean bootable = Boolean.valueOf((String) diskData.get("boot"));

        Boolean shareable = Boolean.valueOf((String) diskData.get("shareable"));

        Boolean wipeAfterDelete = Boolean.valueOf((String) diskData.get("wipe-after-delete"));

        List<StorageDomain> storageDomains = new ArrayList<StorageDomain>();
        String defaultStorageDomainId = (String) diskData.get("storage_domain_id");

        StorageDomain storageDomain = null;
        try {
            storageDomain = getStorageDomain(diskData, defaultStorageDomainId);
        } catch (Exception e) {
            logger.error("Failed to get Storage Domains " + e);
            throw new Exception("Failed to get Storage Domains", e);
        }
        storageDomains.add(storageDomain);

        Disk disk = null;
        try {
            // The attachment is created inactive; activeVdisks turns it on once the image moves
            // are done.
            disk = diskAttachmentsService.add().attachment(
                    Builders.diskAttachment().disk(Builders.disk().name(diskName).provisionedSize(size * 1024 * 1024 * 1024)
                            .actualSize(actualSize * 1024 * 1024 * 1024).format(volumeFormat).storageDomains(storageDomains)
                            .shareable(shareable).wipeAfterDelete(wipeAfterDelete))
                            .interface_(diskInterface).bootable(bootable).active(false))
                    .send().attachment().disk();
        } catch (Exception e) {
            logger.debug("Create Rhev Disk failed " + e);
            throw new Exception("Create Rhev Disk failed " + e);
        }

        return disk;
    }

    /**
     * Sends the VM definition, then blocks until the engine reports it down; any failure,
     * including a timed-out wait, is rewrapped as "addToInventory failed".
     */
    private Vm addToInventory(RhevVirtualMachineManager vmm, Vm vm) throws Exception {
        Vm newVm = null;
        try {
            newVm = vmsService.add().vm(vm).send().vm();
            waitForVmToBeCreated(newVm);
        } catch (Exception e) {
            logger.debug("addToInventory failed for " + vm.name() + ", reason = " + e.getMessage());
            throw new Exception("addToInventory failed", e);
        }
        return newVm;
    }

    /**
     * Polls the VM's status up to 10 times, about one second apart, and returns as soon as it
     * reads "down". If no poll sees down, count reaches 10 and an exception is thrown; an
     * interrupted sleep is logged and still uses up one try.
     */
    private void waitForVmToBeCreated(Vm vm) throws Exception {
        int count = 0;
        final int MAX_RETRIES = 10;

        for (; count < MAX_RETRIES; count++) {
            try {
                VmStatus status = vmsService.vmService(vm.id()).get().send().vm().status();
                String state = null;
                if (status != null) {
                    state = status.value();
                }

                if (state != null) {
                    if ("down".equalsIgnoreCase(state)) {
                        break;
                    }
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.debug("VM Disk creation interrupted " + e);
            }
        }

        if (count == MAX_RETRIES) {
            logger.error("Too many  retries waiting for disk to be created");
            throw new Exception("Too many retries waiting for VM to be created");
        }
    }

    /**
     * Polls the VM's disk attachments about once a second until every disk reports "ok", allowing
     * 60 polls per disk, for example 180 for three disks. If the number of attached disks ever
     * differs from the number requested, it throws at once.
     */
    private void waitForDisksToBeCreated(Vm vm, List<Disk> newDisks) throws Exception {
        int count = 0;
        int numberOfDisks = newDisks.size();
        int disksCreated = 0;
        // With no disks the limit is zero, so the loop never runs, disksCreated and numberOfDisks
        // are both zero and the method returns normally.
        final int MAX_RETRIES = 60 * numberOfDisks;

        while (count < MAX_RETRIES) {
            disksCreated = 0;
            VmService vmService = vmsService.vmService(vm.id());
            DiskAttachmentsService diskAttachmentsService = vmService.diskAttachmentsService();
            List<DiskAttachment> diskAttachments = diskAttachmentsService.list().send().attachments();
            List<Disk> disks = new ArrayList<Disk>();
            try {
                for (DiskAttachment diskAttachment : diskAttachments) {
                    Disk disk = conn.followLink(diskAttachment.disk());
                    disks.add(disk);
                }
            } catch (Exception e) {
                logger.debug("Failed to get Disks " + e);
            }

            if (numberOfDisks == 0) {
                throw new Exception("No disks");
            }

            assert (disks != null);
            if (disks.size() != numberOfDisks) {
                throw new Exception("Disks changed mid clone operation");
            }

            for (Disk disk : disks) {
                DiskStatus status = disk.status();
                String state = null;
                if (status != null) {
                    state = status.value();
                }

                if ("ok".equalsIgnoreCase(state)) {
                    disksCreated++;
                }
            }

            if (disksCreated == numberOfDisks) {
                break;
            }

            try {
                // count advances only here, so a poll that finds every disk ok breaks out without
                // using a try.
                count++;
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.debug("Disks creation was interrupted " + e);
            }
        }

        assert (count <= MAX_RETRIES) : "RhevCreateNewVms::waitForDisksToBeCreated::count exceeds max retries, count = " + count;
        assert (disksCreated <= numberOfDisks) : "RhevCreateNewVms::waitForDisksToBeCreated::disks created = " + disksCreated + " numberOfDisks = " + numberOfDisks;
        if (disksCreated != numberOfDisks) {
            throw new Exception("Too many retries waiting for disks to be created");
        }
    }

    /**
     * Builds the storage-relative path of a disk's image as "<subpath><domain id>/images/<disk
     * id>/<image id>". The domain is the first whose name matches dest's datastore name, falling
     * back to the disk's first storage domain when the search finds none.
     */
    private String getPathToDisk(Disk disk) throws Exception {
        String storageDomainName = null;

        if (dest != null) {
            logger.debug("dest=" + dest.toString());
            storageDomainName = dest.getDatastoreName();
            logger.debug("getPathToDisk::storageDomainName = " + storageDomainName);
        }

        String storageDomainUUID = null;

        StorageDomainsService sdsService = systemService.storageDomainsService();

        // When the search finds a match it is sent twice, once to test the count and once to read
        // the id.
        if (sdsService.list().search("name=" + storageDomainName).send().storageDomains().size() > 0) {
            storageDomainUUID = sdsService.list().search("name=" + storageDomainName).send().storageDomains().get(0).id();
        } else if (disk.storageDomains().size() > 0) {
            storageDomainUUID = disk.storageDomains().get(0).id();
        }

        assert (storageDomainUUID != null) : "RhevCreateNewVms::getPathToDisk::storageDomainUUID is null";

        String storagePath = sdsService.storageDomainService(storageDomainUUID).get().send().storageDomain().storage().path();
        assert (storagePath != null) : "RhevCreateNewVms::getPathToDisk::storagePath is null";

        // Storage paths are expected under "/pelvemex"; the substring below strips that prefix.
        assert (storagePath.startsWith("/pelvemex"));

        // The path is made relative to "/pelvemex" with its leading slash dropped. For example,
        // "/pelvemex/vmstore/rhev" gives "vmstore/rhev/<domain>/images/<diskId>/<imageId>". A
        // storage path of exactly "/pelvemex" gives no prefix.
        String subpath = storagePath.substring("/pelvemex".length());

        if (!StringUtils.isBlank(subpath) && subpath.length() > 1) {
            subpath = subpath.substring(1);        // Skip the leading /
            subpath = subpath + "/";
        }

        String diskId = disk.id();
        assert (diskId != null) : "RhevCreateNewVms::getPathToDisk::diskId is null";

        String imageId = disk.imageId();
        assert (imageId != null) : "RhevCreateNewVms::getPathToDisk::imageId is null";

        String pathToDisk = subpath + storageDomainUUID + "/images/" + diskId + "/" + imageId;

        assert (!StringUtils.isEmpty(pathToDisk)) : "RhevCreateNewVms::getPathToDisk::pathToDisk is empty";

        return pathToDisk;
    }

    /**
     * Reads the VM's permissions and turns each into a RhevVmPermission carrying names as well as
     * ids. Roles, users and groups are listed in full only when the VM has permissions; each
     * embedded reference is swapped for the listed entry with the same id, so names come from
     * those lists, and an unmatched reference is used as it is.
     */
    private List<RhevVmPermission> getPermissions(Vm vm) throws RhevException {
        assert (vm != null) : "getPermissions: vm is null";

        List<RhevVmPermission> rhevVmPermissions = Lists.newArrayList();
        VmService vmService = null;
        try {
            vmService = systemService.vmsService().vmService(vm.id());
            List<Permission> vmPermissions = vmService.permissionsService().list().send().permissions();

            RolesService rolesService = systemService.rolesService();
            UsersService usersService = systemService.usersService();
            GroupsService groupService = systemService.groupsService();

            if (CollectionUtils.isNotEmpty(vmPermissions)) {
                List<Role> roles = rolesService.list().send().roles();
                List<User> users = usersService.list().send().users();
                List<Group> groups = groupService.list().send().groups();

                assert (roles != null) : "roles is null";
                assert (users != null) : "users is null";
                assert (groups != null) : "groups is null";

                for (Permission vmPermission : vmPermissions) {
                    Role role = vmPermission.role();
                    User user = vmPermission.user();
                    Group group = vmPermission.group();

                    RhevRole rhevRole = null;
                    // A permission without a role id is an error, as is one with neither a user id
                    // nor a group id.
                    if (role != null && role.idPresent()) {
                    	for (Role r : roles) {
                    		if (StringUtils.equals(r.id(), role.id())) {
                    			role = r;
                    			break;
                    		}
                    	}
                        rhevRole = new RhevRole(role.id(), role.name());
                    } else {
                        logger.error("Role info of permission is missing for VM " + vm.name());
                        throw new RhevException("Role info of permission is missing for VM " + vm.name());
                    }

                    // A user takes precedence over a group when a permission carries both.
                    if (user != null && user.idPresent()) {
                    	for (User u : users) {
                    		if (StringUtils.equals(u.id(), user.id())) {
                    			user = u;
                    			break;
                    		}
                    	}
                        RhevUser rhevUser = new RhevUser(user.id(), user.name());
                        rhevVmPermissions.add(new RhevVmPermission(rhevRole, rhevUser));
                    } else if (group != null && group.idPresent()) {
                    	for (Group g : groups) {
                    		if (StringUtils.equals(g.id(), group.id())) {
                    			group = g;
                    			break;
                    		}
                    	}
                        RhevGroup rhevGroup = new RhevGroup(group.id(), group.name());
                        rhevVmPermissions.add(new RhevVmPermission(rhevRole, rhevGroup));
                    } else {
                        logger.error("User/Group info of permission is missing for VM " + vm.name());
                        throw new RhevException("User/Group info of permission is missing for VM " + vm.name());
                    }
                }
            }
        } catch (Exception e) {
            // RhevExceptions pass through; other failures are wrapped with the VM name.
            if (e instanceof RhevException) {
                throw (RhevException) e;
            }
            logger.error("Get permissions of VM " + vm.name() + " failed:" + Log.backtrace(e));
            throw new RhevException("Get permissions of VM " + vm.name() + " failed.", e);
        }
        return rhevVmPermissions;
    }
}
