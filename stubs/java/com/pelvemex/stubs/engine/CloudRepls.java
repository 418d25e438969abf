package com.pelvemex.stubs.engine;

import com.pelvemex.ipc.generated.CloudPerVMSnapshotAttrs;
import com.pelvemex.ipc.generated.CloudPerVMSnapshots;
import com.pelvemex.ipc.generated.CloudReplAdoptVMstoreReply;
import com.pelvemex.ipc.generated.CloudReplAdoptVMstoreRequest;
import com.pelvemex.ipc.generated.CloudReplBasicStats;
import com.pelvemex.ipc.generated.CloudReplCreateDestinationReply;
import com.pelvemex.ipc.generated.CloudReplCreateDestinationRequest;
import com.pelvemex.ipc.generated.CloudReplCreateSourceConfigReply;
import com.pelvemex.ipc.generated.CloudReplCreateSourceConfigReq;
import com.pelvemex.ipc.generated.CloudReplDeleteConfigReply;
import com.pelvemex.ipc.generated.CloudReplDeleteConfigRequest;
import com.pelvemex.ipc.generated.CloudReplDeleteDestinationReq;
import com.pelvemex.ipc.generated.CloudReplDeleteSnapshotRequest;
import com.pelvemex.ipc.generated.CloudReplDeleteSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplDeleteVMSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplDeletionDestinationReply;
import com.pelvemex.ipc.generated.CloudReplDestStatsReply;
import com.pelvemex.ipc.generated.CloudReplDestStatsRequest;
import com.pelvemex.ipc.generated.CloudReplDestinationInfo;
import com.pelvemex.ipc.generated.CloudReplDestinationParams;
import com.pelvemex.ipc.generated.CloudReplErrorCode;
import com.pelvemex.ipc.generated.CloudReplErrorFullInfo;
import com.pelvemex.ipc.generated.CloudReplGetAttrSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplGetAttrSnapshotsRequest;
import com.pelvemex.ipc.generated.CloudReplGetDestinationsReply;
import com.pelvemex.ipc.generated.CloudReplGetDestinationsRequest;
import com.pelvemex.ipc.generated.CloudReplGetErrorInfoReply;
import com.pelvemex.ipc.generated.CloudReplGetErrorInfoRequest;
import com.pelvemex.ipc.generated.CloudReplGetIncomingPauseStateReply;
import com.pelvemex.ipc.generated.CloudReplGetOutgoingPauseStateReply;
import com.pelvemex.ipc.generated.CloudReplGetStateInfo;
import com.pelvemex.ipc.generated.CloudReplGetStatsInfo;
import com.pelvemex.ipc.generated.CloudReplGetStatusOnly;
import com.pelvemex.ipc.generated.CloudReplGetVMStoresReply;
import com.pelvemex.ipc.generated.CloudReplGetVMStoresRequest;
import com.pelvemex.ipc.generated.CloudReplGetVMstoreOwnershipStatusReply;
import com.pelvemex.ipc.generated.CloudReplGetVMstoreOwnershipStatusRequest;
import com.pelvemex.ipc.generated.CloudReplListDestinationsInfo;
import com.pelvemex.ipc.generated.CloudReplListSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplListSnapshotsRequest;
import com.pelvemex.ipc.generated.CloudReplListVmConfigsInfo;
import com.pelvemex.ipc.generated.CloudReplListVmsReply;
import com.pelvemex.ipc.generated.CloudReplListVmsRequest;
import com.pelvemex.ipc.generated.CloudReplModifyDestinationReply;
import com.pelvemex.ipc.generated.CloudReplModifyDestinationRequest;
import com.pelvemex.ipc.generated.CloudReplOwnershipStatus;
import com.pelvemex.ipc.generated.CloudReplPauseDestinationReply;
import com.pelvemex.ipc.generated.CloudReplPauseDestinationReq;
import com.pelvemex.ipc.generated.CloudReplPauseIncomingReply;
import com.pelvemex.ipc.generated.CloudReplPauseIncomingReq;
import com.pelvemex.ipc.generated.CloudReplPauseOutgoingReply;
import com.pelvemex.ipc.generated.CloudReplPauseOutgoingReq;
import com.pelvemex.ipc.generated.CloudReplPauseVmsReply;
import com.pelvemex.ipc.generated.CloudReplPauseVmsRequest;
import com.pelvemex.ipc.generated.CloudReplReplicateSnapshotsReply;
import com.pelvemex.ipc.generated.CloudReplReplicateSnapshotsRequest;
import com.pelvemex.ipc.generated.CloudReplSnapInfo;
import com.pelvemex.ipc.generated.CloudReplSnapshotFilter;
import com.pelvemex.ipc.generated.CloudReplStateReply;
import com.pelvemex.ipc.generated.CloudReplStateRequest;
import com.pelvemex.ipc.generated.CloudReplStatusInfo;
import com.pelvemex.ipc.generated.CloudReplTestDestinationReply;
import com.pelvemex.ipc.generated.CloudReplTestDestinationRequest;
import com.pelvemex.ipc.generated.CloudReplUnAdoptVMstoreReply;
import com.pelvemex.ipc.generated.CloudReplUnAdoptVMstoreRequest;
import com.pelvemex.ipc.generated.CloudReplVMSnapshotRestoreReply;
import com.pelvemex.ipc.generated.CloudReplVMSnapshotRestoreRequest;
import com.pelvemex.ipc.generated.CloudReplVMStoreInfo;
import com.pelvemex.ipc.generated.CloudReplVmStatusReply;
import com.pelvemex.ipc.generated.CloudReplVmStatusRequest;
import com.pelvemex.ipc.generated.CloudStorageCredentials;
import com.pelvemex.ipc.generated.CloudStorageType;
import com.pelvemex.ipc.generated.EventNotificationInfo;
import com.pelvemex.ipc.generated.EventNotificationType;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotGlobalId;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the storage engine's CloudRepl service: cloud destinations (a repository in an
 * object store), per-VM cloud replication configurations and the global pause states. A destination
 * is reachable when its endpoint's host and port accept a connection; nothing is sent to it: a
 * snapshot replicated to the cloud is kept here, with its VM, attributes and contents, under its
 * destination, and a restore brings such a copy back as a local snapshot.
 */
