/*
 * Sums the host's processor clock speeds: each Msvm_Processor row adds its MaxClockSpeed to the
 * wrapper's running total and increments the processor count, so both fields build up across rows
 * and across calls. A row without a speed is logged and leaves both fields unchanged.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import org.openwsman.XmlNode;

public class Msvm_Processor extends ProcessInterface {

    public Msvm_Processor(WMIWrapper obj) {
        wmiWrapper = obj;
    }

    @Override
    public String getWqlFilter() {
        return ("SELECT MaxClockSpeed FROM Msvm_Processor").intern();
    }

    @Override
    public Tuple process(XmlNode node) {
        Long speed = ResultsProcessor.getLongValueFromNode(node, "MaxClockSpeed");
        if (speed == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: " + counter
                    + " speed is null");
            return null;
        }
        wmiWrapper.totalProcessingPower += speed;
        wmiWrapper.processors++;
        return null;
    }
}
