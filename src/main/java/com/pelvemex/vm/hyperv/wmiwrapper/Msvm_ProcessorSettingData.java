/*
 * Records each VM's virtual CPU count from Msvm_ProcessorSettingData rows. It matches the row's
 * InstanceID to a VM UUID and writes VirtualQuantity into that VM's numCpu in the wrapper's map.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import org.openwsman.XmlNode;

public class Msvm_ProcessorSettingData extends ProcessInterface {

    public Msvm_ProcessorSettingData(WMIWrapper obj) {
        wmiWrapper = obj;
    }

    @Override
    public String getWqlFilter() {
        return ("SELECT VirtualQuantity,InstanceID FROM Msvm_ProcessorSettingData").intern();
    }

    @Override
    public Tuple process(XmlNode node) {
        Integer processors = ResultsProcessor.getIntegerValueFromNode(node, "VirtualQuantity");
        String id = ResultsProcessor.getStringValueFromNode(node, "InstanceID");
        String vm = WMIWrapper.findMatch(WMIWrapper.vmUUIDFromInstanceIDPattern, id);
        if ((vm != null) & (processors != null)) {
            // A VM that is not in the map is never created here: the row is logged at info level
            // and dropped. The VM entries must therefore already be loaded before this query runs.
            if (wmiWrapper.vmUUIDtoVMs.get(vm) == null) {
                logger.info("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: "
                        + counter + " no vm " + vm + " on vmstore");
                return null;
            }
            wmiWrapper.vmUUIDtoVMs.get(vm).numCpu = processors;
        } else {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: " + counter
                    + " vm: " + vm + " processors: " + processors + " id: " + id);
        }
        return null;
    }
}
