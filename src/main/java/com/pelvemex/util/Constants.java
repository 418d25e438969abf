package com.pelvemex.util;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.platform.Platform;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds system-property key names for tunables and static getters that read them. Getters without
 * a default throw IllegalStateException when the key is unset. Most getters with a default fall
 * back silently. Nothing is cached; each call reads the current property.
 */
public class Constants {
    public static final String PASSWORD_MASK_STR = "****";

    /**
     * Used only by the per-model getters to warn when they fall back to a default.
     */
    private static Logger logger = Logger.getLogger(Constants.class);

    public static final String CONTEXT_TPS_STAGING_DIR = "tps.staging.dir";
    public static final String CONTEXT_TPS_HOLDING_DIR = "tps.complete.dir";
    public static final String CONTEXT_TPS_ARCHIVE_DIR = "tps.archive.dir";
    public static final String CONTEXT_TPS_UPLOAD_URL = "tps.upload.url";

    public static final String CONTEXT_TPS_REPORT_PROGRESS_PATH = "tps.report.progress.path";
    public static final String CONTEXT_TPS_ARCHIVE_RETENTION_DAYS = "tps.archive.retentionDays";
    public static final String CONTEXT_TPS_ARCHIVE_RETENTION_SIZE = "tps.archive.retentionSize";
    public static final String CONTEXT_TPS_MINIMUM_INTERVAL = "tps.minimum.interval";

    public static final String TPS_HTTPS_CONNECTION_TIMEOUT = "tps.timeout.connection";
    public static final String TPS_HTTPS_SOCKET_TIMEOUT = "tps.timeout.socket";

    public static final String CONTEXT_DB_JNDI_NAME = "db.jndi.name";
    public static final String CONTEXT_PERF_DB_JNDI_NAME = "perf-db.jndi.name";
    public static final String CONTEXT_LOG_FILE_PATH = "log.file.path";
    public static final String CONTEXT_SUPPORT_LOG_FILE_PATH = "support.log.file.path";
    public static final String CONTEXT_UI_LOG_DIRECTORY_PATH = "ui.log.directory.path";

    public static final String CONTEXT_HA_PEER_HOSTNAME = "ha.peer.hostname";
    // This system property controls an approximate limit for caching the
    // relatively infrequently used configuration data like configured and remote
    // objects.
    public static final String CONTEXT_HA_SYNC_DATA_APPROX_LIMIT = "ha.sync.data.approx.limit";

    // This system property controls an approximate limit for caching the
    // infrequently used snapshot data.
    public static final String CONTEXT_HA_SYNC_DATA_APPROX_LIMIT_FOR_SNAPSHOTS = "ha.sync.data.approx.limit.for.snapshots";

    // This system property controls an approximate limit for caching the storage
    // objects.
    public static final String CONTEXT_HA_SYNC_DATA_LIMIT_FOR_STORAGE_OBJECTS = "ha.sync.data.approx.limit.for.storage.objects";

    // This system property controls an approximate limit for caching the
    // job progress records, which are relatively frequently changing.
    public static final String CONTEXT_HA_SYNC_DATA_LIMIT_FOR_JOB_PROGRESS = "ha.sync.data.approx.limit.for.job.progress";

    // This system property controls the db name where store storage objects
    // in HA. It should point to KVStore cluster name.
    public static final String CONTEXT_HA_KVSTORE_DBNAME_FOR_STORAGE_OBJECTS = "ha.kvstore.dbname.for.storage.objects";

    public static final String CONTEXT_SPACE_PERCENT_CRITICAL_THRESHOLD = "com.pelvemex.space.usedPercentAlertLowThreshold";

    public static final String CONTEXT_SPACE_PERCENT_CATASTROPHIC_THRESHOLD = "com.pelvemex.space.usedPercentAlertHighThreshold";

    public static final String CONTEXT_SPACE_PERCENT_WARNING_THRESHOLD = "space.percent.warning.threshold";

    public static final String CONTEXT_PERFORMANCE_RESERVES_PERCENT_THRESHOLD = "com.pelvemex.performance.reservesUsedPercentAlertThreshold";

    public static final String CONTEXT_LAGGING_VMS_ALERT_LIMIT = "pelvemex.lagging.vms.alert.limit";

    public static final String CONTEXT_PLOT_LATENCY_MS = "plot.latency.ms";

    public static final String CONTEXT_EMAIL_NOTICE_ENABLED = "email.notice.enabled";

    public static final String CONTEXT_LIMIT_EMAILS_DAYS_OLD = "limit.emails.days.old";

    public static final String CONTEXT_SKIP_INITIAL_SETUP = "skip.initial.setup";

    public static final String CONTEXT_VC_TIMEOUT_CONNECT = "vc.timeout.connect";
    public static final String CONTEXT_VC_TIMEOUT_READ = "vc.timeout.read";

    public static final String DEBUG_DELAY_LOG_THROTTLER = "vc.connection.delaylogthrottler.debug";

    // When VCenter is down, delay reporting the error.
    // The delay is to allow the UI to release any RBAC connections to the
    // Pelvemex DB.
    public static final String VC_CONNECTION_ERROR_REPORTING_DELAY_IN_MINUTES =
            "vc.connection.error.delay.minutes";

    // When VCenter error is other than down, delay reporting the error.
    // The delay is to give VMware server enough time to recover and VMware server's
    // customer enough time to manually rectify the issue instead of overwhelming VMware server.
    public static final String VC_CONNECTION_OTHER_ERROR_REPORTING_DELAY_IN_MINUTES =
            "vc.connection.other.error.delay.minutes";

    // When VCenter is down, VC connection and related alerts don't get
    // cleared in case the VC recovery action takes longer time than
    // the delay we set for reporting vcenter error. In that case,
    // we need to notify customer in this case that VC is down. Set the
    // notice to be reported the same as the delay time.
    public static final String VC_CONNECTION_ERROR_NOTICE_REPORTING_DELAY_IN_MINUTES =
            "vc.connection.error.notice.delay.minutes";

    // After an error occurs and reported, it is reported again in every reporting
    // interval.
    public static final String VC_CONNECTION_ERROR_REPORTING_INTERVAL_IN_MINUTES =
            "vc.connection.error.report.interval.minutes";

    // To workaround a vCenter caching issue that results in VCenter caching
    // performance snapshots, limit how many we send per query and also take steps
    // to periodically clear that cache.
    public static final String VC_PERFORMANCE_QUERY_BATCH_SIZE = "pelvemex.vcenter.perf.query.batch.size";

    // Enable this to use incremental update instead of full refresh of VMs from vCenter.
    public static final String VC_ENABLE_INCREMENTAL_CACHE_UPDATE =
            "pelvemex.enable.incremental.vCenter.update";

    // When VCenter connection is reestablished then resyncing of Vcenter with tgc
    // is done VC_VM_REFRESH_BATCH_SIZE VMs at a time.
    public static final String VC_VM_REFRESH_BATCH_SIZE = "pelvemex.vCenter.refresh.vm.batch.size";

    // Disables the SSL truststore refresh.
    // This property is only used for debugging/testing.
    public static final String CONTEXT_DISABLE_SSL_TRUSTSTORE = "pelvemex.ssl.truststore.disable";

    // Pelvemex internal purpose only system property to enable a class of diagnostic
    // functionalities during testing only.
    public static final String CONTEXT_PELVEMEX_TESTING_ENABLED = "pelvemex.testing.enabled";

    public static final String COLLECTOR_INTERVAL_SECS = "pelvemex.collector.interval.seconds";
    public static final String COLLECTOR_LIVE_INTERVAL_SECS = "pelvemex.collector.live.interval.seconds";

    public static final String SPACE_THRESHOLD_ALERT_INTERVAL_MS = "pelvemex.space.threshold.alert.interval.ms";
    public static final String SPACE_THRESHOLD_MAX_CONSECUTIVE_LOW_THRESHOLD_ALERTS = "pelvemex.space.threshold.max.consecutive.low.threshold.alerts";
    public static final String PERFORMANCE_THRESHOLD_ALERT_INTERVAL_MS = "pelvemex.performance.threshold.alert.interval.ms";

    public static final String SNAPSHOT_INVENTORY_REBUILD_DELAY = "pelvemex.snapshotinventoryrebuild.delay.seconds";
    public static final String SNAPSHOT_INVENTORY_REBUILD_INTERVAL = "pelvemex.snapshotinventoryrebuild.interval.seconds";
    public static final String SNAPSHOT_DELETION_BATCH_MAX = "pelvemex.snapshot.deletion.batch.max";

    public static final String EXPIRED_SNAPSHOTS_NOT_DELETED_REPORT_INTERVAL_SECONDS =
            "expired.snapshots.not.deleted.report.interval.seconds";

    public static final String MAXIMUM_CUSTOM_VM_SNAPSHOT_SCHEDULE = "pelvemex.snapshot.schedule.custom.max";
    public static final String MAXIMUM_ENABLED_VM_SNAPSHOT_SCHEDULE = "pelvemex.snapshot.schedule.enabled.max";

    public static final String TRU_READ_IOPS_WEIGHT = "tru.fe.read.iops.weight";
    public static final String TRU_READ_BYTES_WEIGHT = "tru.fe.read.bytes.weight";
    public static final String TRU_WRITE_IOPS_WEIGHT = "tru.fe.write.iops.weight";
    public static final String TRU_WRITE_BYTES_WEIGHT = "tru.fe.write.bytes.weight";
    public static final String TRU_BE_MAX_IOPS = "tru.be.max.iops";
    public static final String TGC_TRU_WEIGHT = "tgc.tru.weight";
    public static final String TRU_REPLICATION_IN_WEIGHT = "tru.replication.in.bytes.weight";
    public static final String TRU_REPLICATION_OUT_WEIGHT = "tru.replication.out.bytes.weight";
    public static final String TRU_NORMALIZED_WEIGHT = "pelvemex.tru.normalized.weight";
    public static final String TRU_SCALING_FACTOR = "pelvemex.testing.tru.scaling.factor";

    public static final String MAX_VMS_SUPPORTED = "pelvemex.max.vms.supported";
    public static final String MAX_VDISKS_SUPPORTED = "pelvemex.max.vdisks.supported";

    public static final String SNAPHSOTS_HIGH_FREQUENCY_VMS_MAX_PER_MODEL =
            "pelvemex.snapshot.high.frequency.vms.max";
    public static final String SNAPSHOTS_HIGH_FREQUENCY_SERVICE_INTERVAL_MS =
            "pelvemex.snapshot.high.frequency.service.interval.ms";
    public static final String SNAPSHOTS_HIGH_FREQUENCY_INVENTORY_UPDATE_THRESHOLD_MS =
            "pelvemex.snapshot.high.frequency.inventory.threshold.ms";
    public static final String SNAPSHOTS_HIGH_FREQUENCY_ENTRY_DELETION_EXPIRE_DAYS =
            "pelvemex.snapshot.high.frequency.entry.deletion.expire.days";
    public static final String SNAPSHOTS_HIGH_FREQUENCY_RHEV_OVF_CREATE_INTERVAL_MIN =
            "pelvemex.snapshot.high.frequency.rhev.ovf.create.interval.min";

    public static final String QOS_DELETED_VM_CHECK_TIMER_INTERVAL_SEC = "pelvemex.qos.deleted.vm.check.timer.interval.sec";
    public static final String QOS_ENTRY_DELETION_EXPIRE_DAYS = "pelvemex.qos.config.entry.deletion.expire.days";
    public static final String QOS_DELETED_VM_CHECK_TIMER_START_DELAY_SEC = "pelvemex.qos.deleted.vm.check.timer.start.delay.sec";

    public static final int HISTOGRAM_SIZE = 128;
    public static final String HISTOGRAM_RETRIEVAL_ENABLED = "pelvemex.histogram.enabled";
    public static final String HISTOGRAM_REFRESH_TIMER_INTERVAL_SEC =
            "pelvemex.histogram.refresh.timer.interval.sec";
    // System property to set persistence directory.
    public static final String PERSIST_ROOT_DIR_KEY = "persist.root";
    public static final String SYNC_DIRECTORY = "persist.syncdir";

    public static final String JOB_TYPE_DEFAULT_TTL_IN_MINUTE = "pelvemex.job.type.default.ttl";
    public static final String JOB_TYPE_RELOCATE_VM_TTL_IN_MINUTE = "pelvemex.job.type.relocate.vm.ttl";
    public static final String JOB_TYPE_TSO_TTL_IN_MINUTE = "pelvemex.job.type.tso.ttl";

    // Pool size for workflow threads
    public static final String WF_THREADPOOL_MIN = "pelvemex.workflow.threadpool.min";
    public static final String WF_THREADPOOL_MAX = "pelvemex.workflow.threadpool.max";

    // When snapshot creation hits max concurrent snapshot limit,
    // the error code returned from pelvemex is FILE_SNAPSHOT_MAX_CONCURRENT_REQ.
    // WF_SNAPSHOT_RETRY_MAX_CONCURRENT_REQ sets the maximum number times
    // snapshot creation should be retried before reporting it failed.
    // WF_SNAPSHOT_RETRY_DELAY_MAX_CONCURRENT_REQ sets the delay in milli-seconds
    // between snapshot creation retries.
    public static final String WF_SNAPSHOT_RETRY_MAX_CONCURRENT_REQ =
            "pelvemex.workflow.snapshot.retry_count.max_concurrent_req_err";
    public static final String WF_SNAPSHOT_RETRY_DELAY_MAX_CONCURRENT_REQ =
            "pelvemex.workflow.snapshot.retry_delay_count.max_concurrent_req_err";

    // When creating snapshot on a filesystem with many VMs, many not all VMs
    // on the filesystem are OpenStack VMs.
    // WF_VM_SNAPSHOT_BATCH_SIZE sets the max number of VMs can be
    // specified per snapshot creation API call to pelvemex server.
    public static final String WF_VM_SNAPSHOT_BATCH_SIZE = "pelvemex.workflow.vmsnapshot.batch";

    public static final String WF_SNAPSHOT_RETRY_DELAY_ERR_TIMEOUT =
            "pelvemex.workflow.snapshot.retry_delay_timeout_err";

    // When creating VMs from a master VM, VMs are created by batch.
    // WF_VM_CUSTOMIZATION_BATCH_SIZE sets the max per customization batch size.
    public static final String WF_VM_CUSTOMIZATION_BATCH_SIZE = "pelvemex.workflow.vm.customization.batch";

