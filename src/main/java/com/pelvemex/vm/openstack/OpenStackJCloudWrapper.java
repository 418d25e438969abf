/*
 * Connects to an OpenStack cloud through jclouds Keystone, Nova and Cinder clients and turns what
 * it finds into VirtualMachine and VirtualDisk objects. Discovery starts from the file system:
 * getAllVolumesFromFs lists each configured mount point, keeps entries carrying the volume prefix,
 * looks each one up in Cinder and groups them by attached server id, with unattached ones under a
 * sentinel key. getVMList stores that grouping in vmVolMap, fetches each server from Nova and
 * flags servers whose Nova attachments disagree with the volumes found; getUnattachedVolumes later
 * reads the same map. Region-scoped clients left null by a failed constructor step are built again
 * on first use, and destroy closes the handles.
 */
package com.pelvemex.vm.openstack;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualDisk.DiskStats;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachine.VmStats;
import com.pelvemex.vm.VirtualMachineManager.ProcessingError;
import com.pelvemex.vm.VirtualMachineManager.RefreshError;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jclouds.ContextBuilder;
import org.jclouds.http.HttpResponseException;
import org.jclouds.openstack.cinder.v1.CinderApi;
import org.jclouds.openstack.cinder.v1.domain.Volume;
import org.jclouds.openstack.cinder.v1.features.VolumeApi;
import org.jclouds.openstack.keystone.v2_0.KeystoneApi;
import org.jclouds.openstack.keystone.v2_0.domain.ApiMetadata;
import org.jclouds.openstack.nova.v2_0.NovaApi;
import org.jclouds.openstack.nova.v2_0.domain.Server;
import org.jclouds.openstack.nova.v2_0.domain.ServerExtendedAttributes;
import org.jclouds.openstack.nova.v2_0.domain.VolumeAttachment;
import org.jclouds.openstack.nova.v2_0.extensions.VolumeAttachmentApi;
import org.jclouds.openstack.nova.v2_0.features.ServerApi;
import org.jclouds.rest.AuthorizationException;

public class OpenStackJCloudWrapper extends OpenStackVmSource {
	//APIs to interact with various OpenStack apis from  the jclouds
	private NovaApi  novaApi;
	private CinderApi cinderApi;
	/**
	 * Null until built for novaRegion by the constructor or by getVolumeApi; destroy clears it
	 * again.
	 */
	private VolumeApi volumeApi = null;
	/**
	 * Owned by this instance, and destroy closes it.
	 * getVersion and getCompleteVersion build and close their own handles.
	 */
	private KeystoneApi keystoneApi;
	private VolumeAttachmentApi novaVolAttachApi;
	/**
	 * Cache for getZones, refreshed on each call while a Nova client exists and cleared by
	 * destroy.
	 */
	private Set<String> zones;
	private ServerApi serverApi = null;
	/**
	 * Replaced by the region argument in the constructor, so this default only shows before
	 * construction completes.
	 */
	private String novaRegion = "RegionOne";
	/**
	 * A file name starting with this marks a volume file, and the rest of the name is its Cinder
	 * id: "volume-abc" gives the id "abc".
	 */
	private final String PREFIX = "volume-";
	/**
	 * Sentinel used in place of a server id as the vmVolMap key for volumes with no attachment;
	 * getVMList skips this key and getUnattachedVolumes reads only it.
	 */
	private final String UNATTACHED = "UNATTACHED";
	/**
	 * Device value recorded for unattached volumes, which have no attachment to take one from.
	 */
	private final String DEVICE_MAPPING = "None";
	/**
	 * Read once at class load from a system property that defaults to "false", then copied into
	 * every client's overrides; RELAX_CERT below works the same way.
	 */
	private static String RELAX_HOSTNAME = System.getProperty("pelvemex.openstack.relax.hostnames", "false");
	private static String RELAX_CERT  = System.getProperty("pelvemex.openstack.relax.certs", "false");
	List<VolumeInfo> volumes;
	/**
	 * Filled by splitting the comma-separated mount point argument; every entry is scanned by
	 * getAllVolumesFromFs.
	 */
	private List<String> mountPts;
	private String keystoneAddr;
	//HashMap with key as instaceId ( serverId) and values in a list of all VolumeInfos on the instace
	HashMap<String, ArrayList<VolumeInfo>> vmVolMap = new HashMap<String, ArrayList<VolumeInfo>>();

