/*
 * Reads the OS version and total visible memory from a Win32_OperatingSystem result node and
 * stores them on the host that HostManager currently holds.
 */
package com.pelvemex.vm.hyperv.wmiwrapper.hostmgmt;

import com.pelvemex.vm.hyperv.HyperVHost;
import com.pelvemex.vm.hyperv.wmiwrapper.ProcessInterface;
import com.pelvemex.vm.hyperv.wmiwrapper.ResultsProcessor;
import com.pelvemex.vm.hyperv.wmiwrapper.Tuple;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import org.openwsman.XmlNode;

public class Win32_OperatingSystem extends ProcessInterface {

    private static final String wqlFilter = "SELECT Version, TotalVisibleMemorySize FROM Win32_Operatingsystem";

    public Win32_OperatingSystem(WMIWrapper obj) {
        wmiWrapper = obj;
    }

    @Override
    public Tuple process(XmlNode node) {
        logger.debug3(HostManager.logKey + " Processing : " + node.toXML().toString());
        // Fetched through the wrapper's host manager on every call, not cached, so it follows the
        // reset that refresh performs.
        HyperVHost hypervVHost = wmiWrapper.getHostManager().getHyperVHost();

        // The Long is handed to setMemoryProvisionedMiB exactly as read; no conversion happens
        // here.
        Long memoryProvisionedKB = ResultsProcessor.getLongValueFromNode(node, "TotalVisibleMemorySize");
        // A null memory value is logged and skipped, and the version is still read.
        if (memoryProvisionedKB == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                    + counter + "; total visible memory size value is null");
        } else {
            hypervVHost.setMemoryProvisionedMiB(memoryProvisionedKB);
        }
        String version = ResultsProcessor.getStringValueFromNode(node, "Version");
        if (version == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                    + counter + ";  version value is null");
        } else {
            hypervVHost.setVersion(version);
        }
        // Returns null because the results go only into the host object.
        return null;
    }

    @Override
    public String getWqlFilter() {
        return wqlFilter;
    }
}
