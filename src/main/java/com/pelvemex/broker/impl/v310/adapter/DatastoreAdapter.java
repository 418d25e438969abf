/*
 * Converts hypervisor manager configuration between API DTOs and platform models: XenServer
 * manager and host configs, Hyper-V shell limits, and lists of HypervisorManagerConfig versus
 * VcenterConfigSo. The Xen manager converters delegate each host to the host-level converters,
 * collecting DTO hosts in a List and model hosts in a HashSet. adaptFromDto picks the XenServer
 * constructor when the type is XENSERVER and a Xen config is present, and the generic one
 * otherwise. adaptToDtoList filters entries, derives each manager id from its host, strips
 * OpenStack-only fields from other types, and decodes Hyper-V host flag bits.
 */
package com.pelvemex.broker.impl.v310.adapter;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvemex.api.rest.v310.dto.HypervisorManagerConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v310.dto.domain.beans.hyperv.HyperVConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.xenserver.XenServerHost;
import com.pelvemex.api.rest.v310.dto.domain.beans.xenserver.XenServerManagerConfig;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Datastore Entity Adapter for API
 *
 */
public class DatastoreAdapter
{
	public static XenServerManagerConfig adaptToXenServerManagerConfigDto(com.pelvemex.vm.xenserver.model.XenServerManagerConfig model)
	{
		// The assert runs only when assertions are enabled. Without them, a null model fails with
		// NullPointerException on the next calls.
		assert (model != null) : "model is null";

		XenServerManagerConfig dto = new XenServerManagerConfig();

		dto.setName(model.getName());
		dto.setIsPool(model.isPool());
		dto.setUuid(model.getUuid());

		List<XenServerHost> hostsDto = Lists.newArrayList();
		// getHosts() must return a non-null collection; each host is converted by
		// adaptToXenServerHostInfoDto.
		for (com.pelvemex.vm.xenserver.info.XenServerHost hostModel : model.getHosts())
		{
			XenServerHost hostDto = adaptToXenServerHostInfoDto(hostModel);

			hostsDto.add(hostDto);
		}
		dto.setHosts(hostsDto);

		return dto;
	}

	public static com.pelvemex.vm.xenserver.model.XenServerManagerConfig adaptToXenServerManagerConfigModel(XenServerManagerConfig dto)
	{
		assert (dto != null) : "dto is null";

		com.pelvemex.vm.xenserver.model.XenServerManagerConfig model = new com.pelvemex.vm.xenserver.model.XenServerManagerConfig();

		model.setName(dto.getName());
		model.setPool(dto.getIsPool());
		model.setUuid(dto.getUuid());

		// A HashSet does not keep the DTO's host order, and hosts the model's equals treats as
		// equal collapse into one.
		Set<com.pelvemex.vm.xenserver.info.XenServerHost> hostsModel = Sets.newHashSet();
		for (XenServerHost hostDto : dto.getHosts())
		{
			com.pelvemex.vm.xenserver.info.XenServerHost hostModel = adaptToXenServerHostInfoModel(hostDto);

			hostsModel.add(hostModel);
		}
		model.setHosts(hostsModel);

		return model;
	}

	public static XenServerHost adaptToXenServerHostInfoDto(com.pelvemex.vm.xenserver.info.XenServerHost model)
	{
		assert (model != null) : "model is null";

		XenServerHost dto = new XenServerHost();

		dto.setUuid(model.getUuid());
		dto.setName(model.getName());
		dto.setHostName(model.getHostName());
		dto.setHostIP(model.getHostIP());
		dto.setVersion(model.getVersion());
		dto.setIsMaster(model.isMaster());
		dto.setHostPingStatus(model.getHostPingStatus());

		return dto;
	}

	public static com.pelvemex.vm.xenserver.info.XenServerHost adaptToXenServerHostInfoModel(XenServerHost dto)
	{
		assert (dto != null) : "dto is null";

		com.pelvemex.vm.xenserver.info.XenServerHost model = new com.pelvemex.vm.xenserver.info.XenServerHost();

		model.setUuid(dto.getUuid());
		model.setName(dto.getName());
		model.setHostName(dto.getHostName());
		model.setHostIP(dto.getHostIP());
		model.setVersion(dto.getVersion());
		model.setMaster(dto.getIsMaster());
		model.setHostPingStatus(dto.getHostPingStatus());
		model.setMaster(dto.getIsMaster());

		return model;
	}


	/**
	 * Null entries are skipped, so [a, null, b] yields two configs. A null list throws
	 * NullPointerException.
	 */
	public static List<VcenterConfigSo> adaptFromDtoList(List<HypervisorManagerConfig> list)
	{
    	List<VcenterConfigSo> adapted = new ArrayList<VcenterConfigSo>();
    	for (HypervisorManagerConfig conf : list)
    	{
    		if (conf != null)
    		{
    			adapted.add(adaptFromDto(conf));
    		}
    	}

    	return adapted;
    }

