/*
 * Attaches virtual hard disks to their VMs from Msvm_StorageAllocationSettingData rows, limited to
 * the virtual hard disk resource subtype. From each row's InstanceID it extracts both a disk id
 * and the owning VM UUID. It builds a VMDisk from the HostResource path and the
 * persistent-reservation flag, then appends the disk to that VM in the wrapper's map. Disks that
 * pass isThisOurFile and are in RSVD shared mode first have their sharing set up through
 * HyperVUtil, under a lock shared with the VM manager.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import com.pelvemex.job.hyperv.HyperVUtil;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;

import org.openwsman.XmlNode;

public class Msvm_StorageAllocationSettingData extends ProcessInterface {

    public Msvm_StorageAllocationSettingData(WMIWrapper obj) {
        wmiWrapper = obj;
    }

    @Override
    public String getWqlFilter() {
        return ("SELECT PersistentReservationsSupported,InstanceID,HostResource FROM Msvm_StorageAllocationSettingData"
                + " where ResourceSubType = \"Microsoft:Hyper-V:Virtual Hard Disk\"").intern();
    }

    @Override
    public Tuple process(XmlNode node) {
        // Find out whether the disk supports SCSI persistent reservations at storage level
        boolean persistentReservationsSupported = ResultsProcessor
                .getBooleanValueFromString(ResultsProcessor.getStringValueFromNode(node, "PersistentReservationsSupported"));

        String name = ResultsProcessor.getStringValueFromNode(node, "HostResource");
        String id = ResultsProcessor.getStringValueFromNode(node, "InstanceID");
        String uuid = WMIWrapper.findMatch(WMIWrapper.vhdFromInstanceIDPattern, id);

        String vm = WMIWrapper.findMatch(WMIWrapper.vmUUIDFromInstanceIDPattern, id);

        // The VM UUID, the disk id and a non-empty path are all required; any row lacking one goes
        // to the logging branch.
        if ((vm != null) && (name != null) && (uuid != null) && !name.isEmpty()) {
            VMDisk disk = new VMDisk(name, uuid, id, true, persistentReservationsSupported);
            if (WMIWrapper.isThisOurFile(disk.path()) && disk.getSharedMode() == SharedDiskMode.RSVD) {
                // Lock so that VMs sharing an RSVD disk are updated consistently
                synchronized (HyperVVirtualMachineManager.lockRsvdVMs) {
                    HyperVUtil.setSharingForRSVDDisk(vm, disk, wmiWrapper);
                }
            }

            // A null result from appendDiskToVM is logged as a discarded disk, and processing
            // continues.
            if (ResultsProcessor.appendDiskToVM(wmiWrapper.vmUUIDtoVMs, vm, disk) == null) {
                logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " vhd discarded: "
                        + name);
            }
        } else {
            if ((uuid != null) && (uuid.contains("Minimum") || uuid.contains("Maximum") || uuid.contains("Increment") || uuid
                    .contains("Default"))) {
                // These - Minimum, Maximum, Increment, Default are normal - dont log them
            } else {
                logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                        + counter + " vm: " + vm + " name: " + name + " uuid: " + uuid);
            }
        }
        return null;
    }
}