class CloudRepls {
    final Repl repl;
    final TreeMap<Long, CloudReplDestinationInfo> destinations = new TreeMap<>();
    final TreeMap<Long, CloudReplStatusInfo> configs = new TreeMap<>();
    /** "destId/uploader filesystem UUID" of the uploaders whose snapshots this VMstore adopted. */
    final TreeSet<String> adopted = new TreeSet<>();
    /** "destId/uploader filesystem UUID" to the snapshots that the uploader replicated to that destination. */
    final TreeMap<String, List<Snapshots.Taken>> uploaded = new TreeMap<>();
    boolean incomingPaused;
    boolean outgoingPaused;

    CloudRepls(Repl repl) {
        this.repl = repl;
    }

    /** The object store's endpoint: the S3-compatible one given, or the AWS region's. */
    static URI endpoint(CloudReplDestinationParams p) {
        CloudStorageCredentials c = p.credentials;
        if (p.cloudStorageType == CloudStorageType.AWS && c != null && c.isSetAws()) {
            return URI.create("https://s3." + c.getAws().AwsRegion + ".amazonaws.com");
        }
        if (c == null || !c.isSetS3clone() || c.getS3clone().S3CloneEndPoint == null) {
            return null;
        }
        String e = c.getS3clone().S3CloneEndPoint;
        return URI.create(e.contains("://") ? e : "https://" + e);
    }

