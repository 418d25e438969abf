package com.pelvemex.vm.vcenter;

import com.google.common.collect.Lists;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.UuidException;
import com.pelvemex.ipc.client.ThriftServerCommunicationException;
import com.pelvemex.ipc.generated.VirtualDisk;
import com.pelvemex.job.JobService;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfigState;
import com.pelvemex.svg.persist.SyncReplPersistanceService;
import com.pelvemex.svg.persist.exception.FileNotFoundException;
import com.pelvemex.svg.persist.exception.WriteOnSyncReplSecondaryException;
import com.pelvemex.util.Constants;
import com.pelvemex.util.DelayLogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.IncompleteVmException;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineType;
import com.pelvemex.vm.vcenter.UuidAssociation.UuidAssocRecord.GenerationType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Low-level API to store associations between Pelvemex Uuid and instanceId.
 * 
 * Map of VMs instance Uuid and Pelvemex Uuid.  The 2 Uuid can be same.
 */
public class UuidAssociation implements ManagementService {
    private final static Logger logger = Logger.getLogger("vcentercache");

    // max size of a persisted association file
    private final static long UUID_ASSOC_COMPACT_LIMIT = 16777216L;

    // max number of persisted association files
    private final static int UUID_ASSOC_FILES_LIMIT = 2;

    /**
     * max attempt of persistence operation in case of IO failure
     */
    protected static final int PERSIST_RETRY = 3;

    // singleton instance with default constructor
    private static volatile UuidAssociation singletonInstance;

    /**
     * Optional property to specify alternate PelvemexUuidProvider implementation
     */
    private static String pelvemexUuidProviderImplClassName;

    /**
     * The throttler is given an LRUMap holding at most 2000 entries, least recently used evicted
     * first.
     */
    private DelayLogThrottler delayLogThrotter = new DelayLogThrottler(new LRUMap(2000));

    /**
     * PelvemexUuidProvider implementation
     */
    private static PelvemexUuidProvider pelvemexUuidProvider;

    /**
     * Default PelvemexUuidProvider used when no alternate implementation is configured
     */
    private static class ProductionPelvemexUuidProvider implements PelvemexUuidProvider {
        @Override
        public VmPelvemexUuid createVmPelvemexUuid(VirtualMachine vm, String defaultValue) {
            return new VmPelvemexUuid(vm, defaultValue);
        }

        @Override
        public VmPelvemexUuid regenerateVmPelvemexUuid(VirtualMachine vm, String defaultValue) {
            // Regeneration starts from an empty VmPelvemexUuid instead of the constructor used for
            // creation.
            VmPelvemexUuid pelvemexUuid = new VmPelvemexUuid();
            pelvemexUuid.regenerateVmPelvemexUuid(vm, defaultValue);
            return pelvemexUuid;
        }
    }

    public static class UuidAssocRecord extends Updatable {
        /**
         * enum of generation type
         */
        public enum GenerationType {
            /**
             * Values are stored by name(), so renaming or removing a constant makes stored records
             * read back as HYPERVISOR.
             */
            HYPERVISOR, REPL_CONFIG_SERVICE, SNAPSHOT_SERVICE, CLONE_WORKFLOW, FAILOVER_PREPARE_REVERSE, FAILOVER, SYNC_VM;
        }

        /**
         * instance id of the associated Pelvemex Uuid
         */
        private String instanceUuid;

        /**
         * fileIds of the files associated to the Pelvemex Uuid
         */
        private List<Long> fileIdList;

        /**
         * VM's type
         */
        private String vmType;

        /**
         * Generation type that can be used to identify the cause behind Pelvemex UUID's re-generation
         */
        protected String generationType;

        /**
         * To represent the VM Mor 
         */
        private String vmMor;
        
        /**
         * To represent the instance uuid of the vcenter 
         */
        private String hypervisorId;
        
        // for serialization
        private static final long serialVersionUID = 1L;

        // identifier for this record is Pelvemex Uuid.
        // constructor for this object
        public UuidAssocRecord(String pelvemexUuid, String instanceUuid, List<Long> fileIdList, GenerationType generationType) {
            super.setId(pelvemexUuid);
            this.instanceUuid = instanceUuid;
            this.fileIdList = fileIdList;
            this.vmType = VirtualMachineType.NONE.toString();
            // A null generation type is stored as HYPERVISOR, so the stored string is never null
            // from this constructor.
            this.generationType = (generationType == null) ? GenerationType.HYPERVISOR.name() : generationType.name();
            this.vmMor = "";
            this.hypervisorId = "";
        }

        // constructor for vmware VirtualMachine object
        public UuidAssocRecord(String pelvemexUuid, String instanceUuid, List<Long> fileIdList, GenerationType generationType, String vmMor,
	    String hypervisorId) {
            this(pelvemexUuid, instanceUuid, fileIdList, generationType);
            this.vmMor = vmMor;
            this.hypervisorId = hypervisorId;
	}

        // creates a copy of this object
        private UuidAssocRecord createCopy() {
            List<Long> fileIds = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(fileIdList)) {
                fileIds.addAll(fileIdList);
            }
            // HYPERVISOR is only a placeholder; the real generation type is set below. The deleted
            // flag and create time are not carried over, and a null file-id list becomes empty.
            UuidAssocRecord result = new UuidAssocRecord(getId(), instanceUuid, fileIds, GenerationType.HYPERVISOR, vmMor, hypervisorId);
            result.vmType = vmType;
            result.setGenerationType(getGenerationType());
            return result;
        }

        public String getInstanceUuid() {
            return instanceUuid;
        }

        public void setInstanceUuid(String instanceUuid) {
            this.instanceUuid = instanceUuid;
        }

        public String getPelvemexUuid() {
            return getId();
        }

        public List<Long> getFileIdList() {
            return fileIdList;
        }

        public void setFileIdList(List<Long> fileIdList) {
            this.fileIdList = fileIdList;
        }

        public VirtualMachineType getVmType() {
            return VirtualMachineType.getType(vmType);
        }

        public void setVmType(VirtualMachineType t) {
            vmType = VirtualMachineType.toString(t);
        }

        public void setGenerationType(GenerationType tag) {
            generationType = (tag != null) ? tag.name() : GenerationType.HYPERVISOR.name();
        }

        public GenerationType getGenerationType() {
            GenerationType type = GenerationType.HYPERVISOR;
            if (StringUtils.isBlank(generationType)) {
                return type;
            }

            try {
                // An unknown stored name falls back to HYPERVISOR instead of throwing.
                GenerationType tType = GenerationType.valueOf(this.generationType);
                type = tType;
            } catch (Exception e) {
                // default is GenerationType.HYPERVISOR
            }
            return type;
        }
        
        public String getVmMor() {
            return vmMor;
        }

        public void setVmMor(String vmMor) {
            this.vmMor = vmMor;
        }

        public String getHypervisorId() {
            return hypervisorId;
        }

        public void setHypervisorId(String hypervisorId) {
            this.hypervisorId = hypervisorId;
        }

        public boolean isLiveVm() {
            boolean result = false;
            if (VirtualMachineType.LIVE.equals(getVmType())) {
                result = true;
            }
            return result;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(" id/pelvemexUuid: " + this.id);
            sb.append(" instanceUuid: " + this.instanceUuid);
            sb.append(" type: " + this.vmType);
            sb.append(" fileIds: ");
            if (this.fileIdList != null) {
                if (!this.fileIdList.isEmpty()) {
                    sb.append(this.fileIdList.toString());
                } else {
                    sb.append("empty ");
                }
            } else {
                sb.append("null ");
            }
            sb.append(" generationType: " + getGenerationType().name());
            sb.append(" mor: " + this.vmMor);
            sb.append(" hypervisorId: " + this.hypervisorId);
            return sb.toString();
        }

