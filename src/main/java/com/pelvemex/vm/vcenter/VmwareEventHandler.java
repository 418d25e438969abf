/*
 * Applies one vCenter change event to a vCenter's in-memory VM cache and then asks the warehouse
 * to refresh the affected VMs. run() holds the warehouse service's monitor for the whole dispatch.
 * Inside each case it takes the vCenter's VM-map lock only around reads and writes of the cached
 * VMs, and releases it before calling refreshVm. Tag events pass through updateVMTags to one of
 * two helpers, which change the VM's tag collections under that VM's tag-collection lock. After
 * the switch, if the event touched a VM that has an RPO snapshot, one low-priority high-frequency
 * snapshot event is published.
 */
package com.pelvemex.vm.vcenter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.event.vmware.VmwareEntityRenameEvent;
import com.pelvemex.event.vmware.VmwareEvent;
import com.pelvemex.event.vmware.VmwareQueryVmsEvent;
import com.pelvemex.event.vmware.VmwareReConfigureVmEvent;
import com.pelvemex.event.vmware.VmwareVMCustomFieldDefEvent;
import com.pelvemex.event.vmware.VmwareVMHostChangeEvent;
import com.pelvemex.event.vmware.VmwareVMInventoryPathChangeEvent;
import com.pelvemex.event.vmware.VmwareVMOutEvent;
import com.pelvemex.event.vmware.VmwareVMPowerStateEvent;
import com.pelvemex.event.vmware.VmwareVMSnapshotEvent;
import com.pelvemex.event.vmware.VmwareVMTagEvent;
import com.pelvemex.event.vmware.VmwareVMTemplateEvent;
import com.pelvemex.event.vmware.VmwareVMVDiskChangeEvent;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.rposnapshot.model.RPOSnapshot;
import com.pelvemex.rposnapshot.model.RPOSnapshotManager;
import com.pelvemex.util.Log;
import com.pelvemex.util.vmware.DatastoreCacheObj;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.TagCollection;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineManagerUtil;
import com.pelvemex.warehouse.WarehouseManagerService;
import com.pelvemex.warehouse.vd.VdWarehouseImpl;
import com.pelvemex.warehouse.vm.VmWarehouseImpl;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each instance carries one event and the vCenter it came from, and handles that event each time
 * run() is called. Locks are taken in a fixed nesting order: the warehouse service first, then the
 * vCenter VM-map lock, then a VM's tag-collection lock.
 */
@SuppressWarnings("rawtypes")
public class VmwareEventHandler implements Runnable {

    /**
     * A single static logger writes to the named "vcentercache" category rather than to a category
     * named after this class.
     */
    private static final Logger logger = Logger.getLogger("vcentercache");

    /**
     * The event that run() dispatches on. It can be swapped through setVmwareEvent, and run()
     * reads it again at the end to choose the snapshot event type.
     */
    private VmwareEvent vmwareEvent;
    /**
     * The vCenter whose virtualMachines map, VM-map lock, MOR-to-instance-uuid map, datastore
     * cache and property collector are read and changed here.
     */
    private VmwareVCenterAdv vmwareVCenter;

    public VmwareEventHandler(VmwareEvent vmwareEvent, VmwareVCenterAdv vmwareVCenter) {
        this.vmwareEvent = vmwareEvent;
        this.vmwareVCenter = vmwareVCenter;
    }

    /**
     * Writes one metadata property into every collection whose source type is VSPHERE_METADATA and
     * whose source instance is this vCenter. The entry under the event's property name is replaced
     * with the list of all event values. The event's keys are discarded. If no collection matches,
     * nothing is created.
     */
    private void updateVmMetadataTags(String sourceInstance, List<TagCollection> tagCollection, VirtualMachine vm,
            VmwareVMTagEvent evt) {
        String sourceType = "VSPHERE_METADATA";
        String name = evt.getName();
        Map<String, String> evtKeyValues = evt.getKeyValues();
        Object tagCollectionsLock = vm.getTagCollectionsLock();
        // The VM's own tag-collection lock is held while the list is walked and changed, which is
        // the same lock the other tag helpers here take.
        synchronized (tagCollectionsLock) {
            for (TagCollection vmTC : tagCollection) {
                if (sourceType.equals(vmTC.getSourceType()) && sourceInstance.equals(vmTC.getSourceInstance())) {
                    Map<String, List<String>> keyValuePairs = vmTC.getKeyValuePairs();
                    if (keyValuePairs == null) {
                        keyValuePairs = new HashMap<>();
                    }
                    // Example: name "config.hardware.numCPU" with values {"v":"4"} gives the entry
                    // "config.hardware.numCPU" -> ["4"]. With several values, their order is the
                    // iteration order of the event map.
                    Collection<String> newValues = evtKeyValues.values();
                    List<String> newValueList = new ArrayList<>();
                    newValueList.addAll(newValues);
                    keyValuePairs.put(name, newValueList);
                    // The timestamp is set on every matching collection, even when the new values
                    // equal the old ones.
                    vmTC.setLastUpdatedTime(evt.getTimestamp());
                }
            }
        }
    }

