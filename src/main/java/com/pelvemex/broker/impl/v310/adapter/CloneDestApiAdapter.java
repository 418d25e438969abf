/*
 * Copies a CloneDest's display name, host name, id, path, folder id and standalone flag onto a new
 * VirtualMachineHostResource DTO, and maps its type by enum name.
 */
package com.pelvemex.broker.impl.v310.adapter;

import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineHostResource;
import com.pelvemex.vm.CloneDest;

public class CloneDestApiAdapter {

    public static VirtualMachineHostResource adaptCloneDestination(CloneDest cloneDest) {
        VirtualMachineHostResource entity = new VirtualMachineHostResource();
        entity.setDisplayName(cloneDest.getDisplayName());
        entity.setHostname(cloneDest.getHostName());
        entity.setId(cloneDest.getId());
        entity.setPath(cloneDest.getPath());
        // The type is looked up from the CloneDest type's name, with the name of
        // VMWARE_DESTINATION passed to getType as the second argument. cloneDest and its type must
        // both be non-null.
        entity.setType(
                VirtualMachineHostResource.VirtualMachineHostResourceType.getType(cloneDest.getType().name(),
                VirtualMachineHostResource.HypervisorDestinationType.VMWARE_DESTINATION.name()));
        entity.setFolderId(cloneDest.getFolderId());
        entity.setIsStandalone(cloneDest.getStandAloneHost());
        return entity;
    }
}
