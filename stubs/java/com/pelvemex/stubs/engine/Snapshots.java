/*
 * Keeps snapshots in memory in a map keyed by increasing ids, each holding copies of the file
 * bytes read from the shared Files tree and attributes copied from the caller's. The constructor
 * registers itself on that tree. A global id resolves only when its creator filesystem UUID
 * matches filesystemUUID, ignoring case. Creating or deleting a snapshot queues an event that
 * getFilesystemEvents drains. Cloning writes copies of a snapshot's files into new directories and
 * counts clone references, which block deletion under the DELETE_ON_ZERO_CLONE_REFERENCES policy.
 * High-frequency timers run on one scheduler thread that calls createSnapshots and later expire,
 * so the methods synchronize on the instance to share state with that thread.
 */
package com.pelvemex.stubs.engine;

import com.pelvemex.ipc.generated.CloneKind;
import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.CloneSnapshotInfo;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.EventNotificationEventsInfo;
import com.pelvemex.ipc.generated.EventNotificationInfo;
import com.pelvemex.ipc.generated.EventNotificationType;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.ipc.generated.SnapshotCreationTimeParameters;
import com.pelvemex.ipc.generated.SnapshotDeletionPolicy;
import com.pelvemex.ipc.generated.SnapshotDeletionState;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFilter;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.SnapshotGlobalIdAndUpdateTime;
import com.pelvemex.ipc.generated.SnapshotKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the storage engine's Snapshot service: a snapshot keeps a copy of its files'
 * contents and the attributes it was taken with; clones are made from those copies.
 */
class Snapshots {

    static class Taken {
        final SnapshotAttributes attrs;
        final Map<String, byte[]> files = new LinkedHashMap<>();

        Taken(SnapshotAttributes attrs) {
            this.attrs = attrs;
        }
    }

    final Files fs;
    final TreeMap<Long, Taken> taken = new TreeMap<>();
    final AtomicLong ids = new AtomicLong(1);
    final AtomicLong cloneIds = new AtomicLong(1);
    final List<EventNotificationInfo> events = new ArrayList<>();
    /** VM id to its high-frequency snapshot timer, and to the files, attributes and times it was started with. */
    final Map<String, ScheduledFuture<?>> highFrequency = new TreeMap<>();
    final Map<String, List<Object>> highFrequencyAsked = new TreeMap<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    static final int MAX_FILES = Integer.getInteger("stub.snapshot.maxFiles", 1024);
    String filesystemUUID;

    Snapshots(Files fs) {
        this.fs = fs;
        fs.snapshots = this;
    }

    private Taken find(SnapshotGlobalId id) {
        return id != null && filesystemUUID.equalsIgnoreCase(id.creatorFilesystemUUID) ? taken.get(id.creatorSnapshotId) : null;
    }

    synchronized byte[] fileContents(SnapshotGlobalId id, String path) {
        Taken t = find(id);
        return t == null ? null : t.files.get(path);
    }

    synchronized boolean holdsFile(long fileId) {
        for (Taken t : taken.values()) {
            if (t.attrs.fileIds.contains(fileId)) {
                return true;
            }
        }
        return false;
    }

    synchronized long logicalBytes() {
        long n = 0;
        for (Taken t : taken.values()) {
            n += t.attrs.totalLogicalSpaceUsed;
        }
        return n;
    }

    private void event(EventNotificationType type, SnapshotGlobalId id) {
        EventNotificationInfo e = new EventNotificationInfo();
        e.eventTimeMs = System.currentTimeMillis();
        e.eventType = type;
        e.snapshotGlobalId = id;
        events.add(e);
    }

    public synchronized List<SnapshotCreationInfo> createSnapshots(List<List<String>> filenames, List<SnapshotAttributes> attrs,
            boolean reuseSnapshots) {
        List<SnapshotCreationInfo> out = new ArrayList<>();
        for (int i = 0; i < filenames.size(); i++) {
            SnapshotCreationInfo info = new SnapshotCreationInfo();
            SnapshotAttributes a = new SnapshotAttributes(attrs.get(i));
            Taken t = new Taken(a);
            a.fileIds = new ArrayList<>();
            a.filePaths = new ArrayList<>();
            a.totalLogicalSpaceUsed = 0;
            info.errorCode = filenames.get(i).size() > MAX_FILES ? SnapshotErrorCode.SNAPSHOT_TOO_MANY_FILES : SnapshotErrorCode.NO_ERROR;
            for (String name : filenames.get(i)) {
                String p = Files.norm(name);
                Files.Node n = fs.lookup(p);
                if (n == null || n.dir || info.errorCode != SnapshotErrorCode.NO_ERROR) {
                    info.errorCode = info.errorCode == SnapshotErrorCode.NO_ERROR ? SnapshotErrorCode.FILE_NOT_FOUND : info.errorCode;
                    break;
                }
                t.files.put(p, n.data.clone());
                a.fileIds.add(n.id);
                a.filePaths.add(p);
                a.totalLogicalSpaceUsed += n.data.length;
            }
            if (info.errorCode == SnapshotErrorCode.NO_ERROR) {
                long now = System.currentTimeMillis();
                a.snapshotId = ids.getAndIncrement();
                a.snapshotGlobalId = new SnapshotGlobalId(filesystemUUID, a.snapshotId);
                a.creationTimeMs = a.creationTimeMs == 0 ? now : a.creationTimeMs;
                a.lastUpdateTimeMs = now;
                a.totalPhysicalSpaceUsed = a.totalLogicalSpaceUsed;
                a.deletionState = SnapshotDeletionState.SNAPSHOT_NOT_MARKED_FOR_DELETION;
                a.errorCode = SnapshotErrorCode.NO_ERROR;
                taken.put(a.snapshotId, t);
                info.snapshotGlobalId = a.snapshotGlobalId;
                event(EventNotificationType.SNAPSHOT_ATTRIBUTE_MODIFICATION, a.snapshotGlobalId);
            }
            out.add(info);
        }
        return out;
    }

