/*
 * Models one Hyper-V virtual machine built from WMI results: identity, host, power state, config
 * paths, disks, statistics and snapshots. A disk is reached in two steps, from a path-derived guid
 * to a WMI id and from that id to the VMDisk; ResultsProcessor.appendDiskToVM fills both maps.
 * State-file helpers turn a base path plus fixed extensions into local paths and note whether any
 * is a recovery checkpoint. toString serializes the object with Gson, which skips transient
 * fields, so statistics, snapshots and the guid map are left out.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

import com.google.gson.Gson;
import com.pelvemex.vm.SharedDiskMode;
import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.openwsman.EndPointReference;

public class VM {
    public String name;
    public String uuid;
    public String hostName;
    public Status powerState = new Status();
    public String typeDescription;
    public transient int filesOnVMStore = 0;
    public Integer memoryProvisionedMB;
    public Integer numCpu;
    public transient boolean gotStatsBefore = false;
    /**
     * appendDiskToVM appends one entry per attached disk, so the list can hold repeats.
     */
    private List<SharedDiskMode> diskModes = new ArrayList<SharedDiskMode>();
    private String biosUuid;

    public List<SharedDiskMode> getDiskModes() {
        return diskModes;
    }

    public void setDiskModes(List<SharedDiskMode> diskModes) {
        this.diskModes = diskModes;
    }

    // This map gives a mapping from the path-derived uuid of each disk
    // to the WMI id of each disk.
    public transient Map<String, String> hypervGuidsToHypervWmiIds = new ConcurrentHashMap<String, String>();

    // This map makes the disks for each vm accessible by provider-specific WMI ids
    private Map<String, VMDisk> hypervWmiIdsToDisks = new ConcurrentHashMap<String, VMDisk>();

    public String configFile;
    /**
     * Defaults to 2; only the value 3 changes what getSupportMode returns.
     */
    public long operationalStatus = 2;
    public String snapshotParentUUID;
    public transient Map<String, VM> snapshots = new ConcurrentHashMap<String, VM>();
    public String configFileHostPath;

    public String VmName;
    public Set<String> localStatePaths = new HashSet<String>();
    public List<String> localSnapshotConfigPaths = new ArrayList<String>();
    private transient boolean hasVssData = false;
    private transient boolean hasRecoveryCheckpoint = false;

    public transient Map<String, Statistic> stats = new ConcurrentHashMap<String, Statistic>();

    // Returns the VMDisk object for a particular disk ID
    // Uses the provider-specific map that gives the mapping
    public VMDisk getDiskByHypervGuid(String hypervGuid) {
        // As initialized, this map is a ConcurrentHashMap, whose get throws on a null key, so
        // callers must pass a non-null guid.
        String hypervWmiIds = hypervGuidsToHypervWmiIds.get(hypervGuid);
        if (hypervWmiIds == null) {
            // There is no disk with this ID attached to this VM
            return null;
        }
        return hypervWmiIdsToDisks.get(hypervWmiIds);
    }

    public Map<String, VMDisk> getDisksByHypervWmiIds() {
        return hypervWmiIdsToDisks;
    }

    /**
     * Fills only the WMI-id map, not hypervGuidsToHypervWmiIds, so getDiskByHypervGuid cannot find
     * a disk added only here.
     */
    public void addDisk(String uuid, VMDisk disk) {
        hypervWmiIdsToDisks.put(uuid, disk);
    }

    /**
     * Keeps the host path as given and stores its local form in configFile; isMalformed checks
     * only the host path.
     */
    public void setConfigFile(String configFile) {
        this.configFileHostPath = configFile;
        this.configFile = WMIWrapper.getLocalPath(configFile);

    }

    public String getId() {
        return uuid;
    }

    /**
     * Addresses the Msvm_ComputerSystem instance whose name selector is this VM's uuid; null when
     * no uuid is set.
     */
    public EndPointReference toEpr() {
        if (uuid == null) {
            return null;
        }
        EndPointReference epr = new EndPointReference(WMIWrapper.namespace + "/Msvm_ComputerSystem", "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
        epr.add_selector("name", uuid);
        epr.add_selector("creationclassname", "Msvm_ComputerSystem");
        return epr;
    }

    public Host getHost() {
        Host ret = null;
        if (hostName != null) {
            ret = new Host(hostName, hostName);
        }
        return ret;
    }

    public String getDescription() {
        return "";

    }

    public Status getStatus() {
        return powerState;
    }

    public String getName() {
        return name;
    }

    public Map<String, Statistic> getStatistics() {
        return stats;
    }

    public Map<String, VM> getSnapshots() {
        return snapshots;
    }

    public SupportMode getSupportMode() {
        if (operationalStatus != 3) {
            return SupportMode.SUPPORT_MODE_YES;
        } else {
            return SupportMode.SUPPORT_MODE_MISSING_DISKS;
        }
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public boolean hasVirtualSystemSettingData() {
        return hasVssData;
    }

    public void setHasVirtualSystemSettingData() {
        hasVssData = true;
    }

    /**
     * True unless setting data was recorded, a name is set and a host config path is set.
     */
    public boolean isMalformed() {
        if (!hasVirtualSystemSettingData() || (getName() == null) || (configFileHostPath == null)) {
            return true;
        }
        return false;
    }

    /**
     * appendDiskToVM passes a disk's display path, so "a.vhdx" yields "a.vhdx.mrt" and
     * "a.vhdx.rct" before local conversion.
     */
    protected void addRecoveryFile(String directoryPath) {
        addStateFile(directoryPath, ".mrt");
        addStateFile(directoryPath, ".rct");
    }

    protected void addStateFile(String directoryPath) {
        addStateFile(directoryPath, ".bin");
        addStateFile(directoryPath, ".vsv");
        addStateFile(directoryPath, ".vmrs");
        addStateFile(directoryPath, ".vmgs");
    }

    /**
     * @return true if a recovery checkpoint file was found among the added state files.
     */
    protected boolean hasRecoveryCheckpoint() {
        return hasRecoveryCheckpoint;
    }

    /**
     * Blank inputs or a blank local form add nothing. The checkpoint flag only ever turns on, and
     * localStatePaths is a set, so a repeated path is stored once.
     */
    private void addStateFile(String path, String extension) {
        if (StringUtils.isBlank(path) || StringUtils.isBlank(extension)) {
            return;
        }
        String statePath = WMIWrapper.getLocalPath(path + extension);
        if (StringUtils.isNotBlank(statePath)) {
            if (HyperVVirtualMachineFile.isRecoveryCheckpointFile(statePath)) {
                hasRecoveryCheckpoint = true;
            }
            localStatePaths.add(statePath);
        }
    }

    public String getBiosUuid() {
        return biosUuid;
    }

    public void setBiosUuid(String biosUuid) {
        this.biosUuid = biosUuid;
    }
}
