/*
 * Implements the broker behind the datastore REST endpoints for an appliance that has exactly one
 * datastore. Most entry points first check that the given uuid is the well-known default uuid.
 * They then call singletons for replication, snapshots, NFS access, QoS, SMB file shares,
 * hypervisor managers and system properties, adapt the model objects to REST DTOs, and wrap
 * failures in PelvemexException or ValidationException. Partial updates use reflection on private
 * subclasses of the DTOs: each overridden setter pushes its value to the backing manager and parks
 * any failure in a lastOperationException field. The caller reads and clears that field after
 * every property, so the first failure ends the update. File share ACE changes share one static
 * lock and follow a lookup, copy and update cycle with up to three retries when the share changed
 * underneath.
 */
package com.pelvemex.broker.impl.v310;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.util.Util.Metric;
import com.pelvemex.api.rest.util.validation.ValidationUtil;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v310.broker.DatastoreBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.EntityTargetType;
import com.pelvemex.api.rest.v310.dto.HypervisorManagerConfig;
import com.pelvemex.api.rest.v310.dto.NameIdPair;
import com.pelvemex.api.rest.v310.dto.OperationFailedException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.SmbConfig;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType;
import com.pelvemex.api.rest.v310.dto.domain.Datastore;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.api.rest.v310.dto.domain.SystemProperty;
import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreModelLimits;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreQoSInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreStatDownloadableReportFilter;
import com.pelvemex.api.rest.v310.dto.domain.beans.FileShare;
import com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorDatastore;
import com.pelvemex.api.rest.v310.dto.domain.beans.fileShare.Ace;
import com.pelvemex.api.rest.v310.dto.domain.beans.fileShare.Acl;
import com.pelvemex.api.rest.v310.dto.domain.beans.fileShare.DatastoreSmbSettings;
import com.pelvemex.api.rest.v310.dto.domain.beans.histogram.DatastoreHistogram;
import com.pelvemex.api.rest.v310.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.SmbTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.PelvemexInternalRole;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CloudReplDestination;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CloudReplVMstoreInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPathThrottle;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.TestReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VAAIDatastoreReplInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotAdoptionSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineCustomizationSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineHostResource;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType;
import com.pelvemex.api.rest.vcommon.dto.PelvemexWarningException;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VmAttribute;
import com.pelvemex.broker.impl.v310.adapter.CloneDestApiAdapter;
import com.pelvemex.broker.impl.v310.adapter.DatastoreAdapter;
import com.pelvemex.broker.impl.v310.adapter.VirtualMachineReplConfigAdapter;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.datastore.SmbSetting;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemTrendDataPoint;
import com.pelvemex.db.transactions.GetPerfStatsSystem;
import com.pelvemex.db.transactions.GetUsageTrend;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.histogram.HistogramManagerImpl;
import com.pelvemex.histogram.model.Histogram;
import com.pelvemex.histogram.model.HistogramManager;
import com.pelvemex.ipc.client.FileShareServiceFactory;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.ServiceUtils;
import com.pelvemex.ipc.generated.CloudReplVMStoreInfo;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.FileShareACE;
import com.pelvemex.ipc.generated.FileShareAceType;
import com.pelvemex.ipc.generated.FileShareAttr;
import com.pelvemex.ipc.generated.FileShareErrorCode;
import com.pelvemex.ipc.generated.FileShareList;
import com.pelvemex.ipc.generated.FileShareType;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.JobService;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.job.snapshot.DefaultScheduleFirstSnapshotJobComparator;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystem.ConfigurationException;
import com.pelvemex.management.PelvemexSystemCredentialsProvider;
import com.pelvemex.nfsaccess.NFSAccessManager;
import com.pelvemex.nfsaccess.v310.Adapter;
import com.pelvemex.platform.AppliancePelvemexUuid;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.qos.QoSManagerImpl;
import com.pelvemex.qos.model.QoSManager;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.AuthEntity;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.rbac.model.RbacExternalConfig;
import com.pelvemex.rbac.model.RbacExternalConfig.AuthConfigType;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplThrottle;
import com.pelvemex.repl.ReplThrottleManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationException;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.VAAIOffloadReplInfo;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.repl.model.CloudReplLinkDestination;
import com.pelvemex.repl.model.CloudReplLinkDestinationInfo;
import com.pelvemex.repl.model.CloudReplLinkEncryptionKeyInfo;
import com.pelvemex.rposnapshot.RPOSnapshotManagerImpl;
import com.pelvemex.snapshot.SnapshotAdoptionException;
import com.pelvemex.snapshot.model.SnapshotRepositoryPartition;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.systemproperty.SystemPropertyDao;
import com.pelvemex.systemproperty.SystemPropertyInvalidValueException;
import com.pelvemex.systemproperty.SystemPropertyUnsupportedException;
import com.pelvemex.util.Constants;
import com.pelvemex.util.LinearRegression;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexResourceUnits;
import com.pelvemex.util.Util;
import com.pelvemex.util.crypt.JceEncryption;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServerResult;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.Datastore.DatastoreType;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineManager.Type;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.hyperv.HyperVShare;
import com.pelvemex.vm.hyperv.model.HyperVConfig;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;
import com.pelvemex.vm.vcenter.VmwareVirtualMachine;
import com.pelvemex.vm.xenserver.model.XenServerManagerConfig;
import com.pelvemex.warehouse.FilterByBooleanField;
import com.pelvemex.warehouse.Warehouse;
import com.pelvemex.warehouse.vd.VdWarehouseImpl;
import com.pelvemex.warehouse.vm.VmWarehouseImpl;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.azeckoski.reflectutils.ReflectUtils;
import org.joda.time.DateTime;

public class DatastoreBrokerImpl implements DatastoreBroker {

    /**
     * Shared log4j logger for the "management" category; it is protected so subclasses log under
     * the same name, and the inner shadow classes reach it through the enclosing instance.
     */
    protected static final Logger logger = Logger.getLogger("management");

    /**
     * Key of the throttled debug logger that estimateDaysTillFull uses for flat usage trends; it
     * is registered with LogInterval.DAY in the static block below, before any request can log
     * under it.
     */
    private static final String THROTTLED_SLOW_SLOPE_LOGGER_KEY = "throttledSlowSlopeLogger";

    /**
     * Refusal text for modifications while the file system is not accepting files;
     * updateReplConfig raises the same wording inline.
     */
    protected static final String FS_NOT_RUNNING_MSG = "File System is not running. Modification operation is not allowed.";

    /**
     * Generic ManagedEntity lookup that resolves through getDatastore. A null uuid therefore
     * raises ResourceNotFoundException, and any uuid other than the default raises
     * IllegalArgumentException.
     */
    public Datastore getManagedEntity(Uuid meUuid) throws PelvemexException {
        return getDatastore(meUuid);
    }

    /**
     * Value reported for vaaiThickSupportDisabled when the file system setting cannot be read, so
     * the datastore fetch degrades instead of failing.
     */
    private static final String UKNOWN_SETTING = "unknown";

    /**
     * User name written into this class's audit entries regardless of who is logged in; only the
     * traffic-pause setters record the session user instead.
     */
    private static final String ADMIN_USER = "admin";

    /**
     * Property name of the VAAI thick-provisioning flag. updateDatastore uses it to choose the
     * VAAI audit message, and DatastoreVmsImpl quotes it in its validation error.
     */
    private static final String VAAI_SETTING = "vaaiThickSupportDisabled";

    // Synchronizes all file share ACE change operations
    private static final Object lockChangeFileShareAce = new Object();

    /**
     * Total time budget, in milliseconds, for all RBAC id lookups in one getAuthEntityNamesByIds
     * call; it defaults to 60 000 when the constant is not set. Ids reached after the budget is
     * spent are returned untranslated.
     */
    private static final long RBAC_GET_ENTITY_TIMEOUT_MS =
            Constants.getAsLong("com.pelvemex.rbac.getentity.total.timeout.ms", 60 * 1000);

    /**
     * Crashpoint key probed at the very start of setVaaiSrcDatastoreReplInfo; an exception raised
     * at that point aborts the call before validation or any change.
     */
    public static final String VAAI_OFFLOAD_ENABLE = "com.pelvemex.broker.impl.v310.DatastoreBrokerImpl.enableVaaiOffload";

    /**
     * Virtual disk warehouse; getVDsCount counts every item it returns with no filter, unlike the
     * VM count, which drops deleted VMs.
     */
    private Warehouse<VirtualDisk> vdWarehouse = new VdWarehouseImpl();

    /**
     * VM warehouse
     */
    private Warehouse<VirtualMachine> vmWarehouse = new VmWarehouseImpl();

    /**
     * SPECIAL FILE SHARE NAMES:
     * PelvemexInternal$
     *
     */
    private static final String SMB_SHARE_NAME_PELVEMEX_INTERNAL = "PelvemexInternal$";

    /**
     * system property dao
     */
    private SystemPropertyDao systemPropertyDao = SystemPropertyDao.getInstance();

    static {
        // Runs once at class load, so the throttled key exists before any instance reaches
        // estimateDaysTillFull.
        LogThrottler.register(THROTTLED_SLOW_SLOPE_LOGGER_KEY, LogInterval.DAY);
    }

    /**
     * The maximum number of distinct non-system default schedules that will be retrieved by getDistinctSchedules().
     * When set to zero, no real schedules will be returned (only the synthesized default schedules, if any).
     */
    private int MAX_DISTINCT_NON_SYSTEM_DEFAULT_SCHEDULES = Constants
            .getAsInt("pelvemex.snapshot.schedule.max.distinct", 100);

    /**
     * Builds the thrift ACE from a REST ACE. An explicit SID in the request wins; otherwise the
     * user name is resolved through RBAC, and when that lookup returns null the SID is left unset.
     * A lookup exception is not caught here and reaches the caller.
     */
    private FileShareACE convertToFileShareACE(Ace ace) throws Exception {
        FileShareACE out = new FileShareACE();
        if (ace.getSid() != null) {
            out.setSmbSid(ace.getSid());
        } else {
            AuthEntity entity =
                    RbacManagerImpl.getInstance().getEntityByName(ace.getUser());
            if (entity != null) {
                out.setSmbSid(entity.getId());
            }
        }

        // Only the access mask is copied from the request; createFileShareAce relies on this
        // method for the entry it appends to the DACL.
        out.setAccessMask(ace.getAccessMask());
        // Type and flags are not taken from the input, so any entry created through
        // createFileShareAce becomes an access-allow entry with zero flags.
        out.setType(FileShareAceType.ACE_TYPE_ACCESS_ALLOW);
        out.setFlags((byte) 0x0);
        return out;
    }

    /**
     * Reverse mapping used when listing, looking up and deleting ACEs. A present SID is resolved
     * to a user name, and a failed lookup falls back to showing the SID as the user, so the
     * listing still succeeds. A null SID, or a lookup that returns null, leaves the user unset.
     * Only SID, user and access mask are carried over; type and flags are not.
     */
    private Ace convertFileShareACEToAce(FileShareACE ace) {
        Ace out = new Ace();
        out.setSid(ace.getSmbSid());
        if (ace.getSmbSid() != null) {
            try {
                AuthEntity entity =
                        RbacManagerImpl.getInstance().getEntityById(ace.getSmbSid());
                if (entity != null) {
                    out.setUser(entity.getName());
                }
            } catch (Exception ex) {
                logger.debug("Failed to getEntityById: " + ex.getMessage() +
                        ". Discarding translation and swallowing error.");
                out.setUser(ace.getSmbSid());
            }
        }
        out.setAccessMask(ace.getAccessMask());
        return out;
    }

    /**
     * Maps a REST share onto the thrift attribute used for create and delete. The path is copied
     * as given; createFileShare then overwrites it with the SMB base path, and deleteFileShare
     * with the path looked up from the service.
     */
    protected FileShareAttr convertToFileShareAttr(FileShare share) {
        FileShareAttr out = new FileShareAttr();

        out.setFileShareName(share.getName());
        out.setFilePathName(share.getPath());
        out.setQuotaBytes(share.getQuotaBytes());
        out.setComment(share.getComment());
        out.setFileSystemName(share.getFileSystemName());
        out.setEncryptData(share.isEncryptData());

        // No other FileShareType supported.
        out.setFileShareType(FileShareType.SMB_REALSTORE);
        return out;
    }

    /**
     * Maps a thrift share to the REST DTO, or returns null for shares that must stay hidden: the
     * internal share (name matched ignoring case) and every SMB_IPC share. getFileShares skips the
     * nulls, and getFileShare turns them into not found. getSize asks for the consumed bytes to be
     * measured on disk; createFileShare passes false for the share it just made.
     */
    private FileShare convertFileShareAttrToFileShare(FileShareAttr share, boolean getSize) {
        FileShare out = new FileShare();
        switch (share.getFileShareType()) {
            case SMB_REALSTORE:
                if (share.getFileShareName().equalsIgnoreCase(SMB_SHARE_NAME_PELVEMEX_INTERNAL)) {
                    return null; // Do not expose internal file shares
                }
                out.setFileShareType(FileShare.FileShareType.REALSTORE);
                break;
            case SMB_IPC:
                return null; // Do not expose internal file shares
            case SMB_REALSTORE_SNAPSHOT:
                out.setFileShareType(FileShare.FileShareType.SNAPSHOT);
                break;
            default:
                assert false : "Unknown FileShare type: " + share.getFileShareType().toString();
        }

        out.setName(share.getFileShareName());

        // The public path is a UNC name built from the configured SMB host name; for example host
        // smb01 and share data give \\smb01\data. If either part is blank, the internal file path
        // is reported instead.
        SmbSetting setting = RbacManagerImpl.getInstance().getSmbConfig();
        if (StringUtils.isNotBlank(setting.getSmbHostName()) && StringUtils.isNotBlank(share.getFileShareName())) {
            out.setPath("\\\\" + setting.getSmbHostName() + "\\" + share.getFileShareName());
        } else {
            out.setPath(share.getFilePathName());
        }

        out.setQuotaBytes(share.getQuotaBytes());
        out.setComment(share.getComment());
        out.setFileSystemName(share.getFileSystemName());
        out.setEncryptData(share.isEncryptData());

        // The consumed size is not computed for the hyperv share.
        if (getSize && !"hyperv".equals(share.getFileShareName())) {
            // The hyperv share is matched case-sensitively here. For the others, a failed size
            // measurement is logged and nominalConsumedBytes is left unset, so one unreadable
            // directory does not fail a whole listing. The internal path goes through
            // Util.stripPelvemexFromSubdirPath and gets a trailing slash before measuring.
            try {
                out.setNominalConsumedBytes(
                        Util.getSpaceConsumedByDirectory(Util.stripPelvemexFromSubdirPath(share.getFilePathName()) + "/", 0, logger));
            } catch (Exception e) {
                logger.error(Log.backtrace(e));
            }
        }
        return out;
    }

    /**
     * Builds the REST ACL from the share's DACL. A missing security descriptor or DACL gives an
     * empty list rather than null, so callers such as getFileShareAce can iterate without extra
     * checks.
     */
    private Acl convertFileShareAttrToAcl(FileShareAttr share) {
        Acl out = new Acl();
        List<Ace> outShareDacl = new ArrayList<Ace>();
        if (share.getShareSecDesc() != null && share.getShareSecDesc().getShareDacl() != null) {
            for (FileShareACE ace : share.getShareSecDesc().getShareDacl()) {
                Ace outAce = convertFileShareACEToAce(ace);
                if (outAce != null) {
                    outShareDacl.add(outAce);
                }
            }
        }
        out.setShareDacl(outShareDacl);
        return out;
    }

    /**
     * Converts an absolute share path into the relative form the file-operations service expects
     * by dropping the leading "/pelvemex/"; for example "/pelvemex/.pelvemex-smb/docs" becomes
     * ".pelvemex-smb/docs". Any other path, and null, give null: createFileShare treats that as an
     * invalid path, and deleteFileShare as nothing to remove.
     */
    private String convertFileSharePathToFileOperationsPath(String input) {
        if (input != null && input.startsWith("/pelvemex/")) {
            return input.substring("/pelvemex/".length());
        }
        return null;
    }