    public static VcenterConfigSo adaptFromDto(HypervisorManagerConfig dto)
    {
    	if (dto != null)
    	{
    		// With no hypervisor type on the DTO, null is passed on as the type string.
    		String hType = null;
			if (dto.getHypervisorType() != null) {
    			hType = dto.getHypervisorType().name();
    		}
    		// A XENSERVER DTO without a Xen config falls through to the generic constructor, which
    		// uses dto.getHost().
    		if (HypervisorType.XENSERVER == dto.getHypervisorType() && dto.getXenConfig() != null)
    		{
    			com.pelvemex.vm.xenserver.model.XenServerManagerConfig xenConfig = adaptToXenServerManagerConfigModel(dto.getXenConfig());

    			// In this branch the Xen config's uuid takes the constructor slot the generic
    			// branch fills with dto.getHost().
    			VcenterConfigSo model = new VcenterConfigSo(
    					0,
    					xenConfig.getUuid(),
    					dto.getUsername(),
    					dto.getPassword(),
    					hType,
    					xenConfig);
    			model.setHypervisorManagerId(dto.getHypervisorManagerId());
       			return model;
    		}
    		else
    		{
	    		VcenterConfigSo model = new VcenterConfigSo(
	    				0,
	    				dto.getHost(),
	    				dto.getUsername(),
	    				dto.getPassword(),
	    				hType,
	    				dto.getMountPoint(),
	    				dto.getRegion());
	    		model.setHypervisorManagerId(dto.getHypervisorManagerId());
	     		return model;
    		}
    	}

    	// Null input gives null. adaptFromDtoList filters nulls, so it never reaches this path.
    	return null;
    }

    public static List<HypervisorManagerConfig> adaptToDtoList(List<VcenterConfigSo> list)
    {
    	List<HypervisorManagerConfig> adapted = new ArrayList<HypervisorManagerConfig>();
    	for (VcenterConfigSo conf : list)
    	{
			// Skip entries without a host and generic hypervisor managers.
    		if (conf != null &&
	    		StringUtils.isNotBlank(conf.host) &&
	    		HypervisorType.fromString(conf.hypervisorType) != HypervisorType.GENERIC)
    		{
	    		// The manager id is regenerated from the host via
	    		// Util.generateHypervisorManagerIdFromHost rather than read from the model.
	    		HypervisorManagerConfig so = new HypervisorManagerConfig(
	    				Util.generateHypervisorManagerIdFromHost(conf.host),
	    				conf.host,
	    				conf.username,
	    				conf.password,
	    				HypervisorType.fromString(conf.hypervisorType),
	    				conf.mointPoint,
	    				conf.region);
	    		if (conf.xenConfig != null)
	    		{
	    			so.setXenConfig(adaptToXenServerManagerConfigDto(conf.xenConfig));
	    		}
	    		// Mount point and region are kept only for OPENSTACK and cleared for every other
	    		// type, even when the model holds values.
	    		if (so.getHypervisorType() != HypervisorType.OPENSTACK)
	    		{
	    			so.setMountPoint(null);
	    			so.setRegion(null);
	    		}
	    		// Host flag bits: 1 = in Active Directory, 2 = currently configured, 4 = delegated
	    		if (conf.hypervHostFlags != 0)
	    		{
	    			// When the flags are 0, none of the three setters run and the DTO fields stay
	    			// at their defaults. Otherwise each is set explicitly: flags 5 (binary 101)
	    			// gives in Active Directory true, currently configured false, delegated true.
	    			if ((conf.hypervHostFlags & 1) != 0) {
	    				so.setIsInActiveDirectory(true);
	    			} else {
	    				so.setIsInActiveDirectory(false);
	    			}
	    			if ((conf.hypervHostFlags & 2) != 0) {
	    				so.setIsCurrentlyConfigured(true);
	    			} else {
	    				so.setIsCurrentlyConfigured(false);
	    			}
	    			if ((conf.hypervHostFlags & 4) != 0) {
	    				so.setIsDelegated(true);
	    			} else {
	    				so.setIsDelegated(false);
	    			}
	    		}
	    		adapted.add(so);
    		}
    	}

    	return adapted;
    }

	/**
	 * Null gives null. The eight shell limits and the remote-access flag are copied field by
	 * field, and adaptToHyperVConfigModel mirrors this in the other direction.
	 */
	public static HyperVConfig adaptToHyperVConfigDto(com.pelvemex.vm.hyperv.model.HyperVConfig model)
	{
		if (model == null)
		{
			return null;
		}
		HyperVConfig dto = new HyperVConfig();
		dto.setAllowRemoteShellAccess(model.isAllowRemoteShellAccess());
		dto.setIdleTimeoutMs(model.getIdleTimeoutMs());
		dto.setMaxConcurrentUsers(model.getMaxConcurrentUsers());
		dto.setMaxMemoryPerShellMB(model.getMaxMemoryPerShellMB());
		dto.setMaxProcessesPerShell(model.getMaxProcessesPerShell());
		dto.setMaxShellRunTimeMs(model.getMaxShellRunTimeMs());
		dto.setMaxShellsPerUser(model.getMaxShellsPerUser());
		dto.setMaxTimeoutMs(model.getMaxTimeoutMs());

		return dto;
	}

	public static com.pelvemex.vm.hyperv.model.HyperVConfig adaptToHyperVConfigModel(HyperVConfig dto)
	{
		if (dto == null)
		{
			return null;
		}
		com.pelvemex.vm.hyperv.model.HyperVConfig model = new com.pelvemex.vm.hyperv.model.HyperVConfig();
		model.setAllowRemoteShellAccess(dto.getAllowRemoteShellAccess());
		model.setIdleTimeoutMs(dto.getIdleTimeoutMs());
		model.setMaxConcurrentUsers(dto.getMaxConcurrentUsers());
		model.setMaxMemoryPerShellMB(dto.getMaxMemoryPerShellMB());
		model.setMaxProcessesPerShell(dto.getMaxProcessesPerShell());
		model.setMaxShellRunTimeMs(dto.getMaxShellRunTimeMs());
		model.setMaxShellsPerUser(dto.getMaxShellsPerUser());
		model.setMaxTimeoutMs(dto.getMaxTimeoutMs());

		return model;
	}
}
