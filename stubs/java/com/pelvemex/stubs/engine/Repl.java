/*
 * Keeps links, their throttles and replication configurations in tree maps keyed by ids drawn from
 * one counter, and almost every public method is synchronized on the instance, so these maps
 * change under one lock. Creating a configuration sends nothing: delivery happens lazily, only
 * when listReplConfigs, getReplState or getReplStatusOnly calls deliver before answering, and
 * deliver locks ds.snapshots while already holding this object's lock. Whether a link points back
 * here is judged by the system property stub.engine.port (9090 when unset), and reachability by a
 * TCP connect with a 300 ms timeout. The incoming map ties each source configuration to the
 * configuration its replicas land in. reverseReplication removes that tie, so a later delivery for
 * the old source creates a new incoming configuration.
 */
package com.pelvemex.stubs.engine;

import com.pelvemex.ipc.generated.DRFailoverState;
import com.pelvemex.ipc.generated.ReplBasicStats;
import com.pelvemex.ipc.generated.ReplCreateDestinationInfo;
import com.pelvemex.ipc.generated.ReplCreateSourceConfigInfo;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplErrorFullInfo;
import com.pelvemex.ipc.generated.ReplGetDestinationInfo;
import com.pelvemex.ipc.generated.ReplGetGlobalConfigInfo;
import com.pelvemex.ipc.generated.ReplGetStateInfo;
import com.pelvemex.ipc.generated.ReplGetStatsInfo;
import com.pelvemex.ipc.generated.ReplGetStatusOnly;
import com.pelvemex.ipc.generated.ReplListDestinationsInfo;
import com.pelvemex.ipc.generated.ReplListVmConfigsInfo;
import com.pelvemex.ipc.generated.ReplStatusInfo;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotGlobalId;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the storage engine's Replication service: the replication links (destinations)
 * and per-VM replication configurations that the management server sets up, and the global
 * settings. A link is reported connected when its destination's port accepts a connection. A link
 * that points back at this engine (this machine, the port served here) makes it the receiving end
 * too: each snapshot taken of a VM after its configuration is delivered as a replica, held under
 * an incoming configuration that carries the sender's failover group.
 */
class Repl {
    final Datastore ds;
    /** Source configuration id to the id of the incoming configuration that its replicas land in. */
    final TreeMap<Long, Long> incoming = new TreeMap<>();
    final TreeMap<Long, ReplGetDestinationInfo> destinations = new TreeMap<>();
    final TreeMap<Long, Long> throttles = new TreeMap<>();
    final TreeMap<Long, ReplStatusInfo> configs = new TreeMap<>();
    final ReplGetGlobalConfigInfo global = new ReplGetGlobalConfigInfo();
    final SyncRepls sync = new SyncRepls(this);
    final CloudRepls cloud = new CloudRepls(this);
    /** Ids of destinations and configurations, one set for asynchronous and cloud replication as in the engine. */
    long nextId = 1;

    synchronized long newId() {
        return nextId++;
    }

    Repl(Datastore ds) {
        this.ds = ds;
        global.localAuthkey = UUID.randomUUID().toString().replace("-", "");
        global.incomingReplicationEnabled = true;
        global.outgoingReplicationEnabled = true;
    }