    private static CloudReplErrorCode check(CloudReplDestinationParams p, String repositoryId) {
        if (repositoryId == null || repositoryId.isEmpty()) {
            return CloudReplErrorCode.CloudReplErrInvalidRepositoryId;
        }
        if (p == null || p.cloudStorageType == null) {
            return CloudReplErrorCode.CloudReplErrInvalidStorageType;
        }
        CloudStorageCredentials c = p.credentials;
        boolean keys = c != null && (c.isSetAws() ? notBlank(c.getAws().AwsAccessKey) && notBlank(c.getAws().AwsSecretKey)
                : c.isSetS3clone() && notBlank(c.getS3clone().S3CloneAccessKey) && notBlank(c.getS3clone().S3CloneSecretKey));
        if (!keys) {
            return CloudReplErrorCode.CloudReplErrInvalidCloudCredentials;
        }
        URI u;
        try {
            u = endpoint(p);
        } catch (IllegalArgumentException e) {
            u = null;
        }
        if (u == null || u.getHost() == null) {
            return CloudReplErrorCode.CloudReplErrInvalidProtocolEndPointSpecified;
        }
        int port = u.getPort() > 0 ? u.getPort() : "http".equals(u.getScheme()) ? 80 : 443;
        return Repl.reachable(u.getHost(), port) ? CloudReplErrorCode.CloudReplErrNoError : CloudReplErrorCode.CloudReplErrNetworkError;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /** Filesystem UUIDs come in either case, as with the Snapshot service. */
    private List<Snapshots.Taken> uploaded(CloudReplSnapshotFilter f) {
        return uploaded.computeIfAbsent(f.destId + "/" + String.valueOf(f.uploaderFsUuid).toLowerCase(), k -> new ArrayList<>());
    }

    /** The copy of snapshot id in the filter's destination, of the given VM or of any when vmId is null. */
    private Snapshots.Taken copy(CloudReplSnapshotFilter f, String vmId, SnapshotGlobalId id) {
        for (Snapshots.Taken t : uploaded(f)) {
            SnapshotGlobalId g = t.attrs.snapshotGlobalId;
            if (id != null && g.creatorSnapshotId == id.creatorSnapshotId && g.creatorFilesystemUUID.equalsIgnoreCase(id.creatorFilesystemUUID)
                    && (vmId == null || vmId.equals(t.attrs.vmId))) {
                return t;
            }
        }
        return null;
    }

    /** Queues an event for the program, which reads them through the Snapshot service. */
    private void event(EventNotificationType type, SnapshotGlobalId id, long replId, CloudReplSnapshotFilter f) {
        synchronized (repl.ds.snapshots) {
            repl.ds.snapshots.events.add(new EventNotificationInfo(System.currentTimeMillis(), type, id, 0, replId, f.destId, f.uploaderFsUuid));
        }
    }

    public CloudReplTestDestinationReply testDestination(CloudReplTestDestinationRequest req) {
        return new CloudReplTestDestinationReply(check(req.destParams, req.repositoryId));
    }

    public synchronized CloudReplCreateDestinationReply createDestination(CloudReplCreateDestinationRequest req) {
        CloudReplErrorCode e = check(req.destParams, req.repositoryId);
        for (CloudReplDestinationInfo d : destinations.values()) {
            if (d.repositoryId.equals(req.repositoryId) && String.valueOf(endpoint(d.destParams)).equals(String.valueOf(endpoint(req.destParams)))) {
                e = CloudReplErrorCode.CloudReplErrMultipleDestConfiguredToBucket;
            }
        }
        if (e != CloudReplErrorCode.CloudReplErrNoError) {
            return new CloudReplCreateDestinationReply(e, 0);
        }
        long id = repl.newId();
        destinations.put(id, new CloudReplDestinationInfo(true, req.repositoryId, req.destParams));
        return new CloudReplCreateDestinationReply(CloudReplErrorCode.CloudReplErrNoError, id);
    }

    public synchronized CloudReplModifyDestinationReply modifyDestination(CloudReplModifyDestinationRequest req) {
        CloudReplDestinationInfo d = destinations.get(req.destId);
        if (d == null) {
            return new CloudReplModifyDestinationReply(CloudReplErrorCode.CloudReplErrDestinationNotFound);
        }
        d.destParams = req.DestParams;
        return new CloudReplModifyDestinationReply(CloudReplErrorCode.CloudReplErrNoError);
    }

    public synchronized CloudReplListDestinationsInfo listDestinations() {
        return new CloudReplListDestinationsInfo(CloudReplErrorCode.CloudReplErrNoError, new ArrayList<>(destinations.keySet()));
    }

    /** An unknown id has no entry in the answer. */
    public synchronized CloudReplGetDestinationsReply getDestinations(CloudReplGetDestinationsRequest req) {
        List<CloudReplDestinationInfo> out = new ArrayList<>();
        for (Long id : req.destIds) {
            if (destinations.containsKey(id)) {
                out.add(new CloudReplDestinationInfo(destinations.get(id)));
            }
        }
        return new CloudReplGetDestinationsReply(out);
    }

    public synchronized CloudReplDeletionDestinationReply deleteReplDestinations(CloudReplDeleteDestinationReq req) {
        List<CloudReplErrorCode> out = new ArrayList<>();
        for (Long id : req.destId) {
            boolean used = false;
            for (CloudReplStatusInfo c : configs.values()) {
                used |= c.destId == id;
            }
            out.add(!destinations.containsKey(id) ? CloudReplErrorCode.CloudReplErrDestinationNotFound
                    : used ? CloudReplErrorCode.CloudReplErrDestinationStillInUse : CloudReplErrorCode.CloudReplErrNoError);
            if (!used) {
                destinations.remove(id);
            }
        }
        return new CloudReplDeletionDestinationReply(out);
    }

    public synchronized CloudReplPauseDestinationReply pauseDestinations(CloudReplPauseDestinationReq req) {
        List<CloudReplErrorCode> out = new ArrayList<>();
        for (Long id : req.destIds) {
            CloudReplDestinationInfo d = destinations.get(id);
            if (d != null) {
                d.enabled = !req.pause;
            }
            out.add(d == null ? CloudReplErrorCode.CloudReplErrDestinationNotFound : CloudReplErrorCode.CloudReplErrNoError);
        }
        return new CloudReplPauseDestinationReply(out);
    }

    /** The VMstores that keep snapshots in the destination's repository: this one, its only user here. */
    public synchronized CloudReplGetVMStoresReply getVMStoresAtDestination(CloudReplGetVMStoresRequest req) {
        if (!destinations.containsKey(req.destId)) {
            return new CloudReplGetVMStoresReply(CloudReplErrorCode.CloudReplErrDestinationNotFound, new ArrayList<>());
        }
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = InetAddress.getLoopbackAddress().getHostName();
        }
        List<CloudReplVMStoreInfo> out = new ArrayList<>();
        out.add(new CloudReplVMStoreInfo(repl.ds.getFilesystemUUID(), host, Appliance.state("product-serial")));
        return new CloudReplGetVMStoresReply(CloudReplErrorCode.CloudReplErrNoError, out);
    }