    // When delete a cloned VM, scrubing the storage system and
    // cloned VM may be issued at same time.
    // This tunable controls the retries after the first attempt fails.
    public static final String WF_HYP_SNAPSHOT_DEL_RETRY_COUNT =
            "pelvemex.workflow.snapshot.del_hyp_snapshot.retry_count";
    public static final String WF_HYP_SNAPSHOT_DEL_RETRY_DELAY =
            "pelvemex.workflow.snapshot.del_hyp_snapshot.retry_delay_timeout";

    // When "disable snapshots on a hybrid storage system" is used
    // with a group of clones, one of the cloned VM snapshot could
    // still be open and stale, meaning OPenSTack hasn't closed
    // this snapshot.
    // The supported way to fix this problem is to delete the cloned VM
    // at which time OpenStack will close the opened snapshot.
    // This tunable controls how many times clone creation is retried when
    // it finds the snapshot to be cloned is not found.
    public static final String WF_SNAPSHOT_FILE_NOT_FOUND_RETRY =
            "pelvemex.workflow.snapshot.file_not_found.retry_count";

    // Retry count for a workflow hitting vcenter exception.
    // This is observed in the case of vcenter hangs.
    public static final String WF_CLONE_VC_OP_RETRY_LIMIT = "pelvemex.workflow.clone.vc.op.retry.limit";

    // Retry count for a workflow taking snapshot hitting vcenter exception.
    // This is observed in the case of vcenter hangs.
    public static final String WF_SNAPSHOT_VC_OP_RETRY_LIMIT =
            "pelvemex.workflow.snapshot.vc.op.retry.limit";

    // Retry delay for a workflow hitting vcenter exception (the wait time before a retry).
    // This is observed in the case of vcenter hangs.
    public static final String WF_CLONE_VC_OP_RETRY_DELAY_IN_MS =
            "pelvemex.workflow.clone.vc.op.retry.delay.in.ms";

    // Wait time before restarting unfinished workflows with mounted honcho snapshots.
    public static final String WF_UNFINISH_RESTART_DELAY_IN_MINUTES =
            "pelvemex.workflow.unfinish.restart.delay.minutes";

    // Default timeout for a worklow waiting to take snapshot
    public static final String WF_SNAPSHOT_TIMEOUT_MS = "pelvemex.workflow.snapshot.timeout.ms";

    public static final String WF_OPERATION_ADD_VM_TO_INVENTORY_STR = "add VM to inventory";
    public static final String WF_OPERATION_CREATE_SNAPSHOT_STR = "create VM-Consistent snapshot";
    public static final String WF_OPERATION_REMOVE_SNAPSHOT_STR = "remove VM-Consistent snapshot";
    public static final String WF_OPERATION_REVERT_FROM_SNAPSHOT_STR = "revert VM-Consistent snapshot";
    public static final String WF_OPERATION_CUSTOMIZE_VM_STR = "customize VM";
    public static final String WF_OPERATION_RESET_UUID_STR = "reset instanceUUID";

    public static final String SNAPSHOT_THRIFT_RETRY_COUNT =
            "pelvemex.workflow.snapshot.thrift.retry.count";
    public static final String SNAPSHOT_THRIFT_RETRY_INTERVAL =
            "pelvemex.workflow.snapshot.thrift.retry.interval.ms";
    public static final String WORKFLOW_CONSOLIDATION_DELAY =
            "pelvemex.workflow.consolidation.delay.ms";
    public static final String SNAPSHOT_ORPHAN_SCHEDULE_PURGE_TIME =
            "pelvemex.snapshot.orphanschedule.purgetime";
    public static final String SNAPSHOT_ORPHAN_REPLICATION_PURGE_TIME =
            "pelvemex.replication.orphan.purgetime";

    public static final String SNAPSHOT_MAX_FAILED_VMID_LOG_COUNT =
            "pelvemex.snapshot.max_failed_vmid_log_count";

    // Maximum size of a conf file that can be retrieved at one time
    public static final String WF_CLONE_UPDATE_VM_CONFIG_MAX_READ_SIZE =
            "pelvemex.workflow.updatevmconfig.maxreadsize";
    public static final String DB_READY_MAX_WAIT_TIME = "pelvemex.db.ready.maxwaittime";
    public static final String DEADLOCK_DETECTOR_CHECK_INTERVAL_MS =
            "pelvemex.deadlockdetector.interval";
    public static final String REMOTE_COPY_MAX_JOB_ALLOWED = "pelvemex.job.remotecopy.max";
    public static final String REMOTE_COPY_JOB_EXPIRATION_TIME_MS =
            "pelvemex.job.remotecopy.expirationtime";
    public static final String REMOTE_COPY_POLL_INTERVAL_MS = "pelvemex.job.remotecopy.poll.interval";
    public static final String REMOTE_COPY_FAST_POLL_MIN_INTERVAL_MS =
            "pelvemex.job.remotecopy.fast.poll.min.interval";
    public static final String REMOTE_COPY_SETUP_MAX_RETRY =
            "pelvemex.job.remotecopy.setup.maxretry";
    public static final String REMOTE_COPY_CLEANUP_MAX_RETRY =
            "pelvemex.job.remotecopy.cleanup.maxretry";

    // snapshot workflow
    public static final String SNAPSHOT_MAX_JOB_ALLOWED = "pelvemex.job.snapshot.max";
    public static final String SNAPSHOT_MAX_VM_CONSISTENT_JOB_ALLOWED =
            "pelvemex.job.snapshot.max_vm_consistent";
    public static final String SNAPSHOT_MAX_CRASH_CONSISTENT_JOB_ALLOWED =
            "pelvemex.job.snapshot.max_crash_consistent";
    public static final String SNAPSHOT_MAX_VM_CONSISTENT_JOB_PER_VM_ALLOWED =
            "pelvemex.job.snapshot.max_vm_consistent_per_virtualmachine";

    public static final String SNAPSHOT_DELETION_ZERO_REF_COUNT_LOCAL_WAIT_TIME =
            "pelvemex.snapshotdeletion.zero.refcount.local.waittime";
    public static final String SNAPSHOT_DELETION_ZERO_REF_COUNT_REPLICA_WAIT_TIME =
            "pelvemex.snapshotdeletion.zero.refcount.replica.waittime";

    public static final String SNAPSHOT_DELETION_SERVICE_ENABLED =
            "pelvemex.snapshot.deletion.enabled";

    // Cloud Snapshot Management Parameters
    /**
     * Parameter to turn off cloud snapshot management
     */
    public static final String CLOUD_SNAPSHOT_DELETION_SERVICE_ENABLED =
            "pelvemex.cloud.snapshot.deletion.enabled";

    /**
     * Parameter to adjust observation time when deleting orphan and user deleted cloud snapshots.
     * Orphan: the snapshot has 0 reference
     * User deleted: the snapshot has been deleted by REST API
     * The dormancy adjusts a vault snapshot's time in
     * a restricted state before it's committing suicide (i.e. be removed).
     */
    public static final String CLOUD_SNAPSHOT_DELETION_SERVICE_WAIT_TIME_IN_SEC =
            "pelvemex.cloud.snapshot.deletion.waittime.second";

    /**
     * Parameter to specify the supported Snapshot Types for Cloud Snapshot Replication
     */
    public static final String CLOUD_SNAPSHOT_REPLICATION_SUPPORTED_TYPES =
            "pelvemex.cloud.snapshot.replication.supported.types";

    public static final String REP_ERROR_THROTTLE_SYSTEM_DEFAULT_PERIOD =
            "pelvemex.repl.error.throttle.systemdefaultperiod";

    public static final String REP_SETTING_ENCODE_SCHEMA = "MD5";
    public static final String REP_SETTING_NO_HASH = "NOSIG";

    public static final String REP_MAX_OUTGOING_PER_VM = "pelvemex.repl.max.outgoing.per.vm";
    public static final String REP_MAX_OUTGOING_CLOUD_PER_VM = "pelvemex.repl.max.outgoing.cloud.per.vm";
    public static final String REP_MAX_OUTGOING_CLOUD_DESTINATIONS = "pelvemex.repl.max.outgoing.cloud.destinations";
    public static final String REP_LAG_ALERT_THRESHOLD_IN_MINUTE =
            "pelvemex.repl.lag.alert.threshold.minute";

    public static final String REP_HFS_LAG_ALERT_THRESHOLD_IN_MINUTE =
            "pelvemex.repl.hfs.lag.alert.threshold.minute";
    public static final String REP_HFS_SRM_DEFAULT_RPO_THRESHOLD_IN_MIN =
            "pelvemex.repl.hfs.srm.default.rpo.threshold.minute";

    public static final String REPL_FS_ERROR_CODES_FOR_CONFIG_CLEANUP =
            "pelvemex.repl.fs.error.codes.for.config.cleanup";
    public static final String TAG_COLLECTION_DISABLED = "pelvemex.tag.collection.disabled";

    // window in which tps upload is scheduled
    public static final String TPS_UPLOADER_RANDOM_WINDOW =
            "pelvemex.tps.upload.time.random.window.in.minutes";

    // timeout for vcenter timeout tunables
    public static final String VC_CUSTOMIZE_TIMEOUT =
            "pelvemex.vcentercache.customize.timeout.ms";
    public static final String VC_REVERT_SNAPSHOT_TIMEOUT =
            "pelvemex.vcentercache.revertsnapshot.timeout.ms";
    public static final String VC_RECONFIGURE_VM_TIMEOUT =
            "pelvemex.vcentercache.reconfigurevm.timeout.ms";
    public static final String VC_IMPORT_VM_TIMEOUT =
            "pelvemex.vcentercache.importvm.timeout.ms";
    public static final String VC_CREATE_SNAPSHOT_TIMEOUT
            = "pelvemex.vcentercache.createsnapshot.timeout.ms";
    public static final String VC_DELETE_SNAPSHOT_TIMEOUT
            = "pelvemex.vcentercache.deletesnapshot.timeout.ms";
    public static final String VC_DELETE_UNUSED_SNAPSHOT_NUM
            = "pelvemex.vcentercache.deleteunusedsnapshot.num";
    public static final String VC_DELETE_UNUSED_SNAPSHOT_THRESHOLD_IN_MS
            = "pelvemex.vcentercache.deleteunusedsnapshot.threshold.ms";
    public static final String VC_CACHE_LIMIT_TIMEOUT
            = "pelvemex.vcentercache.limit.timeout.ms";
    public static final String VC_CACHE_REFRESH_INTERVAL
            = "pelvemex.vcentercache.refresh.interval.ms";
    public static final String VC_CACHE_START_DELAY_IN_MS =
            "pelvemex.vcentercache.refresh.start.delay.ms";
    public static final String VC_MAX_REFRESH_WAIT_TIME =
            "pelvemex.vcentercache.max.refresh.wait.time.in.ms";
    public static final String VC_OTHERNODE_CACHE_CAPACITY =
            "pelvemex.vcentercache.othernode.cache.capacity";

    public static final String HIDDEN_PELVEMEX_DIRECTORY = ".pelvemex";
    /**
     * Derived from HIDDEN_PELVEMEX_DIRECTORY, giving ".pelvemex/rhev". There is no leading slash, so
     * the path is relative to whatever root the caller joins it to.
     */
    public static final String RHEV_DIRECTORY = HIDDEN_PELVEMEX_DIRECTORY + "/rhev";
    /**
     * ".pelvemex/rhev/ovf".
     */
    public static final String RHEV_OVF_DIRECTORY = RHEV_DIRECTORY + "/ovf";
    public static final String RHEV_OVF_SUFFIX = ".ovf";
    public static final String RHEV_OVF_TMP_SUFFIX = ".ovf.tmp";

    public static final String RHEV_EXPERIMENTAL_VERSION =
            "pelvemex.rhev.experimental.version.supported";

    public static final String LOCKED_CLONE_PREFIX = "Lck-";

    public static final String DELETED_OBJECTS_QUEUE_SIZE =
            "pelvemex.deletedobjects.queue.size";

    public enum AppliancePairState {
        REDUNDANT, OPERATIONAL
    }

    /**
     * ".pelvemex/hyperv", built the same way as RHEV_DIRECTORY; HYPERV_OVF_DIRECTORY is
     * ".pelvemex/hyperv/ovf".
     */
    public static final String HYPERV_DIRECTORY = HIDDEN_PELVEMEX_DIRECTORY + "/hyperv";
    public static final String HYPERV_OVF_DIRECTORY = HYPERV_DIRECTORY + "/ovf";
    public static final String HYPERV_OVF_SUFFIX = ".ovf";
    /**
     * This form has a trailing slash and no leading slash, while HYPERV_SMB_DIRECTORY has a
     * leading slash and no trailing one. The two are not interchangeable when concatenating paths.
     */
    public static final String HYPERV_FILESHARE_DIRECTORY_PREFIX = ".pelvemex-smb/";
    public static final String HYPERV_SMB_DIRECTORY = "/" + ".pelvemex-smb";
    public static final String HYPERV_SMB_DIRECTORY_NAME = ".pelvemex-smb";
    public static final String FULL_HYPERV_SMB_DIRECTORY = "/pelvemex/.pelvemex-smb";
    public static final String PASSWORD_TMP = "/var/pgsql/sync-dir/samba/password-update.tmp";
    public static final String SECRETS_TDB = "/var/pgsql/sync-dir/samba/private/secrets.tdb";
    public static final String SECRETS_TDB_NEW = "/var/pgsql/sync-dir/samba/private/secrets.tdb.new";
    public static final String SECRETS_TDB_OLD = "/var/pgsql/sync-dir/samba/private/secrets.tdb.old";

    public static final String hypervBackupSnapshotId = "HypervBackup";

    public static final String HYPERV_THS_NOT_INSTALLED = "On Windows Server 2016 : please enable winrs "
            + "and use recommended settings or "
            + "check if Pelvemex Hyper-V Services is installed on the Hyper-V host and is configured correctly. "
            + "On Windows Server 2012 : check if Pelvemex Hyper-V Services "
            + "is installed on the Hyper-V host and is configured correctly.";

    public static final String REMOTESHELL_DISABLED = "Remote Shell is disabled.";

    // Time Interval at which Hypervisor Host Cache will be refreshed through long schedule
    public static final String HYPERVISOR_CACHE_REFRESH_INTERVAL =
            "pelvemex.hypervisor.refresh.interval.ms";

    // Flag to indicate if Hypervisor Host Cache can be refreshed on startup even when
    // TTC has not yet run to populate the Snapshot Inventory. This delay in running TTC
    // is typically experienced when there are large number of VMs within the appliance
    // When this flag is set to false, there will be no cache refresh until the snapshot
    // inventory is updated and TTC is run.
    public static final String ALLOW_HYPERVISOR_CACHE_REFRESH_EVEN_WHEN_SNAPSHOT_INVENTORY_NOT_YET_BUILT_ON_STARTUP =
            "pelvemex.allow.hypervisor.refresh.when.snapshot.inventory.not.yet.built.on.startup";

