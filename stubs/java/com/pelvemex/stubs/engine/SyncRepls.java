package com.pelvemex.stubs.engine;

import com.pelvemex.ipc.generated.CreateSyncReplConfigResult;
import com.pelvemex.ipc.generated.CreateSyncReplDestConfigArgs;
import com.pelvemex.ipc.generated.CreateSyncReplSourceConfigArgs;
import com.pelvemex.ipc.generated.ListSyncReplConfigsInfo;
import com.pelvemex.ipc.generated.ModifySyncReplConfigArgs;
import com.pelvemex.ipc.generated.SyncReplConfigStatus;
import com.pelvemex.ipc.generated.SyncReplConnectionParameters;
import com.pelvemex.ipc.generated.SyncReplCreateOtherInfo;
import com.pelvemex.ipc.generated.SyncReplErrorCode;
import com.pelvemex.ipc.generated.SyncReplErrorFullInfo;
import com.pelvemex.ipc.generated.SyncReplGetStateInfo;
import com.pelvemex.ipc.generated.SyncReplTestInfo;
import com.pelvemex.ipc.generated.TestQuorumServerConfigArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the storage engine's SyncRepl service: synchronous replication configurations, one
 * per datastore directory, with their role and pause state, and the local server port (kept in the
 * Replication service's global settings). No data moves: a configuration is connected when its
 * partner's address and port accept a connection, and so is its quorum server.
 */
class SyncRepls {
    final Repl repl;
    final TreeMap<Long, SyncReplGetStateInfo> configs = new TreeMap<>();
    final TreeMap<Long, Boolean> paused = new TreeMap<>();
    long nextId = 1;

    SyncRepls(Repl repl) {
        this.repl = repl;
    }

    private static SyncReplErrorCode reach(String host, int port, SyncReplErrorCode noHost) {
        if (host == null || host.isEmpty()) {
            return noHost;
        }
        return Repl.reachable(host, port) ? SyncReplErrorCode.SyncReplErrNoError : SyncReplErrorCode.SyncReplErrConnectionRefused;
    }

    /** The directory is free when no configuration holds it and it is absent or empty. */
    private SyncReplErrorCode free(String submount) {
        String p = Files.norm(submount);
        for (SyncReplGetStateInfo c : configs.values()) {
            if (Files.norm(c.datastoreDir).equals(p)) {
                return SyncReplErrorCode.SyncReplErrDatastoreExists;
            }
        }
        Files.Node n = repl.ds.fs.lookup(p);
        if (n != null && !n.dir) {
            return SyncReplErrorCode.SyncReplErrInvalidDirectoryName;
        }
        return n != null && repl.ds.fs.readdir(p).dirEntries.size() > 2 ? SyncReplErrorCode.SyncReplErrDatastoreDirectoryNotEmpty
                : SyncReplErrorCode.SyncReplErrNoError;
    }

    private SyncReplErrorCode testSource(CreateSyncReplSourceConfigArgs a) {
        SyncReplConnectionParameters c = a.connectionParameters;
        SyncReplErrorCode e = free(a.submount);
        if (e == SyncReplErrorCode.SyncReplErrNoError) {
            e = reach(c.destVmstoreIpAddress, c.destVmstorePortNumber, SyncReplErrorCode.SyncReplErrInvalidDestinationIpAddress);
        }
        if (e == SyncReplErrorCode.SyncReplErrNoError && c.quorumServerIpAddress != null) {
            e = testQuorumServerConfig(new TestQuorumServerConfigArgs(c.quorumServerIpAddress, c.quorumServerPort, c.quorumServerAuthkey));
        }
        return e;
    }

    public synchronized SyncReplTestInfo testSyncReplSourceConfig(CreateSyncReplSourceConfigArgs createArgs) {
        return new SyncReplTestInfo(testSource(createArgs));
    }

    public synchronized SyncReplErrorCode testSyncReplDestConfig(CreateSyncReplDestConfigArgs createArgs) {
        return free(createArgs.submount);
    }

    public SyncReplErrorCode testSyncReplConnectionParams(SyncReplConnectionParameters connParams) {
        return reach(connParams.destVmstoreIpAddress, connParams.destVmstorePortNumber,
                SyncReplErrorCode.SyncReplErrInvalidDestinationIpAddress);
    }

    public SyncReplErrorCode testQuorumServerConfig(TestQuorumServerConfigArgs qsConfig) {
        if (qsConfig.port <= 0 || qsConfig.port > 65535) {
            return SyncReplErrorCode.SyncReplErrInvalidQuorumServerPort;
        }
        return reach(qsConfig.ipAddress, qsConfig.port, SyncReplErrorCode.SyncReplErrInvalidQuorumServerIpAddress);
    }

    private CreateSyncReplConfigResult add(String submount, SyncReplConnectionParameters c, SyncReplCreateOtherInfo o) {
        SyncReplGetStateInfo s = new SyncReplGetStateInfo();
        s.errorCode = SyncReplErrorCode.SyncReplErrNoError;
        s.replId = nextId++;
        s.isPrimary = o.createAsPrimary;
        s.connectionParameters = c;
        s.otherCreateInfo = o;
        s.datastoreDir = Files.norm(submount);
        s.datastoreUUID = UUID.randomUUID().toString();
        if (repl.ds.fs.lookup(s.datastoreDir) == null) {
            repl.ds.fs.mkdir(s.datastoreDir);
        }
        configs.put(s.replId, s);
        paused.put(s.replId, false);
        return new CreateSyncReplConfigResult(SyncReplErrorCode.SyncReplErrNoError, s.replId);
    }

    public synchronized CreateSyncReplConfigResult createSyncReplSourceConfig(CreateSyncReplSourceConfigArgs createArgs) {
        SyncReplErrorCode e = free(createArgs.submount);
        if (e != SyncReplErrorCode.SyncReplErrNoError) {
            return new CreateSyncReplConfigResult(e, 0);
        }
        createArgs.otherInfo.createAsPrimary = true;
        return add(createArgs.submount, createArgs.connectionParameters, createArgs.otherInfo);
    }

    /** The secondary connects back to the partner named at creation. */
    public synchronized CreateSyncReplConfigResult createSyncReplDestConfig(CreateSyncReplDestConfigArgs createArgs) {
        SyncReplErrorCode e = free(createArgs.submount);
        if (e != SyncReplErrorCode.SyncReplErrNoError) {
            return new CreateSyncReplConfigResult(e, 0);
        }
        SyncReplCreateOtherInfo o = createArgs.otherInfo;
        o.createAsPrimary = false;
        return add(createArgs.submount, new SyncReplConnectionParameters(o.myIpAddressForCreate, o.partnerIpAddressForCreate,
                o.partnerPortForCreate, o.partnerAuthKeyForCreate, o.clusterIpAddressForCreate, null, 0,
                createArgs.quorumServerAuthKey), o);
    }

    public synchronized SyncReplErrorCode modifySyncReplConfig(long replId, ModifySyncReplConfigArgs modifyArgs) {
        SyncReplGetStateInfo s = configs.get(replId);
        if (s == null) {
            return SyncReplErrorCode.SyncReplErrInvalidReplId;
        }
        if (modifyArgs.connectionParameters != null) {
            s.connectionParameters = modifyArgs.connectionParameters;
        }
        if (modifyArgs.otherInfo != null) {
            modifyArgs.otherInfo.createAsPrimary = s.otherCreateInfo.createAsPrimary;
            s.otherCreateInfo = modifyArgs.otherInfo;
        }
        return SyncReplErrorCode.SyncReplErrNoError;
    }

    public synchronized ListSyncReplConfigsInfo listSyncReplConfigs() {
        return new ListSyncReplConfigsInfo(new ArrayList<>(configs.keySet()));
    }

    /** The state as it stands now: paused, in sync with a reachable partner, or in error. */
    public synchronized List<SyncReplGetStateInfo> getSyncReplState(List<Long> replIds) {
        List<SyncReplGetStateInfo> out = new ArrayList<>();
        for (Long id : replIds) {
            SyncReplGetStateInfo c = configs.get(id);
            if (c == null) {
                SyncReplGetStateInfo none = new SyncReplGetStateInfo();
                none.errorCode = SyncReplErrorCode.SyncReplErrInvalidReplId;
                none.replId = id;
                out.add(none);
                continue;
            }
            SyncReplGetStateInfo s = new SyncReplGetStateInfo(c);
            SyncReplConnectionParameters p = c.connectionParameters;
            SyncReplErrorCode peer = reach(p.destVmstoreIpAddress, p.destVmstorePortNumber,
                    SyncReplErrorCode.SyncReplErrInvalidDestinationIpAddress);
            s.isConnected = peer == SyncReplErrorCode.SyncReplErrNoError;
            s.qsConnErrorCode = p.quorumServerIpAddress == null ? SyncReplErrorCode.SyncReplErrNotConfigured
                    : reach(p.quorumServerIpAddress, p.quorumServerPort, SyncReplErrorCode.SyncReplErrInvalidQuorumServerIpAddress);
            s.isConnectedToQS = s.qsConnErrorCode == SyncReplErrorCode.SyncReplErrNoError;
            s.status = paused.get(id) ? SyncReplConfigStatus.Paused : s.isConnected ? SyncReplConfigStatus.In_Sync
                    : SyncReplConfigStatus.Error;
            SyncReplErrorCode shown = paused.get(id) ? SyncReplErrorCode.SyncReplErrConfigPaused : peer;
            s.replErrorNumber = shown.getValue();
            s.replErrorName = shown.name();
            s.replErrorText = shown == SyncReplErrorCode.SyncReplErrNoError ? "" : shown.name();
            out.add(s);
        }
        return out;
    }

    public synchronized List<SyncReplErrorCode> deleteSyncReplConfigs(List<Long> replIds) {
        List<SyncReplErrorCode> out = new ArrayList<>();
        for (Long id : replIds) {
            paused.remove(id);
            out.add(configs.remove(id) == null ? SyncReplErrorCode.SyncReplErrInvalidReplId : SyncReplErrorCode.SyncReplErrNoError);
        }
        return out;
    }

    /** Only the primary pauses or resumes; a secondary follows it. */
    public synchronized List<SyncReplErrorCode> pauseSyncReplConfigs(List<Long> replIds, boolean pause) {
        List<SyncReplErrorCode> out = new ArrayList<>();
        for (Long id : replIds) {
            SyncReplGetStateInfo c = configs.get(id);
            if (c == null) {
                out.add(SyncReplErrorCode.SyncReplErrInvalidReplId);
            } else if (!c.isPrimary) {
                out.add(SyncReplErrorCode.SyncReplErrPauseUnsupportedOnSecondary);
            } else {
                paused.put(id, pause);
                out.add(SyncReplErrorCode.SyncReplErrNoError);
            }
        }
        return out;
    }

    public synchronized SyncReplErrorCode failoverSyncReplConfig(long replId, boolean localNodeShouldBePrimary) {
        SyncReplGetStateInfo c = configs.get(replId);
        if (c == null) {
            return SyncReplErrorCode.SyncReplErrInvalidReplId;
        }
        if (c.isPrimary == localNodeShouldBePrimary) {
            return SyncReplErrorCode.SyncReplErrFailoverIsNoOp;
        }
        c.isPrimary = localNodeShouldBePrimary;
        return SyncReplErrorCode.SyncReplErrNoError;
    }

    public synchronized int getSyncReplServerPortNumber() {
        return repl.global.syncReplServerPortNumber;
    }

    public synchronized SyncReplErrorCode setSyncReplServerPortNumber(int serverPortNumber) {
        synchronized (repl) {
            repl.global.syncReplServerPortNumber = serverPortNumber;
        }
        return SyncReplErrorCode.SyncReplErrNoError;
    }

    /** The engine's error catalogue: one entry per code, named by the code. */
    public List<SyncReplErrorFullInfo> getSyncReplErrorInfo() {
        List<SyncReplErrorFullInfo> out = new ArrayList<>();
        for (SyncReplErrorCode code : SyncReplErrorCode.values()) {
            String name = code.name();
            out.add(new SyncReplErrorFullInfo(name, name.replaceFirst("^SyncReplErr", ""), name, code));
        }
        return out;
    }
}
