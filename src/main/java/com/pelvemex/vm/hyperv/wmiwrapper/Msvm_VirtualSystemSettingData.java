/*
 * Builds the VM and snapshot entries of the wrapper's map from Msvm_VirtualSystemSettingData rows.
 * A realized system row must match a VM already in the map and adds its state file to it. A
 * realized or recovery snapshot row creates a new VM object, registers it under its own UUID and
 * links it to the parent VM found by VirtualSystemIdentifier. Both kinds then receive a name, a
 * config file path, the parent identifier, a BIOS serial and a settings-seen flag. Rows of any
 * other type, or rows missing root, file, UUID or type, are logged and ignored.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import org.apache.commons.lang.StringUtils;
import org.openwsman.XmlNode;

public class Msvm_VirtualSystemSettingData extends ProcessInterface {

    public Msvm_VirtualSystemSettingData(WMIWrapper obj) {
        wmiWrapper = obj;
    }

    @Override
    public String getWqlFilter() {
        return (
                "SELECT VirtualSystemType,VirtualSystemIdentifier,ElementName,InstanceID,ConfigurationDataRoot,ConfigurationFile,SuspendDataRoot,BIOSSerialNumber FROM Msvm_VirtualSystemSettingData")
                .intern();
    }

    @Override
    public Tuple process(XmlNode node) {
        String id = ResultsProcessor.getStringValueFromNode(node, "InstanceID");
        String desc = ResultsProcessor.getStringValueFromNode(node, "VirtualSystemType");
        String parent = ResultsProcessor.getStringValueFromNode(node, "VirtualSystemIdentifier");
        String elementName = ResultsProcessor.getStringValueFromNode(node, "ElementName");
        String root = ResultsProcessor.getStringValueFromNode(node, "ConfigurationDataRoot");
        String file = ResultsProcessor.getStringValueFromNode(node, "ConfigurationFile");
        String relativeFolderPath = ResultsProcessor.getStringValueFromNode(node, "SuspendDataRoot");
        String uuid = WMIWrapper.findMatch(WMIWrapper.vmUUIDFromInstanceIDPattern, id);
        String biosUuid = ResultsProcessor.getStringValueFromNode(node, "BIOSSerialNumber");

        // The state path joins root, SuspendDataRoot and UUID with backslashes: for example, root
        // C:\VMs, folder Data and UUID abc give C:\VMs\Data\abc. If any part is blank the path
        // stays null, and that null is what gets passed to addStateFile.
        String statePath = null;
        if (StringUtils.isNotBlank(root) && StringUtils.isNotBlank(relativeFolderPath) && StringUtils.isNotBlank(uuid)) {
            statePath = root + "\\" + relativeFolderPath + "\\" + uuid;
        }

        if (!StringUtils.isBlank(root) && !StringUtils.isBlank(file) && !StringUtils.isBlank(uuid) && !StringUtils
                .isBlank(desc)) {
            if (elementName == null) {
                // A missing name is tolerated
                logger.debug(
                        "WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " contains null name for " + id
                                + ". Continuing regardless.");
            }

            VM vm = null;
            // A realized system row only updates a VM that is already in the map; an unknown UUID
            // ends processing of the row.
            if (desc.equals("Microsoft:Hyper-V:System:Realized")) {
                // There are two subtypes of snapshots (SubType: Snapshot:Realized & Snapshot:Recovery)
                // hence alternate values from 'Realized' for SubType, are classified as snapshots.

                vm = wmiWrapper.vmUUIDtoVMs.get(uuid);
                if (vm == null) {
                    logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                            + counter + " vm discarded: " + uuid);
                    return null;
                }
                vm.addStateFile(statePath);
                wmiWrapper.vmUUIDtoVMs.put(uuid, vm);
            } else if (desc.equals("Microsoft:Hyper-V:Snapshot:Realized") || desc
                    .equals("Microsoft:Hyper-V:Snapshot:Recovery")) {
                // snapshot
                if ((parent != null) && !parent.isEmpty()) {
                    // Find parent
                    VM parentVm = wmiWrapper.vmUUIDtoVMs.get(parent);
                    if (parentVm == null) {
                        logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr
                                + " counter: " + counter + " snapshot discarded: " + uuid);
                        return null;
                    }
                    // add new child
                    vm = new VM();
                    vm.uuid = uuid;
                    vm.addStateFile(statePath);
                    String tempSnapshotConfigFile = WMIWrapper.getLocalPath(root + "\\" + file);
                    if (StringUtils.isNotBlank(tempSnapshotConfigFile) && !vm.localSnapshotConfigPaths
                            .contains(tempSnapshotConfigFile)) {
                        vm.localSnapshotConfigPaths.add(tempSnapshotConfigFile);
                    }
                    wmiWrapper.vmUUIDtoVMs.put(uuid, vm);

                    parentVm.snapshots.put(uuid, vm);

                    // store parent
                    vm.snapshotParentUUID = parent;
                }
            } else {
                // Unknown types are logged through the throttled logger, unlike the other messages
                // in this method.
                logDebug(
                        "Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: " + counter
                                + " bad type: " + desc);
                return null;
            }
            if (vm == null) {
                // Reached for a snapshot without a parent identifier
                logger.debug(
                        "Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: " + counter
                                + " vm is null (shouldn't be here)");
                return null;
            }
            // These assignments apply to both system and snapshot entries. The config path is root
            // and file joined by a backslash, so C:\VMs and a.xml give C:\VMs\a.xml. VmName takes
            // the row's VirtualSystemIdentifier, which for snapshots is the parent key used above.
            vm.name = elementName;
            vm.setConfigFile(root + "\\" + file);
            vm.VmName = parent;
            vm.setHasVirtualSystemSettingData();
            vm.setBiosUuid(biosUuid);

        } else {
            logger.debug(
                    "Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: " + counter
                            + " root: " + root + " file: " + file + " uuid: " + uuid + " desc: " + desc);
        }
        return null;
    }
}