    public List<Datastore> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        return searchDatastores(queryParameters);
    }

    /**
     * Return the datastore represented by the uuid if the uuid represents the
     * default datastore. A ResourceNotFoundException is thrown for a null uuid and
     * an IllegalArgumentException for any other non-default uuid.
     */
    @Override
    public Datastore getDatastore(Uuid dsUuid) throws PelvemexException {

        // A null uuid goes to validateDefaultUuid, which throws ResourceNotFoundException for
        // null. The dsUuid.getUuid() call below is therefore only reached with a non-null uuid.
        if (dsUuid == null) {
            validateDefaultUuid(dsUuid);
        }

        // only one ds is supported that is the default
        Uuid defaultUuid = getDefaultDatastoreUuid();
        if (defaultUuid.equals(dsUuid)) {
            // getDefaultDatastore checks the string form again, so it can also be called directly
            // by REST handlers that only hold the string.
            return getDefaultDatastore(dsUuid.getUuid());
        }

        throw new IllegalArgumentException("Only one datastore - default datastore - is supported at present."
                + " Argument Uuid is not of default datastore Uuid type.");
    }

    /**
     * Construct a list of datastores from the search criteria.
     */
    @Override
    public List<Datastore> searchDatastores(MultivaluedMap<String, String> queryParameters) {
        // Not yet implemented
        return null;
    }

    /**
     * Returns the default datastore resource.
     *
     * @param dsUuid datastore uuid
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public Datastore getDefaultDatastore(String dsUuid) throws PelvemexException {

        // Rejects anything but the default uuid with ResourceNotFoundException before any backend
        // is queried.
        validateDatastoreUuid(dsUuid);

        Datastore ds = new Datastore((getDefaultDatastoreUuid()));
        // Marked as appliance data first, so getSystemReplicationInfo can clear the flag when the
        // replication config cannot be read and the response shows it is partly local.
        ds.setIsDataFromAppliance(true);

        // add replication properties (optional)
        ds.setReplication(getSystemReplicationInfo(dsUuid, ds));

        // add nfs access control
        try {
            // Unlike replication and the VAAI flag, a failure reading NFS access rules fails the
            // whole fetch; the cause is folded into the message text only, not chained.
            com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses modelObject = NFSAccessManager.getInstance().getNFSAccessControl();
            DatastoreNfsAccesses dtoObject = Adapter.adaptToDto(modelObject);
            ds.setNFSAccesses(dtoObject);
        } catch (Exception e) {
            throw new PelvemexException("Error getting nfs access control for datastore:" + e.toString());
        }

        // add QoS info
        ds.setQosInfo(getQoSInfo(dsUuid));

        // add performance stat
        ds.setStat(getDatastorePerfSlice(dsUuid));

        // add list of hypervisor datastores (storage containers)
        ds.setStorageContainers(getHypervisorDatastores(dsUuid, null, null));

        // add system default snapshot schedule
        ds.setSnapshotSchedule(getDefaultSnapshotSchedule(dsUuid));

        // add the appliance for which it is the default datastore
        ds.setApplianceUuid(new Uuid(new AppliancePelvemexUuid().getValue(), ManagedEntity.EntityTypeCode.PLATFORM));

        // Fixed alias for the single datastore; nothing else in this class sets or reads it.
        ds.setLocalAlias("default");

        // settings for RPO snapshots
        ds.setSnapshotHighFrequencyVmsMax(RPOSnapshotManagerImpl.getInstance().getRPOSnapshotVmMax());
        // Both the high-frequency snapshot cap and the current count come from the RPO snapshot
        // manager, so a client can compare them from one response.
        ds.setSnapshotHighFrequencyVmsCount(RPOSnapshotManagerImpl.getInstance().getRPOSnapshotCount());

        // setting to disallow thick VDisks creation via vSphere interface(s)
        if (Util.filesystemSupportsInlineCompression()) {

            // Reported only on file systems with inline compression; elsewhere the field stays
            // unset. A read failure is logged and reported as "unknown" rather than failing the
            // request.
            try {
                boolean vaaiThickSpaceSetting = isVaaiThickSupportDisabledFS();
                ds.setVaaiThickSupportDisabled(String.valueOf(vaaiThickSpaceSetting));
            } catch (PelvemexException ex) {

                logger.error(
                        "Error getting the file system vaaiThickSupportDisabled setting for provisioning new VMs", ex);
                ds.setVaaiThickSupportDisabled(UKNOWN_SETTING);
            }
        }
        return ds;
    }

    /**
     * Find out if the current user role is pelvemex internal.
     */
    protected boolean isPelvemexInternalRole() {
        // Compares the role name bound to the current API session with the internal role's name. A
        // session without a role is not internal, since equals(null) is false.
        String userRoleName = ApiSessionContext.getApiSessionContext().getApiSessionRole();
        return PelvemexInternalRole.getInstance().getRoleName().equals(userRoleName);
    }

    /**
     * Validates if the user has sufficient privileges for testing replication path for cloud destination.
     */
    protected void validateUserPrivilegesForTestCloudDestinationConfig(List<TestReplicationPath> paths) throws ValidationException {
        // A null or empty list passes. Otherwise one cloud destination among the paths is enough
        // to require the internal role; for example three async paths plus one cloud path still
        // fail for a normal user.
        if (CollectionUtils.isNotEmpty(paths)) {
            boolean foundCloudDestination = false;
            for (TestReplicationPath path: paths) {
                if (path.getCloudReplDestination() != null) {
                    foundCloudDestination = true;
                    break;
                }
            }

            if (foundCloudDestination && !isPelvemexInternalRole()) {
                throw new ValidationException(ValidationExceptionType.INSUFFICIENT_PRIVILEGES,
                        "User does not have sufficient privileges to test a cloud replication path");
            }
        }
    }

    /**
     * Validates if the user has sufficient privileges for creating replication path for cloud destination.
     */
    protected void validateUserPrivilegesForCloudReplConfig(DatastoreReplicationPath replPath) throws ValidationException {
        // A null path, or one without a cloud destination, passes without a role check, so async
        // paths are not restricted here.
        if ((replPath != null) && (replPath.getCloudReplDestination() != null) &&
                !isPelvemexInternalRole()) {
            throw new ValidationException(ValidationExceptionType.INSUFFICIENT_PRIVILEGES,
                    "User does not have sufficient privileges to delete a cloud replication path");
        }
    }

    /**
     * Returns the default datastore model limits.
     *
     * @param dsUuid datastore uuid
     * @throws PelvemexException if an error occurs
     */
    @Override
    public DatastoreModelLimits getDefaultDatastoreModelLimits(String dsUuid) throws PelvemexException {
        // Validated before the try block, so a wrong uuid surfaces as ResourceNotFoundException
        // instead of being wrapped by the catch below.
        validateDatastoreUuid(dsUuid);

        DatastoreModelLimits dsModelLimits = new DatastoreModelLimits();

        // All values are gathered inside one try, so any failing lookup (a missing per-model
        // constant, the flash service or the eviction service) becomes one PelvemexException and
        // no partial limits are returned.
        try {
            dsModelLimits.setSupportsCompression(Util.filesystemSupportsInlineCompression());
            dsModelLimits.setSupportsDedup(Util.filesystemSupportsBlockLevelDedup());
            dsModelLimits.setOperationsBackEndIopsMax(Constants.getPerModelAsInt("tru.be.max.iops"));

            // The normalized IOPS ceiling is derived from the per-model read and write weights,
            // not stored as a constant; see getMaxNormalizedIops.
            dsModelLimits.setOperationsNormalizedIopsMax(getMaxNormalizedIops());

            dsModelLimits.setVmsSupportedMax(Constants.getPerModelAsInt("pelvemex.max.vms.supported"));
            dsModelLimits.setVdisksSupportedMax(Constants.getPerModelAsInt("pelvemex.max.vdisks.supported"));
            dsModelLimits.setVmsSupportedMaxForHFS(Constants.getPerModelAsInt("pelvemex.snapshot.high.frequency.vms.max"));

            // Both sizes are reported in GiB; the helpers divide the services' byte counts by
            // Util.GIGA_BYTE.
            dsModelLimits.setFlashSizeGiB(getUsableFlashSizeGiB());
            dsModelLimits.setFlashSizeEvictionThresholdGiB(getFlashSizeEvictionThresholdGiB());

            // Now retrieve weights
            dsModelLimits.setTruReadBytesWeight(PelvemexResourceUnits.frontendReadBytesWeight());
            dsModelLimits.setTruReadIopsWeight(PelvemexResourceUnits.frontendReadIopsWeight());
            dsModelLimits.setTruWriteBytesWeight(PelvemexResourceUnits.frontendWriteBytesWeight());
            dsModelLimits.setTruWriteIopsWeight(PelvemexResourceUnits.frontendWriteIopsWeight());

            // These weights are copied unchanged from PelvemexResourceUnits, alongside the four
            // front-end weights above.
            dsModelLimits.setTgcTruWeight(PelvemexResourceUnits.tgcTruWeight());
            dsModelLimits.setTruReplicationIncomingWeight(PelvemexResourceUnits.replicationInWeight());
            dsModelLimits.setTruReplicationOutgoingWeight(PelvemexResourceUnits.replicationOutWeight());
            return dsModelLimits;
        } catch (Exception e) {
            // The backtrace goes only to the debug log; the thrown exception carries just
            // toString() of the cause.
            logger.debug("Error getting model limits:" + Log.backtrace(e));
            throw new PelvemexException("Error getting model limits for datastore:" + e.toString());
        }
    }


    /**
    * returns max normalized IOPS
    */
    private int getMaxNormalizedIops() throws IllegalArgumentException, NumberFormatException {
        // 60% read and 40% write weight
        int maxReadIops = getMaxNormalizedReadIops();
        int maxWriteIops = getMaxNormalizedWriteIops();
        // Weighted blend of the two ceilings, rounded to the nearest int; with 1000 read and 500
        // write IOPS it gives round(600 + 200) = 800.
        int maxNormalizedIops = (int) Math.round((0.6 * maxReadIops) + (0.4 * maxWriteIops));
        assert (maxNormalizedIops > 0) : "maxNormalizedIops = " + maxNormalizedIops;
        return maxNormalizedIops;
    }

    /**
     * returns max normalized read IOPs
     */
    private int getMaxNormalizedReadIops() throws IllegalArgumentException, NumberFormatException {

        // assumes an average block size of 8k
        int maxReadIops = 0;
        // The cost of one 8 KiB read is the per-op weight plus 8192 times the per-byte weight, and
        // the ceiling is the reciprocal of that cost, rounded. For example a per-op weight of
        // 0.0001 with a per-byte weight of 0 gives round(1 / 0.0001) = 10000. A missing constant
        // raises the declared IllegalArgumentException or NumberFormatException.
        maxReadIops =
            (int) Math
                .round(1 / ((Constants.getPerModelAsDouble("tru.fe.read.iops.weight")) + (8192 * Constants
                    .getPerModelAsDouble("tru.fe.read.bytes.weight"))));

        assert (maxReadIops > 0) : "maxReadIops=" + maxReadIops;
        return maxReadIops;
    }

    /**
    * returns max normalized write IOPs
    */
    private int getMaxNormalizedWriteIops() throws IllegalArgumentException, NumberFormatException {

        // assumes an average block size of 8k
        int maxWriteIops = 0;
        // Same reciprocal of the cost of one 8 KiB write, but the int cast truncates; for example
        // 1 / 0.00015 = 6666.67 becomes 6666.
        maxWriteIops =
            (int) (1 / ((Constants.getPerModelAsDouble("tru.fe.write.iops.weight")) + (8192 * Constants
                .getPerModelAsDouble("tru.fe.write.bytes.weight"))));

        assert (maxWriteIops > 0) : "maxWriteIops=" + maxWriteIops;
        return maxWriteIops;
    }

    /**
     * Reads the usable flash size in bytes from the system configuration service and divides it by
     * Util.GIGA_BYTE. It is public and marked for tests so it can be replaced there. The
     * positivity check is an assert, so with assertions off a zero size comes back as 0.0.
     */
    @VisibleForTesting
    public double getUsableFlashSizeGiB() throws Exception {
        double usableFlashSize = 0;
        usableFlashSize = ServiceFactory.getSystemConfigurationService().getUsableFlashSize();
        // provide some diagnostics
        logger.debug("usableFlashSize from SystemConfigurationService:" + usableFlashSize);
        assert (usableFlashSize > 0) : "usableFlashSize=" + usableFlashSize;
        return usableFlashSize / Util.GIGA_BYTE;
    }

    /**
     * Same conversion for the eviction service's desired bytes in the system, which
     * getDefaultDatastoreModelLimits reports as the flash eviction threshold.
     */
    @VisibleForTesting
    public double getFlashSizeEvictionThresholdGiB() throws Exception {
        double desiredBytesInSystem = 0;
        desiredBytesInSystem = ServiceFactory.getEvictionService().desiredBytesInSystem();
        // provide some diagnostics
        logger.debug("desiredBytesInSystem from EvictionService:" + desiredBytesInSystem);
        assert (desiredBytesInSystem > 0) : "desiredBytesInSystem=" + desiredBytesInSystem;
        return desiredBytesInSystem / Util.GIGA_BYTE;
    }

    /**
     * Returns the default datastore histogram
     *
     * @param dsUuid datastore uuid
     * @throws PelvemexException if an error occurs
     */
    @Override
    public DatastoreHistogram getHistogram(String dsUuid) throws PelvemexException {
        // Validated outside the try block, as in getDefaultDatastoreModelLimits, so a bad uuid is
        // not rewrapped.
        validateDatastoreUuid(dsUuid);

        DatastoreHistogram datastoreHistogram = null;

        // Errors from the histogram manager or the adapter are logged with a backtrace at debug
        // level and rethrown with only toString() of the cause.
        try {
            logger.debug("Retrieving datastore histogram from datastore");
            HistogramManager histogramManager = HistogramManagerImpl.getInstance();
            assert (histogramManager != null) : "Histogram manager is null";
            Histogram histogram = histogramManager.getDataStoreHistogram();
            assert (histogram != null) : "histogram is null";
            datastoreHistogram = adaptHistogram(histogram);
            return datastoreHistogram;
        } catch (Exception e) {
            logger.debug("Error getting datastore histogram:" + Log.backtrace(e));
            throw new PelvemexException("Error getting datastore histogram for the appliance:" + e.toString());
        }
    }

    /**
     * Copies the histogram fields one to one. The sample time is converted through getTime() into
     * a Joda DateTime, and the id is left null.
     */
    private DatastoreHistogram adaptHistogram(Histogram histogram) {
        DatastoreHistogram datastoreHistogramDto = new DatastoreHistogram();
        datastoreHistogramDto.setSampleTime(new DateTime(histogram.getSampleTime().getTime()));
        // TODO: have a proper uuid for the histogram
        datastoreHistogramDto.setPelvemexId(null);
        datastoreHistogramDto.setBlockHistogram(histogram.getBlockHistogram());
        datastoreHistogramDto.setLiveLogicalBlocksInFlash(histogram.getLiveLogicalBlocksInFlash());
        datastoreHistogramDto.setLiveLogicalBlocksTotal(histogram.getLiveLogicalBlocksTotal());
        datastoreHistogramDto.setBytesCountedAgainstGroup(histogram.getBytesCountedAgainstGroup());
        return datastoreHistogramDto;
    }

    /**
     * Util returns a Boolean that is null when the file system could not be queried. That case
     * becomes an exception, so getDefaultDatastore can report "unknown" instead of a default; the
     * unboxing at the return only happens after the null check.
     */
    private boolean isVaaiThickSupportDisabledFS() throws PelvemexException {
        Boolean vaaiThickSupportDisabled = Util.getFileSystemVaaiThickSupportDisabled();
        if (vaaiThickSupportDisabled == null) {
            String error = "Error while communicating with file system using SystemConfiguration service.";
            logger.error(error);
            throw new PelvemexException(error);
        }

        return vaaiThickSupportDisabled;
    }

    /**
     * Get the well known default datastore uuid.
     */
    public static Uuid getDefaultDatastoreUuid() {
        // Returns the uuid built by Uuid.buildDefaultDatastoreUuid(); getDatastore compares
        // request uuids against it with equals.
        return Uuid.buildDefaultDatastoreUuid();
    }

    @Override
    public void updateDatastore(String dsUuid, Datastore ds, Set<String> propertiesToBeUpdated) throws PelvemexException {

        // Nothing happens for a null datastore or a null or empty property set; no error is raised
        // in that case.
        validateDatastoreUuid(dsUuid);

        if (ds != null && propertiesToBeUpdated != null && !propertiesToBeUpdated.isEmpty()) {
            ReplManager rm = ReplManager.getInstance();
            // The shadow subclass is the write target: each accepted property is set on it through
            // ReflectUtils. Its overriding setter is where the value is pushed to the file system
            // and where any failure is parked.
            DatastoreVmsImpl dsImpl = getDefaultVmsImplDatastore(rm);
            ReflectUtils ru = ReflectUtils.getInstance();
            BrokerImplInfo replImplInfo = new BrokerImplInfo(dsImpl);
            ArrayList<String> nameAndValues = new ArrayList<String>();

            // we can serialize only the ones we have real setters for ...
            for (String aProperty : propertiesToBeUpdated) {
                // Only properties the shadow class implements a setter for are accepted; anything
                // else aborts with PelvemexException. Properties applied before the failing one
                // stay applied, and the Set's iteration order decides which those are.
                if (replImplInfo.isSetterImplemented(aProperty)) {
                    ru.setFieldValue(dsImpl, aProperty, ru.getFieldValue((Object) ds, aProperty));

                    // The request value is read a second time only to build the name:value pair
                    // for the audit entry.
                    nameAndValues.add(aProperty + ":" + ru.getFieldValue((Object) ds, aProperty));

                    // Read-and-clear of the error the setter parked; it is checked after every
                    // property, so the first failure stops the loop.
                    PelvemexException te = dsImpl.getLastOperationException();
                    if (te != null) {
                        throw te;
                    }
                } else {
                    // we could not serialize this property
                    throw new PelvemexException("Update of property " + aProperty + " is not supported.");
                }
            }

            // The audit message type depends only on whether the VAAI flag was among the requested
            // properties; the name:value list is logged the same way in both branches.
            if (propertiesToBeUpdated.contains(VAAI_SETTING)) {
                Log.log(Log.Message.USER_ACTION_UPDATE_VAAI_SETTING, new Object[] { //
                        ADMIN_USER, //
                        "default", //
                        Arrays.toString(nameAndValues.toArray()) });
            } else {
                Log.log(Log.Message.USER_ACTION_UPDATE_DATASTORE, new Object[] { //
                        ADMIN_USER, //
                        "default", //
                        Arrays.toString(nameAndValues.toArray()) });
            }
        }
    }

    /**
     * provided for unit testing.
     */
    protected ReplManager getReplManager() {
        return ReplManager.getInstance();
    }

    /**
     * provided for unit testing.
     */
    protected SnapshotManager getSnapshotManager() {
        return SnapshotManager.getInstance();
    }

    /**
     * provided for unit testing.
     */
    protected SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    /**
     * Creates an async path when there is no cloud destination, otherwise a cloud path; only the
     * internal role may create cloud paths. The privilege check runs outside the try, so its
     * ValidationException reaches the caller unwrapped. The ds argument is not read, and a null
     * path returns null. An async request must carry a throttle, since its fields are passed
     * straight to the manager.
     */
    @Override
    public DatastoreReplicationPath createReplLink(Datastore ds, DatastoreReplicationPath rl) throws PelvemexException {

        // only one datastore (default) supported; perform null checks though
        validateUserPrivilegesForCloudReplConfig(rl);
        try {
            final ReplManager replManager = getReplManager();
            DatastoreReplicationPath result = null;
            if (rl != null) {
                CloudReplDestination crd = rl.getCloudReplDestination();
                DatastoreReplicationPathThrottle rts = rl.getThrottle();
                DatastoreReplicationPath createdLink;
                if (crd == null) {
                    createdLink = com.pelvemex.repl.v310.Adapter.adaptReplLink(replManager.createReplLink(rl.getDisplayName(),
                            rl.getSourceIp(),
                            rl.getDestinationIp(),
                            rl.getDestinationPort(),
                            rl.getDestinationPassphrase(),
                            rts.getIsEnabled(),
                            rts.getTimeStart(),
                            rts.getTimeEnd(),
                            rts.getThroughputThrottledMbps(),
                            rts.getThroughputNonThrottledMbps()));
                }
                else {
                    // Cloud requests are validated and converted to a ReplLink model first;
                    // async-only fields set on a cloud request are refused there.
                    ReplLink replLink = validateCloudReplicationPath(rl);
                    createdLink = com.pelvemex.repl.v310.Adapter.adaptReplLink(replManager.createCloudReplLink(replLink));
                }
                result = createdLink;
                // The audit entry uses the values returned by the manager after creation, not
                // those in the request.
                Log.log(Log.Message.USER_ACTION_CREATE_REPL_LINK, new Object[] { //
                        ADMIN_USER, //
                        result.getDisplayName(), //
                        result.getSourceIp(), //
                        result.getDestinationIp() });
            }
            return result;
        } catch (Exception te) {
            throw new PelvemexException(te.getMessage());
        }
    }

    @Override
    public void updateReplLink(Datastore ds, DatastoreReplicationPath rl, Set<String> propertiesToBeUpdated)
            throws PelvemexException {
        // only one datastore i.e. default ds supported
        if (rl != null && propertiesToBeUpdated != null && !propertiesToBeUpdated.isEmpty()) {
            ReplManager rm = ReplManager.getInstance();

            // The link is looked up by id first, so an unknown id is refused before any setter
            // runs; the ds argument is not read.
            ReplLink replLink = rm.findReplLink(rl.getId());
            if (replLink == null) {
                throw new PelvemexException("The given replication link does not belong to this datastore");
            }

            // the implementation for async and cloud repl links is different
            DatastoreReplicationPath rlImpl;

            // Cloud and async links get different shadow classes because each overrides only the
            // setters it supports. isSetterImplemented is asked about the chosen class, so a
            // property the cloud shadow lacks, such as the destination IP, is refused for a cloud
            // link.
            if (replLink.isCloudDestination()) {
                rlImpl = new CloudReplLinkVmsImpl(rm, replLink);
            } else {
                rlImpl = new ReplLinkVmsImpl(rm, replLink);
            }
            ReflectUtils ru = ReflectUtils.getInstance();
            BrokerImplInfo replImplInfo = new BrokerImplInfo(rlImpl);

            ArrayList<String> nameAndValues = new ArrayList<String>();

            // we can serialize only the ones we have real setters for ...
            for (String aProperty : propertiesToBeUpdated) {
                if (replImplInfo.isSetterImplemented(aProperty)) {
                    Object currentValue = ru.getFieldValue((Object) rl, aProperty);
                    // A null value in the request is refused before anything is sent. A primitive
                    // property such as the port is read back boxed and is never null, so a value
                    // of 0 passes this check.
                    if (currentValue == null) {
                        throw new PelvemexException("Invalid Input : Required property " + aProperty
                                + " cannot be null");
                    }
                    ru.setFieldValue(rlImpl, aProperty, ru.getFieldValue((Object) rl, aProperty));

                    nameAndValues.add(aProperty + ":" + ru.getFieldValue((Object) rl, aProperty));

                    // fetch the error, if any, of the last setter invoked on rlImpl
                    PelvemexException te;
                    // The two shadow classes have no common type that declares
                    // getLastOperationException, hence the instanceof dispatch.
                    if (rlImpl instanceof CloudReplLinkVmsImpl) {
                        te = ((CloudReplLinkVmsImpl) rlImpl).getLastOperationException();
                    } else {
                        te = ((ReplLinkVmsImpl) rlImpl).getLastOperationException();
                    }

                    if (te != null) {
                        throw te;
                    }

                }
                else {
                    // we could not serialize this property
                    throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                            "Update of property " + aProperty + " is not supported.");
                }
            }

            Log.log(Log.Message.USER_ACTION_UPDATE_REPLLINK, new Object[] { //
                    ADMIN_USER, //
                    rl.getDisplayName(), //
                    rl.getSourceIp(), //
                    rl.getDestinationIp() });
        }
    }

    /**
     * Builds a short text of up to five {uploaderFsUuid,repositoryId} pairs for error messages.
     * With seven partitions, five pairs are printed; the iterator still has more after the fifth,
     * so ", " is appended, then "..." and "]" close the text. With exactly five partitions no
     * trailing separator or ellipsis appears, and an empty or null collection gives "".
     */
    private String getNormalizeSnapshotPartitionList(Collection<SnapshotRepositoryPartition> spList) {
        if (CollectionUtils.isEmpty(spList)) {
            return "";
        }

        int printSize = spList.size();
        if (printSize > 5) {
            printSize = 5;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("[");

        Iterator<SnapshotRepositoryPartition> iterator = spList.iterator();
        int i = 0;
        while (iterator.hasNext() && i < printSize) {
            SnapshotRepositoryPartition sp = iterator.next();
            buffer.append("{" + sp.getUploaderFsUuid() + "," + sp.getRepositoryId() + "}");
            if (iterator.hasNext()) {
                buffer.append(", ");
            }
            i++;
        }

        if (spList.size() > 5) {
            buffer.append("...");
        }

        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public void deleteReplLink(Datastore ds, String replLinkId) throws PelvemexException {
        // only the default datastore is supported; all we get is the
        // replication path id
        if (replLinkId == null) {
            // A null id is ignored without error; an unknown id raises PelvemexException just
            // below.
            return;
        }

        ReplManager rm = ReplManager.getInstance();

        String label = "unknown";
        String descriptionMsg = "-- no details available";

        ReplLink rl = rm.findReplLink(replLinkId);
        if (rl == null) {
            throw new PelvemexException("ReplicationPath not found by id " + replLinkId + ".");
        }

        CloudReplLinkDestination crd = rl.getCloudReplLinkDestination();

        // A cloud link whose repository still has adopted snapshot partitions may not be deleted.
        // The message names the link, the repository and up to five of those partitions, and the
        // check runs before any removal is attempted.
        if (rl.isCloudDestination() && crd != null) {
            String repoId = crd.getRepoId();

            Collection<SnapshotRepositoryPartition> adoptedSnapshotPartitions = getSnapshotInventory()
                    .getAdoptedSnapshotPartitionByRepoId(repoId);
            if (CollectionUtils.isNotEmpty(adoptedSnapshotPartitions)) {
                label = rl.getLabel();
                descriptionMsg = String.format("to cloud repository '%s'", crd.getRepoId());
                String causeDetail = "It is being used by "
                        + adoptedSnapshotPartitions.size()
                        + " adopted snapshot partitions: "
                        + getNormalizeSnapshotPartitionList(adoptedSnapshotPartitions);
                String message = String.format(ErrorCodes.DELETE_REPL_LINK_FAILED.getRuntimeMessageTemplate(),
                        label,
                        descriptionMsg,
                        causeDetail);
                throw new PelvemexException(message);
            }
        }

        // Removal is attempted only after the partition check. If the manager refuses, the error
        // is rebuilt to name the VMs whose outgoing or restore configs still use the link, or to
        // carry the manager's own message when no VMs are listed.
        try {
            rm.removeReplLink(replLinkId);
            Log.log(Log.Message.USER_ACTION_DELETE_REPL_LINK, new Object[] { //
                    ADMIN_USER, //
                    rl.getLabel(), //
                    rl.getSourceIp(), //
                    rl.getDestinationIp() });
        } catch (Exception te) {
            label = rl.getLabel();
            String source = rl.getSourceIp();

            if (rl.isCloudDestination() && crd != null) {
                descriptionMsg = String.format("to cloud repository '%s'", crd.getRepoId());
            } else {
                descriptionMsg = String.format("between sourceIp '%s' and destinationIp '%s'", source,
                        rl.getDestinationIp());
            }
            // Queried only on failure, so the extra lookup costs nothing on a successful delete.
            List<String> vmNames = rm.getVMsUsingReplLink(replLinkId);
            String causeDetail;
            if (CollectionUtils.isEmpty(vmNames)) {
                causeDetail = te.getMessage();
            } else {
                causeDetail = "It is being used by outgoing/restore replication configs for the following VMs "
                        + Util.prettyPrintVmString(vmNames);
            }
            String message = String.format(ErrorCodes.DELETE_REPL_LINK_FAILED.getRuntimeMessageTemplate(),
                    label,
                    descriptionMsg,
                    causeDetail);
            // The original exception is chained here, unlike most wrappers in this class, which
            // keep only the message.
            throw new PelvemexException(message, te);
        }
    }

    @Override
    public void deleteAllReplication() throws PelvemexException {
        // Wiping all replication configuration is allowed only when no valid REPL license is
        // present; the refusal thrown inside the try is itself caught below and rewrapped. Async
        // cleanup runs first, then the service groups' SYNC_REPL capability configurations are
        // cleaned up. The audit entry is written only if both succeed.
        try {
            if (LicenseManager.getInstance().checkHasValidLicenseForFeature(
                    License.LicenseFeatureType.REPL)) {
                throw new PelvemexException("The API does not support the delete asynchronous and synchronous replication configuration. It "
                        +
                        "is not allowed when a valid license is present.");
            }
            // Delete all and metadata is true.
            ReplManager.getInstance().cleanupAsyncReplication(true);
            Set<ServiceGroupCapabilityType> capabibities = new HashSet<ServiceGroupCapabilityType>();
            capabibities.add(ServiceGroupCapabilityType.SYNC_REPL);
            ServiceGroupManagerImpl.getInstance().cleanUpConfigurations(capabibities);
        } catch (Exception e) {
            throw new PelvemexException(e);
        }
        Log.log(Log.Message.DELETE_ASYNC_REPL_LINKS);
    }

    @Override
    public void deleteAllCloudReplication() throws PelvemexException {
        // Same license gate as deleteAllReplication, checked against the CLDC feature. Cloud
        // cleanup goes through getReplManager(), so tests can substitute the manager.
        try {
            if (LicenseManager.getInstance().checkHasValidLicenseForFeature(License.LicenseFeatureType.CLDC)) {
                throw new PelvemexException("The API does not support the delete cloud replication configuration. " +
                        "It is not allowed when a valid license is present.");
            }
            getReplManager().cleanupCloudReplication();
        } catch (Exception e) {
            throw new PelvemexException(e);
        }
        Log.log(Log.Message.DELETE_CLOUD_REPL_LINKS);
    }

    @Override
    public void updateReplicationProperties(Datastore ds, DatastoreReplicationInfo replProps,
            Set<String> propertiesToBeUpdated) throws PelvemexException {

        // only one datastore; we just make some basic checks on params

        if (ds != null && replProps != null && propertiesToBeUpdated != null && !propertiesToBeUpdated.isEmpty()) {
            // As in updateDatastore, nothing happens unless ds, replProps and a non-empty property
            // set are all given.
            ReplManager rm = ReplManager.getInstance();
            // The shadow is pre-filled from the current global configuration, so setters that read
            // other fields see live values.
            DatastoreReplicationPropertiesVmsImpl dsImpl = getDefaultVmsImplDatastoreReplicationProperties(rm);

            ReflectUtils ru = ReflectUtils.getInstance();
            BrokerImplInfo replImplInfo = new BrokerImplInfo(dsImpl);

            ArrayList<String> nameAndValues = new ArrayList<String>();

            // we can serialize only the ones we have real setters for ...
            for (String aProperty : propertiesToBeUpdated) {
                if (replImplInfo.isSetterImplemented(aProperty)) {
                    ru.setFieldValue(dsImpl, aProperty, ru.getFieldValue((Object) replProps, aProperty));
                    // The passphrase is masked in the audit list; its setter also writes its own
                    // masked audit entry.
                    if ("passphrase".equals(aProperty)) {
                        nameAndValues.add(aProperty + ":" + "****");
                    } else {
                        nameAndValues.add(aProperty + ":" + ru.getFieldValue((Object) replProps, aProperty));
                    }

                    PelvemexException te = dsImpl.getLastOperationException();
                    if (te != null) {
                        throw te;
                    }
                } else {
                    // we could not serialize this property
                    throw new PelvemexException("Update of property " + aProperty + " is not supported.");
                }
            }

            Log.log(Log.Message.USER_ACTION_UPDATE_REPLPROPS, new Object[] { //
                    ADMIN_USER, //
                    "default", //
                    Arrays.toString(nameAndValues.toArray()) });
        }
    }

    /**
     * Creates a fresh shadow for each update, so no parked error survives from an earlier request;
     * the ReplManager argument is not read.
     */
    private DatastoreVmsImpl getDefaultVmsImplDatastore(ReplManager rm) throws PelvemexException {
        return new DatastoreVmsImpl();
    }

    /**
     * Write-through subclass of the Datastore DTO used by updateDatastore; its one overridden
     * setter forwards the VAAI thick flag to the file system. An override of the DTO's setter
     * cannot declare the checked PelvemexException, so failures are parked in
     * lastOperationException for the caller to collect.
     */
    private class DatastoreVmsImpl extends Datastore {

        private PelvemexException lastOperationException;

        /**
         * Accepts only "true" or "false", ignoring case; for example "TRUE" is lowercased and
         * applied, while "yes" is refused with an error that names the property. The DTO's own
         * field is not set by this override.
         */
        @Override
        public void setVaaiThickSupportDisabled(String vaaiThickSpaceProvisioningSupport) {
            // the value must be 'true' or 'false' (case insensitive)
            if (!(vaaiThickSpaceProvisioningSupport.equalsIgnoreCase("true") || vaaiThickSpaceProvisioningSupport
                    .equalsIgnoreCase("false"))) {
                String errorMessage = "Invalid value for parameter " + VAAI_SETTING + ". Valid values are [true, false]";
                logger.error(errorMessage);
                lastOperationException = new PelvemexException(errorMessage);
            } else {
                vaaiThickSpaceProvisioningSupport = vaaiThickSpaceProvisioningSupport.toLowerCase(); //  if case varies

                try {
                    setVaaiThickSupportDisabledFS(Boolean.parseBoolean(vaaiThickSpaceProvisioningSupport));
                } catch (PelvemexException ex) {
                    logger.error(Log.backtrace(ex));
                    lastOperationException = ex;
                }
            }
        }

        /**
         * Refuses when the file system is not accepting files. On models without inline
         * compression it throws the API's UnsupportedOperationException. Both checks come before
         * the service call, so nothing is sent in those cases.
         */
        private void setVaaiThickSupportDisabledFS(boolean vaaiSpaceThickProvisioningSupport) throws PelvemexException {

            if (!isFileSystemRunning()) {
                throw new PelvemexException("File System is not running.");
            }

            // VMstore is pre T800 series
            if (!Util.filesystemSupportsInlineCompression()) {
                throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException(
                        "This operation is supported only for T800s series or newer models of VMStore.");
            }

            try {
                ServiceFactory.getSystemConfigurationService()
                        .setFilesystemSpaceVaaiThickSupportDisabled(vaaiSpaceThickProvisioningSupport);
            } catch (Exception ex) {
                logger.error("Error while communicating with file system using SystemConfiguration service. Reason: "
                        + Log.backtrace(ex));
                throw new PelvemexException(ex);
            }
        }

        /**
         * Returns the parked error and clears it, so a failure is reported once and does not carry
         * over to the next property.
         */
        private PelvemexException getLastOperationException() {
            PelvemexException t = lastOperationException;
            lastOperationException = null;
            return t;
        }

    }

    /**
     * Write-through shadow for an async link. Each overridden key setter sends the full key set
     * (source IP, destination IP, port, passphrase) to the manager, with the new value in its slot
     * and the other fields read from this object. It then stores the value locally, so later
     * setters in the same update send the earlier changes.
     */
    private class ReplLinkVmsImpl extends DatastoreReplicationPath {
        private ReplManager replMgr; // needs to be set
        private PelvemexException lastOperationException;

        /**
         * replMgr is assigned only after the adapter has filled this object, so any setter the
         * adapter calls meets a null manager and only stores the value.
         */
        private ReplLinkVmsImpl(ReplManager rm, ReplLink replLink) {
            com.pelvemex.repl.v310.Adapter.adaptReplLink(replLink, this);
            this.replMgr = rm;
        }

        @Override
        public void setSourceIp(String lip) {
            if (this.replMgr != null) {
                try {
                    replMgr.updateReplLinkKeys(this.getId(), lip, this.getDestinationIp(), this.getDestinationPort(),
                            this.getDestinationPassphrase());
                } catch (Exception e) {
                    lastOperationException = new PelvemexException(e.getMessage());
                }
            }
            // The local field is updated even when the manager call failed; the caller stops at
            // the parked error before the next property, so the unsent value is not passed on.
            super.setSourceIp(lip);
        }

        @Override
        public void setDestinationIp(String rip) {
            if (this.replMgr != null) {
                try {
                    replMgr.updateReplLinkKeys(this.getId(), this.getSourceIp(), rip, this.getDestinationPort(),
                            this.getDestinationPassphrase());
                } catch (Exception e) {
                    lastOperationException = new PelvemexException(e.getMessage());
                }
            }
            super.setDestinationIp(rip);
        }

        @Override
        public void setDestinationPort(int destinationPort) {
            if (this.replMgr != null) {
                try {
                    replMgr.updateReplLinkKeys(this.getId(), this.getSourceIp(), this.getDestinationIp(),
                            destinationPort, this.getDestinationPassphrase());
                } catch (Exception e) {
                    lastOperationException = new PelvemexException(e.getMessage());
                }
            }
            super.setDestinationPort(destinationPort);
        }

        @Override
        public void setDestinationPassphrase(String key) {
            if (this.replMgr != null) {
                try {
                    replMgr
                            .updateReplLinkKeys(this.getId(), this.getSourceIp(), this.getDestinationIp(),
                                    this.getDestinationPort(), key);
                } catch (Exception e) {
                    lastOperationException = new PelvemexException(e.getMessage());
                }
            }
            super.setDestinationPassphrase(key);
        }

        @Override
        public void setDisplayName(String name) {
            if (this.replMgr != null) {
                try {
                    replMgr.updateReplLinkLabel(this.getId(), name);
                } catch (Exception e) {
                    lastOperationException = new PelvemexException(e.getMessage());
                }
            }
            super.setDisplayName(name);
        }

        /**
         * Throttle changes go through their own manager call, after the DTO is adapted to the
         * model throttle, and do not touch the key set.
         */
        @Override
        public void setThrottle(DatastoreReplicationPathThrottle newSchedule) {
            if (this.replMgr != null) {
                try {
                    replMgr.updateReplThrottle(this.getId(), com.pelvemex.repl.v310.Adapter
                            .adaptReplThrottle(newSchedule));
                } catch (Exception e) {
                    lastOperationException = new PelvemexException(e.getMessage());
                }
            }
            super.setThrottle(newSchedule);
        }


        private PelvemexException getLastOperationException() {
            PelvemexException t = lastOperationException;
            lastOperationException = null;
            return t;
        }
    }

    /**
     * Write-through shadow for a cloud link; it overrides only source IP, display name and cloud
     * destination. Failure text comes from the REST Util.getMessage helper rather than
     * getMessage().
     */
    private class CloudReplLinkVmsImpl extends DatastoreReplicationPath {

        private ReplManager replMgr; // needs to be set
        private PelvemexException lastOperationException;

        private CloudReplLinkVmsImpl(ReplManager rm, ReplLink replLink) {
            com.pelvemex.repl.v310.Adapter.adaptReplLink(replLink, this);
            this.replMgr = rm;
        }

        @Override
        public void setSourceIp(String sourceIp) {
            if (this.replMgr != null) {
                try {
                    replMgr.updateReplLinkKeys(this.getId(), sourceIp, this.getDestinationIp(), this
                            .getDestinationPort(), this.getDestinationPassphrase());
                } catch (Exception e) {
                    lastOperationException = new PelvemexException(com.pelvemex.api.rest.util.Util.getMessage(e));
                }
            }
            super.setSourceIp(sourceIp);
        }

        @Override
        public void setDisplayName(String name) {

            // only pelvemex internal users may modify the label of a cloud replication path
            try {
                // Label changes on a cloud link require the internal role. The ValidationException
                // is parked as it is, so the caller rethrows it with its INSUFFICIENT_PRIVILEGES
                // type. The local name is still set afterwards.
                if (this.replMgr != null) {
                    if (!DatastoreBrokerImpl.this.isPelvemexInternalRole()) {
                        throw new ValidationException(ValidationExceptionType.INSUFFICIENT_PRIVILEGES,
                                "User does not have sufficient privileges to modify display name of a cloud replication path");
                    }
                    replMgr.updateReplLinkLabel(this.getId(), name);
                }
            } catch (ValidationException e) {
                lastOperationException = e;
            } catch (Exception e) {
                lastOperationException = new PelvemexException(com.pelvemex.api.rest.util.Util.getMessage(e));
            }
            super.setDisplayName(name);
        }

        @Override
        public void setCloudReplDestination(CloudReplDestination cloudReplDestination) {

            // only pelvemex internal users may modify the cloud replication destination
            try {
                if (this.replMgr != null) {
                    if (!DatastoreBrokerImpl.this.isPelvemexInternalRole()) {
                        throw new ValidationException(ValidationExceptionType.INSUFFICIENT_PRIVILEGES,
                                "User does not have sufficient privileges to modify cloud replication destination of a cloud replication path");
                    }
                    // The destination DTO is converted to the model type before the manager is
                    // called; the same role rule as for the label applies.
                    replMgr.updateCloudReplDestination(this.getId(), com.pelvemex.repl.v310.Adapter
                            .adaptCloudReplLinkDestination(cloudReplDestination));
                }
            } catch (ValidationException e) {
                lastOperationException = e;
            } catch (Exception e) {
                lastOperationException = new PelvemexException(com.pelvemex.api.rest.util.Util.getMessage(e));
            }
            super.setCloudReplDestination(cloudReplDestination);
        }

        private PelvemexException getLastOperationException() {
            PelvemexException t = lastOperationException;
            lastOperationException = null;
            return t;
        }
    }


    /**
     * Builds the replication-properties shadow from the current global config. The cloud pause
     * statuses are negated because the DTO carries allow and accept flags, while the manager
     * reports paused state. The manager is attached after population, so no setter reaches it
     * during the fill.
     */
    private DatastoreReplicationPropertiesVmsImpl getDefaultVmsImplDatastoreReplicationProperties(
            ReplManager rm) throws PelvemexException {

        try {
            DatastoreReplicationPropertiesVmsImpl dsImpl = new DatastoreReplicationPropertiesVmsImpl();

            // directly populate the impl from current model
            com.pelvemex.repl.v310.Adapter
                    .populateGlobalReplConfig(dsImpl, rm.getGlobalConfig(), !rm.getReplPauseIncomingCloudStatus(),
                            !rm.getReplPauseOutgoingCloudStatus());
            dsImpl.setReplManager(rm);
            return dsImpl;
        } catch (Exception e) {
            throw new PelvemexException(e.getMessage());
        }
    }

    /**
     * Write-through shadow for global replication properties. The passphrase and the four traffic
     * flags go to ReplManager, while the two port setters go through PelvemexSystem with system
     * credentials and do not use replMgr.
     */
    private class DatastoreReplicationPropertiesVmsImpl extends DatastoreReplicationInfo {

        private ReplManager replMgr; // be set later
        private PelvemexException lastOperationException;

        private void setReplManager(ReplManager rm) {
            replMgr = rm;
        }

        /**
         * The key is passed to the manager unchanged, but the audit entry shows "****" in its
         * place.
         */
        @Override
        public void setPassphrase(String localAuthKey) {
            if (replMgr != null) {
                try {
                    replMgr.setLocalAuthKey(localAuthKey);
                    // we do not want to print security sensitive info
                    Log.log(Log.Message.USER_ACTION_UPDATE_REPL_AUTH_KEY, new Object[] {
                            ADMIN_USER,
                            "****"
                    });
                } catch (Exception e) {
                    lastOperationException = new PelvemexException(e.getMessage());
                }
            }
            super.setPassphrase(localAuthKey);
        }

        /**
         * On a configuration failure the port is not stored locally, unlike the manager-backed
         * setters, which store the value either way.
         */
        @Override
        public void setPort(int serverPortNumber) {
            Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
            PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
            PelvemexSystem.ReplicationConfiguration config = new PelvemexSystem.ReplicationConfiguration(serverPortNumber);

            try {
                pelvemexSystem.setReplicationConfiguration(config);
                Log.log(Log.Message.USER_ACTION_UPDATE_REPL_LOCAL_LISTENING_PORT, new Object[] {
                        ADMIN_USER,
                        serverPortNumber
                });
            } catch (ConfigurationException e) {
                lastOperationException = new PelvemexException(e);
                return;
            }

            super.setPort(serverPortNumber);
        }

        /**
         * Same pattern as setPort, for the sync replication listening port.
         */
        @Override
        public void setSyncReplPort(int syncReplPort) {
            Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
            PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
            PelvemexSystem.SyncReplConfiguration config = new PelvemexSystem.SyncReplConfiguration(syncReplPort);

            try {
                pelvemexSystem.setSyncReplConfiguration(config);
                Log.log(Log.Message.USER_ACTION_UPDATE_SYNC_REPL_LOCAL_LISTENING_PORT, new Object[] {
                        ADMIN_USER,
                        syncReplPort
                });
            } catch (ConfigurationException e) {
                lastOperationException = new PelvemexException(e);
                return;
            }

            super.setSyncReplPort(syncReplPort);
        }

        /**
         * The DTO flag means accept and the manager call means pause, so the value is negated:
         * accept=true unpauses incoming traffic. The audit entry records the session user, not
         * ADMIN_USER.
         */
        @Override
        public void setAcceptIncomingTraffic(boolean acceptReplTraffic) {
            if (replMgr != null) {
                try {
                    replMgr.pauseIncoming(!acceptReplTraffic);
                    Log.log(Log.Message.USER_ACTION_PAUSED_INCOMING_REPLICATION, ApiSessionContext
                            .getApiSessionContext().getApiSessionUser(), acceptReplTraffic);
                } catch (Exception e) {
                    lastOperationException = new PelvemexException(e.getMessage());
                }
            }
            super.setAcceptIncomingTraffic(acceptReplTraffic);
        }

        /**
         * Same negation for outgoing traffic: allow=false pauses it.
         */
        @Override
        public void setAllowOutgoingTraffic(boolean allowOutgoingTraffic) {
            if (replMgr != null) {
                try {
                    replMgr.pauseOutgoing(!allowOutgoingTraffic);
                    Log.log(Log.Message.USER_ACTION_PAUSED_OUTGOING_REPLICATION, ApiSessionContext
                            .getApiSessionContext().getApiSessionUser(), allowOutgoingTraffic);
                } catch (Exception e) {
                    lastOperationException = new PelvemexException(e.getMessage());
                }
            }
            super.setAllowOutgoingTraffic(allowOutgoingTraffic);
        }

        /**
         * Cloud-only counterpart of the incoming flag; async incoming traffic is not affected by
         * this call.
         */
        @Override
        public void setAcceptIncomingTrafficCloud(boolean acceptReplTraffic) {
            if (replMgr != null) {
                try {
                    replMgr.pauseIncomingCloud(!acceptReplTraffic);
                    Log.log(Log.Message.USER_ACTION_PAUSED_INCOMING_REPLICATION_CLOUD, ApiSessionContext
                            .getApiSessionContext().getApiSessionUser(), acceptReplTraffic);
                } catch (Exception e) {
                    lastOperationException = new PelvemexException(e.getMessage());
                }
            }
            super.setAcceptIncomingTrafficCloud(acceptReplTraffic);
        }

        /**
         * Cloud-only counterpart of the outgoing flag.
         */
        @Override
        public void setAllowOutgoingTrafficCloud(boolean allowOutgoingTraffic) {
            if (replMgr != null) {
                try {
                    replMgr.pauseOutgoingCloud(!allowOutgoingTraffic);
                    Log.log(Log.Message.USER_ACTION_PAUSED_OUTGOING_REPLICATION_CLOUD, ApiSessionContext
                            .getApiSessionContext().getApiSessionUser(), allowOutgoingTraffic);
                } catch (Exception e) {
                    lastOperationException = new PelvemexException(e.getMessage());
                }
            }
            super.setAllowOutgoingTrafficCloud(allowOutgoingTraffic);
        }

        private PelvemexException getLastOperationException() {
            PelvemexException t = lastOperationException;
            lastOperationException = null;
            return t;
        }
    }

    /**
     * Returns the default datastore nfs access control specs.
     *
     * @param dsUuid datastore uuid
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public DatastoreNfsAccesses getNFSAccessControl(String dsUuid) throws PelvemexException {
        // Reads the persisted NFS access rules and adapts them to the DTO. Any failure, including
        // one in the adapter, becomes a PelvemexException with the cause in its text.
        validateDatastoreUuid(dsUuid);
        try {
            com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses nfsAccessControl = NFSAccessManager.getInstance().getNFSAccessControl();
            return Adapter.adaptToDto(nfsAccessControl);
        } catch (Exception e) {
            throw new PelvemexException("An error occurred while fetching nfs access control:" + e);
        }
    }

    /**
     * Set the default datastore nfs access control specs.
     *
     * @param dsUuid               datastore uuid
     * @param nfsAccessControl nfs access control specs.
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public void setNFSAccessControl(String dsUuid, DatastoreNfsAccesses nfsAccessControl) throws PelvemexException {
        // The DTO is adapted before anything is stored, so an adapter failure leaves the persisted
        // rules untouched.
        validateDatastoreUuid(dsUuid);
        try {
            com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses persistAccesses = Adapter.adaptToPersist(nfsAccessControl);
            NFSAccessManager.getInstance().persistNFSAccessControls(persistAccesses);
        } catch (Exception e) {
            throw new PelvemexException("An error occurred while updating nfs access control:" + e);
        }
    }

    @Override
    public List<VirtualMachineCustomizationSpec> getCloneCustomizationSpecs(String vcenterMgrName) throws PelvemexException {
        // The manager is looked up by name, and an unknown name is an error. Only the spec names
        // are returned, each wrapped in an otherwise empty DTO.
        VirtualMachineManager vmm = HypervisorMultiplexor.getInstance().getMangerByName(vcenterMgrName);
        if (vmm == null) {
            throw new PelvemexException("Problem retrieving vm customization spec.  VM manager '" + vcenterMgrName + "' is not available.");
        }

        List<VirtualMachineCustomizationSpec> specs = new ArrayList<>();
        for (String name : vmm.getCustomizationSpecNames()) {
            VirtualMachineCustomizationSpec spec = new VirtualMachineCustomizationSpec();
            spec.setName(name);
            specs.add(spec);
        }
        return specs;
    }

    /**
     * For VM, VM Snapshot, or snapshot, return a list of clone destinations (hostnames).
     *
     * @param dsUuid - datastore UUID
     * @param storageContainterId - the storage container (datastore or VMstore file system UUID)
     * @param vmId - VM
     * @param snapshotId - VM snapshot (or snapshot)
     * @param hypervisorType - hypervisor type
     * @return list of clone destinations, can be empty.
     *
     * @throws PelvemexException if the snapshot attributes cannot be retrieved
     */
    @Override
    public List<VirtualMachineHostResource> getCloneDestinations(String dsUuid,
            String storageContainterId,
            String vmId,
            String snapshotId,
            String hypervisorType)
            throws PelvemexException {
        validateDatastoreUuid(dsUuid);

        List<VirtualMachineHostResource> result = new ArrayList<VirtualMachineHostResource>();

        // The hypervisor type is chosen in priority order: an explicit hypervisorType argument,
        // then the snapshot's format, then the VM's manager. If none of the three is given, type
        // stays null and is passed to getRealManagers as it is.
        Type type = null;
        // vmId is replaced by whatever UuidAssociation returns for it; that value drives both the
        // manager lookup and the preferred-destination query below.
        String vmInstanceId = vmId;

        // If the VM is associated with another, change them
        vmInstanceId = UuidAssociation.getInstance().getAssociatedInstanceUuid(vmId);

        // If the hypervisortype is provided by the user then use the provided type
        if (!StringUtils.isBlank(hypervisorType)) {
            // An explicit type wins even when a snapshot or VM id is also given;
            // getVirtualMachineManagerType refuses types it does not map.
            HypervisorType hType = HypervisorType.fromString(hypervisorType);
            type = getVirtualMachineManagerType(hType);
        }
        // For snapshot, return all destinations that match the snapshot's type
        else if (!StringUtils.isBlank(snapshotId)) {

            List<SnapshotAttributes> snapshotAttributesList;
            try {
                List<SnapshotGlobalIdWrapper> snapshotIds = new ArrayList<SnapshotGlobalIdWrapper>();
                // The snapshot uuid is mapped to its global id first. An unknown snapshot raises
                // "Invalid snapshot ID", which the catch below rewraps, like any attribute lookup
                // failure, under "Error getting snapshot attributes".
                SnapshotGlobalIdWrapper snapshotGlobalId = SnapshotInventoryImpl.getInstance()
                        .getSnapshotGlobalIdToSnapshotId(new SnapshotPelvemexUuid(snapshotId));
                if (snapshotGlobalId == null) {
                    throw new PelvemexException("Invalid snapshot ID " + snapshotId);
                }
                snapshotIds.add(snapshotGlobalId);
                snapshotAttributesList = SnapshotInventoryImpl.getInstance().getSnapshotAttributes(snapshotIds);
            } catch (Exception e) {
                throw new PelvemexException("Error getting snapshot attributes. " + e.toString());
            }

            // Only the first attribute entry is read, as a single id was requested. The VMWARE,
            // RHEV and HYPERV snapshot formats map to manager types; any other format is refused.
            if (snapshotAttributesList.get(0).getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.VMWARE_SNAPSHOT) {
                type = VirtualMachineManager.Type.VCENTER;
            } else if (snapshotAttributesList.get(0).getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.RHEV_SNAPSHOT) {
                type = VirtualMachineManager.Type.RHEV;
            } else if (snapshotAttributesList.get(0).getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.HYPERV_SNAPSHOT) {
                type = VirtualMachineManager.Type.HYPERV;
            } else {
                throw new PelvemexException("Invalid snapshot format type:  " +
                        snapshotAttributesList.get(0).getSnapshotFormatInfo().getSnapshotFormat());
            }
        }

        else if (!StringUtils.isBlank(vmInstanceId)) {
            // For VM, return all destinations that match the VM's type
            VirtualMachineManager vmMgr = HypervisorMultiplexor.getInstance().getManagerForVM(vmInstanceId);
            // No manager for the VM
            if (null == vmMgr) {
                // A VM with no manager yields an empty list rather than an error.
                return result;
            }
            // A real hypervisor manager supplies its own type. A manager of type SNAPSHOT defers
            // to the VM's recorded hypervisor type, and any other manager type returns no
            // destinations.
            if (vmMgr.getType() == VirtualMachineManager.Type.RHEV ||
                    vmMgr.getType() == VirtualMachineManager.Type.VCENTER || vmMgr.getType() == VirtualMachineManager.Type.HYPERV) {
                type = vmMgr.getType();
            }
            // For VM snapshot, return all destinations that match the VM's hypervisor type
            else if (vmMgr.getType() == VirtualMachineManager.Type.SNAPSHOT) {
                com.pelvemex.vm.VirtualMachine snapshotVM = vmMgr.virtualMachineByUuid(vmInstanceId);
                if (snapshotVM.getHypervisorType() == HypervisorType.VMWARE) {
                    type = VirtualMachineManager.Type.VCENTER;
                } else if (snapshotVM.getHypervisorType() == HypervisorType.RHEV) {
                    type = VirtualMachineManager.Type.RHEV;
                } else if (snapshotVM.getHypervisorType() == HypervisorType.HYPERV) {
                    type = VirtualMachineManager.Type.HYPERV;
                } else {
                    return result;
                }
            }
            // Other manager types return nothing
            else {
                return result;
            }
        }

        // Destinations are collected from every real manager of the chosen type. A manager that
        // does not implement either call throws NotImplementedException, which is logged and
        // treated as having none.
        Collection<VirtualMachineManager> managers = HypervisorMultiplexor.getInstance().getRealManagers(type);
        for (VirtualMachineManager vmm : managers)
        {
             List<CloneDest> cloneDestinations = null;
             try {
                 cloneDestinations = vmm.getCloneDestinations(vmm.managerName(), storageContainterId);
             } catch (NotImplementedException e) {
                 logger.debug(vmm.displayName() + " does not support getCloneDestinations");
             }
             CloneDest preferredDest = null;
             if (!StringUtils.isBlank(vmInstanceId)) {
                 try {
                     preferredDest = vmm.getPreferredCloneDestination(vmInstanceId, storageContainterId);
                 } catch (NotImplementedException e) {
                        logger.debug(vmm.displayName() + " does not support getPreferredCloneDestination");
                 }
             }
             if (cloneDestinations != null && cloneDestinations.size() > 0) {
                 List<VirtualMachineHostResource> adaptedCloneDestinations = new ArrayList<VirtualMachineHostResource> ();
                 for (CloneDest dest : cloneDestinations) {
                     VirtualMachineHostResource adaptedCloneDest = CloneDestApiAdapter.adaptCloneDestination(dest);

                     // If a preferred destination exists, mark it and set it at the beginning of the list
                     if (preferredDest != null && preferredDest.getId().equals(adaptedCloneDest.getId())
                             && preferredDest.getHostName().equals(adaptedCloneDest.getHostname())) {
                         // A preferred match must agree on both id and host name; it is flagged,
                         // given the preferred folder and put at index 0. With several managers, a
                         // later manager's preferred entry goes in front of an earlier one: after
                         // two managers the list reads P2, P1, then the other destinations in
                         // manager order.
                         adaptedCloneDest.setIsPreferred(true);
                         adaptedCloneDest.setFolderId(preferredDest.getFolderId());
                         result.add(0, adaptedCloneDest);
                     } else  {
                         adaptedCloneDestinations.add(adaptedCloneDest);
                     }
                 }
                 result.addAll(adaptedCloneDestinations);
             }
        }
        return result;
    }

    /**
     * Test replication link
     */

    @Override
    public void testReplLink(String dsUuid, TestReplicationPath testReplPath, boolean errorIfDiskEncryptionNoEnabled) throws PelvemexException {
        validateDatastoreUuid(dsUuid);

        try {
            // A path without a cloud destination is tested as async, with
            // errorIfDiskEncryptionNoEnabled passed through; a cloud path is tested against its
            // adapted destination. A non-success code becomes text through ReplManager's message
            // for the matching replication type.
            if (testReplPath.getCloudReplDestination() == null) {
                CommonReplErrorCode errorCode = ReplManager.getInstance()
                        .testReplDestination(testReplPath.getDestinationIp(),
                                testReplPath.getDestinationPassphrase(),
                                testReplPath.getSourceIp(),
                                testReplPath.getDestinationPort(),
                                errorIfDiskEncryptionNoEnabled);
                if (!errorCode.isNoError()) {
                    logger.debug("testReplDestination errorCode: " + errorCode.toString());
                    throw new PelvemexException("Failed to test replication path: " +
                            ReplManager.getInstance().getErrorCodeMessage(errorCode, true,
                                    ReplicationType.ASYNC));
                }
            } else {
                CommonReplErrorCode errorCode = ReplManager.getInstance()
                        .testCloudReplDestination(testReplPath.getSourceIp(),
                                com.pelvemex.repl.v310.Adapter.adaptCloudReplLinkDestination(testReplPath.getCloudReplDestination()));
                if (!errorCode.isNoError()) {
                    logger.debug("testCloudReplDestination errorCode: " + errorCode.toString());
                    throw new PelvemexException("Failed to test cloud replication path: " +
                            ReplManager.getInstance().getErrorCodeMessage(errorCode, true,
                                    ReplicationType.CLOUD));
                }
            }
        } catch (Exception e) {
            // Everything in the test, including the PelvemexExceptions raised above, is rewrapped
            // with only its message, so callers see a single exception type carrying the text.
            throw new PelvemexException(e.getMessage());
        }
    }

    /**
     * Test the destination host disk encryption configuration.
     *
     * @return an empty string if there is no encryption issue, otherwise a warning message to display.
     */
    @Override
    public String testReplLinkDiskEncryption(String destHost,
                                             String authKey,
                                             String sourceIpAddress,
                                             int destPort) {
        // Runs the async destination test with the encryption check on and maps the outcome to
        // text for the user. The not-enabled code gives a warning and no error gives "". Any other
        // code, or any exception, gives the "unable to verify" text, so this method never throws.
        try {
            CommonReplErrorCode errorCode = ReplManager.getInstance().testReplDestination(
                    destHost, authKey, sourceIpAddress, destPort, true);
            if (ReplErrorCode.ReplErrDestinationDiskEncryptionNotEnabled.getValue() == errorCode.getValue()) {
                return "Disk encryption is not enabled on the target VMstore.";
            } else if (ReplErrorCode.ReplErrNoError.equals(errorCode)) {
                return "";
            }
            logger.debug("testReplLinkDiskEncryption errorCode: " + errorCode.toString());
            return "Unable to verify if disk encryption is enabled on the target VMstore.";
        } catch (Exception e) {
            return "Unable to verify if disk encryption is enabled on the target VMstore.";
        }
    }

    /**
     * Counts warehouse VMs whose isDeleted attribute is false, so deleted VMs are excluded from
     * the datastore's VM count.
     */
    protected int getVmsCount() {
        List<FilterBy> filters = new ArrayList<FilterBy>();
        FilterByBooleanField boolFilter = new FilterByBooleanField(new VmAttribute("isDeleted"),
                false);
        filters.add(boolFilter);
        return vmWarehouse.getFilteredItems(filters).size();
    }

    /**
     * A null filter list is passed, so every virtual disk in the warehouse is counted.
     */
    protected int getVDsCount() {
        return vdWarehouse.getFilteredItems(null).size();
    }

    /** returns the latest perf stats of this datastore */
    @Override
    public DatastoreStat getDatastorePerfSlice(String dsUuid) throws PelvemexException {
        validateDatastoreUuid(dsUuid);
        try {
            // Start and end are the same instant, so the slice describes the current moment rather
            // than an interval.
            Date d = new Date();
            DatastoreStat datastorePerfSlice = new DatastoreStat(d, d, null);

            // 7 day interval for Max/Min calculation
            Date daysAgo7 = Util.getTime7DaysAgo();
            PerfStatsNormalizedSystemDataPoint dpCurrent = null;
            PerfStatsNormalizedSystemDataPoint dp7DayMax = null;
            PerfStatsNormalizedSystemDataPoint dp7DayMin = null;
            // The current point and the seven-day max and min are read together. A database
            // failure fails the whole request, while a missing current point only skips the
            // summary.
            try {
                dpCurrent = new GetPerfStatsSystem().systemPerfStatsCurrent();
                // Peak stats from 7 days ago
                dp7DayMax = new GetPerfStatsSystem().systemPerfStatsMax(daysAgo7, null);

                // Minimum stats from 7 days ago
                dp7DayMin = new GetPerfStatsSystem().systemPerfStatsMin(daysAgo7, null);
            } catch (PersistenceException e) {
                // cannot read from the database
                logger.debug("Failed to get dashboard data from database" + Log.backtrace(e));
                throw new PelvemexException("Failed to get dashboard data from database");
            }

            // usable disk and provisioned are the space total and provisioned
            if (dpCurrent != null) {
                dpCurrent.buildRealstoreSummaryForREST310(datastorePerfSlice, ServiceUtils.getInstance().getUsableDiskSizeCached(), dp7DayMax, dp7DayMin);
            }
            // The estimate reads remaining physical space from the slice, so it must run after the
            // summary has filled the slice.
            estimateDaysTillFull(datastorePerfSlice, dpCurrent);

            // use different service to get the provisioned size and usable size hence set these fields here.
            datastorePerfSlice.setSpaceProvisionedGiB(Util.convertBytesToGiB(ServiceUtils.getInstance()
                .getProvisionedSizeCached()));

            // Provisioned and total space are set after the summary, so the response carries these
            // cached ServiceUtils values.
            datastorePerfSlice.setSpaceTotalGiB(Util.convertBytesToGiB(ServiceUtils.getInstance().getUsableDiskSizeCached()));

            datastorePerfSlice.setSpaceProvisionedPercent(ServiceUtils.getInstance().getProvisionedPercentCached());

            // The counts come from the warehouses, not from the perf point.
            datastorePerfSlice.setVmsCount(getVmsCount());
            datastorePerfSlice.setDisksCount(getVDsCount());

            return datastorePerfSlice;
        } catch (Exception e) {
            throw new PelvemexException("Problem getting datastore performance slice:" + e);
        }
    }

    /**
     * Use the regression information to estimate the number of days until the filesystem is full. If the slope is
     * below 1E6 bytes/day, or the estimate exceeds a year, no estimate is published on the response object.
     *
     * @param datastorePerfSlice The Datastore
     * @param current Current perf stat snapshot.
     */
    protected void estimateDaysTillFull(DatastoreStat datastorePerfSlice, PerfStatsNormalizedSystemDataPoint current) {

        // Starts at -1, so every early return below leaves the response without an estimate.
        datastorePerfSlice.setSpaceRemainingDays(-1);

        LinearRegression regression = new LinearRegression();
        try {
            ArrayList<SystemTrendDataPoint> samples = new GetUsageTrend().execute();

            for (SystemTrendDataPoint p : samples) {
                double millisecondsPerDay = 24 * 60 * 60 * 1000.0;
                // Each sample's time in milliseconds becomes fractional days, so the fitted slope
                // is in bytes per day; for example t = 172 800 000 ms gives x = 2.0.
                regression.dataPoint(p.getTime() / millisecondsPerDay, p.bytesInUse);
            }
        } catch (PersistenceException e) {
            logger.debug("Persistence exception getting usage trend: " + e.toString());
            return;
        }
        // Fewer than four samples are treated as too few for a trend.
        if (regression.numPoints() < 4) {
            logger.debug("Not enough data points for usage trend.");
            return;
        }
        double slope = regression.slope(); // bytes / day
        // A trend below 1 000 000 bytes per day, including flat or shrinking usage, publishes
        // nothing; the message goes through the throttled logger registered in the static block.
        if (slope < 1000000) {
            String msg = "Slope of usage trend: " + slope + " bytes/day";
            LogThrottler.logDebug(logger, THROTTLED_SLOW_SLOPE_LOGGER_KEY, msg);
            return;
        }

        // convert to Bytes
        double freeSpace = Util.toPrimitive(datastorePerfSlice.getSpaceRemainingPhysicalGiB()) * Util.GIGA_BYTE;
        // Days left is free bytes divided by bytes per day. With 100 GiB free and a slope of
        // Util.GIGA_BYTE bytes per day this is 100.0, and it is published. A result above 365
        // leaves the -1.
        double days = freeSpace / slope;
        logger.debug("Slope of usage trend: " + slope + ", " + days + " days to full.");
        if (days <= 365) {
            // Rounded through float, so 99.6 days is published as 100.
            datastorePerfSlice.setSpaceRemainingDays(Math.round((float) days));
        }
    }

    @Override
    public Page getTrendData(String dsUuid, PageFilterSpec params) throws ResourceNotFoundException {
        // Validated before the Page is built, so a wrong uuid raises ResourceNotFoundException,
        // not an empty page.
        validateDatastoreUuid(dsUuid);

        Page page = new Page(params);

        long startFindTime = System.currentTimeMillis();

        // get the metric
        Metric metric = null;
        // A blank metric leaves metric null; otherwise the REST Util resolves the name into a
        // Metric.
        String metricName = params.getMetric();
        if (!StringUtils.isBlank(metricName)) {
            metric = com.pelvemex.api.rest.util.Util.toMetric(metricName);
        }

        List<DatastoreStat> dataPoints = null;
        try {
            List<PerfStatsNormalizedSystemDataPoint> systemPerfStats = new GetPerfStatsSystem().systemPerfStats(
                params.getSince(), params.getUntil(), DatabaseOperation.Ordering.ASCENDING, 0);
            dataPoints = convertToSystemPerfSlice(systemPerfStats, metric);
        } catch (PersistenceException e) {
            // A database error returns the page as built so far, with no items, instead of failing
            // the request.
            logger.error("Persistence exception getting trend data: " + e.toString());
            return page;
        }

        // Latency outliers are dropped only when latency is part of the result, that is for no
        // metric or for LATENCY itself.
        if (metric == null || metric.equals(Metric.LATENCY)) {
             dataPoints = (List<DatastoreStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(dataPoints);
        }

        Stats<DatastoreStat> slicePack = new Stats<DatastoreStat>();
        slicePack.setSortedStats(dataPoints);
        // there is only one stats item in the list
        page.setItems(Collections.singletonList(slicePack));
        // Totals count Stats wrappers, not data points, so both totals are 1 whenever items are
        // set.
        page.setTotal(page.getItems() != null ? new Long(page.getItems().size()) : null);
        // filtered total is same as total
        page.setFilteredTotal(page.getTotal());
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);

        return page;
    }

    /**
     * Converts each database point in the ascending order the query returned, passing each point
     * to its own createSystemPerfSlice310 with the metric.
     */
    private List<DatastoreStat> convertToSystemPerfSlice(List<PerfStatsNormalizedSystemDataPoint> dps, Metric metric) {
        List<DatastoreStat> s = new ArrayList<DatastoreStat>();
        Iterator<PerfStatsNormalizedSystemDataPoint> itr = dps.iterator();
        while (itr.hasNext()) {
            PerfStatsNormalizedSystemDataPoint dp = itr.next();
            s.add(dp.createSystemPerfSlice310(dp, metric, null));
        }
        return s;
    }

    @Override
    public Page getLatestTrendData(String dsUuid, PageFilterSpec params) throws ResourceNotFoundException {
        // Validated first, as in getTrendData; the empty page built here is what every early
        // return below sends back.
        validateDatastoreUuid(dsUuid);

        Page page = new Page(params);
        List<DatastoreStat> dataPoints = new ArrayList<DatastoreStat>();
        Stats<DatastoreStat> slicePack = new Stats<DatastoreStat>();

            long startFindTime = System.currentTimeMillis();

            // get the metric
            Metric metric = null;
            String metricName = params.getMetric();
            if (!StringUtils.isBlank(metricName)) {
                metric = com.pelvemex.api.rest.util.Util.toMetric(metricName);
            }

            // if the file system is not accepting files, return empty
            if (!Util.isRealstoreAcceptingFiles()) {
                return page;
            }

            PerfStatsNormalizedSystemDataPoint dp = null;
            try {
                // A failure reading the current point, or no current point at all, returns an
                // empty page rather than an error.
                dp = new GetPerfStatsSystem().systemPerfStatsCurrent();
            } catch (Exception e) {
                logger.error(Log.backtrace(e));
                return page;
            }

            if (dp == null) {
                return page;
            }

            DatastoreStat perfSlice = dp.createSystemPerfSlice310(dp, metric, null);

            // For a specific non-latency metric the single point is kept as it is; otherwise the
            // latency filter's result becomes the list.
            if (metric != null && !metric.equals(Metric.LATENCY)) {
                dataPoints.add(perfSlice);
            } else {
                dataPoints = (List<DatastoreStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(Lists.newArrayList(perfSlice));
            }

            slicePack.setSortedStats(dataPoints);
            // we know there will only be one data point in the list
            page.setItems(Collections.singletonList(slicePack));
            page.setTotal(page.getItems() != null ? new Long(page.getItems().size()) : null);
            // filtered total is same as total
            page.setFilteredTotal(page.getTotal());
            page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    /**
     * Returns the default datastore distinct snapshot schedules.
     *
     * @param dsUuid datastore uuid
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public List<VirtualMachineSnapshotSchedule> getDistinctSchedules(String dsUuid) throws ResourceNotFoundException {
        validateDatastoreUuid(dsUuid);

        List<VirtualMachineSnapshotSchedule> distinctSchedules = new ArrayList<VirtualMachineSnapshotSchedule>();

        // System default schedules are keyed by type, so a later job of the same type replaces an
        // earlier one, and the five types can be placed in a fixed order at the end.
        Map<VirtualMachineSnapshotScheduleType, VirtualMachineSnapshotSchedule> defaultScheduleMap = new HashMap<VirtualMachineSnapshotScheduleType, VirtualMachineSnapshotSchedule>();

        try {
            List<SnapshotJob> snapshotJobs = getSnapshotManager().getAllJobs(
                    new DefaultScheduleFirstSnapshotJobComparator());
            for (SnapshotJob job : snapshotJobs) {
                VirtualMachineSnapshotSchedule schedule = com.pelvemex.vm.v310.Adapter.toSnapshotSchedule(job);
                if (schedule.getIsSystemDefaultSchedule()) {
                    defaultScheduleMap.put(schedule.getType(), schedule);
                }
                // everything else is a non-system default schedule
                else if (distinctSchedules.size() < MAX_DISTINCT_NON_SYSTEM_DEFAULT_SCHEDULES) {
                    // limit the number of schedules returned
                    if (!distinctSchedules.contains(schedule)) {
                        // Duplicates are detected with the schedule's equals, so jobs that map to
                        // equal schedules count once toward the cap.
                        distinctSchedules.add(schedule);
                    }
                } else {
                    // optimization: quit once limit breached and no more default schedules
                    // remain to be added as they're first in the list
                    if (distinctSchedules.size() >= MAX_DISTINCT_NON_SYSTEM_DEFAULT_SCHEDULES) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // return what we have so far if something goes bad
            logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(e));
            // On a read error, the non-default schedules gathered so far are returned without any
            // system defaults.
            return distinctSchedules;
        }

        // Add system default schedule if missing from the database.
        Util.addDefaultScheduleIfNotFoundInMap310(defaultScheduleMap, VirtualMachineSnapshotScheduleType.HOURLY);
        // Each default type missing from the map is added by Util, so all five lookups below find
        // an entry.
        Util.addDefaultScheduleIfNotFoundInMap310(defaultScheduleMap, VirtualMachineSnapshotScheduleType.DAILY);
        Util.addDefaultScheduleIfNotFoundInMap310(defaultScheduleMap, VirtualMachineSnapshotScheduleType.WEEKLY);
        Util.addDefaultScheduleIfNotFoundInMap310(defaultScheduleMap, VirtualMachineSnapshotScheduleType.MONTHLY);
        Util.addDefaultScheduleIfNotFoundInMap310(defaultScheduleMap, VirtualMachineSnapshotScheduleType.QUARTERLY);

        // Put the system default schedules first in the list, in a fixed order
        distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotScheduleType.WEEKLY));
        // Each insert at index 0 pushes the earlier ones back, so the final order is QUARTERLY,
        // MONTHLY, HOURLY, DAILY, WEEKLY, then the non-default schedules.
        distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotScheduleType.DAILY));
        distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotScheduleType.HOURLY));
        distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotScheduleType.MONTHLY));
        distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotScheduleType.QUARTERLY));

        return distinctSchedules;
    }

    /** Updates the default system snapshot schedule specified by the given schedule type. */
    @Override
    public void updateSystemSnapshotSchedule(String dsUuid, VirtualMachineSnapshotSchedule schedule)
            throws PelvemexException, PelvemexWarningException {

        validateDatastoreUuid(dsUuid);

        // re-use system job code for this now
        SnapshotJob snapshotJob = com.pelvemex.vm.v310.Adapter.toSystemSnapshotJob(schedule);

        // The job is added, the schedules refreshed and an event published in one manager call,
        // attributed to "admin" and labelled with the lowercased type name, for example "daily".
        try {
            SnapshotManager.getInstance().addAndUpdateJobsAndRefreshAndPublishEvent(
                    Collections.singletonList(snapshotJob), "admin", schedule.getType().name().toLowerCase(), true);
        } catch (IOException e) {
            logger.debug("error creating schedule:" + Log.backtrace(e));
            throw new PelvemexException("Update snapshot schedule failed: " + e.toString());
        }

        // A job with NonSchedule skips the lag check. Otherwise a lag warning is thrown as
        // PelvemexWarningException after the update has already been applied, so callers must not
        // treat it as a failed update. A failure to compute the warning is logged and ignored.
        if (snapshotJob.getSchedule() != NonSchedule.INSTANCE) {
            // update successful; build warning message if necessary about system default schedule
            // falling behind
            String lagWarning = null;
            try {
                lagWarning = Util.getScheduleLagWarningForSystemDefaultSchedule();
            } catch (IOException e) {
                logger.error("Update system snapshot scheduled failed to determine schedule " +
                        "lag warnings for system default schedule, reason: " + Log.backtrace(e));
            }
            if (lagWarning != null) {
                throw new PelvemexWarningException(lagWarning);
            }
        }
    }

    /** Returns the Hypervisor Datastores (aka Storage Containers) on the default Datastore. */
    @Override
    public List<HypervisorDatastore> getHypervisorDatastores(String dsUuid, String hypervisorTypeStr, String vmId) throws PelvemexException {
        validateDatastoreUuid(dsUuid);

        List<HypervisorDatastore> allDataStores = new ArrayList<HypervisorDatastore>();
        HypervisorType hypervisorType = null;

        // hypervisor type (can be null)
        if (vmId != null) {
            // A vmId is translated to its instance uuid first; an id with no association is an
            // error whose message comes from Log.log, which also records it.
            String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(vmId);
            if (instanceUuid == null) {
                throw new PelvemexException(Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, vmId));
            }
            vmId = instanceUuid;
        }

        Type type = null;

        // A given type string must parse and is then mapped to a manager type. Without a string,
        // both hypervisorType and type stay null.
        if (hypervisorTypeStr != null) {
            hypervisorType = HypervisorType.fromString(hypervisorTypeStr);
            if (hypervisorType == null) {
                throw new PelvemexException("Invalid hypervisor type:" + hypervisorTypeStr);
            }
            type = getVirtualMachineManagerType(hypervisorType);
        }

        com.pelvemex.vm.VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmId);
        Collection<VirtualMachineManager> managers = HypervisorMultiplexor.getInstance().getRealManagers(type);

        // If VM is present, filter by it
        if (vm != null && type != null) {
            // A VM whose manager type differs from the requested type is dropped, so the call
            // falls back to listing every datastore of the requested managers.
            if (vm.manager().getType() != type) {
                vm = null;
            }
        }

        Set<com.pelvemex.vm.Datastore> preferredDatastores = null;
        if (vm == null) {
            // Without a VM, every datastore of every selected manager is converted.
            // populateDatastoreDto drops some of them, such as the internal share or, for VCENTER,
            // datastores of the other kind.
            for (VirtualMachineManager vmm : managers) {
                if (CollectionUtils.isNotEmpty(vmm.getAllDatastores())) {
                    for (com.pelvemex.vm.Datastore ds : vmm.getAllDatastores()) {
                        if (ds != null) {
                            HypervisorDatastore dsDto = populateDatastoreDto(vmm, ds, hypervisorType, type);
                            if (dsDto != null) {
                                allDataStores.add(dsDto);
                            }
                        }
                    }
                }
            }
        } else {
            // With a VM, its own datastores form the preferred set, and the candidate list is
            // built by filterDatastoresByVM.
            preferredDatastores = vm.getDatastores();
            allDataStores = filterDatastoresByVM(vm, managers, hypervisorType, type);
        }
        // Set is preferred only when the vm datastore id matches any hypervisor
        // datastore id.
        int preferredDatastoreSetCount = 0;
        // Preferred flags are set by id match against the VM's datastores and counted; null
        // entries and the no-VM case are skipped.
        for (HypervisorDatastore ds : allDataStores) {
            if (ds == null || preferredDatastores == null)
                continue;
            for (com.pelvemex.vm.Datastore preferredDs : preferredDatastores) {
                if (ds.getId().equals(preferredDs.getId())) {
                    ds.setIsPreferred(true);
                    preferredDatastoreSetCount++;
                    break;
                }
            }
        }

        // More than one match is only logged. With no match, which includes every call without a
        // VM, each datastore mounted at one of the four listed directories is marked preferred
        // instead, so several can be marked. The comparison is exact string equality.
        if (preferredDatastoreSetCount > 1) {
            logger.warn("More than one (" + preferredDatastoreSetCount + ") datastore has been set as preferred");
        } else if (preferredDatastoreSetCount == 0) {
            for (HypervisorDatastore ds : allDataStores) {
                for (String dir : ds.getMountDirectories()) {
                    if (dir != null) {
                        if (dir.equals("/pelvemex") || dir.equals("/pelvemex/")
                                || dir.equals("/pelvemex/.pelvemex-smb") || dir.equals("/.pelvemex-smb/")) {
                            ds.setIsPreferred(true);
                            break;
                        }
                    } else {
                        logger.debug("Mount Directory is null");
                    }
                }
            }
        }
        return allDataStores;
    }

    /**
     * Filter the datastores by VM using the input VM managers, VM and type
     * @param vm - the input VM
     * @param managers - a collection of VM managers
     * @param hypervisorType - hypervisor type
     * @param type - a possibly null type of VM manager
     * @return a list of datastores for the VM.
     */
    private List<HypervisorDatastore> filterDatastoresByVM(
            com.pelvemex.vm.VirtualMachine vm, Collection<VirtualMachineManager> managers,
            HypervisorType hypervisorType, Type type) {
        // Builds the candidate list when a VM is known: a VM that supports sync replication gets
        // only its own submount, and any other VM gets every datastore of the managers except
        // sync-replication submounts.
        List<HypervisorDatastore> datastores = new ArrayList<HypervisorDatastore>();
        if (vm != null) {
            // SyncReplication VMs return only their submount
            if (VirtualMachineUtil.isSyncReplSupported(vm)) {
                // Only the datastore whose relative mount equals the VM's submount, with the
                // trailing slash removed, is returned, and the first match ends the search. The
                // cast requires such a VM to be a VmwareVirtualMachine.
                String submount =
                        VirtualMachineUtil.getSyncReplSubmount((VmwareVirtualMachine) vm);
                Set<com.pelvemex.vm.Datastore> vmDatastores = vm.getDatastores();
                for (com.pelvemex.vm.Datastore ds : vmDatastores) {
                    if (ds != null && ds.getRelativeMountDirectory().equals(
                            VirtualMachineUtil.removeTrailingSlash(submount))) {
                        HypervisorDatastore dsDto = populateDatastoreDto(vm.manager(), ds, hypervisorType, type);
                        if (dsDto != null) {
                            datastores.add(dsDto);
                        }
                        break;
                    }
                }
                // For Non-SyncReplication, filter out the internal SyncReplication submounts
                // from the list of returned datastores.
            } else if (CollectionUtils.isNotEmpty(managers)) {
                // Submounts are recognised by their mount directory through ServiceGroupHelper; a
                // VM without managers gets an empty list.
                for (VirtualMachineManager vmm : managers) {
                    List<com.pelvemex.vm.Datastore> allDatastores = vmm.getAllDatastores();
                    for (com.pelvemex.vm.Datastore ds : allDatastores) {
                        if ((!ServiceGroupHelper.isSyncReplSubmount(ds
                                .getMountDirectory()))) {
                            HypervisorDatastore dsDto = populateDatastoreDto(vmm, ds, hypervisorType, type);
                            if (dsDto != null) {
                                datastores.add(dsDto);
                            }
                        }
                    }
                }
            }
        }
        return datastores;
    }

    /**
     * Converts one hypervisor datastore, or returns null to drop it. The internal SMB share is
     * dropped in every case. When the manager type is VCENTER, a VMWARE request keeps only NFS
     * datastores and a VMWARE_VVOL request keeps only VVOL ones. The type shown is VMWARE_VVOL for
     * VVOL datastores; otherwise it is the manager's type name mapped to the API enum, or UNKNOWN
     * when that mapping throws.
     */
    private HypervisorDatastore populateDatastoreDto(VirtualMachineManager vmm, com.pelvemex.vm.Datastore ds,
            HypervisorType hypervisorType,
            Type type) {

        HypervisorDatastore datastore = new HypervisorDatastore(ds.getId());

        // hypervisor type
        HypervisorType vmmHypervisorType = vmm.getHypervisorType();
        com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType ht = com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType.UNKNOWN;
        if (ds instanceof HyperVShare
                && ((HyperVShare) ds).getShareName() != null
                && ((HyperVShare) ds).getShareName().equalsIgnoreCase(SMB_SHARE_NAME_PELVEMEX_INTERNAL))
        {
            return null;
        }
        try {
            if (ds.getDatastoreType() == DatastoreType.VVOL) {
                ht = com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType.VMWARE_VVOL;
            } else {
                ht = com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType.fromString(vmmHypervisorType.name());
            }
        } catch (Exception e) {
            if (hypervisorType != null) {
                logger.error("Unknown hypervisor manager type:" + hypervisorType.name());
            } else {
                logger.error("Unknown hypervisor manager type");
            }
        }
        if (type != null && type == VirtualMachineManager.Type.VCENTER) {
            if (hypervisorType == HypervisorType.VMWARE
                    && ds.getDatastoreType() != DatastoreType.NFS) {
                return null;
            }
            if (hypervisorType == HypervisorType.VMWARE_VVOL
                    && ds.getDatastoreType() != DatastoreType.VVOL) {
                return null;
            }
        }
        datastore.setHypervisorType(ht);

        // display name
        datastore.setDisplayName(ds.getName());

        // ip address
        datastore.setIpAddress(ds.getIpAddress());

        // single multiple directories
        List<String> mountDirectories = new ArrayList<String>();
        // Only the single mount directory is listed, so the preference fallback in
        // getHypervisorDatastores checks one entry per datastore.
        mountDirectories.add(ds.getMountDirectory());
        datastore.setMountDirectories(mountDirectories);

        // hostname
        datastore.setHostname(vmm.managerName());

        return datastore;
    }

    /**
     * Returns the default datastore QoS information; minimum-normalized iops allocated, supported and current.
     *
     * @param dsUuid datastore uuid
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public DatastoreQoSInfo getQoSInfo(String dsUuid) throws ResourceNotFoundException {
        validateDatastoreUuid(dsUuid);

        QoSManager qosMgr = QoSManagerImpl.getInstance();
        DatastoreQoSInfo qosInfo = new DatastoreQoSInfo();
        // Allocated minimum and supported totals come straight from the QoS manager and do not
        // depend on the stats database.
        qosInfo.setTotalMinIopsAllocated(qosMgr.getVmMinAlloatedTotal());
        qosInfo.setSupportedMinNormalizedIops(qosMgr.getSystemSupportedIopsTotal());

        try {
            // Current normalized IOPS is the sum of read and write normalized ops of the latest
            // point, or 0 when there is none. A read failure is logged and leaves the field at its
            // default.
            PerfStatsNormalizedSystemDataPoint dp = new GetPerfStatsSystem().systemPerfStatsCurrent();
            long qosVal = dp != null ? dp.rpc_read_normalized_ops + dp.rpc_write_normalized_ops : 0;
            qosInfo.setCurrentNormalizedIops(qosVal);
        } catch (Exception e) {
            logger.error("Failed to fetch VMstore QoS info's current noralized IOPS, reason: " + Log.backtrace(e));
        }
        return qosInfo;
    }

    /**
     * For the default datastore (the only datastore supported today)
     *
     * @param dsUuid datastore uuid
     * @throws PelvemexException on generic failures
     */
    @Override
    public DatastoreReplicationInfo getSystemReplicationInfo(String dsUuid) throws PelvemexException {
        // The public overload has no datastore to flag, so a failed config read only shows in the
        // log.
        return getSystemReplicationInfo(dsUuid, null);
    }

    /**
     * Returns the system replication info. If ds is given, its isDataFromAppliance flag is cleared
     * when the global replication config cannot be read.
     *
     * @param dsUuid datastore uuid
     * @param ds datastore
     * @throws PelvemexException on generic failures
     */
    public DatastoreReplicationInfo getSystemReplicationInfo(String dsUuid, Datastore ds) throws PelvemexException {

        ReplManager rm = ReplManager.getInstance();
        DatastoreReplicationInfo replicationInfo = new DatastoreReplicationInfo();
        try {
            // The pause statuses are negated into allow flags, as in the shadow builder. On
            // failure the passphrase is cleared and a given datastore is marked as not coming from
            // the appliance; the outgoing paths are added either way.
            com.pelvemex.repl.v310.Adapter.populateGlobalReplConfig(replicationInfo,
                                                                    rm.getGlobalConfig(),
                                                                    !(rm.getReplPauseIncomingCloudStatus()),
                                                                    !(rm.getReplPauseOutgoingCloudStatus()));
        } catch (Exception e) {
            // attempt to get global config of repl failed
            replicationInfo.setPassphrase(null);
            if (ds != null) {
                ds.setIsDataFromAppliance(false);
            }
            Log.log(Log.Message.UI_USING_LOCAL_DATA);
            logger.error("Failed to get datastore replication info, error: " + Log.backtrace(e));
        }
        replicationInfo.setPathsOutgoing(com.pelvemex.repl.v310.Adapter.adaptReplLinks(rm.getAllReplLinks()));
        return replicationInfo;
    }

    /**
     * Get VMstore's system's default replication configuration
     */
    @Override
    public VirtualMachineReplicationConfig getDefaultReplConfig(String dsUuid) throws ResourceNotFoundException {
        validateDatastoreUuid(dsUuid);

        // The adapter fills the new DTO in place from the system default configuration.
        ReplVmConfiguration replVmConfig = ReplManager.getInstance().getSystemDefaultReplVmConfiguration();
        VirtualMachineReplicationConfig replConfig = new VirtualMachineReplicationConfig();
        VirtualMachineReplConfigAdapter.adaptReplicationConfig(replVmConfig, replConfig);
        return replConfig;
    }

    /**
     * Update the VMstore's system default replication configuration.
     */
    @Override
    public void updateReplConfig(String dsUuid, VirtualMachineReplicationConfig replConfig) throws PelvemexException {
        validateDatastoreUuid(dsUuid);

        try {
            // A disabled config may omit the path, but an enabled one needs a path with a
            // non-empty id. For example isDisabled=false with a null path is refused, while
            // isDisabled=true with a null path stores a null path id.
            if (replConfig == null) {
                throw new PelvemexException(
                        "Problem updating system replication configuration.  Update properties and values have not been specified.");
            }
            if (!replConfig.getIsDisabled() &&
                    (replConfig.getPath() == null || StringUtils.isEmpty(replConfig.getPath().getId()))) {
                throw new PelvemexException(
                        "Problem updating system replication configuration.  Replication link information has not been specified.");
            }

            String pathId = (replConfig.getPath() == null) ? null : replConfig.getPath().getId();
            ReplVmConfiguration changedConfig = ReplManager.getInstance().setSystemDefaultConfiguration(
                    replConfig.getIsDisabled(),
                    pathId,
                    replConfig.getAlertThresholdMinutes());
            if (changedConfig == null) {
                // config unchanged
                return;
            }
            // The file system check only gates the asynchronous apply that follows, and it is not
            // reached when nothing changed.
            if (!ReplManager.getInstance().isFileSystemRunning()) {
                throw new PelvemexException("File System is not running. Modification operation is not allowed.");
            }

            ReplManager.getInstance().applySystemDefaultConfigurationAsync(true);
        } catch (Exception te) {
            throw new PelvemexException(te.getMessage());
        }
    }

    @Override
    public String createStatsDownloadableUrl(String dsUuid, DatastoreStatDownloadableReportFilter filter)
            throws PelvemexException {
        // Refused unconditionally on this appliance type, whatever the uuid or filter.
        throw new com.pelvemex.api.rest.v310.dto.UnsupportedOperationException("This method is not implemented for VMstore.");
    }

    /**
     * Returns the default system snapshot schedule.
     *
     * @param dsUuid datastore uuid
     * @throws ResourceNotFoundException if datastore not found
     */
    @VisibleForTesting
    protected List<VirtualMachineSnapshotSchedule> getDefaultSnapshotSchedule(String dsUuid)
            throws ResourceNotFoundException {
        validateDatastoreUuid(dsUuid);
        // Reads only the system default jobs, then lets the REST Util add any default schedule
        // types that are missing.
        List<SnapshotJob> snapshotJobs = getSnapshotManager().getAllDefaultSnapshotJobs();

        List<VirtualMachineSnapshotSchedule> defaultSchedules = com.pelvemex.vm.v310.Adapter
                .toSnapshotSchedules(snapshotJobs);

        return com.pelvemex.api.rest.util.Util.addMissingDefaultSchedules(defaultSchedules);
    }

    // called from within the class
    private boolean isFileSystemRunning() {
        // Used by DatastoreVmsImpl before it changes the VAAI setting.
        return Util.isRealstoreAcceptingFiles();
    }

    /**
     * String-form uuid check used by most endpoints. Anything Uuid.isDefault rejects becomes
     * ResourceNotFoundException naming the Datastore type and the given string, which may be null.
     */
    private void validateDatastoreUuid(String dsUuid) throws ResourceNotFoundException {
        // only one ds - default - is supported
        if (!Uuid.isDefault(dsUuid)) {
            throw new ResourceNotFoundException(Datastore.class.getSimpleName(), dsUuid);
        }
    }

    /**
     * helper method
     */
    protected void validateDefaultUuid(Uuid dsUuid) throws ResourceNotFoundException {
        // Uuid-form counterpart of the check; a null uuid is reported as the text "null", since
        // there is no string to show.
        if (dsUuid == null || !Uuid.isDefault(dsUuid)) {
            throw new ResourceNotFoundException(Datastore.class.getSimpleName(), dsUuid == null ? "null" : dsUuid.getUuid());
        }
    }

    /**
     * Returns the default datastore SMB settings.
     *
     * @param dsUuid datastore uuid
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public DatastoreSmbSettings getSMBSettings(String dsUuid) throws PelvemexException {
        validateDatastoreUuid(dsUuid);
        SmbSetting setting = RbacManagerImpl.getInstance().getSmbConfig();

        // Only propagate a subset of fields to the DTO
        DatastoreSmbSettings settings = new DatastoreSmbSettings();

        // Propagate the DNS domain
        RbacExternalConfig modelConfig = RbacManagerImpl.getInstance().getConfig();
        // The DNS domain is filled only when RBAC is configured for ADS and has a domain;
        // otherwise the field stays unset.
        if (modelConfig != null && modelConfig.getType() == AuthConfigType.ADS
                && modelConfig.getDnsDomain() != null) {
            settings.setDnsAuthenticationDomain(modelConfig.getDnsDomain());
        }

        settings.setSmbDataPathHostname(setting.getSmbHostName());
        settings.setEncryptData(setting.isEncryptData());
        settings.setRejectUnencryptedAccess(setting.isRejectUnencryptedAccess());
        settings.setDatastoreSid(setting.getVmstoreSid());
        return settings;
    }

    /**
     * Sets the default datastore SMB settings.
     *
     * @param dsUuid       datastore uuid
     * @param smbSettings smb settings
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public void setSMBSettings(String dsUuid, DatastoreSmbSettings smbSettings) throws PelvemexException {
        validateDatastoreUuid(dsUuid);
        // A null settings object is a no-op, after the uuid check.
        if (smbSettings == null) {
            return;
        }

        SmbSetting config = RbacManagerImpl.getInstance().getSmbConfig();
        if (config == null) {
            throw new PelvemexException("Failed to set SMB settings: Failed to retrieve previous settings.");
        }

        // A non-blank SMB host name requires an AD realm in RBAC. A blank host name passes this
        // check and is stored as given, which can clear the host name.
        if (StringUtils.isNotBlank(smbSettings.getSmbDataPathHostname()) && StringUtils.isBlank(RbacManagerImpl.getInstance().getAdsRealmNameFromRbac())) {
            throw new PelvemexException("Cannot update SMB hostname settings without joining an active directory domain");
        }

        // update SmbSetting with values sent in from smbSettings object
        config.setSmbHostName(smbSettings.getSmbDataPathHostname());
        // All three fields are overwritten on the fetched config, so a request must carry every
        // value it wants to keep; the config's other fields are preserved.
        config.setEncryptData(smbSettings.isEncryptData());
        config.setRejectUnencryptedAccess(smbSettings.isRejectUnencryptedAccess());

        try {
            // Throwable is caught, so errors as well as exceptions surface as PelvemexException
            // with their message.
            RbacManagerImpl.getInstance().saveSmbConfig(config);
        } catch (Throwable e) {
            logger.error(Log.backtrace(e));
            throw new PelvemexException(e.getMessage());
        }
    }

    /** Populate the filesystem name on the file share. */
    private void populateFileSystemName(String dsUuid, FileShare out) throws PelvemexException {
        // Falls back to the share's path when no file system name is set; dsUuid is not read.
        if (out != null && StringUtils.isBlank(out.getFileSystemName())) {
            out.setFileSystemName(out.getPath());
        }
    }

    /**
     * Returns file shares.
     *
     * @param dsUuid datastore uuid
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public List<FileShare> getFileShares(String dsUuid) throws PelvemexException {
        validateDatastoreUuid(dsUuid);

        List<FileShare> ret = new ArrayList<>();
        try {
            FileShareList fslist = FileShareServiceFactory.getFileShareService().fileShareEnumerate();

            // A null share array from the service counts as a failure. The catch below wraps it
            // again, so the message carries the prefix twice.
            if (fslist.fileShares == null) {
                throw new PelvemexException("Failed to retrieve fileshares");
            }

            for (FileShareAttr share : fslist.fileShares) {
                // Hidden shares convert to null and are skipped; each visible share has its
                // consumed size measured.
                FileShare out = convertFileShareAttrToFileShare(share, true);
                if (out != null) {
                    populateFileSystemName(dsUuid, out);
                    ret.add(out);
                }
            }
        } catch (Exception e) {
            throw new PelvemexException("Failed to retrieve fileshares: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Returns a file share.
     *
     * @param dsUuid       datastore uuid
     * @param fileShareName fileShare name
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public FileShare getFileShare(String dsUuid, String fileShareName) throws PelvemexException {
        validateDatastoreUuid(dsUuid);

        FileShareAttr share = null;
        try {
            // The lookup reports a missing share through its error code rather than an exception:
            // ERROR_INVALID_SHARE means not found, and any other code except NO_ERROR is a
            // failure.
            share = FileShareServiceFactory.getFileShareService().fileShareLookup(fileShareName, new String());
        } catch (Exception e) {
            throw new PelvemexException("Failed to retrieve fileshares: " + e.getMessage());
        }
        assert share != null : "FileShare object should not be null";

        if (share.getErrorCode() == FileShareErrorCode.ERROR_INVALID_SHARE) {
            throw new ResourceNotFoundException(FileShare.class.getSimpleName(), fileShareName);
        }

        if (share.getErrorCode() != FileShareErrorCode.NO_ERROR) {
            throw new PelvemexException("Failed to retrieve fileshares: " + share.getErrorCode());
        }

        // A hidden share is also reported as not found, so internal and IPC shares cannot be
        // fetched by name.
        FileShare out = convertFileShareAttrToFileShare(share, true);
        if (out == null) {
            throw new ResourceNotFoundException(FileShare.class.getSimpleName(), fileShareName);
        }

        populateFileSystemName(dsUuid, out);
        return out;
    }

    /**
     * Creates a file share.
     *
     * @param dsUuid datastore uuid
     * @param fs     file share
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public FileShare createFileShare(String dsUuid, FileShare fs) throws PelvemexException {
        validateDatastoreUuid(dsUuid);

        // Convert to model Fileshare
        FileShareAttr modelShare = convertToFileShareAttr(fs);

        if (modelShare == null) {
            throw new IllegalArgumentException("Invalid parameters: Failed to parse input");
        }

        if (modelShare.fileShareName == null) {
            throw new IllegalArgumentException("Invalid parameters: Failed to retrieve file share name");
        }

        // Negative quotas are refused. Zero means no explicit size and is replaced by the
        // pelvemex.fileshare.default.size.bytes constant, which falls back to Long.MAX_VALUE.
        if (modelShare.getQuotaBytes() < 0) {
            throw new IllegalArgumentException("Invalid parameters: Quota cannot be less than zero");
        }

        // Quota of zero indicates an implicit max size
        if (modelShare.getQuotaBytes() == 0) {
            logger.warn("Setting the size of SCVMM fileshare : " + modelShare.fileShareName + " to " + 8589934591L + " GB because the size specified by the user is 0");
            modelShare.setQuotaBytes(Constants.getAsLong("pelvemex.fileshare.default.size.bytes", Long.MAX_VALUE));
        }

        // Fill in the file path
        Path smbBase = Paths.get("/pelvemex/.pelvemex-smb/").normalize();
        // The name is resolved under the SMB base and normalized to keep it inside. "docs" gives
        // /pelvemex/.pelvemex-smb/docs and passes. "../etc" normalizes to /pelvemex/etc, outside
        // the base, and is refused. "." normalizes to the base itself and is refused as well.
        Path sharePath = smbBase.resolve(modelShare.fileShareName).normalize();
        if (!sharePath.startsWith(smbBase) || sharePath.equals(smbBase)) {
            throw new IllegalArgumentException("Invalid parameters: Invalid file share name: " + modelShare.fileShareName);
        }
        // The stored path uses the name as given, not the normalized form, and is then turned into
        // the relative form the file-operations service expects.
        modelShare.filePathName = "/pelvemex/.pelvemex-smb/" + modelShare.fileShareName;
        String path = convertFileSharePathToFileOperationsPath(modelShare.filePathName);
        if (path == null) {
            throw new IllegalArgumentException("Invalid parameters: Invalid file share path: " + modelShare.filePathName);
        }

        // The service is asked to create the share's directory together with the share.
        modelShare.setCreateDirectory(true);
        try {
            // Crashpoints before and after the service call let creation be interrupted on either
            // side of it.
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.DatastoreBrokerImpl.CreateFileShare.Before");
            FileShareAttr resShare = FileShareServiceFactory.getFileShareService().fileShareCreate(modelShare);
            CrashpointManagerImpl.getInstance()
                    .debugPoint("com.pelvemex.broker.impl.v310.DatastoreBrokerImpl.CreateFileShare.After");
            // A null reply returns null to the caller, and an error code other than NO_ERROR
            // becomes an exception. On success an SMIS create event is published with the thrift
            // share, and the DTO is built without measuring its size.
            if (resShare == null) {
                return null;
            } else if (resShare.getErrorCode() == FileShareErrorCode.NO_ERROR) {
                Event event = new Event(EventType.SMIS_FILESHARE_CREATE, resShare);
                EventService.getInstance().publish(event);
                return convertFileShareAttrToFileShare(resShare, false);
            } else {
                throw new PelvemexException(resShare.getErrorCode().toString());
            }
        }
        catch (Exception e) {
            // Every failure, including the error-code case above, is logged through the daily
            // throttled message and wrapped with the cause chained.
            logger.debug("Failed to create file share: " + Log.backtrace(e));
            LogThrottler.logDaily(Log.Message.HYPERV_FILESHARE_FAIL_CREATE, e.getMessage());
            throw new PelvemexException(e);
        }
    }

    /**
     * Updates a file share.
     *
     * @param dsUuid       datastore uuid
     * @param fsName          file share name
     * @param fs           file share
     * @param propertiesToBeUpdated propertiesToBeUpdated properties to be updated
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public void updateFileShare(String dsUuid, String fsName, FileShare fs, Set<String> propertiesToBeUpdated)
            throws PelvemexException {
        validateDatastoreUuid(dsUuid);

        // Does nothing unless the share DTO and a non-empty property set are given.
        if (fs != null && propertiesToBeUpdated != null && !propertiesToBeUpdated.isEmpty()) {
            FileShareAttr oldShare = null;
            try {
                // A lookup exception or a null reply is reported as invalid parameters; error
                // codes are handled as in getFileShare.
                oldShare = FileShareServiceFactory.getFileShareService().fileShareLookup(fsName, new String());
            } catch (Exception ex) {
                throw new IllegalArgumentException("Invalid parameters: Failed to retrieve incumbent file share");
            }

            if (oldShare == null) {
                throw new IllegalArgumentException("Invalid parameters: Failed to retrieve incumbent file share");
            }

            if (oldShare.getErrorCode() == FileShareErrorCode.ERROR_INVALID_SHARE) {
                throw new ResourceNotFoundException(FileShare.class.getSimpleName(), fsName);
            }

            if (oldShare.getErrorCode() != FileShareErrorCode.NO_ERROR) {
                throw new PelvemexException("Failed to retrieve fileshares: " + oldShare.getErrorCode());
            }

            // Copy out the old share to have a starting point.
            FileShareAttr share = new FileShareAttr(oldShare);

            // The edited copy starts from the current share. Security information is set to 0
            // here, while the ACE paths set 4.
            share.getShareSecDesc().setSecurityInformation(0);
            for (String property : propertiesToBeUpdated) {
                // Path and name cannot be changed. quotaBytes, comment, fileSystemName and
                // encryptData are copied from the request, and any other property name is ignored
                // without error; for example {"comment", "foo"} updates only the comment. A zero
                // quota is kept as it is here, unlike in createFileShare.
                if (!property.equals("path") && !property.equals("name")) {
                    if (property.equals("quotaBytes")) {
                        if (fs.getQuotaBytes() < 0) {
                            throw new IllegalArgumentException("Invalid parameters: '" + property + "' cannot be less than zero");
                        }
                        share.setQuotaBytes(fs.getQuotaBytes());
                    } else if (property.equals("comment")) {
                        share.setComment(fs.getComment());
                    } else if (property.equals("fileSystemName")) {
                        share.setFileSystemName(fs.getFileSystemName());
                    } else if (property.equals("encryptData")) {
                        share.setEncryptData(fs.isEncryptData());
                    }
                }
                else {
                    throw new IllegalArgumentException("Invalid parameters: Cannot change '" + property + "'");
                }
            }

            try {
                // The service takes both the old and the new attributes. An ERROR_INVALID_SHARE
                // reply is only reported as retryable in the message, whereas the ACE paths retry
                // it themselves.
                oldShare = FileShareServiceFactory.getFileShareService().fileShareUpdate(oldShare, share);
            } catch (Exception e) {
                logger.debug("Failed to update file share: " + Log.backtrace(e));
                throw new PelvemexException(e);
            }

            if (oldShare.getErrorCode() == FileShareErrorCode.NO_ERROR) {
                return;
            }
            else if (oldShare.getErrorCode() == FileShareErrorCode.ERROR_INVALID_SHARE) {
                throw new PelvemexException(oldShare.getErrorCode().toString() + ". Please retry later.");
            } else {
                throw new PelvemexException(oldShare.getErrorCode().toString());
            }
        }
    }

    /**
     * Deletes a file share.
     *
     * @param dsUuid       datastore uuid
     * @param fsName          file share name
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public void deleteFileShare(String dsUuid, String fsName) throws PelvemexException {
        validateDatastoreUuid(dsUuid);

        // getFileShare throws ResourceNotFoundException for a missing or hidden share, so hidden
        // shares cannot be deleted here.
        FileShare share = getFileShare(dsUuid, fsName);
        if (share == null) {
            throw new IllegalArgumentException("Invalid parameters: share does not exist");
        }

        // The hyperv share is protected from deletion; the name is compared ignoring case.
        if (fsName.equalsIgnoreCase("hyperv")) {
            throw new IllegalArgumentException("Invalid parameters: cannot delete share 'hyperv'");
        }

        FileShareAttr modelShare = convertToFileShareAttr(share);
        try {
            // The path is looked up again from the service because the DTO's path can be the UNC
            // form built for display, which the delete and rmdir need in the internal form.
            modelShare.setFilePathName(FileShareServiceFactory.getFileShareService().fileShareLookup(fsName, new String()).getFilePathName());
            FileShareAttr delShare = FileShareServiceFactory.getFileShareService().fileShareDelete(modelShare);
            // The event is published and the directory removed only after a successful delete. A
            // failed rmdir is logged and does not fail the call, since the share itself is already
            // gone.
            if (delShare.getErrorCode() == FileShareErrorCode.NO_ERROR) {
                Event event = new Event(EventType.SMIS_FILESHARE_DELETE, modelShare);
                EventService.getInstance().publish(event);

                // Delete the underlying directory
                String path = convertFileSharePathToFileOperationsPath(modelShare.filePathName);
                if (path != null) {
                    FileOperationsResult result = ServiceFactory.getFileOperationsService().rmdir(path);
                    if (result.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                        logger.error("deleteFileShare failed to delete underlying folder: " + path + " with error: " + result.getErrorCode());
                    }
                }
            } else {
                throw new PelvemexException(delShare.getErrorCode().toString());
            }
        } catch (Exception e) {
            logger.debug("Failed to delete file share: " + Log.backtrace(e));
            LogThrottler.logDaily(Log.Message.HYPERV_FILESHARE_FAIL_DELETE, e.getMessage());
            throw new PelvemexException(e);
        }
    }

    /**
     * Resets the access control on the file share.
     *
     * @param dsUuid       datastore uuid
     * @param fsName          file share name
     * @param preserveExistingAces preserve existing ACEs
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public void resetFileAcls(String dsUuid, String fsName, boolean preserveExistingAces) throws PelvemexException,
            ValidationException {
        validateDatastoreUuid(dsUuid);

        // Check if the file share exists first.
        FileShare share = getFileShare(dsUuid, fsName);
        if (share == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES, "Invalid parameters: " + share + " share does not exist");
        }

        // The hyperv share is refused before the service is called, compared ignoring case.
        if (fsName.equalsIgnoreCase("hyperv")) {
            throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES, "Invalid parameters: cannot reset file permissions on share 'hyperv'");
        }

        // preserveExistingAces is passed through to the service. A code other than NO_ERROR, and
        // any Throwable, are wrapped as PelvemexException.
        try {
            FileShareErrorCode resetShareErrorCode = FileShareServiceFactory.getFileShareService().fileShareResetFileAcls(fsName, preserveExistingAces);
            if (resetShareErrorCode != FileShareErrorCode.NO_ERROR) {
                throw new PelvemexException(resetShareErrorCode.toString());
            }
        } catch (Throwable t) {
            logger.debug("Failed to reset file permissions for share: " + share + " " + Log.backtrace(t));
            throw new PelvemexException(t);
        }
    }

    /**
     * Returns the access control information of a file share.
     *
     * @param dsUuid       datastore uuid
     * @param fileShareName file share name
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public Acl getFileShareAcl(String dsUuid, String fileShareName) throws PelvemexException {
        // Enumerates all shares and matches the name ignoring case. An unknown name returns null
        // rather than ResourceNotFoundException.
        validateDatastoreUuid(dsUuid);

        // Get the share list.
        try {
            FileShareList fslist = FileShareServiceFactory.getFileShareService().fileShareEnumerate();
            if (fslist.fileShares != null) {
                for (FileShareAttr share : fslist.fileShares) {
                    if (share.getFileShareName().toLowerCase().equals(fileShareName.toLowerCase())) {
                        return convertFileShareAttrToAcl(share);
                    }
                }
            }
        } catch (Exception e) {
            throw new PelvemexException("Failed to retrieve fileshare access control list: " + e.getMessage());
        }
        return null;
    }

    /**
     * Retrieve an access control entry.
     *
     * @param dsUuid       datastore uuid
     * @param fileShareName file share name
     * @param aceId         access control information identifier
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public Ace getFileShareAce(String dsUuid, String fileShareName, String aceId) throws PelvemexException {
        validateDatastoreUuid(dsUuid);

        // A null share name or id counts as not found.
        if (fileShareName == null || aceId == null) {
            throw new ResourceNotFoundException(Ace.class.getSimpleName(), aceId);
        }

        // Matches the share by name ignoring case, then the entry by the aceId of the converted
        // Ace. The first equal id wins; no match in any share gives ResourceNotFoundException.
        try {
            FileShareList fslist = FileShareServiceFactory.getFileShareService().fileShareEnumerate();
            if (fslist.fileShares != null) {
                for (FileShareAttr share : fslist.fileShares) {
                    if (share.getFileShareName().toLowerCase().equals(fileShareName.toLowerCase())) {
                        Acl acl = convertFileShareAttrToAcl(share);
                        List<Ace> dacl = acl.getShareDacl();
                        if (dacl != null) {
                            for (Ace ace : dacl) {
                                String id = ace.getAceId();
                                if (id != null && id.equals(aceId)) {
                                    return ace;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new PelvemexException("Failed to retrieve fileshare access control list: " + e.getMessage());
        }
        throw new ResourceNotFoundException(Ace.class.getSimpleName(), aceId);
    }

    /**
     * Adds an access control entry.
     *
     * @param dsUuid       datastore uuid
     * @param fileShareName file share name
     * @param ace           access control information
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public Ace createFileShareAce(String dsUuid, String fileShareName, Ace ace) throws PelvemexException {
        // The static lock serializes every ACE create and delete in this class across instances,
        // so two local calls cannot race on the same DACL. Changes made elsewhere are handled by
        // the retry loop below.
        synchronized(lockChangeFileShareAce) {

            validateDatastoreUuid(dsUuid);

            try {

                // resolve the SID from the user name when the entity is known

                if (ace == null || fileShareName == null) {
                    // A null ace or share name is reported as the share not being found.
                    throw new ResourceNotFoundException(FileShare.class.getSimpleName(), fileShareName);
                }
                // A user name known to RBAC replaces any SID in the request, and
                // convertToFileShareACE then finds the SID already set.
                AuthEntity entity =
                        RbacManagerImpl.getInstance().getEntityByName(ace.getUser());
                if (entity != null) {
                    ace.setSid(entity.getId());
                }

                // if an ace with this id already exists, return it so that
                // repeated requests are idempotent.
                try {
                    // For a new entry the ResourceNotFoundException is expected and swallowed; an
                    // unknown share also lands there and is caught by the lookup below.
                    Ace preexistingAce = getFileShareAce(dsUuid, fileShareName, ace.getAceId());
                    if (preexistingAce != null) {
                        logger.info("Found pre-existing access control entry, returning.");
                        return preexistingAce;
                    }
                }
                catch (ResourceNotFoundException e) {
                    // not found - go ahead.
                }

                // Convert to model Ace
                FileShareACE modelAce = convertToFileShareACE(ace);

                if (modelAce == null) {
                    throw new IllegalArgumentException("Invalid parameters");
                }

                // TOCTTOU:
                // the share may be modified concurrently, making oldShare stale;
                // the update is retried in that case.
                int retries = 0;
                int maxRetries = 3;

                // Error codes are handled as in getFileShare, before any attempt is made.
                FileShareAttr oldShare = FileShareServiceFactory.getFileShareService().fileShareLookup(fileShareName, new String());
                if (oldShare.getErrorCode() == FileShareErrorCode.ERROR_INVALID_SHARE) {
                    throw new ResourceNotFoundException(FileShare.class.getSimpleName(), fileShareName);
                }

                if (oldShare.getErrorCode() != FileShareErrorCode.NO_ERROR) {
                    throw new PelvemexException("Failed to retrieve fileshares: " + oldShare.getErrorCode());
                }

                // Up to three attempts are made when the update reports ERROR_INVALID_SHARE,
                // sleeping 1 s, then 2 s, then 3 s (6 s in all) while the lock is held. Each retry
                // starts from the share returned by the failed update.
                while (retries != maxRetries) {

                    // Copy out the old share to have a starting point.
                    FileShareAttr share = new FileShareAttr(oldShare);

                    if (share.getShareSecDesc() == null || share.getShareSecDesc().getShareDacl() == null) {
                        // thrift layer allows getting a missing field and hence, we need this check always.
                        throw new PelvemexException(oldShare.getErrorCode().toString());
                    }

                    // The new entry is appended to the end of the copied DACL, and security
                    // information 4 is sent with it.
                    List<FileShareACE> list = share.getShareSecDesc().getShareDacl();
                    list.add(modelAce);
                    share.getShareSecDesc().setShareDacl(list);

                    share.getShareSecDesc().setSecurityInformation(4);

                    oldShare = FileShareServiceFactory.getFileShareService().fileShareUpdate(oldShare, share);

                    if (oldShare.getErrorCode() != FileShareErrorCode.NO_ERROR) {
                        if (oldShare.getErrorCode() == FileShareErrorCode.ERROR_INVALID_SHARE) {
                            // do a retry.
                            ++retries;
                            logger.debug("File share access control entry creation failed due to race condition, retry #: " + retries);

                            // linear back off before retrying
                            Thread.sleep(1000 * retries);
                            continue;
                        } else if (oldShare.getErrorCode() != FileShareErrorCode.NO_ERROR) {
                            throw new PelvemexException(oldShare.getErrorCode().toString());
                        }
                    }

                    // publish only the added ACE in the event
                    list = share.getShareSecDesc().getShareDacl();
                    // The copy's list is cleared and refilled after the update, so the event
                    // carries only the new entry while the service keeps the full DACL.
                    list.clear();
                    list.add(modelAce);
                    share.getShareSecDesc().setShareDacl(list);

                    Event event = new Event(EventType.SMIS_FILESHARE_ACE_CREATE, share);
                    EventService.getInstance().publish(event);

                    // ACE creation is successful.
                    return getFileShareAce(dsUuid, fileShareName, ace.getAceId());

                }

                // retries exhausted
                throw new PelvemexException(oldShare.getErrorCode().toString());

            } catch (ResourceNotFoundException e) {
                // ResourceNotFoundException passes through unwrapped, so callers can report not
                // found; everything else is logged through the daily throttled message and
                // wrapped.
                throw e;
            } catch (Exception e) {
                logger.debug("Failed to create file share acl: " + Log.backtrace(e));
                LogThrottler.logDaily(Log.Message.HYPERV_FILESHARE_FAIL_ACE_CREATE, e.getMessage());
                throw new PelvemexException(e);
            }
        }
    }

    /**
     * Deletes a fileShare access control entry based on fileShareName and aceId.
     *
     * @param dsUuid       datastore uuid
     * @param fileShareName file share name
     * @param aceId         access control information identifier
     * @throws ResourceNotFoundException if datastore not found
     */
    @Override
    public void deleteFileShareAce(String dsUuid, String fileShareName, String aceId)
            throws PelvemexException {
        // Same lock, lookup and retry scheme as createFileShareAce.
        synchronized(lockChangeFileShareAce) {

            validateDatastoreUuid(dsUuid);

            // A null name or id is reported as the share not being found.
            if (fileShareName == null || aceId == null) {
                throw new ResourceNotFoundException(FileShare.class.getSimpleName(), fileShareName);
            }

            try {

                int retries = 0;
                int maxRetries = 3;

                FileShareAttr oldShare = FileShareServiceFactory.getFileShareService().fileShareLookup(fileShareName, new String());
                if (oldShare.getErrorCode() == FileShareErrorCode.ERROR_INVALID_SHARE) {
                    throw new ResourceNotFoundException(FileShare.class.getSimpleName(), fileShareName);
                }

                if (oldShare.getErrorCode() != FileShareErrorCode.NO_ERROR) {
                    throw new PelvemexException("Failed to retrieve fileshares: " + oldShare.getErrorCode());
                }

            while (true) {

                // Checked at the top of each pass, so three failed updates end with an exception
                // carrying the last error code.
                if (retries == maxRetries) {
                    throw new PelvemexException(oldShare.getErrorCode().toString());
                }

                // Copy out the old share to have a starting point.
                FileShareAttr share = new FileShareAttr(oldShare);
                List<FileShareACE> list = null;

                // the share does not have a DACL at all
                if (share.getShareSecDesc() == null ||
                        share.getShareSecDesc().getShareDacl() == null) {
                   throw new PelvemexException(oldShare.getErrorCode().toString());
                }

                FileShareACE aceToRemove = null;
                // Security information 4 is sent, as in createFileShareAce.
                share.getShareSecDesc().setSecurityInformation(4);
                list = share.getShareSecDesc().getShareDacl();

                if (list != null) {
                    // Every entry whose converted id equals aceId is removed, not only the first;
                    // aceToRemove keeps the last one removed, and that is what the event reports.
                    Iterator<FileShareACE> aceIter = list.iterator();
                    while (aceIter != null && aceIter.hasNext()) {
                        FileShareACE ace = aceIter.next();
                        Ace aAce = convertFileShareACEToAce(ace);
                        if (aAce != null) {
                            String currentAceId = aAce.getAceId();
                            if (currentAceId != null && currentAceId.equals(aceId)) {
                                aceToRemove = ace;
                                aceIter.remove();
                            }
                        }
                    }
                }

                // No matching entry means not found, even on a retry pass after a concurrent
                // change has already removed it.
                if (aceToRemove == null) {
                    throw new ResourceNotFoundException(Ace.class.getSimpleName(), aceId);
                }

                share.getShareSecDesc().setShareDacl(list);

                oldShare = FileShareServiceFactory.getFileShareService().fileShareUpdate(oldShare, share);

                // NO_ERROR continues to the event below. ERROR_INVALID_SHARE sleeps 1 s times the
                // retry count and tries again from the returned share.
                if (oldShare.getErrorCode() == FileShareErrorCode.NO_ERROR) {
                } else if (oldShare.getErrorCode() == FileShareErrorCode.ERROR_INVALID_SHARE) {
                    // do a retry.
                    ++retries;
                    logger.debug("File share access control entry deletion failed due to race condition, retry #: " + retries);

                    // linear back off before retrying
                    Thread.sleep(1000 * retries);
                    continue;
                } else {
                    throw new PelvemexException(oldShare.getErrorCode().toString());
                }

                list = share.getShareSecDesc().getShareDacl();
                list.clear();
                list.add(aceToRemove);
                share.getShareSecDesc().setShareDacl(list);

                Event event = new Event(EventType.SMIS_FILESHARE_ACE_DELETE, share);
                EventService.getInstance().publish(event);
                break;
            }

            } catch (ResourceNotFoundException e) {
                throw e;
            } catch (Exception e) {
                logger.debug("Failed to delete file share acl: " + Log.backtrace(e));
                LogThrottler.logDaily(Log.Message.HYPERV_FILESHARE_FAIL_ACE_DELETE, e.getMessage());
                throw new PelvemexException(e);
            }
        }
    }

    @Override
    public List<Datastore> getDatastores(PageFilterSpec params) throws PelvemexException {

        // we only support the default datastore

        List<Datastore> datastores = new ArrayList<Datastore>();
        // params are ignored; the list holds the single default datastore, assembled through
        // getDatastore.
        datastores.add(getDatastore(getDefaultDatastoreUuid()));

        return datastores;
    }

    /**
     * Adds Hypervisor Manager Config.
     *
     * @param dsUuid       datastore uuid
     * @param configList   HypervisorManagerConfig objects
     */
    @Override
    public void addHypervisorManagerConfig(String dsUuid, List<HypervisorManagerConfig> configList)
            throws PelvemexException, IllegalArgumentException {

        validateDatastoreUuid(dsUuid);

        // Validation runs on the DTOs before adaptation; the whole list is then added through
        // PelvemexSystem with system credentials.
        validateHypervisorManagerConfig(configList);

        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
        try {
            pelvemexSystem.addHypervisorManagerConfigList(DatastoreAdapter.adaptFromDtoList(configList));
        } catch (ConfigurationException e) {
            throw new PelvemexException(e);
        }
    }

    /**
     * Test Smb Config.
     *
     * @param newConfig Smb Config Object
     * @param dsUuid       datastore uuid
     */
    @Override
    public List<SmbTestResult> testSmbConfig(SmbConfig newConfig, String dsUuid) throws PelvemexException {
        validateDatastoreUuid(dsUuid);

        try {
            // Adapts the candidate SMB config to the model, runs the RBAC test on it and adapts
            // each result back; any failure is wrapped with its message.
            SmbSetting modelConfig = com.pelvemex.rbac.model.v310.Adapter.adaptToSmbConfig(newConfig);
            List<com.pelvemex.rbac.model.SmbTestResult> result = RbacManagerImpl.getInstance().testSmbConfig(modelConfig);
            return com.pelvemex.rbac.v310.Adapter.adaptToSmbTestResult(result);
        } catch (Exception e) {
            throw new PelvemexException("Error testing SMB configuration: " + e.getMessage());
        }
    }

    /**
     * Returns the List of Hypervisor Manager Config.
     *
     * @param dsUuid       datastore uuid
     * @return List<HypervisorManagerConfig>
     * @throws PelvemexException if an error occurs
     */
    @Override
    public List<HypervisorManagerConfig> getHypervisorManagerConfig(String dsUuid) throws PelvemexException {

        validateDatastoreUuid(dsUuid);
        try {
            // Reads every stored manager config from the database and adapts it; a null list is an
            // error.
            List<HypervisorManagerConfig> list = DatastoreAdapter.adaptToDtoList((List) new GetVcenterConfig().execute());
            if (list == null) {
                throw new PelvemexException("Hypervisor manager list is null");
            }
            for (HypervisorManagerConfig config : list) {
                if (config != null) {
                    // For VMWARE, RHEV, OPENSTACK and XENSERVER entries, a blank password fails
                    // the whole call. The password is returned encrypted with JceEncryption, and
                    // if encryption fails it is blanked and the entry still returned. Other types
                    // pass through unchanged.
                    switch (config.getHypervisorType()) {
                        case VMWARE:
                        case RHEV:
                        case OPENSTACK:
                        case XENSERVER:
                        if (StringUtils.isBlank(config.getPassword())) {
                            throw new PelvemexException(config.getHypervisorType() + " Hypervisor manager " + config
                                    + " has a blank password.");
                        }
                        try {
                            config.setPassword(JceEncryption.encrypt(config.getPassword()));
                        } catch (Exception e) {
                            logger.error("Exception encrypting hypervisor password: " + e.getMessage()
                                    + " Setting password to blank and continuing.");
                            config.setPassword("");
                        }

                        // Do not send the host for XenServer.
                        if (com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType.XENSERVER == config.getHypervisorType()) {
                            // XENSERVER entries are returned without their host.
                            config.setHost(null);
                        }
                        break;
                        default:
                    }
                }
            }

            return list;
        } catch (PersistenceException e) {
            throw new PelvemexException(e);
        }
    }

    /**
     * Deletes Hypervisor Manager Config.
     *
     * @param dsUuid       datastore uuid
     * @param managerConfigId       Hypervisor Manager config ID.
     */
    @Override
    public void deleteHypervisorManagerConfig(String dsUuid, String managerConfigId) throws PelvemexException {

        // Deletes by config id through PelvemexSystem; configuration errors are wrapped.
        validateDatastoreUuid(dsUuid);

        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        try {
            pelvemexSystem.deleteHypervisorManagerConfigList(managerConfigId);
        } catch (ConfigurationException e) {
            throw new PelvemexException(e);
        }
    }

    /**
     * Update Hypervisor Manager Config.
     *
     * @param dsUuid                datastore uuid
     * @param managerConfigId       managerConfigId
     * @param entity                HypervisorManagerConfig object
     * @param propertiesToBeUpdated propertiesToBeUpdated properties to be updated
     */
    @Override
    public void updateHypervisorManagerConfig(String dsUuid, String managerConfigId,
            HypervisorManagerConfig entity, List<String> propertiesToBeUpdated)
            throws PelvemexException {

        // Logging happens before the uuid check, so even a refused request is traced at debug
        // level.
        logger.debug("CONFIGURATION updateHypervisorManagerConfig: START");
        logger.debug("CONFIGURATION updateHypervisorManagerConfig: dsUuid:" + dsUuid + ", managerConfigId:"
                + managerConfigId);
        logger.debug("CONFIGURATION updateHypervisorManagerConfig: entity:" + entity);
        if (propertiesToBeUpdated != null) {
            for (String s : propertiesToBeUpdated) {
                logger.debug("CONFIGURATION updateHypervisorManagerConfig: propertyToBeUpdated:" + s);
            }
        } else {
            logger.debug("CONFIGURATION updateHypervisorManagerConfig: propertyToBeUpdated:null");
        }

        validateDatastoreUuid(dsUuid);

        // The DatastorePropertyImpl shadow is keyed by managerConfigId, and each accepted property
        // triggers one update call to PelvemexSystem.
        DatastorePropertyImpl dsImpl = new DatastorePropertyImpl(managerConfigId);
        ReflectUtils ru = ReflectUtils.getInstance();
        BrokerImplInfo implInfo = new BrokerImplInfo(dsImpl);

        ArrayList<String> nameAndValues = new ArrayList<String>();
        // A null property list leaves the config unchanged without error.
        if (propertiesToBeUpdated != null) {
            for (String aProperty : propertiesToBeUpdated) {
                if (implInfo.isSetterImplemented(aProperty)) {
                    ru.setFieldValue(dsImpl, aProperty, ru.getFieldValue((Object) entity, aProperty));
                    nameAndValues.add(aProperty + ":" + ru.getFieldValue((Object) entity, aProperty));
                    // fetch the error, if any, of the setter just invoked
                    Exception te;
                    te = dsImpl.getLastOperationException();
                    if (te != null) {
                        // A parked java.lang.UnsupportedOperationException becomes
                        // FEATURE_NOT_SUPPORTED, and any other parked error becomes a
                        // PelvemexException with its message.
                        if (te instanceof UnsupportedOperationException) {
                            throw new ValidationException(ValidationExceptionType.FEATURE_NOT_SUPPORTED, te.getMessage());
                        } else {
                            throw new PelvemexException(te.getMessage());
                        }
                    }

                }
                else {
                    // we could not serialize this property
                    logger.error("CONFIGURATION updateHypervisorManagerConfig: Update of property " + aProperty + " is not supported.");
                    throw new PelvemexException("Update of property " + aProperty + " is not supported.");
                }
            }
        }
        logger.debug("CONFIGURATION updateHypervisorManagerConfig: END");
    }

    /**
     * Write-through shadow for one hypervisor manager config. Its own config object starts empty
     * and gains one field per setter call. Every setter sends the whole accumulated config for
     * managerConfigId, so the second property's update also carries the first. Errors are parked
     * in lastOperationException for the caller.
     */
    public class DatastorePropertyImpl extends HypervisorManagerConfig {

        /**
         * Holds the values set so far; fields never set keep their defaults in every update sent.
         */
        HypervisorManagerConfig config = new HypervisorManagerConfig();;
        private Exception lastOperationException;
        private String managerConfigId;
        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        public DatastorePropertyImpl(String managerConfigId) {
            this.managerConfigId = managerConfigId;
        }

        /**
         * Unsupported-operation failures are parked as they are, so the caller can map them to
         * FEATURE_NOT_SUPPORTED; other failures are wrapped with their message.
         */
        @Override
        public void setUsername(String username) {
            config.setUsername(username);
            try {
                pelvemexSystem.updateHypervisorManagerConfigList(DatastoreAdapter.adaptFromDto(config), managerConfigId);
            } catch (UnsupportedOperationException e) {
                lastOperationException = e;
            } catch (Exception e) {
                lastOperationException = new PelvemexException(e.getMessage());
            }
        }

        @Override
        public void setPassword(String password) {
            config.setPassword(password);
            try {
                pelvemexSystem.updateHypervisorManagerConfigList(DatastoreAdapter.adaptFromDto(config), managerConfigId);
            } catch (UnsupportedOperationException e) {
                lastOperationException = e;
            } catch (Exception e) {
                lastOperationException = new PelvemexException(e.getMessage());
            }
        }

        @Override
        public void setHypervisorType(com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType hypervisorType) {
            config.setHypervisorType(hypervisorType);
            try {
                pelvemexSystem.updateHypervisorManagerConfigList(DatastoreAdapter.adaptFromDto(config), managerConfigId);
            } catch (UnsupportedOperationException e) {
                lastOperationException = e;
            } catch (Exception e) {
                lastOperationException = new PelvemexException(e.getMessage());
            }
        }

        /**
         * A blank mount point defaults to "/", and all whitespace is removed; for example " /data
         * store" becomes "/datastore". Only ConfigurationException is caught here.
         */
        @Override
        public void setMountPoint(String mountPoint) {
            if (StringUtils.isBlank(mountPoint)) {
                // default to the root mount point
                mountPoint = "/";
            }
            mountPoint = mountPoint.replaceAll("\\s+","");
            config.setMountPoint(mountPoint);
            try {
                pelvemexSystem.updateHypervisorManagerConfigList(DatastoreAdapter.adaptFromDto(config), managerConfigId);

            } catch (ConfigurationException e) {
                lastOperationException = new PelvemexException(e.getMessage());
            }

        }

        /**
         * Whitespace is stripped only from a non-blank region; a blank or null region is stored as
         * given.
         */
        @Override
        public void setRegion(String region) {
            if (StringUtils.isNotBlank(region)) {
                region = region.replaceAll("\\s+","");
            }
            config.setRegion(region);
            try {
                pelvemexSystem.updateHypervisorManagerConfigList(DatastoreAdapter.adaptFromDto(config), managerConfigId);

            } catch (ConfigurationException e) {
                lastOperationException = new PelvemexException(e.getMessage());
            }
        }
        /**
         * Returns the parked error and clears it, as in the other shadow classes.
         */
        private Exception getLastOperationException() {
            Exception t = lastOperationException;
            lastOperationException = null;
            return t;
        }

    }

    /**
     * Add hypervisor managers from AD
     *
     * @return List<HypervisorManagerConfig>
     */
    @Override
    public List<HypervisorManagerConfig> hypervisorManagersFromAD(String dsUuid) throws PelvemexException {

        // Asks PelvemexSystem for manager configs discovered from AD and adapts them; any
        // Throwable becomes a PelvemexException with its message.
        validateDatastoreUuid(dsUuid);
        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        List<VcenterConfigSo> list = null;
        try {
            list = pelvemexSystem.hypervisorManagersFromAD();
        } catch (Throwable e) {
            throw new PelvemexException(e.getMessage());
        }

        return DatastoreAdapter.adaptToDtoList(list);
    }

    /**
     * Ping a Hypervisor Manager Config to check it is pingable.
     *
     * @param dsUuid       datastore uuid
     * @param configList   HypervisorManagerConfig objects
     * @return List<HypervisorManagerConfig>
     * @throws PelvemexException if an error occurs
     */
    @Override
    public List<HypervisorManagerConfig> testHypervisorManagerConfig(String dsUuid, List<HypervisorManagerConfig> configList) throws PelvemexException {

        validateDatastoreUuid(dsUuid);
        validateHypervisorManagerConfig(configList);

        logger.debug("CONFIGURATION pingHypervisorManagerConfig: START: dsUuid:" + dsUuid + " config: " + configList);
        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        List<HypervisorManagerConfig> result = new ArrayList<HypervisorManagerConfig>();

        // Configs are pinged as a batch and results are matched by position: result i belongs to
        // configList entry i, so the adapter and the ping must keep list order and length.
        List<VcenterConfigSo> list = DatastoreAdapter.adaptFromDtoList(configList);
        if (CollectionUtils.isNotEmpty(list)) {
            List<TestVcenterServerResult> testResults = null;

            try {
                testResults = pelvemexSystem.pingVcenterServerList(list);
            } catch (com.pelvemex.util.PelvemexException e) {
                throw new PelvemexException(e);
            }

            // If the ping returns no results, the result list stays empty even though configs were
            // sent.
            if (CollectionUtils.isNotEmpty(testResults)) {
                for (int i = 0; i < configList.size(); i++) {
                    HypervisorManagerConfig config = configList.get(i);
                    // Each returned config carries its ping message and has its password cleared,
                    // so test responses do not echo credentials.
                    config.setHypervisorManagerPingStatus(testResults.get(i).getTestErrorMessage());
                    config.setPassword(null);

                    // Process meta data in config for XenServer and HyperV
                    if (com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType.XENSERVER == config.getHypervisorType()) {
                        // XENSERVER and HYPERV metadata are attached only when the ping returned
                        // them.
                        XenServerManagerConfig xenConfig = testResults.get(i).getXenConfig();
                        if (xenConfig != null) {
                            config.setXenConfig(DatastoreAdapter.adaptToXenServerManagerConfigDto(xenConfig));
                        }
                    }
                    if (com.pelvemex.api.rest.v310.dto.domain.beans.HypervisorType.HYPERV == config.getHypervisorType()) {
                        HyperVConfig hyperVConfig = testResults.get(i).getHyperVConfig();
                        if (hyperVConfig != null) {
                            config.setHyperVConfig(DatastoreAdapter.adaptToHyperVConfigDto(hyperVConfig));
                        }
                    }
                    logger.debug("CONFIGURATION pingHypervisorManagerConfig: STATUS host:" + list.get(i).host + ", result:"
                            + testResults.get(i));
                    result.add(config);
                }
            }
        }
        logger.debug("CONFIGURATION pingHypervisorManagerConfig: END");
        return result;
    }

    /**
     * Per-entry checks, in order: the type must be set and known to HypervisorType, the host may
     * not start with "<", the JSR-303 annotations must hold, and then the type-specific checks
     * run. A null list passes.
     */
    protected void validateHypervisorManagerConfig(List<HypervisorManagerConfig> configList) throws ValidationException {

        if (configList != null) {
            for (HypervisorManagerConfig config : configList) {
                if (config.getHypervisorType() != null && HypervisorType.fromString(config.getHypervisorType().name()) != null) {
                    if (config.getHost() != null && config.getHost().startsWith("<")) {
                        throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                                "HypervisorManagerConfig host cannot start with <");
                    }
                    try {
                        ValidationUtil.ensureJsr303Valid(config);
                    } catch (javax.validation.ValidationException e) {
                        throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES, e.getMessage());
                    }
                    // OPENSTACK needs host, user, mount point and region; XENSERVER follows its
                    // own rules; HYPERV needs only a host; GENERIC is refused. Every other type,
                    // including RHEV and the VMWARE ones, needs a password plus host and user.
                    switch (config.getHypervisorType()) {
                        case OPENSTACK:
                            checkHostAndUserNameNotNull(config);
                            checkMountPointAndRegion(config);
                        break;
                        case XENSERVER:
                            checkXenServerManagerConfig(config);
                        break;
                        case HYPERV:
                            checkHostNameNotNull(config);
                        break;
                        case GENERIC:
                            throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                                    "HypervisorManagerConfig hypervisorType GENERIC is not supported");
                        case RHEV:
                        case VMWARE:
                        case VMWARE_VVOL:
                        default:
                            checkConfigSanity(config);
                        break;
                    }
                }
                else {
                    throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                            "HypervisorManagerConfig hypervisorType not supported");
                }
            }
        }

    }

    /**
     * Get authenticated entity IDs by names
     *
     * @param names       List of Authenticated entity names
     * @return List<NameIdPair>
     */
    @Override
    public List<NameIdPair> getAuthEntityIdsByNames(List<String> names) throws PelvemexException {
        // Resolves each name through RBAC. Any lookup error, or a name with no entity, fails the
        // whole call, so the result is all or nothing.
        try {
            List<NameIdPair> nameIdPairs = new ArrayList<NameIdPair>();
            for (String name : names) {
                NameIdPair nameIdPair = null;

                AuthEntity authEntity =
                        RbacManagerImpl.getInstance().getEntityByName(name);
                nameIdPair = new NameIdPair(name, authEntity.id);
                nameIdPairs.add(nameIdPair);
            }
            return nameIdPairs;
        } catch (Exception e) {
            throw new PelvemexException("Error getting entity by name:" +
                    e.getMessage());
        }
    }

    /*
     * Retrieve names for authenticated entity IDs.
     * Return the ID back and log the translation failure if the entity has been deleted/not available.
     */
    @Override
    public List<NameIdPair> getAuthEntityNamesByIds(List<String> ids) throws PelvemexException
    {

        // Start of the shared time budget; an id is looked up only while the elapsed time is below
        // RBAC_GET_ENTITY_TIMEOUT_MS. With the 60 000 ms default, if the first ids take 61 s,
        // every remaining id comes back as its own name without a lookup. A failed lookup also
        // maps the id to itself, and the loop continues.
        long timeSinceGetEntityById = System.currentTimeMillis();

        List<NameIdPair> nameIdPairs = new ArrayList<NameIdPair>();
        for (String id : ids) {
            NameIdPair nameIdPair = null;

            if (System.currentTimeMillis() - RBAC_GET_ENTITY_TIMEOUT_MS < timeSinceGetEntityById) {
                try {
                    AuthEntity authEntity =
                            RbacManagerImpl.getInstance().getEntityById(id);
                    nameIdPair = new NameIdPair(authEntity.name, id);
                }
                catch (Exception ex) {
                    nameIdPair = new NameIdPair(id, id);
                    Log.logError(logger, "Failed to getEntityById for " + id +
                                ": " + ex.toString() +
                                ". Discarding translation and swallowing error.");
                }
            }
            else {
                // use the id as the name
                nameIdPair = new NameIdPair(id, id);
                Log.logError(logger, "Failed to getEntityById due to timeout reached. Discarding"
                        +" translation for " + id + " and swallowing error.");
            }
            nameIdPairs.add(nameIdPair);

        }
        return nameIdPairs;
    }

    /**
     * The host must be non-blank; a whitespace-only host is refused.
     */
    private void checkHostNameNotNull(HypervisorManagerConfig config) throws ValidationException {
        if (StringUtils.isNotBlank(config.getHost())) {
            return;
        }
        throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                "HypervisorManagerConfig hostname can't be empty or null");
    }

    /**
     * Both fields must be non-blank. On success, whitespace is stripped from both in place, so the
     * config is normalized before it is sent.
     */
    private void checkMountPointAndRegion(HypervisorManagerConfig config) throws ValidationException {
        if (config != null) {
            if (StringUtils.isNotBlank(config.getMountPoint()) && StringUtils.isNotBlank(config.getRegion())) {
                config.setRegion(config.getRegion().replaceAll("\\s+",""));
                config.setMountPoint(config.getMountPoint().replaceAll("\\s+", ""));
                return;
            }
            throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                    "OpenStack hypervisorManagerConfig mount point or region can't be empty or null");
        }
        throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                "HypervisorManagerConfig is null");

    }

    /**
     * The password is checked before host and user, so a missing password is the error reported
     * first.
     */
    private void checkConfigSanity(HypervisorManagerConfig config) throws ValidationException {
        if (config != null) {
            if (StringUtils.isNotBlank(config.getPassword())) {
                checkHostAndUserNameNotNull(config);
                return;
            }
            throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                    "HypervisorManagerConfig password can not be null");
        }
        throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                "HypervisorManagerConfig is null");

    }

    /**
     * Host and user must both be non-blank; one error covers either being missing.
     */
    private void checkHostAndUserNameNotNull(HypervisorManagerConfig config) throws ValidationException {

        if (config != null) {

            if (StringUtils.isNotBlank(config.getHost()) && StringUtils.isNotBlank(config.getUsername())) {
                return;
            }

            throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                    "HypervisorManagerConfig hostname or username can't be empty or null");
        }
        throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                "HypervisorManagerConfig is null");

    }

    /**
     * An id with exactly one of username and password is refused; an id with both or neither
     * passes. A host together with an id is refused, and a host alone needs both credentials. For
     * example {id, user} fails, {host, user, password} passes, and neither id nor host passes
     * unchecked.
     */
    public void checkXenServerManagerConfig(HypervisorManagerConfig config) throws ValidationException {

        if (config != null) {
            boolean hasId = false;
            // If hasId = true, only need username and password.
            if (StringUtils.isNotBlank(config.getHypervisorManagerId())) {
                if (StringUtils.isNotBlank(config.getUsername()) != StringUtils.isNotBlank(config.getPassword())) {
                    throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                            "Please leave username and password blank if you wish to use the saved one, otherwise please provide both username and password.");
                } else {
                    hasId = true;
                }
            }
            if (StringUtils.isNotBlank(config.getHost())) {
                if (hasId) {
                    throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                            "Please provide only hypervisorManagerId or host.");
                }
                if (StringUtils.isBlank(config.getPassword()) || StringUtils.isBlank(config.getUsername())) {
                    throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                            "HypervisorManagerConfig username or password can't be empty or null");
                }
            }
            return;
        }
        throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES,
                "HypervisorManagerConfig is null");
    }


    /**
     * Maps the hypervisor type to a manager type: VMWARE and VMWARE_VVOL both map to VCENTER, and
     * any type not listed is refused.
     */
    private Type getVirtualMachineManagerType(HypervisorType hType) throws PelvemexException {
        Type type;
        switch (hType) {
            case RHEV:
                type = Type.RHEV;
            break;
            case HYPERV:
                type = Type.HYPERV;
            break;
            case VMWARE:
            case VMWARE_VVOL:
                type = Type.VCENTER;
            break;
            case GENERIC:
                type = Type.GENERIC;
            break;
            case OPENSTACK:
                type = Type.OPENSTACK;
            break;
            case XENSERVER:
                type = Type.XENSERVER;
            break;
            default:
                throw new PelvemexException("Unknown hypervisor manager type '" + hType.getName() + "'");
        }
        return type;
    }

    /**
     * Validates the VAAI datastore replication information
     * @param config info object
     * @throws ValidationException if not valid
     */
    protected void validateVAAIDatastoreReplInfo(VAAIDatastoreReplInfo config) throws ValidationException {
        // A null config or a non-positive port fails at once. Otherwise all missing fields are
        // collected and reported together; for example no IPs and a blank passphrase give
        // "Following properties (replIps,replPassphrase) ...".
        if (config == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "VAAIDatastoreReplInfo is null.");
        }
        if (config.getReplPort() <= 0) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Invalid replication port value.");
        }

        // check other fields as well.
        List<String> missingProperties = Lists.newArrayList();
        if (CollectionUtils.isEmpty(config.getReplIps())) {
            missingProperties.add("replIps");
        }
        if (StringUtils.isBlank(config.getReplPassphrase())) {
            missingProperties.add("replPassphrase");
        }
        if (StringUtils.isBlank(config.getReplPreferredIp())) {
            missingProperties.add("replPreferredIp");
        }

        if (CollectionUtils.isNotEmpty(missingProperties)) {
            throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES, String.format("Following properties (%s) in VAAIDatastoreReplInfo are required.", StringUtils.join(missingProperties, ",")));
        }

    }

    /**
     * Set the VAAI offload replication information.
     */
    @Override
    public void setVaaiSrcDatastoreReplInfo(String uuid, VAAIDatastoreReplInfo replInfo) throws PelvemexException {
        try {
            // An exception raised at this crashpoint aborts the call. ResourceNotFoundException
            // and ValidationException pass through unchanged, and anything else is wrapped with
            // its message.
            WorkflowHelper.getCrashpointManager().exceptionPoint(VAAI_OFFLOAD_ENABLE);
        }
        catch (Exception e) {
            if (e instanceof ResourceNotFoundException) {
                throw (ResourceNotFoundException) e;
            }
            else if (e instanceof ValidationException) {
                throw (ValidationException) e;
            }
            else
            {
                throw new PelvemexException(com.pelvemex.api.rest.util.Util.getMessage(e));
            }
        }

        // The uuid is validated in its Uuid form, after the crashpoint.
        validateDefaultUuid(new Uuid(uuid));
        validateVAAIDatastoreReplInfo(replInfo);

        ReplManager replMgr = getReplManager();
        try {
            // The manager receives one VAAIOffloadReplInfo built from the validated fields; errors
            // of the v110 exception type are rewrapped as the v310 one.
            VAAIOffloadReplInfo info =
                new VAAIOffloadReplInfo(replInfo.getReplIps(),
                    replInfo.getReplPreferredIp(),
                    replInfo.getReplPassphrase(),
                    replInfo.getReplPort());
            replMgr.setVaaiOffloadReplInfo(info);
        }
        catch (com.pelvemex.api.rest.v110.dto.PelvemexException e) {
            throw new PelvemexException(e.getMessage());
        }
    }

    /**
     * Delete the VAAI offload replication information
     */
    @Override
    public void deleteVaaiSrcDatastoreReplInfo(String uuid, List<String> ipAddresses) throws PelvemexException {
        // An empty or null IP list is refused before the manager is called.
        validateDefaultUuid(new Uuid(uuid));

        if (CollectionUtils.isEmpty(ipAddresses)) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Ip address list is null.");
        }

        try {
            getReplManager().deleteVaaiOffloadReplInfo(ipAddresses);
        }
        catch (com.pelvemex.api.rest.v110.dto.PelvemexException e) {
            throw new PelvemexException(e.getMessage());
        }
    }

    /**
     * Get all repository partitions.
     */
    @Override
    public List<com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRepositoryPartition> getSnapshotRepositoryPartitions(String uuid) throws PelvemexException {
        // SnapshotAdoptionException is split by getInvalidData(): invalid input becomes a
        // ValidationException of type INVALID_DATA, and anything else a PelvemexException. The
        // other partition methods use the same mapping.
        validateDefaultUuid(new Uuid(uuid));
        try {
            List<SnapshotRepositoryPartition> modelPartitionList =
                SnapshotInventoryImpl.getInstance().getSnapshotRepositoryPartitions();
            return com.pelvemex.snapshot.v310.Adapter.adaptToDtoSnapshotPartitions(modelPartitionList);
        }
        catch (SnapshotAdoptionException e) {
            if (e.getInvalidData()) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, e.getMessage());
            }
            else {
                throw new PelvemexException(e.getMessage());
            }
        }
    }

    /**
     * Get all adopted repository partitions.
     */
    @Override
    public List<com.pelvemex.api.rest.v310.dto.domain.beans.snapshot.SnapshotRepositoryPartition> getAdoptedSnapshotRepositoryPartitions(String uuid) throws PelvemexException {
        validateDefaultUuid(new Uuid(uuid));
        try {
            List<SnapshotRepositoryPartition> modelPartitionList =
                SnapshotInventoryImpl.getInstance().getAdoptedSnapshotPartitions();
            return com.pelvemex.snapshot.v310.Adapter.adaptToDtoSnapshotPartitions(modelPartitionList);
        }
        catch (SnapshotAdoptionException e) {
            if (e.getInvalidData()) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, e.getMessage());
            }
            else {
                throw new PelvemexException(e.getMessage());
            }
        }
    }

    /**
     * Delete an adopted repository partition.
     */
    @Override
    public void deleteAdoptedSnapshotRepositoryPartitionInfo(String uuid, String uploaderFilesystemId, String repositoryId)
            throws PelvemexException {
        validateDefaultUuid(new Uuid(uuid));

        try {
            SnapshotInventoryImpl.getInstance().deleteAdoptedSnapshotPartition(uploaderFilesystemId, repositoryId);
        }
        catch (SnapshotAdoptionException e) {
            if (e.getInvalidData()) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, e.getMessage());
            }
            else {
                throw new PelvemexException(e.getMessage());
            }
        }
    }

    /**
     * Checks, in order, the spec, the repository id and the uploader file system id, and reports
     * the first that is missing.
     */
    private void validateSnapshotAdoptionSpec(SnapshotAdoptionSpec spec) throws ValidationException {
        if (spec == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Missing SnapshotAdoptionSpec");
        }
        if (StringUtils.isBlank(spec.getRepositoryId())) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Missing repository ID");
        }
        if (StringUtils.isBlank(spec.getUploaderFilesystemId())) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Missing uploaderFilesystemId");
        }
    }

    /**
     * Adopt a snapshot repository partition.
     *
     * @return the adoption task
     */
    @Override
    public Task adoptSnapshotRepositoryPartition(String uuid, SnapshotAdoptionSpec spec) throws PelvemexException {
        // The Task is created first and returned even when no workflow is started, in which case
        // it is left as constructed.
        Task task = new Task();
        validateDefaultUuid(new Uuid(uuid));
        validateSnapshotAdoptionSpec(spec);
        try {
            Workflow wf = getSnapshotInventory().adoptSnapshotPartition(spec.getUploaderFilesystemId(),
                spec.getRepositoryId());
            if (wf != null) {
                // The workflow's progress is adapted into the task as a snapshot-targeted cloud
                // repository adoption.
                com.pelvemex.job.v310.Adapter.adaptJobProgressToTask(
                    task,
                    wf.getProgress(),
                    JobService.getInstance(),
                    EntityTargetType.SNAPSHOT,
                    Task.TaskType.CLOUD_REPO_ADOPTION);
            }
        }
        catch (SnapshotAdoptionException e) {
            if (e.getInvalidData()) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, e.getMessage());
            }
            else {
                throw new PelvemexException(e.getMessage());
            }
        }
        return task;
    }

    /**
     * Pause all cloud replication outgoing/incoming  and DO NOT alter the state of other types of replication 
     */
    @Override
    public void pauseCloudReplication() throws PelvemexException {
        try {
            // Only cloud replication is paused; the audit entry is written after a successful
            // pause.
            getReplManager().pauseAllReplicationCloudOnly();
        }
        catch (com.pelvemex.util.PelvemexException e) {
            throw new PelvemexException(e);
        }
        Log.log(Log.Message.PAUSE_CLOUD_REPLICATION);
    }


    /**
     * Pause all sync and async replications. DO NOT alter the state of cloud replication
     */
    @Override
    public void pauseAyncSyncReplication() throws PelvemexException {
        try {
            // Only async and sync replication are paused; the audit entry is written after a
            // successful pause.
            getReplManager().pauseAllReplicationAysncOnly();
        }
        catch (com.pelvemex.util.PelvemexException e) {
            throw new PelvemexException(e);
        }
        Log.log(Log.Message.PAUSE_ASYNC_REPLICATION);
    }

    /**
     * Turns a cloud path request into a ReplLink model. Missing label, source IP or destination
     * are reported together. Then any async field that is set (destination IP, passphrase,
     * non-zero port) is refused; for example destinationPort 9000 fails with "not empty:
     * destinationPort". The link gets a disabled throttle with the manager's default window and
     * zero rates.
     */
    public ReplLink validateCloudReplicationPath(DatastoreReplicationPath path) throws ReplicationException {
        ReplManager replManager = getReplManager();
        String label = path.getDisplayName();
        String sourceIp = path.getSourceIp();
        CloudReplDestination cloudReplDestination = path.getCloudReplDestination();

        List<String> nullParams = new ArrayList<String>();
        if (StringUtils.isBlank(label)) {
            nullParams.add("label");
        }
        if (StringUtils.isBlank(sourceIp)) {
            nullParams.add("sourceIp");
        }
        if (cloudReplDestination == null) {
            nullParams.add("cloudReplDestination");
        }

        if (!nullParams.isEmpty()) {
            throw new ReplicationException("Failed to create cloud replication link.  The following parameters are null: " +
                    StringUtils.join(nullParams, ", "));
        }

        // Fail if any non-default parameters are set for async properties.
        String destinationIp = path.getDestinationIp();
        String destinationAuthKey = path.getDestinationPassphrase();
        int destinationPort = path.getDestinationPort();
        List<String> notEmptyParams = new ArrayList<String>();
        if (StringUtils.isNotBlank(destinationIp)) {
            notEmptyParams.add("destinationIp");
        }
        if (StringUtils.isNotBlank(destinationAuthKey)) {
            notEmptyParams.add("destinationAuthKey");
        }
        if (destinationPort != 0) {
            notEmptyParams.add("destinationPort");
        }
        if (!notEmptyParams.isEmpty()) {
            throw new ReplicationException("Failed to create cloud replication link.  " +
                    "The following parameters are not empty: " +
                    StringUtils.join(notEmptyParams, ", "));
        }

        CloudReplLinkDestination cloudReplLinkDestination =  null;
        // A destination the manager cannot validate (null info) is refused with the same wording
        // as a missing destination.
        CloudReplLinkDestinationInfo cloudReplLinkDestinationInfo = replManager.validateCloudReplDestination(cloudReplDestination);
        if (cloudReplLinkDestinationInfo == null) {
            throw new ReplicationException("Failed to create cloud replication link. " +
                    "The following parameters are null: CloudReplDestination ");
        }

        CloudReplLinkEncryptionKeyInfo cloudReplLinkEncryptionKeyInfo =
            replManager.getCloudReplLinkEncryptionKeyInfo(cloudReplDestination.getEncryptionKeyInfo());

        // Create the cloud replication link
        cloudReplLinkDestination = new CloudReplLinkDestination();
        cloudReplLinkDestination.setDestinationInfo(cloudReplLinkDestinationInfo);
        cloudReplLinkDestination.setRepoId(cloudReplDestination.getRepositoryId());
        cloudReplLinkDestination.setRepoUrl(cloudReplDestination.getRepositoryUrl());
        cloudReplLinkDestination.setOwningTgcHost(cloudReplDestination.getOwningTgcHost());
        cloudReplLinkDestination.setOwningTgcUuid(cloudReplDestination.getOwningTgcUuid());
        cloudReplLinkDestination.setCloudReplLinkEncryptionKeyInfo(cloudReplLinkEncryptionKeyInfo);
        ReplThrottle throttle = new ReplThrottle(false, ReplThrottleManager.DEFAULT_START_TIME,
            ReplThrottleManager.DEFAULT_END_TIME, 0L, 0L);
        return new ReplLink(label, sourceIp, throttle, 0L, cloudReplLinkDestination);
    }

    @Override
    public List<SystemProperty> getSystemProperties(String uuid) throws ResourceNotFoundException, PelvemexException {
        // IO failures from the DAO become PelvemexException with the cause chained.
        validateDatastoreUuid(uuid);

        try {
            return systemPropertyDao.getProperties();
        } catch (IOException e) {
            throw new PelvemexException(e);
        }
    }

    @Override
    public SystemProperty getSystemProperty(String uuid, String propertyName)
            throws ResourceNotFoundException, ValidationException, PelvemexException {
        validateDatastoreUuid(uuid);

        try {
            // An unsupported property name becomes a ValidationException of type
            // INVALID_PROPERTIES.
            return systemPropertyDao.getPropertyByName(propertyName);
        } catch (SystemPropertyUnsupportedException e) {
            throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES, e.getLocalizedMessage());
        } catch (IOException e) {
            throw new PelvemexException(e);
        }
    }

    @Override
    public void setSystemProperty(String uuid, String propertyName, String newValue, boolean isForce)
            throws ResourceNotFoundException, ValidationException, PelvemexException {
        validateDatastoreUuid(uuid);

        try {
            // Unsupported names map to INVALID_PROPERTIES and rejected values to INVALID_DATA;
            // isForce is passed through to the DAO.
            systemPropertyDao.setProperty(propertyName, newValue, isForce);
        } catch (SystemPropertyUnsupportedException e) {
            throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES, e.getMessage());
        } catch (SystemPropertyInvalidValueException e) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, e.getMessage());
        } catch (IOException e) {
            throw new PelvemexException(e);
        }
    }

    @Override
    public void resetSystemProperty(String uuid, String propertyName, boolean isForce) throws ResourceNotFoundException, ValidationException, PelvemexException {
        validateDatastoreUuid(uuid);

        try {
            // Same mapping as setSystemProperty for resetting a property to its default.
            systemPropertyDao.resetProperty(propertyName, isForce);
        } catch (SystemPropertyUnsupportedException e) {
            throw new ValidationException(ValidationExceptionType.INVALID_PROPERTIES, e.getMessage());
        } catch (SystemPropertyInvalidValueException e) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, e.getMessage());
        } catch (IOException e) {
            throw new PelvemexException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvemex.api.rest.v310.broker.DatastoreBroker#getAllVmstoreInfosAtCloudDestination(java.lang.String, java.lang.String)
     */
    @Override
    public List<CloudReplVMstoreInfo> getAllVmstoreInfosAtCloudDestination(String uuid, String cloudRepositoryId)
            throws PelvemexException {
        // The cloud link is found by repository id; a missing link is a ResourceNotFoundException
        // naming ReplLink and the id, or "null".
        validateDefaultUuid(new Uuid(uuid));

        ReplLink cloudLink = getReplManager().findCloudReplLinkByRepositoryId(cloudRepositoryId);
        if (cloudLink == null) {
            throw new ResourceNotFoundException(ReplLink.class.getSimpleName(), cloudRepositoryId == null ? "null" :
                cloudRepositoryId);
        }

        List<CloudReplVMstoreInfo> vmstoreInfos = Lists.newArrayList();
        try {
            // Stores seen at the link's destination are copied into DTOs tagged with the requested
            // repository id. A null list gives an empty result, and any Throwable is logged and
            // wrapped.
            List<CloudReplVMStoreInfo> vmstores = getReplManager().getReplicationServiceMultiplexor()
                                                                    .getVMstoresAtDestination(cloudLink.getReplDestId());
            if (vmstores != null) {
                for (CloudReplVMStoreInfo info : vmstores) {
                    CloudReplVMstoreInfo vmstoreInfo = new CloudReplVMstoreInfo();
                    vmstoreInfo.setUploaderFilesystemId(info.getFsUUID());
                    vmstoreInfo.setVmstoreHostName(info.getHostname());
                    vmstoreInfo.setVmstoreSerialNumber(info.getSerialNumber());
                    vmstoreInfo.setCloudRepositoryId(cloudRepositoryId);
                    vmstoreInfos.add(vmstoreInfo);
                }
            }
            return vmstoreInfos;
        } catch (Throwable e) {
            logger.debug(Log.backtrace(e));
            throw new PelvemexException(e);
        }
    }



    /**
     * Create a directory at the given path
     * @throws ValidationException if not valid
     */
    @Override
    public String createDirectory(String dsUuid,
            String dirPathName)
                    throws ValidationException,
                    OperationFailedException,
                    PelvemexException {

        // The path must be non-empty and at most 255 characters; a 256-character path is refused.
        // It is handed to the file-operations service unchanged and returned on success.
        if (!StringUtils.isNotEmpty(dirPathName)) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "dirPathName");
        }else if (dirPathName.length() > 255) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "dirPathName lenght exceeds the 256 characters limit");
        }

        FileOperations.Iface fileService = ServiceFactory.getFileOperationsService();

        try {

            FileOperationsCreateResult opRes = fileService.mkdir(dirPathName);

            // A reply other than NO_ERROR becomes an OperationFailedException naming the code;
            // thrift failures become a PelvemexException.
            if (FileOperationsErrorCode.NO_ERROR != opRes.getErrorCode() ) {
                throw new OperationFailedException("Operation failed with errorCode: " + opRes.getErrorCode().name());
            }

            return dirPathName;
        } catch (PelvemexThriftException e) {
            throw new PelvemexException(com.pelvemex.api.rest.util.Util.getMessage(e));
        } catch (TException e) {
            throw new PelvemexException(com.pelvemex.api.rest.util.Util.getMessage(e));
        }
    }

}