    // STATE_FLAG_FROM_ADS=1
    public static final int HYPERVISOR_HOST_FLAG_FROM_ADS = 1;

    // STATE_FLAG_EXISTS_IN_SM=2
    public static final int HYPERVISOR_HOST_FLAG_EXISTS_IN_SM = 2;

    // STATE_FLAG_DELEGATED=4
    public static final int HYPERVISOR_HOST_FLAG_DELEGATED = 4;

    public static final String HYPERV_DEFAULT_FILESHARE_SIZE =
            "pelvemex.fileshare.default.size.bytes";
    public static final String HYPERV_DISABLE_MISSING_VM_CACHING =
            "pelvemex.hyperv.vm.cache.missing.disable";
    public static final String HYPERV_VSS_PARALLEL_API_THREADS =
            "pelvemex.hyperv.vm.vss.parallel.api.threads";
    public static final String HYPERV_WMI_PRODUCTION_CHECKPOINTS_COUNT =
            "pelvemex.hyperv.vm.wmi.production.checkpoints.count";

    // number of sec we will give for WMI Transport connection once we establish into try catch
    public static final String HYPERV_WMI_TRANSPORT_TIMEOUT_S =
            "pelvemex.hyperv.vm.wmi.transport.timeout.s";

    // number of threads for Hyper-V WMI refresh from Singlre VM Refresh
    public static final String HYPERV_WMI_PARALLEL_API_THREADS =
            "pelvemex.hyperv.vm.wmi.parallel.api.threads";

    // timeout to establish a vss connection
    public static final String HYPERV_WMI_TRANSPORT_VSS_TIMEOUT_S =
            "pelvemex.hyperv.vm.wmi.transport.vss.timeout.s";

    // timeout to establish a vss connection just for getting information about version of HyperV
    public static final String HYPERV_WMI_TRANSPORT_VSS_ETPH_TIMEOUT_S =
            "pelvemex.hyperv.vm.wmi.transport.vss.versioninfo.timeout.s";

    // the maximum cache duration for version information automatically gathered from HyperV
    public static final String HYPERV_WMI_TRANSPORT_VSS_VERSION_CACHE_MS =
            "pelvemex.hyperv.vm.wmi.transport.vss.versioninfo.cache.ms";

    // number of sec we will give API call per VM once we hand over these API calls to get processed
    // in ParallelVmApi
    public static final String HYPERV_WMI_PARALLEL_API_MIN_WAIT_TIME_IN_SEC =
            "pelvemex.hyperv.vm.wmi.parallel.api.max.wait.time.in.sec";

    // number of sec we will give for wmi operation API call
    public static final String HYPERV_WMI_PARALLEL_API_MAX_WAIT_TIME_IN_SEC =
            "pelvemex.hyperv.vm.wmi.parallel.api.min.wait.time.in.sec";

    // Maximum objects that we will pull from an enumeration while calling
    // wmi operation EnumDone for optimization.
    public static final String HYPERV_WMI_PULL_OBJECTS_COUNT =
            "pelvemex.hyperv.vm.wmi.pull.objects.count";

    // Enable wmi perf counter optimizations
    public static final String HYPERV_WMI_PERF_COUNTER_OPTIMIZATION =
            "pelvemex.hyperv.vm.wmi.perf.counter.optimization";

    // Enable wmi debug logs
    public static final String HYPERV_WMI_DEBUG_LOG =
            "pelvemex.hyperv.vm.wmi.debug.log";

    public static final String HYPERV_POLLING_STATS_INTERVAL_IN_SEC =
            "pelvemex.vm.hyperv.polling.stats.interval.in.sec";

    // To track if kinit should be scheduled at a long enough interval
    public static final String HYPERV_WMI_KINIT_LONG_SCHEDULE =
            "pelvemex.hyperv.vm.wmi.kinit.long.schedule.in.msec";

    // To throttle kinit retries by less than interval of long schedule
    public static final String HYPERV_WMI_KINIT_SHORT_THROTTLE =
            "pelvemex.hyperv.vm.wmi.kinit.short.throttle.in.msec";

    // To track if getspn should be scheduled at a long enough interval
    public static final String HYPERV_WMI_GET_SPNS_SCHEDULE =
            "pelvemex.hyperv.vm.wmi.get.spns.schedule.in.msec";

    // To track if getspn should be rescheduled at a long enough interval to the getspns timer
    public static final String HYPERV_WMI_ERROR_TIMER_RESET =
            "pelvemex.hyperv.vm.wmi.error.timer.reset.in.msec";

    // Toggle to turn on getSpn Feature
    public static final String HYPERV_WMI_GET_SPNS =
            "pelvemex.hyperv.vm.wmi.get.spns";

    // This parameter decides when we start to inform that error is above threshold.
    public static final String HYPERV_WMI_ERROR_THRESHOLD =
            "pelvemex.hyperv.vm.wmi.error.warning.threshold.percentage";

    // Toggle to get vhd chain locally if we are getting error using wmi
    public static final String HYPERV_WMI_DIFFERENCING_VHDX_LOCALLY =
            "pelvemex.hyperv.vm.wmi.get.differencing.vhdx.locally";

    // Define timeout for single VM wmi refresh queries
    public static final String HYPERV_WMI_REFRESH_SINGLE_VM_INTERVAL =
            "pelvemex.hyperv.vm.wmi.refresh.single.vm.interval.in.msec";

    // Define timeout for asynchronous clone job
    public static final String HYPERV_WMI_CLONE_JOB_FINISH_S =
            "pelvemex.hyperv.vm.wmi.clone.finish.sec";

    // Define maximum concurrent clone operation on one host
    public static final String HYPERV_MAX_CONCURRENT_CLONES =
            "pelvemex.hyperv.job.max.concurrent.clones";

    // Define the maximum number of times we should attempt to power on a vm
    public static final String HYPERV_VM_MAX_POWERON_ATTEMPTS =
            "pelvemex.hyperv.vm.max.poweron.attempts";

    // Define timeout for pulling VSS or AVHDX files
    public static final String HYPERV_PULL_VSS_AVHDX_TIMEOUT_S =
            "pelvemex.hyperv.pull.vss.avhdx.timeout.s";

    // ---------------------------------- BEGIN PS REMOTING SETTINGS ---------------------------------------

    // Toggle to enable Powershell remoting feature
    public static final String HYPERV_REMOTESHELL =
            "pelvemex.hyperv.remoteshell.enable";

    // Toggle to enable fallback mechanism to WMI calls if PS Remote fails
    public static final String HYPERV_REMOTESHELL_FALLBACKTHS =
            "pelvemex.hyperv.remoteshell.fallbackths";

    // Toggle to allow 'Error' Stream of PSCommands to be included in results
    public static final String HYPERV_REMOTESHELL_ERROR =
            "pelvemex.hyperv.remoteshell.error.enable";

    // TIMEOUT ON RUNNING PS COMMAND FROM ONCE A CONNECTION OPENS
    // ms
    public static final String HYPERV_REMOTESHELL_COMMAND_TIMEOUT_MS =
            "pelvemex.hyperv.remoteshell.command.timeout.ms";

    // TIMEOUT TO ESTABLISH A PS CONNECTION.
    public static final String HYPERV_REMOTESHELL_TRANSPORT_TIMEOUT_S =
            "pelvemex.hyperv.remoteshell.transport.timeout.s";

    // Remote State cache
    public static final String HYPERV_REMOTESHELL_STATE_CACHE_S =
            "pelvemex.hyperv.remoteshell.state.cache.s";

    // Host info collection interval
    public static final String HYPERV_HOST_INFO_COLLECTION_INTERVAL_MS =
            "pelvemex.hyperv.host.info.collection.interval.ms";

    // Tunable to allow snapshot for vm's in reserved state for powershell remoting
    public static final String ALLOW_SNAPSHOT_FOR_RSVD_VMs =
            "pelvemex.hyperv.vm.allow.snapshot.for.rsvd.vms";

    // ---------------------------------- END PS REMOTING SETTINGS ---------------------------------------

    // ---------------------------------- WF after PS Change ---------------------------------------
    public static final String HYPERV_PERF_COLLECTION_QUEUE_SIZE =
            "pelvemex.hyperv.perf.collection.queue.size";
    public static final String HYPERV_PERF_COLLECTION_MAX_THREADS =
            "pelvemex.hyperv.perf.collection.max.threads";
    public static final String HYPERV_PERFORM_SINGLE_VM_REFRESH =
            "pelvemex.hyperv.perform.single.vm.refresh";
    public static final String HYPERV_SINGLE_VM_REFRESH_SCHEDULE_CC_SNAPSHOT_ENABLE =
            "pelvemex.hyperv.single.vm.refresh.schedule.cc.snapshot.enable";
    public static final String HYPERV_PERF_COLLECTION_INTERVAL_SEC =
            "pelvemex.hyperv.perf.collection.interval.sec";
    public static final String HYPERV_PERF_COLLECTION_MONITOR_RUN_COUNT =
            "pelvemex.hyperv.perf.collection.monitor.run.count";
    public static final String HYPERV_PERF_COLLECTION_MONITOR_PER_RUN_DELAY_MS =
            "pelvemex.hyperv.perf.collection.monitor.per.run.delay";
    public static final String HYPERV_VM_STATS_COLLECTION_THREAD_COUNT =
            "pelvemex.hyperv.vm.stats.collection.thread.count.on.host";
    public static final String HYPERV_PERF_COLLECTION_CACHE_EXPIRATION_TIME_S =
            "pelvemex.hyperv.perf.collection.cache.expiration.time.sec";
    // ---------------------------------- WF after PS Change ---------------------------------------

    public static final String THRIFT_SERVER_SOCKET_TIMEOUT_MS =
            "pelvemex.thriftserver.socket.timeout.ms";
    public static final String THRIFT_FS_PHONEHOME_SOCKET_TIME_MS =
            "pelvemex.filesystem.phonehome.thrift.socket.timeout.ms";
    public static final String THRIFT_FS_SUPPORTBUNDLE_SOCKET_TIME_MS =
            "pelvemex.filesystem.supportbundle.thrift.socket.timeout.ms";

    public static final String TOMCAT_SESSION_CLEANUP_INTERVAL_MS =
            "pelvemex.tomcat.session.cleanup.interval";

    public static final String ADS_PASSWORD_CHANGE_DELAY_MS =
            "pelvemex.ads.winbind.password.change.delay.ms";
    public static final String ADS_PASSWORD_CHANGE_INTERVAL_MS =
            "pelvemex.ads.winbind.password.change.interval.ms";

    public static final String ADS_PASSWORD_CHANGE_FAILURE_RETRY_WAIT_SECONDS =
            "pelvemex.ads.winbind.password.change.failure.retry.wait.s";

    public static final String MAXIMUM_KEYTAB_UPDATE_ATTEMPTS =
            "pelvemex.ads.winbind.password.change.keytab.update.attempts";

    public static final String KEYTAB_UPDATE_FAILURE_RETRY_WAIT_SECONDS =
            "pelvemex.ads.winbind.password.change.keytab.update.attempts.interval.s";

    // sync data performance properties

    public static final String COLLECTOR_REPL_STAT_BATCH_SIZE =
            "pelvemex.collector.replstat.batch.max";
    public static final String SNAP_INVENTORY_PER_VM_BATCH_SIZE =
            "pelvemex.snapshot.inventory.pervm.batch.max";
    public static final String REPL_SYNC_CONFIG_BATCH_SIZE =
            "pelvemex.replmanager.sync.config.batch.max";

    public static final String HIGH_LATENCY_LIMIT_IN_MS_MAX = "high.latency.limit.in.ms.max";

    public static final String INCLUDE_CTK_FILES_IN_VMWARE_VM =
            "pelvemex.vmware.vm.include.ctk.files";

    // Time conversions for milliseconds
    public static final long ONE_SEC_IN_MS = (long) 1000;
    /**
     * Each conversion starts with a (long) cast, so the whole product is computed as long.
     */
    public static final long ONE_MIN_IN_MS = (long) 1000 * 60;
    public static final long ONE_HOUR_IN_MS = (long) 1000 * 60 * 60;
    public static final long ONE_DAY_IN_MS = (long) 1000 * 60 * 60 * 24;
    /**
     * One week is 604,800,000 ms. That still fits in an int, but the cast keeps all these
     * conversions in long arithmetic.
     */
    public static final long ONE_WEEK_IN_MS = (long) 1000 * 60 * 60 * 24 * 7;
    /**
     * The (long) cast binds to the first 1000, so every later multiply runs in long arithmetic.
     * One year is 1000*60*60*24*365 = 31,536,000,000 ms, which would overflow if the whole product
     * were computed as int and cast afterwards.
     */
    public static final long ONE_YEAR_IN_MS = (long) 1000 * 60 * 60 * 24 * 365;

    public static final int ONE_HOUR_IN_MIN = 60;
    /**
     * 24 * 60 = 1,440 minutes.
     */
    public static final int ONE_DAY_IN_MIN = 24 * ONE_HOUR_IN_MIN;
    /**
     * 7 * 1,440 = 10,080 minutes.
     */
    public static final int ONE_WEEK_IN_MIN = 7 * ONE_DAY_IN_MIN;
    /**
     * A month is fixed at 31 days, 44,640 minutes, so month and quarter spans are upper bounds
     * rather than calendar months.
     */
    public static final int ONE_MONTH_IN_MIN = 31 * ONE_DAY_IN_MIN;

    /**
     * 3 * 44,640 = 133,920 minutes, which assumes three 31-day months.
     */
    public static final int ONE_QUARTER_IN_MIN = 3 * ONE_MONTH_IN_MIN;

    // Time conversions for seconds
    public static final long ONE_MINUTE_IN_SEC = 60;
    /**
     * The long type of ONE_MINUTE_IN_SEC carries through each product: 3,600, then 86,400, then
     * 604,800 seconds.
     */
    public static final long ONE_HOUR_IN_SEC = 60 * ONE_MINUTE_IN_SEC;

    public static final long ONE_DAY_IN_SEC = 24 * ONE_HOUR_IN_SEC;

    public static final long ONE_WEEK_IN_SEC = 7 * ONE_DAY_IN_SEC;

    /**
     * These are int, unlike ONE_MINUTE_IN_SEC. A product built only from them stays in int
     * arithmetic unless a long factor joins it.
     */
    public static final int SECONDS_IN_A_MINUTE = 60;
    public static final int MINUTES_IN_AN_HOUR = 60;