	/**
	 * Server details plus the volumes found for that server on the file system; getVMList fills
	 * the list through setVolumes before wrapping the info in an OpenStackVirtualMachine.
	 */
	public class VmInfo extends OpenStackVmSource.VmInfo {
		List<VolumeInfo> vols;
		public VmInfo() {
		}
		@Override
		List<VolumeInfo> getVolumes() {
			return vols;
		}
		public void setVolumes(List<VolumeInfo> vols) {
			this.vols = vols;
		}
	}

	/**
	 * serverId is either the first Cinder attachment's server id or the UNATTACHED sentinel;
	 * device is that attachment's device or DEVICE_MAPPING.
	 */
	public class VolumeInfo extends OpenStackVmSource.VolumeInfo {
		public String serverId;
		public String device;
		public VolumeInfo() {
		}
	}

	/**
	 * Each client is built in its own try block, so one failure does not stop the later steps;
	 * every failure is handed to handleOpenStackException. Cinder uses api-version 1 while Nova
	 * and Keystone use 2, all against the Keystone endpoint with tenant:user credentials. The
	 * region-scoped clients are set to null on failure so that later calls build them lazily.
	 */
	public OpenStackJCloudWrapper(String keystoneAddr, String tenant, String user, String password, String mountPt, String region) throws RefreshError {
		mountPts = Util.sanitizeCommaSeparatedList(mountPt);
		this.keystoneAddr = keystoneAddr;
		this.novaRegion = region;
		Properties cinderOverrides = new Properties();
		cinderOverrides.setProperty("jclouds.keystone.credential-type", "passwordCredentials");
		cinderOverrides.setProperty("jclouds.api-version", "1");
		cinderOverrides.setProperty("jclouds.endpoint", keystoneAddr);
		cinderOverrides.setProperty("jclouds.relax-hostname", RELAX_HOSTNAME);
		cinderOverrides.setProperty("jclouds.trust-all-certs", RELAX_CERT);

		try {
			keystoneApi = getKeystoneApi(keystoneAddr, tenant, user, password);
		} catch (Exception ex) {
			handleOpenStackException(ex, "connection to Keystone");
		}
	
		try {
			novaApi = getNovaApi(keystoneAddr, tenant, user, password);
		} catch (Exception ex) {
			handleOpenStackException(ex, "connection to Nova");
		}

		try {
			cinderApi = ContextBuilder.newBuilder("openstack-cinder")
					.credentials(tenant + ":" + user, password)
					.overrides(cinderOverrides)
					.buildApi(CinderApi.class);
		} catch (Exception ex) {
			handleOpenStackException(ex, "connection to Cinder");
		}

		// Depends on cinderApi from the step above; if that step failed, this one also ends in the
		// catch and volumeApi stays null.
		try {
			volumeApi = cinderApi.getVolumeApiForZone(novaRegion);
		} catch (Exception ex) {
			volumeApi = null;
			logger.debug("VolumeAPI could not be initialized, we will try lazy initialization");
			handleOpenStackException(ex, "connection to volumeApi");
		}

		try {
			serverApi = novaApi.getServerApiForZone(novaRegion);
		} catch (Exception ex) {
			serverApi = null;
			logger.debug("ServerAPI could not be initialized, we will try lazy initialization");
			handleOpenStackException(ex, "connection to serverApi");
		}
		
		try
		{
			// get() on the Optional throws when the region offers no volume-attachment extension,
			// and the catch turns that into a null field.
			novaVolAttachApi = novaApi.getVolumeAttachmentExtensionForZone(novaRegion).get();
		}
		catch (Exception ex ) 
		{
			novaVolAttachApi = null;
			logger.debug("NovaVolumeAttachmentApi could not be initialized, we will try lazy initialization");
			handleOpenStackException(ex, "connection to novaVolAttachApi");
		}
	}