    /** An uploader's snapshots are owned by the uploader itself or by the VMstore that adopted them. */
    public synchronized CloudReplGetVMstoreOwnershipStatusReply getVMstoreOwnershipStatus(CloudReplGetVMstoreOwnershipStatusRequest req) {
        if (!destinations.containsKey(req.destId)) {
            return new CloudReplGetVMstoreOwnershipStatusReply(CloudReplErrorCode.CloudReplErrDestinationNotFound, CloudReplOwnershipStatus.NOT_OWNER);
        }
        boolean own = repl.ds.getFilesystemUUID().equals(req.uploaderFSUUID) || adopted.contains(req.destId + "/" + req.uploaderFSUUID);
        return new CloudReplGetVMstoreOwnershipStatusReply(CloudReplErrorCode.CloudReplErrNoError,
                own ? CloudReplOwnershipStatus.OWNER : CloudReplOwnershipStatus.NOT_OWNER);
    }

    public synchronized CloudReplAdoptVMstoreReply adoptVMstore(CloudReplAdoptVMstoreRequest req) {
        if (!destinations.containsKey(req.destId)) {
            return new CloudReplAdoptVMstoreReply(CloudReplErrorCode.CloudReplErrDestinationNotFound);
        }
        return new CloudReplAdoptVMstoreReply(adopted.add(req.destId + "/" + req.uploaderFSUUID) ? CloudReplErrorCode.CloudReplErrNoError
                : CloudReplErrorCode.CloudReplErrOwnershipObjectAlreadyPresent);
    }