    public synchronized List<SnapshotErrorCode> deleteSnapshots(List<SnapshotGlobalId> snapshotGlobalIds) {
        List<SnapshotErrorCode> out = new ArrayList<>();
        for (SnapshotGlobalId id : snapshotGlobalIds) {
            Taken t = find(id);
            if (t == null) {
                out.add(SnapshotErrorCode.SNAPSHOT_NOT_FOUND);
            } else if (t.attrs.numCloneReferences > 0
                    && t.attrs.deletionPolicy == SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES) {
                out.add(SnapshotErrorCode.CANNOT_DELETE_SNAPSHOT_RESERVED_FOR_CLONING);
            } else {
                taken.remove(id.creatorSnapshotId);
                event(EventNotificationType.SNAPSHOT_DELETION_INITIATED, id);
                out.add(SnapshotErrorCode.NO_ERROR);
            }
        }
        return out;
    }

    private boolean matches(Taken t, SnapshotFilter f) {
        SnapshotAttributes a = t.attrs;
        switch (f.filterKind) {
            case RETURN_SNAPSHOTS_FOR_VM_ID:
                return f.id != null && f.id.equals(a.vmId);
            case RETURN_ALL_ORPHANED_SNAPSHOTS:
                for (String p : a.filePaths) {
                    if (fs.lookup(p) != null) {
                        return false;
                    }
                }
                return true;
            case RETURN_SNAPSHOTS_FOR_SYNC_REPL_ID:
                return String.valueOf(a.syncReplId).equals(f.id);
            case RETURN_SNAPSHOTS_FOR_PATH:
                return a.filePaths.contains(Files.norm(f.id));
            default:
                return true;
        }
    }

    public synchronized List<SnapshotGlobalId> listSnapshotGlobalIds(SnapshotFilter filter) {
        List<SnapshotGlobalId> out = new ArrayList<>();
        for (Taken t : taken.values()) {
            if (matches(t, filter)) {
                out.add(t.attrs.snapshotGlobalId);
            }
        }
        return out;
    }

    public synchronized List<SnapshotGlobalIdAndUpdateTime> listSnapshotGlobalIdsWithUpdateTime(SnapshotFilter filter) {
        List<SnapshotGlobalIdAndUpdateTime> out = new ArrayList<>();
        for (Taken t : taken.values()) {
            if (matches(t, filter)) {
                out.add(new SnapshotGlobalIdAndUpdateTime(t.attrs.snapshotGlobalId, SnapshotErrorCode.NO_ERROR,
                        t.attrs.lastUpdateTimeMs));
            }
        }
        return out;
    }

    public synchronized List<Long> listSnapshots(SnapshotFilter filter) {
        List<Long> out = new ArrayList<>();
        for (Taken t : taken.values()) {
            if (matches(t, filter)) {
                out.add(t.attrs.snapshotId);
            }
        }
        return out;
    }

    public List<Long> listSnapshotIds(SnapshotFilter filter) {
        return listSnapshots(filter);
    }

    public synchronized long numSnapshots() {
        return taken.size();
    }

    public synchronized List<SnapshotAttributes> snapshotAttributes(List<SnapshotGlobalId> snapshotGlobalIds) {
        List<SnapshotAttributes> out = new ArrayList<>();
        for (SnapshotGlobalId id : snapshotGlobalIds) {
            Taken t = find(id);
            SnapshotAttributes a = t == null ? new SnapshotAttributes() : new SnapshotAttributes(t.attrs);
            if (t == null) {
                a.snapshotGlobalId = id;
                a.errorCode = SnapshotErrorCode.SNAPSHOT_NOT_FOUND;
            }
            out.add(a);
        }
        return out;
    }

    public synchronized EventNotificationEventsInfo getFilesystemEvents(int maxEventsToReturn) {
        // a negative count asks for all queued events
        int n = maxEventsToReturn < 0 ? events.size() : Math.min(maxEventsToReturn, events.size());
        List<EventNotificationInfo> out = new ArrayList<>(events.subList(0, n));
        events.subList(0, out.size()).clear();
        return new EventNotificationEventsInfo(0, out);
    }

