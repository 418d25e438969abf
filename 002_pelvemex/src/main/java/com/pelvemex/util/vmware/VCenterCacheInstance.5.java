package com.pelvemex.util.vmware;
import com.google.common.collect.Sets;
import com.pelvemex.job.JobService;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.MultiValueLogThrottler;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PhaseTimer;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.virtualization.iface.node.VirtualNode;
import com.pelvemex.virtualization.impl.vmware.node.VmwareNodeCacheManager;
import com.pelvemex.vm.GlobalDuplicateUuidDetector;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.TagCollectionImpl;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.VmGuestOsInfo;
import com.pelvemex.vm.vcenter.VmwareTagCollection;
import com.pelvemex.vm.vcenter.VmwareVirtualMachine;
import com.vmware.vim25.ArrayOfCustomFieldDef;
import com.vmware.vim25.ArrayOfCustomFieldValue;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfVirtualDevice;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.CustomFieldValue;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.util.MorUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class VCenterCacheInstance {
    private static final PelvemexDebugLogger tLogger = PelvemexDebugLogger.getLogger("vcentercache");

    protected VCenterPerformanceInstance vCenterPerformance;

    private VirtualMachineManager vmManager;

    private MultiValueLogThrottler vmLogThrottler;

    private DuplicateUuidDetector dupUuidDetector;

    /**
     * Build a list of cached virtual machine objects from the VMs found by the Navigator.
     * VMs that look partially configured are skipped in the first pass and processed
     * in a second pass.
     * @param vc - the vCenter connection
     * @param cachedVms - a collection of cached VMs
     * @param vmsOut - the map of VMs that this function fills
     * @param newNodeCacheManager - the node cache manager used to build the virtual nodes
     */
    private void buildCachedVirtualMachines(
        VcConnection vc, NavigatorResult cachedVms,
        Map<String, VirtualMachine> vmsOut,
        VmwareNodeCacheManager newNodeCacheManager) {
        PerformanceTimer getVmPropertiesTimer = new PerformanceTimer("buildCacheVms-getVmProperties");
        PerformanceTimer addDiskTimer = new PerformanceTimer("buildCacheVms-addDisk");
        PerformanceTimer addFileTimer = new PerformanceTimer("buildCacheVms-addFile");
        PerformanceTimer trackDupUuidTimer = new PerformanceTimer("buildCacheVms-trackDupUuid");
        PerformanceTimer globalDupUuidTimer = new PerformanceTimer("buildCacheVms-globalkDupUuid");
        PerformanceTimer buildViNode = new PerformanceTimer("buildCacheVms-buildViNode");
        PhaseTimer timer = new PhaseTimer(this.tLogger, "buildCacheVms");

        timer.nextPhase("buildCacheVms starts, vm count is " + cachedVms.size(), 2);

        Set<ManagedObjectReference> processedCachedVms = Sets.newHashSet();
        int i=0;
        int cacheVmLoopCount = 1;
        // Runs at most two passes over cachedVms. The first pass skips VMs that
        // isPartiallyConfiguredVm flags. A second pass runs only if some VM was left unprocessed,
        // and it drops that check. For example, with 5 VMs and one flagged, pass one processes 4,
        // the set size 4 differs from i = 5, and pass two picks up the remaining VM.
        while (true) {
            if (i >= cachedVms.size()) {
                // End of a pass: start a second pass for the VMs skipped in the first one
                if ((processedCachedVms.size() == i) || (cacheVmLoopCount == 2)) {
                    break;
                }
                cacheVmLoopCount++;
                i = 0;
                if (cacheVmLoopCount > 2) {
                    break;
                }
                continue;
            }
            // Declared outside the try so the catch below can name the VM. If it is still null
            // there, the failure happened before a cache object was built and the VM is logged as
            // "Unknown".
            VirtualMachineCacheObj cacheObj = null;
            if (processedCachedVms.contains(cachedVms.getMOR(i)) ||
                ((cacheVmLoopCount < 2) &&
                 isPartiallyConfiguredVm(cachedVms.getPropertyValueAsString(i, "config.instanceUuid"), vc, cachedVms.getMOR(i)))) {
                i++;
                continue;
            }
            // The VM counts as processed before any work is tried. A VM that later fails, throws
            // or has no usable datastore is therefore not retried in the second pass, which only
            // handles VMs skipped by the partial-configuration check.
            processedCachedVms.add(cachedVms.getMOR(i));
            try {
                ArrayOfManagedObjectReference datastoreArray = (ArrayOfManagedObjectReference)cachedVms.getPropertyValue(i, "datastore");
                if (datastoreArray == null) {
                    this.tLogger.debug("vm datastore is null, continue");
                    i++;
                    continue;
                }
                ManagedObjectReference[] datastoreMORs = datastoreArray.getManagedObjectReference();
                if ((datastoreMORs == null) || (datastoreMORs.length == 0)) {
                    this.tLogger.debug("vm datastore mor is null or size==0, continue");
                    i++;
                    continue;
                }
                // Tries each datastore of the VM in turn. The VM is finished with the first
                // datastore hosted by the appliance that yields a globally unique UUID, or when
                // the duplicate tracker declines it. Any other rejection moves on to the next
                // datastore and rebuilds the cache object from scratch.
                for (int j=0; j<datastoreMORs.length; j++) {
                    ManagedObjectReference datastoreMOR = datastoreMORs[j];
                    if (datastoreMOR == null) {
                        this.tLogger.debug("vm datastore MOR array has null object at index " + j + ". skipping");
                        continue;
                    }
                    if (hostedByAppliance(datastoreMOR) == false) {
                        this.tLogger.debug(
                            "Datastore MOR: " +
                            datastoreMOR.get_value() +
                            " VM name: " +
                            cachedVms.getPropertyValueAsString(i, "name") +
                            " vmVcenterUuid: " +
                            cachedVms.getPropertyValueAsString(i, "config.instanceUuid") +
                            " vmBiosUuid: " +
                            cachedVms.getPropertyValueAsString(i, "config.uuid") +
                            " not hosted by us, skip");
                        continue;
                    }

                    getVmPropertiesTimer.start();
                    // Get the VM properties.
                    cacheObj = getVirtualMachineCacheObj(cachedVms, newNodeCacheManager, i);
                    getVmPropertiesTimer.stop();
                    if (cacheObj == null) {
                        this.tLogger.debug("cannot create cache object, skipping");
                        continue;
                    }
                    addDiskTimer.start();
                    addDisks(cacheObj, cachedVms, i);
                    addDiskTimer.stop();

                    // The datastore list comes from the disks, so addDisks must run before this
                    // point. A VM with no disks passes an empty list to proceedVmDiscovery.
                    List<com.pelvemex.vm.Datastore> datastores = new ArrayList<>();
                    if (cacheObj.getDisks() != null) {
                        for (VirtualMachineCacheObj.Disk disk : cacheObj.getDisks()) {
                            datastores.add(disk.getDatastore());
                        }
                    }
                    if (!proceedVmDiscovery(cacheObj.getVCenterUuid(), datastores)) {
                        continue;
                    }
                    // Get the instance object
                    VmwareVirtualMachine vm = new VmwareVirtualMachine(vmManager, vCenterPerformance, cacheObj, datastores);
                    this.tLogger.debug2("VCenterCacheInstance.buildCachedVirtualMachines: prepare VmwareVirtualMachine for warehouse: " + vm.toString());

                    addFileTimer.start();
                    addAllFilesToVm(vm, cachedVms, i);
                    addFileTimer.stop();
                    vm.discoverSubdir();
                    trackDupUuidTimer.start();
                    DuplicateUuidDetector.DuplicateUuidTrackerResult trackerResult =
                        dupUuidDetector.trackDuplicatesAndUpdateCache(vc, vm, vmsOut, cachedVms.getMOR(i));
                    trackDupUuidTimer.stop();
                    // This break leaves the datastore loop for this VM, so a VM the tracker
                    // declines is not tried on its other datastores.
                    if (!trackerResult.isAddedToCache()) {
                        // don't track the VM at this point
                        break;
                    }

                    // A VM in an active SYNC_VM job reuses the Pelvemex UUID already associated with
                    // its UUID instead of going through setPelvemexUuid. If no association exists,
                    // the VM is skipped and any entry for it is dropped from vmsOut.
                    if (isSyncVmOperation(vm)) {
                        this.tLogger.debug("VM is part of SyncVm operation: " + vm.name() + ", " + vm.uuid());
                        String pelvemexUuid = getUuidAssociation().getPelvemexUuid(vm.uuid());
                        if (StringUtils.isBlank(pelvemexUuid)) {
                            String message = "Failed to find pelvemexUuid for VM in SyncVm operation";
                            LogThrottler.logHourly(Log.Message.VCACHE_VM_SKIPPED_INCOMPLETE, vm.name(), vm.uuid(), getVCenterHostname(), message);
                            vmsOut.remove(vm.uuid());
                            continue;
                        } else {
                            vm.setPelvemexUuid(pelvemexUuid);
                        }
                    } else {
                        //Set the pelvemex unique UUID for that VM
                        try {
                            getUuidAssociation().setPelvemexUuid(vm);
                        } catch (IncompleteVmException e) {
                            LogThrottler.logHourly(Log.Message.VCACHE_VM_SKIPPED_INCOMPLETE, vm.name(), vm.uuid(), getVCenterHostname(), e.toString());
                            vmsOut.remove(vm.uuid());
                            continue;
                        }
                    }

                    // The VM is only kept with a non-empty Pelvemex UUID. Otherwise its entry is
                    // dropped from vmsOut and the hourly skip message is logged.
                    if ((vm.getPelvemexUuid() != null) && !vm.getPelvemexUuid().equals("")) {

                        if (newNodeCacheManager != null) {
                            buildViNode.start();
                            assert (vc.isValid()) : "Invalid connection" + vc.toString();
                            // The assert only fires with assertions enabled, so the connection is
                            // checked again explicitly before managed entities are created from
                            // it.
                            if (vc.isValid() == false) {
                                throw new VirtualMachineManager.ConnectionError("buildCachedVirtualMachines: cannot create a managed entity object. Reason: the connection with the vCenter is already bad");

                            }
                            //create virtual node
                            ManagedEntity entity = MorUtil.createExactManagedEntity(vc.getServiceInstance().getServerConnection(), cachedVms.getMOR(i));
                            ManagedEntity parentEntity = null;
                            // A VM without a parent MOR gets a node built with a null parent
                            // entity.
                            if (cacheObj.getParentMor() != null) {
                                parentEntity = MorUtil.createExactManagedEntity(vc.getServiceInstance().getServerConnection(), cacheObj.getParentMor());
                            }
                            VirtualNode vNode = newNodeCacheManager.createNode(entity, parentEntity, cacheObj.isTemplate(), vm.uuid());
                            // The node path is copied to both the cache object and the VM so the
                            // two agree. If no node is created, neither path is set.
                            if (vNode != null) {
                                cacheObj.setPath(vNode.getPath());
                                vm.setPath(vNode.getPath());
                            }
                            buildViNode.stop();
                        }

                        // track and check for duplicate VM UUIDs across all VCs
                        globalDupUuidTimer.start();
                        boolean isGlobalUnique = GlobalDuplicateUuidDetector.getInstance().vmUnique(vm, vmManager);
                        globalDupUuidTimer.stop();
                        // A unique VM ends the datastore loop. A duplicate is removed from vmsOut
                        // and the next datastore is tried.
                        if (isGlobalUnique) {
                            break;
                        } else {
                            // Remove the duplicate UUID from the VM list
                            vmsOut.remove(vm.uuid());
                        }
                    } else {
                        LogThrottler.logHourly(Log.Message.VCACHE_VM_SKIPPED_NULL_TUUID, vm.name(), vm.uuid(), getVCenterHostname());
                        vmsOut.remove(vm.uuid());
                    }
                }
            } catch (Exception ex) {
                String affectedVm = "Unknown";
                if (cacheObj != null) {
                    affectedVm = cacheObj.name;
                }
                LogThrottler.logEveryTenMins(Log.Message.VCACHE_BUILD_VM_CACHE_UNEXPECTED_ERROR, affectedVm, Log.backtrace(ex));
            }
            i++;
        }

        vmLogThrottler.logMessages();

        this.tLogger.debug4(getVmPropertiesTimer.toString());
        this.tLogger.debug4(addDiskTimer.toString());
        this.tLogger.debug4(addFileTimer.toString());
        this.tLogger.debug4(trackDupUuidTimer.toString());
        this.tLogger.debug4(globalDupUuidTimer.toString());
        this.tLogger.debug4(buildViNode.toString());
        timer.done(false, 2);
    }

    private boolean isPartiallyConfiguredVm(String vmUuid, VcConnection vc, ManagedObjectReference moRef) {
        // Locks vc.morMap for the lookup. The answer depends on which MOR is cached for this
        // instanceUuid.
        synchronized (vc.morMap) {
            ManagedObjectReference cachedMor = vc.getVmCachedObjectReference(vmUuid);
            // A VM is partial only when another MOR is already cached under the same instanceUuid.
            // No cached entry, or the same MOR, means it is treated as a normal VM.
            if ((cachedMor != null) && !cachedMor.equals(moRef)) {
                this.tLogger.warn("VM " + moRef.get_value() + " is a partially configured VM with the same instanceUuid "
                    + vmUuid + " as an existing VM");
                return true;
            }
            return false;
        }
    }

    private boolean isSyncVmOperation(VirtualMachine vm) {
        String key = vm.uuid();
        return JobService.getInstance().isRestrictedWorkflowActive(Collections.singletonList(key),
                Collections.singletonList(JobType.SYNC_VM));
    }

    /**
     * Returns null, not an empty list, when neither source yields a tag. Metadata collections come
     * before custom attribute collections.
     */
    private List<TagCollection> prepareVMtags(NavigatorResult cachedVms, int vmIndex) {
        List<TagCollection> tags = null;

        List<TagCollection> vmTags    = prepareVMmetadata(cachedVms, vmIndex);
        List<TagCollection> customAttrTags = prepareVMcustomAttr(cachedVms, vmIndex);

        if (CollectionUtils.isNotEmpty(vmTags)) {
            tags = new ArrayList<>();
            tags.addAll(vmTags);
        }

        if (CollectionUtils.isNotEmpty(customAttrTags)) {
            if (tags == null) {
                tags = new ArrayList<>();
            }
            tags.addAll(customAttrTags);
        }

        return tags;
    }

    private List<TagCollection> prepareVMmetadata(NavigatorResult cachedVms, int vmIndex) {
        List<TagCollection> tags = null;
        String srcInstance = getVCenterHostname();
        // Each property that has a non-blank value becomes a single-value entry. All entries go
        // into one VSPHERE_METADATA collection stamped with the vCenter host name and the
        // navigator timestamp.
        String[] vmMetaDatas = {
            "config.hardware.numCPU",
            "config.hardware.memoryMB",
            "guest.guestId",
            "guest.guestFamily",
            "guest.guestFullName",
            "guest.ipAddress",
            "config.guestFullName",
            "config.guestId",
            "guest.screen.width",
            "guest.screen.height"
        };

        HashMap<String, List<String>> keyValuePairs = new HashMap<>();
        for (String metadata : vmMetaDatas) {
            String value = cachedVms.getPropertyValueAsString(vmIndex, metadata);
            // Apparently, getPropertyValueAsString can return null in some cases.
            if ((value != null) && (value.trim().length() > 0)) {
                List<String> valueList = new ArrayList<>();
                valueList.add(value);
                keyValuePairs.put(metadata, valueList);
            }
        }

        if (!keyValuePairs.isEmpty()) {
            tags = new ArrayList<>();
            TagCollectionImpl tagObject = new TagCollectionImpl("VSPHERE_METADATA", srcInstance, keyValuePairs, cachedVms.getTimestamp());
            this.tLogger.debug("VCenterCacheInstance.prepareVMmetadata: add tagObject: " + tagObject.getTagCollectionAsString());
            tags.add(tagObject);
        }

        return tags;
    }

    private List<TagCollection> prepareVMcustomAttr(NavigatorResult cachedVms, int vmIndex) {
        String srcInstance = getVCenterHostname();
        List<TagCollection> tags = null;
        HashMap<String, List<String>> keyValuePairs = new HashMap<>();

        Map<Integer, String> cfdMap = getCustomFieldDefMap(cachedVms, vmIndex);
        ArrayOfCustomFieldValue cfvArrayObject = (ArrayOfCustomFieldValue)cachedVms.getPropertyValue(vmIndex, "customValue");
        HashMap<Integer, String> keyToNameMap = new HashMap<>();

        if (cfvArrayObject != null) {
            CustomFieldValue[] cfv = cfvArrayObject.CustomFieldValue;
            if (cfv != null) {
                for (int i = 0; i < cfv.length; i++) {
                    // All VMWare custom field values are strings
                    String value = ((CustomFieldStringValue)cfv[i]).value;
                    if ((value != null) && (value.trim().length() > 0)) {
                        Integer intKey = new Integer(cfv[i].getKey());
                        // Values whose key has no definition with a name are logged and dropped.
                        // Values are keyed by field name, so two keys sharing a name keep only the
                        // later value. keyToNameMap keeps the numeric key for each stored name.
                        String key = cfdMap.get(intKey);
                        if (key != null) {
                            List<String> valueList = new ArrayList<>();
                            valueList.add(value);
                            keyValuePairs.put(key, valueList);
                            keyToNameMap.put(intKey, key);
                        } else {
                            this.tLogger.debug("prepareVMcustomAttr: Failed to lookup Custom Field Def for key: " + cfv[i].getKey());
                        }
                    }
                }
            }
        }

        if (!keyValuePairs.isEmpty()) {
            tags = new ArrayList<>();
            VmwareTagCollection tagObject =
                new VmwareTagCollection("VSPHERE_CUSTOM_ATTRIBUTES", srcInstance, keyValuePairs, cachedVms.getTimestamp());
            tagObject.setCustomAttrKeyToNameMap(keyToNameMap);

            this.tLogger.debug("VCenterCacheInstance.prepareVMcustomAttr: add tagObject: " + tagObject.getTagCollectionAsString());
            tags.add(tagObject);
        }

        return tags;
    }

    private Map<Integer, String> getCustomFieldDefMap(NavigatorResult cachedVms, int vmIndex) {
        HashMap<Integer, String> map = new HashMap<>();

        ArrayOfCustomFieldDef cfdArrayObject = (ArrayOfCustomFieldDef)cachedVms.getPropertyValue(vmIndex, "availableField");
        if (cfdArrayObject != null) {
            CustomFieldDef[] cfda = cfdArrayObject.CustomFieldDef;
            if (cfda != null) {
                for (int i = 0; i < cfda.length; i++) {
                    // Definitions without a name are left out, so their values are later dropped.
                    // A repeated key keeps the last name seen.
                    if (cfda[i].getName() != null) {
                        map.put(new Integer(cfda[i].getKey()), cfda[i].getName());
                    }
                }
            }
        }
        return map;

    }


    /**
     * Creates a new VirtualMachineCacheObj object from the properties of the
     * VM at the given index.
     * @param cachedVms - a vector of VM objects
     * @param nodeCacheManager - used to look up the host name
     * @param i - index into the @param cachedVms
     * @return VirtualMachineCacheObj, or null if it cannot be created
     */
    VirtualMachineCacheObj getVirtualMachineCacheObj(
        NavigatorResult cachedVms,
        VmwareNodeCacheManager nodeCacheManager,
        int i) {
        try {
            List<TagCollection> tags = null;

            // Get each property.
            String name = cachedVms.getPropertyValueAsString(i, "name");
            name = unescapeVmName(name);
            Boolean isTemplate = cachedVms.getPropertyValueAsBoolean(i, "config.template");
            String biosUuid = cachedVms.getPropertyValueAsString(i, "config.uuid");
            String vcenterUuid = cachedVms.getPropertyValueAsString(i, "config.instanceUuid");
            this.tLogger.debug("getVirtualMachineCacheObj: biosUuid:" + biosUuid + ", vcenterUuid:" + vcenterUuid);
            String power = cachedVms.getPropertyValueAsString(i, "runtime.powerState");

            ManagedObjectReference hostMOR = (ManagedObjectReference)cachedVms.getPropertyValue(i, "runtime.host");
            // Stays empty when the VM has no runtime host or the node cache has no node for it.
            String hostname = "";
            if (hostMOR != null) {
                VirtualNode node = nodeCacheManager.findNodeById(hostMOR.getVal());
                if (node != null) {
                    hostname = node.getName();
                }
            }

            ManagedObjectReference moref = cachedVms.getMOR(i);
            if (moref == null) {
                vmLogThrottler.trackLogMessage(Log.Message.VCENTER_GET_VM_CACHE_INVALID_UUID, name);
                return null;
            }

            // An empty instanceUuid cannot identify the VM, so no cache object is built. Any
            // exception thrown while reading properties ends in the Throwable catch below and also
            // returns null.
            if (vcenterUuid.isEmpty()) {
                vmLogThrottler.trackLogMessage(Log.Message.VCENTER_GET_VM_CACHE_INVALID_UUID, name);
                return null;
            }

            ManagedObjectReference parentMoref = (ManagedObjectReference)cachedVms.getPropertyValue(i, "parent");

            // With tag collection enabled, any exception from prepareVMtags is logged and tags
            // stay null. One bad custom attribute therefore also drops the vSphere metadata tags.
            if (Constants.getTagCollectionDisable() == false) {
                try {
                    tags = prepareVMtags(cachedVms, i);
                } catch (Exception ex) {
                    this.tLogger.error("Failed to get the custom attribute.", ex);
                }
            }

            // Use interned strings
            String powerStr = power != null ? power.intern() : power;
            String hostnameStr = hostname != null ? hostname.intern() : hostname;

            // Build the cache object
            VirtualMachineCacheObj vm =
                new VirtualMachineCacheObj(name, isTemplate, biosUuid, vcenterUuid, moref.getVal(), powerStr,
                    hostnameStr, System.currentTimeMillis(), parentMoref, tags);

            // Kept in its own try so that unexpected types for memory or CPU only lose these two
            // values, not the whole cache object.
            try {
                Object memoryProvisionedMB = cachedVms.getPropertyValue(i, "config.hardware.memoryMB");
                Object numCpu = cachedVms.getPropertyValue(i, "config.hardware.numCPU");
                if (memoryProvisionedMB != null) {
                    vm.setMemoryProvisionedMB( (Integer)memoryProvisionedMB);
                }
                if (numCpu != null) {
                    vm.setNumCpu((Integer)numCpu);
                }
             } catch (Exception e) {
                 this.tLogger.error("Exception reading VM properties 'config.hardware.memoryMB' or 'config.hardware.numCPU'", e);
             }

             // Get the guest operating system version.
             VmGuestOsInfo vmGuestOsInfo = getVmGuestInfo(cachedVms, i);
             vm.setGuestOsInfo(vmGuestOsInfo);

             return vm;
         } catch (Throwable e) {
             Log.log(Log.Message.VCENTER_GET_VM_CACHE_FAILED, e.getMessage());
             return null;
         }
    }

    /**
     * Adds the disks of the VM to the cache object and sets its support mode
     * when no disks are found.
     * @param vmCacheObj - object containing information about the vm
     * @param cachedVms - a collection of cached VMs
     * @param vmIndex - index into the @param cachedVms
     */
    private void addDisks(VirtualMachineCacheObj vmCacheObj, NavigatorResult cachedVms, int vmIndex) {

        VirtualMachineFileLayoutEx layout = (VirtualMachineFileLayoutEx)cachedVms.getPropertyValue(vmIndex, "layoutEx");
        ArrayOfVirtualDevice deviceArray = (ArrayOfVirtualDevice)cachedVms.getPropertyValue(vmIndex, "config.hardware.device");

        if (deviceArray != null) {
            // Process each virtual device, filtering out the disks and the datastores
            // they reside on.
            addDisksInternal(vmCacheObj, layout, deviceArray.getVirtualDevice());
            //look at support mode mask to test for nullity
            if (vmCacheObj.supportModeIsNull(vmCacheObj.supportMode)) {
                if (RecoveryManagerImpl.getInstance().isVMwareRecoveryPlaceholderVm(vmCacheObj.getName())) {
                    vmCacheObj.addSupportMode(VirtualMachineCacheObj.SUPPORT_MODE_RECOVERY_PLACEHOLDER_VM);
                } else {
                    vmCacheObj.addSupportMode(VirtualMachineCacheObj.SUPPORT_MODE_MISSING_DISKS);
                }
            }
        } else {
            // Without a device array, the VM is marked as missing disks with no placeholder check.
            vmCacheObj.addSupportMode(VirtualMachineCacheObj.SUPPORT_MODE_MISSING_DISKS);
        }
    }
}
