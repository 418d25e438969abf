/*
 * Reads each Msvm_ComputerSystem row and either records it as a VM in the wrapper's vmUUIDtoVMs,
 * keyed by Name, or takes its Name as the Hyper-V host name. Rows whose Description is exactly
 * "Microsoft Virtual Machine" become VMs. Any other complete row overwrites hyperVHostName, so the
 * last such row wins.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import org.openwsman.XmlNode;

/**
 * Lists all virtual machines on the given host and records the host name.
 */
public class Msvm_ComputerSystem extends ProcessInterface
{
    public Msvm_ComputerSystem(WMIWrapper obj)
    {
        wmiWrapper = obj;
    }

    /**
     * This is static and replaceable through setWqlFilter, so a change applies to every instance.
     * A new query must still return Name, ElementName, EnabledState and Description, or every row
     * is skipped.
     */
    private static String wqlFilter = ("SELECT EnabledState,Name,ElementName," +
            "OperationalStatus,Description FROM Msvm_ComputerSystem").intern();

    public static void setWqlFilter(String wqlFilter)
    {
        Msvm_ComputerSystem.wqlFilter = wqlFilter;
    }

    @Override
    public String getWqlFilter()
    {
        return wqlFilter;
    }

    @Override
    public Tuple process(XmlNode node)
    {
        String name = ResultsProcessor.getStringValueFromNode(node, "Name");
        Long val = ResultsProcessor.getLongValueFromNode(node, "EnabledState");
        Long operationalStatus = ResultsProcessor.getLongValueFromNode(node, "OperationalStatus");
        String elementName = ResultsProcessor.getStringValueFromNode(node, "ElementName");
        String description = ResultsProcessor.getStringValueFromNode(node, "Description");

        // Skip entries with missing properties.
        if (name == null || elementName == null || val == null || description == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on "
                    + wmiWrapper.addr + " counter: " + counter + " name: " + name + " elementName: "
                    + elementName + " val: " + val + " description: " + description);
            return null;
        }

        if (!"Microsoft Virtual Machine".equals(description)) {
            wmiWrapper.hyperVHostName = name;
        } else {
            VM vm = new VM();
            vm.operationalStatus = operationalStatus;
            vm.powerState.set(val);
            // hostName is set to the wrapper's address, not to the host name taken from the non-VM
            // row.
            vm.hostName = wmiWrapper.addr;
            vm.uuid = name;
            vm.name = elementName;

            wmiWrapper.vmUUIDtoVMs.put(name, vm);
        }

        return null;
    }
}
