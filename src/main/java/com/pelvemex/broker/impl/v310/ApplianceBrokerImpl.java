/*
 * Serves the REST API's appliance calls for the one default appliance. Nearly every public method
 * first checks its uuid with validateDefaultUuid, then reads from or writes to the platform
 * hardware service, PelvemexSystem settings, ApplianceManager, SnmpManager, the certificate, RBAC
 * and license managers, or Platform. Hardware reads share one static PlatformInfo cache, which
 * initPlatformInfo refreshes once it is older than platformCachesMaxAgeMs and which getInfo also
 * refreshes on a background thread. Writes of whole Appliance properties go through
 * updatePlatform: ReflectUtils copies each named field onto the inner AppliancePropertiesImpl,
 * whose setters save the value and record any failure in lastOperationException, and
 * updatePlatform reads and clears that after each field. Reboot, shutdown and web server restart
 * run on new threads after a one second pause. Platform-changing calls hold Platform's global
 * lock.
 */
package com.pelvemex.broker.impl.v310;

import static com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType.INVALID_DATA;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.pelvemex.SoapTrafficListener;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.CriticalActionPromptLedger;
import com.pelvemex.api.rest.v310.broker.ApplianceBroker;
import com.pelvemex.api.rest.v310.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.CapacityExpansionException;
import com.pelvemex.api.rest.v310.dto.MissingLicenseException;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.RbacExternalConfig;
import com.pelvemex.api.rest.v310.dto.RbacExternalConfig.AuthConfigType;
import com.pelvemex.api.rest.v310.dto.Response;
import com.pelvemex.api.rest.v310.dto.Task;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UnsupportedModelException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType;
import com.pelvemex.api.rest.v310.dto.domain.Appliance;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.api.rest.v310.dto.domain.License.LicenseFeatureType;
import com.pelvemex.api.rest.v310.dto.domain.beans.ApiActionType;
import com.pelvemex.api.rest.v310.dto.domain.beans.ApplianceAllowSnapshotIncompleteVm;
import com.pelvemex.api.rest.v310.dto.domain.beans.Certificate;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.alerts.ApplianceAlertCounts;
import com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestRequest;
import com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.filesystem.FileSystemInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.AddShelfConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceCapacityErrorInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceComponent;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceComponent.ApplianceComponentType;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceController;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceController.ApplianceControllerRole;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceControllerNetworkBond;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceControllerNetworkBond.ApplianceControllerNetworkBondType;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceControllerNetworkBondPort;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceCustomizationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDateTime;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDescriptions;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDisk;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDiskEncryptionInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDiskEncryptionInfo.ApplianceEncryptionState;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDiskEncryptionResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDns;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceEmail;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceEmail.ApplianceEmailConnectionType;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceEmail.EmailNoticeLevelType;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceFailedComponent;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceFailedComponents;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceLacp;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceMaintenanceMode;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceStagingAreaInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceSupport;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.CapacityExpansionRecord;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.DOM;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.KeyServer;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.Shelf;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.Temperature;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.RbacTestResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmpTarget;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmpUser;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmpUser.ApplianceSnmpAuthProtocol;
import com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmpUser.ApplianceSnmpPrivacyProtocol;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.broker.impl.v310.adapter.ApplianceAdapter;
import com.pelvemex.cert.CertManagerImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.transactions.GetNotificationCount;
import com.pelvemex.db.transactions.GetSystemConfigValue;
import com.pelvemex.ipc.client.PlatformServiceFactory;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.ServiceUtils;
import com.pelvemex.ipc.client.SnmpAgentServiceFactory;
import com.pelvemex.ipc.client.SystemHardwareService;
import com.pelvemex.ipc.generated.AdapterInfo;
import com.pelvemex.ipc.generated.AddCapacityErrorInfo;
import com.pelvemex.ipc.generated.ControllerInfo;
import com.pelvemex.ipc.generated.CpuInfo;
import com.pelvemex.ipc.generated.DirOperationsResult;
import com.pelvemex.ipc.generated.DiskInfo;
import com.pelvemex.ipc.generated.DomInfo;
import com.pelvemex.ipc.generated.ExpansionEntry;
import com.pelvemex.ipc.generated.FanInfo;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.IpmiLanInfo;
import com.pelvemex.ipc.generated.MemoryInfo;
import com.pelvemex.ipc.generated.NetBondInfo;
import com.pelvemex.ipc.generated.NetIfInfo;
import com.pelvemex.ipc.generated.PlatformInfo;
import com.pelvemex.ipc.generated.PowerInfo;
import com.pelvemex.ipc.generated.SnmpTrapTarget;
import com.pelvemex.ipc.generated.SuperBlockSvc;
import com.pelvemex.ipc.generated.USMProfile;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystem.ConfigurationException;
import com.pelvemex.management.PelvemexSystem.DnsConfiguration;
import com.pelvemex.management.PelvemexSystem.EmailClientConfiguration;
import com.pelvemex.management.PelvemexSystem.NicType;
import com.pelvemex.management.PelvemexSystem.ServiceType;
import com.pelvemex.management.PelvemexSystem.SupportConfiguration;
import com.pelvemex.management.PelvemexSystem.TimeConfiguration;
import com.pelvemex.management.PelvemexSystemManagedObjects;
import com.pelvemex.management.v310.PelvemexSystemCredentialsProvider;
import com.pelvemex.platform.AppliancePelvemexUuid;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.SyslogForwardingConfiguration;
import com.pelvemex.platform.config.ApplianceConfigException;
import com.pelvemex.platform.config.ApplianceManager;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.platform.shelf.ShelfConfigManager;
import com.pelvemex.platform.shelf.impl.ShelfConfigManagerImpl;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.rbac.model.v310.Adapter;
import com.pelvemex.recovery.RecoveryManager;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.securevm.EncryptionInfoCache;
import com.pelvemex.snmp.SnmpConfiguration;
import com.pelvemex.snmp.SnmpManager;
import com.pelvemex.snmp.SnmpV3User;
import com.pelvemex.snmp.TrapTarget;
import com.pelvemex.svg.manager.ServiceGroupHelper;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.util.Constants;
import com.pelvemex.util.HostUtil;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.HypervisorMultiplexor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.transport.TTransportException;
import org.azeckoski.reflectutils.ReflectUtils;
import org.joda.time.DateTime;

/**
 * Any uuid argument is checked with Uuid.isDefault, and an id it does not accept becomes a
 * ResourceNotFoundException naming Appliance. Hardware state comes from the static platformInfo
 * cache below, which every instance shares.
 */
public class ApplianceBrokerImpl implements ApplianceBroker {

    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("restapi");

    /**
     * Built on the first call to getPelvemexSystemManagedObjects and then shared by every instance
     * of the broker.
     */
    private static PelvemexSystemManagedObjects pelvemexSystemManagedObjects = null;

    /**
     * Shared hardware snapshot. The static initializer seeds it from ApplianceManagerImpl and
     * initPlatformInfo replaces it. Many methods read this field directly right after calling
     * initPlatformInfoWrapper, rather than using the value that call returns.
     */
    private static PlatformInfo platformInfo = null;

    /**
     * Time of the last successful fetch, in milliseconds since the epoch. It starts at 0, so the
     * first initPlatformInfo call always refetches even though the static initializer already set
     * platformInfo: now minus 0 is far larger than the 45000 ms default age.
     */
    private static long lastPlatformInfoRefresh = 0L;

    /**
     * Retries are counted per instance across all calls, and a success does not lower the count.
     * With the default limit of 2, a new broker retries twice in total. After that, any failure is
     * thrown on its first try.
     */
    private long platformRetryAttempts = 0;

    /**
     * Read from pelvemex.platform.refresh.retry.limit, with a default of 2. A call on a new
     * instance therefore tries up to three times: the first attempt plus two retries.
     */
    public static final long maxPlatformRetryAttempts = Constants.getAsInt("pelvemex.platform.refresh.retry.limit", 2);

    public static final long evalLicenseUsageMessageTime = Constants.getAsInt("pelvemex.license.eval.dashboard.time.usage.ms", 86400000); // 24hrs

    /**
     * Maximum age of the platformInfo cache. With the 45000 ms default, data fetched at t=0 is
     * returned as is at t=30000, and fetched again at t=50000.
     */
    public static final long platformCachesMaxAgeMs = Constants.getAsLong("pelvemex.platform.cache.max.age.in.milliseconds",
            45000L);

    public static boolean sFileUploadInProgress = false;

    /**
     * Filled lazily by getApplianceManager. Some code reaches the manager through
     * ApplianceManagerImpl.getInstance() directly instead.
     */
    protected ApplianceManager applianceManager;

    /**
     * Set in the constructor through getShelfConfigManager. getExpansionHistory and expandCapacity
     * use the field directly and rely on that.
     */
    protected ShelfConfigManager shelfConfigManager;

    protected static SuperBlockSvc.Iface superblockService = null;

    /**
     * Static, and reassigned by every constructor, including the brokers that
     * AppliancePropertiesImpl creates. initPlatformInfo, setControllerNetworkBond and
     * setControllerIpmiLanInfo all call it.
     */
    protected static SystemHardwareService hardwareService = null;

    /**
     * Resets the shared hardware service and makes sure the shelf config manager is set before any
     * method that reads shelfConfigManager directly.
     */
    public ApplianceBrokerImpl() {
        hardwareService = PlatformServiceFactory.getPlatformService();
        getShelfConfigManager();
    }

