/*
 * Reads AvailableMemory for the 'System Balancer' instance only, which the WHERE clause selects,
 * and stores it on the host that HostManager currently holds via setMemoryReservedMiB.
 */
package com.pelvemex.vm.hyperv.wmiwrapper.hostmgmt;

import com.pelvemex.vm.hyperv.wmiwrapper.ProcessInterface;
import com.pelvemex.vm.hyperv.wmiwrapper.ResultsProcessor;
import com.pelvemex.vm.hyperv.wmiwrapper.Tuple;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import org.openwsman.XmlNode;

public class Win32_PerfFormattedData_BalancerStats_HyperVDynamicMemoryBalancer extends ProcessInterface {

    private static final String wqlFilter = "SELECT AvailableMemory FROM win32_perfformatteddata_balancerstats_hypervdynamicmemorybalancer where Name='System Balancer'";

    public Win32_PerfFormattedData_BalancerStats_HyperVDynamicMemoryBalancer(WMIWrapper obj) {
        wmiWrapper = obj;
    }

    @Override
    public Tuple process(XmlNode node) {
        logger.debug3(HostManager.logKey + "Processing : " + node.toXML().toString());
        // The value is passed to the setter as read, with no unit conversion here.
        Long memoryAvailableForHypervMB = ResultsProcessor.getLongValueFromNode(node, "AvailableMemory");
        // A missing value is logged at debug level, and the host's field is left untouched.
        if (memoryAvailableForHypervMB == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                    + counter + "; memory available value is null");
        } else {
            // The host is looked up through the manager at write time, so the value lands on the
            // instance being filled by the current refresh.
            wmiWrapper.getHostManager().getHyperVHost().setMemoryReservedMiB(memoryAvailableForHypervMB);
        }
        return null;
    }

    @Override
    public String getWqlFilter() {
        return wqlFilter;
    }

}
