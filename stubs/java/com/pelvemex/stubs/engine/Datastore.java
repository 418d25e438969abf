package com.pelvemex.stubs.engine;

import com.pelvemex.ipc.generated.EvictionGroupHistogram;
import com.pelvemex.ipc.generated.FilesystemSpaceConfiguration;
import com.pelvemex.ipc.generated.FilesystemSpaceErrorCode;
import com.pelvemex.ipc.generated.FilesystemSpaceErrorInfo;
import com.pelvemex.ipc.generated.FilesystemSpaceThresholdId;
import com.pelvemex.ipc.generated.FilesystemSpaceThresholdInfo;
import com.pelvemex.ipc.generated.HistogramResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.ipc.generated.SystemPerfStats;
import com.pelvemex.ipc.generated.VdInfo;
import com.pelvemex.ipc.generated.VdPerfStats;
import com.pelvemex.ipc.generated.VirtualDisk;
import com.pelvemex.ipc.generated.VirtualDiskUpdate;
import com.pelvemex.ipc.generated.VirtualMachineFile;
import com.pelvemex.ipc.generated.VirtualMachineUpdate;
import com.pelvemex.ipc.generated.VmInfo;
import com.pelvemex.ipc.generated.VmPerfStats;
import com.pelvemex.ipc.generated.VmVdPerfStats;
import com.pelvemex.ipc.generated.WorkingSetErrorCode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the storage engine's datastore-wide services: the file system's identity
 * (SuperBlockSvc), its capacity and settings (SystemConfiguration, Eviction), the VMs that the
 * management server registers (VirtualMachineManagement) and the statistics (Performance,
 * WorkingSet), which are computed from the files held and the calls served.
 */
class Datastore {
    final Files fs;
    final Snapshots snapshots;
    final String uuid;
    final Performance performance = new Performance();
    final Vms vms = new Vms();
    final Config config = new Config();
    final Eviction eviction = new Eviction();
    final WorkingSets workingSet = new WorkingSets();