	/**
	 * Delegates all client setup, then stores the manager used for exception logging and passed to
	 * every created VM.
	 */
	public OpenStackJCloudWrapper(String keystoneAddr, String tenant, String user, String password, String mountPt, String region, OpenStackVirtualMachineManager manager) throws RefreshError {
		this(keystoneAddr, tenant, user, password, mountPt, region);
		this.manager = manager;
	}

	/**
	 * Builds a Nova client against the Keystone endpoint with tenant:user credentials; after a
	 * failure has been passed to handleOpenStackException, the result is null.
	 */
	public NovaApi getNovaApi(String keystoneAddr, String tenant, String user, String password) throws RefreshError {
		Properties overrides = new Properties();
		overrides.setProperty("jclouds.keystone.credential-type", "passwordCredentials");
		overrides.setProperty("jclouds.api-version", "2");
		overrides.setProperty("jclouds.endpoint", keystoneAddr);
		overrides.setProperty("jclouds.relax-hostname", RELAX_HOSTNAME);
		overrides.setProperty("jclouds.trust-all-certs", RELAX_CERT);
		try
		{
	
			return ContextBuilder.newBuilder("openstack-nova")
                .credentials(tenant + ":" + user, password)
                .overrides(overrides)
                .buildApi(NovaApi.class);
		}
		catch(Exception ex)
		{
			 handleOpenStackException(ex, "connection to Keystone");
		}
		
		return null;
		
	}

	/**
	 * Same setup as getNovaApi, for a Keystone client.
	 */
	public KeystoneApi getKeystoneApi(String keystoneAddr, String tenant, String user, String password) throws RefreshError {
		Properties overrides = new Properties();
		overrides.setProperty("jclouds.keystone.credential-type", "passwordCredentials");
		overrides.setProperty("jclouds.api-version", "2");
		overrides.setProperty("jclouds.endpoint", keystoneAddr);
		overrides.setProperty("jclouds.relax-hostname", RELAX_HOSTNAME);
		overrides.setProperty("jclouds.trust-all-certs", RELAX_CERT);
		try {
			return ContextBuilder.newBuilder("openstack-keystone")
                 .credentials(tenant + ":" + user, password)
                 .overrides(overrides)
                 .buildApi(KeystoneApi.class);
        } catch (Exception ex) {
			handleOpenStackException(ex, "connection to Keystone");
		}
		return null;
	    }
	

	// Lazily creates the VolumeApi for the configured region
	public VolumeApi getVolumeApi() throws RefreshError {
		// Returns the cached client first; otherwise builds one from cinderApi and caches it, and
		// with no cinderApi fails with RefreshError instead of returning null.
		if (volumeApi != null) {
			return volumeApi;
		} else if (cinderApi != null) {
			volumeApi = cinderApi.getVolumeApiForZone(novaRegion);
			return volumeApi;	
		} else {
			throw new RefreshError("CinderApi is null");
		}

	}
	
	public Set<String> getZones() {
		// Without a Nova client the last cached set is returned, which is null once destroy has
		// run.
		if(novaApi != null) {
			zones = novaApi.getConfiguredZones();
		}
	
		return zones;
	
	}

	@Override
	protected List<VirtualMachine> getVms() throws RefreshError {
		// Any failure, RefreshError included, is logged through the manager and rethrown as a new
		// RefreshError carrying the message.
		try {
			return getVMList();
		} catch (Exception e) {
			manager.logException(e);
			throw new RefreshError("Error getting OpenStack VMs " + e.getMessage());
		}
	}