    // File size constants
    public static final long ONE_KiB_IN_BYTES = 1024;
    /**
     * 1,048,576 bytes. GiB is 1,073,741,824, and the long type keeps larger multiples from
     * overflowing.
     */
    public static final long ONE_MiB_IN_BYTES = 1024 * ONE_KiB_IN_BYTES;
    public static final long ONE_GiB_IN_BYTES = 1024 * ONE_MiB_IN_BYTES;

    // Failover simulation folder suffix
    public static final String FAILOVER_TEST_DIR_SUFFIX = "-TEST-FAILOVER";

    public static final String SWEEPER_NEXTRUN_TIMEPOUT = "pelvemex.tps.sweeper.timeout.nextrun";

    public static final String INTERVAL_TO_PUSH_SESSIONS_TO_SECONDARY_IN_SEC =
            "pelvemex.interval.to.push.sessions.to.secondary.in.sec";

    public static final String PELVEMEX_SESSION_EVENT_QUEUE_MAXIMUM_SIZE =
            "pelvemex.session.event.queue.maximum.size";

    public static final String MAXIMUM_LOGGING_COUNT =
            "pelvemex.com.logthrottler.maximum.logging.count";

    public static final String SWEEPER_INTERVAL = "pelvemex.tps.sweeper.interval";

    public static final String THIRDPARTY_SUPPORT_EMAIL =
            "pelvemex.alert.email.thirdparty.emailaddress";
    public static final String TPS_LOGTHROTTLE_MAP_SIZE = "tps.logthrottle.map.maxsize";

    public static final String EMPTY_FILESYSTEM_UUID = "00000000-0000-0000-0000-000000000000";

    public static final String DATABASE_PINDB_BATCHSIZE = "database.pindb.batchsize";
    public static final String DATABASE_DOBATCHINSERT_BATCHSIZE = "database.dobatchinsert.batchsize";

    public static final String PINNING_CONFIG_RETENTION_IN_MS =
            "com.pelvemex.pindb.pinning.config.retention.in.ms";

    public static final String DATABASE_NOTIFICATION_RETENTION_SIZE =
            "database.notification.retention.size";

    public static final String DATABASE_DELETED_SNAPSHOTS_RETENTION_TIME_IN_DAYS =
            "database.deleted.snapshots.retention.time.in.days";
    public static final String DATABASE_ORPHAN_VM_RECORDS_RETENTION_TIME_IN_DAYS =
            "database.orphan.vm.records.retention.time.in.days";

    // timeout for different RBAC Proxy tunables
    public static final String AUTHENTICATION_AUTHENTICATE_USER_SOCKET_TIMEOUT_MS =
            "authentication.authenticate.user.socket.timeout.ms";
    public static final String AUTHENTICATION_SET_SERVICE_PRINCIPAL_TIMEOUT_MS =
            "authentication.set.service.principal.timeout.ms";
    public static final String AUTHENTICATION_ENUM_USERS_GROUPS_SOCKET_TIMEOUT_MS =
            "authentication.enum.users.groups.socket.timeout.ms";
    public static final String AUTHENTICATION_ENUM_DOMAINS_SOCKET_TIMEOUT_MS =
            "authentication.enum.domains.socket.timeout.ms";
    public static final String AUTHENTICATION_GET_ENTITYBYID_SOCKET_TIMEOUT_MS =
            "authentication.get.entitybyid.socket.timeout.ms";
    public static final String AUTHENTICATION_CONFIGURATIONTEST_SOCKET_TIMEOUT_MS =
            "authentication.configurationtest.socket.timeout.ms";
    public static final String AUTHENTICATION_GET_GROUPMEMEBERSHIP_SOCKET_TIMEOUT_MS =
            "authentication.get.groupmembership.socket.timeout.ms";
    public static final String AUTHENTICATION_CONFIGURE_AUTHENTICATIONSERVER_SOCKET_TIMEOUT_MS =
            "authentication.configure.authenticationserver.socket.timeout.ms";
    public static final String AUTHENTICATION_GET_TRUSTEDDOMINS_SOCKET_TIMEOUT_MS =
            "authentication.get.trusteddomins.socket.timeout.ms";
    public static final String AUTHENTICATION_SERVICE_PRINCIPAL_TEST_SOCKET_TIMEOUT_MS =
            "authentication.service.principal.test.socket.timeout.ms";
    public static final String AUTHENTICATION_HYPERV_HOSTS_LIST_TIMEOUT_MS =
            "authentication.service.hyperv.hosts.list.socket.timeout.ms";
    public static final String AUTHENTICATION_DOMAIN_JOIN_TIMEOUT_MS =
            "authentication.service.domain.join.socket.timeout.ms";

    // timeout for different SnapshotManagementService Proxy tunables
    public static final String SNAPSHOT_SERVICE_LIST_SNAPSHOT_GLOBAL_IDS_SOCKET_TIMEOUT_MS =
            "pelvemex.snapshot.service.list.snapshot.global.ids.socket.timeout.ms";
    public static final String SNAPSHOT_SERVICE_GET_FILESYSTEM_EVENTS_SOCKET_TIMEOUT_MS =
            "pelvemex.snapshot.service.get.filesystem.events.socket.timeout.ms";
    public static final String SNAPSHOT_SERVICE_SNAPSHOTATTRIBUTES_SOCKET_TIMEOUT_MS =
            "pelvemex.snapshot.service.snapshotattributes.socket.timeout.ms";
    public static final String SNAPSHOT_SERVICE_CREATE_SNAPSHOTS_SOCKET_TIMEOUT_MS =
            "pelvemex.snapshot.service.create.snapshots.socket.timeout.ms";
    public static final String SNAPSHOT_SERVICE_DELETE_SNAPSHOTS_SOCKET_TIMEOUT_MS =
            "pelvemex.snapshot.service.delete.snapshots.socket.timeout.ms";
    public static final String SNAPSHOT_SERVICE_SNAPSHOTATTRIBUTES_FOR_VM_IDS_SOCKET_TIMEOUT_MS =
            "pelvemex.snapshot.service.snapshotattributes.for.vm.ids.socket.timeout.ms";

    public static final String PERFORMANCE_DATABASE_STATUS_MONITOR_INTERVAL_IN_MIN =
            "performance.database.status.monitor.interval.in.min";

    public static final String PERFORMANCE_DATABASE_DOWN_REPORTING_DEALY_IN_MIN =
            "performance.database.down.reporting.delay.in.min";

    public static final String PERFORMANCE_DATABASE_DOWN_REPORTING_INTERVAL_IN_MIN =
            "performance.database.down.reporting.interval.in.min";

    public static final String PERFORMANCE_DATABASE_UP_REPROTING_DELAY_IN_MIN =
            "performance.database.up.reporting.delay.in.min";

    public static final String PERFORMANCE_DATABASE_RESTART_DELAY_IN_MIN =
            "performance.database.restart.delay.in.min";

    public static final String CONFIGURATION_DATABASE_NOT_RUNNING_REPORTING_DELAY_IN_MIN =
            "configuration.database.not.running.reporting.delay.in.min";

    public static final String PERFORMANCE_DATABASE_PHONEHOME_TIMEOUT_IN_SEC =
            "performance.database.phonehome.timeout.in.sec";

    public static final String ETPH_DUMP_DELETED_SNAPSHOTS_LIMIT =
            "pelvemex.etph.dump.deleted.snapshots.limit";

    public static final String ETPH_DUMP_SNAPSHOTS_TIMEOUT_IN_SEC =
            "pelvemex.etph.dump.snapshot.timeout.in.sec";

    public static final String ETPH_WAIT_SECONDARY_REPORT_TIMEOUT_IN_SEC =
            "pelvemex.etph.wait.secondary.report.timeout.in.sec";

    public static final String RHEVM_CONNECTION_TIMEOUT_MS = "rhevm.connection.timeout.ms";
    public static final String RHEVM_TEST_CONNECTION_TIMEOUT_MS = "rhevm.test.connection.timeout.ms";
    public static final String RHEVM_SOCKET_TIMEOUT_MS = "rhem.socket.timeout.ms";
    public static final String RHEVM_ENABLE_PERMISSION_OPERATIONS = "com.pelvemex.vm.rhem.enable.permission.operations";
    public static final String RHEVM_MAX_VMS_PER_PAGE = "com.pelvemex.rhevm.max.vms.per.page";

    public static final String WAREHOUSE_VMVD_OLD_PERF_DELAY_MS = "warehouse.oldperformancescanner.delay.ms";
    public static final String WAREHOUSE_VMVD_OLD_PERF_INTERVAL_MS = "warehouse.oldperformancescanner.interval.ms";

    public static final String PROPERTY_COLLECTOR_RECONNECTION_INTERVAL =
            "pelvemex.vcentercache.propertycollector.reconn.interval.in.ms";
    public static final String PROPERTY_COLLECTOR_MAX_RECONNECTION_ATTEMPTS =
            "pelvemex.vcentercache.propertycollector.max.reconnection.attempts";
    public static final String PROPERTY_COLLECTOR_LISTENING_TIMEOUT =
            "pelvemex.vcentercache.propertycollector.listening.timeout.in.ms";
    public static final String PROPERTY_COLLECTOR_WAIT_TIMEOUT =
            "pelvemex.vcentercache.propertycollector.wait.timeout.in.sec";
    public static final String PROPERTY_COLLECTOR_EVENT_HANDLING_THREAD_NUM =
            "pelvemex.vcentercache.propertycollector.event.handling.thread.num";
    public static final String PROPERTY_COLLECTOR_MONITOR_THREAD_DELAY_IN_MS =
            "pelvemex.vcentercache.propertycollector.monitoring.delay.in.ms";

    /*
     * DR Tunables: Whenever adding any tunable, please ensure the following:
     * - In UI, update BaseDRManagerImpl.
     * - In UI, update ConfigureDR view under Admin settings menu, if you want to
     * allow being configured from UI rather than needing a System Tunable for it.
     */
    public static final String DR_REVERSE_REPLICATION_COMPLETION_DELAY =
            "dr.reverse.replication.completion.delay";
    public static final String DR_FAILOVER_MEMBER_RECONCILER_TIMER_INTERVAL =
            "dr.failover.member.reconciler.timer.interval";
    public static final String DR_REFRESH_ALL_MANAGED_HYPERVISORS_FLAG =
            "dr.refresh.all.managed.hypervisors";
    public static final String DR_IP_TUNABLE_NAME = "dr.ip.tunable.name";
    public static final String DR_SYNC_ONCE_GROUP_MEMBERSHIP_REMOVAL_SUSPENDED_IN_MIN =
            "dr.sync.once.group.membership.removal.suspended.wait.in.min";
    public static final String DR_PREPARE_FAILOVER_NPE_EXCEPTION_TESTING_ENABLED =
            "dr.preparefailover.npe.exception.testing.enabled";
    // Snapshot creations for DR reverse replication and failover group creation
    // per attempt must complete within this hard-coded snapshot timeout.
    // The timeout is set much smaller than the OVF timeout, so that with re-attempts.
    // these snapshot creation requests can finish in less than OVF timeout.
    // DR_SNAPSHOT_RETENTION_TIME_IN_MS should be larger (DR_SNAPSHOT_RETENTION_TIME_IN_MS > DR_PREPARE_REVERSE_REPLICATION_SNAPSHOT_RETENTION_TIME_IN_SEC).
    // Otherwise, we may see problem when avoidSnapshotScheduleReconciliation is set to false, causing
    // DR snapshot not found.
    public static final String DR_PREPARE_REVERSE_REPLICATION_SNAPSHOT_RETENTION_TIME_IN_SEC =
            "dr.prepare.reverse.replication.snapshot.retention.time.in.sec";

    public static final String DR_SYNC_ONCE_SNAPSHOT_RETENTION_MINUTE =
            "dr.sync.once.default.snapshot.retention.time.in.min";
    // When this flag is set to true and partner restarts, disaster recovery can't automatically suspend
    // and fail over snapshot schedule. This requires manual intervention to suspend and failover
    // impacted snapshots.
    public static final String DR_DISABLE_SNAPSHOTSCHEDULE_CHECK =
            "dr.failover.reconciler.snapshotschedule.check.disabled";

    public static final String DR_DISABLE_REPLCONFIG_CHECK =
            "dr.failover.reconciler.replconfig.check.disabled";

    public static final String DR_SRM_STORAGE_PORT_IPS =
            "dr.repl.srm.storage.port.ips";

    public static final String DR_VMWARE_CERTIFICATION_TESTING_ENABLED =
            "dr.vmware.certification.testing.enabled";

    public static final String DR_VMWARE_CERTIFICATION_DELAY_BEFORE_SNAPSHOT =
            "dr.vmware.certification.delay.before.snapshot.ms";

    public static final String DR_INJECT_EXCEPTION_TUNABLE =
            "dr.inject.exception.enabled";
    public static final String DR_INJECT_EXCEPTION_SVG =
            "dr.exception.servicegroup.name";

    // RBAC Configuration related Tunables
    public static final String MAXIMUM_INVALID_PASSWORD_ATTEMPTS =
            "pelvemex.com.rbac.disable.account.maximum.invalid.password.attempts";

    public static final String RBAC_DISABLE_ACCOUNT_PASSWORD_ATTEMPT_INTERVAL_IN_MILLIS =
            "pelvemex.com.rbac.disable.account.password.attempt.interval.in.ms";

    public static final String RBAC_ENABLE_KERBEROS_FOR_PROXY_AUTHENTICATION =
            "pelvemex.com.rbac.enable.kerberos.for.proxy.authentication";

    public static final String RBAC_MAX_PUSH_CONFIG_TRIES =
            "pelvemex.com.rbac.push.config.tries";

    public static final String RBAC_PUSH_CONFIG_RETRY_SLEEP =
            "pelvemex.com.rbac.push.config.tries.sleep.ms";

    public static final String SNAPSHOT_INVENTORY_MAXIMUM_FILE_SYSTEM_SNAPSHOT_EVENTS_PER_FETCH =
            "pelvemex.com.snapshot.inventory.maximum,file.system.snapshot.events.per.fetch";

    public static final String SNAPSHOT_INVENTORY_BATCH_SIZE_PROCESSING_SNAPSHOT_ATTRIBUTES =
            "pelvemex.com.snapshot.inventory.batch.size.processing.snapshot.attributes";

    public static final String SNAPSHOT_INVENTORY_FULL_SYNC_INTERVAL_IN_HOURS =
            "pelvemex.com.snapshot.inventory.full.sync.interval.in.hours";

    public static final String SNAPSHOT_INVENTORY_INCREMENTAL_SYNC_INTERVAL_IN_SECONDS =
            "pelvemex.com.snapshot.inventory.incremental.sync.interval.in.seconds";

