package com.pelvemex.vm;

import com.pelvemex.db.BatchInsertableDataPoint;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.DeletedVmRecord;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.VmPersistentRecord;
import com.pelvemex.db.VmRecordJsonAttributes;
import com.pelvemex.db.transactions.GetVmPersistentRecords;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineManager;
import com.pelvemex.vm.hyperv.HyperVmSource;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Virtual machine manager utility
 */
public class VirtualMachineManagerUtil {
	/**
	 * Defaults to false, so a Hyper-V VM missing from a WMI listing is kept in the cache while its
	 * configuration file still exists. Setting the constant to true treats every missing VM as
	 * deleted.
	 */
	private static final boolean HYPERV_DISABLE_MISSING_VM_CACHING = Constants.getAsBoolean("pelvemex.hyperv.vm.cache.missing.disable", false);
	
	/**
	 * Detect a Hyper-V VM migration (failover cluster move).
	 * 
	 * @param vm VM we know about with a hypervisor ID. 
	 * If VM when null, will return false (not migrated).
	 * @param logger log to this logger for debug failures.
	 * @return true if the VM was detected on a different host than expected.
	 */
	public static boolean isHyperVVmMigrated(VirtualMachine vm, org.apache.log4j.Logger logger) {
		if (vm != null) {
			// Only Hyper-V managers are asked. Finding the VM on a host other than its own
			// manager's counts as a migration.
			final Collection<VirtualMachineManager> vmms = HypervisorMultiplexor.getInstance().getRealManagers(VirtualMachineManager.Type.HYPERV);
			if (vmms != null) {
				for (VirtualMachineManager vmm : vmms) {
					// The VM's own manager is skipped, because finding it there would not mean it
					// moved.
					if (vmm != null && !vmm.equals(vm.manager()) && vmm instanceof HyperVVirtualMachineManager) {
						HyperVmSource source = ((HyperVVirtualMachineManager)vmm).getHyperVmSource();
						if (source != null) {
							WMIWrapper api = source.getWMIWrapper();
							if (api != null) {
								try {
									if (api.getVM(vm.uuid()) != null) {
										logger.debug("Detected Hyper-V VM migration of " + vm.uuid() + " from " + vm.hostname() + " to " + api.addr);
										return true;
									}
								} catch (Throwable ex) {
									// The first host that throws ends the whole search with false.
									// Later hosts are not queried in this cycle.
									logger.debug("Failed to refresh VMs on Hyper-V host " + api.addr + " while attempting to detect migration: " + ex.getMessage() + " Giving up detection until next cycle.");
									// Punt out and don't keep hammering bad servers ...
									// Return false since we don't know right now.
									return false;
								}
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Double check if a Hyper-V VM missing from the WMI listing was really deleted,
	 * or whether its configuration file still exists and it was not migrated.
	 */
	private static boolean isHyperVVmNotDeleted(VirtualMachine vm, org.apache.log4j.Logger logger) {
		if (vm != null && vm.getHypervisorType() == HypervisorType.HYPERV 
				&& vm.getConfigurationFile() != null
				&& vm.getConfigurationFile().path() != null) {
			// Only a NO_ERROR result counts as the configuration file still existing. A null
			// result or any error code lets the VM be treated as deleted.
			final FileOperationsAttrResult result = VmPelvemexUuid.getFileId(vm.getConfigurationFile().path(), true);
			
			// The configuration file is still there, so the VM was not deleted.
			if (result != null && result.errorCode == FileOperationsErrorCode.NO_ERROR) {
				// Double check for VM migration ... whole separate function for debug.
				if (!isHyperVVmMigrated(vm, logger)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * This function posts events for VM changes.
	 * 
	 * @param previousCopyOfVmCache the copy of previous VMs cache	
	 * @param newVms 				the new copy of VMs
	 * @param timestamp      		current time
	 * @param logger       			log here		
	 */
	public static void postEventsForVmChanges(Map<String, VirtualMachine> previousCopyOfVmCache, Map<String, VirtualMachine> newVms,long timestamp, Logger logger) {
		assert (previousCopyOfVmCache != null) : "previousCopyOfVmCache is null";
		assert (newVms != null) : "newVms is null";

		// build the deleted VM set and post an event to notify listeners ...
		boolean vmAttributeHasChanged = false;
		final Set<BatchInsertableDataPoint> deletedRecords = new HashSet<>();
		// Only VMs in the previous cache are visited here. VMs that appear only in newVms are
		// detected later through the size comparison.
		final Set<String> vmInstanceUuids = previousCopyOfVmCache.keySet();

		// Iterate through VMs in previous list.
		for (String key : vmInstanceUuids) {
			VirtualMachine oldVm = previousCopyOfVmCache.get(key);
			VirtualMachine newVm = newVms.get(key);
			if (newVm == null) {
				// VM is missing from new list ...
				if (oldVm == null) {
					// This should never occur because previousCopyOfVmCache 
					// should only contain VMs and should never contain null VMs.
					continue;
				}
				
				// Hyper-V WMI may fail to return a VM that still exists; keep the cached copy in that case.
				if (!HYPERV_DISABLE_MISSING_VM_CACHING && isHyperVVmNotDeleted(oldVm, logger)) {
					logger.debug("Hyper-V VM " + oldVm.uuid() + " not returned by WMI Hyper-V host " + oldVm.hostname());
					
					// Reinstating the cached object in the caller's newVms map means the attribute
					// comparison below compares the VM with itself. No change or deletion is then
					// reported for it.
					newVm = oldVm;
					// Make sure someone else doesn't detect this as an attribute change.
					newVms.put(key, newVm);
					
					LogThrottler.logMessage(Log.Message.VCACHE_REFRESH_FAILED, LogInterval.HOUR, oldVm.hostname(), "Failed to retrieve missing Hyper-V VMs from WMI.");
				} else {
					// Otherwise delete the VM because it is gone.
					final VmRecordJsonAttributes jsonAttrs = new VmRecordJsonAttributes();
					jsonAttrs.setMor(oldVm.getMor());
					// The deletion time comes from the wall clock at the time of this call.
					DeletedVmRecord record = new DeletedVmRecord(System.currentTimeMillis(), oldVm.getPelvemexUuid(), oldVm.uuid(), oldVm.name(), oldVm.getManagerName(), jsonAttrs);
                    deletedRecords.add(record);

                    // Could remove the UUID association here.
                    updateRecordVmType(oldVm.getPelvemexUuid(), VirtualMachineType.NONE, oldVm.getSubdir());
				}
			}

			// Check if there is a VM config change.
			if (newVm != null) {
				// When the attributes are unchanged, the old last-updated time is carried over.
				// Otherwise the flag triggers the cache-changed event.
				if (newVm.isSameAttributes(oldVm)) {
					// If no configuration change was detected then keep update time the same. 
					// This is important because we don't want to unconditionally update VM config changed time.
					newVm.setLastUpated(oldVm.getLastUpdated());
				} else {
					vmAttributeHasChanged = true;
				}
			}
		}
		
		// This must run after the loop so that reinstated Hyper-V VMs are included. The
		// config-changed time only moves forward.
		retainConfigChangeTimestamps(previousCopyOfVmCache, newVms);
		
		// VM_DELETED listeners are notified before the deleted records are batch-inserted. The
		// deletions are therefore published even if the insert fails and logs
		// FAILED_TO_INSERT_DELETED_VM.
		if (!deletedRecords.isEmpty()) {
			logger.debug("Missing virtual machine count: " + deletedRecords.size());
			Event event = new Event(EventType.VM_DELETED, deletedRecords);
			EventService.getInstance().publish(event);
			
			DatabaseTransaction.doBatchInsert(new ArrayList<BatchInsertableDataPoint>(deletedRecords), DeletedVmRecord.TABLE_NAME, false,
					Log.Message.FAILED_TO_INSERT_DELETED_VM);
		}
		
		// Want to record transient VM existence, so compute whether the VM cache has changed.
		boolean vmCacheHasChanged = false;
		// This check runs only when nothing was deleted or changed. At that point every previous
		// key is still in newVms, so a larger map means VMs were added. For example, 3 previous
		// and 4 new VMs count as a change.
		if (deletedRecords.isEmpty() && vmAttributeHasChanged == false) {
			if (newVms.size() == previousCopyOfVmCache.size()) {
				for (String key : newVms.keySet()) {
					// With equal sizes, this catches a key whose previous entry maps to null.
					if (previousCopyOfVmCache.get(key) == null) {
						vmCacheHasChanged = true;
						break;
					}
				}
			} else {
				vmCacheHasChanged = true;
			}
		}

		// Should we always publish this event or only if there were deletes?
		if (vmAttributeHasChanged || !deletedRecords.isEmpty() || vmCacheHasChanged) {
			logger.debug("Posting VM_CACHE_REFESHED_GOT_CHANGE");
			final Event event = new Event(EventType.VM_CACHE_REFRESHED_GOT_CHANGE, null);
			EventService.getInstance().publish(event);
		}
	}

	/**
	 * Loads and returns all the VMs for the hypervisor from database.
	 * 
	 * @param hypervisorName
	 *            the name of the hypervisor for which the VMs are to be loaded
	 * @param logger
	 *            log here
	 * @return the map containing VM instance UUID to VMs
	 * @throws PersistenceException
	 */
	public static Map<String, VirtualMachine> loadPersistentVm(String hypervisorName, final Logger logger)
			throws PersistenceException {
		final Map<String, VirtualMachine> vmsMap = new HashMap<>();
		final List<VmPersistentRecord> records = (new GetVmPersistentRecords()).getLatestRecordsForHypervisor(hypervisorName);
		for (VmPersistentRecord record : records) {
			//exclude the anchor VM
			if(record.getVmPelvemexUuid().equalsIgnoreCase("ANCHOR_VM_PELVEMEX_UUID")){
				continue;
			}
			// If two records share an instance UUID, the later one in the list replaces the
			// earlier one.
			vmsMap.put(record.getVmInstanceUuid(), record.getVm());
			logger.debug("Loaded: " + record.getVm().toString());
		}

		return vmsMap;
	}

	/**
	 * Post VM_CONFIG_CHANGED event that contains map of <UUID, Timestamp> when VM config is changed.
	 */
	public static void postVmConfigChangedEvent(Map<String, Long> vmInstanceUuidToTimestampMap) {		
		Event event = new Event(EventType.VM_CONFIG_CHANGED, vmInstanceUuidToTimestampMap);
		EventService.getInstance().publish(event);
	}
	
	/**
	 * If time of the configuration change of previous time is bigger,
	 * set the config changed time of a new VM with old config changed time.
	 * 
	 * @param prevVmInstanceUuidVmMap
	 *            previous VM map
	 * @param newVmInstanceUuidVmMap
	 *            new VM list
	 */
	private static void retainConfigChangeTimestamps(Map<String, VirtualMachine> prevVmInstanceUuidVmMap,
			Map<String, VirtualMachine> newVmInstanceUuidVmMap) {
		if (prevVmInstanceUuidVmMap == null || newVmInstanceUuidVmMap == null) {
			return;
		}

		// For each VM present in both maps, keep the later config changed time
		Set<String> instanceUuidKeys = newVmInstanceUuidVmMap.keySet();
		VirtualMachine oldVm = null;
		VirtualMachine newVm = null;
		for (String instanceUuid : instanceUuidKeys) {
			oldVm = prevVmInstanceUuidVmMap.get(instanceUuid);
			newVm = newVmInstanceUuidVmMap.get(instanceUuid);
			if (oldVm != null && newVm != null) {
				long oldTimestamp = oldVm.getLastConfigChangedTimeInMs();
				long newTimestamp = newVm.getLastConfigChangedTimeInMs();
				// An old time of zero or less is ignored. For example, old 5000 and new 3000 keeps
				// 5000, while old 0 and new 3000 keeps 3000.
				if ((oldTimestamp > 0) && (oldTimestamp > newTimestamp)) {
					newVm.setLastConfigChangedTimeInMs(oldTimestamp);
				}
			}
		}
	}
	
	/**
	 * Update the  VM Type, in the record of UUID association
	 * 
	 * @param pelvemexUuid
	 *            the globally unique Pelvemex VM identifier
	 * @param type
	 *            the type of this VM
	 * @param subdir
	 *            the subdirectory passed on to the association update
	 */
	public static void updateRecordVmType(String pelvemexUuid, VirtualMachineType type, String subdir) {
		// These assertions are checked only when assertions are enabled in the JVM.
		assert (StringUtils.isNotEmpty(pelvemexUuid)) : " pelvemexUuid is empty or null";
		assert (type != null) : "type is null";
			
		UuidAssociation.UuidAssocRecord uuidRecord = getUuidAssociation().getUuidAssociation(pelvemexUuid);
		if (uuidRecord != null){
			// The association is written only when the type actually differs. A failed update is
			// logged and not rethrown.
			if(uuidRecord.getVmType() != type){
				uuidRecord.setVmType(type);
				try {
					getUuidAssociation().updateUuidAssociation(uuidRecord, subdir);
				} catch (Exception e) {
					Log.log(Log.Message.UUID_FAILED_UPDATE_ASSOCATION_RECORD, new Object[]{uuidRecord.toString(), Log.backtrace(e)});
				}
			}
		}else{
			Log.log(Log.Message.UUID_FAILED_UPDATE_ASSOCATION_RECORD, new Object[]{"N/A", "Uuid Record is missing."});
		}
	}
	
	/**
	 * Post event for deleted VMs and Update theDeletedVmRecord table
	 */
	public static void actionsAfterVMsDelete(Map<String, VirtualMachine> vms, long timestamp, Logger log) {
		final Set<BatchInsertableDataPoint> deletedRecords = new HashSet<>();
		for (VirtualMachine vm : vms.values()) {
			final VmRecordJsonAttributes jsonAttrs = new VmRecordJsonAttributes();
			jsonAttrs.setMor(vm.getMor());
			final DeletedVmRecord record = new DeletedVmRecord(System.currentTimeMillis(), vm.getPelvemexUuid(), vm.uuid(), vm.name(), vm.getManagerName(), jsonAttrs);
			deletedRecords.add(record);
		}
		
		// An empty map posts no events and inserts nothing.
		if (deletedRecords.size() == 0) {
			return;
		}
		
		Event delEvent = new Event(EventType.VM_DELETED, deletedRecords);
		EventService.getInstance().publish(delEvent);
		
		DatabaseTransaction.doBatchInsert(new ArrayList<BatchInsertableDataPoint>(deletedRecords), DeletedVmRecord.TABLE_NAME, false,
				Log.Message.FAILED_TO_INSERT_DELETED_VM);
		
		// The cache-changed event follows the VM_DELETED event and the database insert.
		Event cacheEvent = new Event(EventType.VM_CACHE_REFRESHED_GOT_CHANGE, null);
		EventService.getInstance().publish(cacheEvent);
	}

	/**
	 * Post the VM cache changed event for updated or created VMs
	 */
	public static void actionsAfterVMsUpdateOrCreate(long timestamp, Logger log) {
		Event event = new Event(EventType.VM_CACHE_REFRESHED_GOT_CHANGE, null);
		EventService.getInstance().publish(event);
	}

	public static UuidAssociation getUuidAssociation() {
		return UuidAssociation.getInstance();
	}
}
