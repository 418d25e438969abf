/*
 * Serves the REST view of the one appliance: it reads hardware, network, SNMP, alert, certificate,
 * directory-auth and system settings from the platform service, the config database and several
 * managers, and maps them into API beans. getDefaultPlatform builds a single Appliance aliased
 * "default". Its hardware getters share one PlatformInfo, which is fetched lazily and cached on
 * the broker instance. Writes go through updatePlatform, which copies each requested property by
 * reflection onto an inner Appliance subclass; that subclass's setters persist the change and
 * record any failure, and updatePlatform checks for a failure after each property. SNMP users and
 * targets are reconciled against the stored set, and the test methods retry transport failures
 * when calling the SNMP agent service.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.SoapTrafficListener;
import com.pelvemex.api.rest.ApiSessionContext;
import com.pelvemex.api.rest.adapter.dto.domain.VMAdapter;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDateTime;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDns;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceEmail;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceEmail.ApplianceEmailConnectionType;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceEmail.EmailNoticeLevelType;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSupport;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v110.dto.domain.beans.Certificate;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v110.dto.domain.beans.alerts.ApplianceAlertCounts;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceComponent;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceComponent.ApplianceComponentType;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceController;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceController.ApplianceControllerRole;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceControllerNetworkBond;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceControllerNetworkBond.ApplianceControllerNetworkBondType;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceControllerNetworkBondPort;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceCustomizationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceDisk;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceDisk.ApplianceDiskState;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceDisk.ApplianceDiskType;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceFailedComponent;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceFailedComponents;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceLacp;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.Temperature;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpTarget;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpUser;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpUser.ApplianceSnmpAuthProtocol;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpUser.ApplianceSnmpPrivacyProtocol;
import com.pelvemex.api.rest.v300.broker.ApplianceBroker;
import com.pelvemex.api.rest.v300.dto.RbacExternalConfig;
import com.pelvemex.api.rest.v300.dto.RbacExternalConfig.AuthConfigType;
import com.pelvemex.api.rest.v300.dto.domain.Appliance;
import com.pelvemex.api.rest.v300.dto.domain.beans.ApplianceMaintenanceMode;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.RbacTestResult;
import com.pelvemex.broker.impl.v300.adapter.ApplianceAdapter;
import com.pelvemex.cert.CertManagerImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.transactions.GetNotificationCount;
import com.pelvemex.db.transactions.GetSystemConfigValue;
import com.pelvemex.ipc.client.PlatformServiceFactory;
import com.pelvemex.ipc.client.SnmpAgentServiceFactory;
import com.pelvemex.ipc.generated.AdapterInfo;
import com.pelvemex.ipc.generated.ControllerInfo;
import com.pelvemex.ipc.generated.CpuInfo;
import com.pelvemex.ipc.generated.DiskInfo;
import com.pelvemex.ipc.generated.FanInfo;
import com.pelvemex.ipc.generated.MemoryInfo;
import com.pelvemex.ipc.generated.NetBondInfo;
import com.pelvemex.ipc.generated.NetIfInfo;
import com.pelvemex.ipc.generated.PlatformInfo;
import com.pelvemex.ipc.generated.PowerInfo;
import com.pelvemex.ipc.generated.SnmpTrapTarget;
import com.pelvemex.ipc.generated.USMProfile;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystem.ConfigurationException;
import com.pelvemex.management.PelvemexSystem.DnsConfiguration;
import com.pelvemex.management.PelvemexSystem.EmailClientConfiguration;
import com.pelvemex.management.PelvemexSystem.SupportConfiguration;
import com.pelvemex.management.PelvemexSystem.TimeConfiguration;
import com.pelvemex.management.PelvemexSystemCredentialsProvider;
import com.pelvemex.management.PelvemexSystemManagedObjects;
import com.pelvemex.platform.AppliancePelvemexUuid;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.SyslogForwardingConfiguration;
import com.pelvemex.platform.config.ApplianceConfigException;
import com.pelvemex.platform.config.ApplianceManager;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Adapter;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.snmp.SnmpConfiguration;
import com.pelvemex.snmp.SnmpManager;
import com.pelvemex.snmp.SnmpV3User;
import com.pelvemex.snmp.TrapTarget;
import com.pelvemex.util.HostUtil;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.transport.TTransportException;
import org.azeckoski.reflectutils.ReflectUtils;

/**
 * Keeps two pieces of instance state: the cached platform info and the appliance manager. A new
 * instance, such as the one the inner properties class creates, therefore fetches platform data
 * again on its first hardware call.
 */
public class ApplianceBrokerImpl extends BaseManagedEntityBroker<Appliance> implements ApplianceBroker {
    /**
     * One static logger under the name "restapi", shared by every broker instance and by the inner
     * properties class.
     */
    protected static Logger logger = Logger.getLogger("restapi");

    /**
     * Static, so getPelvemexSystemManagedObjects creates it once on first use and every broker
     * instance then reuses that same object.
     */
    private static PelvemexSystemManagedObjects pelvemexSystemManagedObjects = null;
    /**
     * Per-instance cache filled by initPlatformInfo and never cleared. All hardware getters called
     * on one broker therefore read the same snapshot, even when they are called minutes apart.
     */
    private PlatformInfo platformInfo = null;

    public static boolean sFileUploadInProgress = false;

    /**
     * Stays null until getApplianceManager fills it from the manager singleton. A value assigned
     * to this field before that first call is used as is.
     */
    ApplianceManager applianceManager;