    /**
     * Applies a custom-attribute change to the single VSPHERE_CUSTOM_ATTRIBUTES collection for
     * this vCenter. keyValuePairs maps an attribute name to a one-element value list. The
     * collection's key-to-name map links numeric field keys to names, because REMOVE events carry
     * only keys. Operations handled are CLEAR, REPLACE, ADD, ASSIGN and REMOVE.
     */
    private void updateVmCustomAttributes(String sourceInstance, List<TagCollection> tagCollection, VirtualMachine vm,
            VmwareVMTagEvent evt) {

        String sourceType = "VSPHERE_CUSTOM_ATTRIBUTES";
        Map<String, String> evtKeyValues = evt.getKeyValues();
        Map<Integer, String> evtKeyToNames = evt.getKeyToNames();
        // Kept as a local so REPLACE can be rewritten to ADD without changing the event. It must
        // be non-null, because every test calls op.equals.
        String op = evt.getOperation();

        // Records whether a matching collection existed. If none did, add-type operations create
        // one after the loop.
        boolean found = false;

        Object tagCollectionsLock = vm.getTagCollectionsLock();
        synchronized (tagCollectionsLock) {
            // An explicit iterator is used so that CLEAR can remove the current collection during
            // the walk without a ConcurrentModificationException.
            Iterator<TagCollection> iterator = tagCollection.iterator();
            while (iterator.hasNext()) {
                TagCollection vmTC = iterator.next();

                if (sourceType.equals(vmTC.getSourceType()) && sourceInstance.equals(vmTC.getSourceInstance())) {
                    found = true; // source type record found

                    // CLEAR drops the whole collection, including its key-to-name map, rather than
                    // emptying it.
                    if (op.equals("CLEAR")) {
                        iterator.remove();
                    } else {
                        Map<String, List<String>> keyValuePairs = vmTC.getKeyValuePairs();
                        // The cast requires every collection with this source type and instance to
                        // be a VmwareTagCollection. Any other TagCollection type throws
                        // ClassCastException here.
                        Map<Integer, String> keyToNames = ((VmwareTagCollection)vmTC).getCustomAttrKeyToNameMap();
                        if (keyValuePairs == null) {
                            keyValuePairs = new HashMap<>();
                        }

                        boolean isDirty = false;

                        // REPLACE empties both maps and then continues as ADD, so only the event's
                        // attributes remain. Example: {owner:[a], env:[b]} replaced with {owner:x}
                        // becomes {owner:[x]}.
                        if (op.equals("REPLACE")) {
                            keyValuePairs.clear();
                            keyToNames.clear();
                            op = "ADD";
                        }

                        // ADD and ASSIGN behave the same: each event key overwrites its entry with
                        // a one-element list, and names absent from the event are kept. isDirty
                        // becomes true only if the event has at least one value.
                        if (op.equals("ADD") || op.equals("ASSIGN")) {
                            logger.debug("VmwareEventHandler.updateVmCustomAttributes: PropertyChangeOp is ADD or ASSIGN");
                            for (String key : evtKeyValues.keySet()) {
                                String addValue = evtKeyValues.get(key);
                                List<String> addValueList = new ArrayList<>();
                                addValueList.add(addValue);
                                keyValuePairs.put(key, addValueList);
                                logger.debug("VmwareEventHandler.updateVmCustomAttributes: keyValuePairs.put key: " + key
                                        + " value: " + addValue);
                                isDirty = true;
                            }

                            // Key-to-name pairs are merged so that a later REMOVE, which names
                            // attributes only by key, can find the name to delete.
                            for (Integer index : evtKeyToNames.keySet()) {
                                keyToNames.put(index, evtKeyToNames.get(index));
                                logger.debug("VmwareEventHandler.updateVmCustomAttributes: keyToNames.put index: "
                                        + index + " to name: " + evtKeyToNames.get(index));
                            }
                        } else if (op.equals("REMOVE")) {
                            logger.debug("VmwareEventHandler.updateVmCustomAttributes: PropertyChangeOp is REMOVE");
                            // For each event key, the current name is looked up and that attribute
                            // is removed. Example: {101:"owner"} plus REMOVE of key 101 deletes
                            // "owner" and the 101 mapping. For a key with no known name, no value
                            // is removed and isDirty stays false.
                            for (Integer index : evtKeyToNames.keySet()) {
                                String customAttrName = keyToNames.get(index);
                                logger.debug("VmwareEventHandler.updateVmCustomAttributes: find the current customAttributeName: "
                                        + customAttrName + " for key: " + index);
                                if (customAttrName != null) {
                                    keyValuePairs.remove(customAttrName);
                                    isDirty = true;
                                    logger.debug("VmwareEventHandler.updateVmCustomAttributes: remove custom attributes: "
                                            + customAttrName
                                            + " from keyValuePairs.  Also remove this index: "
                                            + index);
                                }

                                // Remove this custom attribute from the keyToNames map.  Otherwise, the keyToNames map will be out of sync with the keyValuePairs map.
                                keyToNames.remove(index);
                            }
                        }

                        // The timestamp moves only when a value was added or removed. A change
                        // only to the key-to-name map, or a CLEAR, leaves it as it was.
                        if (isDirty) {
                            vmTC.setLastUpdatedTime(evt.getTimestamp());
                        }
                    }
                    // Stops after the first matching collection, so any later collection with the
                    // same source type and instance is left untouched.
                    break;
                }
            }

            // With no existing collection, ADD, ASSIGN and REPLACE all build a fresh one from the
            // event; REPLACE needs no clearing here. Any other operation, including CLEAR and
            // REMOVE, only logs an error.
            if (!found) {
                if (op.equals("ADD") || op.equals("ASSIGN") || op.equals("REPLACE")) {
                    logger.debug("VmwareEventHandler.updateVmCustomAttributes: PropertyChangeOp is ADD or ASSIGN or REPLACE");
                    Map<String, List<String>> keyValuePairs = new HashMap<>();
                    Map<Integer, String> keyToNames = new HashMap<>();
                    for (String key : evtKeyValues.keySet()) {
                        String addValue = evtKeyValues.get(key);
                        List<String> addValueList = new ArrayList<>();
                        addValueList.add(addValue);
                        keyValuePairs.put(key, addValueList);
                        logger.debug("VmwareEventHandler.updateVmCustomAttributes: keyValuePairs.put key: " + key
                                + " value: " + addValue);
                    }

                    for (Integer index : evtKeyToNames.keySet()) {
                        keyToNames.put(index, evtKeyToNames.get(index));
                        logger.debug("VmwareEventHandler.updateVmCustomAttributes: keyToNames.put index: " + index
                                + " to name: " + evtKeyToNames.get(index));
                    }

                    // The new collection carries the event timestamp and the copied key-to-name
                    // map, and is appended to the VM's shared list while the lock is still held.
                    VmwareTagCollection vmTC = new VmwareTagCollection(sourceType, sourceInstance, keyValuePairs, evt.getTimestamp());
                    vmTC.setCustomAttrKeyToNameMap(keyToNames);
                    tagCollection.add(vmTC);
                } else {
                    logger.error("VmwareEventHandler.updateVmCustomAttributes: PropertyChangeOp is REMOVE, but the VM does not has custom attribute tag");
                }
            }
        }
    }