	protected List<VirtualMachine> getVMList() throws IncompleteVmException, RefreshError {
		List<VirtualMachine> vms = new ArrayList<VirtualMachine>();
		List<VmInfo> sinfos = new ArrayList<VmInfo>();

		//Collect the volumes found on the mount points, keyed by server id
		vmVolMap = getAllVolumesFromFs();	
		// vmVolMap was just replaced above; getUnattachedVolumes reads that field, so it sees only
		// the volumes from the latest call.
		if(serverApi == null) {
			serverApi = novaApi.getServerApiForZone(novaRegion);
		}
		//Look up each attached server through Nova
		for (String servId: vmVolMap.keySet()) {
				// The sentinel key has no server behind it to look up, and a server Nova no longer
				// returns is dropped together with its volumes.
				if (StringUtils.isBlank(servId) || UNATTACHED.equals(servId)) {
					continue;
				}
				Server serv = serverApi.get(servId);
				if (serv == null) {
					continue;
				}
				
				VmInfo sinfo = convertToServerInfo(serv);
				sinfos.add(sinfo);
		}
		
		// Built lazily, like serverApi, when the constructor could not create it.
		if(novaVolAttachApi == null) {
			 novaVolAttachApi = novaApi.getVolumeAttachmentExtensionForZone(novaRegion).get();
		}

		for (VmInfo sinfo: sinfos) {
			 boolean missingDisk = false;
			 // Servers only come from vmVolMap keys, so a list is normally present here.
			 List<VolumeInfo> volinfos = vmVolMap.get(sinfo.serverId);
			 if(volinfos != null)  {
			     sinfo.setVolumes(volinfos);
			     //Get all Volumes with Nova API attached to a server/VM
			     Set<org.jclouds.openstack.nova.v2_0.domain.VolumeAttachment> attachments = novaVolAttachApi.listAttachmentsOnServer(sinfo.serverId).toSet();
			     
			     // A server with no Nova attachments is never flagged, even when volumes for it
			     // were found on the file system.
			     if(CollectionUtils.isNotEmpty(attachments)) 
				 {
			    	 missingDisk = isMissingDisk(attachments,volinfos);
				 }
			     	
			 }
		
			 // A VM is built for every server that was found; the support mode is set only for
			 // those flagged as missing disks.
			 OpenStackVirtualMachine vm = new OpenStackVirtualMachine(sinfo,manager);
			if(missingDisk) {
				vm.setSupportMode(SupportMode.SUPPORT_MODE_MISSING_DISKS);
			}
			
			vms.add(vm);
		}
		return vms;
	}
	
	//Returns true, if  missing disk found
	public boolean isMissingDisk(Set<VolumeAttachment> attachments, List<VolumeInfo> volinfos)
	{
		List<String>  volIds = new ArrayList<String>();
		
		if(attachments.size() !=  volinfos.size()) {
			return true;	
		}
		
		for (VolumeInfo vol: volinfos)
		{
			if(StringUtils.isNotBlank(vol.id)) 
			{
				volIds.add(vol.id);
			}
	   	}
		
		for(VolumeAttachment attach:  attachments)
		{
			// Removing rather than only checking means an attachment id listed twice fails on its
			// second occurrence.
			if(!volIds.remove(attach.getVolumeId())) {
				return true;
			}
		}
		// Reached only when every attachment matched; ids still left are file-system volumes that
		// Nova did not report, such as ones whose ids were blank.
		if(CollectionUtils.isEmpty(volIds)) {
			return false;
		}
	
		
		return true;
	}