    Datastore(Files fs, Snapshots snapshots) {
        this.fs = fs;
        this.snapshots = snapshots;
        String id;
        try {
            id = new String(java.nio.file.Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            id = UUID.randomUUID().toString();
        }
        uuid = System.getProperty("stub.filesystem.uuid", UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString());
        snapshots.filesystemUUID = uuid;
    }

    public String getFilesystemUUID() {
        return uuid;
    }

    /** Data is held in the stand-in's memory: its flash. */
    static long flashBytes() {
        return Runtime.getRuntime().maxMemory();
    }

    /** Capacity: the stand-in's setting, else the size of the disk that it runs from. */
    static long diskBytes() {
        return Long.getLong("stub.capacity.bytes", new File(System.getProperty("java.io.tmpdir")).getTotalSpace());
    }

    /** Space and I/O of a set of files, the I/O counted since the last sample of the same key. */
    class Sampler {
        final Map<String, long[]> last = new HashMap<>();

        synchronized VmVdPerfStats sample(String key, List<String> paths) {
            VmVdPerfStats s = new VmVdPerfStats();
            long[] io = new long[4];
            for (String p : paths) {
                Files.Node n = fs.lookup(p);
                if (n != null) {
                    s.logicalSpaceUsedLive += n.data.length;
                    s.physicalSpaceUsedLive += n.data.length;
                    s.flashBytes += n.data.length;
                    s.numThickProvisionedFiles += n.thick ? 1 : 0;
                    for (int i = 0; i < 4; i++) {
                        io[i] += n.io[i];
                    }
                }
            }
            long now = System.currentTimeMillis();
            long[] before = last.getOrDefault(key, new long[] {0, 0, 0, 0, EngineStub.STARTED_MS});
            last.put(key, new long[] {io[0], io[1], io[2], io[3], now});
            double secs = Math.max(1, now - before[4]) / 1000.0;
            s.intervalLengthMs = now - before[4];
            s.operationsReadOps = Math.max(0, io[0] - before[0]);
            s.operationsWriteOps = Math.max(0, io[1] - before[1]);
            s.operationsReadIops = (int) (s.operationsReadOps / secs);
            s.operationsWriteIops = (int) (s.operationsWriteOps / secs);
            s.throughputReadBps = (long) (Math.max(0, io[2] - before[2]) / secs);
            s.throughputWriteBps = (long) (Math.max(0, io[3] - before[3]) / secs);
            s.compressionFactor = 1.0;
            s.cloneDedupFactor = 1.0;
            s.dedupFactor = 1.0;
            s.logicalUniqueSpaceUsed = s.logicalSpaceUsedLive;
            return s;
        }
    }

    class Performance {
        final Sampler sampler = new Sampler();

        public SystemPerfStats getSystemPerfStats() {
            SystemPerfStats s = new SystemPerfStats();
            // in microseconds
            s.timestamp = System.currentTimeMillis() * 1000;
            s.counter_base_timestamp = EngineStub.STARTED_MS * 1000;
            s.rpcReadOps = EngineStub.calls("FileOperations.read") + EngineStub.calls("FileOperations.readFileFromSnapshot");
            s.rpcWriteOps = EngineStub.calls("FileOperations.write") + EngineStub.calls("FileOperations.truncate");
            s.rpcReadNfsNs = EngineStub.callNs("FileOperations.read") + EngineStub.callNs("FileOperations.readFileFromSnapshot");
            s.rpcWriteNfsNs = EngineStub.callNs("FileOperations.write") + EngineStub.callNs("FileOperations.truncate");
            s.rpcReadBytes = fs.readBytes.get();
            s.rpcWriteBytes = fs.writtenBytes.get();
            s.totalLiveLogicalSpaceUsed = fs.sizeUnder("/");
            s.totalLivePhysicalSpaceUsed = s.totalLiveLogicalSpaceUsed;
            s.totalLogicalMappedSpaceUsed = s.totalLiveLogicalSpaceUsed;
            s.totalLogicalUniqueSpaceUsed = s.totalLiveLogicalSpaceUsed;
            s.totalSnapshotLogicalSpaceUsed = snapshots.logicalBytes();
            s.totalSnapshotPhysicalSpaceUsed = s.totalSnapshotLogicalSpaceUsed;
            s.totalLogicalMappedSpaceUsedWithFullSnapshots = s.totalLogicalMappedSpaceUsed + s.totalSnapshotLogicalSpaceUsed;
            s.bytes_in_flash = s.totalLiveLogicalSpaceUsed + s.totalSnapshotLogicalSpaceUsed;
            s.cloneDedupFactor = 1.0;
            s.compressionFactor = 1.0;
            s.dedupFactor = 1.0;
            s.snapshotSavingsFactor = 1.0;
            return s;
        }

        /**
         * For each vdisk, its bytes that lie in the coldest percentile (0..1) of all bytes held,
         * files ranked by the reads and writes they served.
         */
        public List<Long> bytesInBottomNthPercentile(List<VirtualDisk> vdIds, double percentile) {
            List<Map.Entry<String, Files.Node>> held = new ArrayList<>();
            long total = 0;
            synchronized (fs) {
                for (Map.Entry<String, Files.Node> e : fs.nodes.entrySet()) {
                    if (!e.getValue().dir) {
                        held.add(e);
                        total += e.getValue().data.length;
                    }
                }
            }
            held.sort((a, b) -> Long.compare(a.getValue().io[0] + a.getValue().io[1], b.getValue().io[0] + b.getValue().io[1]));
            Map<String, Long> cold = new HashMap<>();
            long left = (long) (total * percentile);
            for (Map.Entry<String, Files.Node> e : held) {
                long n = Math.min(left, e.getValue().data.length);
                cold.put(e.getKey(), n);
                left -= n;
            }
            List<Long> out = new ArrayList<>();
            for (VirtualDisk vd : vdIds) {
                long bytes = 0;
                VirtualMachineUpdate vm = vms.get(vd.vm_id);
                for (VirtualDiskUpdate d : vm == null || vm.disks == null ? new ArrayList<VirtualDiskUpdate>() : vm.disks) {
                    if (java.util.Objects.equals(d.id, vd.vdisk_id)) {
                        for (String p : paths(d.files)) {
                            bytes += cold.getOrDefault(p, 0L);
                        }
                    }
                }
                out.add(bytes);
            }
            return out;
        }

        public double getFlashBytesPerLogicalByte() {
            return fs.sizeUnder("/") > 0 ? 1.0 : 0.0;
        }

        public long getProvisionedSize() {
            return fs.sizeUnder("/");
        }

        public long getFileId(String path) throws PelvemexThriftException {
            Files.Node n = fs.lookup(path);
            if (n == null) {
                throw new PelvemexThriftException("no such file: " + path);
            }
            return n.id;
        }

        public List<VmPerfStats> vmPerfStats(List<String> vmPelvemexUUIDs, boolean realtimeStats, long endWallTime) {
            List<VmPerfStats> out = new ArrayList<>();
            for (String id : vmPelvemexUUIDs) {
                VirtualMachineUpdate vm = vms.get(id);
                if (vm == null) {
                    continue;
                }
                VmPerfStats p = new VmPerfStats();
                p.vmPelvemexId = id;
                p.sample_ts = System.currentTimeMillis();
                p.disks = new ArrayList<>();
                for (VirtualDiskUpdate d : vm.disks == null ? new ArrayList<VirtualDiskUpdate>() : vm.disks) {
                    p.disks.add(new VdPerfStats(d.id, sampler.sample(realtimeStats + id + "/" + d.id, paths(d.files))));
                }
                p.total = sampler.sample(realtimeStats + id, vms.paths(vm));
                out.add(p);
            }
            return out;
        }

        /** Files that belong to no VM. */
        public VmVdPerfStats strayFileStats(boolean realtimeStats, long endWallTime) {
            return sampler.sample(realtimeStats + "stray", strayPaths());
        }
    }

    /** The files that belong to no VM. */
    List<String> strayPaths() {
        Set<String> owned = new HashSet<>();
        for (VirtualMachineUpdate vm : vms.allVirtualMachines()) {
            owned.addAll(vms.paths(vm));
        }
        List<String> stray = new ArrayList<>();
        synchronized (fs) {
            for (Map.Entry<String, Files.Node> e : fs.nodes.entrySet()) {
                if (!e.getValue().dir && !owned.contains(e.getKey())) {
                    stray.add(e.getKey());
                }
            }
        }
        return stray;
    }

    /** The paths of a VM's files, each named by its path or else by its file id. */
    List<String> paths(List<VirtualMachineFile> files) {
        List<String> out = new ArrayList<>();
        for (VirtualMachineFile f : files == null ? new ArrayList<VirtualMachineFile>() : files) {
            String p = f.filePath == null || f.filePath.isEmpty() ? fs.pathOf(f.fileId) : Files.norm(f.filePath);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    class Vms {
        final Map<String, VirtualMachineUpdate> byId = new LinkedHashMap<>();
        final Set<String> updated = new HashSet<>();

        synchronized VirtualMachineUpdate get(String id) {
            return byId.get(id);
        }

        List<String> paths(VirtualMachineUpdate vm) {
            List<String> out = Datastore.this.paths(vm.vmOnlyFiles);
            for (VirtualDiskUpdate d : vm.disks == null ? new ArrayList<VirtualDiskUpdate>() : vm.disks) {
                out.addAll(Datastore.this.paths(d.files));
            }
            return out;
        }

        public synchronized void updateVirtualMachines(List<VirtualMachineUpdate> updates) {
            for (VirtualMachineUpdate u : updates) {
                byId.put(u.pelvemexId, u);
                updated.add(u.pelvemexId);
            }
        }

        public synchronized List<VirtualMachineUpdate> allVirtualMachines() {
            return new ArrayList<>(byId.values());
        }

        /** The VMs not updated since the last call: the stale ones. */
        public synchronized List<String> allVmsUpdated() {
            List<String> stale = new ArrayList<>(byId.keySet());
            stale.removeAll(updated);
            updated.clear();
            return stale;
        }

        public synchronized void deleteVm(String pelvemexId) throws PelvemexThriftException {
            if (byId.remove(pelvemexId) == null) {
                throw new PelvemexThriftException("no such VM: " + pelvemexId);
            }
        }

        public synchronized List<VmInfo> vmInfo(List<String> vmPelvemexIds) {
            List<VmInfo> out = new ArrayList<>();
            for (String id : vmPelvemexIds) {
                VmInfo info = new VmInfo();
                info.vmPelvemexId = id;
                info.disks = new ArrayList<>();
                VirtualMachineUpdate vm = byId.get(id);
                for (VirtualDiskUpdate d : vm == null || vm.disks == null ? new ArrayList<VirtualDiskUpdate>() : vm.disks) {
                    VdInfo vd = new VdInfo();
                    vd.diskId = d.id;
                    info.disks.add(vd);
                }
                out.add(info);
            }
            return out;
        }
    }

    class Config {
        boolean vaaiThickSupportDisabled;
        /** Used-space thresholds set in place of the device's defaults. */
        final Map<FilesystemSpaceThresholdId, Integer> customThresholds = new EnumMap<>(FilesystemSpaceThresholdId.class);
        /** The value that each tuning variable had before it was first set ("" for none). */
        final Map<String, String> tuningDefaults = new TreeMap<>();

        public long getUsableDiskSize() {
            return diskBytes();
        }

        public long getUsableFlashSize() {
            return flashBytes();
        }

        /** One store, the stand-in's memory. */
        public short getNumberOfFlashDrives() {
            return 1;
        }

        public boolean filesystemSupportsInlineCompression() {
            return false;
        }

        public long getSystemSupportedNormalizedIops() {
            return Long.getLong("stub.normalizedIops", 100000);
        }

        public synchronized void setFilesystemSpaceVaaiThickSupportDisabled(boolean disable) {
            vaaiThickSupportDisabled = disable;
        }

        public synchronized FilesystemSpaceConfiguration getFilesystemSpaceConfiguration() {
            FilesystemSpaceConfiguration c = new FilesystemSpaceConfiguration();
            c.vaaiThickSupportDisabled = vaaiThickSupportDisabled;
            c.usedSpacePercentThresholdDisableSnapshots = threshold(FilesystemSpaceThresholdId.SPACE_THRESHOLD_DISABLE_SNAPSHOTS);
            c.usedSpacePercentThresholdDisableReplication = threshold(FilesystemSpaceThresholdId.SPACE_THRESHOLD_DISABLE_REPLICATION);
            return c;
        }

        /** The device's default used-space threshold. */
        private int defaultThreshold(FilesystemSpaceThresholdId id) {
            return id == FilesystemSpaceThresholdId.SPACE_THRESHOLD_DISABLE_SNAPSHOTS
                    ? Integer.getInteger("stub.space.threshold.snapshots", 95)
                    : Integer.getInteger("stub.space.threshold.replication", 90);
        }

        private FilesystemSpaceThresholdInfo threshold(FilesystemSpaceThresholdId id) {
            Integer custom = customThresholds.get(id);
            int value = defaultThreshold(id);
            return new FilesystemSpaceThresholdInfo(custom == null ? value : custom, custom != null, value);
        }

        /** Percent of the disk that the files and snapshots held take. */
        private long usedPercent() {
            return (fs.sizeUnder("/") + snapshots.logicalBytes()) * 100 / Math.max(1, diskBytes());
        }

        /** A threshold at or below the space already used is refused unless forced. */
        public synchronized FilesystemSpaceErrorCode setCustomUsedSpacePercentThreshold(FilesystemSpaceThresholdId id,
                int usedSpacePercentThreshold, boolean force) {
            if (id == null || usedSpacePercentThreshold < 1 || usedSpacePercentThreshold > 100) {
                return FilesystemSpaceErrorCode.spaceErrInvalidArgument;
            }
            if (usedSpacePercentThreshold <= usedPercent() && !force) {
                return FilesystemSpaceErrorCode.spaceErrUsedSpaceNearOrExceedsThreshold;
            }
            customThresholds.put(id, usedSpacePercentThreshold);
            return FilesystemSpaceErrorCode.spaceErrNoError;
        }

        /** The default comes back; it too is refused at or below the space already used unless forced. */
        public synchronized FilesystemSpaceErrorCode deleteCustomUsedSpacePercentThreshold(FilesystemSpaceThresholdId id,
                boolean force) {
            if (id == null) {
                return FilesystemSpaceErrorCode.spaceErrInvalidArgument;
            }
            if (defaultThreshold(id) <= usedPercent() && !force) {
                return FilesystemSpaceErrorCode.spaceErrUsedSpaceNearOrExceedsThreshold;
            }
            customThresholds.remove(id);
            return FilesystemSpaceErrorCode.spaceErrNoError;
        }

        /** The program falls back to its own wording for each space error. */
        public List<FilesystemSpaceErrorInfo> getFilesystemSpaceErrorInfo() {
            return new ArrayList<>();
        }

        /** Tuning variables are the stand-in's own settings, its "stub." system properties. */
        private String tuningName(String name) throws PelvemexThriftException {
            if (name == null || !name.startsWith("stub.")) {
                throw new PelvemexThriftException("no tuning variable " + name);
            }
            return name;
        }

        private synchronized void tune(String name, Object value) throws PelvemexThriftException {
            tuningDefaults.putIfAbsent(tuningName(name), System.getProperty(name, ""));
            System.setProperty(name, String.valueOf(value));
        }

        public String getTuningVariable(String tuningVariableName) throws PelvemexThriftException {
            String value = System.getProperty(tuningName(tuningVariableName));
            if (value == null) {
                throw new PelvemexThriftException("tuning variable " + tuningVariableName + " is not set");
            }
            return value;
        }

        public synchronized String getDefaultValueOfTuningVariable(String tuningVariableName) throws PelvemexThriftException {
            String value = tuningDefaults.get(tuningName(tuningVariableName));
            return value != null ? value : getTuningVariable(tuningVariableName);
        }

        public synchronized void resetTuningVariableToDefaultValue(String tuningVariableName) throws PelvemexThriftException {
            String value = tuningDefaults.remove(tuningName(tuningVariableName));
            if (value != null && value.isEmpty()) {
                System.clearProperty(tuningVariableName);
            } else if (value != null) {
                System.setProperty(tuningVariableName, value);
            }
        }

        public void setStringTuningVariable(String tuningVariableName, String tuningVariableValue) throws PelvemexThriftException {
            tune(tuningVariableName, tuningVariableValue);
        }

        public void setIntegerTuningVariable(String tuningVariableName, long tuningVariableValue) throws PelvemexThriftException {
            tune(tuningVariableName, tuningVariableValue);
        }

        public void setBooleanTuningVariable(String tuningVariableName, boolean tuningVariableValue) throws PelvemexThriftException {
            tune(tuningVariableName, tuningVariableValue);
        }

        public void setFloatTuningVariable(String tuningVariableName, double tuningVariableValue) throws PelvemexThriftException {
            tune(tuningVariableName, tuningVariableValue);
        }
    }

    class Eviction {
        public long desiredBytesInSystem() {
            return flashBytes();
        }
    }

    /**
     * Eviction histograms of the files held: a file's 4 KiB blocks count in the bucket of its reads
     * and writes (the last of the 128 buckets from 127 on), all of them in flash (memory). A VM's
     * eviction group holds its files, the default group the files of no VM.
     */
    class WorkingSets {
        private EvictionGroupHistogram histogram(List<String> paths) {
            EvictionGroupHistogram h = new EvictionGroupHistogram(new ArrayList<>(Collections.nCopies(128, 0L)), 0, 0, 0);
            for (String p : paths) {
                Files.Node n = fs.lookup(p);
                if (n != null && !n.dir) {
                    long blocks = (n.data.length + 4095) / 4096;
                    int bucket = (int) Math.min(127, n.io[0] + n.io[1]);
                    h.blockHistogram.set(bucket, h.blockHistogram.get(bucket) + blocks);
                    h.liveLogicalBlocksTotal += blocks;
                    h.bytesCountedAgainstGroup += n.data.length;
                }
            }
            h.liveLogicalBlocksInFlash = h.liveLogicalBlocksTotal;
            return h;
        }

        public List<HistogramResult> getEvictionHistogramForVMs(List<String> vmPelvemexIds) {
            List<HistogramResult> out = new ArrayList<>();
            for (String id : vmPelvemexIds) {
                VirtualMachineUpdate vm = vms.get(id);
                out.add(vm == null ? new HistogramResult(id, WorkingSetErrorCode.VM_NOT_FOUND, new ArrayList<>())
                        : new HistogramResult(id, WorkingSetErrorCode.NO_ERROR, new ArrayList<>(Collections.singletonList(histogram(vms.paths(vm))))));
            }
            return out;
        }

        public EvictionGroupHistogram getDefaultEvictionGroupHistogram() {
            return histogram(strayPaths());
        }
    }
}