    public synchronized CloudReplUnAdoptVMstoreReply unAdoptVMstore(CloudReplUnAdoptVMstoreRequest req) {
        return new CloudReplUnAdoptVMstoreReply(adopted.remove(req.destId + "/" + req.uploaderFSUUID) ? CloudReplErrorCode.CloudReplErrNoError
                : CloudReplErrorCode.CloudReplErrOwnershipObjectNotPresent);
    }

    public synchronized CloudReplCreateSourceConfigReply createReplSourceConfig(CloudReplCreateSourceConfigReq req) {
        if (!destinations.containsKey(req.destId)) {
            return new CloudReplCreateSourceConfigReply(CloudReplErrorCode.CloudReplErrDestinationNotFound, 0);
        }
        for (CloudReplStatusInfo c : configs.values()) {
            if (c.destId == req.destId && req.vmId.equals(c.vmId)) {
                return new CloudReplCreateSourceConfigReply(CloudReplErrorCode.CloudReplErrVmAlreadyConfigured, 0);
            }
        }
        CloudReplStatusInfo c = config(req.smFlags, req.vmName, req.vmId, req.vcenterInstanceUUID, req.destId, req.enabled);
        long id = repl.newId();
        configs.put(id, c);
        return new CloudReplCreateSourceConfigReply(CloudReplErrorCode.CloudReplErrNoError, id);
    }

    /** A VM's configuration to a destination, made now. */
    private static CloudReplStatusInfo config(long smFlags, String vmName, String vmId, String vcenterInstanceUUID, long destId,
            boolean enabled) {
        CloudReplStatusInfo c = new CloudReplStatusInfo();
        c.smFlags = smFlags;
        c.vmName = vmName;
        c.vmId = vmId;
        c.creationTimeMs = System.currentTimeMillis();
        c.vcenterInstanceUUID = vcenterInstanceUUID;
        c.destId = destId;
        c.enabled = enabled;
        c.errorCode = CloudReplErrorCode.CloudReplErrNoError;
        return c;
    }

    /**
     * Uploads each snapshot to its configuration's destination: a copy of the local snapshot, which
     * expires retentionMinutes after it was taken (never for -1).
     */
    public synchronized CloudReplReplicateSnapshotsReply replicateSnapshots(CloudReplReplicateSnapshotsRequest req) {
        List<CloudReplErrorCode> out = new ArrayList<>();
        for (CloudReplSnapInfo s : req.replSnapInfos) {
            CloudReplStatusInfo c = configs.get(s.replId);
            SnapshotAttributes a = repl.ds.snapshots.snapshotAttributes(Collections.singletonList(s.snapshotGlobalId)).get(0);
            CloudReplSnapshotFilter f = new CloudReplSnapshotFilter(c == null ? 0 : c.destId, repl.ds.getFilesystemUUID());
            if (c == null || !destinations.containsKey(c.destId)) {
                out.add(c == null ? CloudReplErrorCode.CloudReplErrVmNotFound : CloudReplErrorCode.CloudReplErrDestinationNotFound);
            } else if (a.errorCode == SnapshotErrorCode.SNAPSHOT_NOT_FOUND) {
                out.add(CloudReplErrorCode.CloudReplErrSnapshotNotFound);
            } else if (copy(f, null, s.snapshotGlobalId) != null) {
                out.add(CloudReplErrorCode.CloudReplErrSnapshotExistsAlready);
            } else {
                Snapshots.Taken t = new Snapshots.Taken(a);
                for (String p : a.filePaths) {
                    t.files.put(p, repl.ds.snapshots.fileContents(s.snapshotGlobalId, p));
                }
                int minutes = s.snapshotAttributes == null ? -1 : s.snapshotAttributes.retentionMinutes;
                a.replicaRetentionMinutes = minutes;
                a.expirationTimeMs = minutes < 0 ? -1 : a.creationTimeMs + minutes * 60000L;
                a.numCloneReferences = 0;
                a.lastUpdateTimeMs = System.currentTimeMillis();
                uploaded(f).add(t);
                c.syncTime = a.creationTimeMs;
                c.lastReplicatedSnapshotGlobalId = a.snapshotGlobalId;
                event(EventNotificationType.CLOUD_SNAPSHOT_REPLICATION_COMPLETION, a.snapshotGlobalId, s.replId, f);
                out.add(CloudReplErrorCode.CloudReplErrNoError);
            }
        }
        return new CloudReplReplicateSnapshotsReply(out);
    }