    /**
     * Calls initPlatformInfo again at once after any Throwable while this instance's retry count
     * is below maxPlatformRetryAttempts, with no pause in between. The result is never null:
     * initPlatformInfo either returns a non-null PlatformInfo or throws. Example with the default
     * limit of 2 on a new instance: try 1 fails and the count becomes 1, try 2 fails and it
     * becomes 2, try 3 fails and a PelvemexException is thrown.
     */
    private PlatformInfo initPlatformInfoWrapper() throws PelvemexException {
        while (true) {
            try {
                return initPlatformInfo();
            } catch (Throwable e) {
                // Every failed attempt is logged with its backtrace, including the ones that will
                // be retried.
                Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, Log.backtrace(e));
                if (this.platformRetryAttempts < maxPlatformRetryAttempts) {
                    this.platformRetryAttempts++;
                    Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED,
                            " Platform Refresh Attempt number : " + this.platformRetryAttempts);
                } else {
                    // Some exceptions carry no message, such as a bare NullPointerException. For
                    // these the message falls back to toString, for example
                    // "java.lang.NullPointerException", so the thrown PelvemexException is never
                    // blank.
                    String message = e.getMessage();
                    if (StringUtils.isBlank(message)) {
                        message = e.toString();
                    }
                    throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, message));
                }
            }
        }
    }

    /**
     * Synchronized on the instance, so concurrent first calls on one broker assign the singleton
     * only once.
     */
    protected synchronized ShelfConfigManager getShelfConfigManager() {
        if (this.shelfConfigManager == null) {
            this.shelfConfigManager = ShelfConfigManagerImpl.getInstance();
        }
        return this.shelfConfigManager;
    }

    /**
     * Static synchronized, so a foreground refresh and a PlatformInfoAsyncUpdate run never fetch
     * at the same time. A cached value is returned when it exists and is younger than
     * platformCachesMaxAgeMs. Otherwise a new snapshot is fetched from hardwareService.
     */
    private static synchronized PlatformInfo initPlatformInfo() throws PelvemexException {
        if (platformInfo != null) {
            long diff = System.currentTimeMillis() - lastPlatformInfoRefresh;
            if (diff < platformCachesMaxAgeMs) {
                return platformInfo;
            }
        }

        try {
            // When the service call throws, platformInfo keeps its old value and
            // lastPlatformInfoRefresh stays unchanged. The stale snapshot stays readable, and the
            // next call tries to fetch again.
            platformInfo = hardwareService.getPlatformInfo();
            if (platformInfo == null) {
                // This exception is thrown inside the try block, so the catch below wraps it a
                // second time, using its toString. When the service returns null, platformInfo
                // itself is left null.
                throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, "No platform information found."));
            }
            logger.debug4("Non cached data fetched from platform: " + platformInfo);
        } catch (Exception e) {
            throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, e.toString()));
        }
        // The timestamp moves forward only after a fetch succeeds, so a failed fetch does not
        // extend the life of the old data.
        lastPlatformInfoRefresh = System.currentTimeMillis();
        return platformInfo;
    }

    /**
     * Kept as an overridable factory rather than a direct singleton call, so a subclass or test
     * can supply another RecoveryManager.
     */
    protected RecoveryManager getRecoveryManager() {
        return RecoveryManagerImpl.getInstance();
    }

    protected ServiceGroupManager getServiceGroupManager() {
        return ServiceGroupManagerImpl.getInstance();
    }

    /**
     * Created on first use and shared by all instances through the static field.
     */
    protected static SuperBlockSvc.Iface getSuperblockService() {
        if (superblockService == null) {
            superblockService = ServiceFactory.getSuperblockService();
        }

        return superblockService;
    }

    @Override
    public Appliance getPlatform(Uuid platformId) {
        return null;
    }

    @Override
    public List<Appliance> searchPlatforms(MultivaluedMap<String, String> queryParameters) {
        return null;
    }

    @Override
    public List<Appliance> getPlatforms(final PageFilterSpec params, String uuid) throws PelvemexException {
        uuid = StringUtils.isBlank(uuid) ? "default" : uuid;
        validateDefaultUuid(uuid);

        return Collections.singletonList(getDefaultPlatform(params));
    }

    /**
     * Same as the two-argument form with no reused cluster IP.
     */
    public void setClusterIps(Set<IpConfig> clusterIpConfigs) throws PelvemexSystem.ConfigurationException, ExecFailedException, PelvemexException {
        setClusterIps(clusterIpConfigs, null);
    }

    /**
     * Reads the current configured IPs without cluster IPs, appends one data-bond entry for each
     * new cluster IP, and appends the reused IP when one is given. The whole list is then
     * rewritten with isClusterIpConfig set, so the first save error is thrown. Unlike
     * setConfigIps, this path does not take the service group lock, does not check for duplicates,
     * and does not run the first-time-setup step.
     */
    public void setClusterIps(Set<IpConfig> clusterIpConfigs, IpConfig reusedClusterIp)
            throws PelvemexSystem.ConfigurationException, ExecFailedException, PelvemexException {
        // Building this object also builds a second ApplianceBrokerImpl, which resets the static
        // hardwareService.
        AppliancePropertiesImpl propertiesImpl = new AppliancePropertiesImpl();
        List<ApplianceIp> existingIps = getConfigIps("default");
        boolean useJumboFrame = false;
        try {
            // The jumbo-frame setting comes from the stored DATASTORE_USE_JUMBO_FRAME value, with
            // false when it is unset. Every added IP uses the same value.
            useJumboFrame = new GetSystemConfigValue(SystemConfigKey.DATASTORE_USE_JUMBO_FRAME).execute().getBooleanNotNull(false);
        } catch (Exception e) {
            logger.error("Problem getting jumboFrame value:" + e.toString());
            // A failed database read aborts the call before any IP is changed. It is reported as a
            // cluster IP configuration failure.
            throw new PelvemexSystem.ConfigurationException(Log.Message.SYNC_REPL_CLUSTER_IP_CONFIG_FAILURE, Util.getMessage(e));
        }

        for (IpConfig clusterIpConfig : clusterIpConfigs) {
            ApplianceIp clusterIp = convertToApplianceIp(clusterIpConfig, false, useJumboFrame);
            existingIps.add(clusterIp);
        }

        if (reusedClusterIp != null) {
            // A reused IP skips the sync-repl submount lookup in convertToApplianceIp. That lookup
            // is what later decides whether setConfigIpsInternal labels an entry "cluster".
            ApplianceIp reusedIp = convertToApplianceIp(reusedClusterIp, true, useJumboFrame);
            existingIps.add(reusedIp);
        }

        // The list passed here holds both the existing and the new entries. setConfigIpsInternal
        // replaces each bond's configuration as a whole, so leaving out the existing IPs would
        // remove them.
        propertiesImpl.setConfigIpsInternal(existingIps, true);
    }

    /**
     * Builds a data-bond, data-service ApplianceIp from a cluster IpConfig. When the IP is not
     * reused, it gets a sync-repl submount. A non-blank submount is what makes
     * setConfigIpsInternal write the IP with ipType "cluster". A VLAN id is copied only when it is
     * non-empty, so an empty one is later written as "untagged".
     */
    private ApplianceIp convertToApplianceIp(IpConfig clusterIpConfig, boolean reuseClusterIp, boolean useJumboFrame) {
        ApplianceIp clusterIp = new ApplianceIp();
        clusterIp.setGateway(clusterIpConfig.getGateway());
        clusterIp.setIp(clusterIpConfig.getIpAddress());
        clusterIp.setIsJumboFrameEnabled(useJumboFrame);
        clusterIp.setNetmask(clusterIpConfig.getNetmask());
        clusterIp.setNetworkBond(ApplianceControllerNetworkBondType.NET_BOND_DATA.toString());
        clusterIp.setServiceType(ApplianceIp.DATA_SERVICE);

        if (!reuseClusterIp) {
            // Finds the sync-repl service group that already owns this address, if there is one,
            // and takes its submount.
            String syncReplSubmount = ServiceGroupHelper.getSyncReplSubmountByIp(ServiceGroupManagerImpl.getInstance().getSyncReplServiceGroups(), clusterIpConfig.getIpAddress());

            if (StringUtils.isBlank(syncReplSubmount)) {
                // When no group owns the address yet, a fixed placeholder keeps the submount
                // non-blank. The IP is therefore still classed as "cluster" when written.
                syncReplSubmount = "#SYNC_REPL_SUBMOUNT_HOLDER#";
            }
            clusterIp.setSyncReplSubmount(syncReplSubmount);
        }
        if (clusterIpConfig.getVlanId() != null && !clusterIpConfig.getVlanId().isEmpty()) {
            clusterIp.setVlanId(clusterIpConfig.getVlanId());
        }
        return clusterIp;
    }

    @Override
    public Appliance getDefaultPlatform(PageFilterSpec params) throws PelvemexException {
        List<String> failedComponents = new ArrayList<String>();
        // Every call builds a fresh Appliance with a new AppliancePelvemexUuid. Nothing from
        // earlier calls is reused.
        Appliance appliance = new Appliance(new AppliancePelvemexUuid());
        appliance.setLocalAlias("default");
        String sysLogFwd = params.getSyslogForwarding();

        if (((sysLogFwd == null) || (sysLogFwd.equals("*")))) {
            appliance.setSyslogForwarding(getSyslogForwardingConfig("default"));
        }
        if (sysLogFwd != null) {
            return appliance;
        }

        // getInfo catches its own failures and returns a partly filled object. In practice this
        // null check fires only if that changes.
        appliance.setInfo(getInfo("default"));
        if (appliance.getInfo() == null) {
            failedComponents.add(ApplianceInfo.class.getSimpleName());
        }

        List<ApplianceDisk> disks = getDisks("default");
        if (disks == null) {
            failedComponents.add(ApplianceDisk.class.getSimpleName());
        }
        appliance.setDisks(disks);

        appliance.setCustomizationInfo(getApplianceCustomizationInfo("default"));
        // Cluster IPs are left out here. getConfigIps(uuid) passes false for includeClusterIps.
        appliance.setConfigIps(getConfigIps("default"));
        appliance.setOperationalInfo(getOperationalInfo("default"));

        ApplianceAlertCounts alertCounts = getAlertCounts("default");
        appliance.setAlertCounts(alertCounts);

        ApplianceLacp lacp = getLacpConfiguration("default");
        appliance.setLacpConfig(lacp);

        ApplianceIpmi ipmi = getIpmiConfiguration("default");
        appliance.setIpmiConfig(ipmi);

        appliance.setUpgradeInfo(getUpgradeInfo("default"));

        ApplianceSnmp snmpConfig = getSnmpConfiguration("default");
        appliance.setSnmpConfig(snmpConfig);

        // getControllers already ran the HA status parse on a throwaway appliance to fill in OS
        // versions. The call at updateHardwarePairState then runs it again, this time to set this
        // appliance's redundancy description.
        List<ApplianceController> controllers = getControllers("default");
        if (controllers == null) {
            failedComponents.add(ApplianceController.class.getSimpleName());
        }
        appliance.setControllers(controllers);

        updateHardwarePairState(appliance);

        List<Temperature> temperatures = getApplianceTemperatures("default");
        if (temperatures == null) {
            failedComponents.add(Temperature.class.getSimpleName());
        }
        appliance.setTemperatures(temperatures);

        List<ApplianceComponent> applianceComponents = getApplianceComponents();
        if (applianceComponents == null) {
            failedComponents.add(ApplianceComponent.class.getSimpleName());
        }
        appliance.setComponents(applianceComponents);

        // A null temperature list gives an empty description, not an error, because the missing
        // list is already named in failedComponents.
        appliance.setTemperatureDescription(getApplianceTemperatureStatus(temperatures));
        String fanStatus = getApplianceFanStatus();
        if (fanStatus == null) {
            failedComponents.add("Fan Status");
        }
        appliance.setFanDescription(fanStatus);

        String powerStatus = getAppliancePowerDescription();
        if (powerStatus == null) {
            failedComponents.add("Power Status");
        }
        appliance.setPowerDescription(powerStatus);

        appliance.setDnsConfig(getDnsConfiguration("default"));
        appliance.setDateTimeConfig(getDateTimeConfiguration("default"));
        appliance.setSupportConfig(getAutoSupportConfiguration("default"));
        appliance.setEmailConfig(getEmailConfiguration("default"));
        appliance.setMaintenanceMode(getMaintenanceMode("default"));
        appliance.setAllowSnapshotIncompleteVm(getAllowSnapshotIncompleteVm("default"));
        // Passing false lets the encryption info come from the cache and may start a background
        // cache update instead of querying the platform here.
        appliance.setDiskEncryptionInfo(getDiskEncryptionInfo("default", false));
        appliance.setHttpsProtocols(getHttpsProtocols("default"));
        appliance.setEnableApm(getEnableApm("default"));

        if (CollectionUtils.isNotEmpty(failedComponents)) {
            // For example, if the disks and the fan status were both null, the text is "Failed to
            // collect property values for : ApplianceDisk, Fan Status", in the order the checks
            // run.
            appliance.setErrorString("Failed to collect property values for : " + StringUtils.join(failedComponents, ", "));
        }

        return appliance;
    }

    /**
     * Sets the appliance's redundancy description from the platform's HA status lines and copies
     * each controller's release version into it. When the appliance has no controllers yet, they
     * are loaded first. Any failure while reading or parsing, including a bad node index, becomes
     * a PelvemexException. The placeholder text then stays on the appliance.
     */
    private void updateHardwarePairState(Appliance appliance) throws PelvemexException {
        appliance.setRedundancyDescription("Get pair state programming error.");
        if ((appliance.getControllers() == null) || (appliance.getControllers().size() == 0)) {
            List<ApplianceController> controllers = getControllers("default");
            appliance.setControllers(controllers);
        }
        try {

            List<String> lines = Platform.get().getHaStatus();
            // The same lines are parsed twice: once here for the redundancy state, and once in
            // updateControllerVersion for per-node versions.
            String redundancyDescription = Util.getRedundancyDescriptionFromHaStatusLines(lines);
            appliance.setRedundancyDescription(redundancyDescription);

            if (appliance.getControllers() != null) {
                updateControllerVersion(appliance, lines);
            }

        } catch (Exception e) {
            Log.backtrace(e);
            throw new PelvemexException(
                    Log.log(Log.Message.UI_GET_PLATFORM_INFO_FAILED_GET_MORE_INFO_FAILED, e.toString()));
        }
    }

    /**
     * Walks the HA status lines. A "Node #N:" line makes controller N current, and a line
     * containing "release version" writes its value to the current controller. Example: "Node #1:"
     * followed by "Release version: x" sets controller 1's OS version to "x". Before any node line
     * has been seen, a version line goes to the controller at index versionCount. Once a
     * controller is current, it stays current until the next node line.
     */
    protected void updateControllerVersion(Appliance appliance, List<String> lines) {
        ApplianceController currentController = null;
        int versionCount = 0;
        for (int idx = 0; idx < lines.size(); idx++) {
            String lineStr = lines.get(idx);

            // Null lines become empty and are skipped with the blank ones, so the parse never
            // fails on a null entry.
            lineStr = lineStr != null ? lineStr.trim() : "";
            if (StringUtils.isBlank(lineStr)) {
                continue; // skip
            }

            // e.g. Node #0:
            if (lineStr.toLowerCase().startsWith("node #")) {
                // Takes the text after '#' and drops a trailing ':'. For "Node #0:" this leaves
                // "0", so index 0 is used. A non-numeric index or one past the end of the
                // controller list throws here, and updateHardwarePairState reports it.
                int controllerIdx = Integer.parseInt(StringUtils.removeEnd(lineStr.substring(lineStr.indexOf("#") + 1), ":").trim());
                currentController = appliance.getControllers().get(controllerIdx);
            }
            // Release version line; the value follows the ':'
            if (lineStr.toLowerCase().indexOf("release version") != -1) {
                // The value is whatever Util.parseHaStatusValue returns for the part after ':'.
                String value = Util.parseHaStatusValue(lineStr, ":");
                if (currentController == null) {
                    logger.debug("Failed to retrieve the controller before obtaining the controller version using the pattern 'Node #'.  Node version: " + value);

                    // When there are more header-less version lines than controllers, the extra
                    // lines are skipped instead of indexing past the end of the list.
                    if (appliance.getControllers().size() <= versionCount)
                        continue;

                    currentController = appliance.getControllers().get(versionCount);
                }
                currentController.setOsVersion(value);
                versionCount++;
            }

        }
    }

    @Override
    public ApplianceSyslogForwarding getSyslogForwardingConfig(String uuid) throws ResourceNotFoundException {
        validateDefaultUuid(uuid);

        SyslogForwardingConfiguration config = getApplianceManager().getSyslogForwardingConfig();
        ApplianceSyslogForwarding applianceSyslogForwarding = new ApplianceSyslogForwarding();
        applianceSyslogForwarding.setRemoteHost(config.getRemoteHost());
        return applianceSyslogForwarding;
    }

    @Override
    public List<ApplianceDisk> getDisks(String applianceUuid) throws PelvemexException {
        validateDefaultUuid(applianceUuid);

        if (initPlatformInfoWrapper() == null) {
            return null;
        }

        List<ApplianceDisk> disks = new ArrayList<ApplianceDisk>();
        // Reads the static field that initPlatformInfoWrapper just refreshed, not the value the
        // call returned.
        int numDisks = platformInfo.diskList.size();

        if (numDisks < 1) {
            Log.log(Log.Message.UI_DISKS_NOT_FOUND, numDisks);
        }
        else if (numDisks == 24 || numDisks == 16) {
            Log.log(Log.Message.UI_NUMBER_OF_DISKS_FOUND, numDisks);
        } else {
            Log.log(Log.Message.UI_UNUSUAL_NUMBER_OF_DISKS_FOUND, numDisks);
        }
        for (DiskInfo diskInfo : platformInfo.diskList) {
            ApplianceDisk disk = ApplianceAdapter.toApplianceDisk(diskInfo);
            disks.add(disk);
        }
        return disks;
    }

    public Appliance getManagedEntity(Uuid meUuid) {
        return getPlatform(meUuid);
    }

    public List<Appliance> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        return searchPlatforms(queryParameters);
    }

    @Override
    public void updatePlatform(Appliance platform, Set<String> propertiesToBeUpdated, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        if ((platform == null) || (propertiesToBeUpdated == null) || propertiesToBeUpdated.isEmpty()) {
            return;
        }
        AppliancePropertiesImpl applianceImpl = new AppliancePropertiesImpl();
        ReflectUtils ru = ReflectUtils.getInstance();
        BrokerImplInfo implInfo = new BrokerImplInfo(applianceImpl);
        ArrayList<String> nameAndValues = new ArrayList<String>();

        for (String aProperty : propertiesToBeUpdated) {
            if (implInfo.isSetterImplemented(aProperty)) {
                // Copies the field from the request onto the write-through object through
                // ReflectUtils. This is how the overriding setters in AppliancePropertiesImpl are
                // reached and the value is saved.
                ru.setFieldValue(applianceImpl, aProperty, ru.getFieldValue(platform, aProperty));
                nameAndValues.add(aProperty + ":" + ru.getFieldValue(platform, aProperty));
                // Setters record failures instead of throwing, so the read-and-clear check must
                // run after each property. The first recorded failure stops the loop.
                Exception te = applianceImpl.getLastOperationException();
                if (te != null) {
                    throw new PelvemexException(te);
                }
            } else {
                throw new PelvemexException("Update of property " + aProperty + " is not supported.");
            }
        }
        Log.log(Log.Message.USER_ACTION_UPDATE_APPLIANCE, ApiSessionContext.getApiSessionContext().getApiSessionUser(),
                "default", Arrays.toString(nameAndValues.toArray()));
    }

    @Override
    public List<ApplianceIp> getConfigIps(String uuid) throws PelvemexException {
        return getConfigIps(uuid, false);
    }

    /**
     * Expects PelvemexSystem to return exactly three lists, in the order admin, data, replication.
     * At least one entry in the admin list must have the admin service type. Replication IPs are
     * included only while a replication NIC is installed.
     */
    @Override
    public List<ApplianceIp> getConfigIps(String uuid, boolean includeClusterIps) throws PelvemexException {
        validateDefaultUuid(uuid);

        List<ApplianceIp> configIps = new ArrayList<ApplianceIp>();
        // A new PelvemexSystem with fresh credentials is built on every call. No instance is kept
        // between calls.
        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
        List<ArrayList<ApplianceIp>> allIpsList = pelvemexSystem.getAllIps310(includeClusterIps);

        if (allIpsList.size() != 3) {
            throw new PelvemexException("Unexpected error: expected 3 list of IPs but received:" + allIpsList.size());
        }

        ArrayList<ApplianceIp> adminIPs = allIpsList.get(0);
        ArrayList<ApplianceIp> dataIPs = allIpsList.get(1);
        ArrayList<ApplianceIp> replIPs = allIpsList.get(2);

        boolean foundAdmin = false;

        // Every entry in the admin list is returned, even one whose service type is not admin. At
        // least one must be admin, otherwise the call fails.
        for (ApplianceIp adminIP : adminIPs) {
            configIps.add(adminIP);
            if (adminIP.getServiceType() == ApplianceIp.ADMIN_SERVICE) {
                foundAdmin = true;
            }
        }
        if (!foundAdmin) {
            throw new PelvemexException("Unexpected error: no admin IP received.");
        }
        for (ApplianceIp dataIP : dataIPs) {
            configIps.add(dataIP);
        }

        // A failure to check the replication NIC throws here, instead of being treated as "not
        // installed".
        boolean hasReplNICInstalled = false;
        try {
            hasReplNICInstalled = Platform.get().isReplicationInterfaceInstalled();
        } catch (Exception e) {
            logger.error("Problem getting ip info:" + e);
            throw new PelvemexException("Error while checking whether the repl interface is installed" + e.toString());
        }
        // When no replication NIC is installed, replication IPs are dropped from the result.
        if (hasReplNICInstalled) {
            for (ApplianceIp replIP : replIPs) {
                configIps.add(replIP);
            }
        }
        return configIps;
    }

    /**
     * Maps one ControllerInfo to the DTO. Its role is set as follows: blank role with status
     * "removed" becomes REMOVED, role "active" in any case stays ACTIVE, and anything else becomes
     * STANDBY. For example, a blank role with status "OK" becomes STANDBY. CPU, memory, fan and
     * adapter entries become components. Temperatures, DOMs and network bonds, with IPMI LAN
     * entries added through setControllerNetworkBond, are attached last.
     */
    public ApplianceController toApplianceController(ControllerInfo controllerInfo) throws PelvemexException {
        ApplianceController controller = new ApplianceController();
        controller.setLocator(controllerInfo.getLocator());
        controller.setCustomerModel(controllerInfo.getCustomer_model());
        controller.setRole(ApplianceControllerRole.ACTIVE);

        String role = StringUtils.isBlank(controllerInfo.getRole()) ? "" : controllerInfo.getRole().toLowerCase();
        String status = StringUtils.isBlank(controllerInfo.getStatus()) ? "" : controllerInfo.getStatus().toLowerCase();
        if (role.equals("") && "removed".equals(status)) {
            controller.setRole(ApplianceControllerRole.REMOVED);
        } else if (!role.equals("active")) {
            controller.setRole(ApplianceControllerRole.STANDBY);
        }

        // The controller's own status goes through validateComponentStatus. Memory and fan
        // statuses below are copied as they are.
        controller.setState(com.pelvemex.util.Util.validateComponentStatus("controller", controllerInfo.locator, controllerInfo.status));

        for (CpuInfo cpu : controllerInfo.cpuList) {

            // Only CPU statuses are checked, using the "cpu" kind and the CPU's locator.
            String cpuStatus = com.pelvemex.util.Util.validateComponentStatus("cpu", cpu.locator, cpu.status);
            ApplianceComponent component = toApplianceComponent(ApplianceComponentType.CPU, cpu.getLocator(), cpuStatus);
            controller.getComponents().add(component);
        }
        for (MemoryInfo memInfo : controllerInfo.memoryList) {
            ApplianceComponent component = toApplianceComponent(ApplianceComponentType.MEMORY, memInfo.getLocator(),
                    memInfo.getStatus());
            controller.getComponents().add(component);
        }
        for (FanInfo fanInfo : controllerInfo.fanList) {
            ApplianceComponent component = toApplianceComponent(ApplianceComponentType.FAN, fanInfo.getLocator(),
                    fanInfo.getStatus());
            controller.getComponents().add(component);
        }
        for (AdapterInfo adapterInfo : controllerInfo.adapterList) {

            String model = adapterInfo.getModel();
            // Adapters with a blank model are skipped. The model string is used as the component's
            // locator.
            if (!StringUtils.isBlank(model)) {
                ApplianceComponent component = toApplianceComponent(ApplianceComponentType.MISC,
                        adapterInfo.getModel(), adapterInfo.getStatus());
                controller.getComponents().add(component);
            }
        }

        for (com.pelvemex.ipc.generated.Temperature tempInfo : controllerInfo.temperatureList) {
            controller.getTemperatures().add(toTemperature(tempInfo));
        }

        for (DomInfo domInfo : controllerInfo.domList) {
            controller.getDoms().add(toDOM(domInfo));
        }

        setControllerNetworkBond(controller);

        return controller;
    }

    @Override
    public ApplianceLacp getLacpConfiguration(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
        ApplianceLacp lacp = new ApplianceLacp();
        try {
            lacp.setIsAdminEnabled(pelvemexSystem.getIsLACPEnabledAdmin());

            lacp.setIsDataEnabled(pelvemexSystem.getIsLACPEnabledData());

            lacp.setIsReplEnabled(pelvemexSystem.getIsLACPEnabledRepl());

            return lacp;
        } catch (PersistenceException e) {
            throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_LACP_INFO_FAILED, e.toString()));
        }
    }

    @Override
    public ApplianceIpmi getIpmiConfiguration(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
        ApplianceIpmi ipmi = new ApplianceIpmi();
        try {
            ipmi.setIsEnabled(pelvemexSystem.getIsIPMIEnabled());
            ipmi.setUsername(pelvemexSystem.getIPMIUsername());
            ipmi.setPassword(pelvemexSystem.getIPMIPassword());
            ipmi.setIpA(pelvemexSystem.getIPMIIpA());
            ipmi.setIpB(pelvemexSystem.getIPMIIpB());
            ipmi.setNetmask(pelvemexSystem.getIPMINetmask());
            ipmi.setGateway(pelvemexSystem.getIPMIGateway());
            ipmi.setVlanId(pelvemexSystem.getIPMIVlanId());

            return ipmi;
        } catch (PersistenceException e) {
            throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_IPMI_INFO_FAILED, e.toString()));
        }
    }

    /**
     * Plain field copy from the IPC temperature record.
     */
    private Temperature toTemperature(com.pelvemex.ipc.generated.Temperature tempInfo) {
        Temperature temperature = new Temperature();
        temperature.setLocator(tempInfo.getLocator());
        temperature.setValue(tempInfo.getValue());
        temperature.setStatus(tempInfo.getStatus());
        temperature.setUnit(tempInfo.getUnit());
        return temperature;
    }

    private DOM toDOM(DomInfo domInfo) {
        DOM dom = new DOM();
        dom.setDescription(domInfo.getDescription());
        dom.setStatus(domInfo.getStatus());
        return dom;
    }

    @Override
    public List<ApplianceComponent> getApplianceComponents() throws PelvemexException {

        if (initPlatformInfoWrapper() == null) {
            return null;
        }

        List<ApplianceComponent> components = new ArrayList<ApplianceComponent>();
        if (platformInfo.powerList != null) {
            for (PowerInfo info : platformInfo.powerList) {
                components.add(toApplianceComponent(ApplianceComponentType.POWER_SUPPLY, info.getLocator(),
                        info.getStatus()));
            }
        }
        if (platformInfo.fanList != null) {
            for (FanInfo info : platformInfo.fanList) {
                components.add(toApplianceComponent(ApplianceComponentType.FAN, info.getLocator(), info.getStatus()));
            }
        }
        return components;
    }

    /**
     * The component type is fixed by the caller. Locator and status are copied as given.
     */
    private ApplianceComponent toApplianceComponent(ApplianceComponentType type, String locator, String status) {
        ApplianceComponent component = new ApplianceComponent(type);
        component.setLocator(locator);
        component.setStatus(status);
        return component;
    }

    /**
     * Lists each temperature that isHardwareStatusOk rejects as "locator: status", one per line.
     * For example, if Inlet and Exhaust fail, the result is "Inlet: <status>\nExhaust: <status>".
     * When every entry passes, or the list is empty, the result is UPPERCASE_OK_STATUS. A null
     * list gives an empty string.
     */
    private String getApplianceTemperatureStatus(List<Temperature> temperatures) {
        if (temperatures == null) {
            return "";
        }
        StringBuffer status = new StringBuffer("");
        for (Temperature temperature : temperatures) {
            if (!com.pelvemex.util.Util.isHardwareStatusOk(temperature.getStatus())) {
                if (status.length() > 0) {
                    status.append("\n");
                }
                status.append(temperature.getLocator()).append(": ").append(temperature.getStatus());
            }
        }
        if (status.toString().isEmpty()) {
            return com.pelvemex.util.Util.UPPERCASE_OK_STATUS;
        }
        return status.toString();
    }

    /**
     * Same format as the temperature summary, built from the chassis fan list in the shared
     * snapshot. A null fan list counts as all fans OK.
     */
    private String getApplianceFanStatus() throws PelvemexException {
        if (initPlatformInfoWrapper() == null) {
            return null;
        }
        StringBuffer status = new StringBuffer("");
        if (platformInfo.fanList != null) {
            for (FanInfo fanInfo : platformInfo.fanList) {
                if (!com.pelvemex.util.Util.isHardwareStatusOk(fanInfo.status)) {
                    if (status.length() > 0) {
                        status.append("\n");
                    }
                    status.append(fanInfo.getLocator()).append(": ").append(fanInfo.getStatus());
                }
            }
        }
        if (status.toString().isEmpty()) {
            return com.pelvemex.util.Util.UPPERCASE_OK_STATUS;
        }
        return status.toString();
    }

    /**
     * Same format again, built from the chassis power supply list. A null list also reports
     * UPPERCASE_OK_STATUS.
     */
    private String getAppliancePowerDescription() throws PelvemexException {
        if (initPlatformInfoWrapper() == null) {
            return null;
        }
        StringBuffer status = new StringBuffer("");
        if (platformInfo.powerList != null) {
            for (PowerInfo powerInfo : platformInfo.powerList) {
                if (!com.pelvemex.util.Util.isHardwareStatusOk(powerInfo.status)) {
                    if (status.length() > 0) {
                        status.append("\n");
                    }
                    status.append(powerInfo.getLocator()).append(": ").append(powerInfo.getStatus());
                }
            }
        }
        if (status.toString().isEmpty()) {
            return com.pelvemex.util.Util.UPPERCASE_OK_STATUS;
        }
        return status.toString();
    }

    /**
     * Fetches every network bond from the hardware service on each call, so a run over N
     * controllers makes N fetches. Only bonds whose parent id matches the controller's locator,
     * ignoring case, are kept. IPMI LAN entries are added at the end.
     */
    public void setControllerNetworkBond(ApplianceController controller) throws PelvemexException {
        List<NetBondInfo> netBondList = null;

        try {
            netBondList = hardwareService.getNetBondInfo();
        } catch (Exception e) {
            throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, e.toString()));
        }

        int cNetBond = (netBondList == null) ? 0 : netBondList.size();

        // Returning early here also skips setControllerIpmiLanInfo. A controller therefore gets no
        // IPMI pseudo-bond when the platform reports no bonds at all.
        if (cNetBond < 1) {
            Log.log(Log.Message.UI_NETBONDS_NOT_FOUND, cNetBond);
            return;
        }

        Log.log(Log.Message.UI_NUMBER_OF_NETBONDS_FOUND, cNetBond);
        for (NetBondInfo netBond : netBondList) {
            if (netBond.getParentId().equalsIgnoreCase(controller.getLocator())) {
                ApplianceControllerNetworkBond nb = new ApplianceControllerNetworkBond();
                nb.setName(netBond.getBondname());
                // The IPC bond type is matched to the DTO type by its enum name.
                nb.setType(ApplianceControllerNetworkBondType.getType(netBond.getBondType().name()));
                nb.setLocator(netBond.getLocator());
                nb.setStatus(netBond.getStatus());
                nb.setMacAddress(netBond.getMacAddress());

                List<ApplianceControllerNetworkBondPort> ports = new ArrayList<ApplianceControllerNetworkBondPort>();
                for (NetIfInfo ifInfo : netBond.getIfList()) {
                    ApplianceControllerNetworkBondPort port = new ApplianceControllerNetworkBondPort();

                    port.setCarrier(ifInfo.getCarrier());
                    port.setDuplex(ifInfo.getDuplex());
                    port.setRole(ifInfo.getRole());

                    // Without a port record, a port carries only its carrier, duplex and role.
                    // Locator, speeds, units and status stay unset.
                    if (ifInfo.getPort() != null) {
                        port.setLocator(ifInfo.getPort().getLocator());
                        port.setMaxSpeed(ifInfo.getPort().getMaxSpeed());
                        port.setMaxUnit(ifInfo.getPort().getMaxUnit());
                        port.setSpeed(ifInfo.getPort().getSpeed());
                        port.setUnit(ifInfo.getPort().getUnit());
                        port.setStatus(ifInfo.getPort().getStatus());
                    }

                    ports.add(port);
                }
                nb.setPorts(ports);

                controller.getNetworkBonds().add(nb);
            }
        }

        setControllerIpmiLanInfo(controller);
    }

    /**
     * Adds one pseudo-bond of type NET_BOND_IPMI for each IPMI LAN entry of this controller whose
     * status is "OK" in any case. Entries with any other status are left out. The entry's address,
     * gateway and netmask are stored on the bond.
     */
    private void setControllerIpmiLanInfo(ApplianceController controller) throws PelvemexException {
        List<IpmiLanInfo> ipmiLanList = null;

        try {
            ipmiLanList = hardwareService.getIpmiLanInfo();
        } catch (Exception e) {
            throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, e.toString()));
        }

        int countIpmiLan = (ipmiLanList == null) ? 0 : ipmiLanList.size();

        if (countIpmiLan < 1) {
            Log.log(Log.Message.UI_IPMI_LAN_NOT_FOUND, countIpmiLan);
            return;
        }

        Log.log(Log.Message.UI_NUMBER_OF_IPMI_LAN_FOUND, countIpmiLan);
        for (IpmiLanInfo ipmiLanInfo : ipmiLanList) {
            if (ipmiLanInfo.getParentId().equalsIgnoreCase(controller.getLocator())) {
                if ("OK".equalsIgnoreCase(ipmiLanInfo.getStatus())) {
                    ApplianceControllerNetworkBond nb = new ApplianceControllerNetworkBond();
                    nb.setType(ApplianceControllerNetworkBondType.NET_BOND_IPMI);
                    nb.setName(ApplianceControllerNetworkBondType.NET_BOND_IPMI.toString());
                    nb.setStatus(ipmiLanInfo.getStatus());
                    nb.setMacAddress(ipmiLanInfo.getMacaddr());

                    nb.setIpaddr(ipmiLanInfo.getIpaddr());
                    nb.setGateway(ipmiLanInfo.getGateway());
                    nb.setNetmask(ipmiLanInfo.getNetmask());

                    controller.getNetworkBonds().add(nb);
                }
            }
        }
    }

    @Override
    public List<Temperature> getApplianceTemperatures(String applianceUuid) throws PelvemexException {
        validateDefaultUuid(applianceUuid);

        if (initPlatformInfoWrapper() == null) {
            return null;
        }

        List<Temperature> temperatures = new ArrayList<Temperature>();
        for (com.pelvemex.ipc.generated.Temperature info : platformInfo.temperatureList) {
            temperatures.add(toTemperature(info));
        }
        return temperatures;
    }

    @Override
    public List<ApplianceController> getControllers(String applianceUuid) throws PelvemexException {
        validateDefaultUuid(applianceUuid);

        if (initPlatformInfoWrapper() == null) {
            return null;
        }

        ArrayList<ApplianceController> controllers = new ArrayList<ApplianceController>();
        for (ControllerInfo controllerInfo : platformInfo.controllerList) {
            controllers.add(toApplianceController(controllerInfo));
        }
        Appliance app = new Appliance(new AppliancePelvemexUuid());
        app.setControllers(controllers);
        updateHardwarePairState(app);
        return controllers;
    }

    @Override
    public ApplianceDescriptions getDescriptions() throws PelvemexException {
        ApplianceDescriptions descriptions = new ApplianceDescriptions();

        List<Temperature> temperatures = getApplianceTemperatures("default");
        descriptions.setTemperatureDescription(getApplianceTemperatureStatus(temperatures));

        String fanStatus = getApplianceFanStatus();
        descriptions.setFanDescription(fanStatus);

        String powerStatus = getAppliancePowerDescription();
        descriptions.setPowerDescription(powerStatus);

        Appliance app = new Appliance(new AppliancePelvemexUuid());
        updateHardwarePairState(app);
        String redandancy = app.getRedundancyDescription();
        descriptions.setRedundancyDescription(redandancy);

        return descriptions;
    }

    @Override
    public ApplianceOperationalInfo getOperationalInfo(String uuid) throws ResourceNotFoundException {
        ApplianceOperationalInfo applianceOpStatus = new ApplianceOperationalInfo();
        validateDefaultUuid(uuid);

        int numUnreadAlerts = 0;
        try {
            // Uses the same GetNotificationCount arguments as numUnreadAlerts in getAlertCounts,
            // so the two counts agree.
            numUnreadAlerts = new GetNotificationCount(false, "n", false, "a").execute();
        } catch (PersistenceException e) {
            logger.debug(e.getMessage());
        }

        applianceOpStatus.setSampleTime(new DateTime());
        applianceOpStatus.setAlertsUnreadCount(numUnreadAlerts);

        applianceOpStatus.setUptime("");
        try {
            applianceOpStatus.setUptime(Platform.get().getSystemUptime());
        } catch (Exception e) {
            logger.debug("Problem getting hardware status info:" + e.toString());
        }

        applianceOpStatus.setUrgentMessage(getApplianceManager().getUrgentMessage());

        applianceOpStatus.setIsFilesystemUp(true);
        // The filesystem counts as up only while isRealstoreAcceptingFiles reports true.
        if (!this.isFileSystemRunning()) {
            applianceOpStatus.setIsFilesystemUp(false);
        }

        try {
            applianceOpStatus.setEvalLicenseMessage(LicenseManager.getInstance().getEvalLicenseNotification());
        } catch (Exception e) {
            logger.error("Problem fetching Evaluation license usage/expiry message info:" + e.toString());
        }

        return applianceOpStatus;
    }

    // Refreshes the platform info cache in the background; only one refresh runs at a time.

    private static AtomicBoolean fetchingPlatformInfo = new AtomicBoolean(false);

    /**
     * Refreshes the cache through the enclosing broker's initPlatformInfoWrapper, so failures
     * count toward that broker's retry total. getAndSet lets only one run go ahead. A concurrent
     * run logs and returns at once instead of waiting. Even the winner fetches only if the cache
     * is older than platformCachesMaxAgeMs.
     */
    public class PlatformInfoAsyncUpdate implements Runnable {
        @Override
        public void run() {
            if (!fetchingPlatformInfo.getAndSet(true)) {
                try {
                    initPlatformInfoWrapper();
                } catch (Exception e) {
                    logger.debug("Failed to fetch the platform info asynchronously, reason: " + Log.backtrace(e));
                    logger.error("Failed to fetch the platform info asynchronously, reason: " + e);
                } finally {
                    // The flag is cleared in finally, so a failed refresh does not block later
                    // ones.
                    fetchingPlatformInfo.set(false);
                }
            } else {
                Log.log(Log.Message.UI_GET_PLATFORM_INFO_FAILED_GET_MORE_INFO_FAILED, "Concurrent attempt to refresh platfrom cache.");
            }
        }
    }

    /**
     * Process-wide singleton cache of disk encryption info. getDiskEncryptionInfo and
     * EncryptionInfoAsyncUpdate both write to it.
     */
    private static EncryptionInfoCache encryptionCache = EncryptionInfoCache.getInstance();

    /**
     * Set by getDiskEncryptionInfo through getAndSet before it starts a thread. Cleared by that
     * thread when it finishes, so only one background update runs at a time.
     */
    private static AtomicBoolean updatingEncryptionCache = new AtomicBoolean(false);

    /**
     * Runs encryptionCache.update() once. Failures are logged at debug level only, and the flag is
     * always cleared.
     */
    private class EncryptionInfoAsyncUpdate implements Runnable {
        @Override
        public void run() {
            try {
                encryptionCache.update();
            } catch (Exception e) {
                logger.debug("Failed to fetch the encryption info asynchronously, reason: " + Log.backtrace(e));
            } finally {
                updatingEncryptionCache.set(false);
            }
        }
    }

    @Override
    public ApplianceInfo getInfo(String uuid) throws ResourceNotFoundException {
        ApplianceInfo appliance = new ApplianceInfo();
        validateDefaultUuid(uuid);
        try {
            appliance.setOsVersion(getPlatform().getPlatformSoftwareVersion());
            appliance.setSerialNumber(getPlatform().getSystemSerialNumber());
            appliance.setModelName(getPlatform().getHardwareModel());
            appliance.setProductId(getPlatform().getProductId());
            // Reads the shared snapshot as it stands. It is not refreshed first, so these values
            // may be up to platformCachesMaxAgeMs old.
            appliance.setIsAllFlash(platformInfo.isAllFlash);
            appliance.setExpansionSupported(platformInfo.expansionSupported);
            appliance.setExpandable(platformInfo.isExpandable);
            appliance.setIsAdminPasswordSyncRequired(platformInfo.isPasswordSyncNeeded);
            appliance.setFilesystemId(com.pelvemex.util.Util.getFileSystemUUID());
            appliance.setIsFipsEncryptionEnabled(getPlatform().getDiskEncryptionInfo().getIsFipsEncryptionEnabled());
        } catch (Exception e) {
            logger.error("Problem getting hardware info:" + e.toString());
        }

        try {
            // The history is fetched twice: once for the debug line and once for the value.
            logger.debug4("Expansion history from FS : " + getExpansionHistory());
            appliance.setExpansionHistory(getExpansionHistory());
        } catch (Exception e) {
            logger.error("Problem getting capacity expansion history info : " + e.toString());
        }

        try {
            // Uses the cached usable disk size, converted from bytes to GiB.
            appliance.setCurrentCapacityGiB(com.pelvemex.util.Util.convertBytesToGiB(getServiceUtils().getUsableDiskSizeCached()));
        } catch (Exception e) {
            logger.error("Problem getting file system info:" + e.toString());
        }

        try {
            // The first-time setup counts as complete exactly when PelvemexSystem no longer
            // requires first-time configuration.
            appliance.setOutOfBoxCompleted(!getPelvemexSystem().requireFirstTimeConfiguration());
        } catch (Exception e) {
            logger.error("Problem getting db info:" + e.toString());
        }

        try {
            // Passes the snapshot's password-sync flag to the asynchronous resend. A failure is
            // logged and does not affect the returned info.
            ApplianceManagerImpl.getInstance().resendAdminPasswordAsync(platformInfo.isPasswordSyncNeeded);
        } catch (Exception ex) {
            logger.error("Failed to sync admin credentials to platform for remote management: " + Log.backtrace(ex));
        }

        try {
            // A new thread is started on every call. It refreshes only if no other refresh is
            // running and the cache has expired.
            new Thread(new PlatformInfoAsyncUpdate()).start();
        } catch (Exception e) {
            logger.error("Problem performing asynchronous update of platform cache info:" + e.toString());
        }

        return appliance;
    }

    @VisibleForTesting
    public PlatformInfoAsyncUpdate getPlatformInfoAsyncUpdateInstance() {
        return new PlatformInfoAsyncUpdate();
    }

    @VisibleForTesting
    public Platform getPlatform() {
        return Platform.get();
    }

    @VisibleForTesting
    public ServiceUtils getServiceUtils() {
        return ServiceUtils.getInstance();
    }

    @VisibleForTesting
    public PelvemexSystem getPelvemexSystem() {
        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        return new PelvemexSystem(credentialsProvider);
    }

    @VisibleForTesting
    public long getPlatformRefreshAttempts() {
        return platformRetryAttempts;
    }

    @VisibleForTesting
    public List<CapacityExpansionRecord> getExpansionHistory() throws PelvemexException {
        List<CapacityExpansionRecord> applianceExpansionEntries = null;
        List<ExpansionEntry> expansionEntries = shelfConfigManager.getExpansionHistory();
        if (expansionEntries != null && !expansionEntries.isEmpty()) {
            applianceExpansionEntries = new ArrayList<CapacityExpansionRecord>();
            for (ExpansionEntry expansionEntry : expansionEntries) {
                CapacityExpansionRecord applianceExpansionEntry = new CapacityExpansionRecord(new DateTime(
                        expansionEntry.getTimeStamp()), new Double(expansionEntry.getNumDevice()));
                applianceExpansionEntries.add(applianceExpansionEntry);
            }
        }
        return applianceExpansionEntries;
    }

    @Override
    public ApplianceUpgradeInfo getUpgradeInfo(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        ApplianceUpgradeInfo upgradeInfo = new ApplianceUpgradeInfo();
        Platform.acquireLock();
        try {
            upgradeInfo = new ApplianceUpgradeInfo(Platform.get().getUpgradeInfo());
        } catch (Exception e) {
            throw new PelvemexException(Log.log(Log.Message.OOTB_UPGRADE_EXEC_EXCEPTION, e.toString()));
        } finally {
            Platform.releaseLock();
        }
        return upgradeInfo;
    }

    @Override
    public void startUpgrade(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        Platform.acquireLock();
        try {
            Platform.get().startUpgrade();
        } catch (Exception e) {
            throw new PelvemexException("Error while upgrading Appliance " + e.getMessage()
                    + ". \nPlease refer to Alerts for more information.");

        } finally {
            Platform.releaseLock();
        }
    }

    @Override
    public ApplianceCustomizationInfo getApplianceCustomizationInfo(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        ApplianceCustomizationInfo customizationInfo = new ApplianceCustomizationInfo();
        try {
            customizationInfo.setReplicationInterfaceInstalled(Platform.get().isReplicationInterfaceInstalled());
            // The limit comes from the JVM system property api.replication.path.limit.max, default
            // 64. A non-numeric value throws NumberFormatException, which is reported under the
            // replication interface message.
            int maxReplicationPathConfigured = Integer.parseInt(System.getProperty(
                    "api.replication.path.limit.max", "64"));
            customizationInfo.setMaxReplicationPathsConfigured(maxReplicationPathConfigured);
            customizationInfo.setSpaceSavingSupported(com.pelvemex.util.Util.filesystemSupportsInlineCompression());
            customizationInfo.setBlockLevelDedupSupported(com.pelvemex.util.Util.filesystemSupportsBlockLevelDedup());
            return customizationInfo;
        } catch (Exception e) {
            customizationInfo.setReplicationInterfaceInstalled(false);
            throw new PelvemexException("Error checking if replication interface is installed on appliance:"
                    + e.toString());
        }
    }

    protected PelvemexSystemManagedObjects getPelvemexSystemManagedObjects() {
        if (pelvemexSystemManagedObjects == null) {
            pelvemexSystemManagedObjects = new PelvemexSystemManagedObjects(
                                                                        new PelvemexSystemCredentialsProvider(),
                                                                        HypervisorMultiplexor.getInstance());
        }
        return pelvemexSystemManagedObjects;
    }

    protected ApplianceManager getApplianceManager() {
        if (applianceManager == null) {
            applianceManager = ApplianceManagerImpl.getInstance();
        }
        return applianceManager;
    }

    @Override
    public ApplianceFailedComponents getFailedComponents(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        ApplianceFailedComponents failedComponents = new ApplianceFailedComponents();
        failedComponents.getFailedComponents().addAll(getFailedControllerComponents());
        failedComponents.getFailedComponents().addAll(getFailedDisks());
        failedComponents.getFailedComponents().addAll(getFailedApplianceComponents());
        return failedComponents;

    }

    /**
     * Reports chassis power supplies and fans whose description is non-blank. Each one is stamped
     * with the appliance serial number from the snapshot.
     */
    private List<ApplianceFailedComponent> getFailedApplianceComponents() throws PelvemexException {
        List<ApplianceFailedComponent> failedComponents = new ArrayList<ApplianceFailedComponent>();
        if (null != initPlatformInfoWrapper()) {
            if (!CollectionUtils.isEmpty(platformInfo.powerList)) {
                for (PowerInfo info : platformInfo.powerList) {
                    updateFailedComponentsList(failedComponents, info.locator, info.getDescription(),
                            platformInfo.getSerialNumber(), ApplianceComponentType.POWER_SUPPLY);
                }
            }
            if (!CollectionUtils.isEmpty(platformInfo.fanList)) {
                for (FanInfo info : platformInfo.fanList) {
                    updateFailedComponentsList(failedComponents, info.locator, info.getDescription(),
                            platformInfo.getSerialNumber(), ApplianceComponentType.FAN);
                }
            }
        }
        return failedComponents;
    }

    /**
     * Always returns a new empty list. getFailedComponents does not call it.
     */
    protected List<ApplianceFailedComponent> getFailedShelfComponents() throws PelvemexException {
        return new ArrayList<ApplianceFailedComponent>();
    }

    /**
     * Public so it can be called on its own. A disk counts as failed when its description is
     * non-blank.
     */
    public List<ApplianceFailedComponent> getFailedDisks() throws PelvemexException {
        List<ApplianceFailedComponent> failedComponents = new ArrayList<ApplianceFailedComponent>();
        if (null != initPlatformInfoWrapper() && !CollectionUtils.isEmpty(platformInfo.diskList)) {
            for (DiskInfo diskInfo : platformInfo.diskList) {
                updateFailedComponentsList(failedComponents, diskInfo.locator, diskInfo.getDescription(),
                        platformInfo.getSerialNumber(), ApplianceComponentType.DISK);
            }
        }
        return failedComponents;
    }

    /**
     * Checks each controller and its CPUs, fans, memory and adapters. A component's failure is
     * reported even when its controller is healthy.
     */
    public List<ApplianceFailedComponent> getFailedControllerComponents() throws PelvemexException {
        List<ApplianceFailedComponent> failedComponents = new ArrayList<ApplianceFailedComponent>();
        if (null != initPlatformInfoWrapper() && !CollectionUtils.isEmpty(platformInfo.controllerList)) {
            for (ControllerInfo controllerInfo : platformInfo.controllerList) {
                updateFailedComponentsList(failedComponents, controllerInfo.locator, controllerInfo.getDescription(),
                        platformInfo.getSerialNumber(), ApplianceComponentType.CONTROLLER);

                if (!CollectionUtils.isEmpty(controllerInfo.cpuList)) {
                    for (CpuInfo info : controllerInfo.cpuList) {
                        updateFailedComponentsList(failedComponents, info.locator, info.getDescription(),
                                platformInfo.getSerialNumber(), ApplianceComponentType.CPU);
                    }
                }
                if (!CollectionUtils.isEmpty(controllerInfo.fanList)) {
                    for (FanInfo info : controllerInfo.fanList) {
                        updateFailedComponentsList(failedComponents, info.locator, info.getDescription(),
                                platformInfo.getSerialNumber(), ApplianceComponentType.FAN);
                    }
                }

                if (!CollectionUtils.isEmpty(controllerInfo.memoryList)) {
                    for (MemoryInfo info : controllerInfo.memoryList) {
                        updateFailedComponentsList(failedComponents, info.locator, info.getDescription(),
                                platformInfo.getSerialNumber(), ApplianceComponentType.MEMORY);
                    }
                }
                if (!CollectionUtils.isEmpty(controllerInfo.adapterList)) {
                    for (AdapterInfo info : controllerInfo.adapterList) {
                        updateFailedComponentsList(failedComponents, info.locator, info.getDescription(),
                                platformInfo.getSerialNumber(), ApplianceComponentType.MISC);
                    }
                }
            }
        }

        return failedComponents;
    }

    /**
     * A non-blank description is what marks a component as failed. Blank ones are skipped.
     * Example: locator "PSU1" with description "no input" and type POWER_SUPPLY gives the
     * description "PSU1: no input" and the component type "POWER_SUPPLY".
     */
    private void updateFailedComponentsList(List<ApplianceFailedComponent> failedComponents, String locator,
            String description, String serialNumber, ApplianceComponentType type) {
        if (!StringUtils.isBlank(description)) {
            ApplianceFailedComponent failedComponent = new ApplianceFailedComponent();
            failedComponent.setDescription(locator + ": " + description);
            failedComponent.setSerialNumber(serialNumber);
            failedComponent.setComponentType(type.name());
            failedComponents.add(failedComponent);
        }
    }

    @Override
    public ApplianceSnmp getSnmpConfiguration(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        return new ApplianceSnmp(SnmpManager.getInstance().getSnmpConfiguration().getUsername(),
                getSnmpUsers("default"), getSnmpTargets("default"));
    }

    /**
     * Makes the stored users match the given list by username. An empty list changes nothing.
     * Otherwise, stored users missing from the list are deleted first, then every listed user is
     * written. Example: stored {a, b} and list [b, c] deletes a, rewrites b and writes c.
     */
    public void updateSnmpUsers(List<ApplianceSnmpUser> users) throws PelvemexException {
        if (users.isEmpty()) {
            return;
        }

        Set<String> usernameList = new HashSet<String>();
        for (ApplianceSnmpUser user : users) {
            usernameList.add(user.getUsername());
        }

        for (ApplianceSnmpUser user : getSnmpUsers("default")) {
            if (!usernameList.contains(user.getUsername())) {
                deleteSnmpUser(user.getUsername(), "default");
            }
        }

        for (ApplianceSnmpUser user : users) {
            updateSnmpUser(user, "default");
        }
    }

    /**
     * Makes the stored trap targets match the given list by id. Unlike the user sync, a null list
     * counts as empty, so every stored target is deleted.
     */
    public void updateSnmpTargets(List<ApplianceSnmpTarget> targets) throws PelvemexException {
        if (targets == null) {
            targets = new ArrayList<ApplianceSnmpTarget>();
        }
        Set<String> targetIdList = new HashSet<String>();
        for (ApplianceSnmpTarget target : targets) {
            targetIdList.add(target.getId());
        }

        for (ApplianceSnmpTarget target : getSnmpTargets("default")) {
            if (!targetIdList.contains(target.getId())) {
                deleteTrapTarget(target.getId(), "default");
            }
        }

        for (ApplianceSnmpTarget target : targets) {
            updateSnmpTarget(target, "default");
        }
    }

    @Override
    public void updateSnmpConfig(ApplianceSnmp entity, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        try {
            if (entity == null) {
                return;
            }
            updateSnmpUsers(entity.getUsers());

            SnmpConfiguration config = new SnmpConfiguration(entity.getUsername());
            SnmpManager.getInstance().updateSnmpConfiguration(config);

            updateSnmpTargets(entity.getTargets());
        } catch (Exception te) {
            // Every failure, validation included, reaches the caller as a PelvemexException carrying
            // only the message.
            throw new PelvemexException(te.getMessage());
        }
    }

    @Override
    public List<ApplianceSnmpUser> getSnmpUsers(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        Collection<SnmpV3User> list = SnmpManager.getInstance().getSnmpUsers();
        List<ApplianceSnmpUser> snmpUsers = new ArrayList<ApplianceSnmpUser>();
        for (SnmpV3User item : list) {
            ApplianceSnmpUser snmpUser = new ApplianceSnmpUser(
                                                               item.getUsername(),
                                                               ApplianceSnmpAuthProtocol.valueOf(item.getAuthProtocol().toUpperCase(
                                                                       Locale.ENGLISH)),
                                                               item.getAuthPassword(),
                                                               ApplianceSnmpPrivacyProtocol.valueOf(item.getPrivProtocol().toUpperCase(
                                                                       Locale.ENGLISH)),
                                                               item.getPrivPassword());
            snmpUsers.add(snmpUser);
        }
        return snmpUsers;
    }

    @Override
    public ApplianceSnmpUser getSnmpUser(String username, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        SnmpV3User user = SnmpManager.getInstance().getSnmpUser(username);
        if (user == null) {
            return null;
        }
        return new ApplianceSnmpUser(
                                     user.getUsername(),
                                     ApplianceSnmpAuthProtocol.valueOf(user.getAuthProtocol().toUpperCase(Locale.ENGLISH)),
                                     user.getAuthPassword(),
                                     ApplianceSnmpPrivacyProtocol.valueOf(user.getPrivProtocol().toUpperCase(
                                             Locale.ENGLISH)), user.getPrivPassword());
    }

    @Override
    public void updateSnmpUser(ApplianceSnmpUser entity, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        try {
            if (entity != null) {
                SnmpV3User user = new SnmpV3User(entity.getUsername(), entity.getAuthProtocol().name(),
                        entity.getAuthPassword(), entity.getPrivacyProtocol().name(), entity.getPrivacyPassword());
                SnmpManager.getInstance().updateSnmpUser(user);
            }
        } catch (Exception te) {
            throw new PelvemexException(te.getMessage());
        }
    }

    @Override
    public void deleteSnmpUser(String username, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        try {
            SnmpManager.getInstance().deleteSnmpUser(username);
        } catch (Exception te) {
            throw new PelvemexException(te.getMessage());
        }
    }

    @Override
    public List<ApplianceSnmpTarget> getSnmpTargets(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        Collection<TrapTarget> list = SnmpManager.getInstance().getTrapTargets();
        List<ApplianceSnmpTarget> snmpTargets = new ArrayList<ApplianceSnmpTarget>();
        for (TrapTarget item : list) {
            ApplianceSnmpTarget trapTarget = new ApplianceSnmpTarget(item.getId(), item.getUsername(), item.getHost(),
                    item.getPort());
            snmpTargets.add(trapTarget);
        }
        return snmpTargets;
    }

    @Override
    public ApplianceSnmpTarget getSnmpTarget(String id, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        TrapTarget target = SnmpManager.getInstance().getTrapTarget(id);
        if (target == null) {
            return null;
        }
        return new ApplianceSnmpTarget(target.getId(), target.getUsername(), target.getHost(), target.getPort());
    }

    @Override
    public void updateSnmpTarget(ApplianceSnmpTarget entity, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        try {
            if (entity != null) {
                TrapTarget target = new TrapTarget(entity.getId(), entity.getUsername(), entity.getHost(),
                        entity.getPort());
                SnmpManager.getInstance().updateTrapTarget(target);
            }
        } catch (Exception te) {
            throw new PelvemexException(te.getMessage());
        }
    }

    @Override
    public void deleteTrapTarget(String id, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        try {
            SnmpManager.getInstance().deleteSnmpTrapTarget(id);
        } catch (Exception te) {
            throw new PelvemexException(te.getMessage());
        }
    }

    /**
     * An Appliance whose overridden setters save each value to the system instead of only storing
     * it. updatePlatform reaches these setters by reflection, and setClusterIps calls
     * setConfigIpsInternal directly. A setter that fails records the failure in
     * lastOperationException and does not throw.
     */
    private class AppliancePropertiesImpl extends Appliance {

        /**
         * Holds the latest failure only: each failing step overwrites it.
         * getLastOperationException returns it and clears it.
         */
        private Exception lastOperationException;

        /**
         * A separate broker used by getSyslogForwarding. Creating it also resets the static
         * hardwareService.
         */
        private ApplianceBrokerImpl broker;

        private AppliancePropertiesImpl() {
            broker = new ApplianceBrokerImpl();
        }

        @Override
        public ApplianceSyslogForwarding getSyslogForwarding() {
            try {
                return broker.getSyslogForwardingConfig("default");
            } catch (ResourceNotFoundException e) {
                return null;
            }
        }

        @Override
        public void setSyslogForwarding(ApplianceSyslogForwarding syslogForwarding) {
            // Only the remote host is changed, and the other stored syslog settings are kept. A
            // failed save is logged and recorded in lastOperationException.
            SyslogForwardingConfiguration config = getApplianceManager().getSyslogForwardingConfig();
            config.setRemoteHost(syslogForwarding.getRemoteHost());
            try {
                getApplianceManager().updateSyslogForwardingConfig(config);
            } catch (ApplianceConfigException e) {
                logger.error(Log.backtrace(e));
                lastOperationException = e;
            }
        }

        /**
         * Tells PelvemexSystem that the essential settings are done. Only a ConfigurationException
         * from that call is recorded, and it replaces any failure the caller recorded earlier.
         * When the call succeeds, an earlier failure stays recorded.
         */
        private void setOOBAfterApplianceSettings(PelvemexSystem pelvemexSystem, Exception lastOperationException,
                String methodName) {
            try {
                pelvemexSystem.setOOBOnCompletionOfEssentialSettings();
            } catch (ConfigurationException e) {
                this.lastOperationException = new PelvemexException("Error setting OOB configuration after " + methodName
                        + " method : " + e.toString());
            }
        }

        @Override
        public void setConfigIps(List<ApplianceIp> ipConfigs) {
            try {
                ServiceGroupManagerImpl.getGlobalLock().writeLock().lock();

                validateNoClusterIp(ipConfigs);
                // Appends to the caller's list itself. The cluster IPs must be in the list because
                // setConfigIpsInternal replaces a bond's whole configuration.
                addAllClusterIps(ipConfigs);
                validateNoDuplicateIp(ipConfigs);
                setConfigIpsInternal(ipConfigs, false);
            } catch (ApplianceConfigException ace) {
                logger.info(ace);
                lastOperationException = ace;
            } catch (Exception e) {
                logger.debug(Log.backtrace(e));
                logger.error(e);
            } finally {
                ServiceGroupManagerImpl.getGlobalLock().writeLock().unlock();
            }
        }

        /**
         * Writes the full IP list through PelvemexSystem, grouped by network bond into one
         * DatastoreIpConfiguration each. Every field of a group is a comma-separated string, and
         * positions line up across fields. With isClusterIpConfig set, the first failure is
         * thrown. Otherwise failures go to lastOperationException, each later one replacing the
         * earlier, and the remaining steps still run.
         */
        public void setConfigIpsInternal(List<ApplianceIp> ipConfigs, boolean isClusterIpConfig) throws PelvemexException, ConfigurationException, ExecFailedException {

            PelvemexSystem.DatastoreIpConfiguration adminList = null;
            PelvemexSystem.DatastoreIpConfiguration dataList = null;
            PelvemexSystem.DatastoreIpConfiguration replList = null;
            String hostName = "";

            for (ApplianceIp ipConfig : ipConfigs) {
                String netBondName = ipConfig.getNetworkBond();
                // Defaults to the data list. Every branch below reassigns it or skips the entry.
                PelvemexSystem.DatastoreIpConfiguration currentList = dataList;
                if (netBondName.equals(ApplianceControllerNetworkBondType.NET_BOND_DATA.toString())) {
                    if (dataList == null) {
                        dataList = new PelvemexSystem.DatastoreIpConfiguration();
                    }
                    currentList = dataList;
                    // Each data entry overwrites the jumbo flag, so the last data-bond entry in
                    // the list decides it for the whole bond.
                    currentList.useJumboFrame = ipConfig.getIsJumboFrameEnabled();
                } else if (netBondName.equals(ApplianceControllerNetworkBondType.NET_BOND_ADMIN.toString())) {
                    if (adminList == null) {
                        adminList = new PelvemexSystem.DatastoreIpConfiguration();
                    }
                    currentList = adminList;
                    // The last admin entry with a non-empty hostname supplies the hostname. When
                    // none has one, an empty string is saved with the admin bond.
                    if (ipConfig.getHostname() != null && ipConfig.getHostname().length() > 0) {
                        hostName = ipConfig.getHostname();
                    }
                } else if (netBondName.equals(ApplianceControllerNetworkBondType.NET_BOND_REPL.toString())) {
                    if (replList == null) {
                        replList = new PelvemexSystem.DatastoreIpConfiguration();
                    }
                    currentList = replList;
                } else {
                    // An unknown bond name is thrown in the cluster path. Otherwise it is
                    // recorded, and the entry is skipped while the others are still saved.
                    PelvemexException te = new PelvemexException(
                            "Unexpected error: invalid network bond type for ip address:" + ipConfig.getIp());
                    if (isClusterIpConfig) {
                        throw te;
                    } else {
                        lastOperationException = te;
                        continue;
                    }
                }

                if (currentList.ip == null || currentList.ip.length() <= 0) {
                    currentList.ip = "";
                    currentList.netmask = "";
                    currentList.gateway = "";
                    currentList.vlanId = "";
                    currentList.serviceType = "";
                    currentList.ipType = "";
                } else {
                    currentList.ip += ",";
                    currentList.netmask += ",";
                    currentList.gateway += ",";
                    currentList.vlanId += ",";
                    currentList.serviceType += ",";
                    currentList.ipType += ",";
                }

                currentList.ip += ipConfig.getIp();
                currentList.netmask += ipConfig.getNetmask();
                // A null or blank gateway is written as "none", and others are trimmed, so every
                // position keeps a value.
                currentList.gateway += (ipConfig.getGateway() != null
                        && !ipConfig.getGateway().trim().isEmpty() ? ipConfig.getGateway().trim() : "none");
                currentList.vlanId += (StringUtils.isBlank(ipConfig.getVlanId()) ? "untagged" : ipConfig.getVlanId());
                // A non-blank sync-repl submount is the only thing that marks an entry "cluster".
                currentList.ipType += (StringUtils.isNotBlank(ipConfig.getSyncReplSubmount()) ? "cluster" : "local");
                // Admin and data service types map to ADMIN and DATA. Any other service type is
                // written as REPL.
                if (ipConfig.getServiceType().equals(ApplianceIp.ADMIN_SERVICE)) {
                    currentList.serviceType += (ServiceType.ADMIN.toString());
                } else if (ipConfig.getServiceType().equals(ApplianceIp.DATA_SERVICE)) {
                    currentList.serviceType += (ServiceType.DATA.toString());
                } else {
                    currentList.serviceType += (ServiceType.REPL.toString());
                }
            }

            PelvemexSystem pelvemexSystem = new PelvemexSystem(new PelvemexSystemCredentialsProvider());
            // A bond that had no entries in the list is not written at all. Its current
            // configuration is left as it is.
            if (adminList != null) {
                try {
                    logger.debug("saving admin->" + adminList.ip);
                    pelvemexSystem.setServiceIpConfiguration(PelvemexSystem.NicType.ADMIN, adminList, hostName, null);
                } catch (Exception e) {
                    logger.error("Problem saving admin ips:" + e);
                    if (isClusterIpConfig) {
                        throw e;
                    } else {
                        lastOperationException = e;
                    }
                }
            }
            if (dataList != null) {
                try {
                    logger.debug("saving data->" + dataList.ip);
                    pelvemexSystem.setServiceIpConfiguration(PelvemexSystem.NicType.DATA, dataList, "", null);
                } catch (Exception e) {
                    logger.error("Problem saving datastore ips:" + e);
                    if (isClusterIpConfig) {
                        throw e;
                    } else {
                        lastOperationException = e;
                    }
                }
            }
            // When the replication NIC check fails in the non-cluster path, the failure is
            // recorded and the NIC is treated as absent, so the replication bond is not written.
            boolean hasReplNICInstalled = false;
            try {
                hasReplNICInstalled = Platform.get().isReplicationInterfaceInstalled();
            } catch (Exception e) {
                logger.error("Problem saving datastore ips:" + e);
                if (isClusterIpConfig) {
                    throw e;
                } else {
                    lastOperationException = e;
                }
            }
            // With a replication NIC installed, the REPL configuration is written even when
            // replList is null. The debug line calls that case deleting every replication IP.
            if (hasReplNICInstalled) {
                try {
                    if (replList == null) {
                        logger.debug("deleteing all replication ips");
                    } else {
                        logger.debug("saving repl->" + replList.ip);
                    }
                    pelvemexSystem.setServiceIpConfiguration(PelvemexSystem.NicType.REPL, replList, "", null);
                } catch (Exception e) {
                    logger.error("Problem saving replication ips:" + e);
                    if (isClusterIpConfig) {
                        throw e;
                    } else {
                        lastOperationException = e;
                    }
                }
            }

            // The first-time-setup step runs only for user-submitted lists, not when setClusterIps
            // rewrites the IPs.
            if (!isClusterIpConfig) {
                setOOBAfterApplianceSettings(pelvemexSystem, lastOperationException, "setConfigIps");
            }
        }

        /**
         * Adds every sync-repl group's cluster IP to the list as a data-bond, data-service entry
         * carrying the group's submount. Their jumbo flag comes from the first data-bond entry in
         * the request, or from the stored setting (false when unset) when the request has none.
         */
        private void addAllClusterIps(List<ApplianceIp> ipConfigs) throws PelvemexException {
            boolean useJumboFrame = false;

            boolean jumboFrameValueFound = false;
            if (CollectionUtils.isNotEmpty(ipConfigs)) {
                for (ApplianceIp ipConfig : ipConfigs) {

                    if (ApplianceControllerNetworkBondType.NET_BOND_DATA.toString().equals(ipConfig.getNetworkBond())) {
                        useJumboFrame = ipConfig.getIsJumboFrameEnabled();
                        jumboFrameValueFound = true;
                        break;
                    }
                }
            }
            if (!jumboFrameValueFound) {
                logger.debug("Jumbo frame value not specified from incoming parameter. Use value from database instead.");
                try {
                    useJumboFrame = new GetSystemConfigValue(SystemConfigKey.DATASTORE_USE_JUMBO_FRAME).execute()
                            .getBooleanNotNull(false);
                } catch (Exception e) {
                    logger.error("Problem getting jumboFrame value:" + e.toString());
                    // This PelvemexException is not an ApplianceConfigException, so setConfigIps
                    // logs it but does not record it.
                    throw new PelvemexException(
                            "Internal error: Failed to retrieve jumbo frame value from database. If problem persists, please contact Pelvemex support.");
                }
            }

            Collection<GenericServiceGroup> allSyncReplServiceGroups = ServiceGroupManagerImpl.getInstance().getSyncReplServiceGroups();
            for (GenericServiceGroup syncReplSG : allSyncReplServiceGroups) {
                SyncReplConfig syncReplConfig = syncReplSG.getSyncReplConfig();
                // Assertions run only when the JVM enables them. Otherwise a group without a
                // sync-repl config fails on the next line.
                assert syncReplConfig != null;
                com.pelvemex.shared.IpConfig clusterIpConfig = syncReplConfig.getClusterIpConfig();

                ApplianceIp clusterIp = new ApplianceIp();
                clusterIp.setIp(clusterIpConfig.getIpAddress());
                clusterIp.setNetmask(clusterIpConfig.getNetmask());
                clusterIp.setGateway(clusterIpConfig.getGateway());
                if (clusterIpConfig.getVlanId() != null) {
                    clusterIp.setVlanId(clusterIpConfig.getVlanId());
                }
                clusterIp.setNetworkBond(ApplianceControllerNetworkBondType.NET_BOND_DATA.toString());
                clusterIp.setSyncReplSubmount(syncReplSG.getSyncReplSubmount());
                clusterIp.setServiceType(ApplianceIp.DATA_SERVICE);
                clusterIp.setIsJumboFrameEnabled(useJumboFrame);
                ipConfigs.add(clusterIp);
            }
        }

        @Override
        public void setLacpConfig(ApplianceLacp lacp) {

            try {
                PelvemexSystem pelvemexSystem = new PelvemexSystem(new PelvemexSystemCredentialsProvider());
                pelvemexSystem.setIsUseLACP(lacp.getIsAdminEnabled(), NicType.ADMIN);
                pelvemexSystem.setIsUseLACP(lacp.getIsDataEnabled(), NicType.DATA);
                boolean hasReplNICInstalled = false;
                try {
                    hasReplNICInstalled = Platform.get().isReplicationInterfaceInstalled();
                } catch (Exception e) {
                    logger.error("Error checking if repl interface installed" + e.toString());
                    lastOperationException = new PelvemexException("Error checking if repl interface installed"
                            + e.toString());
                }
                if (hasReplNICInstalled) {
                    pelvemexSystem.setIsUseLACP(lacp.getIsReplEnabled(), NicType.REPL);
                }
                super.setLacpConfig(lacp);
            } catch (ConfigurationException e) {
                lastOperationException = new PelvemexException("Error saving LACP configuration:" + e.toString());
            }
        }

        @Override
        public void setIpmiConfig(ApplianceIpmi ipmi) {

            // PelvemexSystem takes the IPMI settings in the v110 DTO, so each field is copied
            // across.
            com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi ipmi110 = new com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi();
            ipmi110.setGateway(ipmi.getGateway());
            ipmi110.setIpA(ipmi.getIpA());
            ipmi110.setIpB(ipmi.getIpB());
            ipmi110.setIsEnabled(ipmi.getIsEnabled());
            ipmi110.setNetmask(ipmi.getNetmask());
            ipmi110.setPassword(ipmi.getPassword());
            ipmi110.setUsername(ipmi.getUsername());
            ipmi110.setVlanId(ipmi.getVlanId());

            try {
                PelvemexSystem pelvemexSystem = new PelvemexSystem(new PelvemexSystemCredentialsProvider());
                pelvemexSystem.setIpmiConfig(ipmi110);
                // The stored IPMI value on this object changes only after PelvemexSystem accepts
                // the settings.
                super.setIpmiConfig(ipmi);
            } catch (ConfigurationException e) {
                lastOperationException = new PelvemexException("Error saving LACP configuration:" + e.toString());
            }
        }

        @Override
        public void setSnmpConfig(ApplianceSnmp snmpConfig) {

            try {
                // validate reports problems as a WebApplicationException whose entity is a
                // PelvemexError. Its message becomes the recorded error, or an empty message when
                // there is no entity.
                snmpConfig.validate();
                // Delegates to the enclosing broker's updateSnmpConfig, so users, the username and
                // targets are synced in that order.
                updateSnmpConfig(snmpConfig, "default");
                super.setSnmpConfig(snmpConfig);
            } catch (PelvemexException e) {
                lastOperationException = e;
            } catch (WebApplicationException e) {
                PelvemexError error = (PelvemexError) e.getResponse().getEntity();
                String errorText = "";
                if (error != null) {
                    errorText = error.getMessage();
                }
                logger.error("ApplianceSnmp validation failed. Reason: " + errorText);
                lastOperationException = new PelvemexException(errorText);
            }

        }

        @Override
        public void setDnsConfig(ApplianceDns dnsSettings) {
            PelvemexSystem pelvemexSystem = new PelvemexSystem(new PelvemexSystemCredentialsProvider());
            boolean isDNSChanged = false;
            try {
                DnsConfiguration config = new DnsConfiguration();
                config.primaryDns = dnsSettings.getDnsPrimary();
                config.secondaryDns = dnsSettings.getDnsSecondary();

                isDNSChanged = pelvemexSystem.setDnsConfiguration(config);

                super.setDnsConfig(dnsSettings);
            } catch (PelvemexSystem.ConfigurationException e) {
                lastOperationException = new PelvemexException("Error saving DNS configuration:" + e.toString());
            }

            setOOBAfterApplianceSettings(pelvemexSystem, lastOperationException, "setDnsConfig");

            if (isDNSChanged) {
                CriticalActionPromptLedger.getInstance().addCriticalActionPromptFromAction(
                        ApiActionType.RESTART_WEBSEVER.toString(), CriticalActionPromptLedger.DNS_CHANGE);
            }
        }

        @Override
        public void setDateTimeConfig(ApplianceDateTime dtSettings) {

            PelvemexSystem pelvemexSystem = new PelvemexSystem(new PelvemexSystemCredentialsProvider());
            boolean timeZoneChanged = false;
            boolean isValid = false;
            try {
                TimeConfiguration config = new TimeConfiguration();
                config.timeZone = dtSettings.getTimezone();
                config.ntpServer1 = dtSettings.getNtpPrimary();
                config.ntpServer2 = dtSettings.getNtpSecondary();
                config.useNtp = dtSettings.getUseNtp();
                config.day = dtSettings.getDay();
                config.month = dtSettings.getMonth();
                config.time = dtSettings.getTime();
                config.year = dtSettings.getYear();

                timeZoneChanged = pelvemexSystem.isTimeZoneChanged(config.timeZone);

                isValid = pelvemexSystem.setTimeConfiguration(config);
                super.setDateTimeConfig(dtSettings);

                // Reached only after a save that did not throw, so SoapTrafficListener is told
                // about time changes that actually took effect.
                SoapTrafficListener.setTimeChanged();
            } catch (PelvemexSystem.ConfigurationException e) {
                lastOperationException = new PelvemexException("Error saving Date Time configuration:" + e.toString());
            }

            setOOBAfterApplianceSettings(pelvemexSystem, lastOperationException, "setDnsConfig");

            if (timeZoneChanged && isValid) {
                CriticalActionPromptLedger.getInstance().addCriticalActionPromptFromAction(
                        ApiActionType.RESTART_WEBSEVER.toString(), CriticalActionPromptLedger.TIME_ZONE_CHANGE);
            }
        }

        @Override
        public void setSupportConfig(ApplianceSupport asSettings) {

            PelvemexSystem pelvemexSystem = new PelvemexSystem(new PelvemexSystemCredentialsProvider());
            try {
                SupportConfiguration config = new SupportConfiguration();
                config.optIn = asSettings.getIsEnabled();
                config.name = asSettings.getContact();
                config.email = asSettings.getEmail();
                config.phone = asSettings.getPhone();
                config.location = asSettings.getLocation();
                config.proxyHost = asSettings.getWebProxyHostname();
                config.proxyPort = asSettings.getWebProxyPort();
                config.proxyUsername = asSettings.getWebProxyUsername();
                config.proxyPassword = asSettings.getWebProxyPassword();

                pelvemexSystem.setSupportConfiguration(config, true);

                super.setSupportConfig(asSettings);
            } catch (PelvemexSystem.ConfigurationException e) {
                lastOperationException = new PelvemexException("Error saving Autosupport configuration:" + e.toString());
            }
        }

        @Override
        public void setEmailConfig(ApplianceEmail email) {
            PelvemexSystem pelvemexSystem = new PelvemexSystem(new PelvemexSystemCredentialsProvider());
            try {
                EmailClientConfiguration config = new EmailClientConfiguration();
                config.toAddresses = email.getToEmail();
                config.fromAddress = email.getFromEmail();
                config.smtpHost = email.getSmtpHost();

                config.ssl = email.getSmtpConnection() == ApplianceEmailConnectionType.SSL;
                config.tls = email.getSmtpConnection() == ApplianceEmailConnectionType.TLS;

                config.smtpPort = email.getSmtpPort();
                config.smtpSslPort = email.getSmtpSSLPort();

                config.useAuthentication = email.getSmtpIsLoginRequired();

                config.username = email.getUsername();
                config.password = email.getPassword();

                config.emailNoticeLevel = 0;
                if (email.getEmailNoticeLevel() == EmailNoticeLevelType.ALERTS_AND_SOME_NOTICES) {
                    config.emailNoticeLevel = 1;
                } else if (email.getEmailNoticeLevel() == EmailNoticeLevelType.ALERTS_AND_ALL_NOTICES) {
                    config.emailNoticeLevel = 2;
                }

                pelvemexSystem.setAlertsConfiguration(config);

                super.setEmailConfig(email);
            } catch (PelvemexSystem.ConfigurationException e) {
                lastOperationException = new PelvemexException("Error saving Email configuration:" + e.toString());
            }

            setOOBAfterApplianceSettings(pelvemexSystem, lastOperationException, "setEmailConfig");
        }

        @Override
        public void setMaintenanceMode(ApplianceMaintenanceMode maintenanceMode) {

            try {
                // ApplianceAdapter converts the DTO to the manager's model before it is saved.
                getApplianceManager().setMaintenanceConfig(ApplianceAdapter.maintenanceModeToModel(maintenanceMode));
            } catch (ApplianceConfigException ex) {
                logger.debug(Log.backtrace(ex));

                lastOperationException = new PelvemexException("Error saving maintenance mode configuration: "
                        + ex.toString());
            }
        }

        @Override
        public void setAllowSnapshotIncompleteVm(ApplianceAllowSnapshotIncompleteVm config) {

            try {
                // Only the enabled flag is passed to the manager.
                getApplianceManager().setAllowSnapshotIncompleteVm(config.getIsEnabled());
            } catch (ApplianceConfigException ex) {
                logger.debug(Log.backtrace(ex));

                lastOperationException = new PelvemexException(
                        "Error saving allow snapshot incomplete VM configuration: " + ex.toString());
            }
        }

        @Override
        public void setHttpsProtocols(List<String> httpsProtocols) {
            if (CollectionUtils.isEmpty(httpsProtocols)) {
                lastOperationException = new ValidationException(INVALID_DATA, "Empty list of protocols recieved");
                return;
            }

            Set<String> protocols = Sets.newHashSet();
            // A lone "pelvemex_default", in any case, selects every supported protocol. Mixed with
            // other names, it is checked like any other name.
            if ((httpsProtocols.size() == 1) && httpsProtocols.get(0).equalsIgnoreCase(PELVEMEX_DEFAULT)) {
                protocols.addAll(supportedHttpsProtocols);
            } else {
                for (String s : httpsProtocols) {
                    if (supportedHttpsProtocols.contains(s)) {
                        protocols.add(s);
                    } else {
                        lastOperationException = new ValidationException(INVALID_DATA, s
                                + " is not a supported protocol. Supported values are " + supportedHttpsProtocols);
                        return;
                    }
                }
            }

            // SSLv2Hello on its own is rejected. It is accepted only together with at least one
            // other protocol.
            if ((protocols.size() == 1) && protocols.contains("SSLv2Hello")) {
                lastOperationException = new ValidationException(INVALID_DATA,
                        "Need at least one TLS protocol specified with 'SSLv2Hello'");
                return;
            }

            try {
                getApplianceManager().setHttpsProtocols(protocols);
            } catch (ApplianceConfigException ex) {
                logger.debug(Log.backtrace(ex));

                lastOperationException = new PelvemexException("Error saving HTTPS protocols configuration: "
                        + ex.toString());
            }
        }

        @Override
        public void setEnableApm(boolean enableApm) {
            try {
                getApplianceManager().setEnableApm(enableApm);
            } catch (ApplianceConfigException ex) {
                logger.debug(Log.backtrace(ex));

                lastOperationException = new PelvemexException("Error saving enable APM configuration: " + ex.toString());
            }
        }

        /**
         * Clears the recorded failure as it is read, so a failure is reported once and does not
         * fail the next property that updatePlatform applies.
         */
        private Exception getLastOperationException() {
            Exception t = lastOperationException;
            lastOperationException = null;
            return t;
        }
    }

    /**
     * Fails on the first sync-repl service group whose cluster IP appears in the list, naming that
     * group. Addresses are compared as exact strings.
     */
    private void validateNoClusterIp(List<ApplianceIp> ipConfigs) throws ApplianceConfigException {
        Collection<GenericServiceGroup> sgs = ServiceGroupManagerImpl.getInstance().getSyncReplServiceGroups();

        for (GenericServiceGroup sg : sgs) {
            String clusterIp = sg.getSyncReplConfig().getClusterIpConfig().getIpAddress();
            boolean found = false;
            for (ApplianceIp containedIp : ipConfigs) {
                if (containedIp.getIp().equals(clusterIp)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                throw new ApplianceConfigException("The IP address " + clusterIp
                        + " is being used by the synchronous replication Service Group " + sg.getName());
            }
        }
    }

    /**
     * Runs after addAllClusterIps, so it checks the submitted and cluster IPs together. Addresses
     * are compared as exact strings, so the first repeat throws.
     */
    private void validateNoDuplicateIp(List<ApplianceIp> ipConfigs) throws ApplianceConfigException {
        Set<String> temp = new HashSet<String>();
        for (ApplianceIp containedIp : ipConfigs) {
            if (!temp.add(containedIp.getIp())) {
                throw new ApplianceConfigException("Found duplicate IP address " + containedIp.getIp());
            }
        }
    }

    @Override
    public void testSNMP(ApplianceSnmp snmp, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        Exception exception = null;
        snmp.validate();

        ApplianceSnmpTarget testTarget = snmp.getTargets().get(0);
        ApplianceSnmpUser testUser = snmp.getUsers().get(0);
        testTarget.setUsername(testUser.getUsername());

        SnmpTrapTarget target = new SnmpTrapTarget();
        target.host = testTarget.getHost();

        try {
            // The host is checked before any trap is sent, so a bad host fails without contacting
            // the SNMP agent.
            HostUtil.validateHost(testTarget.getHost());
        } catch (Exception e) {
            throw new PelvemexException(e.getMessage());
        }

        target.userProfile = new USMProfile();
        target.userProfile.username = testUser.getUsername();
        // Protocols are passed to the agent as their intValue codes.
        target.userProfile.authProtocol = testUser.getAuthProtocol().intValue();
        target.userProfile.authPassword = testUser.getAuthPassword();
        target.userProfile.privProtocol = testUser.getPrivacyProtocol().intValue();
        target.userProfile.privPassword = testUser.getPrivacyPassword();

        int numOfRetry = 3;
        for (int i = 0; i < numOfRetry; i++) {
            // Cleared on each try, so a success on a later try leaves no error to throw.
            exception = null;
            try {
                SnmpAgentServiceFactory.getSnmpAgentService().sendTestTrap(target);
                break;
            } catch (TTransportException e) {
                exception = new PelvemexException("SNMP agent is not responding.");
                logger.info("Calling thrift sendTestTrap(" + target.userProfile.username + ") failed with exception: " + e.toString());
                if (StringUtils.contains(e.getMessage(), "SocketTimeoutException")) {
                    break;
                }
            } catch (Exception e) {
                exception = e;
                break;
            }
        }

        if (exception != null) {
            throw new PelvemexException(exception.getMessage());
        }
    }

    @Override
    public void testSyslogForwarding(ApplianceSyslogForwarding logForwarding, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        String theHost = logForwarding.getRemoteHost();
        Exception exception = null;
        int numOfRetry = 3;

        for (int i = 0; i < numOfRetry; i++) {
            exception = null;
            try {
                HostUtil.validateHost(theHost);
                SnmpAgentServiceFactory.getSnmpAgentService().sendTestSyslogMessage(theHost);
                break;
            } catch (TTransportException e) {
                exception = new PelvemexException("SNMP agent is not responding.");
                logger.info("Calling thrift sendTestSyslogMessage(" + theHost + ") failed with exception: " + e.toString());
            } catch (Exception e) {
                exception = e;
                break;
            }
        }

        if (exception != null) {
            throw new PelvemexException(exception.getMessage());
        }
    }

    @Override
    public ApplianceDns getDnsConfiguration(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        try {
            String primaryDns = new GetSystemConfigValue(SystemConfigKey.PRIMARY_DNS).execute().getStringNotNull();
            String secondaryDns = new GetSystemConfigValue(SystemConfigKey.SECONDARY_DNS).execute().getStringNotNull();
            return new ApplianceDns(primaryDns, secondaryDns);
        } catch (Exception e) {
            throw new PelvemexException(e.toString());
        }
    }

    @Override
    public ApplianceDateTime getDateTimeConfiguration(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        try {
            // NTP counts as enabled when the setting has never been stored.
            boolean useNtp = new GetSystemConfigValue(SystemConfigKey.TIME_USE_NTP).execute().getBooleanNotNull(true);
            String timeZone = new GetSystemConfigValue(SystemConfigKey.TIME_TIMEZONE).execute().getStringNotNull();
            String ntpPrimary = new GetSystemConfigValue(SystemConfigKey.TIME_NTP_SERVER_1).execute().getStringNotNull();
            String ntpSecondary = new GetSystemConfigValue(SystemConfigKey.TIME_NTP_SERVER_2).execute().getStringNotNull();
            return new ApplianceDateTime(useNtp, timeZone, ntpPrimary, ntpSecondary);
        } catch (Exception e) {
            throw new PelvemexException(e.toString());
        }
    }

    @Override
    public ApplianceSupport getAutoSupportConfiguration(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        try {
            // Opt-in defaults to true when the setting is unset.
            boolean optIn = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_OPT_IN).execute().getBooleanNotNull(
                    true);
            String name = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_NAME).execute()
                    .getStringNotNull();
            String email = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_EMAIL).execute()
                    .getStringNotNull();
            String phone = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_PHONE).execute()
                    .getStringNotNull();
            String location = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_LOCATION).execute()
                    .getStringNotNull();
            String proxyHost = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_PROXY_HOST).execute()
                    .getStringNotNull();
            SystemConfigValue proxyPortValue = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_PROXY_PORT)
                    .execute();
            // An unset proxy port is reported as -1.
            int proxyPort = proxyPortValue.isNull() ? -1 : proxyPortValue.getInt();
            String proxyUsername = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_PROXY_USERNAME).execute()
                    .getStringNotNull();
            String proxyPassword = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_PROXY_PASSWORD).execute()
                    .getStringNotNull();

            return new ApplianceSupport(optIn, name, email, phone, location, proxyHost, proxyPort, proxyUsername,
                    proxyPassword);
        } catch (Exception e) {
            throw new PelvemexException(e.toString());
        }
    }

    @Override
    public ApplianceEmail getEmailConfiguration(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        try {
            EmailClientConfiguration alertsConfig = PelvemexSystem.getEmailClientConfiguration();

            // When both are stored as true, SSL takes precedence over TLS.
            ApplianceEmailConnectionType smtpConnection = ApplianceEmailConnectionType.NO_SECURE_CONNECTION;
            if (alertsConfig.ssl) {
                smtpConnection = ApplianceEmailConnectionType.SSL;
            } else if (alertsConfig.tls) {
                smtpConnection = ApplianceEmailConnectionType.TLS;
            }

            EmailNoticeLevelType noticeType = EmailNoticeLevelType.ALERTS_ONLY;
            // Levels other than 1 and 2, such as 0, are reported as ALERTS_ONLY.
            if (alertsConfig.emailNoticeLevel == 1) {
                noticeType = EmailNoticeLevelType.ALERTS_AND_SOME_NOTICES;
            } else if (alertsConfig.emailNoticeLevel == 2) {
                noticeType = EmailNoticeLevelType.ALERTS_AND_ALL_NOTICES;
            }
            return new ApplianceEmail(alertsConfig.fromAddress, alertsConfig.toAddresses, alertsConfig.smtpHost,
                    alertsConfig.useAuthentication, smtpConnection, alertsConfig.smtpPort, alertsConfig.smtpSslPort,
                    alertsConfig.username, alertsConfig.password, noticeType);
        } catch (Exception e) {
            throw new PelvemexException(e.toString());
        }
    }

    @Override
    public ApplianceAlertCounts getAlertCounts(String uuid) throws PelvemexException {
        ApplianceAlertCounts ac = new ApplianceAlertCounts();
        validateDefaultUuid(uuid);

        try {
            ac.setNumUnreadAlerts(new GetNotificationCount(false, "n", false, "a").execute());
        } catch (PersistenceException e) {
            logger.debug(e.getMessage());
        }

        try {
            ac.setNumArchivedAlerts(new GetNotificationCount(false, "ac", false, "a").execute());
        } catch (Exception e) {
            logger.debug(e.getMessage());
        }
        try {
            ac.setNumInboxAlerts(new GetNotificationCount(true, "ac", false, "a").execute());
        } catch (Exception e) {
            logger.debug(e.getMessage());
        }
        try {
            ac.setNumArchivedNotices(new GetNotificationCount(false, "ac", false, "n").execute());
        } catch (Exception e) {
            logger.debug(e.getMessage());
        }
        try {
            ac.setNumInboxNotices(new GetNotificationCount(true, "ac", false, "n").execute());
        } catch (Exception e) {
            logger.debug(e.getMessage());
        }

        return ac;
    }

    @Override
    public RbacExternalConfig getRbacExternalConfig(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        // Returns the RBAC manager's current external auth config, converted by the v310 Adapter.
        com.pelvemex.rbac.model.RbacExternalConfig modelConfig = RbacManagerImpl.getInstance().getConfig();
        return Adapter.adaptToDtoConfig(modelConfig);
    }

    @Override
    public void setRbacExternalConfig(RbacExternalConfig newConfig, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        try {
            if (newConfig.getType() == AuthConfigType.NONE) {
                RbacManagerImpl.getInstance().deleteConfig();
            } else {
                com.pelvemex.rbac.model.RbacExternalConfig modelConfig = Adapter.adaptToConfig(newConfig);
                RbacManagerImpl.getInstance().saveConfig(modelConfig);
            }
        } catch (Exception e) {
            throw new PelvemexException("Error saving AD/LDAP configuration: " + e.toString());
        }
    }

    @Override
    public List<RbacTestResult> testRbacExternalConfig(RbacExternalConfig newConfig, String uuid)
            throws PelvemexException {
        validateDefaultUuid(uuid);
        try {
            com.pelvemex.rbac.model.RbacExternalConfig modelConfig = Adapter.adaptToConfig(newConfig);
            String shortHostName = RbacManagerImpl.getInstance().getSmbConfig().getServicePrincipalHostName();
            List<com.pelvemex.rbac.model.RbacTestResult> result = RbacManagerImpl.getInstance().testConfig(modelConfig,
                    shortHostName);
            return com.pelvemex.rbac.v310.Adapter.adaptToRbacTestResult(result);
        } catch (Exception e) {
            throw new PelvemexException("Error testing AD/LDAP configuration: " + e.toString());
        }
    }

    @Override
    public Collection<Certificate> getCertificates(String uuid) throws ResourceNotFoundException {
        Collection<Certificate> result = new ArrayList<Certificate>();
        validateDefaultUuid(uuid);
        try {
            Collection<com.pelvemex.cert.model.Certificate> signedCerts = CertManagerImpl.getInstance().getSignedCert();
            if (signedCerts != null && !signedCerts.isEmpty()) {
                for (com.pelvemex.cert.model.Certificate cert : signedCerts) {
                    result.add(com.pelvemex.cert.v310.Adapter.toDto(cert));
                }
            }
        } catch (Exception ex) {
            logger.debug(Log.backtrace(ex));
        }
        try {
            Collection<com.pelvemex.cert.model.Certificate> cacerts = CertManagerImpl.getInstance().getCaCerts();
            for (com.pelvemex.cert.model.Certificate cert : cacerts) {
                result.add(com.pelvemex.cert.v310.Adapter.toDto(cert));
            }
        } catch (Exception ex) {
            logger.debug(Log.backtrace(ex));
        }
        return result;
    }

    @Override
    public Collection<Certificate> getCertificate(String certId, String uuid) throws ResourceNotFoundException {
        Collection<Certificate> result = new ArrayList<Certificate>();
        validateDefaultUuid(uuid);
        try {
            Collection<com.pelvemex.cert.model.Certificate> signedCerts = CertManagerImpl.getInstance().getSignedCert();
            if (signedCerts != null && !signedCerts.isEmpty()) {
                for (com.pelvemex.cert.model.Certificate cert : signedCerts) {
                    if (cert.getId().equals(certId)) {
                        result.add(com.pelvemex.cert.v310.Adapter.toDto(cert));
                        return result;
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug(Log.backtrace(ex));
        }
        try {
            Collection<com.pelvemex.cert.model.Certificate> cacerts = CertManagerImpl.getInstance().getCaCerts();
            for (com.pelvemex.cert.model.Certificate cert : cacerts) {
                if (cert.getId().equals(certId)) {
                    result.add(com.pelvemex.cert.v310.Adapter.toDto(cert));
                    return result;
                }
            }
        } catch (Exception ex) {
            logger.debug(Log.backtrace(ex));
        }
        return result;
    }

    @Override
    public void addCertificate(boolean signed, String content, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        try {
            if (signed) {
                CertManagerImpl.getInstance().createSignedCert(content);
                CriticalActionPromptLedger.getInstance().addCriticalActionPromptFromAction(
                        ApiActionType.RESTART_WEBSEVER.toString(), CriticalActionPromptLedger.HOST_CERTIFICATE_CHANGE);
            } else {
                CertManagerImpl.getInstance().createCaCert(content);
            }
        } catch (com.pelvemex.util.PelvemexException ex) {
            throw new PelvemexException(ex);
        }
    }

    @Override
    public void deleteCertificate(String certId, String uuid) throws ResourceNotFoundException {
        validateDefaultUuid(uuid);
        try {
            Collection<com.pelvemex.cert.model.Certificate> signedCerts = CertManagerImpl.getInstance().getSignedCert();
            if (signedCerts != null && !signedCerts.isEmpty()) {
                com.pelvemex.cert.model.Certificate signedCert = signedCerts.iterator().next();
                if (signedCert.getId().equals(certId)) {
                    CertManagerImpl.getInstance().deleteSignedCertAndPrivateKey();
                    CriticalActionPromptLedger.getInstance().addCriticalActionPromptFromAction(
                            ApiActionType.RESTART_WEBSEVER.toString(),
                            CriticalActionPromptLedger.HOST_CERTIFICATE_CHANGE);
                    return;
                }
            }
        } catch (Exception ex) {
            logger.debug(Log.backtrace(ex));
        }
        try {
            Collection<com.pelvemex.cert.model.Certificate> certs = CertManagerImpl.getInstance().getCaCert(certId);
            if (certs != null && !certs.isEmpty()) {
                CertManagerImpl.getInstance().deleteCaCert(certId);
            }
        } catch (Exception ex) {
            logger.debug(Log.backtrace(ex));
        }
    }

    @Override
    public void generateCertificate(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        try {
            CertManagerImpl.getInstance().generateHostKeyAndCertWithSAN(null, null);
            CriticalActionPromptLedger.getInstance().addCriticalActionPromptFromAction(
                    ApiActionType.RESTART_WEBSEVER.toString(), CriticalActionPromptLedger.HOST_CERTIFICATE_CHANGE);
        } catch (com.pelvemex.util.PelvemexException ex) {
            throw new PelvemexException(ex);
        }
    }

    @Override
    public ApplianceMaintenanceMode getMaintenanceMode(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        // Reads the stored maintenance settings and converts them with ApplianceAdapter.
        return ApplianceAdapter.maintenanceModeToDto(getApplianceManager().getMaintenanceConfig());
    }

    @Override
    public ApplianceDiskEncryptionInfo getDiskEncryptionInfo(String uuid, boolean refresh) throws PelvemexException {
        validateDefaultUuid(uuid);
        String model = System.getProperty("platformhardwaremodelprop", "");
        if ((model.toLowerCase().indexOf(License.LicenseModelType.T445.name().toLowerCase()) == -1)
                && (model.toLowerCase()
                        .indexOf(License.LicenseModelType.T540.name().toLowerCase()) == -1)) {
            boolean hasLicense = LicenseManager.getInstance().checkHasValidLicenseForFeature(LicenseFeatureType.CRPT);
            if (!hasLicense) {
                ApplianceDiskEncryptionInfo info = new ApplianceDiskEncryptionInfo();
                info.setState(ApplianceEncryptionState.DISABLED);
                return info;
            } else {
                if (refresh) {
                    ApplianceDiskEncryptionInfo encryptionInfo = null;
                    Exception exception = null;
                    try {
                        encryptionInfo = com.pelvemex.securevm.Adapter.toApplianceDiskEncryptionInfoDto(Platform.get().getDiskEncryptionInfo());
                    } catch (Exception e) {
                        exception =  new PelvemexException(Log.log(Log.Message.OOTB_DISKENCRYPTION_EXEC_EXCEPTION, Util.getMessage(e)));
                    }
                    // The failure is stored with the cache instead of being thrown, so what the
                    // caller sees depends on encryptionCache.getCache.
                    encryptionCache.setCache(encryptionInfo, exception);
                } else if (!updatingEncryptionCache.getAndSet(true)) {
                    new Thread(new EncryptionInfoAsyncUpdate()).start();
                }

                // On the non-refresh path, the thread started just above may not have finished, so
                // this can be the value from before that update.
                return encryptionCache.getCache();
            }
        } else {
            ApplianceDiskEncryptionInfo info = new ApplianceDiskEncryptionInfo();
            info.setState(ApplianceEncryptionState.NONE);
            return info;
        }
    }

    @Override
    public ApplianceDiskEncryptionResult setDiskEncryptionEnabled(boolean enable, String uuid, KeyServer config)
            throws PelvemexException {
        validateDefaultUuid(uuid);
        if (!enable) {
            throw new PelvemexException("Disk encryption can not be disabled.");
        }

        return validateKeyServerConfigAndCallPlatform(config, false);
    }

    @Override
    public ApplianceDiskEncryptionResult testDiskEncryption(String uuid, KeyServer config) throws PelvemexException {
        validateDefaultUuid(uuid);
        return validateKeyServerConfigAndCallPlatform(config, true);
    }

    /**
     * Checks are done in this order: model support (with a fresh encryption read), license, then
     * hosts. CA certificates are then written to one temp file and client certificates to a
     * certificate file and a key file, and the platform call runs under the global lock. Temp
     * files are removed on every exit path after they are created. Invalid certificates become
     * ValidationExceptions, and I/O problems become PelvemexExceptions.
     */
    public ApplianceDiskEncryptionResult validateKeyServerConfigAndCallPlatform(KeyServer config, boolean testOnly)
            throws PelvemexException {
        logger.debug("Recieved call to " + (testOnly ? "test" : "enable") + " keystore for config " + config.getHosts()
                + ":" + config.getPort());

        // Verify the hardware model supports Storage Encryption.
        ApplianceDiskEncryptionInfo applianceDiskEncryptionInfo = getDiskEncryptionInfo("default", true);
        // A fresh read is forced so the NONE check uses the platform's current state, not the
        // cache.
        if (applianceDiskEncryptionInfo.getState().equals(ApplianceEncryptionState.NONE)) {
            throw new UnsupportedModelException("Disk encryption is not supported on this VMstore.");
        }

        // Verify that the license is installed.
        if (!LicenseManager.getInstance().checkHasValidLicenseForFeature(LicenseFeatureType.CRPT)) {
            throw new MissingLicenseException("Disk encryption license is not installed.");
        }

        // If hosts are given, at least one of them must be a valid host name or IP address.
        if (CollectionUtils.isNotEmpty(config.getHosts())) {

            boolean oneValidHost = false;
            for (String host : config.getHosts()) {
                try {
                    // One host that passes validateHost is enough. Invalid hosts before it are
                    // only logged. An empty host list skips this check.
                    HostUtil.validateHost(StringUtils.trimToEmpty(host));
                    oneValidHost = true;
                    break;
                } catch (Exception e) {
                    // Continue if there is problem validating the host. We will check more hosts in the collection.
                    logger.debug("validateKeyServerConfigAndCallPlatform: found invalid hostname/ip: " + host);
                }
            }

            if (!oneValidHost) {
                throw new ValidationException(ValidationExceptionType.INVALID_DATA,
                                              "No valid external key server host or IP address found.");
            }
        }

        // The platform takes the CA certificates as a file path; the certificates are concatenated into a temp file.
        String caCertPath = "";
        String caCertContent = "";
        if (CollectionUtils.isNotEmpty(config.getServerCaCerts())) {
            for (Certificate c : config.getServerCaCerts()) {
                if (c != null) {
                    // Certificate contents are concatenated in list order, and null entries are
                    // skipped. When the combined text is empty, no file is created and the CA path
                    // stays "".
                    caCertContent += c.getContent();
                }
            }
        }

        File caCertFile = null;
        if (StringUtils.isNotEmpty(caCertContent)) {
            try {
                // Created in the JVM's default temp directory. The ".pem" suffix is only part of
                // the file name.
                caCertFile =  File.createTempFile("caCert", ".pem");
                CertManagerImpl.getInstance().createFilesFromCaCert(caCertFile, caCertContent);
                caCertPath = caCertFile.getAbsolutePath();
            } catch (IOException ex) {
                logger.debug("Failed handle CA certificate: " + Log.backtrace(ex));
                // Only the CA file can exist at this point, so it is the only one removed.
                deleteTempFiles(caCertFile);
                throw new PelvemexException("Failed handle CA certertificate: " + ex.toString());
            } catch (com.pelvemex.util.PelvemexException ex) {
                // Invalid certificate.
                deleteTempFiles(caCertFile);
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, ex.getMessage());
            }
        }

        // The client certificate content is split into a public certificate file and a private key file.
        String publicCertPath = "";
        String privateKeyPath = "";
        String clientCertContent = "";
        if (CollectionUtils.isNotEmpty(config.getClientCerts())) {
            for (Certificate c : config.getClientCerts()) {
                if (c != null) {
                    clientCertContent += c.getContent();
                }
            }
        }

        File publicCertFile = null;
        File privateKeyFile = null;
        if (StringUtils.isNotEmpty(clientCertContent)) {
            try {
                publicCertFile = File.createTempFile("publicCert", ".pem");
                privateKeyFile = File.createTempFile("privateKey", ".pem");
                // One concatenated text is split by the certificate manager into the public
                // certificate file and the private key file.
                CertManagerImpl.getInstance().createFilesFromSignedCerts(publicCertFile, privateKeyFile,
                                                                           clientCertContent);
                publicCertPath = publicCertFile.getAbsolutePath();
                privateKeyPath = privateKeyFile.getAbsolutePath();
            } catch (IOException ex) {
                logger.debug("Failed to handle client certificate: " + Log.backtrace(ex));
                // Removes the CA file from the earlier step as well as any client files created so
                // far.
                deleteTempFiles(caCertFile, publicCertFile, privateKeyFile);
                throw new PelvemexException("Failed to handle client certificate: " + ex.toString());
            } catch (com.pelvemex.util.PelvemexException ex) {
                // Invalid certificate.
                deleteTempFiles(caCertFile, publicCertFile, privateKeyFile);
                throw new ValidationException(ValidationExceptionType.INVALID_DATA, "Failed to handle client certificate, " + ex.getMessage());
            }
        }

        try {
            Platform.acquireLock();
            // Empty path strings tell the platform that no file of that kind was supplied.
            return com.pelvemex.securevm.Adapter.toApplianceDiskResultDto(
                    Platform.get().testAndEnableEncryption(config.getPort(), config.getHosts(),
                                                           publicCertPath, privateKeyPath,
                                                           caCertPath, testOnly));
        } catch (Exception e) {
            String message = "Failed to " + (testOnly ? "test" : "enable") + " disk encryption. ";
            logger.error(message + e);
            throw new PelvemexException(Log.log(Log.Message.OOTB_DISKENCRYPTION_EXEC_EXCEPTION, message));
        } finally {
            Platform.releaseLock();
            // The certificate and key files are deleted after the platform call whether it worked
            // or not.
            deleteTempFiles(caCertFile, publicCertFile, privateKeyFile);
        }
    }

    /**
     * Null-safe. Files that no longer exist are skipped, and the result of delete is ignored.
     */
    private static void deleteTempFiles(File... files) {
        for (File f : files) {
            if ((f != null) && f.exists()) {
                f.delete();
            }
        }
    }

    @Override
    public void rotateEncryptionKey(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        ApplianceDiskEncryptionInfo applianceDiskEncryptionInfo = getDiskEncryptionInfo("default", true);
        if (applianceDiskEncryptionInfo.getState().equals(ApplianceEncryptionState.NONE)) {
            throw new PelvemexException("Disk encryption is not supported on this VMstore.");
        }

        // Verify that the license is installed.
        if (!LicenseManager.getInstance().checkHasValidLicenseForFeature(LicenseFeatureType.CRPT)) {
            throw new PelvemexException("Disk encryption license is not installed.");
        }

        try {
            Platform.acquireLock();
            try {
                Platform.get().rotateEncryptionKey();
            } finally {
                Platform.releaseLock();
            }
        } catch (Exception e) {
            logger.error("Failed to rotate disk encryption key:" + e);
            throw new PelvemexException(Log.log(Log.Message.OOTB_DISKENCRYPTION_EXEC_EXCEPTION,
                                              "Failed to rotate disk encryption key. Please, try again. If the problem persists contact support."));
        }
    }

    @Override
    public List<String> getTimezones(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        try {
            return pelvemexSystem.getAllTimeZoneCodes();
        } catch (Exception e) {
            logger.error("Failed to get timezones:" + e);
            throw new PelvemexException(Log.log(Log.Message.EMPTY_MSG, e.toString()));
        }
    }

    @Override
    public String testAlertEmail(ApplianceEmail email, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        PelvemexSystem pelvemexSystem = new PelvemexSystem(new PelvemexSystemCredentialsProvider());
        List<String> toAddresses = pelvemexSystem.getToAddress(email.getToEmail(), false);
        boolean isSsl = email.getSmtpConnection() == ApplianceEmailConnectionType.SSL;
        boolean isTls = email.getSmtpConnection() == ApplianceEmailConnectionType.TLS;
        return pelvemexSystem.sendTestEmail(toAddresses, email.getFromEmail(), email.getSmtpPort(),
                email.getSmtpHost(), isSsl, email.getSmtpSSLPort(), isTls, email.getSmtpIsLoginRequired(),
                email.getUsername(), email.getPassword());
    }

    @Override
    public void rebootAppliance(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        PelvemexSystem.setVmStoreIsShuttingDown(true);
        try {
            ApplianceReboot reboot = new ApplianceReboot();
            Thread th = new Thread(reboot);
            th.start();
        } catch (Exception e) {
            PelvemexSystem.setVmStoreIsShuttingDown(false);
            throw new PelvemexException(Log.log(Log.Message.UI_REBOOT_FAILED, e.getMessage()));
        }
    }

    @Override
    public void shutdownAppliance(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        synchronized (ApplianceBrokerImpl.class) {
            if (PelvemexSystem.isVmStoreShuttingDown()) {
                throw new PelvemexException(Log.log(Log.Message.UI_SHUTDOWN_IN_PROGRESS, "shutdown"));
            }
            PelvemexSystem.setVmStoreIsShuttingDown(true);
        }
        try {
            ApplianceShutdown shutdown = new ApplianceShutdown();
            Thread th = new Thread(shutdown);
            th.start();
        } catch (Exception e) {
            PelvemexSystem.setVmStoreIsShuttingDown(false);
            throw new PelvemexException(Log.log(Log.Message.UI_SHUTDOWN_FAILED, e.getMessage()));
        }
    }

    private void validateDefaultUuid(String uuid) throws ResourceNotFoundException {
        // Uuid.isDefault decides which ids are accepted. Every other id is reported as a missing
        // Appliance resource.
        if (!Uuid.isDefault(uuid)) {
            throw new ResourceNotFoundException(Appliance.class.getSimpleName(), uuid);
        }
    }

    private boolean isFileSystemRunning() {
        return com.pelvemex.util.Util.isRealstoreAcceptingFiles();
    }

    /**
     * Base for background power actions: it waits one second, then calls execute. An interrupted
     * sleep is logged and execute still runs. Failures are only logged, because the request that
     * started the thread has already returned.
     */
    private abstract class AppliancePowerOperation implements Runnable {

        public abstract void execute() throws Exception;

        @Override
        public void run() {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("TomcatStopper sleep exception:" + e);
            }
            try {
                execute();
            } catch (Exception e) {
                logger.error("Error with restart:" + e);
            }
        }
    }

    private class ApplianceShutdown extends AppliancePowerOperation {

        @Override
        public void execute() throws Exception {
            // The platform call runs under the global lock, which is released in finally.
            Platform.acquireLock();
            try {
                Platform.get().shutdownAppliance();
            } finally {
                Platform.releaseLock();
            }
        }
    }

    private class ApplianceReboot extends AppliancePowerOperation {

        @Override
        public void execute() throws Exception {
            Platform.acquireLock();
            try {
                Platform.get().rebootAppliance();
            } finally {
                Platform.releaseLock();
            }
        }
    }

    @Override
    public void failOver(String uuid) throws PelvemexException {

        validateDefaultUuid(uuid);
        try {
            Appliance app = new Appliance(new AppliancePelvemexUuid());
            updateHardwarePairState(app);
            String redandancy = app.getRedundancyDescription();
            if (!StringUtils.isNotBlank(redandancy)
                    || !Constants.AppliancePairState.REDUNDANT.name().equalsIgnoreCase(redandancy)) {
                throw new PelvemexException(Log.log(Log.Message.UI_FAILOVER_FAILED,
                        "Appliance Pair state is not REDUNDANT"));
            }
            Platform.acquireLock();
            try {
                Platform.get().failover();
            } finally {
                Platform.releaseLock();
            }
        } catch (Exception e) {
            throw new PelvemexException(Log.log(Log.Message.UI_FAILOVER_FAILED, e));
        }
    }

    @Override
    public ApplianceAllowSnapshotIncompleteVm getAllowSnapshotIncompleteVm(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        // Reads the stored flag through ApplianceManager and wraps it in the DTO.
        return new ApplianceAllowSnapshotIncompleteVm(getApplianceManager().getAllowSnapshotIncompleteVm());
    }

    @Override
    public boolean getEnableApm(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        return getApplianceManager().getEnableApm();
    }

    /**
     * Same one second pause and log-only failure handling as AppliancePowerOperation, used for
     * service restarts.
     */
    private abstract class TomcatRestartOperation implements Runnable {

        public abstract void execute() throws Exception;

        @Override
        public void run() {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("TomcatStopper sleep exception:" + e);
            }
            try {
                execute();
            } catch (Exception e) {
                logger.error("Error with Tomcat restart:" + e);
            }
        }
    }

    /**
     * Restarts the "tomcat" service through PelvemexSystem as the user named by the credentials
     * provider used in restartWebServer.
     */
    private class ApplianceTomcatRestart extends TomcatRestartOperation {

        private static final String serviceName = "tomcat";

        private String userName = "";

        private PelvemexSystem pelvemexSystem;

        public ApplianceTomcatRestart(PelvemexSystem pelvemexSystem, String userName) {
            this.pelvemexSystem = pelvemexSystem;
            this.userName = userName;
        }

        @Override
        public void execute() throws Exception {
            pelvemexSystem.restartService(serviceName, userName);
        }
    }

    @Override
    public void restartWebServer(String uuid) throws PelvemexException {
        try {

            validateDefaultUuid(uuid);

            Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
            PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
            ApplianceTomcatRestart applianceTomcatRestart = new ApplianceTomcatRestart(pelvemexSystem,
                    credentialsProvider.getUsername());
            Thread restartThread = new Thread(applianceTomcatRestart);
            restartThread.start();

        } catch (Exception e) {
            throw new PelvemexException(Log.log(Log.Message.RESTART_SERVICE_FAILED, "tomcat", e));
        }

    }

    @Override
    public String pingTpsServer(ApplianceSupport applianceSupport, String uuid) throws PelvemexException {
        try {

            validateDefaultUuid(uuid);

            Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
            PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
            return pelvemexSystem.pingTpsServer(applianceSupport.getWebProxyHostname(),
                    applianceSupport.getWebProxyPort(),
                    applianceSupport.getWebProxyUsername(),
                    applianceSupport.getWebProxyPassword());

        } catch (Exception e) {
            throw new PelvemexException("Error while pinging the TPS server for the appliance.", e);
        }

    }

    @Override
    public PingTestResult testPing(PingTestRequest pingTestRequest, String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        if (StringUtils.isBlank(pingTestRequest.getHostName())) {
            throw new ValidationException(
                    ValidationExceptionType.INVALID_PROPERTIES, "Host name or IP is null or empty.");
        }
        if (StringUtils.isBlank(pingTestRequest.getSourceIP())) {
            throw new ValidationException(
                    ValidationExceptionType.INVALID_PROPERTIES, "Source IP is null or empty.");
        }
        if (pingTestRequest.getPacketSize() < -1) {
            throw new ValidationException(
                    ValidationExceptionType.INVALID_PROPERTIES, "Packet size cannot be less than -1.");
        }
        try {
            com.pelvemex.platform.connectivity.model.PingTestRequest request = com.pelvemex.platform.connectivity.model.Adapter.adaptToPingTestRequest(
                    pingTestRequest);
            com.pelvemex.platform.connectivity.model.PingTestResult result = Platform.get().testPing(request);
            return com.pelvemex.platform.connectivity.model.Adapter.adaptToDtoPingTestResult(result);
        } catch (Exception e) {
            throw new PelvemexException(Log.log(Log.Message.TEST_PING_FAILED, e));
        }
    }

    @Override
    public List<Shelf> getApplianceShelves(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);
        return new ArrayList<Shelf>();
    }

    @Override
    public synchronized void addShelf(AddShelfConfig applianceShelfConfig, String uuid) throws PelvemexException {
    }

    @Override
    public synchronized ApplianceCapacityErrorInfo expandCapacity(String uuid) throws PelvemexException {
        ApplianceCapacityErrorInfo applianceCapacityErrorInfo = null;
        validateDefaultUuid(uuid);
        try {
            validateExpansionSupport();
            AddCapacityErrorInfo addCapacityErrorInfo = shelfConfigManager.expandCapacity(true);
            if (addCapacityErrorInfo != null) {
                applianceCapacityErrorInfo = new ApplianceCapacityErrorInfo(addCapacityErrorInfo.getErrorCode(),
                        addCapacityErrorInfo.getErrorName(), addCapacityErrorInfo.getErrorDescription(),
                        addCapacityErrorInfo.getErrorDetailedDescription());
                if (addCapacityErrorInfo.getErrorCode() != 0) {
                    Log.log(Log.Message.CAPACITY_EXPANSION_ERROR, applianceCapacityErrorInfo.toString());
                }
            }
        } catch (CapacityExpansionException ce) {
            // Expansion errors, including those from validateExpansionSupport, pass through
            // unchanged; other PelvemexExceptions are logged and wrapped as EXPAND_CAPACITY_FAILED.
            throw ce;
        } catch (PelvemexException e) {
            String msg = e.getMessage();
            Log.log(Log.Message.CAPACITY_EXPANSION_ERROR, msg);
            Log.log(Log.Message.CAPACITY_EXPANSION_NOT_SUPPORTED, Log.backtrace(e));
            throw new CapacityExpansionException(CapacityExpansionException.CapacityExpansionType.EXPAND_CAPACITY_FAILED, msg, false);
        }

        return applianceCapacityErrorInfo;
    }

    /**
     * Reads the shared snapshot without refreshing it. Any exception while reading the model
     * support flag, such as a null snapshot, counts as unsupported and raises
     * EXPAND_CAPACITY_INVALID_ARGUMENTS naming the model. A system that is not currently
     * expandable raises EXPAND_CAPACITY_FAILED.
     */
    public void validateExpansionSupport() throws PelvemexException {
        boolean supportsExpansion = true;
        String model = null;
        try {
            model = System.getProperty("platformhardwaremodelprop", "");
            supportsExpansion = platformInfo.expansionSupported;
        } catch (Exception e) {
            supportsExpansion = false;
        }

        String exceptionMsg = null;
        if (!supportsExpansion) {
            exceptionMsg = Log.log(Log.Message.CAPACITY_EXPANSION_NOT_SUPPORTED_BY_MODEL, model);
            throw new CapacityExpansionException(
                    CapacityExpansionException.CapacityExpansionType.EXPAND_CAPACITY_INVALID_ARGUMENTS,
                    exceptionMsg);
        }

        if (!platformInfo.isExpandable) {
            exceptionMsg = Log.log(Log.Message.CAPACITY_EXPANSION_NOT_SUPPORTED, "the system does not support expansion.");
            throw new CapacityExpansionException(CapacityExpansionException.CapacityExpansionType.EXPAND_CAPACITY_FAILED,
                    exceptionMsg);
        }
    }

    // Splits Tomcat's enabled-protocol string on ',' and '+', dropping '-' exclusions.
    private static final Pattern TOMCAT_TLS_ENABLED_PROTOCOL_SEP = Pattern.compile(",|\\+|-[^,+]+");
    private static final String TOMCAT_TLS_PROTOCOL_ALL = "all";
    /**
     * Replaces the shorthand "all" before splitting. For example, "all" becomes "TLSv1.1+TLSv1.2"
     * and then splits into [TLSv1.1, TLSv1.2].
     */
    static final String TOMCAT_TLS_PROTOCL_ALL_EXPANDED = "TLSv1.1+TLSv1.2";
    private static final String PELVEMEX_DEFAULT = "pelvemex_default";
    /**
     * Read once at class load from pelvemex.server.https.protocols and split on ',' without
     * trimming. A configured "TLSv1.1, TLSv1.2" therefore yields " TLSv1.2" with a leading space,
     * which is not equal to "TLSv1.2".
     */
    private static final List<String> supportedHttpsProtocols =
            new ArrayList<>(Arrays.asList(Constants.get("pelvemex.server.https.protocols", "TLSv1.1,TLSv1.2,SSLv2Hello").split(",")));

    static {
        // Seeds the shared cache at class load. lastPlatformInfoRefresh stays 0, so the first
        // initPlatformInfo call still fetches new data.
        platformInfo = ApplianceManagerImpl.getInstance().getInitializedPlatformInfo();
    }

    @Override
    public List<String> getHttpsProtocols(String uuid) throws PelvemexException {
        validateDefaultUuid(uuid);

        try {
            return Arrays.asList(TOMCAT_TLS_ENABLED_PROTOCOL_SEP.split(
                    Platform.get().getCurrentSecureProtocols().replace(TOMCAT_TLS_PROTOCOL_ALL,TOMCAT_TLS_PROTOCL_ALL_EXPANDED)));
        } catch (IOException e) {
            throw new PelvemexException(e);
        }
    }

    @Override
    public ApplianceStagingAreaInfo getStagingAreaInfo(String uuid) throws PelvemexException {
        return null;
    }

    @Override
    public List<Task> upgradeVMstores(String uuid, String softwareUuid, List<String> appliances) throws PelvemexException {
        return null;
    }

    @Override
    public Response deleteStagingAreaSoftware(String uuid, String softwareUuid, List<String> applianceUuids) throws PelvemexException {
        return null;
    }

    @Override
    public Response deleteStagingAreaSoftware(String uuid, String softwareUuid) throws PelvemexException {
        return null;
    }

    @Override
    public List<Task> cancelVMstoreUpgrades(String uuid, List<String> appliances) throws PelvemexException {
        return null;
    }

    /**
     * A code other than NO_ERROR becomes a PelvemexException naming it. That exception is rethrown
     * as is so the generic handler does not wrap it again.
     */
    @Override
    public FileSystemInfo getFileDirInfo(String uuid, String path) throws PelvemexException {
        validateDefaultUuid(uuid);

        FileSystemInfo fsInfo = new FileSystemInfo();
        try {
            // The path is passed to the file operations service unchanged. The reported size is
            // the directory's logical written size in bytes.
            DirOperationsResult dirOpResult = ServiceFactory.getFileOperationsService().getDirLogicalWrittenSize(path);
            if (dirOpResult.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                String errStr = "Unable to obtain file or directory information. Error code: " + dirOpResult.getErrorCode().toString();
                logger.debug(errStr);
                throw new PelvemexException(errStr);
            }
            // Set only after the error code check passes, so a returned FileSystemInfo always
            // describes a path the service resolved.
            fsInfo.setIsPath(true);
            fsInfo.setPath(path);
            fsInfo.setSizeInBytes(dirOpResult.dirLogicalWrittenSize);
        } catch (PelvemexException e) {
            throw e;
        } catch (Exception e) {
            logger.debug("Unable to obtain file or directory information.", e);
            throw new PelvemexException(e);
        }
        return fsInfo;
    }
}
