package com.pelvemex.broker.impl.v300.adapter;

import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineHostResource;
import com.pelvemex.vm.CloneDest;

/**
 * Converts legacy common java object model to api model.
 */
public class CloneDestApiAdapter {
    /**
     * Constructs an api host resource from a tvm host resource.
     *
     * @param cloneDest the domain host resource
     * @return the host resource
     */
    public static VirtualMachineHostResource adaptCloneDestination(CloneDest cloneDest) {
        VirtualMachineHostResource entity = new VirtualMachineHostResource();
        entity.setDisplayName(cloneDest.getDisplayName());
        entity.setHostname(cloneDest.getHostName());
        entity.setId(cloneDest.getId());
        entity.setPath(cloneDest.getPath());
        // The lookup goes by enum constant name, so the two type enums must keep matching names.
        // The VMware destination name is passed as the second argument.
        entity.setType(VirtualMachineHostResource.VirtualMachineHostResourceType.getType(cloneDest.getType().name(),
                VirtualMachineHostResource.HypervisorDestinationType.VMWARE_DESTINATION.name()));
        entity.setFolderId(cloneDest.getFolderId());
        entity.setIsStandalone(cloneDest.getStandAloneHost());
        return entity;
    }
}