    /**
     * Handles a custom field rename. In this vCenter's custom-attribute collection, the value list
     * moves from the old field name to the new one, and the VM's uuid is appended to updateList so
     * the caller can refresh it. A value already stored under the new name is overwritten. The
     * key-to-name map is not touched.
     */
    private void updateVMCustomFieldName(VmwareVirtualMachine vm, VmwareVMCustomFieldDefEvent cfdEvent,
            ArrayList updateList, String vmUuid) {

        String sourceType = "VSPHERE_CUSTOM_ATTRIBUTES";
        String sourceInstance = vmwareVCenter.managerName();
        List<TagCollection> tagCollection = vm.getTagCollections();
        Object tagCollectionsLock = vm.getTagCollectionsLock();
        // Returns before taking the lock when the VM has no collections, so a VM without tags is
        // not added to updateList.
        if (tagCollection == null || tagCollection.isEmpty()) {
            return;
        }
        synchronized (tagCollectionsLock) {
            for (TagCollection tag : tagCollection) {
                if (sourceType.equals(tag.getSourceType()) && sourceInstance.equals(tag.getSourceInstance())) {
                    Map<String, List<String>> keyValuePairs = tag.getKeyValuePairs();
                    List<String> valueList = keyValuePairs.get(cfdEvent.getOldFieldName());

                    // Only VMs that actually held a value under the old name are changed and
                    // reported. Example: {"Owner":[x]} renamed Owner->Team becomes {"Team":[x]}.
                    if (valueList != null) {
                        keyValuePairs.remove(cfdEvent.getOldFieldName());
                        keyValuePairs.put(cfdEvent.getFieldName(), valueList);
                        tag.setLastUpdatedTime(cfdEvent.getTimestamp());
                        updateList.add(vmUuid);
                    }
                }
            }
        }
    }

    /**
     * Entry point for VMWARE_TAG events. It filters out empty events, makes sure the VM has a
     * tag-collection list, and routes by property name. It is called with the vCenter VM-map lock
     * held, and the helpers then take the VM's tag lock inside it.
     */
    private void updateVMTags(VmwareVirtualMachine vm, VmwareVMTagEvent evt) {
        String name = evt.getName();
        Map<String, String> evtKeyValues = evt.getKeyValues();

        // Example: ASSIGN with an empty or null value map returns here, while CLEAR with an empty
        // map goes on so the custom-attribute collection can be dropped.
        if ((evtKeyValues == null || evtKeyValues.isEmpty()) && !"CLEAR".equals(evt.getOperation())) {
            // skip if event does not contain a tag value, except for CLEAR operation.
            return;
        }

        String sourceInstance = vmwareVCenter.managerName();
        List<TagCollection> tagCollection = vm.getTagCollections();
        // A VM with no list gets a new one stored straight into its field, so the helpers'
        // additions land on the VM itself.
        if (tagCollection == null) {
            tagCollection = new ArrayList<>();
            vm.tagCollections = tagCollection;
        }

        // Eight fixed vSphere property paths count as metadata, and any name starting with
        // "customValue" counts as a custom attribute. Other names change nothing, though run()
        // still refreshes a VM it found.
        if ("config.hardware.numCPU".equals(name) || "config.hardware.memoryMB".equals(name)
                || "guest.guestId".equals(name) || "guest.guestFamily".equals(name) || "guest.guestFullName".equals(name)
                || "guest.ipAddress".equals(name) || "guest.screen.width".equals(name)
                || "guest.screen.height".equals(name)) {
            updateVmMetadataTags(sourceInstance, tagCollection, vm, evt);
        } else if (name != null && name.startsWith("customValue")) {
            updateVmCustomAttributes(sourceInstance, tagCollection, vm, evt);
        }
    }

