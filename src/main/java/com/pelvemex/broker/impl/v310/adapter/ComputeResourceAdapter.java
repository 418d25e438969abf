/*
 * Builds a ComputeResource API DTO from a hypervisor compute resource and its
 * VirtualMachineManager, copying identity, hypervisor, hardware and capacity fields. It then
 * records which datastores mounted on the resource also appear among the appliance's hypervisor
 * datastores. That appliance list comes from a new DatastoreBrokerImpl queried with "default". If
 * the query throws PelvemexException, the DTO is returned without mount datastores set.
 * isDatastoreOnAppliance performs the membership test for each candidate name.
 */
package com.pelvemex.broker.impl.v310.adapter;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.ComputeResource;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorDatastore;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.broker.impl.v310.DatastoreBrokerImpl;
import com.pelvemex.virtualization.impl.vmware.node.HostNode;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.hyperv.HyperVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ComputeResourceAdapter
{
	/**
	 * Returns false for a null or empty list or a null or empty name. Otherwise it compares exact,
	 * case-sensitive text against each display name, so "ds1" does not match "DS1".
	 */
	public static boolean isDatastoreOnAppliance(List<HypervisorDatastore> datastoresOnAppliance, String datastore)
	{
		if (CollectionUtils.isEmpty(datastoresOnAppliance))
			return false;

		if (StringUtils.isEmpty(datastore))
			return false;

		for (HypervisorDatastore ds : datastoresOnAppliance)
			if (datastore.equals(ds.getDisplayName()))
				return true;

		return false;
	}

	public static ComputeResource adaptToDto(com.pelvemex.vm.ComputeResource computeResource, VirtualMachineManager vmm)
	{
		// Both inputs are required because fields come from each; a null for either gives null
		// rather than a partial DTO.
		if (computeResource == null || vmm == null)
		{
			return null;
		}
		ComputeResource computeResourceDto = new ComputeResource();
		computeResourceDto.setId(computeResource.getId());
		computeResourceDto.setName(computeResource.getName());
		computeResourceDto.setPath(computeResource.getPath());
		computeResourceDto.setType(ComputeResource.ComputeResourceType.getType(computeResource.getResourceType()));
		computeResourceDto.setHypervisorManagerUuid(vmm.getHypervisorUuid());
		// The hypervisor type crosses layers through its string form and is left unset when the
		// manager reports none.
		if (vmm.getHypervisorType() != null)
			computeResourceDto.setHypervisorType(HypervisorType.fromString(vmm.getHypervisorType().toString()));
		computeResourceDto.setHypervisorManagerDisplayName(vmm.displayName());
		computeResourceDto.setParentId(computeResource.getParentId());
		computeResourceDto.setParentType(
				ComputeResource.ComputeResourceType.getType(computeResource.getParentType()));
		computeResourceDto.setStandAloneHost(computeResource.isStandAloneHost());
		computeResourceDto.setHypervisorVersion(computeResource.getVersion());
		computeResourceDto.setHardwareModel(computeResource.getHardwareModel());
		computeResourceDto.setHardwareVendor(computeResource.getHardwareVendor());
		computeResourceDto.setMemoryProvisionedMiB(computeResource.getMemoryProvisionedMiB());
		computeResourceDto.setMemoryReservedMiB(computeResource.getMemoryReservedMiB());
		computeResourceDto.setCpuProvisionedMHz(computeResource.getCpuProvisionedMHz());
		if (computeResource.getNumCpuCores() != null) {
			// The count passes through shortValue(), so only values within the short range, up to
			// 32767, carry over unchanged; 40000 would become -25536.
			computeResourceDto.setNumCpuCores(new Integer(computeResource.getNumCpuCores().shortValue()));
		}
		if (computeResource.getNumLogicalProcessors() != null) {
			computeResourceDto.setNumLogicalProcessors(new Integer(computeResource.getNumLogicalProcessors().shortValue()));
		}
		// A new broker is created and queried once per adapted resource.
		DatastoreBrokerImpl dsBroker = new DatastoreBrokerImpl();
		List<HypervisorDatastore> datastores;
		try
		{
			datastores = dsBroker.getHypervisorDatastores("default", null, null);
		}
		catch (PelvemexException e)
		{
			// just return what we've got so far
			return computeResourceDto;
		}

		List<String> mountDatastoreNames = new ArrayList<>();
		// Only HostNode and HyperVHost resources get candidate names, and other resource types end
		// up with an empty list. For Hyper-V the candidates are every datastore the manager
		// reports, not ones tied to this host.
		if (computeResource instanceof HostNode)
		{
			HostNode node = (HostNode) computeResource;
			if (CollectionUtils.isNotEmpty(node.getMountDatastores()))
			{
				for (String ds : node.getMountDatastores())
				{
					if (isDatastoreOnAppliance(datastores, ds))
						mountDatastoreNames.add(ds);
				}
			}
		}
		else if (computeResource instanceof HyperVHost)
		{
			List<Datastore> mountDatastores = vmm.getAllDatastores();
			if (CollectionUtils.isNotEmpty(mountDatastores))
			{
				for (Datastore ds : mountDatastores)
				{
					if (isDatastoreOnAppliance(datastores, ds.getName()))
						mountDatastoreNames.add(ds.getName());
				}
			}
		}
		// Reached only when the datastore query succeeded, so an empty list here means no matches
		// rather than a failed lookup.
		computeResourceDto.setMountDatastores(mountDatastoreNames);

		return computeResourceDto;
	}
}