    static boolean reachable(String host, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized ReplCreateDestinationInfo createReplDestination(String destHost, String authKey, long throttle,
            String sourceIpAddress, int destPortNumber, long SMFlags) {
        for (ReplGetDestinationInfo d : destinations.values()) {
            if (d.destHost.equals(destHost) && d.destPortNumber == destPortNumber) {
                return new ReplCreateDestinationInfo(ReplErrorCode.ReplErrAlreadyConfigured, 0);
            }
        }
        long id = newId();
        destinations.put(id, new ReplGetDestinationInfo(ReplErrorCode.ReplErrNoError, true, sourceIpAddress, destHost,
                destPortNumber, authKey, SMFlags));
        throttles.put(id, throttle);
        return new ReplCreateDestinationInfo(ReplErrorCode.ReplErrNoError, id);
    }

    public synchronized ReplListDestinationsInfo listReplDestinations() {
        return new ReplListDestinationsInfo(ReplErrorCode.ReplErrNoError, new ArrayList<>(destinations.keySet()));
    }

    public synchronized List<ReplGetDestinationInfo> getReplDestinations(List<Long> destIds) {
        List<ReplGetDestinationInfo> out = new ArrayList<>();
        for (Long id : destIds) {
            ReplGetDestinationInfo d = destinations.get(id);
            if (d == null) {
                d = new ReplGetDestinationInfo();
                d.errorCode = ReplErrorCode.ReplErrReplDestinationNotFound;
            }
            out.add(d);
        }
        return out;
    }

    public synchronized ReplErrorCode modifyReplDestination(long destId, String newDestHost, String newAuthKey,
            String newSourceIpAddress, int newDestPortNumber) {
        ReplGetDestinationInfo d = destinations.get(destId);
        if (d == null) {
            return ReplErrorCode.ReplErrReplDestinationNotFound;
        }
        d.destHost = newDestHost;
        d.authKey = newAuthKey;
        d.sourceIpAddress = newSourceIpAddress;
        d.destPortNumber = newDestPortNumber;
        return ReplErrorCode.ReplErrNoError;
    }

    public synchronized List<ReplErrorCode> deleteReplDestinations(List<Long> destIds) {
        List<ReplErrorCode> out = new ArrayList<>();
        for (Long id : destIds) {
            boolean used = false;
            for (ReplStatusInfo c : configs.values()) {
                used |= c.destId == id;
            }
            if (!destinations.containsKey(id)) {
                out.add(ReplErrorCode.ReplErrReplDestinationNotFound);
            } else if (used) {
                out.add(ReplErrorCode.ReplErrInUse);
            } else {
                destinations.remove(id);
                throttles.remove(id);
                out.add(ReplErrorCode.ReplErrNoError);
            }
        }
        return out;
    }

    public synchronized ReplErrorCode setReplDestinationThrottle(long destId, long throttle) {
        if (!destinations.containsKey(destId)) {
            return ReplErrorCode.ReplErrReplDestinationNotFound;
        }
        throttles.put(destId, throttle);
        return ReplErrorCode.ReplErrNoError;
    }

    public synchronized List<ReplErrorCode> replPauseDestinations(List<Long> destIds, boolean pause) {
        List<ReplErrorCode> out = new ArrayList<>();
        for (Long id : destIds) {
            ReplGetDestinationInfo d = destinations.get(id);
            if (d != null) {
                d.enabled = !pause;
            }
            out.add(d == null ? ReplErrorCode.ReplErrReplDestinationNotFound : ReplErrorCode.ReplErrNoError);
        }
        return out;
    }

    public ReplErrorCode testReplDestination(String destHost, String authKey, String sourceIpAddress, int destPortNumber,
            boolean failIfDestinationDiskEncryptionNotEnabled) {
        if (failIfDestinationDiskEncryptionNotEnabled) {
            return ReplErrorCode.ReplErrDestinationDiskEncryptionNotEnabled;
        }
        return reachable(destHost, destPortNumber) ? ReplErrorCode.ReplErrNoError : ReplErrorCode.ReplErrReplDestinationNotFound;
    }

    private ReplStatusInfo config(long destId, String vmId, String vmName) {
        ReplStatusInfo c = new ReplStatusInfo();
        c.errorCode = ReplErrorCode.ReplErrNoError;
        c.destId = destId;
        c.vmId = vmId;
        c.vmName = vmName;
        c.source = true;
        c.enabled = true;
        c.creationTimeMs = System.currentTimeMillis();
        c.destFileIds = new ArrayList<>();
        c.lastReplicatedSnapshotGlobalId = new SnapshotGlobalId(ds.getFilesystemUUID(), -1);
        return c;
    }

    private ReplCreateSourceConfigInfo add(ReplStatusInfo c) {
        if (!destinations.containsKey(c.destId)) {
            return new ReplCreateSourceConfigInfo(ReplErrorCode.ReplErrReplDestinationNotFound, 0);
        }
        long id = newId();
        configs.put(id, c);
        return new ReplCreateSourceConfigInfo(ReplErrorCode.ReplErrNoError, id);
    }

    public synchronized ReplCreateSourceConfigInfo createReplSourceConfig(String vmId, long destId, String vmName,
            String vcenterInstanceUUID, long SMFlags, boolean enabledInFilesystem) {
        for (ReplStatusInfo c : configs.values()) {
            if (!c.isOneShot && vmId.equals(c.vmId) && c.destId == destId) {
                return new ReplCreateSourceConfigInfo(ReplErrorCode.ReplErrAlreadyConfigured, 0);
            }
        }
        ReplStatusInfo c = config(destId, vmId, vmName);
        c.vcenterInstanceUUID = vcenterInstanceUUID;
        c.SMFlags = SMFlags;
        c.enabled = enabledInFilesystem;
        return add(c);
    }

    public synchronized ReplCreateSourceConfigInfo createOneShotSourceConfig(SnapshotGlobalId snapshotGlobalId, long destId,
            String destinationDirectory) {
        ReplStatusInfo c = config(destId, null, null);
        c.isOneShot = true;
        c.oneShotDestDir = destinationDirectory;
        c.lastReplicatedSnapshotGlobalId = snapshotGlobalId;
        return add(c);
    }

    public synchronized ReplListVmConfigsInfo listReplConfigs() {
        deliver();
        return new ReplListVmConfigsInfo(new ArrayList<>(configs.keySet()), ReplErrorCode.ReplErrNoError);
    }

    public synchronized ReplListVmConfigsInfo listReplConfigsByFailoverGroup(String failoverGroupId) {
        List<Long> ids = new ArrayList<>();
        configs.forEach((id, c) -> {
            if (failoverGroupId.equals(c.failoverGroupId)) {
                ids.add(id);
            }
        });
        return new ReplListVmConfigsInfo(ids, ReplErrorCode.ReplErrNoError);
    }

    public synchronized List<ReplErrorCode> deleteReplConfigs(List<Long> replIds) {
        List<ReplErrorCode> out = new ArrayList<>();
        for (Long id : replIds) {
            out.add(configs.remove(id) == null ? ReplErrorCode.ReplErrReplVmNotFound : ReplErrorCode.ReplErrNoError);
        }
        return out;
    }

    public synchronized ReplErrorCode configureFailover(long replId, String failoverGroupId, String failoverGroupName,
            String sourceGroupDir, String destGroupDir, String groupSrmTargetKey, String vmDir) {
        ReplStatusInfo c = configs.get(replId);
        if (c == null) {
            return ReplErrorCode.ReplErrReplVmNotFound;
        }
        c.failoverGroupId = failoverGroupId;
        c.failoverGroupName = failoverGroupName;
        c.failoverGroupSourceDir = sourceGroupDir;
        c.failoverGroupDestDir = destGroupDir;
        c.failoverGroupSrmTargetKey = groupSrmTargetKey;
        c.failoverVmDir = vmDir;
        return ReplErrorCode.ReplErrNoError;
    }

    /** A link that points back at this engine: a host of this machine and the port served here. */
    static boolean local(ReplGetDestinationInfo d) {
        try {
            InetAddress a = InetAddress.getByName(d.destHost);
            return d.destPortNumber == Integer.getInteger("stub.engine.port", 9090)
                    && (a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null);
        } catch (Exception e) {
            return false;
        }
    }

    /** Delivers each snapshot taken since a source configuration's last one over a link back at this engine. */
    private void deliver() {
        for (Long id : new ArrayList<>(configs.keySet())) {
            ReplStatusInfo c = configs.get(id);
            ReplGetDestinationInfo d = destinations.get(c.destId);
            if (!c.source || c.isOneShot || !c.enabled || d == null || !d.enabled || !global.outgoingReplicationEnabled
                    || !global.incomingReplicationEnabled || !local(d)) {
                continue;
            }
            synchronized (ds.snapshots) {
                for (Snapshots.Taken t : new ArrayList<>(ds.snapshots.taken.values())) {
                    SnapshotAttributes a = t.attrs;
                    if (!a.isReplica && a.vmId != null && a.vmId.equals(c.vmId) && a.creationTimeMs >= c.creationTimeMs
                            && a.snapshotId > c.lastReplicatedSnapshotIdSourceOnly && !receive(id, c, d, t)) {
                        break;
                    }
                }
            }
        }
    }

    /** The receiving side of one snapshot: the replica and its incoming configuration; false when that one is failed over. */
    private boolean receive(long sourceId, ReplStatusInfo c, ReplGetDestinationInfo d, Snapshots.Taken t) {
        Long inId = incoming.get(sourceId);
        ReplStatusInfo in = inId == null ? null : configs.get(inId);
        if (in == null) {
            in = config(0, c.vmId, c.vmName);
            in.source = false;
            in.vcenterInstanceUUID = c.vcenterInstanceUUID;
            in.SMFlags = c.SMFlags;
            in.failoverState = DRFailoverState.FailoverNormalSecondary;
            in.peerFilesystemUUID = ds.getFilesystemUUID();
            // the sender is this engine, reached at the link's destination
            in.sourceIpAddressFromSource = d.destHost;
            inId = newId();
            configs.put(inId, in);
            incoming.put(sourceId, inId);
        }
        if (in.failoverState == DRFailoverState.FailoverPromotedSecondary) {
            return false;
        }
        in.failoverGroupId = c.failoverGroupId;
        in.failoverGroupName = c.failoverGroupName;
        in.failoverGroupSourceDir = c.failoverGroupSourceDir;
        in.failoverGroupDestDir = c.failoverGroupDestDir;
        in.failoverGroupSrmTargetKey = c.failoverGroupSrmTargetKey;
        in.failoverVmDir = c.failoverVmDir;
        Snapshots.Taken r = ds.snapshots.addReplica(new SnapshotAttributes(t.attrs), t.files);
        in.lastReplicatedSnapshotGlobalId = r.attrs.snapshotGlobalId;
        in.syncTime = t.attrs.creationTimeMs;
        c.lastReplicatedSnapshotIdSourceOnly = t.attrs.snapshotId;
        c.lastReplicatedSnapshotGlobalId = t.attrs.snapshotGlobalId;
        c.syncTime = t.attrs.creationTimeMs;
        c.peerFilesystemUUID = ds.getFilesystemUUID();
        return true;
    }

    /** Sets each incoming configuration's failover state; any other id is not found. */
    private ReplErrorCode failover(List<Long> replIds, DRFailoverState state) {
        ReplErrorCode out = ReplErrorCode.ReplErrNoError;
        for (Long id : replIds) {
            ReplStatusInfo c = configs.get(id);
            if (c == null || c.source) {
                out = ReplErrorCode.ReplErrReplVmNotFound;
            } else {
                c.failoverState = state;
            }
        }
        return out;
    }

    /** The replicas become the live VMs: nothing more is received for these configurations. */
    public synchronized ReplErrorCode failoverVm(List<Long> replIds) {
        return failover(replIds, DRFailoverState.FailoverPromotedSecondary);
    }

    public synchronized ReplErrorCode restoreReplication(List<Long> replIds) {
        return failover(replIds, DRFailoverState.FailoverNormalSecondary);
    }

    /** Each incoming configuration becomes a source to the given link, for the snapshots taken from now on. */
    public synchronized ReplErrorCode reverseReplication(List<Long> replIds, long replDestinationid, String failoverGroupSourceDir,
            String failoverGroupDestDir, String failoverGroupSrmTargetKey) {
        if (!destinations.containsKey(replDestinationid)) {
            return ReplErrorCode.ReplErrReplDestinationNotFound;
        }
        for (Long id : replIds) {
            ReplStatusInfo c = configs.get(id);
            if (c == null || c.source) {
                return ReplErrorCode.ReplErrReplVmNotFound;
            }
        }
        for (Long id : replIds) {
            ReplStatusInfo c = configs.get(id);
            incoming.values().remove(id);
            c.source = true;
            c.destId = replDestinationid;
            c.failoverState = DRFailoverState.FailoverPrimary;
            c.failoverGroupSourceDir = failoverGroupSourceDir;
            c.failoverGroupDestDir = failoverGroupDestDir;
            c.failoverGroupSrmTargetKey = failoverGroupSrmTargetKey;
            c.creationTimeMs = System.currentTimeMillis();
            c.lastReplicatedSnapshotGlobalId = new SnapshotGlobalId(ds.getFilesystemUUID(), -1);
        }
        return ReplErrorCode.ReplErrNoError;
    }

    /** The status of a configuration as it stands now; null when there is none. */
    private ReplStatusInfo status(long replId) {
        ReplStatusInfo c = configs.get(replId);
        if (c == null) {
            return null;
        }
        ReplStatusInfo s = new ReplStatusInfo(c);
        ReplGetDestinationInfo d = destinations.get(c.destId);
        s.connected = c.source ? d != null && d.enabled && reachable(d.destHost, d.destPortNumber) : c.enabled;
        s.enabled = c.source ? c.enabled && d != null && d.enabled && global.outgoingReplicationEnabled
                : c.enabled && global.incomingReplicationEnabled;
        s.sourceIpAddressFromSource = c.source ? d == null ? null : d.sourceIpAddress : c.sourceIpAddressFromSource;
        s.localSystemSerialNumber = Appliance.state("product-serial");
        return s;
    }

    /** Nothing is sent: the bytes remaining are the VM's live bytes. */
    private ReplBasicStats stats(ReplStatusInfo c) {
        ReplBasicStats b = new ReplBasicStats();
        if (c.vmId != null && ds.vms.get(c.vmId) != null) {
            for (String p : ds.vms.paths(ds.vms.get(c.vmId))) {
                Files.Node n = ds.fs.lookup(p);
                b.logicalBytesRemaining += n == null ? 0 : n.data.length;
            }
        }
        return b;
    }

    public synchronized List<ReplGetStateInfo> getReplState(List<Long> replIds) {
        deliver();
        List<ReplGetStateInfo> out = new ArrayList<>();
        for (Long id : replIds) {
            ReplStatusInfo s = status(id);
            out.add(s == null ? new ReplGetStateInfo(ReplErrorCode.ReplErrReplVmNotFound, new ReplBasicStats(), new ReplStatusInfo())
                    : new ReplGetStateInfo(ReplErrorCode.ReplErrNoError, stats(s), s));
        }
        return out;
    }

    public synchronized List<ReplGetStatusOnly> getReplStatusOnly(List<Long> replIds) {
        deliver();
        List<ReplGetStatusOnly> out = new ArrayList<>();
        for (Long id : replIds) {
            ReplStatusInfo s = status(id);
            out.add(s == null ? new ReplGetStatusOnly(new ReplStatusInfo(), ReplErrorCode.ReplErrReplVmNotFound)
                    : new ReplGetStatusOnly(s, ReplErrorCode.ReplErrNoError));
        }
        return out;
    }

    public synchronized List<ReplGetStatsInfo> getReplStatsDest(List<Long> destIds) {
        List<ReplGetStatsInfo> out = new ArrayList<>();
        for (Long id : destIds) {
            ReplBasicStats b = new ReplBasicStats();
            for (ReplStatusInfo c : configs.values()) {
                if (c.destId == id) {
                    b.logicalBytesRemaining += stats(c).logicalBytesRemaining;
                }
            }
            out.add(new ReplGetStatsInfo(destinations.containsKey(id) ? ReplErrorCode.ReplErrNoError
                    : ReplErrorCode.ReplErrReplDestinationNotFound, b));
        }
        return out;
    }

    public synchronized ReplGetGlobalConfigInfo getGlobalConfig() {
        return new ReplGetGlobalConfigInfo(global);
    }

    public synchronized String getLocalAuthkey() {
        return global.localAuthkey;
    }

    public synchronized ReplErrorCode setLocalAuthkey(String localAuthkey) {
        global.localAuthkey = localAuthkey;
        return ReplErrorCode.ReplErrNoError;
    }

    public synchronized ReplErrorCode setServerPortNumber(int serverPortNumber) {
        global.serverPortNumber = serverPortNumber;
        return ReplErrorCode.ReplErrNoError;
    }

    public synchronized ReplErrorCode replPauseIncoming(boolean pause) {
        global.incomingReplicationEnabled = !pause;
        return ReplErrorCode.ReplErrNoError;
    }

    public synchronized ReplErrorCode replPauseOutgoing(boolean pause) {
        global.outgoingReplicationEnabled = !pause;
        return ReplErrorCode.ReplErrNoError;
    }

    public synchronized List<ReplErrorCode> replPauseVms(List<Long> replIds, boolean pause) {
        List<ReplErrorCode> out = new ArrayList<>();
        for (Long id : replIds) {
            ReplStatusInfo c = configs.get(id);
            if (c != null) {
                c.enabled = !pause;
            }
            out.add(c == null ? ReplErrorCode.ReplErrReplVmNotFound : ReplErrorCode.ReplErrNoError);
        }
        return out;
    }

    /** The engine's error catalogue: one entry per code, named by the code. */
    public List<ReplErrorFullInfo> getErrorInfo() {
        List<ReplErrorFullInfo> out = new ArrayList<>();
        for (ReplErrorCode code : ReplErrorCode.values()) {
            String name = code.name();
            out.add(new ReplErrorFullInfo(code, name, name.replaceFirst("^ReplErr", ""), name));
        }
        return out;
    }
}