   /**
    * Lists every volume the Cinder client can see instead of scanning mount points. Only the first
    * attachment is recorded, and an unattached volume keeps a null serverId and device rather than
    * the sentinel. The zone is the configured region, not the volume's own zone, and no path is
    * set.
    */
   protected List<VolumeInfo> getVolumesFromApi() throws RefreshError {
		List<VolumeInfo> vols = new ArrayList<VolumeInfo>();
		
		for (Volume vol: getVolumeApi().listInDetail()) {
			VolumeInfo vinfo = new VolumeInfo();
			vinfo.createTime = vol.getCreated().getTime();
			vinfo.name = vol.getName();
			vinfo.id = vol.getId();
			vinfo.size = vol.getSize();
			vinfo.volumeType = vol.getVolumeType();
			vinfo.zone = novaRegion;
			vinfo.status = vol.getStatus().name();
			Set<org.jclouds.openstack.cinder.v1.domain.VolumeAttachment> attachVols = vol.getAttachments();
			
	
			Iterator itr = attachVols.iterator();
			if (itr.hasNext())
			{
				org.jclouds.openstack.cinder.v1.domain.VolumeAttachment attach = (org.jclouds.openstack.cinder.v1.domain.VolumeAttachment) itr.next(); 
				vinfo.serverId = attach.getServerId();
				vinfo.device = attach.getDevice();
				
			}
			vols.add(vinfo);
		}
		return vols;
	}
	
	/**
	 * Each mount point is read through the file operation service, and a read failure aborts the
	 * whole scan with RefreshError. Volumes from all mount points are collected into one new map,
	 * keyed by server id or UNATTACHED.
	 */
	protected HashMap<String, ArrayList<VolumeInfo>> getAllVolumesFromFs() throws RefreshError {
		FileOperationsReaddirResult readdirResult = null;
		// These asserts only run when the JVM enables assertions.
		assert (mountPts != null) : "MountPts are null";
		assert CollectionUtils.isNotEmpty(mountPts)  : "MountPts are empty";
		HashMap<String, ArrayList<VolumeInfo>> vmVolMap = new HashMap<String, ArrayList<VolumeInfo>>();
	
		for(String mountPt : mountPts) {
			try {
				logger.debug("Using mount point [ " + mountPt + " ] for qurying OpenStack volumes");
				readdirResult =  getFileOperationService().readdir(mountPt);
			} catch (Exception e) {
				Log.backtrace(e);
				throw new RefreshError(e.getMessage());
			}
		
			assert(readdirResult != null);
			// An empty or missing listing is skipped before its error code is examined.
			if (CollectionUtils.isEmpty(readdirResult.dirEntries)) {
				logger.debug("Thrift readdir returned null or Files are empty for mount [" + mountPt + "]");
				continue;
			}
		
			if (readdirResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
				logger.error("Thrift readdir returned error " + readdirResult.errorCode.name());
				throw new RefreshError("Thrift readdir returned error " + readdirResult.errorCode.name() + " for mount point ["+ mountPt +"]");
			}
		
			List<FileAttr> dirEntries = readdirResult.dirEntries;
	
		
			for(FileAttr file:dirEntries) {
				if (StringUtils.isNotBlank(file.name) && file.name.startsWith(PREFIX)) {
					String volId = file.name.substring(PREFIX.length());
					Volume vol = getVolumeFromCinder(volId);
					// A volume Cinder does not return is left out of the map.
					if (vol == null) {
						logger.debug("Volume [" + file.name + "] is null from Cinder [" + keystoneAddr + "]");
						continue;
					}
				
					VolumeInfo vinfo = new VolumeInfo();
					vinfo.id = vol.getId();
					vinfo.volumeName = PREFIX + vol.getId();
					vinfo.path = file.getPath();
					vinfo.createTime = vol.getCreated().getTime();
					// Falls back to the id when Cinder reports no name, so the display name is
					// never blank.
					vinfo.name = StringUtils.isBlank(vol.getName()) ? (vol.getId()):(vol.getName());
					vinfo.size = vol.getSize();
					vinfo.volumeType = vol.getVolumeType();
					vinfo.zone = vol.getZone();
					vinfo.status = vol.getStatus().name();
					logger.debug(" Volume found [" + vinfo.name + "]");
					Set<org.jclouds.openstack.cinder.v1.domain.VolumeAttachment> attachVols = vol.getAttachments();
					Iterator itr = attachVols.iterator();
					// Only the first attachment is used, so a volume attached to several servers
					// is grouped under one of them.
					if (itr != null && itr.hasNext()) {
						org.jclouds.openstack.cinder.v1.domain.VolumeAttachment attach = (org.jclouds.openstack.cinder.v1.domain.VolumeAttachment) itr.next(); 
						assert attach != null : "Volume attachment is null";
						assert(attach.getServerId() != null) : "ServerId for volume-server attachment is null";
						vinfo.serverId = attach.getServerId();
						vinfo.device = attach.getDevice();		
					} else {
						logger.debug("Volume [" + file.name + "] is un-attached");
						vinfo.serverId = UNATTACHED;
						vinfo.device = DEVICE_MAPPING;
					}
					addToMap(vmVolMap,vinfo);
				}
			}
		}
		return vmVolMap;
	}
	