        // object valid above requirements:
        // 1- instanceUuid must not be blank
        // 2- pelvemex uuid must not be blank
        public boolean isValid() {
            boolean result = false;
            // Both ids must contain non-whitespace; addUuidAssociation rejects records that fail
            // this.
            if (!StringUtils.isBlank(this.instanceUuid) && !StringUtils.isBlank(this.getId())) {
                result = true;
            }
            return result;
        }

        /**
         * Determines if the copy equals the incoming object ... The fileIdList is qualified by CollectionUtils comparisons.
         */

        public boolean equals(Object o) {
            boolean result = false;

            // Only the exact class matches, and generation types compare after parsing, so an
            // unknown stored name equals HYPERVISOR.
            if (o != null && o.getClass().equals(UuidAssocRecord.class)) {
                UuidAssocRecord incomingRec = (UuidAssocRecord) o;
                if (!StringUtils.equals(this.id, incomingRec.id)) return false;
                if (!StringUtils.equals(this.instanceUuid, incomingRec.instanceUuid)) return false;
                if (!StringUtils.equals(this.vmType, incomingRec.vmType)) return false;
                if (!CollectionUtils.isEqualCollection(this.fileIdList, incomingRec.fileIdList)) return false;
                if (!getGenerationType().equals(incomingRec.getGenerationType())) return false;
                if (!StringUtils.equals(this.vmMor, incomingRec.vmMor)) return false;
                if (!StringUtils.equals(this.hypervisorId, incomingRec.hypervisorId)) return false;
                return true;
            }

            return result;
        }

