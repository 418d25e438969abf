/*
 * Stores and reads, per VM instance id, a list of sync-VM FLR disks with each disk's auto-detach
 * settings, all through one VmConfigPersistence. Writes turn incoming VirtualDisk objects into
 * PersistedSyncVmFlrDisk records; reads turn records back into FileLevelRestoreDisk objects, which
 * carry only label, path, the two uuids and a SyncVmConfig. The manager is a lazily built
 * singleton: building it subscribes it to HA_BECOME_PRIMARY events and resets the persistence.
 * Each such event runs onServerStop then onServerStart, which resets the persistence again.
 * getInstance and resetInstance share one lock, so a cleared instance is rebuilt on the next
 * getInstance call.
 */
package com.pelvemex.vm.config;

import com.google.gson.Gson;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.vm.Datastore;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.VirtualDisk;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.config.model.SyncVmConfig;
import com.pelvemex.vm.config.persist.PersistedSyncVmFlrDisk;
import com.pelvemex.vm.config.persist.PersistedVmConfig;
import com.pelvemex.vm.config.persist.VmConfigPersistence;
import com.pelvemex.vm.config.persist.VmConfigPersistenceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VmConfigManagerImpl implements VmConfigManager, ManagementService, EventSubscriber {

    private static Logger logger = Logger.getLogger("management");
    /**
     * Singleton reference, set by getInstance and cleared by resetInstance, both only while
     * holding the RbacManagerImpl class lock.
     */
    private static VmConfigManagerImpl instance = null;

    /**
     * Every read and write in this class goes through this one persistence object, which
     * onServerStart resets.
     */
    private VmConfigPersistence persistence = new VmConfigPersistenceImpl();

    public static VmConfigManager getInstance() {
        // lazy loading
        synchronized (RbacManagerImpl.class) {
            if (instance == null) {
                instance = new VmConfigManagerImpl();
            }
            return instance;
        }
    }

    /**
     * Subscribes before the first reset so that a later HA_BECOME_PRIMARY event reaches accept;
     * being protected, it is not public API and getInstance is the public way to obtain the
     * manager.
     */
    protected VmConfigManagerImpl() {
        EventSelector filter = new EventSelector();
        filter.select(EventType.HA_BECOME_PRIMARY);
        EventService.getInstance().subscribe(this, filter, null);

        // A failing reset is logged as a warning and swallowed, so construction and getInstance
        // still complete.
        try {
            onServerStart();
        } catch (Exception ex) {
            logger.warn(Log.backtrace(ex));
        }
    }

    /**
     * A blank id makes the call a silent no-op. Disks are not matched by path or uuid, so adding a
     * disk that is already stored keeps both records; disks must not be null, or the loop throws
     * NullPointerException.
     */
    @Override
    public void updateSyncVmFlrConfig(String vmInstanceUuid, List<VirtualDisk> disks, boolean isReplace)
            throws VmConfigException {
        if (StringUtils.isNotBlank(vmInstanceUuid)) {
            PersistedVmConfig config = this.persistence.getConfig(vmInstanceUuid);
            // With no stored config a new one is built, so the first update for an id creates it.
            if (config == null) {
                config = new PersistedVmConfig(vmInstanceUuid);
            }

            List<PersistedSyncVmFlrDisk> toBeUpdatedDisks = new ArrayList<PersistedSyncVmFlrDisk>();
            for (VirtualDisk d : disks) {
                boolean diskAutoDetach = true; // without a sync VM config, the default value is detach automatically.
                // The product is 2 * 24 * 60 = 2880 minutes, used only when the disk has no
                // SyncVmConfig.
                int diskAutoDetachInMinutes = 2 * 24 * 60; // 2 days in minutes.
                // A disk with a SyncVmConfig overrides both defaults with its own values, whatever
                // they are.
                if (d.getSyncVmConfig() != null) {
                    diskAutoDetach = d.getSyncVmConfig().isDiskAutoDetach();
                    diskAutoDetachInMinutes = d.getSyncVmConfig().getDiskAutoDetachInMinutes();
                }

                PersistedSyncVmFlrDisk persistDisk = new PersistedSyncVmFlrDisk(d.displayPath(), d.label(),
                        vmInstanceUuid, d.uuid(), diskAutoDetach, diskAutoDetachInMinutes);
                toBeUpdatedDisks.add(persistDisk);
            }

            if (isReplace) {
                config.setSyncVmFlrDisks(toBeUpdatedDisks);
            } else {
                // Example: stored [A, B] plus new [C] saves [C, A, B] when isReplace is false, and
                // [C] alone when it is true.
                if (CollectionUtils.isNotEmpty(config.getSyncVmFlrDisks())) {
                    toBeUpdatedDisks.addAll(config.getSyncVmFlrDisks());
                }
                config.setSyncVmFlrDisks(toBeUpdatedDisks);
            }
            // The config is saved whether it was found or newly built.
            this.persistence.updateConfig(config);
        }
    }

    /**
     * Returns a new map keyed by display path; it is empty for a blank id or an id with no stored
     * config. Records sharing a path leave only the later one in the map.
     */
    @Override
    public Map<String, VirtualDisk> getSyncVmFlrConfig(String vmInstanceUuid) {
        Map<String, VirtualDisk> disks = new HashMap<String, VirtualDisk>();
        if (StringUtils.isNotBlank(vmInstanceUuid)) {
            PersistedVmConfig config = this.persistence.getConfig(vmInstanceUuid);
            if (config != null) {
                List<PersistedSyncVmFlrDisk> flrDisks = config.getSyncVmFlrDisks();
                // Assertions run only when the JVM enables them; with them off, a null list throws
                // NullPointerException in the loop below.
                assert flrDisks != null : "flrDisks is null.";
                for (PersistedSyncVmFlrDisk flrDisk : flrDisks) {
                    VirtualDisk vd = new FileLevelRestoreDisk(flrDisk);
                    assert StringUtils.isNotBlank(vd.getKey()) : "vd.getKey() is invalid.";
                    disks.put(vd.displayPath(), vd); // map key is disk path.

                    // Replaces the SyncVmConfig set by the FileLevelRestoreDisk constructor with a
                    // new one holding the same flag, minutes and attach timestamp; filling it
                    // after attaching works because the disk keeps the same object.
                    SyncVmConfig syncVmConfig = new SyncVmConfig();
                    vd.setSyncVmConfig(syncVmConfig);
                    syncVmConfig.setDiskAutoDetach(flrDisk.isDiskAutoDetach());
                    syncVmConfig.setDiskAutoDetachInMinutes(flrDisk.getDiskAutoDetachInMinutes());
                    syncVmConfig.setDiskWhenAdded(flrDisk.getDiskAttachTimestamp());
                }
            }
        }

        return disks;
    }

    /**
     * Ignores every event type except HA_BECOME_PRIMARY. Any Throwable from the restart is logged
     * as a start failure and not rethrown to the event service.
     */
    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        if (type == EventType.HA_BECOME_PRIMARY) {
            try {
                Log.log(Log.Message.SERVICE_STARTING,
                        new Object[]{"Got HA_BECOME_PRIMARY event, restarting VmConfigManager"});
                // Stop runs before start; stop only logs, and start resets the persistence.
                onServerStop();
                onServerStart();
                Log.log(Log.Message.SERVICE_STARTED, new Object[]{"Successfully started: VmConfigManager"});
            } catch (Throwable t) {
                Log.log(Log.Message.SERVICE_START_FAILED, new Object[]{"VmConfigManager",
                        "Failed to start service when application becomes primary: " + Log.backtrace(t)});
            }
        }
    }

    /**
     * Runs from the constructor and on each HA_BECOME_PRIMARY event; an exception from reset
     * propagates to those callers, both of which log it.
     */
    @Override
    public void onServerStart() throws Exception {
        logger.info("onServerStart() called");
        this.persistence.reset();
    }

    @Override
    public void onServerStop() throws Exception {
        logger.info("onServerStop() called");
    }

    /**
     * VirtualDisk rebuilt from a PersistedSyncVmFlrDisk, holding label, path, VM instance uuid,
     * disk uuid and a SyncVmConfig. File, extent, performance, VM and support-mode accessors
     * return null, setters other than setSyncVmConfig do nothing, and synthetic and isDiskDrive
     * report true.
     */
    public static class FileLevelRestoreDisk implements VirtualDisk, Comparable<VirtualDisk> {
        String label;
        String path;
        String vmInstanceUuid;
        String diskUuid;
        SyncVmConfig syncVmConfig;
        Datastore datastore = null;

        public FileLevelRestoreDisk(PersistedSyncVmFlrDisk disk) {
            this.label = disk.getLabel();
            this.path = disk.getPath();
            this.vmInstanceUuid = disk.getVmInstanceUuid();
            this.diskUuid = disk.getDiskUuid();

            this.syncVmConfig = new SyncVmConfig();
            this.syncVmConfig.setDiskAutoDetach(disk.isDiskAutoDetach());
            this.syncVmConfig.setDiskAutoDetachInMinutes(disk.getDiskAutoDetachInMinutes());
            this.syncVmConfig.setDiskWhenAdded(disk.getDiskAttachTimestamp());
        }

        /**
         * Keeps the given SyncVmConfig object as passed, including null.
         */
        public FileLevelRestoreDisk(String label, String path, String vmInstanceUuid, String diskUuid,
                SyncVmConfig syncVmConfig) {
            this.label = label;
            this.path = path;
            this.vmInstanceUuid = vmInstanceUuid;
            this.diskUuid = diskUuid;
            this.syncVmConfig = syncVmConfig;
        }

        @Override
        public void setLastUpated(long timestampInMs) {
            // not implemented in this class.
        }

        @Override
        public long getLastUpdated() {
            return 0;
        }

        @Override
        public String uuid() {
            return this.diskUuid;
        }

        /**
         * Combines the VM instance uuid and disk uuid through VirtualMachineUtil; the reading
         * methods assert this key is not blank.
         */
        @Override
        public String getKey() {
            return VirtualMachineUtil.virtualDiskKey(this.vmInstanceUuid, this.diskUuid);
        }

        @Override
        public VirtualMachine virtualMachine() {
            return null;
        }

        @Override
        public String label() {
            return this.label;
        }

        @Override
        public String displayPath() {
            return this.path;
        }

        @Override
        public SupportMode supportMode() {
            return null;
        }

        @Override
        public String typeDescription() {
            return null;
        }

        @Override
        public Collection<VirtualMachineFile> files() {
            return null;
        }

        @Override
        public Collection<VirtualMachineFile> dataFiles() {
            return null;
        }

        @Override
        public Collection<VirtualMachineFile> configFiles() {
            return null;
        }

        @Override
        public Collection<VirtualMachineFile> baseExtents() {
            return null;
        }

        @Override
        public VirtualDisk baseDisk() {
            return null;
        }

        @Override
        public Datastore getDatastore() {
            return datastore;
        }

        @Override
        public boolean synthetic() {
            return true;
        }

        @Override
        public DiskStats diskPerformance() {
            return null;
        }

        @Override
        public DiskStats currentDiskPerformance() {
            return null;
        }

        // Serializes this disk as JSON.
        @Override
        public String toString() {
            return (new Gson()).toJson(this);
        }

        /**
         * Uses label and path only, matching equals, so two disks with the same label and path but
         * different uuids or settings are equal and hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.label == null) ? 0 : this.label.hashCode());
            result = prime * result + ((this.path == null) ? 0 : this.path.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            FileLevelRestoreDisk other = (FileLevelRestoreDisk) obj;
            if (this.label == null) {
                if (other.label != null) {
                    return false;
                }
            } else if (!this.label.equals(other.label)) {
                return false;
            }
            if (this.path == null) {
                if (other.path != null) {
                    return false;
                }
            } else if (!this.path.equals(other.path)) {
                return false;
            }
            return true;
        }

        /**
         * Orders by label alone, and a null argument sorts before this disk. A null label on this
         * disk, or a null label on o, throws NullPointerException; two disks with the same label
         * and different paths compare as 0 while equals returns false.
         */
        @Override
        public int compareTo(VirtualDisk o) {
            if (o == null) {
                return 1;
            }
            return this.label().compareTo(o.label());
        }

        @Override
        public boolean isDiskDrive() {
            return true;
        }

        @Override
        public SyncVmConfig getSyncVmConfig() {
            return this.syncVmConfig;
        }

        @Override
        public void setSyncVmConfig(SyncVmConfig config) {
            this.syncVmConfig = config;
        }

        @Override
        public String displayName() {
            return label();
        }

        @Override
        public boolean isOwnerOfBaseExtents() {
            return false;
        }

        @Override
        public void setOwnerOfBaseExtents(boolean ownerOfBaseExtents) {
            // not implemented in this class.
        }

        /**
         * Always NONE; setSharedDiskMode ignores its argument.
         */
        @Override
        public SharedDiskMode getSharedDiskMode() {
            return SharedDiskMode.NONE;
        }

        @Override
        public void setSharedDiskMode(SharedDiskMode mode) {
            // not implemented in this class.
        }
    }

    /**
     * Clears the singleton under the getInstance() lock. The next getInstance() builds a fresh manager
     * that subscribes again and resets persistence.
     */
    public void resetInstance() throws Exception {
        onServerStop();
        synchronized (RbacManagerImpl.class) {
            instance = null;
        }
    }

    /**
     * Returns one entry per stored config, keyed by its id, each list in stored order; unlike
     * getSyncVmFlrConfig, disks sharing a path are all kept. With no configs stored the map is
     * empty.
     */
    @Override
    public Map<String, List<VirtualDisk>> getAllSyncVmFlrConfigs() {
        Map<String, List<VirtualDisk>> map = new HashMap<String, List<VirtualDisk>>();
        List<PersistedVmConfig> configs = this.persistence.getAllConfigs();
        for (PersistedVmConfig config : configs) {
            map.put(config.getId(), convertToSyncVmFlrDisks(config));
        }
        return map;
    }

    /**
     * Builds FileLevelRestoreDisks the same way getSyncVmFlrConfig does, including the replaced
     * SyncVmConfig, but into a list; the config's disk list must not be null or the loop throws
     * NullPointerException.
     */
    private List<VirtualDisk> convertToSyncVmFlrDisks(PersistedVmConfig config) {
        List<VirtualDisk> disks = new ArrayList<VirtualDisk>();
        for (PersistedSyncVmFlrDisk flrDisk : config.getSyncVmFlrDisks()) {
            VirtualDisk vd = new FileLevelRestoreDisk(flrDisk);
            assert StringUtils.isNotBlank(vd.getKey()) : "vd.getKey() is invalid.";
            disks.add(vd);

            SyncVmConfig syncVmConfig = new SyncVmConfig();
            vd.setSyncVmConfig(syncVmConfig);
            syncVmConfig.setDiskAutoDetach(flrDisk.isDiskAutoDetach());
            syncVmConfig.setDiskAutoDetachInMinutes(flrDisk.getDiskAutoDetachInMinutes());
            syncVmConfig.setDiskWhenAdded(flrDisk.getDiskAttachTimestamp());
        }

        return disks;
    }

}