	/**
	 * Goes through getVolumeApi, so it throws RefreshError when no Cinder client exists.
	 */
	protected Volume getVolumeFromCinder(String volId) throws RefreshError {
		return getVolumeApi().get(volId);
	}
	
	/**
	 * Groups by serverId, creating the list on first use; a HashMap also accepts a null serverId
	 * as a key.
	 */
	private void addToMap(Map<String, ArrayList<VolumeInfo>> vmVolMap, VolumeInfo volInfo){
		ArrayList<VolumeInfo> list = vmVolMap.get(volInfo.serverId);
		if (list == null) {
			list = new ArrayList<VolumeInfo>();
			list.add(volInfo);
			vmVolMap.put(volInfo.serverId, list);
		} else {
			list.add(volInfo);
		}
	}

	/**
	 * Returns null for a null server. hostName comes from the first set of extended attributes,
	 * and the image name is read only when the server reports an image.
	 */
	protected VmInfo convertToServerInfo(Server server)  {
		VmInfo info = new VmInfo();
		if (server == null ) {
			return null;
		}
		info.createTime = server.getCreated().getTime();
		info.flavor = server.getFlavor().getName();
		info.hostId = server.getHostId();
		Set<ServerExtendedAttributes> attrs = server.getExtendedAttributes().asSet();
		if (attrs != null && !attrs.isEmpty()) {
			if(attrs.iterator().hasNext()) {
				info.hostName = attrs.iterator().next().getHypervisorHostName();
			}
		}
		
		if(server.getImage() != null) {
			info.image = server.getImage().getName();
		}
	
		info.name = server.getName();
		info.status = server.getStatus().name();
		info.tenantId = server.getTenantId();
		info.updateTime = server.getUpdated().getTime();
		info.uuid = server.getUuid();
		info.serverId = server.getId();
		return info;

	}

	@Override
	public DiskStats getDiskStats(String vmUid, String diskUuid) throws RefreshError {
		return null;
	}

	@Override
	public VmStats getVmStats(String uuid) throws RefreshError  {
		if (novaApi == null) {
			throw new RefreshError("Nova API not available");
		}

		BigInteger cpuTime1 = new BigInteger("0");
		BigInteger cpuTime2 = new BigInteger("0");
		int cpuCount = 0;

		if(serverApi == null) {
			try {
				serverApi = novaApi.getServerApiForZone(novaRegion);
			} catch (Exception e) {
				manager.logException(e);
				throw new RefreshError("Nova API threw exception" + e.getMessage());
			}
		}

		try {
			long sampleTime1 = System.currentTimeMillis();
			// Two diagnostics samples are taken back to back, and every key starting with "cpu" is
			// summed; cpuCount comes from the first sample only.
			Optional<Map<String, String>> stats1 = serverApi.getDiagnostics(uuid);
			for (String key : stats1.get().keySet()) {
				if (key.startsWith("cpu")) {
					cpuCount++;
					cpuTime1 = new BigInteger(stats1.get().get(key)).add(cpuTime1);
				}
			}
			long sampleTime2 = System.currentTimeMillis();
			Optional<Map<String, String>> stats2 = serverApi.getDiagnostics(uuid);
			for (String key : stats2.get().keySet()) {
				if (key.startsWith("cpu")) {
					cpuTime2 = new BigInteger(stats2.get().get(key)).add(cpuTime2);
				}
			}

			// Example: a summed counter increase of 2,000,000 over 100 ms with 2 cpus gives
			// 2,000,000 / (100 × 10 × 2) = 1000. An increase over 0 elapsed ms gives Infinity,
			// which the cap turns into 100000; with no cpu keys, 0.0/0 gives NaN, which Math.round
			// turns into 0.
			double cpuUsage = cpuTime2.subtract(cpuTime1).doubleValue() / ((sampleTime2 - sampleTime1) * 10 * cpuCount);
			//Apply cap
			if (cpuUsage > 100000) cpuUsage = 100000;

			VmStats s = new VmStats();
			s.cpuUsage = Math.round(cpuUsage);
			return s;

		} catch (Exception e) {
			// Any failure, such as an absent diagnostics Optional or a non-numeric counter,
			// becomes a ProcessingError.
			throw new ProcessingError("Error getting vm stats", e);
		}
	}

