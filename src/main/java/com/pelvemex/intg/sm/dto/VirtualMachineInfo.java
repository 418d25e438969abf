/*
 * Immutable description of a virtual machine: two uuids, a name and a template flag. It is the
 * return type of SmManagement.loadVmInfoForSnapshot.
 */
package com.pelvemex.intg.sm.dto;

public class VirtualMachineInfo {

    private final String instanceUuid;
    private final String pelvemexUuid;
    private final String name;
    private final boolean template;

    public VirtualMachineInfo(String instanceUuid, String pelvemexUuid, String name, boolean template) {
        this.instanceUuid = instanceUuid;
        this.pelvemexUuid = pelvemexUuid;
        this.name = name;
        this.template = template;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public String getPelvemexUuid() {
        return pelvemexUuid;
    }

    public String getName() {
        return name;
    }

    public boolean isTemplate() {
        return template;
    }
}
