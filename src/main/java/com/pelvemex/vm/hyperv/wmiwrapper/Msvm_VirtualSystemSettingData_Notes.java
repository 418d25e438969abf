/*
 * Fetches the Notes of one VM. The query selects a single settings row by an InstanceId built from
 * the given VM id, and process returns a Tuple carrying those notes instead of updating the
 * wrapper's map.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import org.openwsman.XmlNode;

public class Msvm_VirtualSystemSettingData_Notes extends Msvm_VirtualSystemSettingData {

    private String vmId = null;

    public Msvm_VirtualSystemSettingData_Notes(WMIWrapper obj, String vmId) {
        super(obj);
        this.vmId = vmId;
    }

    @Override
    public String getWqlFilter() {
        return "SELECT Notes FROM Msvm_VirtualSystemSettingData WHERE InstanceId = \"Microsoft:" + vmId + "\"".intern();
    }

    @Override
    public Tuple process(XmlNode node) {
        Tuple ret = new Tuple();
        ret.setNotes(ResultsProcessor.getStringValueFromNode(node, "Notes"));
        return ret;
    }
}