    public static final String SNAPSHOT_INVENTORY_FULL_SYNC_SCHEDULE_MIN_PASS_AN_HOUR =
            "pelvemex.com.snapshot.inventory.full.sync.schedule.min.pass.an.hour";

    public static final String SNAPSHOT_INVENTORY_SYNC_BATCH_INSERT_SNAPSHOTS_SIZE =
            "pelvemex.com.snapshot.inventory.sync.batch.insert.snapshots.size";

    public static final String SNAPSHOT_INVENTORY_SWITCH_DATABASE_DELAY_IN_MS =
            "pelvemex.com.snapshot.inventory.switch.database.delay.in.ms";

    // Crash Testing
    public static final String SNAPSHOT_INVENTORY_FULL_SYNC_CRASH_ENABLED =
            "pelvemex.com.snapshot.inventory.full.sync.crash.enabled";

    public static final String SNAPSHOT_INVENTORY_INC_SYNC_CRASH_ENABLED =
            "pelvemex.com.snapshot.inventory.inc.sync.crash.enabled";

    public static final String SNAPSHOT_INVENTORY_TESTING_MODE_ENABLED =
            "pelvemex.com.snapshot.inventory.testing.mode.enabled";

    public static final String SNAPSHOT_INVENTORY_DELETION_BATCH_SIZE =
            "pelvemex.com.snapshot.inventory.delete.snapshots.batch.size";

    // status update delay period after a full snapshot inventory build failure
    public static final String SNAPSHOT_INVENTORY_DELAY_REPORT_FULL_SYNC_FAIL_IN_MS =
            "pelvemex.com.snapshot.inventory.delay.report.full.sync.fail.in.ms";

    // Developer only using this parameter to turn on/off some additional debug messages.
    public static final String SNAPSHOT_INVENTORY_ADDITIONAL_DEBUG_MESSAGE_ENABLED =
            "pelvemex.com.snapshot.inventory.additional.debug.message.enabled";

    // cleanup service dormancy period in millisecond
    public static final String CLEANUP_SERVICE_INTERNAL_IN_MS =
            "pelvemex.platform.cleanup.service.internal.in.ms";

    // Sync recovery sleep time after wakeup (if a sync task failed due to FS timeout)
    public static final String CLOUD_SNAPSHOT_SYNC_WAIT_FOR_FS_UP_IN_MS =
            "pelvemex.com.cloud.snapshot.sync.wait.for.fs.up.ms";

    // cloud snapshot sync VM data fetch batch size from file system
    public static final String CLOUD_SNAPSHOT_SYNC_VM_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE =
            "pelvemex.com.cloud.snapshot.sync.vm.fetch.from.fs.batch.size";

    // drcc-passive node vm fetch batch size to stay below limit of gatekeeper queue size
    public static final String ADOPTED_CLOUD_SNAPSHOT_SYNC_VM_FETCH_FROM_FILE_SYSTEM_BATCH_SIZE =
            "pelvemex.com.adopted.cloud.snapshot.sync.vm.fetch.from.fs.batch.size";

    // Sync recovery sleep time after wakeup (if a sync task failed due to a fs proxy network error)
    // The delays between retries due to network outage follows exponential backoff.
    public static final String CLOUD_SNAPSHOT_SYNC_WAIT_FOR_NETWORK_UP_IN_MS =
            "pelvemex.com.cloud.snapshot.sync.wait.for.network.up.ms";

    // Sync recovery sleep time after wakeup (if a sync task failed due to FS timeout)
    // The delays between retries due to time-out follows exponential backoff.
    public static final String CLOUD_SNAPSHOT_SYNC_WAIT_DUE_TO_FS_TIMEOUT_IN_MS =
            "pelvemex.com.cloud.snapshot.sync.wait.due.to.fs.timeout.ms";

    // The number of retries when a sync encounters file system fetch processing failure
    public static final String CLOUD_SNAPSHOT_SYNC_RETRIES =
            "pelvemex.com.cloud.snapshot.sync.retries";

    // Max snapshot per cloud snapshot object manager
    public static final String CLOUD_SNAPSHOT_MAX_PER_MODEL =
            "pelvemex.com.cloud.snapshot.max";

    // Max snapshot per vm for a cloud snapshot object manager
    public static final String CLOUD_SNAPSHOT_MAX_PER_VM =
            "pelvemex.com.cloud.snapshot.vm.max";

    // Max number of threads allowed for cloud snapshot sync. The threads are reused for each fs but can grow to
    // the max number allowed once allocated
    public static final String CLOUD_SNAPSHOT_CONCURRENT_SYNC_THREAD =
            "pelvemex.com.cloud.snapshot.concurrent.sync.thread";

    // Cloud snapshot sync snapshot attributes data fetch batch size from file system
    public static final String CLOUD_SNAPSHOT_BATCH_SIZE_PROCESSING_SNAPSHOT_ATTRIBUTES =
            "pelvemex.com.cloud.snapshot.sync.snapshot.attr.fetch.from.fs.batch.size";

    public static final String ADOPT_CLOUD_SNAPSHOT_BATCH_SIZE_PROCESSING_SNAPSHOT_ATTRIBUTES =
            "pelvemex.com.adopt.cloud.snapshot.sync.snapshot.attr.fetch.from.fs.batch.size";

    // Cloud snapshot sync failure alert threshold.
    // If a snapshot inventory sync cycle processing of a file system stop short when the count of failing file system
    // snapshot exceeds the threshold, then an alert will be raised.
    public static final String CLOUD_SNAPSHOT_SYNC_FAILURE_ALERT_THRESHOLD =
            "pelvemex.com.cloud.snapshot.sync.failure.alert.threshold";

    // Cloud snapshot inline sync enabled
    public static final String CLOUD_SNAPSHOT_SYNC_INLINE_ENABLED =
            "pelvemex.com.cloud.snapshot.sync.inline.enabled";

    public static final String ADOPT_CLOUD_REPO_USING_WORKFLOW =
            "pelvemex.com.cloud.repo.adopt.use.workflow";

    public static final String ADOPT_CLOUD_REPO_POLLING_TASK_DELAY =
            "pelvemex.com.cloud.repo.adopt.polling.delay";

    public static final String ADOPT_CLOUD_REPO_POLLING_TASK_RETRY =
            "pelvemex.com.cloud.repo.adopt.polling.retry";

    public static final String ADOPT_CLOUD_WORKFLOW_TTL =
            "pelvemex.com.cloud.repo.adopt.workflow.ttl";
    public static final String ADOPT_CLOUD_WORKFLOW_MAX_JOB_ALLOWED =
            "pelvemex.com.cloud.repo.adopt.workflow.max";

    public static final String STALE_RESTRICTED_WF_RECORD_IN_JOB_SERVICE_THRESHOLD_IN_MS =
            "pelvemex.com.job.stale.restricted.wf.record.threshold.ms";

    public static final String HYPER_MULTIPLEXOR_REFRESH_MAX_THREADS =
            "pelvemex.vm.hypervisormultiplexor.refresh.max.threads";
    public static final String HYPER_MULTIPLEXOR_REFRESH_TIMEOUT_SECS =
            "pelvemex.vm.hypervisormultiplexor.refresh.timeout.seconds";
    public static final String ANCHOR_VM_INSTANCE_UUID = "anchor_vm_instance_uuid";
    public static final String ANCHOR_VM_PELVEMEX_UUID = "ANCHOR_VM_PELVEMEX_UUID";
    public static final String COLLECTOR_REPL_REFRESH_TIMEOUT_IN_SEC =
            "pelvemex.collector.repl.refresh.timeout.sec";
    // Simulation
    public static final String SIM_ENABLED_KEY = "pelvemex.vmware.vm.sim.enable";
    public static final String SIM_COUNT_KEY = "pelvemex.vmware.vm.sim.count";
    public static final String SIM_NAME_PREFIX_KEY = "pelvemex.vmware.vm.sim.name.prefix";
    public static final String SIM_SUBMOUNTS_KEY = "pelvemex.vmware.vm.sim.submounts";

    public static final String TPS_GENERATE_VMS_JSON_NO_RENAME =
            "pelvemex.tps.vmware.vms.json.noattributerename.enable";

    public static final String VMWARE_SNAPSHOT_FILE_TYPE_IGNORE_LIST =
            "pelvemex.vmware.snapshot.file.type.ignore.list";

    public static final String VMWARE_SNAPSHOT_FILE_EXTENSION_IGNORE_LIST =
            "pelvemex.vmware.snapshot.file.extension.ignore.list";

    public static final String MOCK_LOCALHYPERVISOR_ENABLE =
            "pelvemex.vm.localhypervisor.enable";

    public static final String MOCK_LOCALHYPERVISOR_PROPERTY_COLLECTOR_WAIT_TIMEOUT =
            "pelvemex.vm.localhypervisor.propertycollector.wait.timeout.in.sec";

    public static final String WF_RELOCATE_VM_UNFINISH_RESTART_DELAY_IN_MINUTES =
            "pelvemex.workflow.relocatevm.unfinish.restart.delay.minutes";

    public static final String WF_SNAPSHOT_FINISHED_WAIT_TIME_IN_MS =
            "pelvemex.workflow.relocatevm.snapshot.finished.waittime.in.ms";

    public static final String WF_RELOCATE_VM_SNAPSHOT_RETENTION_TIME_IN_MS =
            "pelvemex.workflow.relocatevm.snapshot.retention.in.ms";

    public static final String WF_RELOCATE_VM_VC_OP_RETRY_LIMIT =
            "pelvemex.workflow.relocatevm.vc.op.retry.limit";

    public static final String WF_RELOCATE_VM_VC_OP_RETRY_DELAY_IN_MS =
            "pelvemex.workflow.relocatevm.vc.op.retry.delay.in.ms";

    public static final String WF_RELOCATE_VM_PROGRESS_OP_RETRY_LIMIT =
            "pelvemex.workflow.relocatevm.progress.op.retry.limit";

    public static final String WF_RELOCATE_VM_PROGRESS_OP_RETRY_DELAY_IN_MS =
            "pelvemex.workflow.relocatevm.progress.op.retry.delay.in.ms";

    public static final String WF_RELOCATE_VM_CANCEL_HYPERVISOR_RETRY_LIMIT =
            "pelvemex.workflow.relocatevm.cancel.hypervisor.op.retry";

    public static final String WF_RELOCATE_VM_CANCEL_HYPERVISOR_RETRY_DELAY_IN_MS =
            "pelvemex.workflow.relocatevm.cancel.hypervisor.op.retry.delay.in.ms";

    public static final String WF_RELOCATE_VM_CANCEL_HYPERVISOR_CHECK_RESULT_DELAY_IN_MS =
            "pelvemex.workflow.relocatevm.cancel.hypervisor.op.checkresult.delay.in.ms";

    public static final String WF_RELOCATE_VM_MAX_JOB_ALLOWED =
            "pelvemex.job.relocatevm.max";

    public static final String WF_SNAPSHOT_REPL_RETRY_DELAY_IN_MS =
            "pelvemex.job.relocatevm.repl.progress.retry.delayMs";

    public static final String WF_SNAPSHOT_REPL_RETRY_COUNT =
            "pelvemex.job.relocatevm.repl.progress.retry.limit";

    public static final String WF_STD_SYNCHRONOUS_TIMEOUT_IN_MS =
            "pelvemex.workflow.std.synchronous.timeout.in.ms";

    public static final String WF_STD_SYNCHRONOUS_SPIN_INTERVAL_IN_MS =
            "pelvemex.workflow.std.synchronous.spin.in.ms";

    public static final String WF_STD_CAN_PARALIZE_RETRIES =
            "pelvemex.workflow.std.can.paralize.retries";

    public static final String WF_STD_CAN_PARALIZE_SPIN_INTERVAL_IN_MS =
            "pelvemex.workflow.std.can.paralize.spin.in.ms";

    public static final String WF_STD_BUSY_REJECTION_THRESHOLD =
            "pelvemex.workflow.std.busy.rejection.threshold";

    public static final String FILE_RESIZE_OP = "fileResize";

    public static final String STORAGE_OBJECT_DELETION_SERVICE_INTERVAL_IN_SEC =
            "pelvemex.storage.object.deletion.service.interval.seconds";

    public static final String STORAGE_OBJECT_DELETION_SERVICE_INITIAL_DELAY_IN_SEC =
            "pelvemex.storage.object.deletion.service.initial.delay.seconds";

    public static final String XENSERVER_STATS_COLLECTION_INTERVAL_IN_SECONDS =
            "pelvemex.xenserver.statscollection.interval.in.seconds";

    public static final String XENSERVER_STATS_COLLECTION_INTERVAL_MULTIPLIER =
            "pelvemex.xenserver.statscollection.interval.multiplier";

    public static final String XENSERVER_STATS_COLLECTION_REQUEST_TIMEOUT_IN_MS =
            "pelvemex.xenserver.statscollection.query.request.timeout.in.milliseconds";

    public static final String XENSERVER_STATS_COLLECTION_SOCKET_TIMEOUT_IN_MS =
            "pelvemex.xenserver.statscollection.query.socket.timeout.in.milliseconds";

    public static final String XENSERVER_CONNECTION_DEFAULT_PORT_NUMBER =
            "pelvemex.xenserver.connection.default.port.number";

    public static final String XENSERVER_CONNECTION_USING_HTTP_INSTEAD =
            "pelvemex.xenserver.connection.using.http.instead";

    public static final String XENSERVER_CONNECTION_TIMEOUT_IN_SEC =
            "pelvemex.xenserver.connection.timeout.in.sec";

    public static final String XENSERVER_REPLY_TIMEOUT_IN_SEC =
            "pelvemex.xenserver.reply.timeout.in.sec";

    public static final String JOB_PROGRESS_DELETION_SERVICE_INTERVAL_IN_SEC =
            "pelvemex.job.progress.deletion.service.interval.seconds";

    public static final String JOB_PROGRESS_DELETION_SERVICE_INITIAL_DELAY_IN_SEC =
            "pelvemex.job.progress.deletion.service.initial.delay.seconds";

    public static final String CERT_STORE_REFRESH_MAX_RETRY = "pelvemex.certificate.store.refresh.max.retry";
    public static final String CERT_HOST_CERT_EXPIRATION_ALERT_THRESHOLD_IN_DAYS =
            "pelvemex.certificate.host.exp.alert.threshold.days";

    public static final String SYNCDATA_WITH_KVSTORE_WORKERTHREAD_NUM =
            "pelvemex.storage.object.syncwith.kvstore.worker.thread.num";
    public static final String SYNCDATA_WITH_KVSTORE_BATCH_SIZE =
            "pelvemex.storage.object.syncwith.kvstore.batch.size";

    public static final String PELVEMEX_SNAPSHOT_TAG_PREFIX = "pelvemex_reusable";