	@Override
	protected List<VirtualDisk> getUnattachedVolumes() throws RefreshError {
		List<VirtualDisk> disks = new ArrayList<VirtualDisk>();
		try {
			assert(vmVolMap != null) : "vmVolMap is null";
			ArrayList<VolumeInfo> unAttachedVolumes = vmVolMap.get(UNATTACHED);
			if(unAttachedVolumes == null || CollectionUtils.isEmpty(unAttachedVolumes)) {
				logger.debug("No unattached volumes found");
				return disks;
			}
			for(VolumeInfo info : unAttachedVolumes) {
				OpenStackVirtualDisk disk = new OpenStackVirtualDisk(info, null);
				disk.dataFiles().add(new OpenStackVirtualMachineFile(info.path));
				disk.configFiles().add(new OpenStackVirtualMachineFile(info.path));
				disk.files().add(new OpenStackVirtualMachineFile(info.path));
				disks.add(disk);
			}

		}
		catch (Exception ex ) {
		
			manager.logException(ex);
			throw new RefreshError(ex.getMessage());
		}


		return disks;
	}

	//Following methods are used for testing OpenStack endpoints
	public static String  getVersion(String keystoneAddr, String user, String password) throws Exception {
		KeystoneApi keystoneApi = null;
		try {
			Properties overrides = new Properties();
			overrides.setProperty("jclouds.keystone.credential-type", "passwordCredentials");
			overrides.setProperty("jclouds.api-version", "2");
			overrides.setProperty("jclouds.endpoint", keystoneAddr);
			overrides.setProperty("jclouds.relax-hostname", RELAX_HOSTNAME);
			overrides.setProperty("jclouds.trust-all-certs", RELAX_CERT);

			keystoneApi = ContextBuilder.newBuilder("openstack-keystone")
                 .credentials("admin" + ":" + user, password)
                 .overrides(overrides)
                 .buildApi(KeystoneApi.class);
		
            ApiMetadata metadata = keystoneApi.getApiMetadata();
            return (metadata == null) ? null : metadata.getId();

		} catch (Exception ex) {
			logger.error(Log.backtrace(ex));
			throw ex;
		} finally {
			if(keystoneApi != null) {
				keystoneApi.close();
			}
        }
}
	
	/**
	 * Running the full constructor exercises every client build; the new instance is destroyed at
	 * once so its handles are closed.
	 */
	public static void testApiEndpoints(String keystoneAddr, String tenant, String user, String password, String mountPt, String region) throws Exception {
      new OpenStackJCloudWrapper(keystoneAddr, tenant, user, password, mountPt, region).destroy();
	}
	
