/*
 * Serves the management layer's snapshot requests: it lists snapshots with filtering and paging,
 * turns snapshot jobs into hourly, daily and weekly schedule views, and creates and deletes
 * snapshots. Listing goes from snapshot global ids through batched attribute lookups in the
 * snapshot inventory, then the per-snapshot test in isFiltered, then buildSnapshot, then
 * replication tagging, into one SsListSo. deleteSnapshots reuses that path to get names and times
 * for its error messages. The schedule getters read every job from the SnapshotManager, convert
 * those whose id has the matching prefix, put the default job first and cap the list at
 * MAX_SCHEDULE. Two caches guarded by one lock map page ids to cached lists, which findPageCache
 * reads.
 */
package com.pelvemex.management;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.event.SnapshotEventInfo;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotDeletionPolicy;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.job.CompositeSchedule;
import com.pelvemex.job.CronSchedule;
import com.pelvemex.job.JobSchedule;
import com.pelvemex.job.JobService;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.platform.dataTransfer.DailySnapshotSchedule;
import com.pelvemex.platform.dataTransfer.GetSnapshotFilter;
import com.pelvemex.platform.dataTransfer.HourlySnapshotSchedule;
import com.pelvemex.platform.dataTransfer.InParamSo;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.SnapshotCreateRequest;
import com.pelvemex.platform.dataTransfer.SnapshotDeleteRequest;
import com.pelvemex.platform.dataTransfer.SsListSo;
import com.pelvemex.platform.dataTransfer.SsSo;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.dataTransfer.WeeklySnapshotSchedule;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.snapshot.Adapter;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The inventory and replication manager come from their singletons at construction, and the
 * SnapshotManager is passed in. buildSnapshot, createSnapshots and deleteSnapshots still call
 * SnapshotManager.getInstance() themselves, so only the schedule getters use the injected manager.
 */
public class PelvemexSystemSnapshots {
    /**
     * Caps how many schedules each get*SnapshotSchedules method returns, with the default or
     * placeholder schedule counted among them. It is also the capacity given to
     * getSsListRequestMap.
     */
    private static final int MAX_SCHEDULE = 20;

    private static final Logger logger = Logger.getLogger("management");

    private SnapshotManager snapshotManager;

    private SnapshotInventory snapshotInventory;

    private ReplManager replManager;

    /**
     * One timer serves every buildSnapshotList call on this instance. It is started at the top of
     * each call and stopped and logged at debug level at the end.
     */
    private PerformanceTimer getSnapshotListTimer = new PerformanceTimer("getSnapshotList");

    public PelvemexSystemSnapshots(SnapshotManager snapshotManager) {
        this.snapshotManager = snapshotManager;
        snapshotInventory = SnapshotInventoryImpl.getInstance();
        replManager = ReplManager.getInstance();
    }

    /**
     * A null inParam yields null. A null or empty pageId yields a fresh random UUID string, which
     * is not written back to inParam. Any other pageId is returned unchanged, so a client that
     * reuses a page id keeps addressing the same cache entry.
     */
    public String getOrGeneratePageId(InParamSo inParam) {
        String pageId = null;
        if (inParam != null) {
            if (inParam.pageId == null || inParam.pageId.length() == 0) {
                UUID key = UUID.randomUUID();
                pageId = key.toString();
            }
            else {
                return inParam.pageId;
            }
        }
        return pageId;
    }

