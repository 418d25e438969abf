/*
 * Reads clock speed, logical processor count and core count from Win32_Processor result nodes into
 * the host that HostManager currently holds. When process is called for several processor
 * instances, the counts are summed into the host, while clock speed is simply overwritten, so the
 * last instance's value wins.
 */
package com.pelvemex.vm.hyperv.wmiwrapper.hostmgmt;

import com.pelvemex.vm.hyperv.HyperVHost;
import com.pelvemex.vm.hyperv.wmiwrapper.ProcessInterface;
import com.pelvemex.vm.hyperv.wmiwrapper.ResultsProcessor;
import com.pelvemex.vm.hyperv.wmiwrapper.Tuple;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import org.openwsman.XmlNode;

public class Win32_Processor extends ProcessInterface {

    private static final String wqlFilter = "SELECT MaxClockSpeed, NumberOfLogicalProcessors, NumberOfCores FROM win32_processor";

    public Win32_Processor(WMIWrapper obj) {
        wmiWrapper = obj;
    }

    @Override
    public Tuple process(XmlNode node) {
        HyperVHost hyperVHost = wmiWrapper.getHostManager().getHyperVHost();
        logger.debug3(HostManager.logKey + " processing " + node.toXML().toString());
        // Overwritten on every call, not summed, so only the last processed instance's speed
        // remains.
        Integer clockSpeed = ResultsProcessor.getIntegerValueFromNode(node, "MaxClockSpeed");
        if (clockSpeed == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                    + counter + "; speed is null");
        } else {
            hyperVHost.setClockSpeed(clockSpeed);
        }

        Short logicalProcessors = ResultsProcessor.getShortValueFromNode(node, "NumberOfLogicalProcessors");
        if (logicalProcessors == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                    + counter + "; logical processors value is null");
        } else {
            Short numLogicalProcessors = wmiWrapper.getHostManager().getHyperVHost().getNumLogicalProcessors();
            // A null count starts the running total with this instance's value; otherwise the
            // value is added. For example, two instances of 8 cores and 16 logical processors each
            // give 16 cores and 32 logical processors.
            if (numLogicalProcessors != null) {
                // The sum is widened to int by the addition, so it is cast back to short for the
                // setter.
                hyperVHost.setNumLogicalProcessors((short) (numLogicalProcessors + logicalProcessors));
            } else {
                hyperVHost.setNumLogicalProcessors(logicalProcessors);
            }
        }

        Short cores = ResultsProcessor.getShortValueFromNode(node, "NumberOfCores");
        if (cores == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                    + counter + "; cores value is null");
        } else {
            // Read from the host held by the manager, and summed the same way as the logical
            // processor count.
            Short numCores = wmiWrapper.getHostManager().getHyperVHost().getNumCpuCores();
            if (numCores != null) {
                hyperVHost.setNumCpuCores((short) (numCores + cores));
            } else {
                hyperVHost.setNumCpuCores(cores);
            }
        }
        // Returns null because the results go only into the host object.
        return null;
    }

    @Override
    public String getWqlFilter() {
        return wqlFilter;
    }
}
