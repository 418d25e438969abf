/*
 * Reads the hardware manufacturer and model from a Win32_ComputerSystem result node and stores
 * them on the host that HostManager currently holds.
 */
package com.pelvemex.vm.hyperv.wmiwrapper.hostmgmt;

import com.pelvemex.vm.hyperv.HyperVHost;
import com.pelvemex.vm.hyperv.wmiwrapper.ProcessInterface;
import com.pelvemex.vm.hyperv.wmiwrapper.ResultsProcessor;
import com.pelvemex.vm.hyperv.wmiwrapper.Tuple;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import org.openwsman.XmlNode;

public class Win32_ComputerSystem extends ProcessInterface {

    private static final String wqlFilter = "SELECT Manufacturer, Model FROM Win32_ComputerSystem";

    public Win32_ComputerSystem(WMIWrapper obj) {
        wmiWrapper = obj;
    }

    @Override
    public Tuple process(XmlNode node) {
        logger.debug3(HostManager.logKey + " Processing : " + node.toXML().toString());
        // Looked up on every call, so values go into whichever host the manager holds at that
        // moment; during a refresh, that is the freshly reset one.
        HyperVHost hypervVHost = wmiWrapper.getHostManager().getHyperVHost();

        String hardwareVendor = ResultsProcessor.getStringValueFromNode(node, "Manufacturer");
        // A missing field is only logged at debug level. The host's value stays untouched, and the
        // other field is still read.
        if (hardwareVendor == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                    + counter + "; manufacturer value is null");
        } else {
            hypervVHost.setHardwareVendor(hardwareVendor);
        }
        String hardwareModel = ResultsProcessor.getStringValueFromNode(node, "Model");
        if (hardwareModel == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                    + counter + ";  model value is null");
        } else {
            hypervVHost.setHardwareModel(hardwareModel);
        }
        // Returns null because the results go only into the host object.
        return null;
    }

    @Override
    public String getWqlFilter() {
        return wqlFilter;
    }
}