	/**
	 * Returns whether the given region is among Nova's configured zones, with the tenant fixed to
	 * "admin".
	 */
	public static boolean testRegion(String keystoneAddr, String user, String password, String region) throws Exception {
		NovaApi novaApi = null;
		
		Properties overrides = new Properties();
		overrides.setProperty("jclouds.keystone.credential-type", "passwordCredentials");
		overrides.setProperty("jclouds.api-version", "2");
		overrides.setProperty("jclouds.endpoint", keystoneAddr);
		overrides.setProperty("jclouds.relax-hostname", RELAX_HOSTNAME);
		overrides.setProperty("jclouds.trust-all-certs", RELAX_CERT);

		try {
			
			// TODO tenant should be configurable
			novaApi = ContextBuilder.newBuilder("openstack-nova")
						                    .credentials("admin" + ":" + user, password)
						                    .overrides(overrides)
						                    .buildApi(NovaApi.class);
			Set<String> zones = novaApi.getConfiguredZones();
			
			return zones.contains(region);
		
		} catch (Exception ex) {
			// jclouds HTTP errors become an Apache HttpResponseException with status 400, and
			// authorization errors are rethrown unchanged; any other exception falls through to
			// false.
			if( ex instanceof HttpResponseException) {
				throw new org.apache.http.client.HttpResponseException(400, ex.getMessage());
			} else if(ex instanceof AuthorizationException){
				throw ex;
			}
			
		} finally {
			if (novaApi != null) {
				novaApi.close();
			}
		}
		return false;
		
	}
	
	/**
	 * Builds its own handle. It is closed afterwards either way, and any
	 * failure returns null.
	 */
	public static String getCompleteVersion(String keystoneAddr, String user, String password) {
		KeystoneApi keystoneApi = null;
		try {
			if (keystoneApi == null) {
				Properties overrides = new Properties();
				overrides.setProperty("jclouds.keystone.credential-type", "passwordCredentials");
				overrides.setProperty("jclouds.api-version", "2");
				overrides.setProperty("jclouds.endpoint", keystoneAddr);
				overrides.setProperty("jclouds.relax-hostname", RELAX_HOSTNAME);
				overrides.setProperty("jclouds.trust-all-certs", RELAX_CERT);

				keystoneApi = ContextBuilder.newBuilder("openstack-keystone")
                 .credentials("admin" + ":" + user, password).overrides(overrides).buildApi(KeystoneApi.class);

			}
            // Returns the whole metadata's toString, fuller than getVersion's id alone; null
            // metadata ends in the catch and yields null.
            return keystoneApi.getApiMetadata().toString();
		} catch (Exception ex) {
			logger.error(Log.backtrace(ex));
			return null;
		}finally {
				if(keystoneApi != null) {
					try {
						keystoneApi.close();
					}catch(IOException e){
						logger.error( "Error closing keystoneApi " + Log.backtrace(e));
					}
			}
		}

		
	}

	@Override
	 public VirtualMachine virtualMachine(String uuid) throws RefreshError {
		try {
			if (novaApi == null) {
				return null;
			}

			if(serverApi == null) {
				serverApi = novaApi.getServerApiForZone(novaRegion);
			}
			
			Server serv = serverApi.get(uuid);
			if(serv == null) {
				logger.debug("VM " + uuid + " not found in OpenStack" + keystoneAddr);
				return null;
			}
			
			return new OpenStackVirtualMachine(convertToServerInfo(serv),manager);

		} catch (Exception e) {
			handleOpenStackException(e, "getting a vm");
		}
		return null;
	}

	@Override
	public void destroy() {
		try {
			if(novaApi != null) {
				novaApi.close();
			}
			
			if(cinderApi != null) {
				cinderApi.close();
			}
			
			if(keystoneApi != null) {
				keystoneApi.close();
			}
			
			novaApi = null;
			cinderApi = null;
			volumeApi = null;
			keystoneApi = null;
			novaVolAttachApi = null;
			zones = null;
			serverApi = null;
			logger.debug(" OpenStackJCloudWrapper API endpoints destroyed ");
		} catch (Throwable t) {
			manager.logException(t);
			logger.debug(" OpenStackJCloudWrapper API endpoints destruction failed .. retry");
		}
		
	}

	@Override
	public void refreshAllStats() throws RefreshError {
	}
	
	@VisibleForTesting
	void setVmVolMap(HashMap<String, ArrayList<VolumeInfo>> vmVolMap) {
		this.vmVolMap = vmVolMap;
	}
	
	
}