    /**
     * Handles the single current event. vm holds the last VM looked up, and a non-null value after
     * a case means a cached VM was found. oneMinSnapshotVmPelvemexUuid is set by cases whose VM
     * has an RPO snapshot and is acted on after the switch.
     */
    @Override
    public void run() {
        WarehouseManagerService warehouseManagerService = getWarehouseManagerService();
        RPOSnapshotManager rpoSnapshotMgr = RPOSnapshotManagerImpl.getInstance();
        String oneMinSnapshotVmPelvemexUuid = null;
        VirtualMachine vm = null;
        logger.debug("Start handling vmware update event type = "
                + vmwareEvent.getType().name()
                + (vmwareEvent.getMor() != null ? " VM mor = " + vmwareEvent.getMor().get_value() :
                "")
                + (vmwareEvent.getUuid() != null ? " VM uuid = " + vmwareEvent.getUuid() : "")
                + " vCenter = " + vmwareVCenter.managerName());
        // The whole dispatch is serialized on the object that getWarehouseManagerService returns,
        // which a test subclass may replace. Handlers for the same service run one at a time.
        synchronized (warehouseManagerService) {
            switch (vmwareEvent.getType()) {

                // A field definition rename can affect any VM, so every cached VM is scanned under
                // the map lock. The affected uuids are refreshed in one call after the lock is
                // released.
                case VMWARE_CUSTOM_FIELD_DEF:
                    ArrayList<String> updateList = new ArrayList<>();

                    VmwareVMCustomFieldDefEvent cfdEvent = (VmwareVMCustomFieldDefEvent) vmwareEvent;
                    logger.debug("Old field name: " + cfdEvent.getOldFieldName() + " field name: "
                            + cfdEvent.getFieldName() + " key: " + cfdEvent.getKey());
                    synchronized (vmwareVCenter.getVmMapLock()) {
                        for (String vmUuid : vmwareVCenter.virtualMachines.keySet()) {
                            vm = vmwareVCenter.virtualMachines.get(vmUuid);
                            if (vm instanceof VmwareVirtualMachine) {
                                VmwareVirtualMachine vmwareVm = (VmwareVirtualMachine) vm;
                                updateVMCustomFieldName(vmwareVm, cfdEvent, updateList, vmUuid);
                            }
                        }
                    }
                    // No refresh call is made when no VM held a value under the old field name.
                    if (updateList.size() > 0) {
                        warehouseManagerService.refreshVm(updateList);
                    }
                    break;

                // The VM is found by the event's instance uuid. A missing VM is only logged at
                // debug level, and then no refresh happens.
                case VMWARE_TAG:
                    VmwareVMTagEvent tagEvent = (VmwareVMTagEvent) vmwareEvent;
                    logger.debug("Tag name: " + tagEvent.getName());
                    synchronized (vmwareVCenter.getVmMapLock()) {
                        vm = vmwareVCenter.virtualMachines.get(tagEvent.getUuid());
                        if (vm == null) {
                            logger.debug("VM not found for the tag change event.  Tag name: " + tagEvent.getName());
                        } else {
                            if (vm instanceof VmwareVirtualMachine) {
                                VmwareVirtualMachine vmwareVm = (VmwareVirtualMachine) vm;
                                updateVMTags(vmwareVm, tagEvent);
                            }
                        }
                    }
                    // The refresh follows any found VM, even when the tag was ignored or the
                    // cached VM is not a VmwareVirtualMachine and so was left unchanged.
                    if (vm != null) {
                        warehouseManagerService.refreshVm(new ArrayList<>(Arrays.asList(tagEvent.getUuid())));
                    }
                    break;

                // Sets the cached power state and last-update time, then refreshes that single VM
                // in the warehouse.
                case VMWARE_POWER_STATE:
                    VmwareVMPowerStateEvent powerStateEvent = (VmwareVMPowerStateEvent) vmwareEvent;
                    String instanceUuid = powerStateEvent.getUuid();

                    synchronized (vmwareVCenter.getVmMapLock()) {
                        vm = vmwareVCenter.virtualMachines.get(instanceUuid);
                        if (vm == null) {
                            logger.debug("VM not found by uuid = " + instanceUuid
                                    + " for the power state change event");
                        } else {
                            if (vm instanceof VmwareVirtualMachine) {
                                VmwareVirtualMachine vmwareVm = (VmwareVirtualMachine) vm;
                                vmwareVm.setVMPowerState(powerStateEvent.getPowerState());
                                vmwareVm.setLastUpated(powerStateEvent.getTimestampInMs());
                            }
                        }
                    }
                    if (vm != null) {
                        warehouseManagerService.refreshVm(new ArrayList<>(Arrays.asList(instanceUuid)));

                    }
                    break;

                // Sets the template flag on the cached VM. It also marks the VM for a snapshot
                // file-path update when it has an RPO snapshot.
                case VMWARE_TEMPLATE:
                    VmwareVMTemplateEvent templateEvent = (VmwareVMTemplateEvent) vmwareEvent;
                    instanceUuid = templateEvent.getUuid();
                    Boolean isTemplate = templateEvent.getIsTemplate();

                    synchronized (vmwareVCenter.getVmMapLock()) {
                        vm = vmwareVCenter.virtualMachines.get(instanceUuid);
                        if (vm == null) {
                            logger.error("VM not found by uuid = " + instanceUuid
                                    + " for the VM template change event");
                        } else {
                            if (vm instanceof VmwareVirtualMachine) {
                                VmwareVirtualMachine vmwareVm = (VmwareVirtualMachine) vm;
                                vmwareVm.setVMisTemplate(isTemplate);
                                vmwareVm.setLastUpated(templateEvent.getTimestampInMs());
                            }
                        }
                    }

                    if (vm != null) {
                        warehouseManagerService.refreshVm(new ArrayList<>(Arrays.asList(instanceUuid)));
                        // The RPO lookup uses the pelvemex uuid of the cached VM, not the instance
                        // uuid from the event.
                        if (rpoSnapshotMgr.getRPOSnapshot(vm.getPelvemexUuid()) != null) {
                            oneMinSnapshotVmPelvemexUuid = vm.getPelvemexUuid();
                        }
                    }
                    break;

                // Renames the cached VM only when its class is exactly VmwareVirtualMachine;
                // subclasses are skipped, unlike the instanceof checks in the other cases. The
                // warehouse is refreshed only if the name really changed, so a repeated rename
                // event costs nothing.
                case VMWARE_VM_RENAME:
                    VmwareEntityRenameEvent renameEvent = (VmwareEntityRenameEvent) vmwareEvent;
                    String newVmName = renameEvent.getNewName();
                    instanceUuid = renameEvent.getUuid();
                    if (instanceUuid == null) {
                        logger.error("Cannot rename the VM to " + newVmName + " , since its instanceUuid is null");
                    } else {
                        boolean vmUpdated = false;
                        synchronized (vmwareVCenter.vmMapLock) {
                            vm = vmwareVCenter.virtualMachines.get(instanceUuid);
                            if (vm == null) {
                                logger.error("Cannot rename the VM to " + newVmName + " since a VM with uuid " +
                                        instanceUuid + " is not found");
                            } else if (vm.getClass() == VmwareVirtualMachine.class) {
                                assert vm instanceof VmwareVirtualMachine : "VM should be an instance of VmwareVirtualMachine";
                                // vm.name() must be non-null here, because the comparison calls
                                // equals on it.
                                if (!vm.name().equals(newVmName)) {
                                    VmwareVirtualMachine vmwareVm = (VmwareVirtualMachine) vm;
                                    vmwareVm.setVMName(renameEvent.getNewName());
                                    vmwareVm.setLastUpated(renameEvent.getTimestampInMs());
                                    vmUpdated = true;
                                }
                            }
                        }

                        if (vmUpdated) {
                            warehouseManagerService.refreshVm(new ArrayList<>(Arrays.asList(instanceUuid)));
                        }
                    }
                    break;

                // Renames the cached datastore. It then turns each VM MOR that datastoreVmMap
                // lists for that datastore into an instance uuid through the MOR-to-uuid map, and
                // refreshes all of those VMs in one call.
                case VMWARE_DATASTORE_RENAME:
                    renameEvent = (VmwareEntityRenameEvent) vmwareEvent;
                    String newDatastoreName = renameEvent.getNewName();
                    ManagedObjectReference datastoreMor = renameEvent.getMor();
                    boolean datastoreUpdated = false;
                    List<String> vmInstanceIds = Lists.newArrayList();
                    if (datastoreMor == null) {
                        logger.error("Cannot rename the datastore to " + newDatastoreName +
                                " , since its MOR is not specified");
                    } else {
                        synchronized (vmwareVCenter.vmMapLock) {
                            DatastoreCacheObj datastore = (DatastoreCacheObj) vmwareVCenter.getDatastoreByMor(datastoreMor.get_value());
                            if (datastore != null) {
                                datastore.setName(newDatastoreName);
                                // Lists.transform returns a lazy view. addAll copies it while the
                                // map lock is still held, so every MOR-to-uuid lookup runs under
                                // that lock.
                                vmInstanceIds.addAll(Lists.transform(
                                        Lists.newArrayList(vmwareVCenter.datastoreVmMap.get(datastoreMor)),
                                        new Function<ManagedObjectReference, String>() {

                                            @Override
                                            public String apply(ManagedObjectReference input) {
                                                return vmwareVCenter.getVCenterMORInstanceUuidMap().get(input);
                                            }
                                        }));
                                datastoreUpdated = true;
                            } else {
                                logger.error("Cannot rename the datastore to " + newDatastoreName
                                        + " since a datastore with MOR " + datastoreMor.get_value() + " is not found");
                            }
                        }

                        // The refresh happens outside the map lock and only after the cached
                        // datastore was found and renamed.
                        if (datastoreUpdated) {
                            warehouseManagerService.refreshVm(new ArrayList<>(vmInstanceIds));
                        }
                    }
                    break;

                // virtual disk changes are not acted upon here
                case VMWARE_VDISK:
                    // The uuid and MOR are read and thrown away, so this event changes neither the
                    // cache nor the warehouse.
                    VmwareVMVDiskChangeEvent vDiskEvent = (VmwareVMVDiskChangeEvent) vmwareEvent;
                    vDiskEvent.getUuid();
                    vDiskEvent.getMor();
                    break;

                case VMWARE_HOST:
                    VmwareVMHostChangeEvent hostEvent = (VmwareVMHostChangeEvent) vmwareEvent;
                    instanceUuid = hostEvent.getUuid();
                    synchronized (vmwareVCenter.vmMapLock) {
                        vm = vmwareVCenter.virtualMachines.get(instanceUuid);
                        if (vm == null) {
                            logger.error("Error changing host, VM is not found by uuid = " + instanceUuid);
                        } else if (vm instanceof VmwareVirtualMachine) {
                            VmwareVirtualMachine vmwareVm = (VmwareVirtualMachine) vm;
                            vmwareVm.setHostname(hostEvent.getHostName());
                            vmwareVm.setLastUpated(hostEvent.getTimestampInMs());
                        }
                    }
                    if (vm != null) {
                        warehouseManagerService.refreshVm(new ArrayList<>(Arrays.asList(instanceUuid)));

                    }
                    break;

                case VMWARE_SNAPSHOT:
                    VmwareVMSnapshotEvent snapshotEvent = (VmwareVMSnapshotEvent) vmwareEvent;
                    instanceUuid = snapshotEvent.getUuid();
                    boolean hasSnapshots = snapshotEvent.getHasSnapshots();
                    synchronized (vmwareVCenter.vmMapLock) {
                        vm = vmwareVCenter.virtualMachines.get(instanceUuid);
                        if (vm == null) {
                            logger.error("Snapshot VM is not found by uuid = " + instanceUuid);
                        } else if (vm instanceof VmwareVirtualMachine) {
                            VmwareVirtualMachine vmwareVm = (VmwareVirtualMachine) vm;
                            vmwareVm.setHasSnapshots(hasSnapshots);
                            vmwareVm.setLastUpated(snapshotEvent.getTimestampInMs());
                        }
                    }

                    if (vm != null) {
                        warehouseManagerService.refreshVm(new ArrayList<>(Arrays.asList(instanceUuid)));
                        if (rpoSnapshotMgr.getRPOSnapshot(vm.getPelvemexUuid()) != null) {
                            oneMinSnapshotVmPelvemexUuid = vm.getPelvemexUuid();
                        }
                    }
                    break;

                case VMWARE_HPVPATH:
                    // Inventory path events are handled the same way: the values are read and
                    // nothing else is done.
                    VmwareVMInventoryPathChangeEvent hpvPathEvent = (VmwareVMInventoryPathChangeEvent) vmwareEvent;
                    hpvPathEvent.getUuid();
                    hpvPathEvent.getMor();
                    break;

                // Handles a VM leaving the inventory. The instance uuid is resolved first, then
                // the VM is removed from the vCenter inventory and refreshed in the warehouse with
                // extra true and false flags. Any RPO snapshot belonging to the VM is recorded so
                // that a removal event can be published after the switch.
                case VMWARE_VM_OUT:
                    VmwareVMOutEvent unregisterEvent = (VmwareVMOutEvent) vmwareEvent;
                    ManagedObjectReference vmMor = unregisterEvent.getMor();
                    instanceUuid = getInstanceUuidForVmMor(unregisterEvent, vmMor);
                    // When no uuid can be resolved, the cleanup, refresh and snapshot search are
                    // all skipped, but the cache dump below still runs.
                    if (StringUtils.isNotBlank(instanceUuid)) {
                        /*
                         * Handle vm out events.
                         * Clean up the vCenter inventory and refresh the vm in the warehouse.
                         */
                        vmwareVCenter.cleanupVmFromInventory(instanceUuid, vmMor);
                        warehouseManagerService.refreshVm(
                                new ArrayList<>(Arrays.asList(instanceUuid)),
                                true,
                                false
                                );
                        List<RPOSnapshot> rpoSnapshots = rpoSnapshotMgr.getRPOSnapshots();
                        if (CollectionUtils.isNotEmpty(rpoSnapshots)) {
                            // Only the first RPO snapshot whose instance uuid matches is used.
                            for (RPOSnapshot rpoSnapshot : rpoSnapshots) {
                                if (rpoSnapshot.getVmInstanceUUID().equals(instanceUuid)) {
                                    oneMinSnapshotVmPelvemexUuid = rpoSnapshot.getVmPelvemexUUID();
                                    break;
                                }
                            }
                        }
                    }

                    // The VM cache is dumped after every VM_OUT event, whatever the outcome.
                    vmwareVCenter.getPropertyCollector().dumpVmCache(false, "VmwareEventHandler::VM_OUT");
                    break;

                case VMWARE_INITIALIZATION:
                    // for unit test, do nothing here
                    logger.debug("For unit test, do nothing here.");
                    break;

                // A reconfigure can change a VM's instance uuid. This case reloads the VM by MOR,
                // moves the cache and warehouse entries from the old identity to the new one,
                // removes stale snapshot and replication copies, and announces the changes. If the
                // reload fails, the MOR map is reset.
                case VMWARE_RECONFIGURE_VM:
                    VmwareReConfigureVmEvent requeryVmEvent = (VmwareReConfigureVmEvent) vmwareEvent;
                    ManagedObjectReference vmMOR = requeryVmEvent.getMor();
                    String oldInstanceUuid = requeryVmEvent.getOldInstanceUuid();
                    String oldPelvemexUuid = null;
                    final String newInstanceUuid = requeryVmEvent.getUuid();

                    // The pre-event instance uuid comes from the event if present, otherwise from
                    // the MOR map. It and the old pelvemex uuid are read before the refresh so they
                    // can be compared with the refreshed VM afterwards.
                    oldInstanceUuid = StringUtils.isNotBlank(oldInstanceUuid) ? oldInstanceUuid : vmwareVCenter.
                            getVCenterMORInstanceUuidMap().get(vmMOR);
                    if (StringUtils.isNotBlank(oldInstanceUuid)) {
                        synchronized (vmwareVCenter.getVmMapLock()) {
                            VirtualMachine oldVm = vmwareVCenter.virtualMachineByUuid(oldInstanceUuid);
                            if (oldVm != null) {
                                oldPelvemexUuid = oldVm.getPelvemexUuid();
                            }
                        }
                    }

                    // The following map will keep old vm which are either snapshot or replication VMs
                    Map<String, VirtualMachine> uuidToNonLiveVmMap = Maps.newHashMap();
                    // Snapshot and replication copies sharing the new instance uuid are collected
                    // before the refresh, keyed by pelvemex uuid. Other manager types are ignored.
                    for (VirtualMachine nonLiveVm : getHypervisorMultiplexor().allNonLiveVirtualMachinesByUuid(newInstanceUuid)) {
                        // Only copies managed by SNAPSHOT or REPLICATION managers are kept.
                        // Because the map is keyed by pelvemex uuid, two copies sharing one
                        // pelvemex uuid keep only the last one.
                        if (VirtualMachineManager.Type.SNAPSHOT == nonLiveVm.manager().getType() || VirtualMachineManager.Type.REPLICATION == nonLiveVm.manager().getType()) {
                            uuidToNonLiveVmMap.put(nonLiveVm.getPelvemexUuid(), nonLiveVm);
                        }
                    }

                    logger.debug("Refreshing the VM with " + (StringUtils.isNotBlank(oldInstanceUuid) ? " uuid = " +
                            oldInstanceUuid + " and " : "") + "MOR = " + vmMOR.get_value() + " from the vcenter");

                    // refresh old vm or prepare to add new vm
                    VirtualMachine refreshedVm = vmwareVCenter.refreshVm(oldInstanceUuid, vmMOR.get_value(), newInstanceUuid);
                    if (refreshedVm != null) {
                        // The RPO check comes before the MOR check, so the snapshot event is still
                        // published when the returned VM has an unexpected MOR.
                        if (rpoSnapshotMgr.getRPOSnapshot(refreshedVm.getPelvemexUuid()) != null) {
                            oneMinSnapshotVmPelvemexUuid = refreshedVm.getPelvemexUuid();
                        }
                        // The cached VM stores its MOR as a string, so it is compared with the
                        // MOR's value and not with the reference object.
                        if (refreshedVm.getMor() != null && refreshedVm.getMor().equals(vmMOR.get_value())) {
                            // only do updates when refreshed Vm's mor is as expected

                            // add new vm key to DB
                            instanceUuid = refreshedVm.uuid();
                            assert StringUtils.isNotBlank(instanceUuid) : "Cannot have a blank instanceUuid for a VM"
                                    + " (mor = " + refreshedVm.getMor() + "), that has just been refreshed from vCenter: "
                                    + vmwareVCenter.displayName();
                            warehouseManagerService.refreshVm(new ArrayList<>(Arrays.asList(instanceUuid)));

                            // remove from cache and warehouse
                            if (StringUtils.isNotBlank(oldInstanceUuid) && !oldInstanceUuid.equals(instanceUuid)) {
                                logger.debug("Remove VM from the vCenter cache with old vm instanceUuid = "
                                        + oldInstanceUuid);
                                synchronized (vmwareVCenter.getVmMapLock()) {
                                    vmwareVCenter.virtualMachines.remove(oldInstanceUuid);
                                }
                                logger.debug("Remove vDisk from the warehouse cache with old vm instanceUuid = "
                                        + oldInstanceUuid);
                                new VdWarehouseImpl().removeVdWithOldVmInstanceUuid(oldInstanceUuid);
                            }

                            // The old pelvemex uuid is dropped from the VM warehouse only if the VM
                            // now cached under the new instance uuid has a different pelvemex uuid.
                            if (StringUtils.isNotBlank(oldPelvemexUuid)) {
                                synchronized (vmwareVCenter.getVmMapLock()) {
                                    VirtualMachine newVm = vmwareVCenter.virtualMachines.get(instanceUuid);
                                    if (newVm != null && StringUtils.isNotBlank(oldPelvemexUuid) && !oldPelvemexUuid.equals(
                                            newVm.getPelvemexUuid())) {
                                        logger.debug("Remove vm from the warehouse cache with old vm pelvemexUuid = " +
                                                oldPelvemexUuid);
                                        new VmWarehouseImpl().removeVmWithOldPelvemexUuid(oldPelvemexUuid);
                                    }
                                }
                            }

                            // non-live VMs that differ from the refreshed VM are removed from the warehouse
                            // and events are posted for them
                            Map<String, VirtualMachine> deletedNonLiveVmMap = Maps.newHashMap();
                            for (Map.Entry<String, VirtualMachine> entry : uuidToNonLiveVmMap.entrySet()) {
                                VirtualMachine nonLiveVm;
                                String nonLiveVmPelvemexUuid = entry.getKey();
                                // Copies whose pelvemex uuid equals the refreshed VM's are kept. All
                                // others are removed from the warehouse and reported as deleted.
                                if (!refreshedVm.getPelvemexUuid().equals(nonLiveVmPelvemexUuid)) {
                                    // Copies with a different pelvemex uuid are collected for the
                                    // deletion events and removed from the VM warehouse.
                                    nonLiveVm = entry.getValue();
                                    nonLiveVm.setPelvemexUuid(nonLiveVmPelvemexUuid);
                                    deletedNonLiveVmMap.put(nonLiveVmPelvemexUuid, nonLiveVm);
                                    new VmWarehouseImpl().removeVmWithOldPelvemexUuid(nonLiveVmPelvemexUuid);
                                }
                            }

                            // Posts events only for the removed copies; an empty map is passed as
                            // the second map argument, and the current time is used as the
                            // timestamp.
                            VirtualMachineManagerUtil.postEventsForVmChanges(deletedNonLiveVmMap, Maps.newHashMap(),
                                    System.currentTimeMillis(), logger);

                            // StringUtils.equals is null-safe: two nulls count as equal, and null
                            // against a value counts as different.
                            if (!StringUtils.equals(oldInstanceUuid, instanceUuid)) {
                                Event event = new Event(EventType.REFRESH_VM, new ArrayList<>(Arrays.asList(oldInstanceUuid)));
                                EventService.getInstance().publish(event);
                            }
                        } else {
                            logger.debug("vCenter refresh for uuid " + oldInstanceUuid + " return a VM with " +
                                    "different mor: " + refreshedVm.getMor() + " than expected mor: " + vmMOR.get_value
                                    () + " so skip this update");
                        }
                    } else {
                        // required for logging
                        instanceUuid = vmwareVCenter.getVCenterMORInstanceUuidMap().get(vmMOR);
                        logger.warn("Could not refresh VM (MOR = " + vmMOR.getVal() + ", " + "oldInstanceUuid = " + oldInstanceUuid + ", " +
                                "newInstanceUuid = " + instanceUuid + ") from the vCenter " + vmwareVCenter
                                        .getVcc().getVCenterHostname() + ". So the entry in the cache may be out of " +
                                "date");
                        // The MOR is mapped back to the old uuid when one was known. Otherwise the
                        // MOR's mapping is dropped entirely.
                        if (StringUtils.isNotBlank(oldInstanceUuid)) {
                            vmwareVCenter.getVCenterMORInstanceUuidMap().put(vmMOR, oldInstanceUuid);
                        } else {
                            vmwareVCenter.getVCenterMORInstanceUuidMap().remove(vmMOR);
                        }
                    }
                    // The VM cache is dumped after every reconfigure event, on both the success
                    // path and the failure path.
                    vmwareVCenter.getPropertyCollector().dumpVmCache(false, "VmwareEventHandler::RECONFIGURE_VM");
                    break;

                // Delegates a batched reload of the listed VM MORs, passing the full-sync flag
                // through. This runs while the warehouse lock is held.
                case VMWARE_REFRESH_VM_LIST:
                    final VmwareQueryVmsEvent queryVmsEvent = (VmwareQueryVmsEvent) vmwareEvent;

                    final List<ManagedObjectReference> vmMorList = queryVmsEvent.getVmMors();

                    final boolean isRefreshForFullSync = queryVmsEvent.isForFullSync();
                    try {
                        logger.debug("refresh the VMs from the vCenter " + vmwareVCenter.managerName() + " in batches");
                        vmwareVCenter.refreshVmsInBatches(vmMorList, isRefreshForFullSync);
                    } catch (VirtualMachineManager.RefreshError e) {
                        logger.error("Error while refreshing VMs in batches from the hypervisor "
                                + vmwareVCenter.managerName() + " using propertyCollector updates. Reason - "
                                + Log.backtrace(e));
                    }
                    break;

                // Any event type without a case here is logged as an error and changes nothing.
                default:
                    logger.error("Unknown event type error!");
                    break;
            }
        }

        // Runs after the warehouse lock is released. Example: VM_OUT publishes
        // HIGH_FREQUENCY_SNAPSHOT_VM_REMOVED. Template, snapshot and reconfigure events publish
        // the file-path-to-FS update request. Either event carries the VM's pelvemex uuid.
        if (oneMinSnapshotVmPelvemexUuid != null) {
            Event event = null;
            if (vmwareEvent.getType() == EventType.VMWARE_VM_OUT) {
                event = new Event(EventType.HIGH_FREQUENCY_SNAPSHOT_VM_REMOVED, oneMinSnapshotVmPelvemexUuid, EventPriority.LOW);
            } else {
                event = new Event(EventType.HIGH_FREQUENCY_SNAPSHOT_VM_FILEPATH_TO_FS_UPDATE_REQUESTED, oneMinSnapshotVmPelvemexUuid, EventPriority.LOW);
            }
            EventService.getInstance().publish(event);
            Log.log(Log.Message.INCREMENTAL_UPDATE_HIGH_FREQUENCY_VM_TO_FS,
                    new Object[]{oneMinSnapshotVmPelvemexUuid, vmwareEvent.getType().name()});
        }
        logger.debug("Finish handling vmware update event of type = " + vmwareEvent.getType().name() + " vCenter = " + vmwareVCenter.managerName());
    }