    /** Writes the snapshot's files into each destination directory, under their own names. */
    public synchronized CloneSnapshotRequestInfo cloneSnapshot(SnapshotGlobalId id, List<String> destPaths, CloneKind cloneKind) {
        CloneSnapshotRequestInfo r = new CloneSnapshotRequestInfo();
        r.cloneInfo = new ArrayList<>();
        r.cloneFileNames = new ArrayList<>();
        Taken t = find(id);
        if (t == null) {
            r.errCode = SnapshotErrorCode.SNAPSHOT_NOT_FOUND;
            return r;
        }
        for (String dest : destPaths) {
            String d = Files.norm(dest);
            CloneSnapshotInfo info = new CloneSnapshotInfo(cloneIds.getAndIncrement(), dest, SnapshotErrorCode.NO_ERROR);
            if (fs.lookup(d) != null) {
                info.errorCode = SnapshotErrorCode.CLONE_SNAPSHOT_INPUT_DIR_EXISTS;
            } else {
                for (Map.Entry<String, byte[]> f : t.files.entrySet()) {
                    String name = d + f.getKey().substring(f.getKey().lastIndexOf('/'));
                    fs.make(name, false).data = f.getValue().clone();
                    r.cloneFileNames.add(new CloneSnapshotFileName(f.getKey(), name));
                }
                t.attrs.numCloneReferences++;
            }
            r.cloneInfo.add(info);
        }
        r.errCode = SnapshotErrorCode.NO_ERROR;
        return r;
    }

    /** Keeps attributes a, with a copy of the files, as a new replica snapshot of this engine. */
    synchronized Taken addReplica(SnapshotAttributes a, Map<String, byte[]> files) {
        Taken r = new Taken(a);
        r.files.putAll(files);
        a.isReplica = true;
        a.numCloneReferences = 0;
        a.snapshotId = ids.getAndIncrement();
        a.snapshotGlobalId = new SnapshotGlobalId(filesystemUUID, a.snapshotId);
        taken.put(a.snapshotId, r);
        return r;
    }

    /** Files cloned in one request: as many as one snapshot may hold here. */
    public long cloneSnapshotBatchSize() {
        return MAX_FILES;
    }

    /**
     * Takes each VM's snapshot on its timer; the high-frequency ones are deleted after the retention asked for.
     * A VM asked again for the files, attributes and times it has keeps its timer running; the times the caller
     * stamps on the attributes are the timer's to set.
     */
    public synchronized void enableHighFrequencySnapshotCreation(List<String> vmIds, List<List<String>> filenames,
            List<SnapshotAttributes> attrs, List<SnapshotCreationTimeParameters> timeParams) {
        for (int i = 0; i < vmIds.size(); i++) {
            List<List<String>> files = java.util.Collections.singletonList(filenames.get(i));
            SnapshotAttributes a = new SnapshotAttributes(attrs.get(i));
            a.creationTimeMs = a.expirationTimeMs = a.lastUpdateTimeMs = 0;
            SnapshotCreationTimeParameters t = timeParams.get(i);
            List<Object> asked = java.util.Arrays.asList(files, a, t);
            if (asked.equals(highFrequencyAsked.get(vmIds.get(i)))) {
                continue;
            }
            disableHighFrequencySnapshotCreation(java.util.Collections.singletonList(vmIds.get(i)));
            highFrequencyAsked.put(vmIds.get(i), asked);
            highFrequency.put(vmIds.get(i), timer.scheduleAtFixedRate(() -> {
                SnapshotAttributes now = new SnapshotAttributes(a);
                now.snapshotKind = SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT;
                now.creationTimeMs = System.currentTimeMillis();
                now.expirationTimeMs = now.creationTimeMs + t.retentionSeconds * 1000L;
                createSnapshots(files, java.util.Collections.singletonList(now), false);
                timer.schedule(Snapshots.this::expire, t.retentionSeconds * 1000L + 1, TimeUnit.MILLISECONDS);
            }, t.initialDelaySeconds, Math.max(1, t.intervalSeconds), TimeUnit.SECONDS));
        }
    }

    public synchronized void disableHighFrequencySnapshotCreation(List<String> vmIds) {
        for (String id : vmIds) {
            highFrequencyAsked.remove(id);
            ScheduledFuture<?> f = highFrequency.remove(id);
            if (f != null) {
                f.cancel(false);
            }
        }
    }

    private synchronized void expire() {
        List<SnapshotGlobalId> due = new ArrayList<>();
        for (Taken t : taken.values()) {
            if (t.attrs.snapshotKind == SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT
                    && t.attrs.expirationTimeMs < System.currentTimeMillis() && t.attrs.numCloneReferences == 0) {
                due.add(t.attrs.snapshotGlobalId);
            }
        }
        deleteSnapshots(due);
    }
}