    /**
     * String literals are already interned, so intern() returns the same instance. Reference
     * comparison against these keys matches the literal.
     */
    public static final String GENERIC_FORMAT_KEY = "format".intern();
    public static final String GENERIC_OBJ_MANANGER_TYPE_KEY = "objectManagerType".intern();
    public static final String GENERIC_DATA_PROTOCOL_KEY = "dataProtocol".intern();

    public static final String PHASETIMER_PERSIST_ENABLED =
            "pelvemex.util.phasetimer.persist.enabled";
    public static final String PHASETIMER_PURGE_THRESHOLD_IN_DAY =
            "pelvemex.profiler.phasetimer.purge.threshold.days";
    public static final String PHASETIMER_PURGE_INTERVAL_IN_MS =
            "pelvemex.profiler.phasetimer.purge.interval.ms";
    public static final String PHASETIMER_PURGE_DELAY_IN_MS =
            "pelvemex.profiler.phasetimer.purge.delay.ms";
    public static final String PHASETIMER_THROTTLE_THRESHOLD_IN_MS =
            "pelvemex.profiler.phasetimer.throttle.threshold.ms";
    public static final String PHASETIMER_METADATA_CACHE_VALID_TIME_MS =
            "pelvemex.profiler.phasetimer.metadata.cache.valid.time.ms";

    public static final String STORAGE_OBJECT_LIFESPAN_BEFORE_PURGE_SECS =
            "pelvemex.storage.object.lifespan.before.purge.seconds";

    public static final String REST_API_INTERNAL_DISBALED_MESSAGE
            = "Internal REST API for Recommendation is disabled.";
    public static final String REST_API_INTERNAL_ENABLE
            = "pelvemex.restapi.internal.enable";

    public static final String RBAC_GET_ENTITY_TIMEOUT_MS = "com.pelvemex.rbac.getentity.total.timeout.ms";
    public static final String RBAC_ENUM_GROUPS_SORT_MAX = "com.pelvemex.rbac.enumgroups.sort.maximum";
    public static final String RBAC_ENUM_GROUPS_RETURN_MAX = "com.pelvemex.rbac.enumgroups.return.maximum";
    public static final String GET_ENTITY_BY_ID_LONG_SCHEDULE = "com.pelvemex.rbac.getentity.cache.ms";
    public static final String MIGRATION_CONFIG_RETENTION_TIME_IN_MIN = "pelvemex.migration.config.retention.time.in.minutes";
    public static final String MIGRATION_CONFIG_INCOMING_CLEANUP_INTERVAL_IN_MIN = "pelvemex.migration.config.incoming.cleanup.interval.in.minutes";

    //tracking perf stats and deleted objects
    public static final String PERF_STATS_RETENTION_TIME_IN_DAYS = "pelvemex.performance.stats.retention.time.in.days";
    public static final String DELETED_OBJECTS_RETENTION_TIME_IN_DAYS = "pelvemex.deleted.objects.retention.time.in.days";

    // IPMI LAN info
    public static final String IPMI_LAN_INFO_STATUS_OK = "OK";

    // BMC password change alert frequency
    public static final String BMC_RESET_PASSWORD_ALERT_COUNT_DAYS = "pelvemex.com.bmc.reset.password.alert.count";
    public static final String BMC_RESET_PASSWORD_ALERT_FREQUENCY_MS =
            "pelvemex.com.bmc.reset.password.alert.frequency.ms";

    // Graceful restart admin config retry limit
    public static final String UPDATE_ADMIN_CONFIG_RETRY_LIMIT =
            "pelvemex.update.admin.config.retry.limit";
    public static final String TEMPORARY_PASSWORD_FILE_DIRECTORY =
            "/dev/shm/";

    // Maximum frequency per alert message number/time to limit how often this alert ID message may be seen.
    public static final String MAX_FREQUENCY_PER_ALERT_MSG_NUMBER
            = "pelvemex.max.frequency.per.alert.msg.number";
    public static final String MAX_FREQUENCY_PER_ALERT_MSG_TIME_MS
            = "pelvemex.max.frequency.per.alert.msg.time.ms";

    // A list of alert IDs that are exempt from the maximum frequency per An alert message.
    public static final String MAX_FREQUENCY_EXEMPT_ALERT_IDS
            = "pelvemex.max.frequency.exempt.alert.ids";

    // A list of alert IDs that are disabled from any tracking and form the tracking database
    public static final String DISABLED_ALERT_IDS
            = "pelvemex.disabled.alert.ids";

    public static final String MITIGATION_USERNOTICE_WHITELIST_IDS
            = "pelvemex.mitigation.notice.whitelist.ids";

    public static final String TPS_EVENTS_REPORT_COVERAGE_IN_HOURS = "pelvemex.events.report.coverage.hrs";

    // A list of policy alert message IDs to ignore and exclude them from UI presentation.
    public static final String NOTIFICATION_POLICY_BLACK_LIST =
            "pelvemex.notification.policy.black.list";

    public static final String ALERT_SERVICE_ENABLED
            = "pelvemex.alert.service.enabled";

    public static final String RELAX_HOSTNAMES = "pelvemex.openstack.relax.hostnames";
    public static final String RELAX_CERTS = "pelvemex.openstack.relax.certs";

    public static final String E2E_ENABLE_CODE_COVERAGE_COLLECTION
            = "e2e.enable.cobertura.coverage.collection";

    // HA upgrade timeout
    public static final String HA_UPGRADE_TIMEOUT_SEC = "pelvemex.system.ha_upgrade_timeout.sec";

    public static final String SYNCREPL_FAILOVER_RETRY_MAX = "pelvemex.syncrepl.failover.retry.max.limit";
    public static final String SYNCREPL_FAILOVER_RETRY_GOOD_MAX
            = "pelvemex.syncrepl.failover.retry.max.good.limit";
    public static final String SYNCREPL_THRIFT_TIMEOUT_MS = "pelvemex.syncrepl.thrift.timeout.ms";

    public static final String SYNCREPL_UNSUPPORTED_MODELS = "pelvemex.syncrepl.unsupported.models";

    public static final String CLOUD_REPLICATION_UNSUPPORTED_MODELS = "pelvemex.cloudrepl.unsupported.models";

    public static final String EVAL_LICENSES_UNSUPPORTED_MODELS = "pelvemex.eval.unsupported.models";

    // Models on which the syncvm license is not supported
    public static final String SYNCVM_UNSUPPORTED_MODELS = "pelvemex.syncvm.unsupported.models";
    // Models on which the crpt license is not supported
    public static final String CRPT_UNSUPPORTED_MODELS = "pelvemex.crpt.unsupported.models";

    // Models on which the swen license is supported
    public static final String SWEN_LICENSE_SUPPORTED_MODELS = "pelvemex.swen.supported.models";

    public static final String SYNCREPL_RECOVERY_RETRY_INTERVAL_IN_SECS =
            "pelvemex.syncrepl.recovery.retry.interval.in.seconds";
    public static final String SYNCREPL_RECOVERY_RETRY_NUMBER =
            "pelvemex.syncrepl.recovery.retry.number";

    public static final String DELETED_SERVICE_GROUP_RETENTION_TIME_IN_DAYS =
            "pelvemex.deleted.servicegroup.retention.time.in.days";

    public static final String PELVEMEX_SERVER_HTTPS_PROTOCOLS = "pelvemex.server.https.protocols";
    public static final String PELVEMEX_CLIENT_HTTPS_PROTOCOLS = "pelvemex.client.https.protocol";
    public static final String PELVEMEX_CLIENT_LATEST_TLS_VERSION = "TLSv1.2";

    public static final String CLOUDREPL_THRIFT_TIMEOUT_MS = "pelvemex.cloudrepl.thrift.timeout.ms";

    public static final String PELVEMEX_PLATFORM_REFRESH_RETRY_LIMIT = "pelvemex.platform.refresh.retry.limit";
    public static final String PELVEMEX_PLATFORM_CACHE_MAX_AGE_IN_MS
            = "pelvemex.platform.cache.max.age.in.milliseconds";
    public static final String SEC_MAX_PASSWORD_LENGTH = "pelvemex.sec.max.password.length";

    public static final String HIDDEN_PELVEMEX_UUID_REGENERATION_DIRECTORY = ".pelvemex-sm/.pelvemex-uuidTemp";

    public static final String CLOUD_RESTORE_MAX_JOB_ALLOWED = "pelvemex.job.restorecloudsnapshot.max";
    public static final String CLOUD_RESTORE_POLLING_MAX_RETRY
            = "pelvemex.cloud.restore.polling.maxretry";
    public static final String CLOUD_RESTORE_WORKFLOW_TTL
            = "pelvemex.cloud.restore.ttl";
    public static final String CLOUD_RESTORE_CLEANUP_MAX_RETRY
            = "pelvemex.cloud.restore.cleanup.maxretry";
    public static final String CLOUD_RESTORE_POLL_INTERVAL_MS
            = "pelvemex.cloud.restore.trydelay.ms";
    public static final String CLOUD_RESTORE_POLL_FAILURE_ERRORCODES
            = "pelvemex.cloud.restore.polling.errorcodes";

    public static final String CLOUD_REPL_ENCRYTPTION_MEK_PREFIX
            = "mek_";

    public static final String QUOTA_THRIFT_TIMEOUT_MS
            = "pelvemex.quota.thrift.timeout.ms";

    public static final String QUOTA_MONITORING_INTERVAL_MS
            = "pelvemex.quota.monitoring.interval.ms";

    public static final String QUOTA_ALERT_DOWNGRADE_INTERVAL_MIN
            = "pelvemex.quota.alert.downgrade.interval.min";

    public static final String SNMP_AGENT_THRIFT_RETRY_LIMIT
            = "pelvemex.snmp.agent.thrift.retry.limit";
    public static final String EVAL_LICENSE_EXPIRATION_PERIOD
            = "pelvemex.license.eval.expiration.ms";
    public static final String EVAL_LICENSE_USAGE_MESSAGE_TIME
            = "pelvemex.license.eval.dashboard.time.usage.ms";
    public static final String EVAL_LICENSE_EXPIRE_MESSAGE_TIME
            = "pelvemex.license.eval.dashboard.time.expiry.ms";
    public static final String EVALUATION_EXPIRATION_REMINDER_TIME
            = "pelvemex.license.eval.expiration.reminder.time.ms";
    public static final String EVALUATION_EXPIRY_REPL_CONFIG_REMOVAL_TIME
            = "pelvemex.license.eval.expiration.replconfig.removal.time.ms";

    /* Interval at which we will run license task runner to include storage usage in licensing
     */
    public static final String LICENSE_TASK_RUNNER_TIME
            = "pelvemex.license.task.runner.time.ms";

    public static final String COLLECTOR_GET_HOST_STATS = "pelvemex.collector.get.host.stats";

    public static final String MAX_DISTINCT_NON_SYSTEM_DEFAULT_SCHEDULES = "pelvemex.snapshot.schedule.max.distinct";

    public static final String NORMAL_CONFIG_SYNC_INTERVAL_MS = "com.pelvemex.ha.syncdata.config.interval.normal.ms";
    public static final String SLOW_CONFIG_SYNC_INTERVAL_MS = "com.pelvemex.ha.syncdata.config.interval.slow.ms";
    public static final String NORMAL_PERF_SYNC_INTERVAL_MS = "com.pelvemex.ha.syncdata.perf.interval.normal.ms";
    public static final String SLOW_PERF_SYNC_INTERVAL_MS = "com.pelvemex.ha.syncdata.perf.interval.slow.ms";
    public static final String NORMAL_REPORT_SYNC_INTERVAL_MS = "com.pelvemex.ha.syncdata.report.interval.normal.ms";
    public static final String SLOW_REPORT_SYNC_INTERVAL_MS = "com.pelvemex.ha.syncdata.report.interval.slow.ms";

    // Configure the percentage limiting the number of newly inserted VMs to be inserted persistently into the
    // database at the same time
    public static final String VM_PERSISTENT_BATCH_INSERT_FACTOR_PERCENT = "com.pelvemex.vm.persistent.batch.insert.factor.percent";

    // Configure truncate phasetimer table retry interval in milliseconds
    public static final String TRUNCATE_PHASETIMER_INTERVAL_MS = "com.pelvemex.profiler.phasetimer.truncate.retry.interval.ms";

    // Configure truncate phasetimer table maximum retry attempts
    public static final String TRUNCATE_PHASETIMER_MAX_ATTEMPTS = "com.pelvemex.profiler.phasetimer.truncate.max.attempts";

    public static final String PELVEMEX_VMWARE_VCENTER_SUPPORTED_VERSIONS = "pelvemex.vmware.vcenter.supported.versions";

    public static final String GENERIC_MANAGER_ID_SEPARATOR = "-";
    public static final String GENERIC_MANAGER_ID_UNIQUIFIER = "<";

    public static final int GENERIC_HOST_SIZE_MAX = 50;
    public static final int GENERIC_CONFIGINFO_SIZE_MAX = 4096;
    public static final int GENERIC_SENSITIVE_CONFIGINFO_SIZE_MAX = 1024;
    public static final int GENERIC_MANAGER_TYPE_SIZE = 5;

    public static final int FS_VMM_IDENTIFIER_MAX_LENGTH = 159;
    public static final int FS_VMM_NAME_MAX_LENGTH = 79;

    public static final String GENERIC_INTERFACE_GVMM_BACKEND_DIR = ".pelvemex/generic-interface";

    public static final String GENERIC_INTERFACE_GVMM_BACKEND_FILE_EXT = ".json";
    public static final String GENERIC_INTERFACE_GVMM_BACKEND_FILE_TMP1_EXT = ".tmp1";
    public static final String GENERIC_INTERFACE_GVMM_BACKEND_FILE_TMP2_EXT = ".tmp2";

    public static final String FS_FILE_COMPONENT_SEPARATOR = "/";

    /**
     * 5 * 1,048,576 = 5,242,880 bytes. The same 5 MiB figure is used as the getFileMaxReadSize
     * default.
     */
    public static final long FS_FILE_VIA_THRIFT_MAX_SIZE = ONE_MiB_IN_BYTES * 5;

    /**
     * 0x8000, octal 0100000, the POSIX S_IFREG file-type bits. FILE_FILE_TYPE_VALUE below holds
     * the same number.
     */
    public static final int FS_REGULAR_FILE_ENTRY_TYPE_S_IFREG = 0b1000000000000000;

    public static final String GENERIC_SNAPSHOT_TAG = "generic";

    public static final String SMB_TYPE_STRING = "SMB";
    public static final String NFS_TYPE_STRING = "NFS";