    /**
     * Resolves an instance uuid in three steps: the event's uuid, then the MOR-to-uuid map, then a
     * linear scan of the cached VMs under the map lock that compares the MOR value with each VM's
     * MOR string. The result may still be blank, and callers must check for that.
     */
    private String getInstanceUuidForVmMor(VmwareEvent event, ManagedObjectReference vmMor) {
        String instanceUuid = event.getUuid();
        if (StringUtils.isBlank(instanceUuid)) {
            instanceUuid = vmwareVCenter.getVCenterMORInstanceUuidMap().get(vmMor);
        }
        if (StringUtils.isBlank(instanceUuid)) {
            synchronized (vmwareVCenter.getVmMapLock()) {
                for (VirtualMachine vm : vmwareVCenter.virtualMachines().values()) {
                    // Stops at the first cached VM with this MOR, so only one uuid is returned
                    // even if several entries share the MOR.
                    if (vmMor.getVal().equals(vm.getMor())) {
                        instanceUuid = vm.uuid();
                        break;
                    }
                }
            }
        }
        return instanceUuid;
    }

    @VisibleForTesting
    public VmwareEvent getVmwareEvent() {
        return vmwareEvent;
    }

    /**
     * Lets one handler be reused for another event. Because run() reads this field at several
     * points, it should be set before run() starts.
     */
    @VisibleForTesting
    public void setVmwareEvent(VmwareEvent event) {
        this.vmwareEvent = event;
    }

    /**
     * Public and non-final, so a test subclass can substitute the multiplexor that the reconfigure
     * case queries for non-live copies.
     */
    @VisibleForTesting
    public HypervisorMultiplexor getHypervisorMultiplexor() {
        return HypervisorMultiplexor.getInstance();
    }

    /**
     * Also overridable. The object returned here is both the lock for run() and the target of
     * every refreshVm call.
     */
    @VisibleForTesting
    public WarehouseManagerService getWarehouseManagerService() {
        return WarehouseManagerService.getInstance();
    }
}
