/*
 * Process interface for the TT_RegisteredProfile WQL query. Each returned node's six string
 * properties are copied into the wrapper's thsPi object, and no tuple is produced.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import org.openwsman.XmlNode;

public class TT_RegisteredProfile extends ProcessInterface {

    public TT_RegisteredProfile(WMIWrapper obj) {
        wmiWrapper = obj;
    }

    @Override
    public String getWqlFilter() {
        return ("SELECT * FROM TT_RegisteredProfile").intern();
    }

    @Override
    public Tuple process(XmlNode node) {
        String instanceId = ResultsProcessor.getStringValueFromNode(node, "InstanceId");
        String registeredName = ResultsProcessor.getStringValueFromNode(node, "RegisteredName");
        String registeredVersion = ResultsProcessor.getStringValueFromNode(node, "RegisteredVersion");
        String changeSet = ResultsProcessor.getStringValueFromNode(node, "ChangeSet");
        String osVersion = ResultsProcessor.getStringValueFromNode(node, "OSVersion");
        String timeZone = ResultsProcessor.getStringValueFromNode(node, "TimeZone");

        // A missing property is only logged. The setters below still run, so a null overwrites
        // whatever thsPi held.
        if ((instanceId == null) || (registeredName == null) || (registeredVersion == null) || (changeSet == null) || (osVersion == null) || (timeZone == null)) {
            logger.warn("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: " + counter + " instanceId: " + instanceId + " registeredName: " + registeredName
                    + " registeredVersion: " + registeredVersion + " changeSet: " + changeSet + " osVersion: " + osVersion + " timeZone: " + timeZone);
        }

        wmiWrapper.thsPi.setInstanceId(instanceId);
        wmiWrapper.thsPi.setFullVersion(registeredVersion);
        wmiWrapper.thsPi.setName(registeredName);
        wmiWrapper.thsPi.setChangeSet(changeSet);
        wmiWrapper.thsPi.setHyperVHostVersion(osVersion);
        wmiWrapper.thsPi.setTimeZone(timeZone);

        // Returning null means the node yields no tuple; its only effect is the update to thsPi
        // above.
        return null;
    }
}