    /**
     * Never throws. Any Throwable from initPlatformInfo, even an Error, is logged with its
     * backtrace and turned into null. Callers such as getDisks and getControllers pass that null
     * on, and getDefaultPlatform lists the part as failed instead of failing the whole request.
     */
    private PlatformInfo initPlatformInfoWrapper() {
        try {
            return initPlatformInfo();
        } catch (Throwable t) {
            Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, Log.backtrace(t));
            return null;
        }
    }

    private PlatformInfo initPlatformInfo() throws PelvemexException {
        // Once a fetch has succeeded, later calls return the cached object without going to the
        // platform service again.
        if (platformInfo != null) {
            return platformInfo;
        }

        try {
            // The only place the platform service is asked for the full hardware inventory. The
            // result is stored in the field before the null check, so a null leaves the cache
            // empty and the next call tries the fetch again.
            platformInfo = PlatformServiceFactory.getPlatformService().getPlatformInfo();
            if (platformInfo == null) {
                throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED,
                        "No platform information found."));
            }
        } catch (Exception e) {
            // Every failure ends here, including the null-result exception thrown just above. It
            // is rethrown as a PelvemexException carrying the logged text of the original, so
            // callers see only that one exception type.
            throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, e.toString()));
        }
        return platformInfo;
    }

    @Override
    public Appliance getPlatform(Uuid uuid) {
        return null;
    }

    @Override
    public List<Appliance> getAllApplianceList() {
        return null;
    }

    @Override
    public List<Appliance> searchPlatforms(MultivaluedMap<String, String> queryParameters) {
        // ignore query parameters
        return null;
    }

    @Override
    public List<Appliance> getPlatforms(PageFilterSpec params) throws PelvemexException {
        // The appliance is a singleton, so the list always has exactly one element, built with the
        // same paging and field-query spec.
        return Collections.singletonList(getDefaultPlatform(params));
    }

    @Override
    public Appliance getDefaultPlatform(PageFilterSpec params) throws PelvemexException {
        // Collects the names of parts whose getter returned null. These are parts that could not
        // be read, and they are reported together in the error string rather than failing the
        // call.
        List<String> failedComponents = new ArrayList<String>();

        // The id comes from AppliancePelvemexUuid, converted to the 1.1 Uuid type the DTO expects.
        // The alias "default" is what getOperationalInfo and the update log use for this
        // appliance.
        Appliance appliance = new Appliance(VMAdapter.adaptUuidto110(new AppliancePelvemexUuid()));
        appliance.setLocalAlias("default");

        // A request with field queries gets only syslog forwarding, and only when that field is
        // asked for with "*". For example, syslogForwarding=* returns just the remote host. A
        // query on any other field returns an appliance that has only its id and alias.
        boolean hasFieldQueries = params.hasFieldQueries();
        String value = params.getFieldValueFromQueryMap("syslogForwarding");
        if (!hasFieldQueries || "*".equals(value)) {
            appliance.setSyslogForwarding(getSyslogForwardingConfig());
        }

        // Without field queries every section is filled. Getters that return null are tolerated,
        // while getters that throw PelvemexException, such as getConfigIps, getLacpConfiguration
        // or getDnsConfiguration, abort the whole call.
        if (!hasFieldQueries) {
            appliance.setInfo(getApplianceInfo());

            List<ApplianceDisk> disks = getDisks();
            if (disks == null) {
                failedComponents.add(ApplianceDisk.class.getSimpleName());
            }
            appliance.setDisks(disks);

            appliance.setCustomizationInfo(getApplianceCustomizationInfo());
            // Adds the IP entries straight onto this appliance instead of returning a copy. It can
            // throw after the admin IPs are already added.
            getConfigIps(appliance);
            // The "default" argument is accepted for the interface only; getOperationalInfo does
            // not read it.
            appliance.setOperationalInfo(getOperationalInfo("default"));

            ApplianceAlertCounts alertCounts = getAlertCounts();
            appliance.setAlertCounts(alertCounts);
            ApplianceLacp lacp = getLacpConfiguration();
            appliance.setLacpConfig(lacp);
            ApplianceIpmi ipmi = getIpmiConfiguration();
            appliance.setIpmiConfig(ipmi);

            appliance.setUpgradeInfo(getUpgradeInfo());

            ApplianceSnmp snmpConfig = getSnmpConfiguration();
            appliance.setSnmpConfig(snmpConfig);

            List<ApplianceController> controllers = getControllers();
            if (controllers == null) {
                failedComponents.add(ApplianceController.class.getSimpleName());
            }
            appliance.setControllers(controllers);
            // Runs after setControllers so the HA status parse can write OS versions into these
            // same controller objects. If the list came back null or empty, the method fetches the
            // controllers again.
            updateHardwarePairState(appliance);
            List<Temperature> temperatures = getApplianceTemperatures();
            if (temperatures == null) {
                failedComponents.add(Temperature.class.getSimpleName());
            }
            appliance.setTemperatures(temperatures);
            List<ApplianceComponent> applianceComponents = getApplianceComponents();
            if (applianceComponents == null) {
                failedComponents.add(ApplianceComponent.class.getSimpleName());
            }
            appliance.setComponents(applianceComponents);
            // A null temperature list yields an empty description here, while the list itself has
            // already been recorded as failed above.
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

            appliance.setDnsConfig(getDnsConfiguration());
            appliance.setDateTimeConfig(getDateTimeConfiguration());
            appliance.setSupportConfig(getAutoSupportConfiguration());
            appliance.setEmailConfig(getEmailConfiguration());

            appliance.setMaintenanceMode(getMaintenanceMode());

            // For example, if the disk list and fan status were both null, the error string ends
            // with "ApplianceDisk, Fan Status". The names appear in the order the getters run.
            if (CollectionUtils.isNotEmpty(failedComponents)) {
                String errorMsg = "Failed to collect property values for : " + StringUtils.join(failedComponents, ", ");
                appliance.setErrorString(errorMsg);
            }
        }
        return appliance;
    }

    /**
     * Fills the redundancy description from the first non-blank HA status line, and each
     * controller's OS version from its "Node #" section. Any failure, including a platform fetch
     * failure or a null locator, surfaces as PelvemexException. The placeholder text set first
     * stays in place whenever parsing fails before the first value is read.
     */
    private void updateHardwarePairState(Appliance appliance) throws PelvemexException {
        // This placeholder is replaced only once the first status line has been parsed. Any
        // failure after this point is rethrown as a PelvemexException.
        appliance.setRedundancyDescription("Get pair state programming error.");
        // A caller may pass an appliance whose controllers were never set, so they are fetched
        // here. If that fetch also yields null, the early return below stops the per-controller
        // work.
        if (appliance.getControllers() == null || appliance.getControllers().size() == 0) {
            List<ApplianceController> controllers = getControllers();
            appliance.setControllers(controllers);
        }

        try {
            ArrayList<String> lines = Platform.get().getHaStatus();

            int lineIdx = 0;
            int numLines = lines.size();
            // Leading blank lines are skipped, so the first line with text is taken as the overall
            // redundancy line.
            while (lineIdx < numLines && lines.get(lineIdx).trim().isEmpty()) {
                ++lineIdx;
            }
            // An empty or all-blank status output counts as a failure; it is caught below and
            // rethrown with the same message text.
            if (lineIdx == numLines) {
                throw new PelvemexException(Log.log(Log.Message.UI_GET_PLATFORM_INFO_FAILED_GET_MORE_INFO_FAILED,
                        "get more hardware information failed"));
            }

            // check redundancy state
            String redundancyDescription = parseHaStatusValue(lines.get(lineIdx), ":");
            appliance.setRedundancyDescription(redundancyDescription);
            if (appliance.getControllers() == null) {
                return;
            }

            // Each controller gets its own scan from the redundancy line onward, so the order of
            // sections in the output does not matter.
            for (ApplianceController controller : appliance.getControllers()) {
                if (controller == null) {
                    continue;
                }
                // Locator "b", in any case, maps to the "Node #1" section; every other locator,
                // "a" included, maps to "Node #0".
                String controllerLabel = controller.getLocator().equalsIgnoreCase("b") ? "Node #1" : "Node #0";
                int jLine = lineIdx;
                // Looks for a line whose trimmed text equals the label exactly.
                while (jLine < numLines && !lines.get(jLine).trim().equals(controllerLabel)) {
                    ++jLine;
                }
                // Steps past the label line. If the label was never found, jLine is already past
                // the end and the section loop below does nothing, so that controller's OS version
                // is left as it was.
                ++jLine;
                // The section ends at the next line starting with "Node #" or at the end of the
                // output.
                while (jLine < numLines && !lines.get(jLine).trim().startsWith("Node #")) {
                    String tmpStr = lines.get(jLine).trim();
                    String value = parseHaStatusValue(tmpStr, ":");
                    // The match is a case-insensitive substring test. If several lines in a
                    // section contain "release version", the last one wins. For example, "Release
                    // Version: 3.1" under "Node #0" gives controller "a" the OS version "3.1".
                    if (tmpStr.toLowerCase().indexOf("release version") > -1) {
                        // hardware status operating system version
                        controller.setOsVersion(value);
                    }
                    ++jLine;
                }
            }
        } catch (Exception e) {
            throw new PelvemexException(Log.log(Log.Message.UI_GET_PLATFORM_INFO_FAILED_GET_MORE_INFO_FAILED,
                    e.toString()));
        }
    }

    /**
     * Returns the trimmed text after the first separator. For "Release Version: 3.1" with ":",
     * indexOf gives 15, so the start is 16 and " 3.1" trims to "3.1". For the one-character
     * separator used here, a line without it gives -1 + 1 = 0, so the method returns "".
     */
    private String parseHaStatusValue(String tmpStr, String separator) {
        int iSeparator = tmpStr.indexOf(separator) + separator.length();
        String value = "";
        if (iSeparator > 0) {
            value = tmpStr.substring(iSeparator);
            if (value == null) {
                value = "";
            } else {
                value = value.trim();
            }
        }
        return value;
    }

    /**
     * Unlike getInfo, this also sets the product id, and it throws on an exec failure instead of
     * returning a partly filled bean.
     */
    public ApplianceInfo getApplianceInfo() throws PelvemexException {
        ApplianceInfo info = new ApplianceInfo();
        try {
            info.setModelName(Platform.get().getHardwareModel());
            info.setSerialNumber(Platform.get().getSystemSerialNumber());
            info.setOsVersion(Platform.get().getPlatformSoftwareVersion());
            info.setProductId(Platform.get().getProductId());
        } catch (ExecFailedException e) {
            throw new PelvemexException(Log.log(Log.Message.UI_GET_PLATFORM_INFO_FAILED, e.toString()));
        }
        return info;
    }

    @Override
    public ApplianceSyslogForwarding getSyslogForwardingConfig() {
        // Only the remote host is exposed; any other syslog settings in the stored configuration
        // stay hidden from the API bean.
        SyslogForwardingConfiguration config = getApplianceManager().getSyslogForwardingConfig();

        ApplianceSyslogForwarding applianceSyslogForwarding = new ApplianceSyslogForwarding();
        applianceSyslogForwarding.setRemoteHost(config.getRemoteHost());
        return applianceSyslogForwarding;
    }

    @Override
    public List<ApplianceDisk> getDisks() throws PelvemexException {
        // Returns null, not an empty list, when platform info is unavailable, so
        // getDefaultPlatform can tell "no data" apart from "zero disks".
        if (initPlatformInfoWrapper() == null) {
            return null;
        }

        List<ApplianceDisk> disks = new ArrayList<ApplianceDisk>();
        int numDisks = platformInfo.diskList.size();
        // The disk count only chooses the log message: 0 logs not found, 16 or 24 logs the normal
        // count, and any other count, such as 12, logs an unusual number. Every disk is converted
        // either way.
        if (numDisks < 1) {
            Log.log(Log.Message.UI_DISKS_NOT_FOUND, numDisks);
        } else if (numDisks != 24 && numDisks != 16) {
            Log.log(Log.Message.UI_UNUSUAL_NUMBER_OF_DISKS_FOUND, numDisks);
        } else {
            Log.log(Log.Message.UI_NUMBER_OF_DISKS_FOUND, numDisks);
        }
        for (DiskInfo diskInfo : platformInfo.diskList) {
            ApplianceDisk disk = toApplianceDisk(diskInfo);
            disks.add(disk);
        }
        return disks;
    }

    /**
     * State and type are mapped by the platform enum's name onto the API enums' getType lookups,
     * so the two enum sets must use the same constant names.
     */
    private ApplianceDisk toApplianceDisk(DiskInfo diskInfo) {
        ApplianceDisk disk = new ApplianceDisk();
        disk.setLocator(diskInfo.locator);
        disk.setState(ApplianceDiskState.getType(diskInfo.getStatus().name()));
        disk.setType(ApplianceDiskType.getType(diskInfo.getType().name()));
        disk.setRebuildPercent(diskInfo.getRebuildPercent());
        disk.setRebuildRemainingSeconds(diskInfo.getRebuildSecLeft());
        return disk;
    }

    @Override
    public Appliance getManagedEntity(Uuid meUuid) {
        return getPlatform(meUuid);
    }

    @Override
    public List<Appliance> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        return searchPlatforms(queryParameters);
    }

    @Override
    public void updatePlatform(Appliance platform, Set<String> propertiesToBeUpdated) throws PelvemexException {
        // A null platform, or an empty or null property set, returns without saving or logging
        // anything.
        if (platform == null || propertiesToBeUpdated == null || propertiesToBeUpdated.isEmpty()) {
            return;
        }

        // A fresh properties object per call, so its recorded exception cannot leak from one
        // update request into another.
        AppliancePropertiesImpl applianceImpl = new AppliancePropertiesImpl(VMAdapter.adaptUuidto110(new AppliancePelvemexUuid()));
        ReflectUtils ru = ReflectUtils.getInstance();
        // BrokerImplInfo inspects the properties object to decide which properties can be written;
        // only those with an overridden setter are accepted.
        BrokerImplInfo implInfo = new BrokerImplInfo(applianceImpl);
        ArrayList<String> nameAndValues = new ArrayList<>();
        // Properties are applied in the Set's iteration order and each one is saved immediately.
        // If a later property fails or is unsupported, the earlier ones stay saved.
        for (String aProperty : propertiesToBeUpdated) {
            if (implInfo.isSetterImplemented(aProperty)) {
                // Reads the property from the incoming bean and writes it onto the properties
                // object. That runs its overriding setter, which performs the actual save.
                ru.setFieldValue(applianceImpl, aProperty, ru.getFieldValue(platform, aProperty));
                nameAndValues.add(aProperty + ":" + ru.getFieldValue(platform, aProperty));
                // Read-and-clear: the recorded failure from this property's setter is thrown at
                // once, so no further properties are attempted.
                Exception te = applianceImpl.getLastOperationException();
                if (te != null) {
                    throw new PelvemexException(te);
                }
            } else {
                // Unsupported properties are rejected when they are reached in the loop, after any
                // earlier properties in the set have already been saved.
                throw new PelvemexException("Update of property " + aProperty + " is not supported.");
            }
        }
        // The user action is logged only when every property succeeded, with each entry written as
        // "name:value".
        Log.log(Log.Message.USER_ACTION_UPDATE_APPLIANCE, ApiSessionContext.getApiSessionContext()
                .getApiSessionUser(), "default", Arrays.toString(nameAndValues.toArray()));
    }

    @Override
    public Appliance getConfigIps(Appliance appliance) throws PelvemexException {
        // init
        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        // get ips from pelvemex system
        List<ArrayList<ApplianceIp>> allIpsList = pelvemexSystem.getAllIps();
        // The code relies on exactly three lists, in the order admin, data, replication. Any other
        // count is rejected before any IP is added.
        if (allIpsList.size() != 3) {
            throw new PelvemexException("Programmer error: expected 3 list of IPs but received:" + allIpsList.size());
        }

        ArrayList<ApplianceIp> adminIPs = allIpsList.get(0);
        ArrayList<ApplianceIp> dataIPs = allIpsList.get(1);
        ArrayList<ApplianceIp> replIPs = allIpsList.get(2);

        boolean foundAdmin = false;
        // Admin IPs are added before the check below, so when no admin-service entry is found, the
        // exception leaves them on the passed appliance.
        for (ApplianceIp adminIP : adminIPs) {
            appliance.addIpConfig(adminIP);
            // sanity check
            if (adminIP.getServiceType() == ApplianceIp.ADMIN_SERVICE) {
                foundAdmin = true;
            }
        }
        if (!foundAdmin) {
            throw new PelvemexException("Programmer error: no admin IP received.");
        }

        for (ApplianceIp dataIP : dataIPs) {
            appliance.addIpConfig(dataIP);
        }

        // Replication IPs are reported only when the platform says the replication interface is
        // installed. A failure of that check fails the whole call.
        boolean hasReplNICInstalled = false;
        try {
            hasReplNICInstalled = Platform.get().isReplicationInterfaceInstalled();

        } catch (Exception e) {
            logger.error("Problem getting ip info:" + e);
            throw new PelvemexException("Error checking if repl interface installed" + e.toString());
        }
        if (hasReplNICInstalled) {
            for (ApplianceIp replIP : replIPs) {
                appliance.addIpConfig(replIP);
            }
        }

        return appliance;
    }

    /**
     * Builds the API view of one controller. Its CPUs, memory, fans and adapters become
     * components, and network bonds are attached last through a separate platform service call.
     */
    public ApplianceController toApplianceController(ControllerInfo controllerInfo) throws PelvemexException {
        ApplianceController controller = new ApplianceController();

        controller.setLocator(controllerInfo.getLocator());

        // Any role text other than "active", in any case, gives STANDBY. For example, "Active"
        // gives ACTIVE and "passive" gives STANDBY.
        controller.setRole(ApplianceControllerRole.ACTIVE);
        if (!controllerInfo.getRole().equalsIgnoreCase("active")) {
            controller.setRole(ApplianceControllerRole.STANDBY);
        }

        controller.setState(Util.validateComponentStatus("controller", controllerInfo.locator,
                controllerInfo.status));

        //  Extract CPU info
        for (CpuInfo cpu : controllerInfo.cpuList) {
            String cpuStatus = Util.validateComponentStatus("cpu", cpu.locator, cpu.status);
            ApplianceComponent component = toApplianceComponent(ApplianceComponentType.CPU, cpu.getLocator(), cpuStatus);
            for (com.pelvemex.ipc.generated.Temperature info : cpu.temperatureList) {
                component.getTemperatures().add(toTemperature(info));
            }
            controller.getComponents().add(component);
        }

        //  Extract Memory info
        for (MemoryInfo memInfo : controllerInfo.memoryList) {
            ApplianceComponent component = toApplianceComponent(ApplianceComponentType.MEMORY, memInfo.getLocator(),
                    memInfo.getStatus());
            for (com.pelvemex.ipc.generated.Temperature info : memInfo.temperatureList) {
                component.getTemperatures().add(toTemperature(info));
            }
            controller.getComponents().add(component);
        }

        //  Extract Controller Fan info
        for (FanInfo fanInfo : controllerInfo.fanList) {
            ApplianceComponent component = toApplianceComponent(ApplianceComponentType.FAN, fanInfo.getLocator(),
                    fanInfo.getStatus());
            controller.getComponents().add(component);
        }

        //  Extract Controller Adapter info
        for (AdapterInfo adapterInfo : controllerInfo.adapterList) {
            String model = adapterInfo.getModel();
            if (StringUtils.isBlank(model)) {
                continue;
            }
            ApplianceComponent component = toApplianceComponent(ApplianceComponentType.MISC, adapterInfo.getModel(),
                    adapterInfo.getStatus());
            controller.getComponents().add(component);
        }

        //  Extract Controller Temperature info
        for (com.pelvemex.ipc.generated.Temperature tempInfo : controllerInfo.temperatureList) {
            controller.getTemperatures().add(toTemperature(tempInfo));
        }

        // This fetches the full bond list again for every controller and keeps only the bonds
        // whose parent matches this controller.
        setControllerNetworkBond(controller);
        return controller;
    }

    @Override
    public ApplianceLacp getLacpConfiguration() throws PelvemexException {
        // init
        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        // The three flags are read from stored configuration. A persistence failure is logged and
        // thrown as PelvemexException with that logged text.
        ApplianceLacp lacp = new ApplianceLacp();
        try {
            lacp.setIsAdminEnabled(pelvemexSystem.getIsLACPEnabledAdmin());
            lacp.setIsDataEnabled(pelvemexSystem.getIsLACPEnabledData());
            lacp.setIsReplEnabled(pelvemexSystem.getIsLACPEnabledRepl());
        } catch (PersistenceException e) {
            throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_LACP_INFO_FAILED, e.toString()));
        }
        return lacp;
    }

    @Override
    public ApplianceIpmi getIpmiConfiguration() throws PelvemexException {
        // init
        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        // Copies the stored IPMI settings as they are, password included, into the returned bean.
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
        } catch (PersistenceException e) {
            throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_IPMI_INFO_FAILED, e.toString()));
        }
        return ipmi;
    }

    /**
     * Copies the four fields one to one from the platform temperature to the API temperature.
     */
    private com.pelvemex.api.rest.v110.dto.domain.beans.hardware.Temperature toTemperature(com.pelvemex.ipc.generated.Temperature tempInfo) {
        com.pelvemex.api.rest.v110.dto.domain.beans.hardware.Temperature temperature = new com.pelvemex.api.rest.v110.dto.domain.beans.hardware.Temperature();
        temperature.setLocator(tempInfo.getLocator());
        temperature.setValue(tempInfo.getValue());
        temperature.setStatus(tempInfo.getStatus());
        temperature.setUnit(tempInfo.getUnit());
        return temperature;
    }

    /**
     * Lists appliance-level power supplies first, then fans; a null list is skipped.
     * Controller-level parts are not included here.
     */
    private List<ApplianceComponent> getApplianceComponents() throws PelvemexException {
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

    private ApplianceComponent toApplianceComponent(ApplianceComponentType type, String locator, String status) {
        ApplianceComponent component = new ApplianceComponent(type);
        component.setLocator(locator);
        component.setStatus(status);
        return component;
    }

    /**
     * Lists only readings that are not OK, one "locator: status" per line. For example, if only
     * "CPU0" reports "WARN", the result is "CPU0: WARN". When every reading is OK, or the list is
     * empty, the OK constant is returned. A null list returns "".
     */
    private String getApplianceTemperatureStatus(List<Temperature> temperatures) {
        if (temperatures == null) {
            return "";
        }
        StringBuffer status = new StringBuffer("");
        for (Temperature temperature : temperatures) {
            if (!Util.isHardwareStatusOk(temperature.getStatus())) {
                if (status.length() > 0) {
                    status.append("\n");
                }
                status.append(temperature.getLocator()).append(": ").append(temperature.getStatus());
            }
        }
        if (status.toString().isEmpty()) {
            return Util.UPPERCASE_OK_STATUS;
        }
        return status.toString();
    }

    /**
     * Same scheme as the temperature status, applied to appliance-level fans. It returns null only
     * when platform info is unavailable, which getDefaultPlatform records as "Fan Status".
     */
    private String getApplianceFanStatus() throws PelvemexException {
        if (initPlatformInfoWrapper() == null) {
            return null;
        }

        StringBuffer status = new StringBuffer("");
        if (platformInfo.fanList != null) {
            for (FanInfo fanInfo : platformInfo.fanList) {
                if (!Util.isHardwareStatusOk(fanInfo.status)) {
                    if (status.length() > 0) {
                        status.append("\n");
                    }
                    status.append(fanInfo.getLocator()).append(": ").append(fanInfo.getStatus());
                }
            }
        }
        if (status.toString().isEmpty()) {
            return Util.UPPERCASE_OK_STATUS;
        }
        return status.toString();
    }

    /**
     * Same scheme for power supplies. A null return is recorded by getDefaultPlatform as "Power
     * Status".
     */
    private String getAppliancePowerDescription() throws PelvemexException {
        if (initPlatformInfoWrapper() == null) {
            return null;
        }

        StringBuffer status = new StringBuffer("");
        if (platformInfo.powerList != null) {
            for (PowerInfo powerInfo : platformInfo.powerList) {
                if (!Util.isHardwareStatusOk(powerInfo.status)) {
                    if (status.length() > 0) {
                        status.append("\n");
                    }
                    status.append(powerInfo.getLocator()).append(": ").append(powerInfo.getStatus());
                }
            }
        }
        if (status.toString().isEmpty()) {
            return Util.UPPERCASE_OK_STATUS;
        }
        return status.toString();
    }

    /**
     * Adds to the controller's existing bond list, so calling this twice on one controller adds
     * each bond twice. A service failure throws, which also fails toApplianceController.
     */
    public void setControllerNetworkBond(ApplianceController controller) throws PelvemexException {
        List<NetBondInfo> netBondList = null;
        try {
            netBondList = PlatformServiceFactory.getPlatformService().getNetBondInfo();
        } catch (Exception e) {
            throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, e.toString()));
        }
        // A null bond list counts as zero; it is logged and the controller is left without bonds.
        int cNetBond = netBondList == null ? 0 : netBondList.size();
        if (cNetBond < 1) {
            Log.log(Log.Message.UI_NETBONDS_NOT_FOUND, cNetBond);
            return;
        }
        Log.log(Log.Message.UI_NUMBER_OF_NETBONDS_FOUND, cNetBond);
        for (NetBondInfo netBond : netBondList) {
            // Bonds belong to a controller when their parent id equals the controller locator,
            // ignoring case.
            if (netBond.getParentId().equalsIgnoreCase(controller.getLocator())) {
                ApplianceControllerNetworkBond nb = new ApplianceControllerNetworkBond();
                nb.setName(netBond.getBondname());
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

                    // Interfaces without port details still give a port with only carrier, duplex
                    // and role set.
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
    }

    /**
     * Platform-level temperatures only; controller and component temperatures are reported through
     * getControllers.
     */
    public List<Temperature> getApplianceTemperatures() throws PelvemexException {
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
    public List<ApplianceController> getControllers() throws PelvemexException {
        // Null when platform info is unavailable. A failure while converting a controller, such as
        // its bond lookup, propagates as an exception instead.
        if (initPlatformInfoWrapper() == null) {
            return null;
        }

        ArrayList<ApplianceController> controllers = new ArrayList<ApplianceController>();
        for (ControllerInfo controllerInfo : platformInfo.controllerList) {
            controllers.add(toApplianceController(controllerInfo));
        }
        return controllers;
    }

    @Override
    public ApplianceOperationalInfo getOperationalInfo(String uuid) {
        ApplianceOperationalInfo applianceOpStatus = new ApplianceOperationalInfo();
        int numUnreadAlerts = 0;
        try {
            // Same query arguments as the unread-alert count in getAlertCounts. On a persistence
            // failure the count stays 0.
            numUnreadAlerts = new GetNotificationCount(false, "n", false, "a").execute().intValue();
        } catch (PersistenceException e) {
            logger.debug(e.getMessage());
        }

        applianceOpStatus.setSampleTime(System.currentTimeMillis());
        applianceOpStatus.setAlertsUnreadCount(numUnreadAlerts);
        // Set to "" first so the bean keeps an empty uptime when the platform call fails.
        applianceOpStatus.setUptime("");
        try {
            applianceOpStatus.setUptime(Platform.get().getSystemUptime());
        } catch (Exception e) {
            logger.debug("Problem getting hardware status info:" + e.toString());
        }
        // When the file store is down, the down message becomes the urgent message. When it is up,
        // the result of resetting the down alert is used instead.
        if (!Util.isRealstoreAcceptingFiles()) {
            applianceOpStatus.setIsFilesystemUp(false);
            applianceOpStatus.setUrgentMessage(getPelvemexSystemManagedObjects().getRealstoreDownMessage());
        } else {
            applianceOpStatus.setIsFilesystemUp(true);
            applianceOpStatus.setUrgentMessage(getPelvemexSystemManagedObjects().resetRealstoreDownAlertMessage());
        }

        return applianceOpStatus;
    }

    @Override
    public ApplianceInfo getInfo(String uuid) {
        ApplianceInfo appliance = new ApplianceInfo();
        try {
            appliance.setOsVersion(Platform.get().getPlatformSoftwareVersion());
            appliance.setSerialNumber(Platform.get().getSystemSerialNumber());
            appliance.setModelName(Platform.get().getHardwareModel());
        } catch (Exception e) {
            logger.debug("Problem getting hardware info:" + e.toString());
        }
        return appliance;
    }

    @Override
    public ApplianceUpgradeInfo getUpgradeInfo() throws PelvemexException {
        // The empty bean is always replaced on success, and the call throws on failure, so the
        // default object is never returned.
        ApplianceUpgradeInfo upgradeInfo = new ApplianceUpgradeInfo();
        try {
            upgradeInfo = new ApplianceUpgradeInfo(Platform.get().getUpgradeInfo());
        } catch (Exception e) {
            throw new PelvemexException(Log.log(Log.Message.OOTB_UPGRADE_EXEC_EXCEPTION, e.toString()));
        }
        return upgradeInfo;
    }

    @Override
    public void startUpgrade() throws PelvemexException {
        // The lock is taken outside the try, so the finally releases only a lock this call holds,
        // and it releases it whether the upgrade start succeeds or fails.
        Platform.acquireLock();
        try {
            Platform.get().startUpgrade();
        } catch (Exception e) {
            // error alert will be raised for upgrade exception.
            throw new PelvemexException("See Alerts for more information.");
        } finally {
            Platform.releaseLock();
        }
    }

    @Override
    public ApplianceCustomizationInfo getApplianceCustomizationInfo() throws PelvemexException {
        ApplianceCustomizationInfo customizationInfo = new ApplianceCustomizationInfo();
        try {
            customizationInfo.setIsReplicationInterfaceInstalled(Platform.get().isReplicationInterfaceInstalled());
        } catch (Exception e) {
            customizationInfo.setIsReplicationInterfaceInstalled(false);
            throw new PelvemexException("Error checking if replication interface is installed on appliance:"
                    + e.toString());
        }

        return customizationInfo;
    }

    /**
     * Lazily built with fresh credentials and the hypervisor multiplexor. The field is static, so
     * the first broker to call this sets it for all.
     */
    protected PelvemexSystemManagedObjects getPelvemexSystemManagedObjects() {
        if (pelvemexSystemManagedObjects == null) {
            pelvemexSystemManagedObjects = new PelvemexSystemManagedObjects(new PelvemexSystemCredentialsProvider(),
                    HypervisorMultiplexor.getInstance());
        }
        return pelvemexSystemManagedObjects;
    }

    /**
     * Resolves the manager singleton once per broker instance and reuses it.
     */
    protected ApplianceManager getApplianceManager() {
        if (applianceManager == null) {
            applianceManager = ApplianceManagerImpl.getInstance();
        }
        return applianceManager;
    }

    /**
     * One entry per appliance-level power supply or fan that has a non-blank description, written
     * as "locator: description"; parts with blank descriptions are taken as healthy.
     */
    private List<ApplianceFailedComponent> getFailedApplianceComponents() throws PelvemexException {
        if (initPlatformInfoWrapper() == null) {
            return null;
        }

        List<ApplianceFailedComponent> failedComponents = new ArrayList<ApplianceFailedComponent>();

        if (!CollectionUtils.isEmpty(platformInfo.powerList)) {
            for (PowerInfo info : platformInfo.powerList) {
                updateFailedComponentsList(failedComponents, info.locator, info.getDescription());
            }
        }
        if (!CollectionUtils.isEmpty(platformInfo.fanList)) {
            for (FanInfo info : platformInfo.fanList) {
                updateFailedComponentsList(failedComponents, info.locator, info.getDescription());
            }
        }
        return failedComponents;
    }

    /**
     * Same rule for disks: only disks with a non-blank description are listed.
     */
    public List<ApplianceFailedComponent> getFailedDisks() throws PelvemexException {
        if (initPlatformInfoWrapper() == null) {
            return null;
        }

        List<ApplianceFailedComponent> failedComponents = new ArrayList<ApplianceFailedComponent>();
        if (!CollectionUtils.isEmpty(platformInfo.diskList)) {
            for (DiskInfo diskInfo : platformInfo.diskList) {
                updateFailedComponentsList(failedComponents, diskInfo.locator, diskInfo.getDescription());
            }
        }
        return failedComponents;
    }

    /**
     * For each controller it checks the controller itself, then its CPUs, fans, memory and
     * adapters, in that order. Null or empty sub-lists are skipped.
     */
    public List<ApplianceFailedComponent> getFailedControllerComponents() throws PelvemexException {
        if (initPlatformInfoWrapper() == null) {
            return null;
        }

        List<ApplianceFailedComponent> failedComponents = new ArrayList<ApplianceFailedComponent>();
        if (!CollectionUtils.isEmpty(platformInfo.controllerList)) {
            for (ControllerInfo controllerInfo : platformInfo.controllerList) {
                updateFailedComponentsList(failedComponents, controllerInfo.locator, controllerInfo.getDescription());

                if (!CollectionUtils.isEmpty(controllerInfo.cpuList)) {
                    for (CpuInfo info : controllerInfo.cpuList) {
                        updateFailedComponentsList(failedComponents, info.locator, info.getDescription());
                    }
                }
                if (!CollectionUtils.isEmpty(controllerInfo.fanList)) {
                    for (FanInfo info : controllerInfo.fanList) {
                        updateFailedComponentsList(failedComponents, info.locator, info.getDescription());
                    }
                }
                if (!CollectionUtils.isEmpty(controllerInfo.memoryList)) {
                    for (MemoryInfo info : controllerInfo.memoryList) {
                        updateFailedComponentsList(failedComponents, info.locator, info.getDescription());
                    }
                }
                if (!CollectionUtils.isEmpty(controllerInfo.adapterList)) {
                    for (AdapterInfo info : controllerInfo.adapterList) {
                        updateFailedComponentsList(failedComponents, info.locator, info.getDescription());
                    }
                }
            }
        }
        return failedComponents;
    }

    private void updateFailedComponentsList(List<ApplianceFailedComponent> failedComponents, String description) {
        if (!StringUtils.isBlank(description)) {
            ApplianceFailedComponent failedComponent = new ApplianceFailedComponent();
            failedComponent.setDescription(description);
            failedComponents.add(failedComponent);
        }
    }

    /**
     * Adds an entry only for a non-blank description. For example, locator "PSU1" with description
     * "failed" gives "PSU1: failed", and a blank description adds nothing.
     */
    private void updateFailedComponentsList(List<ApplianceFailedComponent> failedComponents, String locator,
            String description) {
        if (!StringUtils.isBlank(description)) {
            ApplianceFailedComponent failedComponent = new ApplianceFailedComponent();
            failedComponent.setDescription(locator + ": " + description);
            failedComponents.add(failedComponent);
        }
    }

    /**
     * Combines the stored SNMP username with the current user and target lists, each read from the
     * SNMP manager.
     */
    @Override
    public ApplianceSnmp getSnmpConfiguration() throws PelvemexException {
        return new ApplianceSnmp(SnmpManager.getInstance().getSnmpConfiguration().getUsername(), getSnmpUsers(),
                getSnmpTargets());
    }

    /**
     * Makes the stored users match the given list. For example, stored {a, b} with given {b, c}
     * deletes a, updates b and adds c.
     */
    public void updateSnmpUsers(List<ApplianceSnmpUser> users) throws PelvemexException {
        // An empty list returns at once and deletes nothing, unlike updateSnmpTargets, where an
        // empty or null list deletes every target.
        if (users.isEmpty()) {
            return;
        }
        Set<String> usernameList = new HashSet<String>();
        for (ApplianceSnmpUser user : users) {
            usernameList.add(user.getUsername());
        }

        // Deletes happen before the updates, so a given user can never be removed by the delete
        // pass.
        for (ApplianceSnmpUser user : getSnmpUsers()) {
            if (!usernameList.contains(user.getUsername())) {
                deleteSnmpUser(user.getUsername());
            }
        }

        for (ApplianceSnmpUser user : users) {
            updateSnmpUser(user);
        }
    }

    /**
     * A null list is treated as empty, so every stored target is then deleted by the pass below.
     */
    public void updateSnmpTargets(List<ApplianceSnmpTarget> targets) throws PelvemexException {
        if (targets == null) {
            targets = new ArrayList<ApplianceSnmpTarget>();
        }
        Set<String> targetIdList = new HashSet<String>();
        for (ApplianceSnmpTarget target : targets) {
            targetIdList.add(target.getId());
        }

        // Targets are matched by id, not by host; a target with the same host but a new id
        // replaces the old one.
        for (ApplianceSnmpTarget target : getSnmpTargets()) {
            if (!targetIdList.contains(target.getId())) {
                deleteTrapTarget(target.getId());
            }
        }

        for (ApplianceSnmpTarget target : targets) {
            updateSnmpTarget(target);
        }
    }

    @Override
    public void updateSnmpConfig(ApplianceSnmp entity) throws PelvemexException {
        if (entity == null) {
            return;
        }

        updateSnmpUsers(entity.getUsers());
        SnmpConfiguration config = new SnmpConfiguration(entity.getUsername());
        SnmpManager.getInstance().updateSnmpConfiguration(config);
        updateSnmpTargets(entity.getTargets());
    }

    @Override
    public List<ApplianceSnmpUser> getSnmpUsers() throws PelvemexException {
        Collection<SnmpV3User> list = SnmpManager.getInstance().getSnmpUsers();
        List<ApplianceSnmpUser> snmpUsers = new ArrayList<ApplianceSnmpUser>();
        for (SnmpV3User item : list) {
            ApplianceSnmpUser snmpUser = new ApplianceSnmpUser(item.getUsername(),
                    ApplianceSnmpAuthProtocol.valueOf(item.getAuthProtocol().toUpperCase(Locale.ENGLISH)),
                    item.getAuthPassword(), ApplianceSnmpPrivacyProtocol.valueOf(item.getPrivProtocol().toUpperCase(
                            Locale.ENGLISH)), item.getPrivPassword());
            snmpUsers.add(snmpUser);
        }
        return snmpUsers;
    }

    @Override
    public ApplianceSnmpUser getSnmpUser(String username) throws PelvemexException {
        SnmpV3User user = SnmpManager.getInstance().getSnmpUser(username);

        if (user == null) {
            return null;
        }

        return new ApplianceSnmpUser(user.getUsername(), ApplianceSnmpAuthProtocol.valueOf(user.getAuthProtocol()
                .toUpperCase(Locale.ENGLISH)), user.getAuthPassword(),
                ApplianceSnmpPrivacyProtocol.valueOf(user.getPrivProtocol().toUpperCase(Locale.ENGLISH)),
                user.getPrivPassword());
    }

    @Override
    public void updateSnmpUser(ApplianceSnmpUser entity) throws PelvemexException {
        if (entity != null) {
            SnmpV3User user = new SnmpV3User(entity.getUsername(), entity.getAuthProtocol().name(),
                    entity.getAuthPassword(), entity.getPrivacyProtocol().name(), entity.getPrivacyPassword());
            SnmpManager.getInstance().updateSnmpUser(user);
        }
    }

    @Override
    public void deleteSnmpUser(String username) throws PelvemexException {
        SnmpManager.getInstance().deleteSnmpUser(username);
    }

    @Override
    public List<ApplianceSnmpTarget> getSnmpTargets() throws PelvemexException {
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
    public ApplianceSnmpTarget getSnmpTarget(String id) throws PelvemexException {
        TrapTarget target = SnmpManager.getInstance().getTrapTarget(id);
        if (target == null) {
            return null;
        }
        return new ApplianceSnmpTarget(target.getId(), target.getUsername(), target.getHost(), target.getPort());
    }

    @Override
    public void updateSnmpTarget(ApplianceSnmpTarget entity) throws PelvemexException {
        if (entity != null) {
            TrapTarget target = new TrapTarget(entity.getId(), entity.getUsername(), entity.getHost(), entity.getPort());
            SnmpManager.getInstance().updateTrapTarget(target);
        }
    }

    @Override
    public void deleteTrapTarget(String id) throws PelvemexException {
        SnmpManager.getInstance().deleteSnmpTrapTarget(id);
    }

    /**
     * Appliance subclass whose overridden setters save each value to the system. The setters are
     * void and declare no checked exceptions, so failures are stored in lastOperationException for
     * updatePlatform to read back after each property.
     */
    private class AppliancePropertiesImpl extends Appliance {
        /**
         * Holds the most recent failure only; each later failure overwrites it, and
         * getLastOperationException clears it.
         */
        private Exception lastOperationException;
        /**
         * A separate broker instance, used only to read the live syslog forwarding configuration.
         */
        private ApplianceBrokerImpl broker = new ApplianceBrokerImpl();

        public AppliancePropertiesImpl(Uuid applianceUuid) {
            super(applianceUuid);
        }

        @Override
        public ApplianceSyslogForwarding getSyslogForwarding() {
            return broker.getSyslogForwardingConfig();
        }

        @Override
        public void setSyslogForwarding(ApplianceSyslogForwarding syslogForwarding) {
            // This is a read-modify-write: only the remote host changes and the other syslog
            // settings are kept. A save failure is logged and recorded in lastOperationException.
            SyslogForwardingConfiguration config = getApplianceManager().getSyslogForwardingConfig();
            config.setRemoteHost(syslogForwarding.getRemoteHost());
            try {
                getApplianceManager().updateSyslogForwardingConfig(config);
            } catch (ApplianceConfigException e) {
                logger.error(Log.backtrace(e));
                lastOperationException = e;
            }
        }

        @Override
        public void setConfigIps(List<ApplianceIp> ipConfigs) {
            PelvemexSystem.DatastoreIpConfiguration adminList = null;
            PelvemexSystem.DatastoreIpConfiguration dataList = null;
            PelvemexSystem.DatastoreIpConfiguration replList = null;
            String hostName = "";

            for (ApplianceIp ipConfig : ipConfigs) {
                String netBondName = ipConfig.getNetworkBond();
                // Only a default for the assignment; every branch below either reassigns it or
                // skips the IP.
                PelvemexSystem.DatastoreIpConfiguration currentList = dataList;
                if (netBondName.equals(ApplianceControllerNetworkBondType.NET_BOND_DATA.toString())) {
                    if (dataList == null) {
                        dataList = new PelvemexSystem.DatastoreIpConfiguration();
                    }
                    currentList = dataList;
                    // Jumbo frames are set per data IP, so the last data IP in the list decides
                    // the bond's setting.
                    currentList.useJumboFrame = ipConfig.getIsJumboFrameEnabled();
                } else if (netBondName.equals(ApplianceControllerNetworkBondType.NET_BOND_ADMIN.toString())) {
                    if (adminList == null) {
                        adminList = new PelvemexSystem.DatastoreIpConfiguration();
                    }
                    currentList = adminList;
                    // save is based on hostname, but this hostname is the same hostname across all
                    // ips so within the loop take the latest name not null or 0 length
                    if (ipConfig.getHostname() != null && ipConfig.getHostname().length() > 0) {
                        hostName = ipConfig.getHostname();
                    }
                } else if (netBondName.equals(ApplianceControllerNetworkBondType.NET_BOND_REPL.toString())) {
                    if (replList == null) {
                        replList = new PelvemexSystem.DatastoreIpConfiguration();
                    }
                    currentList = replList;
                } else {
                    // An IP with an unknown bond name is skipped and recorded as a failure, while
                    // the rest of the list is still saved.
                    lastOperationException = new PelvemexException(
                            "Programmer error: invalide network bond type for ip address:" + ipConfig.getIp());
                    continue;
                }

                // The first IP of a bond resets every field to "" so the appends below never start
                // from null. Later IPs add a comma to each field first, which keeps the five
                // strings aligned by position.
                if (currentList.ip != null && currentList.ip.length() > 0) {
                    // not first ip add comma
                    currentList.ip = currentList.ip + ",";
                    currentList.netmask = currentList.netmask + ",";
                    currentList.gateway = currentList.gateway + ",";
                    currentList.vlanId = currentList.vlanId + ",";
                    currentList.serviceType = currentList.serviceType + ",";
                } else {
                    // first ip
                    currentList.ip = "";
                    currentList.netmask = "";
                    currentList.gateway = "";
                    currentList.vlanId = "";
                    currentList.serviceType = "";
                }
                // For example, data IPs A then B give ip "A,B", with netmask, gateway, VLAN and
                // service type lists built in the same order.
                currentList.ip = currentList.ip + ipConfig.getIp();
                currentList.netmask = currentList.netmask + ipConfig.getNetmask();
                currentList.gateway = currentList.gateway + ipConfig.getGateway();
                currentList.vlanId = currentList.vlanId + ipConfig.getVlanId();

                // service type
                if (ipConfig.getServiceType().equals(ApplianceIp.ADMIN_SERVICE)) {
                    currentList.serviceType = currentList.serviceType + PelvemexSystem.ServiceType.ADMIN.toString();
                } else if (ipConfig.getServiceType().equals(ApplianceIp.DATA_SERVICE)) {
                    currentList.serviceType = currentList.serviceType + PelvemexSystem.ServiceType.DATA.toString();
                } else {
                    currentList.serviceType = currentList.serviceType + PelvemexSystem.ServiceType.REPL.toString();
                }
            }

            PelvemexSystem pelvemexSystem = new PelvemexSystem(new PelvemexSystemCredentialsProvider());

            // Only the admin save carries the hostname. Bonds that had no IPs in the list are not
            // saved at all, except replication.
            if (adminList != null) {

                try {
                    logger.debug("saving admin->" + adminList.ip);
                    pelvemexSystem.setServiceIpConfiguration(PelvemexSystem.NicType.ADMIN, adminList, hostName, null);
                } catch (Exception e) {
                    logger.error("Problem saving admin ips:" + e);
                    lastOperationException = e;
                }
            }

            if (dataList != null) {
                try {
                    logger.debug("saving data->" + dataList.ip);
                    pelvemexSystem.setServiceIpConfiguration(PelvemexSystem.NicType.DATA, dataList, "", null);
                } catch (Exception e) {
                    logger.error("Problem saving datastore ips:" + e);
                    lastOperationException = e;
                }
            }

            // replication interface
            boolean hasReplNICInstalled = false;
            try {
                hasReplNICInstalled = Platform.get().isReplicationInterfaceInstalled();
            } catch (Exception e) {
                logger.error("Problem saving datastore ips:" + e);
                lastOperationException = e;
            }

            // When the interface is installed, the replication save runs even with a null config,
            // which the debug log describes as deleting all replication IPs.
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
                    lastOperationException = e;
                }
            }
        }

        @Override
        public void setLacpConfig(ApplianceLacp lacp) {
            try {
                PelvemexSystem pelvemexSystem = new PelvemexSystem(new PelvemexSystemCredentialsProvider());
                pelvemexSystem.setIsUseLACP(lacp.getIsAdminEnabled(), PelvemexSystem.NicType.ADMIN);
                pelvemexSystem.setIsUseLACP(lacp.getIsDataEnabled(), PelvemexSystem.NicType.DATA);

                boolean hasReplNICInstalled = false;
                try {
                    hasReplNICInstalled = Platform.get().isReplicationInterfaceInstalled();
                } catch (Exception e) {
                    logger.error("Error checking if repl interface installed" + e.toString());
                    // A failed interface check is recorded but does not stop the method;
                    // replication is skipped and the bean field is still updated below.
                    lastOperationException = new PelvemexException("Error checking if repl interface installed"
                            + e.toString());
                }

                if (hasReplNICInstalled) {
                    pelvemexSystem.setIsUseLACP(lacp.getIsReplEnabled(), PelvemexSystem.NicType.REPL);
                }

                super.setLacpConfig(lacp);
            } catch (ConfigurationException e) {
                lastOperationException = new PelvemexException("Error saving LACP configuration:" + e.toString());
            }
        }

        @Override
        public void setIpmiConfig(ApplianceIpmi ipmi) {
            try {
                PelvemexSystem pelvemexSystem = new PelvemexSystem(new PelvemexSystemCredentialsProvider());
                pelvemexSystem.setIpmiConfig(ipmi);

                super.setIpmiConfig(ipmi);
            } catch (ConfigurationException e) {
                lastOperationException = new PelvemexException("Error saving LACP configuration:" + e.toString());
            }
        }

        /**
         * validate may throw WebApplicationException; its response entity is cast to PelvemexError
         * to get the message. The bean keeps the new config only after validation and the update
         * both succeed.
         */
        @Override
        public void setSnmpConfig(ApplianceSnmp snmpConfig) {
            try {
                snmpConfig.validate();

                updateSnmpConfig(snmpConfig);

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
            try {
                DnsConfiguration config = new DnsConfiguration();
                config.primaryDns = dnsSettings.getDnsPrimary();
                config.secondaryDns = dnsSettings.getDnsSecondary();
                pelvemexSystem.setDnsConfiguration(config);

                super.setDnsConfig(dnsSettings);
            } catch (ConfigurationException e) {
                lastOperationException = new PelvemexException("Error saving DNS configuration:" + e.toString());
            }
        }

        @Override
        public void setDateTimeConfig(ApplianceDateTime dtSettings) {
            PelvemexSystem pelvemexSystem = new PelvemexSystem(new PelvemexSystemCredentialsProvider());
            try {
                TimeConfiguration config = new TimeConfiguration();
                config.timeZone = dtSettings.getTimezone();
                config.ntpServer1 = dtSettings.getNtpPrimary();
                config.ntpServer2 = dtSettings.getNtpSecondary();
                pelvemexSystem.setTimeConfiguration(config);

                super.setDateTimeConfig(dtSettings);

                // Signalled only after the save succeeds and the bean is updated; a failed save
                // never marks the time as changed.
                SoapTrafficListener.setTimeChanged();
            } catch (ConfigurationException e) {
                lastOperationException = new PelvemexException("Error saving DNS configuration:" + e.toString());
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
            } catch (ConfigurationException e) {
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
                // Both flags come from one connection type, so at most one is true; a non-secure
                // connection leaves both false.
                config.ssl = email.getSmtpConnection() == ApplianceEmailConnectionType.SSL;
                config.tls = email.getSmtpConnection() == ApplianceEmailConnectionType.TLS;
                config.smtpPort = email.getSmtpPort();
                config.smtpSslPort = email.getSmtpSSLPort();
                config.useAuthentication = email.getSmtpIsLoginRequired();
                config.username = email.getUsername();
                config.password = email.getPassword();
                // ALERTS_ONLY and any other level give 0, some notices give 1 and all notices give
                // 2. This is the reverse of the mapping in getEmailConfiguration.
                config.emailNoticeLevel = 0;
                if (email.getEmailNoticeLevel() == EmailNoticeLevelType.ALERTS_AND_SOME_NOTICES) {
                    config.emailNoticeLevel = 1;
                } else if (email.getEmailNoticeLevel() == EmailNoticeLevelType.ALERTS_AND_ALL_NOTICES) {
                    config.emailNoticeLevel = 2;
                }
                pelvemexSystem.setAlertsConfiguration(config);

                super.setEmailConfig(email);
            } catch (ConfigurationException e) {
                lastOperationException = new PelvemexException("Error saving DNS configuration:" + e.toString());
            }
        }

        @Override
        public void setMaintenanceMode(ApplianceMaintenanceMode maintenanceMode) {
            try {
                getApplianceManager().setMaintenanceConfig(ApplianceAdapter.maintenanceModeToModel(maintenanceMode));
            } catch (ApplianceConfigException ex) {
                logger.debug(Log.backtrace(ex));
                lastOperationException = new PelvemexException("Error saving maintenance mode configuration: "
                        + ex.toString());
            }
        }

        /**
         * Read-and-clear, so each check in updatePlatform sees only the failure from the property
         * just applied.
         */
        private Exception getLastOperationException() {
            Exception t = lastOperationException;
            lastOperationException = null;
            return t;
        }
    }

    @Override
    public void testSNMP(ApplianceSnmp snmp) throws PelvemexException {
        Exception exception = null;
        snmp.validate();

        // Only the first target and first user are used; any others in the lists are ignored.
        ApplianceSnmpTarget testTarget = snmp.getTargets().get(0);
        ApplianceSnmpUser testUser = snmp.getUsers().get(0);
        // Overwrites the username on the caller's target bean with the test user's name.
        testTarget.setUsername(testUser.getUsername());

        SnmpTrapTarget target = new SnmpTrapTarget();
        target.host = testTarget.getHost();
        try {
            // An invalid host fails before any call to the agent, using the validator's message.
            HostUtil.validateHost(testTarget.getHost());
        } catch (Exception e) {
            throw new PelvemexException(e.getMessage());
        }

        target.userProfile = new USMProfile();
        target.userProfile.username = testUser.getUsername();
        // Protocols are sent as their numeric values, not their names.
        target.userProfile.authProtocol = testUser.getAuthProtocol().intValue();
        target.userProfile.authPassword = testUser.getAuthPassword();
        target.userProfile.privProtocol = testUser.getPrivacyProtocol().intValue();
        target.userProfile.privPassword = testUser.getPrivacyPassword();

        // Up to three attempts, and only transport failures are retried. For example, two
        // transport failures followed by a successful send return normally.
        int numOfRetry = 3;
        for (int i = 0; i < numOfRetry; i++) {
            exception = null;
            try {
                SnmpAgentServiceFactory.getSnmpAgentService().sendTestTrap(target);
                return;
            } catch (TTransportException e) {
                exception = new PelvemexException("SNMP agent is not responding.");
                // the user profile holds passwords, so only the user name is logged
                logger.info("Calling thrift sendTestTrap(" + target.userProfile.username
                        + ") failed with exception: " + e.toString());
                // A socket timeout stops the retries at once, since another attempt would likely
                // wait just as long.
                if (e.getMessage().contains("SocketTimeoutException")) {
                    break;
                }
            } catch (Exception e) {
                exception = e;
                break;
            }
        }

        // Reached only after the attempts are used up or the loop stopped early. The last recorded
        // failure is rethrown as PelvemexException.
        if (exception != null) {
            throw new PelvemexException(exception.getMessage());
        }
    }

    @Override
    public void testSyslogForwarding(ApplianceSyslogForwarding logForwarding) throws PelvemexException {
        String theHost = logForwarding.getRemoteHost();
        Exception exception = null;

        int numOfRetry = 3;
        for (int i = 0; i < numOfRetry; i++) {
            exception = null;
            try {
                // Validation runs inside the loop, so a bad host is a non-transport failure that
                // stops at once with the validator's message.
                HostUtil.validateHost(theHost);
                SnmpAgentServiceFactory.getSnmpAgentService().sendTestSyslogMessage(theHost);
                // A successful send leaves exception null, so nothing is thrown after the loop.
                break;
            } catch (TTransportException e) {
                // Unlike testSNMP, a timeout does not stop the retries here; all three attempts
                // are made.
                exception = new PelvemexException("SNMP agent is not responding.");
                logger.info("Calling thrift sendTestSyslogMessage(" + theHost + ") failed with exception: "
                        + e.toString());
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
    public ApplianceDns getDnsConfiguration() throws PelvemexException {
        try {
            String primaryDns = new GetSystemConfigValue(SystemConfigKey.PRIMARY_DNS).execute().getStringNotNull();
            String secondaryDns = new GetSystemConfigValue(SystemConfigKey.SECONDARY_DNS).execute().getStringNotNull();
            return new ApplianceDns(primaryDns, secondaryDns);
        } catch (Exception e) {
            throw new PelvemexException(e.toString());
        }
    }

    @Override
    public ApplianceDateTime getDateTimeConfiguration() throws PelvemexException {
        try {
            String timeZone = new GetSystemConfigValue(SystemConfigKey.TIME_TIMEZONE).execute().getStringNotNull();
            String ntpPrimary = new GetSystemConfigValue(SystemConfigKey.TIME_NTP_SERVER_1).execute()
                    .getStringNotNull();
            String ntpSecondary = new GetSystemConfigValue(SystemConfigKey.TIME_NTP_SERVER_2).execute()
                    .getStringNotNull();
            return new ApplianceDateTime(timeZone, ntpPrimary, ntpSecondary);
        } catch (Exception e) {
            throw new PelvemexException(e.toString());
        }
    }

    @Override
    public ApplianceSupport getAutoSupportConfiguration() throws PelvemexException {
        try {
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
            // An unset proxy port becomes -1, so callers can tell "no port" apart from any real
            // port number.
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
    public ApplianceEmail getEmailConfiguration() throws PelvemexException {
        try {
            EmailClientConfiguration alertsConfig = PelvemexSystem.getEmailClientConfiguration();

            ApplianceEmailConnectionType smtpConnection = ApplianceEmailConnectionType.NO_SECURE_CONNECTION;
            // SSL is checked first, so a stored config with both SSL and TLS set is reported as
            // SSL.
            if (alertsConfig.ssl) {
                smtpConnection = ApplianceEmailConnectionType.SSL;
            } else if (alertsConfig.tls) {
                smtpConnection = ApplianceEmailConnectionType.TLS;
            }
            // Levels 1 and 2 map to the two notice types; every other value reads as ALERTS_ONLY.
            EmailNoticeLevelType noticeType = EmailNoticeLevelType.ALERTS_ONLY;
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
    public ApplianceAlertCounts getAlertCounts() throws PelvemexException {
        ApplianceAlertCounts ac = new ApplianceAlertCounts();
        try {
            ac.setNumUnreadAlerts(new GetNotificationCount(false, "n", false, "a").execute().intValue());
        } catch (PersistenceException e) {
            logger.debug(e.getMessage());
        }
        try {
            ac.setNumArchivedAlerts(new GetNotificationCount(false, "ac", false, "a").execute().intValue());
        } catch (Exception e) {
            logger.debug(e.getMessage());
        }
        try {
            ac.setNumInboxAlerts(new GetNotificationCount(true, "ac", false, "a").execute().intValue());
        } catch (Exception e) {
            logger.debug(e.getMessage());
        }
        try {
            ac.setNumArchivedNotices(new GetNotificationCount(false, "ac", false, "n").execute().intValue());
        } catch (Exception e) {
            logger.debug(e.getMessage());
        }
        try {
            ac.setNumInboxNotices(new GetNotificationCount(true, "ac", false, "n").execute().intValue());
        } catch (Exception e) {
            logger.debug(e.getMessage());
        }
        return ac;
    }

    @Override
    public RbacExternalConfig getRbacExternalConfig() throws PelvemexException {
        com.pelvemex.rbac.model.RbacExternalConfig modelConfig = RbacManagerImpl.getInstance().getConfig();
        return Adapter.adaptToDtoConfig(modelConfig);
    }

    @Override
    public void setRbacExternalConfig(RbacExternalConfig newConfig) throws PelvemexException {
        try {
            // AD integration -- BEGIN
            if (newConfig.getType() == AuthConfigType.NONE) {
                RbacManagerImpl.getInstance().deleteConfig();
            } else {
                com.pelvemex.rbac.model.RbacExternalConfig modelConfig = Adapter.adaptToConfig(newConfig);
                RbacManagerImpl.getInstance().saveConfig(modelConfig);
            }
            // AD integration -- END
        } catch (Exception e) {
            throw new PelvemexException("Error saving AD/LDAP configuration: " + e.toString());
        }
    }

    @Override
    public List<RbacTestResult> testRbacExternalConfig(RbacExternalConfig newConfig) throws PelvemexException {
        try {
            com.pelvemex.rbac.model.RbacExternalConfig modelConfig = Adapter.adaptToConfig(newConfig);
            String shortHostName = RbacManagerImpl.getInstance().getSmbConfig().getServicePrincipalHostName();
            List<com.pelvemex.rbac.model.RbacTestResult> result = RbacManagerImpl.getInstance().testConfig(modelConfig,
                    shortHostName);
            return com.pelvemex.rbac.Adapter.adaptToRbacTestResult(result);
        } catch (Exception e) {
            throw new PelvemexException("Error testing AD/LDAP configuration: " + e.toString());
        }
    }

    @Override
    public Collection<Certificate> getCertificates() {
        Collection<Certificate> result = new ArrayList<Certificate>();
        try {
            Collection<com.pelvemex.cert.model.Certificate> signedCerts = CertManagerImpl.getInstance().getSignedCert();
            if (signedCerts != null && !signedCerts.isEmpty()) {
                for (com.pelvemex.cert.model.Certificate cert : signedCerts) {
                    result.add(com.pelvemex.cert.Adapter.toDto(cert));
                }
            }
        } catch (Exception ex) {
            logger.debug(Log.backtrace(ex));
        }
        try {
            Collection<com.pelvemex.cert.model.Certificate> cacerts = CertManagerImpl.getInstance().getCaCerts();
            for (com.pelvemex.cert.model.Certificate cert : cacerts) {
                result.add(com.pelvemex.cert.Adapter.toDto(cert));
            }
        } catch (Exception ex) {
            logger.debug(Log.backtrace(ex));
        }
        return result;
    }

    @Override
    public Collection<Certificate> getCertificate(String certId) {
        Collection<Certificate> result = new ArrayList<Certificate>();
        try {
            Collection<com.pelvemex.cert.model.Certificate> signedCerts = CertManagerImpl.getInstance().getSignedCert();
            if (signedCerts != null && !signedCerts.isEmpty()) {

                for (com.pelvemex.cert.model.Certificate cert : signedCerts) {
                    if (cert.getId().equals(certId)) {
                        result.add(com.pelvemex.cert.Adapter.toDto(cert));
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
                    result.add(com.pelvemex.cert.Adapter.toDto(cert));
                    return result;
                }
            }
        } catch (Exception ex) {
            logger.debug(Log.backtrace(ex));
        }

        return result;
    }

    @Override
    public void addCertificate(boolean signed, String content) throws PelvemexException {
        try {
            if (signed) {
                CertManagerImpl.getInstance().createSignedCert(content);
            } else {
                CertManagerImpl.getInstance().createCaCert(content);
            }
        } catch (com.pelvemex.util.PelvemexException ex) {
            throw new PelvemexException(ex);
        }
    }

    @Override
    public void deleteCertificate(String certId) {
        try {
            Collection<com.pelvemex.cert.model.Certificate> signedCerts = CertManagerImpl.getInstance().getSignedCert();
            if (signedCerts != null && !signedCerts.isEmpty()) {
                // Only the first signed certificate is compared. On a match, the signed
                // certificate and its private key are both deleted, and the CA certificates are
                // not searched.
                com.pelvemex.cert.model.Certificate signedCert = signedCerts.iterator().next();
                if (signedCert.getId().equals(certId)) {
                    CertManagerImpl.getInstance().deleteSignedCertAndPrivateKey();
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
    public ApplianceMaintenanceMode getMaintenanceMode() throws PelvemexException {
        return ApplianceAdapter.maintenanceModeToDto(getApplianceManager().getMaintenanceConfig());
    }

    @Override
    public List<String> getTimezones() throws PelvemexException {
        return null;
    }

    @Override
    public void testAlertEmail(ApplianceEmail email) throws PelvemexException {
    }

    @Override
    public ApplianceFailedComponents getFailedComponents() throws PelvemexException {
        // Fails the call when the platform info cannot be had; else the getters below share it.
        initPlatformInfo();
        // Because initPlatformInfo succeeded and cached the info, the three getters below see it
        // and cannot return null. Entries appear in this order: controller parts, then disks, then
        // appliance-level power supplies and fans.
        ApplianceFailedComponents failedComponents = new ApplianceFailedComponents();
        failedComponents.getFailedComponents().addAll(getFailedControllerComponents());
        failedComponents.getFailedComponents().addAll(getFailedDisks());
        failedComponents.getFailedComponents().addAll(getFailedApplianceComponents());

        return failedComponents;
    }
}
