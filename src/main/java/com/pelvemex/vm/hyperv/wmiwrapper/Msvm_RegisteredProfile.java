/*
 * Fills the wrapper's product info from the RegisteredVersion of the "Computer System" registered
 * profile. The version string is stored as the full version, alongside a fixed Microsoft vendor
 * and Windows name, and a Version object built from the same string.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import org.openwsman.XmlNode;

public class Msvm_RegisteredProfile extends ProcessInterface {

    public Msvm_RegisteredProfile(WMIWrapper obj) {
        wmiWrapper = obj;
    }

    private static String wqlFilter = ("SELECT RegisteredVersion FROM Msvm_RegisteredProfile where RegisteredName = \"Computer System\"")
            .intern();

    /**
     * Replaces the query for every instance, because the filter is a static field; getWqlFilter
     * returns whatever value was set last.
     */
    public static void setWqlFilter(String wqlFilter) {
        Msvm_RegisteredProfile.wqlFilter = wqlFilter;
    }

    @Override
    public String getWqlFilter() {
        return wqlFilter;
    }

    @Override
    public Tuple process(XmlNode node) {
        String version = ResultsProcessor.getStringValueFromNode(node, "RegisteredVersion");

        if (version == null) {
            logger.debug("Unable to process WMI output for " + getWqlFilter() + " on " + wmiWrapper.addr + " counter: " + counter
                    + " version is null");
            return null;
        }
        setVersion(version);
        return null;
    }

    public void setVersion(String version) {
        // add version
        wmiWrapper.pi.setFullVersion(version);
        // add product
        wmiWrapper.pi.setName("Microsoft Windows");
        // add vendor
        wmiWrapper.pi.setVendor("Microsoft");
        Version v = new Version();
        v.setFullVersion(version);
        wmiWrapper.pi.setVersion(v);
    }
}