    /**
     * Looks up a cached list in two steps: the page id maps to a cache key in getSsListRequestMap,
     * and that key maps to an SsListSo in ssListSoCache. A null page id, an unknown page id, or a
     * key whose list is no longer cached all return null, and the caller must then build the list
     * again.
     */
    private SsListSo findPageCache(String pageId, InParamSo inParam) {
        if (pageId == null) {
            return null;
        }
        // Both map reads and the changes to the cached entry happen under ssListSoCacheLock.
        // Concurrent callers therefore never see one cache updated while the other is half-read.
        synchronized (ssListSoCacheLock) {
            String cacheKey = getSsListRequestMap.get(pageId);
            if (cacheKey != null) {
                SsListSo cacheData = ssListSoCache.get(cacheKey);
                if (cacheData != null) {
                    if (inParam != null) {
                        SsListSo result = new SsListSo();
                        // The caller's inParam gets the page id, and the cached list's inParam is
                        // replaced by the caller's before fillPageList runs. The page written into
                        // the new result therefore follows this request's paging settings. The
                        // cached entry keeps the most recent caller's inParam afterwards.
                        inParam.pageId = pageId;
                        cacheData.inParam = inParam;
                        cacheData.fillPageList(result.getList());
                        result.inParam = inParam;
                        // The total count comes from the cached list, not from the page, so the
                        // client sees the number of all ids the list was built from.
                        result.inParam.absoluteTotalItem = cacheData.absoluteTotalItem;
                        return result;
                    }
                    else {
                        // Without paging parameters the caller gets a new SsListSo made by the
                        // copy constructor from the cached one, not the cached object itself.
                        return new SsListSo(cacheData);
                    }
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }
        }
    }

    /**
     * Builds one SsListSo from snapshot global ids. Attributes are fetched batch by batch, each
     * snapshot is filtered, converted with buildSnapshot and tagged with replication data, and
     * sorting and paging are applied only when inParam is non-null. deleteSnapshots calls this
     * with a null inParam and a null filter to get every errorless snapshot without paging.
     * absoluteTotalItem is set to the size of the input before any filtering or error skipping.
     */
    private SsListSo buildSnapshotList(List<SnapshotGlobalIdWrapper> ids, InParamSo inParam, GetSnapshotFilter filter) throws PelvemexSystem.OperationFailedException {
        getSnapshotListTimer.start();
        List<SnapshotAttributes> attrs = new ArrayList<SnapshotAttributes>();

        SsListSo listSo = new SsListSo();
        listSo.inParam = inParam;

        logger.debug("snapshot attribute size:" + ids.size());

        listSo.setAbsoluteTotalItem(ids.size());

        // Snapshot attributes are fetched in batches of ssPageSize ids.
        int ssPageSize = 2000;
        // Ceiling division. For example, 4500 ids give (4500 + 1999) / 2000 = 3 batches, covering
        // indexes 0–1999, 2000–3999 and 4000–4499.
        int loopCount = (ids.size() + ssPageSize - 1) / ssPageSize;

        List<SnapshotGlobalIdWrapper> targetIds = new ArrayList<SnapshotGlobalIdWrapper>();
        // The loopIndex == 0 term makes the loop run at least once. With an empty id list,
        // loopCount is 0, one pass runs with an empty batch, and the inventory is called with an
        // empty list.
        for (int loopIndex = 0; loopIndex == 0 || loopIndex < loopCount; loopIndex++) {
            int startIndex = loopIndex * ssPageSize;
            int endIndex = startIndex + ssPageSize;

            // targetIds and attrs are reused across batches, so they are cleared before each batch
            // is filled.
            targetIds.clear();
            attrs.clear();

            while (startIndex < endIndex && startIndex < ids.size()) targetIds.add(ids.get(startIndex++));

            try {
                // The result replaces attrs outright. The loop below relies on attrs having an
                // entry for each id in targetIds, in the same order.
                attrs = snapshotInventory.getSnapshotAttributes(targetIds);
            } catch (Exception e) {
                logger.error("getAllSnapshotAttributes failed:" + Log.backtrace(e));
                // A failed batch is logged and skipped, so its snapshots are missing from the list
                // while absoluteTotalItem still counts them. The per-batch sort and purge are also
                // skipped for that pass.
                continue;
            }

            for (int i = 0; i < targetIds.size(); i++) {
                SnapshotAttributes s = attrs.get(i);

                // isFiltered returns true when the snapshot matches, so a false result drops it.
                if (!isFiltered(s, filter)) {
                    continue;
                }

                // Snapshots whose attributes carry an error code are logged and left out of the
                // list.
                if (s.errorCode != SnapshotErrorCode.NO_ERROR) {
                    logger.error("snapshot  " + targetIds.get(i) + " attribute error:" + s.errorCode);
                } else {
                    SsSo so = buildSnapshot(s, targetIds.get(i).toString());

                    ReplVmConfiguration incomingReplVmConfig = null;
                    ReplVmConfiguration outgoingReplVmConfig = null;
                    String vmInstanceUuid = s.getVcenterInstanceUUID();
                    long replId = -1L;
                    // The incoming replication configuration is checked first, and the outgoing
                    // one is checked only when there is no incoming one. replId stays -1 when the
                    // VM is in neither, and the snapshot then gets no replication fields.
                    incomingReplVmConfig = replManager.findIncomingReplVmConfiguration(vmInstanceUuid);
                    if (incomingReplVmConfig == null) {
                        outgoingReplVmConfig = replManager.findOutgoingReplVmConfiguration(vmInstanceUuid);
                        if (outgoingReplVmConfig != null){
                            replId = outgoingReplVmConfig.getReplId();
                        }
                    } else {
                        replId = incomingReplVmConfig.getReplId();
                    }

                    if (replId != -1L) {
                        SsSo latestSnapshot = Adapter.toSsSoFromSnapshot(snapshotInventory.getLatestSnapshot(vmInstanceUuid));
                        // replConfigDependent is set when the batch holds a single id, or when
                        // this snapshot is the VM's latest. For example, in a batch of 50 ids,
                        // only the latest snapshot of a replicated VM is flagged. A single-id
                        // lookup flags that snapshot whether or not it is the latest.
                        if (targetIds.size() > 1 && (latestSnapshot == null || !latestSnapshot.id.equals(so.id))) {
                        } else {
                            so.replConfigDependent = true;
                        }
                        so.replId = replId;
                    }

                    listSo.add(so);
                }
            }

            // With paging parameters, sort and purge run after every batch rather than once at the
            // end, so each batch is merged into an already sorted list.
            if (inParam != null) {
                listSo.sort();
                listSo.purge();
            }
        }

        // The page is cut only once, after all batches have been merged.
        if (inParam != null) {
            listSo.fillPageList();
        }


        getSnapshotListTimer.stop();
        logger.debug(getSnapshotListTimer.toString());

        return listSo;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Utils functions
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static SsSo buildSnapshot(SnapshotAttributes s, String snapshotId) {
        // Converts one attribute record into the SsSo transfer object that lists return. It is
        // static and public, so other code can convert attributes without an instance. The caller
        // supplies the snapshot id string, which becomes so.id. buildSnapshotList passes the
        // global id's toString(), and deleteSnapshots keys its lookup map by that string.
        SsSo so = new SsSo();

        so.c = s.getSnapshotName();
        so.id = snapshotId;
        // Consistency is derived only from whether a VMware snapshot was taken. Every other
        // snapshot is reported as crash consistent.
        if (s.isVmwareSnapshotTaken()) {
            so.consistency = SnapshotConsistency.VM_CONSISTENT;
        } else {
            so.consistency = SnapshotConsistency.CRASH_CONSISTENT;
        }
        // The expiration time is computed by the SnapshotManager singleton from the attributes,
        // not read from a field.
        so.expirationTime = new Date(SnapshotManager.getInstance().getExpirationTimeInMs(s));

        so.replicaRetentionMinutes = s.getReplicaRetentionMinutes();
        // The IPC kind is mapped onto the transfer enum of the same name. A kind not listed here
        // leaves so.kind null.
        if (s.snapshotKind == SnapshotKind.SCHEDULED_SNAPSHOT) {
            so.kind = com.pelvemex.platform.dataTransfer.SnapshotKind.SCHEDULED_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.USER_GENERATED_SNAPSHOT) {
            so.kind = com.pelvemex.platform.dataTransfer.SnapshotKind.USER_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT) {
            so.kind = com.pelvemex.platform.dataTransfer.SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.VAAI_GENERATED_SNAPSHOT) {
            so.kind = com.pelvemex.platform.dataTransfer.SnapshotKind.VAAI_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.ODX_GENERATED_SNAPSHOT) {
            so.kind = com.pelvemex.platform.dataTransfer.SnapshotKind.ODX_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT) {
            so.kind = com.pelvemex.platform.dataTransfer.SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.HYPERV_SHARE_SNAPSHOT) {
            so.kind = com.pelvemex.platform.dataTransfer.SnapshotKind.HYPERV_SHARE_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.CINDER_GENERATED_SNAPSHOT) {
            so.kind = com.pelvemex.platform.dataTransfer.SnapshotKind.CINDER_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT) {
            so.kind = com.pelvemex.platform.dataTransfer.SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT;
        }
        so.numCloneReferences = s.numCloneReferences;
        // The deletion policy is mapped the same way, and an unlisted policy leaves
        // so.deletionPolicy null.
        if (s.deletionPolicy == SnapshotDeletionPolicy.DELETE_ON_EXPIRATION) {
            so.deletionPolicy = com.pelvemex.platform.dataTransfer.SnapshotDeletionPolicy.DELETE_ON_EXPIRATION;
        } else if (s.deletionPolicy == SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES) {
            so.deletionPolicy = com.pelvemex.platform.dataTransfer.SnapshotDeletionPolicy.DELETE_ON_ZERO_CLONE_REFERENCES;
        } else if (s.deletionPolicy == SnapshotDeletionPolicy.DELETE_ON_SYNCREPL_RESYNC_COMPLETE) {
            so.deletionPolicy = com.pelvemex.platform.dataTransfer.SnapshotDeletionPolicy.DELETE_ON_SYNCREPL_RESYNC_COMPLETE;
        }
        so.vi = s.getVcenterInstanceUUID();
        // Workaround for VAAI/ODX snapshots that are taken with an empty vm name.
        so.vm = s.getVmName();
        // The VM is looked up by its vCenter instance UUID. A VM the hypervisor layer does not
        // know marks the snapshot as orphaned, and the stored name is then kept as it is.
        VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(so.vi);
        if (vm != null) {
            // When the VM is known, the hypervisor's current VM name replaces the stored name if
            // the stored one is blank or the kind is one of those listed in isVaaiSnapshot.
            if (StringUtils.isBlank(so.vm) || isVaaiSnapshot(s)) {
                so.vm = vm.name();
            }
            so.orphaned = false;
        } else {
            so.orphaned = true;
        }
        so.ct = new Date(s.getCreationTimeMs());
        so.cn = s.getSnapshotCreator();
        // Logical and physical space are converted from bytes to megabytes and narrowed to float
        // for the transfer object.
        so.size = (float) Util.convertBytesToMB(s.getTotalLogicalSpaceUsed());
        so.physical_size = (float) Util.convertBytesToMB(s.getTotalPhysicalSpaceUsed());

        so.vmIsTemplate = s.vmIsTemplate;
        so.replica = s.isIsReplica();
        so.collapsed = s.isIsCollapsed();
        return so;
    }

    /*
     * Returns true if the snapshot matches every criterion of the filter.
     */
    private boolean isFiltered(SnapshotAttributes s, GetSnapshotFilter filter) {
        // not filter? then no filter for you
        if (filter == null) {
            // A null filter accepts every snapshot, so buildSnapshotList with a null filter keeps
            // every snapshot whose attributes have no error.
            return true;
        }

        String soVmName = "";
        boolean soOrphan = false;
        soVmName = s.getVmName();
        // The VM lookup and name replacement repeat the ones in buildSnapshot, so the contain test
        // runs against the same name the list will show.
        VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(s.getVcenterInstanceUUID());
        if (vm != null) {
            if (StringUtils.isBlank(soVmName) || isVaaiSnapshot(s)) {
                soVmName = vm.name();
            }
            soOrphan = false;
        } else {
            soOrphan = true;
        }
        boolean containMatch = false;
        String word = filter.getContain();
        if (word != null) {
            boolean isExactMatch = filter.isExactMatch();// true exact match; otherwise substring match
            String snapshotName = "";
            if (s.getSnapshotName() != null) {
                snapshotName = s.getSnapshotName();
            }
            if (soVmName == null) {
                soVmName = "";
            }
            // The snapshot and VM names are lowercased before comparison, while the filter word is
            // used as given. For example, with the name "Nightly-db" and the word "db", a
            // substring match succeeds on "nightly-db" and an exact match fails.
            if (isExactMatch && (snapshotName.toLowerCase().equals(word) || soVmName.toLowerCase().equals(word))) {
                containMatch = true;
            } else if (!isExactMatch && (snapshotName.toLowerCase().contains(word) || soVmName.toLowerCase().contains(word))) {
                containMatch = true;
            }
        } else {
            containMatch = true;
        }

        boolean createdTimeMatch = false;
        Date createTime = new Date(s.getCreationTimeMs());
        if (createTime != null) {
            boolean fromDateMatch = false;
            if (filter.getFromDate() != null) {
                // Both date bounds are inclusive. A snapshot created exactly at fromDate or
                // exactly at toDate passes, and a missing bound leaves that side open.
                if (createTime.compareTo(filter.getFromDate()) >= 0) {
                    fromDateMatch = true;
                }
            } else {
                fromDateMatch = true;
            }

            boolean toDateMatch = false;
            if (filter.getToDate() != null) {
                if (createTime.compareTo(filter.getToDate()) <= 0) {
                    toDateMatch = true;
                }
            } else {
                toDateMatch = true;
            }
            createdTimeMatch = fromDateMatch && toDateMatch;
        }

        boolean typeMatch = false;

        // The kind is mapped to the transfer enum so it can be compared with the filter's type
        // list.
        com.pelvemex.platform.dataTransfer.SnapshotKind soKind = null;
        if (s.snapshotKind == SnapshotKind.SCHEDULED_SNAPSHOT) {
            soKind = com.pelvemex.platform.dataTransfer.SnapshotKind.SCHEDULED_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.USER_GENERATED_SNAPSHOT) {
            soKind = com.pelvemex.platform.dataTransfer.SnapshotKind.USER_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT) {
            soKind = com.pelvemex.platform.dataTransfer.SnapshotKind.AUTO_GENERATED_CLONING_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.VAAI_GENERATED_SNAPSHOT) {
            soKind = com.pelvemex.platform.dataTransfer.SnapshotKind.VAAI_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.ODX_GENERATED_SNAPSHOT) {
            soKind = com.pelvemex.platform.dataTransfer.SnapshotKind.ODX_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT) {
            soKind = com.pelvemex.platform.dataTransfer.SnapshotKind.SCHEDULED_HIGH_FREQUENCY_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.HYPERV_SHARE_SNAPSHOT) {
            soKind = com.pelvemex.platform.dataTransfer.SnapshotKind.HYPERV_SHARE_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.CINDER_GENERATED_SNAPSHOT) {
            soKind = com.pelvemex.platform.dataTransfer.SnapshotKind.CINDER_GENERATED_SNAPSHOT;
        } else if (s.snapshotKind == SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT) {
            soKind = com.pelvemex.platform.dataTransfer.SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT;
        }
        // A null or empty type list applies no type criterion. A snapshot whose kind has no
        // mapping also passes whatever types are listed.
        if (soKind != null && filter.getType() != null && filter.getType().size() > 0) {
            if (filter.getType().contains(soKind)) {
                typeMatch = true;
            }
        } else {
            typeMatch = true;
        }

        boolean consistencyMatch = false;
        SnapshotConsistency soConsistency = null;
        if (s.isVmwareSnapshotTaken()) {
            soConsistency = SnapshotConsistency.VM_CONSISTENT;
        } else {
            soConsistency = SnapshotConsistency.CRASH_CONSISTENT;
        }
        // Consistency is derived as in buildSnapshot, and a null or empty consistency list accepts
        // both values.
        if (soConsistency != null && filter.getConsistency() != null && filter.getConsistency().size() > 0) {
            if (filter.getConsistency().contains(soConsistency)) {
                consistencyMatch = true;
            }
        } else {
            consistencyMatch = true;
        }


        boolean cloneMatch = false;
        // The has-clone list holds the strings "Yes", "No" and "Both", and the snapshot matches if
        // any selected option holds. For example, ["Yes"] rejects a snapshot with 0 clone
        // references, while ["Yes", "No"] accepts every snapshot.
        if (filter.getHasClone() != null && filter.getHasClone().size() > 0) {
            boolean bothMatch = false;
            boolean yesMatch = false;
            boolean noMatch = false;
            if (filter.getHasClone().contains("Both") || filter.getHasClone().isEmpty()) {
                bothMatch = true;
            } else {
                if (filter.getHasClone().contains("Yes")) {
                    yesMatch = s.numCloneReferences > 0;
                }
                if (filter.getHasClone().contains("No")) {
                    noMatch = s.numCloneReferences <= 0;
                }
            }
            cloneMatch = bothMatch || yesMatch || noMatch;
        } else {
            cloneMatch = true;
        }


        boolean orphanMatch = false;
        // The orphan options work like has-clone, tested against the orphan flag found from the VM
        // lookup above.
        if (filter.getIncludeOrphan() != null && filter.getIncludeOrphan().size() > 0) {
            boolean bothMatch = false;
            boolean yesMatch = false;
            boolean noMatch = false;
            if (filter.getIncludeOrphan().contains("Both") || filter.getIncludeOrphan().isEmpty()) {
                bothMatch = true;
            } else {
                if (filter.getIncludeOrphan().contains("Yes")) {
                    yesMatch = soOrphan;
                }
                if (filter.getIncludeOrphan().contains("No")) {
                    noMatch = !soOrphan;
                }
            }
            orphanMatch = bothMatch || yesMatch || noMatch;
        } else {
            orphanMatch = true;
        }

        boolean isReplicaMatch = false;
        // The replica options work the same way, tested against the attribute's isReplica field.
        if (filter.getReplica() != null && filter.getReplica().size() > 0) {
            boolean bothMatch = false;
            boolean yesMatch = false;
            boolean noMatch = false;
            if (filter.getReplica().contains("Both") || filter.getReplica().isEmpty()) {
                bothMatch = true;
            } else {
                if (filter.getReplica().contains("Yes")) {
                    yesMatch = s.isReplica;
                }
                if (filter.getReplica().contains("No")) {
                    noMatch = !s.isReplica;
                }
            }
            isReplicaMatch = bothMatch || yesMatch || noMatch;
        } else {
            isReplicaMatch = true;
        }


        // All criteria are combined with AND, and a criterion the filter leaves unset counts as a
        // match.
        return containMatch && createdTimeMatch && typeMatch && consistencyMatch && cloneMatch && orphanMatch && isReplicaMatch;
    }

    // deprecated - replaced by above snapshot attribute level filtering
    @Deprecated
    private boolean isFiltered(SsSo ssSo, GetSnapshotFilter filter) {
        // not filter? then no filter for you
        if (filter == null) {
            return true;
        }
        boolean containMatch = false;
        if (filter.getContain() != null && filter.getContain().length() > 0) {
            String word = filter.getContain();
            if ((ssSo.c != null && ssSo.c.contains(word))) {
                containMatch = true;
            }
            if (ssSo.vm != null && ssSo.vm.contains(word)) {
                containMatch = true;
            }
        } else {
            containMatch = true;
        }

        boolean createdTimeMatch = false;
        if (ssSo.ct != null) {
            boolean fromDateMatch = false;
            if (filter.getFromDate() != null) {
                if (ssSo.ct.compareTo(filter.getFromDate()) >= 0) {
                    fromDateMatch = true;
                }
            } else {
                fromDateMatch = true;
            }


            boolean toDateMatch = false;
            if (filter.getToDate() != null) {
                if (ssSo.ct.compareTo(filter.getToDate()) <= 0) {
                    toDateMatch = true;
                }
            } else {
                toDateMatch = true;
            }
            createdTimeMatch = fromDateMatch && toDateMatch;
        }

        boolean typeMatch = false;
        if (ssSo.kind != null && filter.getType() != null) {
            if (filter.getType().contains(ssSo.kind)) {
                typeMatch = true;
            }
        } else {
            typeMatch = true;
        }

        boolean consistencyMatch = false;
        if (ssSo.consistency != null && filter.getConsistency() != null) {
            if (filter.getConsistency().contains(ssSo.consistency)) {
                consistencyMatch = true;
            }
        } else {
            consistencyMatch = true;
        }


        boolean cloneMatch = false;
        if (filter.getHasClone() != null) {
            boolean bothMatch = false;
            boolean yesMatch = false;
            boolean noMatch = false;
            if (filter.getHasClone().contains("Both") || filter.getHasClone().isEmpty()) {
                bothMatch = true;
            } else {
                if (filter.getHasClone().contains("Yes")) {
                    yesMatch = ssSo.numCloneReferences > 0;
                }
                if (filter.getHasClone().contains("No")) {
                    noMatch = ssSo.numCloneReferences <= 0;
                }
            }
            cloneMatch = bothMatch || yesMatch || noMatch;
        } else {
            cloneMatch = true;
        }


        boolean orphanMatch = false;
        if (filter.getIncludeOrphan() != null) {
            boolean bothMatch = false;
            boolean yesMatch = false;
            boolean noMatch = false;
            if (filter.getIncludeOrphan().contains("Both") || filter.getIncludeOrphan().isEmpty()) {
                bothMatch = true;
            } else {
                if (filter.getIncludeOrphan().contains("Yes")) {
                    yesMatch = ssSo.orphaned;
                }
                if (filter.getIncludeOrphan().contains("No")) {
                    noMatch = !ssSo.orphaned;
                }
            }
            orphanMatch = bothMatch || yesMatch || noMatch;
        } else {
            orphanMatch = true;
        }


        return containMatch && createdTimeMatch && typeMatch && consistencyMatch && cloneMatch && orphanMatch;
    }

    /**
     * Builds the hourly schedule list from the snapshot jobs, with the Hourly_default job first.
     * When that job is missing, a placeholder schedule is put first instead. The result has at
     * most MAX_SCHEDULE entries.
     */
    public List<HourlySnapshotSchedule> getHourlySnapshotSchedules() throws PelvemexSystem.OperationFailedException {
        // When either fake flag is set, two fixed sample schedules are returned and the
        // SnapshotManager is not consulted.
        if (FakeStub.FAKE_ALL || FakeStub.FAKE_SNAPSHOT_SCHEDULE) {
            List<HourlySnapshotSchedule> list = new ArrayList<HourlySnapshotSchedule>();
            HourlySnapshotSchedule defaultHourlySchedule = new HourlySnapshotSchedule("5", "Mon-Fri", 24 * 60, 24 * 60, SnapshotConsistency.CRASH_CONSISTENT);
            list.add(defaultHourlySchedule);

            HourlySnapshotSchedule hourlySchedule = new HourlySnapshotSchedule("10, 40", "Tue,Thu", 6 * 60, 6 * 60, SnapshotConsistency.CRASH_CONSISTENT);
            list.add(hourlySchedule);

            return list;
        }

        try {
            int index = -1;
            List<HourlySnapshotSchedule> list = new ArrayList<HourlySnapshotSchedule>();

            List<SnapshotJob> jobs = this.snapshotManager.getAllJobs();
            int i = 0;
            for (SnapshotJob j : jobs) {
                String name = j.getId();
                HourlySnapshotSchedule d = getHourlySnapshotSchedule(j);
                // Duplicates are removed with list.contains, which uses the schedule class's
                // equals. The Hourly_default job is always added, even when an equal schedule is
                // already in the list.
                if (d != null && (!list.contains(d) || name.equals("Hourly_default"))) {
                    list.add(d);
                    if (name.equals("Hourly_default")) {
                        index = i;
                    }
                    // i counts only added schedules, so it equals the list position of the next
                    // addition. The default's index therefore points at the default's own entry
                    // even when jobs were skipped before it.
                    i++;
                }
            }
            // Moves the default to the front. For example, jobs Hourly_a, Daily_x and
            // Hourly_default give [a, default] with index 1, which becomes [default, a].
            if (index >= 0) {
                HourlySnapshotSchedule s = list.get(index);
                list.remove(index);
                list.add(0, s);
            } else {
                // Without a default job, a crash-consistent placeholder with retention -1 is
                // inserted at position 0. Both branches put it first; they differ only in whether
                // the list was empty.
                Log.log(Log.Message.UI_GET_SNAPSHOT_SCHEDULE_FAILED, new Object[]{"Cannot find default hourly schedule, adding one"});
                HourlySnapshotSchedule hourlySystemSchedule = new HourlySnapshotSchedule();
                hourlySystemSchedule.setConsistency(SnapshotConsistency.CRASH_CONSISTENT);
                hourlySystemSchedule.setRetention(-1);

                if (list.size() > 0) {
                    list.add(0, hourlySystemSchedule);
                } else {
                    list.add(hourlySystemSchedule);
                }
            }
            // limit the list to MAX_SCHEDULE entries
            if (list.size() <= MAX_SCHEDULE) {
                return list;
            } else {
                List<HourlySnapshotSchedule> finalList = new ArrayList<HourlySnapshotSchedule>();
                for (HourlySnapshotSchedule schedule : list) {
                    if (finalList.size() >= MAX_SCHEDULE) {
                        break;
                    }
                    finalList.add(schedule);
                }
                return finalList;
            }
        } catch (IOException e) {
            logger.debug("error getting snapshot schedule:" + Log.backtrace(e));
            throw PelvemexSystem.OperationFailedException.createInstance("getHourlySnapshotSchedules", Log.Message.UI_GET_SNAPSHOT_SCHEDULE_FAILED, e.getMessage());
        }
    }

    /**
     * Same steps as getHourlySnapshotSchedules, for jobs with the Daily_ prefix, with
     * Daily_default as the job moved to the front.
     */
    public List<DailySnapshotSchedule> getDailySnapshotSchedules() throws PelvemexSystem.OperationFailedException {
        if (FakeStub.FAKE_ALL || FakeStub.FAKE_SNAPSHOT_SCHEDULE) {
            List<DailySnapshotSchedule> list = new ArrayList<DailySnapshotSchedule>();
            DailySnapshotSchedule defaultDailySchedule = new DailySnapshotSchedule("2:30pm", "Mon-Fri", 7 * 24 * 60, 7 * 24 * 60,
                                                                                   SnapshotConsistency.VM_CONSISTENT);
            list.add(defaultDailySchedule);

            DailySnapshotSchedule dailySchedule = new DailySnapshotSchedule("6:00am, 12:00pm, 8:00pm", "Mon-Fri", 7 * 24 * 60, 7 * 24 * 60,
                                                                            SnapshotConsistency.CRASH_CONSISTENT);
            list.add(dailySchedule);

            return list;
        }

        try {
            int index = -1;
            List<DailySnapshotSchedule> list = new ArrayList<DailySnapshotSchedule>();

            List<SnapshotJob> jobs = this.snapshotManager.getAllJobs();
            int i = 0;
            for (SnapshotJob j : jobs) {
                String name = j.getId();
                DailySnapshotSchedule d = getDailySnapshotSchedule(j);
                // An equal schedule is skipped unless it comes from Daily_default. Counting i only
                // on additions keeps index aligned with the list.
                if (d != null && (!list.contains(d) || name.equals("Daily_default"))) {
                    list.add(d);
                    if (name.equals("Daily_default")) {
                        index = i;
                    }
                    i++;
                }
            }
            if (index >= 0) {
                DailySnapshotSchedule s = list.get(index);
                list.remove(index);
                list.add(0, s);
            } else {
                // With no Daily_default job, a crash-consistent placeholder with retention -1 is
                // put at the front.
                Log.log(Log.Message.UI_GET_SNAPSHOT_SCHEDULE_FAILED, new Object[]{"Cannot find default daily schedule, adding one"});
                DailySnapshotSchedule dailySnapshotSchedule = new DailySnapshotSchedule();
                dailySnapshotSchedule.setConsistency(SnapshotConsistency.CRASH_CONSISTENT);
                dailySnapshotSchedule.setRetention(-1);

                if (list.size() > 0) {
                    list.add(0, dailySnapshotSchedule);
                } else {
                    list.add(dailySnapshotSchedule);
                }
            }
            // limit the list to MAX_SCHEDULE entries
            if (list.size() <= MAX_SCHEDULE) {
                return list;
            } else {
                List<DailySnapshotSchedule> finalList = new ArrayList<DailySnapshotSchedule>();
                for (DailySnapshotSchedule schedule : list) {
                    if (finalList.size() >= MAX_SCHEDULE) {
                        break;
                    }
                    finalList.add(schedule);
                }
                return finalList;
            }
        } catch (IOException e) {
            logger.debug("error getting snapshot schedule:" + Log.backtrace(e));
            throw PelvemexSystem.OperationFailedException.createInstance("getDailySnapshotSchedules", Log.Message.UI_GET_SNAPSHOT_SCHEDULE_FAILED, e.getMessage());
        }
    }

    /**
     * Same steps as getHourlySnapshotSchedules, for jobs with the Weekly_ prefix, with
     * Weekly_default moved to the front.
     */
    public List<WeeklySnapshotSchedule> getWeeklySnapshotSchedules() throws PelvemexSystem.OperationFailedException {

        if (FakeStub.FAKE_ALL || FakeStub.FAKE_SNAPSHOT_SCHEDULE) {
            List<WeeklySnapshotSchedule> list = new ArrayList<WeeklySnapshotSchedule>();
            WeeklySnapshotSchedule defaultWeeklySchedule = new WeeklySnapshotSchedule("2:30pm", "Sat", 28 * 24 * 60, 28 * 24 * 60,
                                                                                      SnapshotConsistency.CRASH_CONSISTENT);
            list.add(defaultWeeklySchedule);

            WeeklySnapshotSchedule weeklySchedule = new WeeklySnapshotSchedule("12:30pm, 8:30pm", "Sat", 14 * 24 * 60, 14 * 24 * 60,
                                                                               SnapshotConsistency.CRASH_CONSISTENT);
            list.add(weeklySchedule);

            return list;
        }

        try {
            int index = -1;
            List<WeeklySnapshotSchedule> list = new ArrayList<WeeklySnapshotSchedule>();

            List<SnapshotJob> jobs = this.snapshotManager.getAllJobs();
            int i = 0;
            for (SnapshotJob j : jobs) {
                String name = j.getId();
                WeeklySnapshotSchedule d = getWeeklySnapshotSchedule(j);
                // An equal schedule is skipped unless it comes from Weekly_default, and i counts
                // only added schedules.
                if (d != null && (!list.contains(d) || name.equals("Weekly_default"))) {
                    list.add(d);
                    if (name.equals("Weekly_default")) {
                        index = i;
                    }
                    i++;
                }
            }
            if (index >= 0) {
                WeeklySnapshotSchedule s = list.get(index);
                list.remove(index);
                list.add(0, s);
            } else {
                // With no Weekly_default job, a crash-consistent placeholder with retention -1 is
                // put at the front.
                Log.log(Log.Message.UI_GET_SNAPSHOT_SCHEDULE_FAILED, new Object[]{"Cannot find default weekly schedule, adding one"});
                WeeklySnapshotSchedule weeklySnapshotSchedule = new WeeklySnapshotSchedule();
                weeklySnapshotSchedule.setConsistency(SnapshotConsistency.CRASH_CONSISTENT);
                weeklySnapshotSchedule.setRetention(-1);

                if (list.size() > 0) {
                    list.add(0, weeklySnapshotSchedule);
                } else {
                    list.add(weeklySnapshotSchedule);
                }
            }


            // limit the list to MAX_SCHEDULE entries
            if (list.size() <= MAX_SCHEDULE) {
                return list;
            } else {
                List<WeeklySnapshotSchedule> finalList = new ArrayList<WeeklySnapshotSchedule>();
                for (WeeklySnapshotSchedule schedule : list) {
                    if (finalList.size() >= MAX_SCHEDULE) {
                        break;
                    }
                    finalList.add(schedule);
                }
                return finalList;
            }
        } catch (IOException e) {
            logger.debug("error getting snapshot schedule:" + Log.backtrace(e));
            throw PelvemexSystem.OperationFailedException.createInstance("getWeeklySnapshotSchedules", Log.Message.UI_GET_SNAPSHOT_SCHEDULE_FAILED, e.getMessage());
        }

    }

    /**
     * Returns null for any job whose id lacks the Hourly_ prefix, which is how the list builders
     * pick their own jobs out of the full job list. The schedule's times are rebuilt from the
     * job's cron expressions, and consistency, local retention and replica retention are copied
     * from the job.
     */
    public static HourlySnapshotSchedule getHourlySnapshotSchedule(SnapshotJob job) {
        String name = job.getId();

        if (name.startsWith("Hourly_")) {
            List<String> expressions = new ArrayList<String>();

            JobSchedule s = job.getSchedule();
            // Each child of a composite schedule is cast to CronSchedule, so a composite is
            // expected to hold only cron schedules. A schedule of any other type adds no
            // expressions.
            if (CompositeSchedule.class.isInstance(s)) {
                List<JobSchedule> ss = ((CompositeSchedule) s).getSchedulers();
                for (JobSchedule js : ss) {
                    expressions.add(((CronSchedule) js).getExpression());
                }
            } else if (CronSchedule.class.isInstance(s)) {
                expressions.add(((CronSchedule) s).getExpression());
            }

            HourlySnapshotSchedule d = new HourlySnapshotSchedule();
            // With no cron expressions, the schedule keeps its constructor defaults and only
            // consistency and retention are set.
            if (expressions.size() > 0) {
                d.fromCronStrings(expressions);
            }

            d.setConsistency(job.getConsistency());
            d.setRetention(job.getRetentionMinutes());
            d.setRemoteRetention(job.getReplicaRetentionMinutes());

            return d;
        }

        return null;
    }

    /**
     * Same conversion as getHourlySnapshotSchedule, for jobs whose id starts with Daily_, and null
     * for all others.
     */
    public static DailySnapshotSchedule getDailySnapshotSchedule(SnapshotJob job) {
        String name = job.getId();

        if (name.startsWith("Daily_")) {
            List<String> expressions = new ArrayList<String>();

            JobSchedule s = job.getSchedule();
            if (CompositeSchedule.class.isInstance(s)) {
                List<JobSchedule> ss = ((CompositeSchedule) s).getSchedulers();
                for (JobSchedule js : ss) {
                    expressions.add(((CronSchedule) js).getExpression());
                }
            } else if (CronSchedule.class.isInstance(s)) {
                expressions.add(((CronSchedule) s).getExpression());
            }

            DailySnapshotSchedule d = new DailySnapshotSchedule();
            if (expressions.size() > 0) {
                d.fromCronStrings(expressions);
            }

            d.setConsistency(job.getConsistency());
            d.setRetention(job.getRetentionMinutes());
            d.setRemoteRetention(job.getReplicaRetentionMinutes());

            return d;
        }

        return null;
    }

    /**
     * Same conversion as getHourlySnapshotSchedule, for jobs whose id starts with Weekly_, and
     * null for all others.
     */
    public static WeeklySnapshotSchedule getWeeklySnapshotSchedule(SnapshotJob job) {
        String name = job.getId();

        if (name.startsWith("Weekly_")) {
            List<String> expressions = new ArrayList<String>();

            JobSchedule s = job.getSchedule();
            if (CompositeSchedule.class.isInstance(s)) {
                List<JobSchedule> ss = ((CompositeSchedule) s).getSchedulers();
                for (JobSchedule js : ss) {
                    expressions.add(((CronSchedule) js).getExpression());
                }
            } else if (CronSchedule.class.isInstance(s)) {
                expressions.add(((CronSchedule) s).getExpression());
            }

            WeeklySnapshotSchedule d = new WeeklySnapshotSchedule();
            if (expressions.size() > 0) {
                d.fromCronStrings(expressions);
            }

            d.setConsistency(job.getConsistency());
            d.setRetention(job.getRetentionMinutes());
            d.setRemoteRetention(job.getReplicaRetentionMinutes());
            return d;
        }

        return null;
    }

    /**
     * Validates every request, checks that no SyncVM workflow is active on the target VMs, and
     * asks the SnapshotManager to take the snapshots. It publishes a creation event, then fails
     * with every error message if any snapshot did not come back with an id. On success it returns
     * the new snapshots' Pelvemex UUIDs in the order of the manager's results.
     */
    public List<String> createSnapshots(List<SnapshotCreateRequest> requests, String userName)
            throws PelvemexSystem.OperationFailedException, com.pelvemex.api.rest.v310.dto.UnsupportedOperationException, ResourceNotFoundException {
        List<String> vmIds = new ArrayList<String>();
        for (int i = 0; i < requests.size(); i++) {
            SnapshotCreateRequest request = requests.get(i);
            try {
                // The source VM is identified by its Pelvemex UUID at this point. Validation
                // failures are mapped to OperationFailedException, except
                // ResourceNotFoundException, which the caller receives as it is.
                Util.validateHasVmByPelvemexUuid(request.getSourceVmUUID(), true, false);
            } catch (UnsupportedOperationException e) {
                throw PelvemexSystem.OperationFailedException.createInstance("createSnapshots", Log.Message.UI_CREATE_SNAPSHOT_FAILED, e.getMessage());
            } catch (ResourceNotFoundException ex) {
                throw ex;   //re-throw to indicate this is thrown on purpose.
            } catch (PelvemexException e) {
                // The REST-layer unsupported-operation exception is reported as not supported. Any
                // other PelvemexException is reported as a failed association from Pelvemex UUID to
                // instance UUID.
                if (e instanceof com.pelvemex.api.rest.v310.dto.UnsupportedOperationException) {
                    throw PelvemexSystem.OperationFailedException.createInstance("createSnapshots", Log.Message.OPERATION_NOT_SUPPORTED, e.getMessage());
                } else {
                    throw PelvemexSystem.OperationFailedException.createInstance("createSnapshots", Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, request.getSourceVmUUID());
                }
            }

            String vmId = UuidAssociation.getInstance().getInstanceUuid(request.getSourceVmUUID());
            // The request is changed in place, so later steps and
            // SnapshotManager.createVmSnapshots see the instance UUID rather than the Pelvemex
            // UUID.
            request.setSourceVmUUID(vmId);
            // Checked after conversion, so a Pelvemex UUID with no associated instance UUID fails
            // here.
            Util.checkNotNullAndNotEmpty("vm uuid " + i, request.getSourceVmUUID());
            Util.checkNotNull("snapshot name " + i, request.getSnapshotName());
            Util.checkNotNull("snapshot consistency " + i, request.getConsistency());

            VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(request.getSourceVmUUID());
            // The consistency, template, VM type and sync-replication checks run only for VMs the
            // hypervisor layer knows. Only those VMs go into vmIds, which the workflow check and
            // the creation event use.
            if (vm != null) {
                // Check whether the hypervisor allows the requested snapshot consistency
                if (!VirtualMachineUtil.isSnapshotConsistencySupported(vm, request.getConsistency())) {
                    PelvemexSystem.OperationFailedException ex = PelvemexSystem.OperationFailedException.createInstance("createSnapshots",
                            Log.Message.UNSUPPORTED_VM_OPERATION, vm.getHypervisorType(),
                            "Create " + request.getConsistency() + " snapshot", vm.uuid());

                    logger.debug(Log.log(Log.Message.UNSUPPORTED_VM_OPERATION, new Object[]{vm.getHypervisorType(),
                            "Create " + request.getConsistency() + " snapshot", vm.uuid()}));
                    throw ex;
                }

                boolean isTemplate = vm.template();
                // Templates may only get crash-consistent snapshots, so a VM-consistent request on
                // a template fails the whole call before any snapshot is taken.
                if (isTemplate && request.getConsistency() == SnapshotConsistency.VM_CONSISTENT) {
                    throw PelvemexSystem.OperationFailedException.createInstance("createSnapshots", Log.Message.UI_CREATE_SNAPSHOT_FAILED, "cannot perform vm consistent clone on a template vm:" + vm.name());
                }
                if (!vm.syntheticType().snapshotAllowed()) {
                    throw PelvemexSystem.OperationFailedException.createInstance("createSnapshots", Log.Message.UI_CREATE_SNAPSHOT_FAILED, "cannot create snapshot of this VM type ("+vm.syntheticType().getDescription()+"):" + vm.name());
                }

                VirtualMachineUtil.validSyncReplOperation(vm);

                vmIds.add(request.getSourceVmUUID());
            }
        }

        // One VM with an active SyncVM job rejects the entire batch, because snapshots are
        // requested together below.
        if (JobService.getInstance().isRestrictedWorkflowActive(vmIds, Collections.singletonList(JobType.SYNC_VM))) {
            throw PelvemexSystem.OperationFailedException.createInstance("createSnapshots", Log.Message.UI_CREATE_SNAPSHOT_FAILED, "SyncVM operation is active for one of the targeted VM");
        }

        List<Tuple<SnapshotGlobalIdWrapper, String>> resultList;
        try {
            // The event is published as soon as createVmSnapshots returns, before the per-snapshot
            // results are checked. It can therefore be sent for a batch that the loop below
            // reports as failed.
            resultList = SnapshotManager.getInstance().createVmSnapshots(userName, requests, true);

            // publish an event
            SnapshotEventInfo eventInfo = new SnapshotEventInfo();
            eventInfo.setVmIds(new HashSet<String>(vmIds));
            Event event = new Event(EventType.SNAPSHOT_CREATED, eventInfo, EventPriority.LOW);
            EventService.getInstance().publish(event);
        } catch (Exception e) {
            logger.warn("createVmSnapshots() throws an exception: " + Log.backtrace(e));
            throw PelvemexSystem.OperationFailedException.createInstance("createVmSnapshots",
                                                          Log.Message.UI_CREATE_SNAPSHOT_FAILED, e.getMessage());
        }

        boolean failed = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < resultList.size(); i++) {
            Tuple<SnapshotGlobalIdWrapper, String> tuple = resultList.get(i);
            // A null tuple or a missing id counts as a failure and adds "null-tuple" to the
            // message. Failure messages are joined with ", ".
            if (tuple == null || tuple.getT0() == null) {

                if (failed) {
                    sb.append(", ");
                }
                sb.append("null-tuple");
                failed = true;

            } else if (tuple.getT0().getCreatorSnapshotId() == -1) {
                // A creator snapshot id of -1 marks a failed snapshot whose reason is in the
                // tuple's second element. The VM named in the log is taken from requests at the
                // same index, so results are expected to line up with requests.
                logger.error("snapshot failed for " + requests.get(i).getSourceVmUUID() + ":" + tuple.getT1());

                if (failed) {
                    sb.append(", ");
                }
                sb.append(tuple.getT1());

                failed = true;
            }
        }
        if (failed) {
            throw PelvemexSystem.OperationFailedException.createInstance("createVmSnapshots", Log.Message.UI_CREATE_SNAPSHOT_FAILED, sb.toString());
        }

        // Reached only when every tuple has an id, so each id added here is non-null.
        List<SnapshotGlobalIdWrapper> ids = new ArrayList<SnapshotGlobalIdWrapper>();
        for (int i = 0; i < resultList.size(); i++) {
            Tuple<SnapshotGlobalIdWrapper, String> tuple = resultList.get(i);
            ids.add(tuple.getT0());
        }
        Log.log(Log.Message.USER_ACTION_CREATE_SNAPSHOST, new Object[]{userName, resultList.size()});

        // convert the snapshot global ids into Pelvemex snapshot UUIDs
        return SnapshotPelvemexUuid.convertToPelvemexSnapshotUuid(ids);
    }

    /**
     * Deletes snapshots named by Pelvemex snapshot UUIDs. It converts them to global ids, loads
     * their display data for messages, and asks the SnapshotManager to delete them. The first
     * failure to delete does not stop the rest; after the loop, any failure raises one
     * OperationFailedException carrying the last reason. A deletion event is published only when
     * every delete succeeded and at least one VM id was collected.
     */
    public void deleteSnapshots(List<SnapshotDeleteRequest> requests, String userName) throws PelvemexSystem.OperationFailedException {
        Util.checkNotNull("requests", requests);
        // An empty request list is rejected, as is any request without a snapshot id.
        Util.checkGreaterThanZero("request size", requests.size());
        for (int i = 0; i < requests.size(); i++) {
            SnapshotDeleteRequest request = requests.get(i);
            Util.checkNotNull("snapshot id " + i, request.getSnapshotID());
        }
        Map<String, String> snapshotToVMIdMap = new HashMap<String, String>();
        try {

            // Pelvemex UUID -> Snapshot GlobalId
            List<SnapshotGlobalIdWrapper> ids = new ArrayList<SnapshotGlobalIdWrapper>();
            for (SnapshotDeleteRequest request : requests) {
                SnapshotPelvemexUuid snapPelvemexUuid = new SnapshotPelvemexUuid(request.getSnapshotID());
                SnapshotGlobalIdWrapper snapshotId = SnapshotInventoryImpl.getInstance().getSnapshotGlobalIdToSnapshotId(snapPelvemexUuid);
                // The request's id is overwritten with the global id's string form, or "null" when
                // no global id was found.
                request.setSnapshotID(String.valueOf(snapshotId));

                // Snapshots with no global id, or with a creator id of -1, are left out of
                // deletion silently and produce no error.
                if (snapshotId != null && snapshotId.getCreatorSnapshotId() != -1) {
                    ids.add(snapshotId);
                }
            }

            // A null inParam and filter give the full, unpaged list of errorless snapshots. It is
            // used only to look up name, time and VM for messages, and VM ids for the event.
            SsListSo ssList = buildSnapshotList(ids, null, null);
            Map<String, SsSo> ssMap = new HashMap<String, SsSo>();
            for (int i = 0; i < ssList.getFullList().size(); i++) {
                SsSo ss = (SsSo) ssList.getFullList().get(i);
                ssMap.put(ss.id, ss);
                snapshotToVMIdMap.put(ss.id, ss.vi);
            }
            // The returned error codes are read by position, so res must have one code per entry
            // in ids, in the same order.
            List<SnapshotErrorCode> res = SnapshotManager.getInstance().deleteSnapshots(userName, ids, true);
            Set<String> successfulVmIds = new HashSet<String>();
            Set<SnapshotGlobalIdWrapper> successfulDeletedSnapshotIds = new HashSet<SnapshotGlobalIdWrapper>();

            boolean failed = false;
            String lastFailureReason = "";
            for (int i = 0; i < ids.size(); i++) {
                StringBuilder sb = new StringBuilder();
                SnapshotErrorCode errCode = res.get(i);
                SnapshotGlobalIdWrapper ssid = ids.get(i);
                String snapshotId = Long.toString(ssid.getCreatorSnapshotId());
                if (errCode != SnapshotErrorCode.NO_ERROR) {
                    // The lookup uses the creator id as a number string. When no entry is found,
                    // the message carries only that id and the error code, at the support log
                    // level, instead of the snapshot's time, VM and name.
                    SsSo deleteSs = ssMap.get(snapshotId);
                    if (deleteSs == null) {
                        sb.append("Cannot delete snapshot (ID=").append(snapshotId).append("). " + "Reason code: " + errCode);
                        Log.log(Log.Message.UI_DELETE_SNAPSHOT_FAILED_SUPPORT, new Object[]{sb.toString()});
                    } else {
                        sb.append("Cannot delete snapshot (").append(deleteSs.ct).append(") of ").append(deleteSs.vm).append("(").append(deleteSs.c).append(")").append(
                                " Reason: ").append(SsSo.getErrorString(errCode));
                        Log.log(Log.Message.UI_DELETE_SNAPSHOT_FAILED_NOTICE, new Object[]{sb.toString()});
                    }
                    // Only the last failure's reason reaches the exception text. Each individual
                    // failure is logged above.
                    lastFailureReason = SsSo.getErrorString(errCode);
                    failed = true;
                    logger.debug(sb.toString());
                } else {
                    if (ssid != null) {
                        // snapshotToVMIdMap is keyed by the same toString() form that
                        // buildSnapshotList used for so.id, so successful deletes can be mapped
                        // back to their VM.
                        successfulVmIds.add(snapshotToVMIdMap.get(ssid.toString()));
                    }
                    try {
                        successfulDeletedSnapshotIds.add(ssid);
                    } catch (NumberFormatException ex) {
                        logger.warn(ex.toString());
                    }
                }
            }
            // One OperationFailedException covers all failures, and no deletion event is published
            // for the deletes in this call that succeeded.
            if (failed) {
                // client can view the alerts to find the details;
                StringBuilder buf = new StringBuilder();
                buf.append("One or more requested snapshots cannot be deleted. Possible reason: ").append(lastFailureReason).append("\nView Alerts tab for details.");
                throw PelvemexSystem.OperationFailedException.createInstance("deleteSnapshots", Log.Message.UI_DELETE_SNAPSHOT_FAILED_SUPPORT, buf.toString());
            } else {
                Log.log(Log.Message.USER_ACTION_DELETE_SNAPSHOST, new Object[]{userName, successfulDeletedSnapshotIds.size()});
                if (!successfulVmIds.isEmpty()) {
                    // publish an event
                    SnapshotEventInfo eventInfo = new SnapshotEventInfo();
                    eventInfo.setVmIds(successfulVmIds);
                    eventInfo.setSnapshotIds(successfulDeletedSnapshotIds);
                    Event event = new Event(EventType.SNAPSHOT_DELETED, eventInfo, EventPriority.LOW);
                    EventService.getInstance().publish(event);
                }
            }
        } catch (PelvemexSystem.OperationFailedException e) {
            throw e;
        } catch (Exception e) {
            throw PelvemexSystem.OperationFailedException.createInstance("deleteSnapshots", Log.Message.UI_DELETE_SNAPSHOT_FAILED_SUPPORT, e.getMessage());
        }
    }

    /**
     * Lists the snapshot kinds for which buildSnapshot and isFiltered replace the stored VM name
     * with the hypervisor's current name, even when the stored name is not blank.
     */
    public static boolean isVaaiSnapshot(SnapshotAttributes s) {
        return s.snapshotKind == SnapshotKind.VAAI_GENERATED_SNAPSHOT ||
                s.snapshotKind == SnapshotKind.ODX_GENERATED_SNAPSHOT ||
                s.snapshotKind == SnapshotKind.HYPERV_SHARE_SNAPSHOT ||
                s.snapshotKind == SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT;
    }
    /**
     * Guards both caches below; findPageCache does all its reads and updates under this lock.
     */
    private final Object ssListSoCacheLock = new Object();
    /**
     * Holds built SsListSo results by cache key, with a capacity argument of 5.
     */
    private SoLRUCache<String, SsListSo> ssListSoCache = new SoLRUCache<String, SsListSo>(5);
    /**
     * Maps page ids to keys in ssListSoCache. Its capacity reuses MAX_SCHEDULE.
     */
    private SoLRUCache<String, String> getSsListRequestMap = new SoLRUCache<String, String>(MAX_SCHEDULE);
}