    /** The VMs that the uploader has snapshots of in the destination. */
    public synchronized CloudReplListVmsReply listVms(CloudReplListVmsRequest req) {
        TreeSet<String> vms = new TreeSet<>();
        for (Snapshots.Taken t : uploaded(new CloudReplSnapshotFilter(req.destId, req.uploaderFSUUID))) {
            vms.add(t.attrs.vmId);
        }
        return new CloudReplListVmsReply(destinations.containsKey(req.destId) ? CloudReplErrorCode.CloudReplErrNoError
                : CloudReplErrorCode.CloudReplErrDestinationNotFound, new ArrayList<>(vms));
    }

    /** Each VM's snapshots in the destination, in the order of the VMs asked for. */
    public synchronized CloudReplListSnapshotsReply listSnapshots(CloudReplListSnapshotsRequest req) {
        List<CloudPerVMSnapshots> out = new ArrayList<>();
        List<CloudReplErrorCode> errors = new ArrayList<>();
        for (String vmId : req.vmIds) {
            List<SnapshotGlobalId> ids = new ArrayList<>();
            for (Snapshots.Taken t : uploaded(req.filter)) {
                if (vmId.equals(t.attrs.vmId)) {
                    ids.add(t.attrs.snapshotGlobalId);
                }
            }
            out.add(new CloudPerVMSnapshots(vmId, ids));
            errors.add(destinations.containsKey(req.filter.destId) ? CloudReplErrorCode.CloudReplErrNoError
                    : CloudReplErrorCode.CloudReplErrDestinationNotFound);
        }
        return new CloudReplListSnapshotsReply(out, errors);
    }

