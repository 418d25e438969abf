/*
 * Reads the Msvm_MemorySettingData rows returned by the WQL query and records each VM's
 * provisioned memory in the VM map that the wrapper shares. process maps a row's InstanceID to a
 * VM UUID through the wrapper's pattern. It writes Limit when dynamic memory is on and Reservation
 * otherwise. It never builds a Tuple, so processDoc gets one null for each row.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import org.openwsman.XmlNode;

public class Msvm_MemorySettingData extends ProcessInterface {

    private static final String wqlFilter = "SELECT DynamicMemoryEnabled,Reservation,Limit,InstanceID FROM Msvm_MemorySettingData";

    public Msvm_MemorySettingData(WMIWrapper obj) {
        wmiWrapper = obj;
    }

    @Override
    public Tuple process(XmlNode node) {
        Integer maxMemoryProvisionedMB = ResultsProcessor.getIntegerValueFromNode(node, "Limit");
        Integer minMemoryProvisionedMB = ResultsProcessor.getIntegerValueFromNode(node, "Reservation");
        boolean dynamicMemoryEnabled = ResultsProcessor.getBooleanValueFromNode(node, "DynamicMemoryEnabled");
        String id = ResultsProcessor.getStringValueFromNode(node, "InstanceID");
        String vm = WMIWrapper.findMatch(WMIWrapper.vmUUIDFromInstanceIDPattern, id);

        // A row is used only when the UUID and both memory values could be read. A VM missing from
        // the map is logged at info level and skipped, not created.
        if ((vm != null) && (maxMemoryProvisionedMB != null) && (minMemoryProvisionedMB != null)) {
            if (wmiWrapper.vmUUIDtoVMs.get(vm) == null) {
                logger.info("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: " + counter
                        + " no vm " + vm + " on vmstore");
                return null;
            }

            if (dynamicMemoryEnabled) {
                wmiWrapper.vmUUIDtoVMs.get(vm).memoryProvisionedMB = maxMemoryProvisionedMB;
            } else {
                wmiWrapper.vmUUIDtoVMs.get(vm).memoryProvisionedMB = minMemoryProvisionedMB;
            }
        } else {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: " + counter
                    + " vm: " + vm + "memoryProvisionedMB: " + " id: " + id);
        }
        return null;
    }

    @Override
    public String getWqlFilter() {
        return wqlFilter;
    }
}