    /**
     * The same value as FS_REGULAR_FILE_ENTRY_TYPE_S_IFREG, 0x8000.
     */
    public static final int FILE_FILE_TYPE_VALUE = 0b1000000000000000;
    /**
     * 0x4000, octal 040000, one bit below the regular-file value.
     */
    public static final int DIR_FILE_TYPE_VALUE = 0b100000000000000;
    public static final int SYMLINK_FILE_TYPE_VALUE = 0b1010000000000000;

    public static final String VCENTER_LOGIN_INTERVAL_MS =
            "pelvemex.vcentercache.login.interval.in.ms";

    // default value for vCenter Interval Login
    // set to 10 minutes
    public static final long VCENTER_LOGIN_INTERVAL_DEFAULT_MS = 10 * 60 * 1000l;

    public static final String FSOBJECT_TASK_RETRY_LIMIT_KEY = "pelvemex.oms.fsObjectTaskRetryLimit";

    public static final String SYNC_REPL_SEC_UUID_INITIAL_DELAY_IN_SEC =
            "com.pelvemex.vm.syncrepl.sec.uuid.service.delay.sec";
    public static final String SYNC_REPL_SEC_UUID_INTERVAL_IN_SEC =
            "com.pelvemex.vm.syncrepl.sec.uuid.service.interval.sec";
    public static final String SYNC_REPL_UPGRADE_INTERVAL_IN_SEC =
            "com.pelvemex.vm.syncrepl.upgrade.interval.sec";

    public static final String SYNCREPL_GET_STATE_INTERVAL_MS =
            "com.pelvemex.svg.manager.syncrepl.get.state.interval.ms";

    public static final String TPS_REPORT_SECURITY_SCRUB = "pelvemex.tps.report.security.scrub";

    /**
     * Convenience method to extract the value form this process' system property, {@link System#getProperty(String)}.
     */
    public static String get(String key) {
        // Reads the JVM system property on every call. Nothing is cached, so a System.setProperty
        // change is seen on the next read. An empty value is returned as is; only an absent key is
        // treated as a failure.
        String value = System.getProperty(key);
        // An absent key is logged and then thrown as IllegalStateException with the same formatted
        // message. Every getAsX(key) overload without a default inherits this behaviour.
        if (value == null) { // Should always retrieve it from pelvemex system property
            Log.log(Log.Message.UI_GET_CONFIGURATION_FOR_KEY_FAILED, new Object[]{key});
            throw new IllegalStateException(Log.Message.UI_GET_CONFIGURATION_FOR_KEY_FAILED.getFormattedMessage(key));
        }
        return value;
    }

    /**
     * Only null triggers the default; an empty string is returned unchanged. defaultValue may
     * itself be null, in which case null is returned.
     */
    public static String get(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Splits the property on commas without trimming. An unset key is logged and throws
     * IllegalStateException, the same as get(key).
     */
    public static String[] getAsArray(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value.split(",");
        }
        Log.log(Log.Message.UI_GET_CONFIGURATION_FOR_KEY_FAILED, new Object[]{key});
        throw new IllegalStateException(Log.Message.UI_GET_CONFIGURATION_FOR_KEY_FAILED.getFormattedMessage(key));
    }