    public synchronized CloudReplGetAttrSnapshotsReply getAttrSnapshots(CloudReplGetAttrSnapshotsRequest req) {
        List<CloudPerVMSnapshotAttrs> out = new ArrayList<>();
        for (CloudPerVMSnapshots vm : req.perVmSnapshots) {
            CloudPerVMSnapshotAttrs r = new CloudPerVMSnapshotAttrs(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            for (SnapshotGlobalId id : vm.snapshotGlobalIds) {
                Snapshots.Taken t = copy(req.filter, vm.vmId, id);
                SnapshotAttributes a = t == null ? new SnapshotAttributes() : new SnapshotAttributes(t.attrs);
                if (t == null) {
                    a.snapshotGlobalId = id;
                    a.errorCode = SnapshotErrorCode.SNAPSHOT_NOT_FOUND;
                }
                r.snapshotAttrs.add(a);
                r.snapshotGlobalIds.add(id);
                r.errorCodes.add(t == null ? CloudReplErrorCode.CloudReplErrSnapshotNotFound : CloudReplErrorCode.CloudReplErrNoError);
            }
            out.add(r);
        }
        return new CloudReplGetAttrSnapshotsReply(out);
    }

    public synchronized CloudReplDeleteSnapshotsReply deleteSnapshots(CloudReplDeleteSnapshotRequest req) {
        List<CloudReplDeleteVMSnapshotsReply> out = new ArrayList<>();
        for (CloudPerVMSnapshots vm : req.perVmSnapshots) {
            List<CloudReplErrorCode> errors = new ArrayList<>();
            for (SnapshotGlobalId id : vm.snapshotGlobalIds) {
                Snapshots.Taken t = copy(req.filter, vm.vmId, id);
                if (t != null) {
                    uploaded(req.filter).remove(t);
                    event(EventNotificationType.CLOUD_SNAPSHOT_DELETION_COMPLETED, id, 0, req.filter);
                }
                errors.add(t == null ? CloudReplErrorCode.CloudReplErrSnapshotNotFound : CloudReplErrorCode.CloudReplErrNoError);
            }
            out.add(new CloudReplDeleteVMSnapshotsReply(errors));
        }
        return new CloudReplDeleteSnapshotsReply(out);
    }

    /** The snapshots that this VMstore keeps in the cloud: all held here. */
    public synchronized long getNumSnapshotManagedByVMStore() {
        long n = 0;
        for (List<Snapshots.Taken> l : uploaded.values()) {
            n += l.size();
        }
        return n;
    }

    /**
     * Brings a copy in the cloud back as a new local snapshot of the VM named, under a restore
     * configuration whose last snapshot received is that one: the restore is done at once.
     */
    public synchronized CloudReplVMSnapshotRestoreReply vmSnapshotRestore(CloudReplVMSnapshotRestoreRequest req) {
        Snapshots.Taken t = copy(req.filter, null, req.SnapshotGlobalId);
        if (t == null) {
            return new CloudReplVMSnapshotRestoreReply(destinations.containsKey(req.filter.destId)
                    ? CloudReplErrorCode.CloudReplErrSnapshotNotFound : CloudReplErrorCode.CloudReplErrDestinationNotFound, 0);
        }
        SnapshotAttributes a = new SnapshotAttributes(t.attrs);
        long now = System.currentTimeMillis();
        a.vmId = req.VmId;
        a.vmName = req.VmName;
        a.vcenterInstanceUUID = req.VCenterInstanceUUID;
        a.cloudSnapshotRestoreTimeMs = now;
        a.lastUpdateTimeMs = now;
        a.replicaRetentionMinutes = req.retentionMinutes;
        a.expirationTimeMs = req.retentionMinutes < 0 ? -1 : now + req.retentionMinutes * 60000L;
        Snapshots.Taken r = repl.ds.snapshots.addReplica(a, t.files);
        CloudReplStatusInfo c = config(req.SMFlags, req.VmName, req.VmId, req.VCenterInstanceUUID, req.filter.destId, true);
        c.syncTime = t.attrs.creationTimeMs;
        c.lastReplicatedSnapshotGlobalId = r.attrs.snapshotGlobalId;
        long id = repl.newId();
        configs.put(id, c);
        event(EventNotificationType.SNAPSHOT_CREATION, r.attrs.snapshotGlobalId, 0, req.filter);
        event(EventNotificationType.CLOUD_SNAPSHOT_RESTORE_COMPLETION, req.SnapshotGlobalId, id, req.filter);
        return new CloudReplVMSnapshotRestoreReply(CloudReplErrorCode.CloudReplErrNoError, id);
    }

    public synchronized CloudReplListVmConfigsInfo listConfigs() {
        return new CloudReplListVmConfigsInfo(new ArrayList<>(configs.keySet()), CloudReplErrorCode.CloudReplErrNoError);
    }

    public synchronized CloudReplDeleteConfigReply deleteReplConfigs(CloudReplDeleteConfigRequest req) {
        List<CloudReplErrorCode> out = new ArrayList<>();
        for (Long id : req.replIds) {
            out.add(configs.remove(id) == null ? CloudReplErrorCode.CloudReplErrVmNotFound : CloudReplErrorCode.CloudReplErrNoError);
        }
        return new CloudReplDeleteConfigReply(out);
    }

    public synchronized CloudReplPauseVmsReply replPauseVms(CloudReplPauseVmsRequest req) {
        List<CloudReplErrorCode> out = new ArrayList<>();
        for (Long id : req.replIds) {
            CloudReplStatusInfo c = configs.get(id);
            if (c != null) {
                c.enabled = !req.pause;
            }
            out.add(c == null ? CloudReplErrorCode.CloudReplErrVmNotFound : CloudReplErrorCode.CloudReplErrNoError);
        }
        return new CloudReplPauseVmsReply(out);
    }

    /** A configuration as it stands now: enabled only while it, its destination and outgoing replication are. */
    private CloudReplStatusInfo status(long id) {
        CloudReplStatusInfo c = configs.get(id);
        if (c == null) {
            return null;
        }
        CloudReplStatusInfo s = new CloudReplStatusInfo(c);
        CloudReplDestinationInfo d = destinations.get(c.destId);
        s.enabled = c.enabled && d != null && d.enabled && !outgoingPaused;
        return s;
    }

    public synchronized CloudReplStateReply getState(CloudReplStateRequest req) {
        List<CloudReplGetStateInfo> out = new ArrayList<>();
        for (Long id : req.replIds) {
            CloudReplStatusInfo s = status(id);
            out.add(s == null ? new CloudReplGetStateInfo(CloudReplErrorCode.CloudReplErrVmNotFound, new CloudReplBasicStats(),
                    new CloudReplStatusInfo()) : new CloudReplGetStateInfo(CloudReplErrorCode.CloudReplErrNoError, new CloudReplBasicStats(), s));
        }
        return new CloudReplStateReply(out);
    }

    public synchronized CloudReplVmStatusReply vmStatus(CloudReplVmStatusRequest req) {
        List<CloudReplGetStatusOnly> out = new ArrayList<>();
        for (Long id : req.replIds) {
            CloudReplStatusInfo s = status(id);
            out.add(s == null ? new CloudReplGetStatusOnly(CloudReplErrorCode.CloudReplErrVmNotFound, new CloudReplStatusInfo())
                    : new CloudReplGetStatusOnly(CloudReplErrorCode.CloudReplErrNoError, s));
        }
        return new CloudReplVmStatusReply(out);
    }

    /** No transfer is counted: every counter is zero. */
    public synchronized CloudReplDestStatsReply getStatsDest(CloudReplDestStatsRequest req) {
        List<CloudReplGetStatsInfo> out = new ArrayList<>();
        for (Long id : req.destIds) {
            out.add(new CloudReplGetStatsInfo(destinations.containsKey(id) ? CloudReplErrorCode.CloudReplErrNoError
                    : CloudReplErrorCode.CloudReplErrDestinationNotFound, new CloudReplBasicStats()));
        }
        return new CloudReplDestStatsReply(out);
    }

    public synchronized CloudReplPauseIncomingReply pauseAllIncoming(CloudReplPauseIncomingReq replPauseReq) {
        incomingPaused = replPauseReq.pause;
        return new CloudReplPauseIncomingReply(CloudReplErrorCode.CloudReplErrNoError);
    }

    public synchronized CloudReplPauseOutgoingReply pauseAllOutgoing(CloudReplPauseOutgoingReq replPauseReq) {
        outgoingPaused = replPauseReq.pause;
        return new CloudReplPauseOutgoingReply(CloudReplErrorCode.CloudReplErrNoError);
    }

    public synchronized CloudReplGetOutgoingPauseStateReply getOutgoingPauseState() {
        return new CloudReplGetOutgoingPauseStateReply(CloudReplErrorCode.CloudReplErrNoError, outgoingPaused);
    }

    public synchronized CloudReplGetIncomingPauseStateReply getIncomingPauseState() {
        return new CloudReplGetIncomingPauseStateReply(CloudReplErrorCode.CloudReplErrNoError, incomingPaused);
    }

    /** The engine's error catalogue: one entry per code, named by the code. */
    public CloudReplGetErrorInfoReply getErrorInfo(CloudReplGetErrorInfoRequest cloudReplStateRequest) {
        List<CloudReplErrorFullInfo> out = new ArrayList<>();
        for (CloudReplErrorCode code : CloudReplErrorCode.values()) {
            String name = code.name();
            out.add(new CloudReplErrorFullInfo(code, name, name.replaceFirst("^CloudReplErr", ""), name));
        }
        return new CloudReplGetErrorInfoReply(out);
    }
}