        public int hashCode() {
            final HashCodeBuilder hcb;
            hcb = new HashCodeBuilder(17, 37);
            if (id != null) {
                hcb.append(id);
            }

            if (this.instanceUuid != null) {
                hcb.append(this.instanceUuid);
            }

            // A null list and an empty list add nothing, so they hash alike.
            if (!CollectionUtils.isEmpty(getFileIdList())) {
                hcb.append(this.fileIdList.toArray(new Long[this.fileIdList.size()]));
            }

            if (this.vmType != null) {
                hcb.append(this.vmType);
            }

            if (this.generationType != null) {
                hcb.append(this.generationType);
            }
	    
	    if(this.vmMor != null) {
                hcb.append(this.vmMor);
            }
            if(this.hypervisorId != null) {
                hcb.append(this.hypervisorId);
            }
            return hcb.toHashCode();
        }
    }

    PerformanceTimer loadTimer = new PerformanceTimer("pelvemex-uuid-load-json");

    // constructor to create this object
    public UuidAssociation() {
        // Instance field initializers such as loadTimer and delayLogThrotter run before this body,
        // so buildCache can use them.
        buildCache();
    }

    /**
     * In-memory cache to hold pelvemexUuid to uuid associations ...
     */
    private Map<String, UuidAssocRecord> pelvemexUuidToRecordMap;

    /**
     * In-memory cache to hold instanceUuid to pelvemexUuid associations, this allows a direct lookup of the pelvemexUuid for the specified instanceUuid.
     */
    private Map<String, String> instanceUuidToPelvemexUuidMap;

    private Map<String, String> instanceUuidToLivePelvemexUuidMap;

    /**
     * Add UuidAssocRecord to the persisted storage
     */
    public synchronized UuidAssocRecord addUuidAssociation(UuidAssocRecord rec) throws IOException {
        return addUuidAssociation(rec, null);
    }

    /**
     * Add UuidAssocRecord to the persisted storage
     */
    public synchronized UuidAssocRecord addUuidAssociation(UuidAssocRecord rec, String subdir) throws IOException {
        UuidAssocRecord result = null;
        if (rec != null) {
            // object valid above requirements:
            // 1- instanceUuid must not be blank
            // 2- pelvemex uuid must not be blank
            if (!rec.isValid()) {
                Log.log(Message.VCACHE_UUID_INVALID_ASSOC_RECORD_ADD, new Object[]{rec});
                throw new IOException(Message.VCACHE_UUID_INVALID_ASSOC_RECORD_ADD.getFormattedMessage(rec));
            }

            UuidAssocRecord existingRec = pelvemexUuidToRecordMap.get(rec.getPelvemexUuid());
            if (existingRec != null) {
                // pelvemexUuid key is supposed to be unique
                String persistedInstanceId = existingRec.instanceUuid;
                // A blank cached instance uuid is only logged; the update below still runs.
                if (StringUtils.isBlank(persistedInstanceId)) {
                    // instanceUuid should not be blank, the cached record is bad
                    Log.log(Message.VCACHE_UUID_INVALID_ASSOC_RECORD, new Object[]{"blank instance UUID for Pelvemex UUID: " + rec.getPelvemexUuid()});
                } else if (!persistedInstanceId.equals(rec.instanceUuid)) {
                    // order the two ids so the greater one comes first
                    String id1 = "";
                    String id2 = "";

                    // Ordering the pair makes the notice identical whichever of the two ids is
                    // cached and whichever is incoming.
                    if (persistedInstanceId.compareTo(rec.instanceUuid) > 0) {
                        id1 = persistedInstanceId;
                        id2 = rec.instanceUuid;
                    } else {
                        id2 = persistedInstanceId;
                        id1 = rec.instanceUuid;
                    }

                    // same pelvemex uuid, different instance uuid's
                    Log.log(Message.VCACHE_UUID_MULTIPLE_INSTANCE_UUID_NOTICE, new Object[]{id1, id2, rec.getPelvemexUuid()});
                    delayLogThrotter.logWeekly(Message.VCACHE_UUID_MULTIPLE_INSTANCE_UUID_NOTICE.getFormattedMessage(id1, id2, rec.getPelvemexUuid()),
                            600000L, Message.VCACHE_UUID_MULTIPLE_INSTANCE_UUID_WARNING, rec.getPelvemexUuid());
                }

                // update the existing entry with the collected data but only if there are changes ...
                updateExistingRecord(existingRec, rec, subdir);
            } else {
                boolean insertNewRec = false;

                // A pelvemex uuid that is new for a known instance uuid gets its own record when the
                // file ids are disjoint. It also gets one when the pelvemex uuids differ, or when
                // the instance map points at a record no longer cached.
                String earlierPelvemexUuid = instanceUuidToPelvemexUuidMap.get(rec.instanceUuid);
                if (earlierPelvemexUuid != null) {
                    // need to check whether the fileIds are the same
                    existingRec = pelvemexUuidToRecordMap.get(earlierPelvemexUuid);
                    if (existingRec != null) {
                        if (disjointFileIds(existingRec, rec.fileIdList)) {
                            insertNewRec = true;
                        } else {
                            // check pelvemexUuidof the incoming object ...
                            if (earlierPelvemexUuid.equalsIgnoreCase(rec.getPelvemexUuid())) {
                                // pelvemex uuid's are also the same, need to update the object ...
                                updateExistingRecord(true, existingRec, rec, subdir);
                            } else {
                                // pelvemex uuid's are different, have to create a new record for incoming object
                                insertNewRec = true;
                            }
                        }
                    } else {
                        // there is an older instance id for the pelvemex uuid, but no entry in the cache for that
                        // pelvemex uuid, we can still add incoming record
                        insertNewRec = true;
                    }
                } else {
                    // no record found for the incoming object's instance id, create an entry for that
                    insertNewRec = true;
                }

                if (insertNewRec) {
                    // create a new entry in the cache
                    result = persist(rec, subdir);
                    pelvemexUuidToRecordMap.put(result.getPelvemexUuid(), result);
                    if (result.isLiveVm()) {
                        instanceUuidToLivePelvemexUuidMap.put(result.instanceUuid, result.getPelvemexUuid());
                    }

                    instanceUuidToPelvemexUuidMap.put(result.instanceUuid, result.getPelvemexUuid());
                }
            }
        }
        // The result is null for a null argument and when an existing record was updated instead
        // of inserted. Callers test for null before using it.
        return result;
    }

    /**
     * Remove all key's belonging to the list passed in from the map
     */
    public synchronized void removeUuidAssociation(List<String> pelvemexUuids) {
        if ((pelvemexUuids != null) && (!pelvemexUuids.isEmpty())) {
            for (String tu : pelvemexUuids) {
                removeUuidAssociation(tu, null);
            }
        }
    }

    /**
     * remove one key from map
     */
    public synchronized void removeUuidAssociation(String pelvemexUuid) {
        // no subdir is known here, so null is passed
        removeUuidAssociation(pelvemexUuid, null);
    }

    public synchronized void removeUuidAssociation(String pelvemexUuid, String subdir) {
        // retrieve record using pelvemex uuid
        UuidAssocRecord record = getUuidAssociation(pelvemexUuid);
        if (record != null) {
            boolean error = false;
            try {
                // mark the record as deleted and persist it instead of removing it
                record.setDeleted((byte) 1);
                persist(record, subdir);
            } catch (IOException exp) {
                error = true;
                // The finally block still runs for this throw, and the caches keep the record.
                throw new UuidException("Got error while trying to delete Uuid association record: " + record.toString());
            } finally {
                if (error) {
                    record.setDeleted((byte) 0);
                } else {
                    // remove only if we successfully delete persisted UUID assoc record.
                    pelvemexUuidToRecordMap.remove(pelvemexUuid);

                    // The instance maps may already point at a newer pelvemex uuid; only entries
                    // that point at this one are removed.
                    String associatedPelvemexUuuid = instanceUuidToPelvemexUuidMap.get(record.instanceUuid);
                    if (pelvemexUuid.equals(associatedPelvemexUuuid)) {
                        instanceUuidToPelvemexUuidMap.remove(record.instanceUuid);
                    }

                    associatedPelvemexUuuid = instanceUuidToLivePelvemexUuidMap.get(record.instanceUuid);
                    if (pelvemexUuid.equals(associatedPelvemexUuuid)) {
                        instanceUuidToLivePelvemexUuidMap.remove(record.instanceUuid);
                    }

                    // check for another cached record with the same instance UUID
                    UuidAssocRecord fogSynRec = findAssociatedPelvemexUuidByPelvemexUuidMap(record.instanceUuid);
                    if (fogSynRec != null) {
                        pelvemexUuidToRecordMap.put(fogSynRec.getPelvemexUuid(), fogSynRec);
                        instanceUuidToPelvemexUuidMap.put(record.instanceUuid, fogSynRec.getPelvemexUuid());
                    }
                }
            }
        }
    }

    /**
     * Marks the given records deleted in their submount stores only.
     * 
     * @param syncReplVmIdsToBeDeleted map of pelvemex uuid to submount
     */
    public synchronized void removeUuidAssociationFromSyncReplLog(Map<String, String> syncReplVmIdsToBeDeleted) throws IOException {
        if (MapUtils.isEmpty(syncReplVmIdsToBeDeleted)) {
            return;
        }
        for (String pelvemexUuid : syncReplVmIdsToBeDeleted.keySet()) {
            UuidAssocRecord record = getUuidAssociation(pelvemexUuid);
            String subMount = syncReplVmIdsToBeDeleted.get(pelvemexUuid);
            // retrieve record using pelvemex uuid
            if (record != null) {
                // mark the record as deleted and persist it instead of removing it
                record.setDeleted((byte) 1);
                // Passing false writes only to the submount store. The main store and the
                // in-memory maps keep the record.
                persist(record, subMount, false);
            }
        }
    }

    /**
     * update the specified record in persisted storage
     */
    public synchronized void updateUuidAssociation(UuidAssocRecord incomingRecord) throws IOException {
        updateUuidAssociation(incomingRecord, null);
    }

    /**
     * update the specified record in persisted storage
     */
    public synchronized void updateUuidAssociation(UuidAssocRecord incomingRecord, String subdir) throws IOException {
        // A null argument only logs, while a missing existing record throws.
        if (incomingRecord != null) {
            UuidAssocRecord record = getUuidAssociation(incomingRecord.getPelvemexUuid());
            if (record == null) {
                // looks like there is no entry for the incoming record's pelvemexUuid
                String logMessage = Log.log(Message.VCACHE_UUID_UNABLE_TO_PERSIST_PELVEMEX_UUID, new Object[]{incomingRecord.instanceUuid,
                        "Could not find existing record for: " + incomingRecord.toString()});
                throw new IOException(logMessage);
            } else {
                updateExistingRecord(record, incomingRecord, subdir);
            }
        } else {
            Log.log(Message.VCACHE_UUID_UNABLE_TO_PERSIST_PELVEMEX_UUID, new Object[]{"", "Nothing to update, argument Uuid association is null."});
        }
    }

    /**
     * Does lookup based on the specified pelvemexUuid, returns null if there is no match.
     */
    @Deprecated
    public synchronized UuidAssocRecord getUuidAssociation(String pelvemexUuid) {
        // A copy is returned, so callers can change it freely; changes reach the cache only
        // through the update methods.
        UuidAssocRecord rc = pelvemexUuidToRecordMap.get(pelvemexUuid);
        if (rc != null) {
            // return the supplied object, disassociated with cache.
            return rc.createCopy();
        }
        return null;
    }

    /**
     * Returns the instanceId for the specified pelvemexUuid, if one exists otherwise returns null.
     */
    public String getInstanceUuid(String pelvemexUuid) {
        return getAssociatedInstanceUuid(pelvemexUuid);
    }

    /**
     * Returns the instanceId for the specified pelvemexUuid, if one exists otherwise returns null.
     */
    public String getAssociatedInstanceUuid(String pelvemexUuid) {
        String result = null;

        UuidAssocRecord rec = getUuidAssociation(pelvemexUuid);
        if (rec != null) {
            result = rec.instanceUuid;
        }

        return result;
    }

    /**
     * Returns a list of all ids in the store
     */
    public synchronized Set<String> getAllPelvemexUuids() {
        // This is a read-only view of the live key set, not a snapshot, so later adds and removes
        // show through.
        return Collections.unmodifiableSet(pelvemexUuidToRecordMap.keySet());
    }

    /**
     * Returns number of entries in cache
     */
    public synchronized int getEntryCountInCache() {
        return pelvemexUuidToRecordMap.size();
    }

    /**
     * Returns number of entries in the instance uuid cache
     */
    public synchronized int getEntryCountInInstanceUuidCache() {
        return instanceUuidToPelvemexUuidMap.size();
    }

    public String getPelvemexUuid(String instanceUuid) {
        return getAssociatedPelvemexUuid(instanceUuid);
    }

    /**
     * Assigns the pelvemex uuid to the VM, returns the workflow of a started repl config re-creation, if any.
     */
    public Workflow setPelvemexUuid(VirtualMachine vm) throws IncompleteVmException {
        return updatePelvemexUuid(vm);
    }

    /**
     * Returns a copy of the disk with its VM id mapped to the pelvemex uuid.
     */
    public VirtualDisk getPelvemexVirtualDisk(VirtualDisk instanceVirtualDisk) {
        String instanceId = instanceVirtualDisk.vm_id;
        VirtualDisk ret = new VirtualDisk();
        ret.vdisk_id = instanceVirtualDisk.vdisk_id;
        // An unmapped VM id falls back to the instance id, while the reverse lookup below yields
        // null. Only vdisk_id and vm_id are copied.
        ret.vm_id = getAssociatedPelvemexUuid(instanceId);
        return ret;
    }

    /**
     * Returns a copy of the disk with its VM id mapped to the instance uuid.
     */
    public VirtualDisk getInstanceVirtualDisk(VirtualDisk pelvemexVirtualDisk) {
        String pelvemexId = pelvemexVirtualDisk.vm_id;
        VirtualDisk ret = new VirtualDisk();
        ret.vdisk_id = pelvemexVirtualDisk.vdisk_id;
        ret.vm_id = getAssociatedInstanceUuid(pelvemexId);
        return ret;
    }

    /**
     * The provider is chosen only when the singleton is first created. A class name set later has
     * no effect until resetInstance clears the singleton.
     */
    public static UuidAssociation getInstance() {
        if (singletonInstance == null) {
            singletonLock.lock();
            try {
                if (singletonInstance == null) {
                    if (pelvemexUuidProviderImplClassName != null) {
                        try {
                            Class implClass = Class.forName(pelvemexUuidProviderImplClassName);
                            pelvemexUuidProvider = (PelvemexUuidProvider) implClass.newInstance();
                        } catch (ClassNotFoundException e) {
                            logger.error("Unable to create specified PelvemexUuidProvider for class name " + pelvemexUuidProviderImplClassName + " with error: " + e.toString());
                        } catch (InstantiationException e) {
                            logger.error("Unable to create specified PelvemexUuidProvider for class name " + pelvemexUuidProviderImplClassName + " with error: " + e.toString());
                        } catch (IllegalAccessException e) {
                            logger.error("Unable to create specified PelvemexUuidProvider for class name " + pelvemexUuidProviderImplClassName + " with error: " + e.toString());
                        }
                    } else {
                        pelvemexUuidProvider = new ProductionPelvemexUuidProvider();
                    }
                    if (pelvemexUuidProvider == null) {
                        pelvemexUuidProvider = new ProductionPelvemexUuidProvider();
                    }
                    singletonInstance = new UuidAssociation();
                }

            } finally {
                singletonLock.unlock();
            }
        }
        return singletonInstance;
    }

    /**
     * This function overrides the singleton's instance ...
     */
    public static void setTestInstance(UuidAssociation instance) {
        // This replaces only the instance; the static provider stays as it was.
        singletonInstance = instance;
    }

    public static String getPelvemexUuidProviderImplClassName() {
        return pelvemexUuidProviderImplClassName;
    }

    public static void setPelvemexUuidProviderImplClassName(String pelvemexUuidProviderImplClassName) {
		UuidAssociation.pelvemexUuidProviderImplClassName = pelvemexUuidProviderImplClassName;
	}

    public synchronized String dumpCache() {
        StringBuilder sb = new StringBuilder();
        Collection<UuidAssocRecord> records = pelvemexUuidToRecordMap.values();
        if ((records != null) && (!records.isEmpty())) {
            int count = 1;
            for (UuidAssocRecord uar : records) {
                sb.append(count + ")\t ");
                count++;
                sb.append(uar);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public synchronized String dumpInstanceUuidCache() {
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, String>> entries = instanceUuidToPelvemexUuidMap.entrySet();
        for (Map.Entry<String, String> enEntry : entries) {
            sb.append(enEntry.getKey() + " : " + enEntry.getValue() + "\n");
        }
        return sb.toString();
    }

// --------------------------------------------------------
// package level methods to facilitate testing
// -------------------------------------------------------- 
    
    Map<String, UuidAssocRecord> getRecordMap() {
        return pelvemexUuidToRecordMap;
    }

    Map<String, String> getInstanceUuidMap() {
        return instanceUuidToPelvemexUuidMap;
    }

    Map<String, String> getLiveInstanceUuidMap() {
        return instanceUuidToLivePelvemexUuidMap;
    }

// --------------------------------------------------------
// private methods
// --------------------------------------------------------  
    
    private void buildCache() {
        // the private list we maintain that maps pelvemexUuid and its uuid
        pelvemexUuidToRecordMap = new HashMap<String, UuidAssocRecord>();

        // private list we maintain that maps instance uuid's with pelvemex uuid
        instanceUuidToPelvemexUuidMap = new HashMap<String, String>();

        // instance uuid with pelvemex uuid that represents the live vm
        instanceUuidToLivePelvemexUuidMap = new HashMap<String, String>();

        // The default limit is 16777216 bytes (16 MiB). With the simulator enabled it becomes
        // 50331648 bytes (48 MiB).
        long maxFileSize = UUID_ASSOC_COMPACT_LIMIT;
        boolean useSim = Constants.getAsBoolean("pelvemex.vmware.vm.sim.enable", Boolean.FALSE);
        if (useSim) {
            maxFileSize *= 3;
        }

        logger.info("maxFileSize: " + maxFileSize);

        // register ourself
        persistenceSvc = PersistenceService.getInstance();
        // Registration has to come before read, so the store knows the size and file limits for
        // this record type.
        persistenceSvc.register(UuidAssocRecord.class, maxFileSize, UUID_ASSOC_FILES_LIMIT);

        // get all records of type UuidAssocRecord
        try {
            loadTimer.start();
            logger.debug("Building of UuidAssociation cache.");
            // When several records share an instance uuid, the last one read wins in the instance
            // maps.
            List<Updatable> recs = persistenceSvc.read(UuidAssocRecord.class);
            if (recs != null) {
                // add entry for each object into both the maps ...
                for (Updatable u : recs) {
                    UuidAssocRecord rec = (UuidAssocRecord) u;
                    pelvemexUuidToRecordMap.put(rec.getPelvemexUuid(), rec);
                    instanceUuidToPelvemexUuidMap.put(rec.instanceUuid, rec.getPelvemexUuid());
                    if (rec.isLiveVm()) {
                        instanceUuidToLivePelvemexUuidMap.put(rec.instanceUuid, rec.getPelvemexUuid());
                    }

                    logger.debug("Adding to uuid association cache: " + rec);
                }

            }
            // build the sync-repl UUID cache
            getSyncReplPersistanceService().buildSyncReplUuidCache();
        } catch (IOException e) {
            Log.log(Message.VCACHE_UUID_UNABLE_TO_BUILD_MAP, new Object[]{e.toString()});
        } finally {
            loadTimer.stop();
            logger.debug("Building of Uuid cache done, time required: " + loadTimer.toString());
        }

    }

    protected SyncReplPersistanceService getSyncReplPersistanceService() {
        return SyncReplPersistanceService.getInstance();
    }

    /**
     * Returns the pelvemexUuid for the specified instance Uuid, if one exists otherwise returns the instance Uuid itself.
     */
    private String getAssociatedPelvemexUuid(String instanceUuid) {
        // With no association the instance uuid itself is returned, so a result is never null for
        // a non-null argument.
        String result = instanceUuid;
        String tUuid = findAssociatedPelvemexUuid(instanceUuid);
        if (tUuid != null) {
            result = tUuid;
        }

        return result;
    }

    public synchronized String getLivePelvemexUuid(String instanceUuid) {
        return instanceUuidToLivePelvemexUuidMap.get(instanceUuid);
    }

    /**
     * A live mapping wins over the general mapping for the same instance uuid.
     */
    private String findAssociatedPelvemexUuid(String instanceUuid) {
        String tUuid = instanceUuidToLivePelvemexUuidMap.get(instanceUuid);
        if (StringUtils.isBlank(tUuid)) {
            tUuid = instanceUuidToPelvemexUuidMap.get(instanceUuid);
        }
        return tUuid;
    }

    /**
     * This is a linear scan over all records. When several share the instance uuid, which one is
     * returned depends on HashMap iteration order.
     */
    private UuidAssocRecord findAssociatedPelvemexUuidByPelvemexUuidMap(String instanceUuid) {
        Collection<UuidAssocRecord> records = pelvemexUuidToRecordMap.values();
        for (UuidAssocRecord record : records) {
            if (record.getInstanceUuid() != null && record.getInstanceUuid().equals(instanceUuid)) {
                return record;
            }
        }
        return null;
    }

    /**
     * The repl-config task is built under the lock but run after it is released. The returned
     * workflow is null when no pelvemex uuid changed.
     */
    private Workflow updatePelvemexUuid(VirtualMachine vm) throws IncompleteVmException {
        // task to re-create the repl config when the pelvemex uuid of the VM changes
        RecreateReplConfigTask task = null;
        synchronized (this) {
            if (vm != null) {

                // get instance uuid and fileIds from the VirtualMachine
                final String instanceUuid = vm.uuid();
                // A failed file-id lookup is logged and treated as an empty list, which the
                // branches below handle.
                List<Long> fileIdsOfIncomingVm = Collections.emptyList();
                try {
                    fileIdsOfIncomingVm = VmPelvemexUuid.getFileIds(vm);
                } catch (IncompleteVmException e) {
                    Log.log(Message.VCACHE_UUID_FAILED_TO_UPDATE_FILE_IDS, new Object[]{instanceUuid, e.toString()});
                } catch (ThriftServerCommunicationException e) {
                    Log.log(Message.VCACHE_UUID_FAILED_TO_UPDATE_FILE_IDS, new Object[]{instanceUuid, e.toString()});
                }

                // check for an entry that has this instance uuid
                String tUuid = findAssociatedPelvemexUuid(instanceUuid);
                if (tUuid == null) {
                    // Without an existing association and without file ids there is nothing to key
                    // a new record on, so the VM is rejected.
                    if (fileIdsOfIncomingVm.isEmpty()) {
                        // cannot create, or update the record
                        String msg = Log.log(Message.VCACHE_UUID_NO_FILEIDS_NO_EXISTING_PELVEMEX_UUID, new Object[]{instanceUuid});
                        throw new IncompleteVmException(msg);
                    }
                    UuidAssocRecord uuidFromSyncRepl = null;
                    // On a sync-repl primary, a record in the submount store that matches MOR,
                    // instance uuid and hypervisor id keeps its pelvemex uuid. Otherwise a new one
                    // is created.
                    if (ServiceGroupHelper.isSyncReplPrimary(vm.getSubdir())) {
                        uuidFromSyncRepl = getUuidFromSubmount(vm, vm.getSubdir());
                    }
                    if (uuidFromSyncRepl == null) {
                        VmPelvemexUuid newVmTUuid = createNewPelvemexUuid(vm, instanceUuid, true);
                        tUuid = newVmTUuid.getValue();
                    } else {
                        // If there is existing UUID then reuse it.
                        tUuid = uuidFromSyncRepl.getPelvemexUuid();
                        // The reused record takes the VM's current file ids before it is added.
                        uuidFromSyncRepl.setFileIdList(fileIdsOfIncomingVm);
                        logger.debug("Reusing Pelvemex UUID from old sync repl primary: " + uuidFromSyncRepl);
                        try {
                            addUuidAssociation(uuidFromSyncRepl, vm.getSubdir());
                        } catch (IOException e) {
                            logger.debug("Failed to reuse Pelvemex UUID for the VM " + vm.name());
                            throw new IncompleteVmException("VM " + vm.name() + " can't be re-used");
                        }
                    }
                    logger.debug("UuidAssociation.updatePelvemexUuid: Unable to find a record waiting to become live for VM's fileIds for vm " + instanceUuid
                            + ", created new pelvemex uuid " + tUuid);
                } else {
                    // checked the record's fileIds to determine if they have changed.

                    // determine if there is an entry with this info ...
                    UuidAssocRecord rec = pelvemexUuidToRecordMap.get(tUuid);

                    if (fileIdsOfIncomingVm.isEmpty()) {
                        // without fileIds the record cannot be checked or updated, so only an
                        // existing live entry is used.
                        if (!rec.isLiveVm()) {
                            // cannot create, or update the record
                            String msg = Log.log(Message.VCACHE_UUID_NO_FILEIDS_NO_EXISTING_LIVE_PELVEMEX_UUID, new Object[]{instanceUuid});
                            throw new IncompleteVmException(msg);
                        }

                        tUuid = rec.getPelvemexUuid();
                        Log.log(Message.VCACHE_UUID_NO_FILEIDS_USING_EXISTING_PELVEMEX_UUID, new Object[]{instanceUuid, tUuid});
                    } else {
                        // Disjoint file ids mean different disks behind the same instance uuid, so
                        // a new pelvemex uuid is made and the old record is kept. Sync-repl
                        // secondaries never generate one here.
                        if (disjointFileIds(rec, fileIdsOfIncomingVm) && !ServiceGroupHelper.isSyncReplSecondary(vm.getSubdir())) {
                            // the file id's are disjoint, need to create a new entry with this tUuid, instance
                            // uuid is already registered to the pelvemex uuid in the rec object.
                            VmPelvemexUuid newVmTUuid = createNewPelvemexUuid(vm, instanceUuid, false);
                            tUuid = newVmTUuid.getValue();
                            UuidAssocRecord rec2;
                            HypervisorType hypervisorType = vm.getHypervisorType();
                            if (hypervisorType == HypervisorType.VMWARE) {
                                rec2 = new UuidAssocRecord(tUuid, instanceUuid, newVmTUuid.getFileIds(), GenerationType.HYPERVISOR, vm.getMor(),
                                        vm.manager().getHypervisorUuid());
                            } else {
                                rec2 = new UuidAssocRecord(tUuid, instanceUuid, newVmTUuid.getFileIds(), GenerationType.HYPERVISOR);
                            }
                            rec2.setVmType(vm.syntheticType());
                            try {
                                UuidAssocRecord newRec = addUuidAssociation(rec2, vm.getSubdir());
                                // A repl config is recreated only when the stored pelvemex uuid
                                // actually differs from the previous one.
                                if ((newRec != null) && (!newRec.getPelvemexUuid().equals(rec.getPelvemexUuid()))) {
                                    task = new RecreateReplConfigTask(vm, rec, newRec);
                                }
                            } catch (IOException e) {
                                Log.log(Message.VCACHE_UUID_UNABLE_TO_PERSIST_PELVEMEX_UUID, new Object[]{vm.name(), e.toString()});
                            }
                        } else {
                            try {
                                VirtualMachineType incomingVmType = vm.syntheticType();
                                VirtualMachineType olderVmType = rec.getVmType();
                                String incomingVmMor = vm.getMor();
                                String olderVmMor = rec.getVmMor();
                                String incomingVcenterId = vm.manager().getHypervisorUuid();
                                String olderVcenterId = rec.getHypervisorId();
                                HypervisorType hypervisorType = vm.getHypervisorType();

                                // the fileId's overlap info, need to check whether there is catch up required
                                // for this entry

                                if (!isSameFileIdList(rec.fileIdList, fileIdsOfIncomingVm) || !olderVmType.equals(incomingVmType)) {
                                    // need to update this entry
                                    UuidAssocRecord newCopy = rec.createCopy();
                                    newCopy.setGenerationType(GenerationType.HYPERVISOR);
                                    if (!CollectionUtils.isEmpty(fileIdsOfIncomingVm)) {
                                        newCopy.setFileIdList(fileIdsOfIncomingVm);
                                    } else {
                                        newCopy.setFileIdList(Collections.<Long> emptyList());
                                    }
                                    newCopy.setVmType(incomingVmType);
                                    updateUuidAssociation(newCopy, vm.getSubdir());
                                }
                                if (hypervisorType == HypervisorType.VMWARE && StringUtils.isNotBlank(incomingVcenterId) && StringUtils.isNotBlank(incomingVmMor)) {
                                    // determine if there is an entry with this info ...
                                    rec = pelvemexUuidToRecordMap.get(tUuid);
                                    // A missing MOR or hypervisor id is filled in and the pelvemex
                                    // uuid is kept.
                                    if (StringUtils.isBlank(olderVmMor) || StringUtils.isBlank(olderVcenterId)) {
                                        /* If any of the oldervcenterid (hyperervisorid in this case) or mor is blank then we are updating vm record with new entries */
                                        UuidAssocRecord newCopy = rec.createCopy();
                                        newCopy.setGenerationType(GenerationType.HYPERVISOR);
                                        newCopy.setVmMor(incomingVmMor);
                                        newCopy.setHypervisorId(incomingVcenterId);
                                        logger.debug("Updating PelvemexUUID: " + rec.getPelvemexUuid() + " InstanceUuid: " + rec.getInstanceUuid() + "VmMor: " + incomingVmMor + "VcenterId: " + incomingVcenterId);
                                        updateUuidAssociation(newCopy, vm.getSubdir());
                                    } else {
                                        // A changed MOR or hypervisor id gives a new pelvemex uuid.
                                        // The new record is added before the old one is removed,
                                        // so the instance uuid always maps somewhere.
                                        if ((!StringUtils.equals(incomingVmMor, olderVmMor) || !StringUtils.equals(incomingVcenterId, olderVcenterId))
                                                && !ServiceGroupHelper.isSyncReplSecondary(vm.getSubdir())) {
                                            /* If either the vcenterId or the morId is different from the one stored in record then we re-generate the UUID with all details updated */
                                            VmPelvemexUuid newVmTUuid = pelvemexUuidProvider.regenerateVmPelvemexUuid(vm, instanceUuid);
                                            tUuid = newVmTUuid.getValue();
                                            UuidAssocRecord rec2 = new UuidAssocRecord(tUuid, instanceUuid, newVmTUuid.getFileIds(), GenerationType.HYPERVISOR, vm.getMor(), vm.manager().getHypervisorUuid());
                                            rec2.setVmType(vm.syntheticType());
                                            try {
                                                UuidAssocRecord newRec = addUuidAssociation(rec2, vm.getSubdir());
                                                removeUuidAssociation(rec.getPelvemexUuid(), vm.getSubdir());
                                                logger.debug("Regenerating PelvemexUUID: " + rec.getPelvemexUuid() + " New PelvemexUUID: " + newVmTUuid + " InstanceUuid: " + rec.getInstanceUuid() + " VmMor: " + incomingVmMor + " VcenterId: " + incomingVcenterId);
                                                if (newRec != null && !newRec.getPelvemexUuid().equals(rec.getPelvemexUuid())) {
                                                    task = new RecreateReplConfigTask(vm, rec, newRec);
                                                }
                                            } catch (IOException e) {
                                                Log.log(Message.VCACHE_UUID_UNABLE_TO_PERSIST_PELVEMEX_UUID, new Object[]{vm.name(), e.toString()});
                                            }
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // cannot persist the fileId update, flag this via message and return the
                                // original tUuid
                                Log.log(Message.VCACHE_UUID_FAILED_TO_UPDATE_FILE_IDS, new Object[]{instanceUuid, e.toString()});
                            }
                        }
                    }
                }

                // rec can be null here when a persist above failed and only logged.
                UuidAssocRecord rec = pelvemexUuidToRecordMap.get(tUuid);


                if (rec != null) {
                    // persist the record to the submount store of the VM as well
                    if(StringUtils.isNotBlank(vm.getSubdir())) {
                        try {
                            // Only the submount store is written here; the main store was already
                            // written by the add or update above.
                            persist(rec, vm.getSubdir(), false);
                        } catch (WriteOnSyncReplSecondaryException | FileNotFoundException e){
                            logger.error("Failed to persist UUID "+rec.toString()+ " for submount "+vm.getSubdir());
                        } catch (IOException e){
                            logger.error("Failed to persist UUID "+rec.toString()+ " for submount "+vm.getSubdir());
                            throw new IncompleteVmException("Failed to persist UUID "+rec.toString()+ " for submount "+vm.getSubdir());
                        }
                    }
                } 
                // The VM gets tUuid even when a branch above logged a persist failure instead of
                // throwing.
                vm.setPelvemexUuid(tUuid);
            }
        }
        if (task != null) {
            task.run();
            return task.getWorkflow();
        }
        return null;
    }

    /**
     * With add false, only the uuid is generated and the caller builds and adds the record itself.
     */
    private VmPelvemexUuid createNewPelvemexUuid(VirtualMachine vm, final String instanceUuid, boolean add) throws IncompleteVmException {
        VmPelvemexUuid tu = pelvemexUuidProvider.createVmPelvemexUuid(vm, instanceUuid);
        if (add) {
            try {
                HypervisorType hypervisorType = vm.getHypervisorType();
                UuidAssocRecord rec;
                if (hypervisorType == HypervisorType.VMWARE) {
                    rec = new UuidAssocRecord(tu.getValue(), instanceUuid, tu.getFileIds(), GenerationType.HYPERVISOR, vm.getMor(), vm.manager().getHypervisorUuid());
                } else {
                rec = new UuidAssocRecord(tu.getValue(), instanceUuid, tu.getFileIds(), GenerationType.HYPERVISOR);
                }
                rec.setVmType(vm.syntheticType());
                addUuidAssociation(rec, vm.getSubdir());
            } catch (FileNotFoundException fileNotFound) {
                throw new IncompleteVmException(fileNotFound + " VM name : " + vm.name());
            } catch(WriteOnSyncReplSecondaryException ws){
                throw new IncompleteVmException(ws + " VM name : " + vm.name());
            } catch (IOException e) {
                Log.log(Message.VCACHE_UUID_UNABLE_TO_PERSIST_PELVEMEX_UUID, new Object[]{vm.name(), e.getMessage()});
                throw new IncompleteVmException(e + " VM name : " + vm.name());
            }
        }
        return tu;
    }

    /**
     * Truth table: both lists empty or null gives false; exactly one empty gives true; both
     * non-empty uses Collections.disjoint. So [1,2] against [2,3] gives false, and [1] against []
     * gives true.
     */
    boolean disjointFileIds(UuidAssocRecord existingRecord, List<Long> incomingVmFileIds) {
        boolean result = true;

        // determine whether the two lists of fileId's are disjoint
        final List<Long> existingFileIds = existingRecord.fileIdList;

        if (!CollectionUtils.isEmpty(existingFileIds)) {
            if (!CollectionUtils.isEmpty(incomingVmFileIds)) {
                result = Collections.disjoint(existingFileIds, incomingVmFileIds);
            }
        } else {
            if (CollectionUtils.isEmpty(incomingVmFileIds)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Null and empty count as the same. Non-empty lists are compared as multisets, ignoring order:
     * [1,2,2] against [2,1,2] is true, and [1,2] against [1,2,2] is false. Exactly one empty gives
     * false.
     */
    private boolean isSameFileIdList(List<Long> arg, List<Long> incoming) {
        boolean result = false;
        if (!CollectionUtils.isEmpty(arg)) {
            if (!CollectionUtils.isEmpty(incoming)) {
                result = CollectionUtils.isEqualCollection(arg, incoming);
            }
        } else {
            if (CollectionUtils.isEmpty(incoming)) {
                result = true;
            }
        }
        return result;
    }

    private boolean updateExistingRecord(UuidAssocRecord record, UuidAssocRecord incomingRecord, String subdir) throws IOException {
        return updateExistingRecord(false, record, incomingRecord, subdir);
    }

    /**
     * Puts the record into all caches as the live record of its instance uuid.
     */
    public synchronized void  updateCaches(UuidAssocRecord rec) {
        if (rec != null) {
            // This marks the record live in memory whatever its vmType, and nothing is persisted.
            String previousValue =  instanceUuidToLivePelvemexUuidMap.put(rec.getInstanceUuid(), rec.getPelvemexUuid());
            if (previousValue != null && !previousValue.equalsIgnoreCase(rec.getPelvemexUuid())) {
                logger.debug("Pelvemex UUID for instance UUID " + rec.getInstanceUuid() + " has been updated from "+previousValue+" to "+rec.getPelvemexUuid());
            }
            instanceUuidToPelvemexUuidMap.put(rec.getInstanceUuid(), rec.getPelvemexUuid());
            pelvemexUuidToRecordMap.put(rec.getPelvemexUuid(), rec);
        }
    }

    /**
     * Called if the entry exists for the Pelvemex Uuid specified.
     */
    private boolean updateExistingRecord(boolean skipPelvemexUuidComparison, UuidAssocRecord record, UuidAssocRecord incomingRecord, String subdir)
            throws IOException {
        // if the Pelvemex Uuid key of existing record and incoming record are not same,
        // throw an exception.
        if (!skipPelvemexUuidComparison) {
            // The pelvemex uuid is the record key, so an update under a different key is refused.
            if (!record.getPelvemexUuid().equals(incomingRecord.getPelvemexUuid())) {
                throw new IOException("Pelvemex Uuids are different (existing: " + record.getPelvemexUuid() + "incoming: " + incomingRecord.getPelvemexUuid()
                        + "), cannot update record.");
            }
        }

        boolean changed = false;
        // The copy is taken before any field is changed, so the deletion above persists the record
        // as it was.
        UuidAssocRecord origRec = record.createCopy();
        String oldInstanceUuid = record.instanceUuid;

        // update only the fields that are different from what was passed to us..
        if (!oldInstanceUuid.equals(incomingRecord.instanceUuid)) {
            String earlierInstanceUuid = record.instanceUuid;
            record.instanceUuid = incomingRecord.instanceUuid;
            Log.log(Message.VCACHE_CHANGE_INSTANCE_UUID, new Object[]{record.getPelvemexUuid(), earlierInstanceUuid, incomingRecord.instanceUuid});
            changed = true;
        }

        if (!isSameFileIdList(record.fileIdList, incomingRecord.fileIdList)) {
            record.fileIdList = incomingRecord.fileIdList;
            changed = true;
        }

        // This runs after the comparison, so a null list from the incoming record is stored as an
        // empty list.
        if (record.fileIdList == null) {
            record.fileIdList = new ArrayList<Long>();
        }

        if (!record.vmType.equals(incomingRecord.vmType)) {
            record.vmType = incomingRecord.vmType;
            changed = true;
        }

        if (!record.getGenerationType().equals(incomingRecord.getGenerationType())) {
            record.setGenerationType(incomingRecord.getGenerationType());
            changed = true;
        }
	
	if(!StringUtils.equals(record.getVmMor(), incomingRecord.getVmMor())) {
            record.setVmMor(incomingRecord.getVmMor());
            changed = true;
        }

        if(!StringUtils.equals(record.getHypervisorId(), incomingRecord.getHypervisorId())) {
            record.setHypervisorId(incomingRecord.getHypervisorId());
            changed = true;
        }

        boolean updated = false;

        if (changed) {
            // delete the original live record before updating the new record to NONE
            if (oldInstanceUuid.equals(incomingRecord.instanceUuid) && origRec.isLiveVm() && !record.isLiveVm()) {
                origRec.setDeleted((byte) 1);
                try {
                    persist(origRec, subdir);
                } catch (IOException e) {
                    logger.error("Failed to delete the original LIVE record before updating the new record to NONE for record: " + record.toString());
                }
                instanceUuidToLivePelvemexUuidMap.remove(oldInstanceUuid);
            }

            // replace in place at persistent storage layer
            record = persist(record, subdir);
            updated = true; // changed in persisted storage
            // fix the cache, no more old instance uuid
            String pelvemexUuidAssociatedWithOldInstanceUuid = instanceUuidToPelvemexUuidMap.get(oldInstanceUuid);
            // This path is taken when the instance uuid of this pelvemex uuid changed. The old
            // instance uuid's entries are cleared only if they pointed at this pelvemex uuid.
            // Another cached record with the old instance uuid then takes them over.
            if (!oldInstanceUuid.equals(record.getInstanceUuid())) {
                if (!record.getPelvemexUuid().equals(pelvemexUuidAssociatedWithOldInstanceUuid)) {
                    // instanceUuid now pointing to different PelvemexUuid
                    Log.log(Message.VCACHE_UUID_INSTANCE_UUID_ASSOC_CHANGED, new Object[]{record.instanceUuid, pelvemexUuidAssociatedWithOldInstanceUuid, record.getPelvemexUuid()});
                } else {
                    // fix the cache without losing the PelvemexUuid ...
                    instanceUuidToPelvemexUuidMap.remove(oldInstanceUuid);
                    instanceUuidToLivePelvemexUuidMap.remove(oldInstanceUuid);
                    UuidAssocRecord oldUuidAssocRecord = findAssociatedPelvemexUuidByPelvemexUuidMap(oldInstanceUuid);
                    if (oldUuidAssocRecord != null) {
                        instanceUuidToPelvemexUuidMap.put(oldInstanceUuid, oldUuidAssocRecord.getPelvemexUuid());
                        if (oldUuidAssocRecord.isLiveVm()) {
                            instanceUuidToLivePelvemexUuidMap.put(oldInstanceUuid, oldUuidAssocRecord.getPelvemexUuid());
                        }
                    }

                    // put into
                    instanceUuidToPelvemexUuidMap.put(record.instanceUuid, record.getPelvemexUuid());
                    if (record.isLiveVm()) {
                        instanceUuidToLivePelvemexUuidMap.put(record.instanceUuid, record.getPelvemexUuid());
                    }
                    // PelvemexUuid now pointing to different instanceUuid
                    Log.log(Message.VCACHE_PELVEMEX_UUID_ASSOC_CHANGED, new Object[]{record.getPelvemexUuid(), oldInstanceUuid, record.instanceUuid});
                }
            } else {
                // When the instance uuid was mapped to another pelvemex uuid, that record is removed
                // and persisted as deleted. A null mapping makes this a no-op, because the lookup
                // by null finds nothing.
                if (!record.getPelvemexUuid().equals(pelvemexUuidAssociatedWithOldInstanceUuid)) {
                    /*
                     * If the pelvemex uuid is different than the associated uuid we have to remove the old
                     * association and add the new one to the map
                     */
                    removeUuidAssociation(pelvemexUuidAssociatedWithOldInstanceUuid, subdir);
                }
                // Update the maps
                instanceUuidToPelvemexUuidMap.put(record.getInstanceUuid(), record.getPelvemexUuid());
                if (record.isLiveVm()) {
                    instanceUuidToLivePelvemexUuidMap.put(record.getInstanceUuid(), record.getPelvemexUuid());
                }
                // This only logs; the assert runs only when assertions are enabled with -ea.
                if (JobService.getInstance().isRestrictedWorkflowActive(Collections.singletonList(record.instanceUuid),
                        Collections.singletonList(JobType.SYNC_VM))) {
                    // a SyncVM job is active for this instance uuid; its pelvemex uuid is not expected to change
                    Log.log(Message.VCACHE_DUPLICATE_INSTANCE_UUID_FOR_SYNC_VM, new Object[]{record.instanceUuid, pelvemexUuidAssociatedWithOldInstanceUuid, record.getPelvemexUuid()});
                    assert (StringUtils.equals(pelvemexUuidAssociatedWithOldInstanceUuid, record.getPelvemexUuid())) : "Pelvemex UUID has changed associated to a VM in SyncVM operation has changed.";
                } else {
                    Log.log(Message.VCACHE_DUPLICATE_INSTANCE_UUID_DIFFERENT_PELVEMEX_UUID_FOR_VM, new Object[]{record.instanceUuid, pelvemexUuidAssociatedWithOldInstanceUuid,
                            record.getPelvemexUuid()});
                }
            }

            // Put should be fine as only pelvemexUuid is unique
            pelvemexUuidToRecordMap.put(record.getPelvemexUuid(), record);
        }

        return updated;
    }

    // force this change to be a live vm, this can happen if there are no events/updates to process and object becomes live.
    @Deprecated
    public void makeLive(String pelvemexId, List<Long> fileIds) throws IOException, PelvemexException {
        // The record must already exist, because the update path rejects unknown pelvemex uuids.
        String instanceId = getInstanceUuid(pelvemexId);
        if (instanceId == null) {
            throw new PelvemexException("Synthetic uuid entry doesn't exist.");
        }
        // create entry and flag it as live ...
        UuidAssocRecord rec = new UuidAssocRecord(pelvemexId, instanceId, fileIds, GenerationType.HYPERVISOR);
        rec.setVmType(VirtualMachineType.LIVE);

        updateUuidAssociation(rec, null);
    }

    // ----------------------------------------
    // Persistence interface
    // ----------------------------------------

    protected ServiceGroupManagerImpl getServiceGroupManager() {
        return ServiceGroupManagerImpl.getInstance();
    }

    /**
     * persistent facility for UUID records, the records are stored into two stores.
     * 
     * <OL>
     * <LI> the sync-repl store of the submount, for live VMs on a sync-repl primary
     * <LI> the main store where all UUID data is persisted
     * </OL>
     * 
     * @param rec record to persist
     * @param submount submount of the VM, may be blank
     * @param addToMainUuidAssoc whether to write into the main store
     * @return the persisted record
     * @throws IOException
     */
    public UuidAssocRecord persist(UuidAssocRecord rec, String submount, boolean addToMainUuidAssoc) throws IOException {
        UuidAssocRecord ret = null;

        // Each attempt reruns both writes, so a retry can repeat the submount write that already
        // succeeded. With PERSIST_RETRY = 3, the last attempt (i == 2) rethrows the IOException
        // and the first two failures only log. WriteOnSyncReplSecondaryException and
        // FileNotFoundException are rethrown at once, with no retry.
        for (int i = 0; i < PERSIST_RETRY; ++i) {
            try {
                if (StringUtils.isNotBlank(submount) && (rec.isLiveVm())) {

                    // The submount store is written only for a live record with a nonblank
                    // submount, only when the record is deleted or not yet in the submount map,
                    // and only when that submount is a sync-repl primary. Any other case writes
                    // nothing there.
                    if ((rec.getDeleted() == 1) || (!getSyncReplPersistanceService().existsInSubmountMap(rec, submount))) {
                        SyncReplConfigState s = getServiceGroupManager().getSyncReplStateForSubmount(submount);
                        // only write into repl log when vm reside on a primary
                        if ((s != null) && s.getIsPrimary()) {
                            ret = (UuidAssocRecord) getSyncReplPersistanceService().writeUuidAssocRec(submount, rec);
                        }
                    }
                }

                // The result stays null when the main write is skipped and the submount write did
                // not happen. Callers that pass false must not rely on a non-null return.
                if (addToMainUuidAssoc) {
                    ret = (UuidAssocRecord) persistenceSvc.write(UuidAssocRecord.class, rec);
                }
            } catch (WriteOnSyncReplSecondaryException | FileNotFoundException e) {
                throw e;
            } catch (IOException io) {
                logger.error("persistent failure during persisting UUID :" + Log.backtrace(io));
                if (i == (PERSIST_RETRY - 1)) {
                    // reached the max tries
                    logger.warn("no more UUID persistece retry, we will not withstand crashing");
                    throw io;
                }
                continue;
            }

            // Reached only after an attempt finishes without an exception, which ends the retries.
            break;
        }

        return ret;
    }

    /**
     * persists the record into both stores, see {@link #persist(UuidAssocRecord, String, boolean)}
     */
    protected UuidAssocRecord persist(UuidAssocRecord rec, String submount) throws IOException {
        return persist(rec, submount, true);
    }

    private UuidAssocRecord getUuidFromSubmount(VirtualMachine vm, String submount) {
        // read records stored for the submount
        List<Updatable> list = getSyncReplPersistanceService().readUuidAssocRecordsFromFile(submount);

        // The first non-deleted record that matches the VM is returned; deleted entries are
        // skipped.
        if (CollectionUtils.isNotEmpty(list)) {
            for (Updatable u : list) {

                if (u instanceof UuidAssocRecord) {
                    UuidAssocRecord uuid = ((UuidAssocRecord) u);
                    if (uuid.getDeleted() != 1) {

                        if (checkSameVM(uuid, vm)) {
                            return uuid;
                        }
                    }
                }
            }
        }
        return null;
    }

    /* If all the params MOR, InstanceUuid and Vcenter UUID are same we return as same VM */

    private boolean checkSameVM(UuidAssocRecord uuid, VirtualMachine vm) {
        // All three of MOR, instance uuid and hypervisor id must be nonblank and equal. Any blank
        // one means no match.
        if (vm != null && uuid != null) {

            if ((StringUtils.isNotBlank(vm.getMor())) && vm.getMor().equals(uuid.getVmMor())) {

                if ((StringUtils.isNotBlank(vm.uuid()) && (vm.uuid().equals(uuid.getInstanceUuid())))) {

                    if ((StringUtils.isNotBlank(vm.manager().getHypervisorUuid()) && (vm.manager().getHypervisorUuid().equals(uuid.getHypervisorId())))) {

                        return true;
                    }
                }
            }
        }
        return false;
    }

    private PersistenceService persistenceSvc; // to persist the data

    private static ReentrantLock singletonLock = new ReentrantLock();

	@Override
	public void onServerStart() throws Exception {
        logger.debug("Rebuilding UuidAssociation cache.  Previous number of associations in cache: " + getEntryCountInCache());
        // This re-registers the record type and reloads everything from the stores into fresh
        // maps.
        buildCache();
        logger.debug("Completed rebuilding UuidAssociation cache.  Number of associations in cache: " + getEntryCountInCache());
	}

	@Override
	public void onServerStop() throws Exception {
	}

    public static void resetInstance() {
        // The provider and its class name are left as they were.
        singletonInstance = null;
    }

    /**
     * Checks whether the pelvemex uuid of the given record is a change from the live pelvemex uuid cached
     * for its instance uuid.
     * 
     * @param uuid record carrying the pelvemex uuid to check
     * @return true if there is no cached live record, or the given record is newer and has a different pelvemex uuid
     */ 
    public boolean hasPelvemexUuidChange(UuidAssocRecord uuid) {
        if(uuid==null) {
            return false; // no record, no change
        }
        String tuuid = getLivePelvemexUuid(uuid.getInstanceUuid());
        if(tuuid==null) {
            return true; // no live pelvemex uuid cached for the instance uuid
        }
        UuidAssocRecord currentRecord = pelvemexUuidToRecordMap.get(tuuid);
        if(currentRecord==null) {
            return true; // no record cached for the live pelvemex uuid
        }
        // Pelvemex uuids are compared only when both create times are set and the incoming record is
        // strictly later. Equal times give false.
        if(uuid.getCreateTime()!=null && currentRecord.getCreateTime()!=null && uuid.getCreateTime().after(currentRecord.getCreateTime())) {
            // incoming record is later than the state in cache
            if(currentRecord.getPelvemexUuid()!=null && !currentRecord.getPelvemexUuid().equals(uuid.getPelvemexUuid())) {
                return true;
            }
        }
        return false;
    }

}