    /**
     * Only an unset key falls back to defaultValue. If the key is unset and defaultValue is null,
     * split throws NullPointerException, so callers must pass a non-null default. A set but empty
     * value is split as is rather than replaced by the default.
     */
    public static String[] getAsArray(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = defaultValue;
        }
        // Elements are split on bare commas and not trimmed, so "a, b" yields "a" and " b".
        // String.split drops trailing empty elements, so "a,b," yields two elements.
        return value.split(",");
    }

    /**
     * Treats a set-but-empty value like an unset one and falls back to defaultValue. Returns null,
     * not an empty array, when both are null or empty, so callers must check for null.
     */
    public static String[] getAsArrayWithEmptyAsDefault(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            value = defaultValue;
            if (StringUtils.isEmpty(value)) {
                return null;
            }
        }
        return value.split(",");
    }

    /**
     * Returns the standard workflow synchronous timeout, 15 minutes unless configured to a positive value.
     */
    public static long getStdWorkflowSynchronousTimeoutInMilliSecond() {
        // The 15-minute default (900,000 ms) covers only values of zero or less. An unset or
        // non-numeric key still throws from getAsLong. The same applies to every getter below that
        // calls getAsLong or getAsInt without a default.
        long value = getAsLong(WF_STD_SYNCHRONOUS_TIMEOUT_IN_MS);
        if (value <= 0) {
            value = 1000 * 60 * 15; // 15 minutes in ms
        }
        return value;
    }

    /**
     * Non-positive values become 1000 ms; an unset key throws.
     */
    public static long getStdWorkflowSynchronousSpinInMilliSecond() {
        long value = getAsLong(WF_STD_SYNCHRONOUS_SPIN_INTERVAL_IN_MS);
        if (value <= 0) {
            value = 1000; // 1000 ms
        }

        return value;
    }

    /**
     * Non-positive values become 5 retries, so zero retries cannot be configured through this
     * getter.
     */
    public static int getStdWorkflowCanParalizeRetries() {
        int value = getAsInt(WF_STD_CAN_PARALIZE_RETRIES);
        if (value <= 0) {
            value = 5; // 5 retries
        }

        return value;
    }

    /**
     * Non-positive values become 1000 ms; an unset key throws.
     */
    public static long getStdWorkflowCanParalizeSpinInMilliSecond() {
        long value = getAsLong(WF_STD_CAN_PARALIZE_SPIN_INTERVAL_IN_MS);
        if (value <= 0) {
            value = 1000; // 1000 ms
        }

        return value;
    }

    /**
     * The result is in minutes, not ms. Only non-positive values get the 8-day default; an unset
     * key throws.
     */
    public static long getOrphanSnapshotSchedulePurgeTimeInMinutes() {
        long value = getAsLong(SNAPSHOT_ORPHAN_SCHEDULE_PURGE_TIME);

        if (value <= 0) {
            // 60 * 24 * 8 = 11,520 minutes.
            value = 60 * 24 * 8; // 8 days in minutes
        }
        return value;
    }

    /**
     * The result is in minutes, with the same 11,520-minute default as the orphan schedule purge.
     */
    public static long getOrphanReplicationPurgeTimeInMinutes() {
        long value = getAsLong(SNAPSHOT_ORPHAN_REPLICATION_PURGE_TIME);

        if (value <= 0) {
            value = 60 * 24 * 8; // 8 days in minutes
        }
        return value;
    }

    /**
     * Non-positive values become 3 retries, so at least one retry always remains.
     */
    public static int getWorkflowCloneVcOpRetryLimit() {
        int value = getAsInt(WF_CLONE_VC_OP_RETRY_LIMIT);
        if (value <= 0) {
            value = 3; // 3 retries
        }

        return value;
    }

    // Default high latency is 1 second (1000 ms)
    public static long getHighLatencyLimitInMicroseconds() {
        // The tunable is in milliseconds and the result is in microseconds. The default of 1000 ms
        // becomes 1,000,000 µs. An unset or non-numeric key gives the default without logging.
        long highLatencyInMillis = getAsLong(HIGH_LATENCY_LIMIT_IN_MS_MAX, 1000);
        // A configured 250 ms returns 250,000 µs.
        return highLatencyInMillis * 1000;
    }

    /**
     * An unset key means tag collection is disabled. It takes an explicit non-"true" value to
     * enable collection.
     */
    public static boolean getTagCollectionDisable() {
        return getAsBoolean(TAG_COLLECTION_DISABLED, true);
    }

    public static long getAsLong(String key) {
        String valueAsString = get(key);
        return Long.parseLong(valueAsString);
    }

    /**
     * Returns the default when the key is unset or its value does not parse as a long. Nothing is
     * logged in either case. Negative and zero values are returned unchanged.
     */
    public static long getAsLong(String key, long defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static int getAsInt(String key) {
        String valueAsString = get(key);
        return Integer.parseInt(valueAsString);
    }

    /**
     * A missing key still goes through get(), which logs UI_GET_CONFIGURATION_FOR_KEY_FAILED
     * before the IllegalStateException is caught here. The default is returned, but the log entry
     * is written anyway. getAsLong(key, default) reads the property directly and logs nothing.
     */
    public static int getAsInt(String key, int defaultValue) {
        try {
            String valueAsString = get(key);
            return Integer.parseInt(valueAsString);
        } catch (IllegalStateException e) {
            return defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Unlike getAsInt(key, default), this neither calls get() nor logs. An unset or empty value
     * returns the default. A non-numeric value is not caught, so the NumberFormatException reaches
     * the caller.
     */
    public static int getAsIntSilently(String key, int defaultValue) throws NumberFormatException {
        String value = System.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        // Parse errors propagate; only absence or emptiness falls back to the default.
        return Integer.parseInt(value);

    }

    /**
     * Boolean.valueOf accepts only "true", ignoring case, so any other set value is false. The
     * call throws only when the key is unset.
     */
    public static boolean getAsBoolean(String key) {
        return Boolean.valueOf(get(key)).booleanValue(); // either true or false
    }

    /**
     * The default applies only when the key is unset. Any set value other than "true"
     * (case-insensitive) yields false, not the default. For example, "yes" returns false even when
     * defaultValue is true.
     */
    public static boolean getAsBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Boolean.valueOf(get(key)).booleanValue(); // either true or false
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static double getAsDouble(String key) {
        String valueAsString = get(key);
        return Double.parseDouble(valueAsString);
    }

    /**
     * As with getAsInt(key, default), an unset key is logged by get() before the default is
     * returned. An unparsable value returns the default without logging.
     */
    public static double getAsDouble(String key, double defaultValue) {
        try {
            String valueAsString = get(key);
            return Double.parseDouble(valueAsString);
        } catch (IllegalStateException e) {
            return defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Convenience method to extract the value form {@link System#getProperty(String)} where the key is made up
     * of a model specific prefix combined with the given key.
     *
     * @param key            key to lookup
     * @return value if it is set and it is of type integer
     */
    public static int getPerModelAsInt(String key) throws IllegalArgumentException, NumberFormatException {
        // The looked-up key is the platform product id, a dot, then the given key, for example
        // "<productId>.pelvemex.max.vms.supported". The unprefixed key is never consulted. An unset
        // prefixed key throws IllegalStateException from get(), and a non-numeric value throws
        // NumberFormatException.
        String valueAsString = get(getPlatform().getProductId() + "." + key);
        return Integer.parseInt(valueAsString);
    }

    /**
     * Convenience method to extract the value form {@link System#getProperty(String)} where the key is made up
     * of a model specific prefix combined with the given key.
     *
     * @param key            key to lookup
     * @param defaultValue   default value to return in case of an exception
     * @return value if it is set and it is of type integer or the default value if the property could not be read
     */
    public static int getPerModelAsInt(String key, int defaultValue) {
        // Every exception is caught here, including a failure to obtain the platform or product
        // id. Each is logged as a warning with its stack trace, then the default is returned. A
        // missing per-model key therefore writes both the get() failure log and this warning.
        int value = defaultValue;
        try {
            value = getPerModelAsInt(key);
        } catch (Exception e) {
            logger.warn(String.format("Failed to read value for key '%s'. Returning default value of %d.", key, defaultValue), e);
        }
        return value;
    }

    /**
     * Convenience method to extract the value form {@link System#getProperty(String)} where the key is made up
     * of a model specific prefix combined with the given key.
     *
     * @param key            key to lookup
     * @return value if it is set and it is of type long
     */
    public static long getPerModelAsLong(String key) throws IllegalArgumentException, NumberFormatException {
        // The key is prefixed with the platform product id and a dot. An unset prefixed key throws
        // IllegalStateException, and an unparsable one throws NumberFormatException.
        String valueAsString = get(getPlatform().getProductId() + "." + key);
        return Long.parseLong(valueAsString);
    }

    /**
     * Convenience method to extract the value form {@link System#getProperty(String)} where the key is made up
     * of a model specific prefix combined with the given key.
     *
     * @param key            key to lookup
     * @param defaultValue   default value to return in case of an exception
     * @return value if it is set and it is of type long or the default value if the property could not be read
     */
    public static long getPerModelAsLong(String key, long defaultValue) {
        // Same fallback as the int variant: any exception from the platform lookup, get() or
        // Long.parseLong is logged as a warning and replaced by the default.
        long value = defaultValue;
        try {
            value = getPerModelAsLong(key);
        } catch (Exception e) {
            logger.warn(String.format("Failed to read value for key '%s'. Returning default value of %d.", key, defaultValue), e);
        }
        return value;
    }

    /**
     * Convenience method to extract the value form {@link System#getProperty(String)} where the key is made up
     * of a model specific prefix combined with the given key.
     *
     * @param key            key to lookup
     * @return value if it is set and it is of type double
     */
    public static double getPerModelAsDouble(String key) throws IllegalArgumentException, NumberFormatException {
        // The key is prefixed with the platform product id and a dot. It has the same failure
        // modes as the int and long variants.
        String valueAsString = get(getPlatform().getProductId() + "." + key);
        return Double.parseDouble(valueAsString);
    }

    /**
     * Convenience method to extract the value form {@link System#getProperty(String)} where the key is made up
     * of a model specific prefix combined with the given key.
     *
     * @param key            key to lookup
     * @param defaultValue   default value to return in case of an exception
     * @return value if it is set and it is of type double or the default value if the property could not be read
     */
    public static double getPerModelAsDouble(String key, double defaultValue) {
        // Same fallback as the int variant; the warning formats the default with %f.
        double value = defaultValue;
        try {
            value = getPerModelAsDouble(key);
        } catch (Exception e) {
            logger.warn(String.format("Failed to read value for key '%s'. Returning default value of %f.", key, defaultValue), e);
        }
        return value;
    }

    /**
     * All per-model lookups get their product-id prefix through this single method.
     */
    @VisibleForTesting
    public static Platform getPlatform() {
        return Platform.get();
    }

    /**
     * The 5 MiB default is 5 * 1,048,576 = 5,242,880 bytes. It replaces only values of zero or
     * less; an unset key throws.
     */
    public static long getFileMaxReadSize() {
        long value = getAsLong(WF_CLONE_UPDATE_VM_CONFIG_MAX_READ_SIZE);
        // Make default max read 5MB
        if (value <= 0) {
            value = 5 * ONE_MiB_IN_BYTES;
        }
        return value;
    }

    /**
     * The default is 60,000 ms and replaces only non-positive values; an unset key throws.
     */
    public static long getDbReadyMaxWaitMs() {
        long value = getAsLong(DB_READY_MAX_WAIT_TIME);
        if (value <= 0) {
            // Default is 1 minute
            value = 1 * ONE_MIN_IN_MS;
        }
        return value;
    }

    /**
     * Return the interval that the deadlock detector checks for new deadlock.
     *
     * @return the deadlock detector interval in milliseconds.
     */
    public static long getDeadlockDetectorIntervalMs() {
        // The 15-minute default is 900,000 ms. It applies to non-positive values only.
        long value = getAsLong(DEADLOCK_DETECTOR_CHECK_INTERVAL_MS);
        if (value <= 0) {
            // Default is 15 minutes
            value = 15 * ONE_MIN_IN_MS;
        }
        return value;
    }

    /**
     * Return the interval that we should poll for remote copy update
     *
     * @return the poll interval in milliseconds
     */
    public static long getRemoteCopyPollIntervalInMs() {
        // The 20-second default is 20,000 ms. The fast-poll minimum below defaults to half of
        // that.
        long value = getAsLong(REMOTE_COPY_POLL_INTERVAL_MS);
        if (value <= 0) {
            // Default is 20 seconds
            value = 20 * ONE_SEC_IN_MS;
        }
        return value;
    }

    /**
     * Return the minimal interval that we should poll for remote copy update
     *
     * @return the minimal poll interval in milliseconds
     */
    public static long getRemoteCopyFastPollMinIntervalMs() {
        // The 10-second default is 10,000 ms. It applies to non-positive values only.
        long value = getAsLong(REMOTE_COPY_FAST_POLL_MIN_INTERVAL_MS);
        if (value <= 0) {
            // Default is 10 seconds
            value = 10 * ONE_SEC_IN_MS;
        }
        return value;
    }

    /**
     * Get the maximum retry allowed for remote copy setup
     *
     * @return maximum number of retry for remote copy setup
     */
    public static int getRemoteCopySetupMaxRetry() {
        // There is no default here; an unset or non-numeric key throws, and zero or negative
        // values are returned as is.
        return getAsInt(REMOTE_COPY_SETUP_MAX_RETRY);
    }

    /**
     * There is no default; an unset key throws and any parsed value, including zero, is returned.
     */
    public static int getRemoteCopyCleanupMaxRetry() {
        return getAsInt(REMOTE_COPY_CLEANUP_MAX_RETRY);
    }

    /**
     * Get the expiration time for remote copy jobs; the tunable is given in days
     *
     * @return expiration time for remote copy in milliseconds
     */
    public static long getRemoteCopyExpirationTimeInMs() {
        // The tunable is read as whole days and converted to milliseconds. For example, 7 gives 7
        // * 86,400,000 = 604,800,000 ms. The int is widened by the long ONE_DAY_IN_MS, so large
        // day counts do not overflow. An unset key throws.
        return getAsInt(REMOTE_COPY_JOB_EXPIRATION_TIME_MS) * ONE_DAY_IN_MS;
    }

    /**
     * Get the configured maximum number of remote copy jobs allowed.
     *
     * @return the maximum number of remote copy jobs allowed
     */
    public static int getMaxRemoteCopyJobAllowed() {
        // There is no default; an unset key throws.
        return getAsInt(REMOTE_COPY_MAX_JOB_ALLOWED);
    }

    /**
     * Get the deletion wait time for a zero reference count local snapshots
     *
     * @return deletion wait time in milli-second
     */
    public static long getSnapshotZeroRefCountLocalWaitTimeInMs() {
        // The tunable is in minutes. For example, 30 gives 30 * 60 * 1000 = 1,800,000 ms. The long
        // from getAsLong keeps the product in long arithmetic. An unset key throws.
        return getAsLong(SNAPSHOT_DELETION_ZERO_REF_COUNT_LOCAL_WAIT_TIME) * SECONDS_IN_A_MINUTE *
                ONE_SEC_IN_MS;
    }

    /**
     * The tunable is in minutes, converted as in the local variant; for example, 10 gives 600,000
     * ms. An unset key throws.
     */
    public static long getSnapshotZeroRefCountReplicaWaitTimeInMs() {
        return getAsLong(SNAPSHOT_DELETION_ZERO_REF_COUNT_REPLICA_WAIT_TIME) *
                SECONDS_IN_A_MINUTE * ONE_SEC_IN_MS;
    }

    /**
     * The tunable is in minutes, converted to ms with the same ×60×1000 as the snapshot wait
     * times. An unset key throws.
     */
    public static long getReplErrorThrottleSystemDefaultPeriodInMs() {
        return getAsLong(REP_ERROR_THROTTLE_SYSTEM_DEFAULT_PERIOD) *
                SECONDS_IN_A_MINUTE * ONE_SEC_IN_MS;
    }

    /**
     * Non-positive values become 600,000 ms. The int literal product fits easily before widening
     * to long. The vCenter timeout getters below follow the same pattern.
     */
    public static long getVcenterCustomizeTimeoutInMs() {
        long value = getAsLong(Constants.VC_CUSTOMIZE_TIMEOUT);
        if (value <= 0) {
            value = 10 * 60 * 1000; // 10 min in ms
        }
        return value;
    }

    /**
     * The default is 1,200,000 ms.
     */
    public static long getVcenterRevertSnapshotTimeoutInMs() {
        long value = getAsLong(Constants.VC_REVERT_SNAPSHOT_TIMEOUT);
        if (value <= 0) {
            value = 20 * 60 * 1000; // 20 min in ms
        }
        return value;
    }

    /**
     * The default is 300,000 ms.
     */
    public static long getVcenterReconfigureVmTimeoutInMs() {
        long value = getAsLong(Constants.VC_RECONFIGURE_VM_TIMEOUT);
        if (value <= 0) {
            value = 5 * 60 * 1000; // 5 min in ms
        }
        return value;
    }

    /**
     * The default is 1,200,000 ms.
     */
    public static long getVcenterImportVmTimeoutInMs() {
        long value = getAsLong(Constants.VC_IMPORT_VM_TIMEOUT);
        if (value <= 0) {
            value = 20 * 60 * 1000; // 20 min in ms
        }
        return value;
    }

    /**
     * The default is 900,000 ms.
     */
    public static long getVcenterCreateSnapshotTimeoutInMs() {
        long value = getAsLong(VC_CREATE_SNAPSHOT_TIMEOUT);
        if (value <= 0) {
            value = 15 * 60 * 1000; // 15 min in ms
        }
        return value;
    }

    /**
     * The default is 900,000 ms.
     */
    public static long getVcenterDeleteSnapshotTimeoutInMs() {
        long value = getAsLong(VC_DELETE_SNAPSHOT_TIMEOUT);
        if (value <= 0) {
            value = 15 * 60 * 1000; // 15 min in ms
        }
        return value;
    }

    /**
     * The default is 1,800,000 ms.
     */
    public static long getVcenterCacheTimeoutInMs() {
        long value = getAsLong(VC_CACHE_LIMIT_TIMEOUT);
        if (value <= 0) {
            value = 30 * 60 * 1000; // 30 min in ms
        }
        return value;
    }

    /**
     * Any failure to read the key, whether unset or non-numeric, and any value of zero or less all
     * end in the 2-hour default of 7,200,000 ms. Unlike the other vCenter getters, this one never
     * throws.
     */
    public static long getVCenterRefreshIntervalInMs() {
        long value = 0;
        try {
            value = getAsLong(VC_CACHE_REFRESH_INTERVAL);
        } catch (Exception e) {
            if (value <= 0) {
                value = 2 * 60 * 60 * 1000; // 2 hours in ms
            }
        } finally {
            // Runs whether or not getAsLong threw, so the exception path and the non-positive path
            // share the same default.
            if (value <= 0) {
                value = 2 * 60 * 60 * 1000; // 2 hours in ms
            }
        }
        return value;
    }

    /**
     * Values of 2 or less are replaced, not just zero or negative ones. A configured 1 or 2
     * becomes 10, so the smallest limit that takes effect is 3. An unset or non-numeric key throws
     * from getAsInt.
     */
    public static int getLaggingVmsAlertLimit() {
        int value = getAsInt(CONTEXT_LAGGING_VMS_ALERT_LIMIT);
        if (value <= 2) {
            value = 10;
        }
        return value;
    }

    /**
     * There is no default; an unset or non-numeric key throws.
     */
    public static int getDeletedObjectsQueueSize() {
        return getAsInt(DELETED_OBJECTS_QUEUE_SIZE);
    }

    /**
     * There is no default; the value is in ms, and an unset key throws. The two thrift getters
     * below behave the same way.
     */
    public static int getThriftServerSocketTimeoutInMs() {
        return getAsInt(THRIFT_SERVER_SOCKET_TIMEOUT_MS);
    }

    public static int getThriftFsPhonehomeSocketTimeoutInMs() {
        return getAsInt(THRIFT_FS_PHONEHOME_SOCKET_TIME_MS);
    }

    public static int getThriftSupportBundleSocketTimeoutInMs() {
        return getAsInt(THRIFT_FS_SUPPORTBUNDLE_SOCKET_TIME_MS);
    }

    /**
     * Configure if want to enable logging for log throttler.
     * Debug use only.
     *
     * @return default value is false.
     */
    public static boolean getDelayLogThrottler() {
        // Defaults to false when unset. Any value other than "true" also counts as false.
        return getAsBoolean(DEBUG_DELAY_LOG_THROTTLER, false);
    }

    /**
     * Returns thirdparty support email address, if configured.
     *
     * @return email address in plain-text or null if configuration not present.
     */
    public static String get3rdpartySupportEmailAddress() {
        // Returns null when unset. It reads the property directly, so an absent address is not
        // logged, unlike get(key).
        return System.getProperty(THIRDPARTY_SUPPORT_EMAIL);
    }

    /**
     * Returns the Tomcat session cleanup interval.
     *
     * @return default value is 15 minutes.
     */
    public static long getSessionCleanupIntervalMs() {
        // The default string "900000" is supplied to getProperty, so an unset key parses to 15
        // minutes. A non-numeric value, or one of zero or less, also ends at 900,000 ms. This
        // getter never throws.
        long value = 0;
        try {
            String strValue = System.getProperty(
                    TOMCAT_SESSION_CLEANUP_INTERVAL_MS, "900000");
            if (strValue != null) {
                value = Long.parseLong(strValue);
            }
        } catch (NumberFormatException ex) {
            value = 0;
        }
        if (value <= 0) {
            value = 900000L; // 15 min in ms
        }
        return value;
    }

    /**
     * Returns the interval at which Active Directory conducts a password
     * exchange between the TGC and a Domain Controller.
     *
     * @return default value is 30 days.
     */
    public static long getAdsWinbindPasswordChangeIntervalInMs() {
        // The default is 30 days, 2,592,000,000 ms, which is above the int maximum of
        // 2,147,483,647. The product stays in int only up to 30*24*60*60 = 2,592,000. The final
        // multiply by the long ONE_SEC_IN_MS is what widens it to long. Moving the 1000 factor
        // into the int part would overflow.
        long defaultValue = 30 * 24 * 60 * SECONDS_IN_A_MINUTE * ONE_SEC_IN_MS;

        long value = 0;
        try {
            String strValue = System.getProperty(ADS_PASSWORD_CHANGE_INTERVAL_MS,
                    Long.toString(defaultValue));
            if (strValue != null) {
                value = Long.parseLong(strValue);
            }
        } catch (NumberFormatException ex) {
            value = 0;
        }

        if (value <= 0) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * An unset key parses the default passed in. A non-numeric value, a value beyond the int
     * range, or a value of zero or less also falls back to defaultValue. A non-positive
     * defaultValue is returned unchanged.
     */
    public static int getReplStatsBatchSize(int defaultValue) {
        int value = 0;
        try {
            // The int default is passed through Long.toString only to form the fallback string,
            // and Integer.parseInt reads it back as an int.
            String strValue = System.getProperty(COLLECTOR_REPL_STAT_BATCH_SIZE,
                    Long.toString(defaultValue));
            if (strValue != null) {
                value = Integer.parseInt(strValue);
            }
        } catch (NumberFormatException ex) {
            value = 0;
        }

        if (value <= 0) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * @return number of VMs to consider for snapshot inventory fetch based from VCenter
     */
    public static int getPerVmSnapshotBatchSize(int defaultValue) {
        // Same fallback rules as getReplStatsBatchSize: unset, unparsable, out of int range or
        // non-positive values give defaultValue. This method never throws.
        int value = 0;
        try {
            String strValue = System.getProperty(SNAP_INVENTORY_PER_VM_BATCH_SIZE,
                    Long.toString(defaultValue));
            if (strValue != null) {
                value = Integer.parseInt(strValue);
            }
        } catch (NumberFormatException ex) {
            value = 0;
        }

        if (value <= 0) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Reads SNAPSHOT_DELETION_BATCH_MAX. It applies the same unset, unparsable and non-positive
     * fallback to defaultValue as the other batch-size getters.
     */
    public static int getSnapshotBatchSize(int defaultValue) {
        int value = 0;
        try {
            String strValue = System.getProperty(Constants.SNAPSHOT_DELETION_BATCH_MAX,
                    Long.toString(defaultValue));
            if (strValue != null) {
                value = Integer.parseInt(strValue);
            }
        } catch (NumberFormatException ex) {
            value = 0;
        }

        if (value <= 0) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * @return size of batch to sync replication configs between this node and the active node
     */
    public static int getReplConfigBatchSize(int defaultValue) {
        // Same fallback rules as the other batch-size getters. An invalid or non-positive setting
        // never reaches callers.
        int value = 0;
        try {
            String strValue = System.getProperty(REPL_SYNC_CONFIG_BATCH_SIZE,
                    Long.toString(defaultValue));
            if (strValue != null) {
                value = Integer.parseInt(strValue);
            }
        } catch (NumberFormatException ex) {
            value = 0;
        }

        if (value <= 0) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Only an unset key falls back to "storage_object"; a set but empty value is returned as an
     * empty name.
     */
    public static String getHAKVStoreDBName() {
        String value = System.getProperty(Constants.CONTEXT_HA_KVSTORE_DBNAME_FOR_STORAGE_OBJECTS);
        if (value == null) {
            value = "storage_object";
        }
        return value;
    }

    /**
     * Defaults to false when unset. Any value other than "true" also counts as false.
     */
    public static boolean isVMwareCertificationTestingEnabled() {
        return getAsBoolean(Constants.DR_VMWARE_CERTIFICATION_TESTING_ENABLED, false);
    }

    public static long getVMwareCertificationDelayBeforeSnapshot() {
        // The default is 180,000 ms, or 3 minutes. An unparsable value also yields the default.
        return getAsLong(Constants.DR_VMWARE_CERTIFICATION_DELAY_BEFORE_SNAPSHOT, 180000l);
    }
}
