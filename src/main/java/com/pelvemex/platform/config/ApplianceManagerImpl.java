/*
 * Keeps the appliance-wide settings as one persisted record: the maintenance window, user
 * agreement, the snapshot-incomplete-VM flag, the APM flag and the HTTPS protocol set. It also
 * keeps a separate syslog forwarding record. Setters change the cached config under cacheLock,
 * write it through PersistenceService and, for maintenance and syslog changes, tell the SNMP agent
 * over thrift to reload that configuration type. onServerStart must load the config before the
 * getters are used, because most of them dereference the config field without a null check. On the
 * primary node it arms two timers that log the start of the maintenance window and switch
 * maintenance off at its end. On an HA_BECOME_PRIMARY event the service restarts itself and pushes
 * the stored admin password to the platform on a background thread.
 */
package com.pelvemex.platform.config;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v310.CriticalActionPromptLedger;
import com.pelvemex.api.rest.v310.dto.domain.beans.ApiActionType;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceMaintenanceMode;
import com.pelvemex.broker.impl.v310.FixedUserAccount;
import com.pelvemex.broker.impl.v310.adapter.ApplianceAdapter;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.PlatformServiceFactory;
import com.pelvemex.ipc.client.SnmpAgentServiceFactory;
import com.pelvemex.ipc.client.SystemHardwareService;
import com.pelvemex.ipc.generated.PlatformInfo;
import com.pelvemex.ipc.generated.SnmpAgent;
import com.pelvemex.ipc.generated.SnmpConfigurationType;
import com.pelvemex.management.PelvemexSystemManagedObjects;
import com.pelvemex.management.v310.PelvemexSystemCredentialsProvider;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.SyslogForwardingConfiguration;
import com.pelvemex.platform.config.model.ApplianceMaintenanceConfig;
import com.pelvemex.platform.config.model.ApplianceUserAgreementConfig;
import com.pelvemex.platform.config.persist.PersistedApplianceConfig;
import com.pelvemex.platform.config.persist.PersistedMaintenanceConfig;
import com.pelvemex.platform.config.persist.PersistedUserAgreementConfig;
import com.pelvemex.rbac.RbacManager;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.UserAccount;
import com.pelvemex.sm.common.util.DateFormatISO8601;
import com.pelvemex.util.Constants;
import com.pelvemex.util.LimitedLoggingDelayLogThrottler;
import com.pelvemex.util.Log;
import com.pelvemex.vm.HypervisorMultiplexor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.transport.TTransportException;

/**
 * Singleton implementation reached through getInstance; the private constructor does the one-time
 * registration work, and onServerStart/onServerStop drive the lifecycle.
 */
public class ApplianceManagerImpl implements ApplianceManager {

    /**
     * Set once by getInstance and reused for the life of the process.
     */
    protected static ApplianceManagerImpl instance;

    public static final String SERVICE_NAME = "ApplianceManager";

    public static final String IN_MAINENANCE_MODE_TAG = "[In Maintenance Mode]";

    private static final Logger logger = Logger.getLogger("management");

    /**
     * Both config classes are registered with this compact limit and the file limit below.
     */
    private static final long APPLIANCECONFIG_COMPACT_LIMIT = 2 * 1024;

    private static final int APPLIANCECONFIG_FILES_LIMIT = 2;

    /**
     * Static lock guarding reads and writes of the maintenance and user-agreement parts of config,
     * and the end-of-window task.
     */
    private static final Object cacheLock = new Object();

    /**
     * Null until onServerStart loads or creates it; saveConfig replaces it with the object
     * returned by the persistence write.
     */
    private PersistedApplianceConfig config = null;

    private SystemHardwareService hardwareService;

    /**
     * Both timers are created only by createTimers and cleared by stopTimers, so at most one pair
     * is armed at a time.
     */
    private Timer startTimer;

    private Timer endTimer;

    /**
     * Filled lazily by initializePlatformInfo under platformInfoCacheLock; it stays null while the
     * hardware service cannot supply it.
     */
    private PlatformInfo platformInfo;

    private static final Object platformInfoCacheLock = new Object();

    /**
     * Static, but assigned in the constructor, so it is ready once getInstance has run.
     */
    private static LimitedLoggingDelayLogThrottler delayedThrottler;

    /**
     * Creates the instance on first call, so the first caller also triggers the persistence
     * registration and event subscription done by the constructor.
     */
    public static synchronized ApplianceManager getInstance() {
        synchronized(ApplianceManagerImpl.class) {
            if (instance == null) {
                instance = new ApplianceManagerImpl();
            }
        }
        return instance;
    }

    private ApplianceManagerImpl() {
        PersistenceService persistence = getPersistenceService();
        // Registration must precede any read or write of these classes, which is why it happens
        // before onServerStart calls loadObject.
        persistence.register(SyslogForwardingConfiguration.class, APPLIANCECONFIG_COMPACT_LIMIT, APPLIANCECONFIG_FILES_LIMIT);
        persistence.register(PersistedApplianceConfig.class, APPLIANCECONFIG_COMPACT_LIMIT, APPLIANCECONFIG_FILES_LIMIT);
        this.hardwareService = PlatformServiceFactory.getPlatformService();
        EventSelector filter = new EventSelector();
        filter.select(EventType.HA_BECOME_PRIMARY);
        // Only HA_BECOME_PRIMARY events are selected, so accept is normally called for role
        // changes to primary.
        getEventService().subscribe(this, filter, null);
        // Defaults to 3 alerts with a frequency of 86400000 ms, i.e. one day, unless the constants
        // override them.
        delayedThrottler = new LimitedLoggingDelayLogThrottler(Constants.getAsInt("pelvemex.com.bmc.reset.password.alert.count", 3));
        delayedThrottler.register(Log.Message.UI_ADMIN_PASSWORD_RESET_REQD_BMC_ALERT.getIdentifier(),
                Log.Message.UI_ADMIN_PASSWORD_RESET_REQD_BMC_ALERT, 0L, Constants.getAsLong("pelvemex.com.bmc.reset.password.alert.frequency.ms", 86400000L));
    }

    public SnmpAgent.Iface getSnmpAgentService() {
        return SnmpAgentServiceFactory.getSnmpAgentService();
    }

    protected PersistenceService getPersistenceService() {
        return PersistenceService.getInstance();
    }

    public EventService getEventService() {
        return EventService.getInstance();
    }

    private SyslogForwardingConfiguration persistConfig(SyslogForwardingConfiguration config) throws IOException {
        return (SyslogForwardingConfiguration) getPersistenceService().write(SyslogForwardingConfiguration.class, config);
    }

    @Override
    public void updateSyslogForwardingConfig(SyslogForwardingConfiguration config) throws ApplianceConfigException {
        try {
            SyslogForwardingConfiguration syslogForwardingConfig = getSyslogForwardingConfig();
            // Carries the id of the stored record onto the incoming object, so the write is keyed
            // to the existing entry. If getSyslogForwardingConfig returned null, this throws and
            // the catch below wraps it.
            config.setId(syslogForwardingConfig.getId());
            syslogForwardingConfig = (SyslogForwardingConfiguration) getPersistenceService().write(SyslogForwardingConfiguration.class, config);
            // The write happens first, so a failed SNMP reload still leaves the new settings
            // persisted while the caller gets an ApplianceConfigException.
            updateSnmpAgentSyslogConfig(syslogForwardingConfig);

        } catch (Exception e) {
            Log.log(Log.Message.SYSLOG_FORWARDING_PERSISTCONFIG_ERROR, "SyslogForwardingConfiguration. Error: " + e.toString(), Log.backtrace(e));
            throw new ApplianceConfigException("Error persisting SyslogForwarding configuration. " + e.toString());
        }
    }

    private void updateSnmpAgentSyslogConfig(SyslogForwardingConfiguration syslogConfig) throws ApplianceConfigException {

        // With the default of 4 there are at most 4 calls and 3 sleeps of 100 ms; only
        // TTransportException is retried.
        int numOfRetry = Constants.getAsInt("pelvemex.snmp.agent.thrift.retry.limit", 4);
        Exception lastException = null;
        try {
            for (int i = 0; i < numOfRetry; i++) {
                lastException = null;
                try {
                    // No delay before the first attempt; each retry waits 100 ms.
                    if (i > 0) {
                        Thread.sleep(100);
                    }
                    getSnmpAgentService().reloadConfiguration(SnmpConfigurationType.SYSLOG_CONFIGURATION);
                    return;

                } catch (TTransportException e) {
                    logger.debug("Calling thrift reloadConfiguration for SyslogForwardingConfiguration failed on retry " + (i
                            + 1) + " with exception: " + ExceptionUtils.getStackTrace(e));
                    lastException = e;
                }
            }
            if (lastException != null) {
                throw lastException;
            }
        } catch (Throwable e) {
            logger.debug("SNMP reloadConfiguration for Syslog Forwarding failed with exception: " + ExceptionUtils.getStackTrace(e));
            Log.log(Log.Message.SNMP_AGENT_CONFIGSYNC_FAILED, "SyslogForwardingConfiguration", syslogConfig.toString(),
                    Util.getMessage(e));
            throw new ApplianceConfigException("Error updating SNMP agent with maintenance mode configuration. "
                    + Util.getMessage(e));
        }
    }

    @Override
    public SyslogForwardingConfiguration getSyslogForwardingConfig() {
        logger.debug("loading SyslogForwarding configuration ...");

        SyslogForwardingConfiguration syslogForwardingConfig = null;
        PersistenceService persistence = getPersistenceService();
        List<Updatable> list = null;
        try {
            list = persistence.read(SyslogForwardingConfiguration.class);
            // On first use there is no stored record, so a default one is created and persisted.
            if (list == null || list.isEmpty()) {
                syslogForwardingConfig = new SyslogForwardingConfiguration();
                syslogForwardingConfig = persistConfig(syslogForwardingConfig);
            } else {
                // Only the first stored record is used.
                syslogForwardingConfig = (SyslogForwardingConfiguration) list.get(0);
            }

        } catch (IOException e) {
            Log.log(Log.Message.SYSLOG_FORWARDING_PERSISTCONFIG_ERROR, "SyslogForwarding. Error: " + e.toString(),
                    Log.backtrace(e));

        } catch (Throwable e) {
            Log.log(Log.Message.SYSLOG_FORWARDING_PERSISTCONFIG_ERROR, "Thrift. Error: " + e.toString(), Log.backtrace(e));
        }

        return syslogForwardingConfig;
    }

    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        if (type == EventType.HA_BECOME_PRIMARY) {
            try {
                Log.log(Log.Message.SERVICE_STARTING, "Got HA_BECOME_PRIMARY event, restarting ApplianceManager");
                // Stop before start, so the old timers are cancelled and the config is reloaded
                // before timers are armed for this node as primary.
                onServerStop();
                onServerStart();
                Log.log(Log.Message.SERVICE_STARTED, SERVICE_NAME);
                //If we are becoming primary, this is a good time to jumpstart the platform credential verification.
                try {
                    // If platform info is unavailable, this line throws, and the inner catch logs
                    // it without failing the restart that was already logged as started.
                    resendAdminPasswordAsync(getInitializedPlatformInfo().isPasswordSyncNeeded);
                } catch (Exception ex) {
                    logger.error("Failed to sync admin credentials to platform for remote management: " + Log.backtrace(ex));
                }

            } catch (Throwable t) {
                Log.log(Log.Message.SERVICE_START_FAILED, SERVICE_NAME, "Failed to start service when application becomes primary: "
                        + Log.backtrace(t));
            }
        }
    }

    @Override
    public void onServerStart() throws Exception {
        logger.info("Starting " + SERVICE_NAME);

        // A missing record yields null from loadObject and leads to the default below.
        this.config = loadObject();
        if (this.config == null) {
            this.config = new PersistedApplianceConfig();
            // Default is maintenance disabled, with start, end and both alert times set to -1.
            final PersistedMaintenanceConfig maintenanceConfig = new PersistedMaintenanceConfig(false, -1L, -1L, -1L, -1L);
            this.config.setMaintenanceConfig(maintenanceConfig);
            saveConfig();
            logger.info("Default PersistedApplianceConfig is created.");
        }
        logger.info(config.toString());
        logger.info("start time: " + DateFormatISO8601.format(getMaintenanceConfig().getStartTime()));
        logger.info("end time: " + DateFormatISO8601.format(getMaintenanceConfig().getEndTime()));

        //checking that the secure protocols in effect match the saved settings
        if (config.getHttpsProtocols() != null && config.getHttpsProtocols().size() > 0) {
            // Splits the current protocols on commas without trimming, so saved entries must match
            // the returned tokens exactly; e.g. "TLSv1.2,TLSv1.3" gives the set {TLSv1.2,
            // TLSv1.3}.
            Set<String> secureProtocols = new HashSet<>(Arrays.asList(Platform.get().getCurrentSecureProtocols().split(",")));
            if (!config.getHttpsProtocols().equals(secureProtocols)) {
                Log.log(Log.Message.INCONSISTENT_SECURE_PROTOCOLS_SETTINGS, "Failed to apply user supplied settings.");
            }
        } else {
            // With no saved protocols, the current setting is expected to equal the platform
            // default string.
            if (!Platform.get().getCurrentSecureProtocols().equals(Platform.get().getDefaultSecureProtocols())) {
                Log.log(Log.Message.INCONSISTENT_SECURE_PROTOCOLS_SETTINGS, "Failed to set default settings.");
            }
        }

        // Only the primary arms the maintenance timers; other nodes cancel any they hold.
        if (HaManager.isPrimary()) {
            createTimers();
            logger.info("Started " + SERVICE_NAME);
        } else {
            stopTimers();
            logger.debug("Stopping the timers, since controller is not primary");
        }
        // Runs last, so a platform-info failure is logged but does not prevent the timers above.
        initializePlatformInfo();
    }

    protected void initializePlatformInfo() {
        synchronized (platformInfoCacheLock) {
            // Acts only while the field is null, so after a failed fetch the next call tries
            // again.
            if (this.platformInfo == null) {
                logger.info("Initializing the platform info from the hardware service.");
                try {
                    this.platformInfo = this.hardwareService.getPlatformInfo();
                    if (this.platformInfo == null) {
                        Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, "No platform information found.");
                    }
                } catch (Exception e) {
                    Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, e.toString());
                }
                try {
                    String platformModel = Platform.get().getHardwareModel();
                    // Set only when the platform info is being initialized, alongside the first
                    // successful or failed fetch attempt.
                    System.setProperty("platformhardwaremodelprop", platformModel);
                    logger.debug("Setting the hardware model property to '" + platformModel + "'.");
                } catch (ExecFailedException e) {
                    Log.log(Log.Message.UI_GET_PLATFORM_INFO_FAILED, "Failed to retrieve the platform model.");
                }
            }
        }
    }

    @Override
    public void onServerStop() throws Exception {
        stopTimers();
        logger.info("Stopped " + SERVICE_NAME);
    }

    private void createTimers() {
        logger.debug("createTimers() is called.");
        // Cancels any existing pair first, so repeated calls never leave two sets of timers
        // running.
        stopTimers();
        ApplianceMaintenanceConfig maintenanceConfig = getMaintenanceConfig();
        if (maintenanceConfig.isEnabled()) {
            // Daemon timers, so they do not keep the JVM alive; a start or end time already in the
            // past makes java.util.Timer run the task immediately.
            startTimer = new Timer("maintenance-mode-start-timer", true);
            Date newStartTime = new Date(maintenanceConfig.getStartTime().getTime());
            startTimer.schedule(new StartTimerTask(), newStartTime);

            endTimer = new Timer("maintenance-mode-end-timer", true);
            endTimer.schedule(new EndTimerTask(), maintenanceConfig.getEndTime());
            logger.debug("Created timers.");
        }
    }

    /**
     * Can be called any number of times; null timers are skipped and cancelled ones are cleared.
     */
    private void stopTimers() {
        logger.debug("stopTimers() is called");
        if (startTimer != null) {
            startTimer.cancel();
            startTimer = null;
        }
        if (endTimer != null) {
            endTimer.cancel();
            endTimer = null;
        }
    }

    private PersistedApplianceConfig loadObject() throws IOException {
        logger.debug("loadObejct() is called.");
        // Records are merged by id. A newer non-deleted record replaces an older one, and a
        // deletion marker removes an entry seen earlier in the list when the marker is newer.
        List<Updatable> list = getPersistenceService().read(PersistedApplianceConfig.class);
        Map<String, Updatable> res = new HashMap<String, Updatable>();
        for (Updatable u : list) {
            if (PersistedApplianceConfig.class.isAssignableFrom(u.getClass())) {
                Updatable account = u;
                Updatable foundAccount = res.get(u.getId());
                if (account.getDeleted() == 1) {
                    // Drop the loaded item if the deletion is newer
                    if (foundAccount != null && account.getUpdateTime().after(foundAccount.getUpdateTime())) {
                        res.remove(account.getId());
                    }
                } else {
                    if (foundAccount == null) {
                        res.put(account.getId(), account);
                    } else {
                        // Load the latest item that is added or updated
                        if (account.getUpdateTime().after(foundAccount.getUpdateTime())) {
                            res.put(account.getId(), account);
                        }
                    }
                }
            }
        }
        // Only the record with id "default" is used; null if none survives the merge.
        return (PersistedApplianceConfig) res.get("default");
    }

    @Override
    public void setMaintenanceConfig(ApplianceMaintenanceConfig maintenanceConfig) throws ApplianceConfigException {
        synchronized (cacheLock) {
            // When enabled, both times are required and end may not be before start; equal start
            // and end is accepted.
            if (maintenanceConfig.isEnabled()) {
                Date startTime = maintenanceConfig.getStartTime();
                if (startTime == null) {
                    throw new ApplianceConfigException("Invalid start time");
                }
                Date endTime = maintenanceConfig.getEndTime();
                if (endTime == null || endTime.before(startTime)) {
                    throw new ApplianceConfigException("Invalid start time and end time");
                }
                // Alert times of -1 are earlier than any real start time, so StartTimerTask logs
                // the new window once; e.g. -1 < 1000 passes its check.
                maintenanceConfig.setMaintenanceStartedAlertTime(new Date(-1));
                maintenanceConfig.setMaintenanceEndedAlertTime(new Date(-1));

            } else {
                Log.log(Log.Message.UI_MAINTENANCE_MODE_DISABLED);
                // Disabling records the current time as the end-alert time and logs the disable
                // message right away.
                maintenanceConfig.setMaintenanceEndedAlertTime(Calendar.getInstance().getTime());
            }
            PersistedMaintenanceConfig persistedMaintenanceConfig = Adapter.adaptToPersit(maintenanceConfig);
            config.setMaintenanceConfig(persistedMaintenanceConfig);
            // Saved before the SNMP push, so the new window is persisted even if the agent cannot
            // be reached.
            saveConfig();
            updateSnmpAgentMaintenanceConfig(persistedMaintenanceConfig);
            // Rebuilds the timers from the new config; a disabled window leaves none armed.
            createTimers();
        }
    }

    @Override
    public ApplianceMaintenanceConfig getMaintenanceConfig() {
        synchronized (cacheLock) {
            // Returns a model converted from the persisted object on each call, under the same
            // lock as the setters.
            return Adapter.adaptToModel(config.getMaintenanceConfig());
        }
    }

    private void updateSnmpAgentMaintenanceConfig(PersistedMaintenanceConfig maintenanceConfig)
            throws ApplianceConfigException {
        int numOfRetry = Constants.getAsInt("pelvemex.snmp.agent.thrift.retry.limit", 4);
        Exception lastException = null;
        // Unlike the syslog path, sleeps 100 ms before every attempt, including the first.
        // Transport errors retry; any other exception is logged and ends the loop at once.
        for (int i = 0; i < numOfRetry; i++) {
            lastException = null;
            logger.debug("Calling thrift reloadConfiguration for maintenance mode");
            try {
                Thread.sleep(100);
                getSnmpAgentService().reloadConfiguration(SnmpConfigurationType.MAINTENANCE_MODE_CONFIGURATION);
                return;
            } catch (TTransportException e) {
                logger.debug("Calling thrift reloadConfiguration for maintenance mode failed with exception: "
                        + e.toString());
                lastException = e;
            } catch (Exception e) {
                Log.log(Log.Message.SNMP_AGENT_CONFIGSYNC_FAILED, "Maintenance mode configuration",
                        maintenanceConfig.toString(), Util.getMessage(e));
                lastException = e;
                break;
            }
        }

        // Reached only when no attempt succeeded, with lastException holding the failure that
        // ended the loop.
        Log.log(Log.Message.SNMP_AGENT_CONFIGSYNC_FAILED, "Maintenance mode configuration",
                maintenanceConfig.toString(), Util.getMessage(lastException));
        throw new ApplianceConfigException("Error updating SNMP agent with maintenance mode configuration. "
                + lastException.toString());
    }

    /**
     * Callers modify config first and then call this to write it; the returned object becomes the
     * cached config.
     */
    private void saveConfig() throws ApplianceConfigException {
        assert config != null;
        try {
            this.config = (PersistedApplianceConfig) getPersistenceService().write(PersistedApplianceConfig.class, config);
        } catch (IOException ex) {
            logger.error("Failed to save appliance config, " + ex.toString());
            logger.debug(Log.backtrace(ex));
            throw new ApplianceConfigException("Failed to save appliance configuration, reason is " + ex.toString());
        }
        logger.debug("saveConfig: " + config.toString());
    }

    @Override
    public boolean isInMaintenanceMode(Date timestamp) {
        if (timestamp == null) {
            throw new IllegalArgumentException("Invalid timestamp");
        }
        ApplianceMaintenanceConfig maintenanceConfig = getMaintenanceConfig();
        if (maintenanceConfig != null && maintenanceConfig.isEnabled()) {
            // Both bounds are exclusive; for a 10:00–11:00 window, 10:00 and 11:00 return false
            // while 10:30 returns true.
            if (timestamp.after(maintenanceConfig.getStartTime()) && timestamp.before(maintenanceConfig.getEndTime())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs at the window start and logs the maintenance-enabled alert at most once per window.
     */
    public class StartTimerTask extends TimerTask {

        @Override
        public void run() {
            assert config != null;
            PersistedMaintenanceConfig maintenanceConfig = config.getMaintenanceConfig();
            assert maintenanceConfig != null;
            // The started-alert time is set to now after logging, so later runs for the same start
            // time skip the log.
            if (maintenanceConfig.getMaintenanceStartedAlertTime() < maintenanceConfig.getStartTime()) {
                Log.log(Log.Message.UI_MAINTENANCE_MODE_ENABLED,
                        DateFormatISO8601.format(new Date(maintenanceConfig.getStartTime())),
                        DateFormatISO8601.format(new Date(maintenanceConfig.getEndTime())));
                maintenanceConfig.setMaintenanceStartedAlertTime(Calendar.getInstance().getTimeInMillis());
                try {
                    // A save failure is logged but leaves the in-memory alert time updated.
                    saveConfig();
                } catch (Exception ex) {
                    Log.log(Log.Message.UI_MAINTENANCE_MODE_ENABLED, ex.toString());
                    logger.debug(Log.backtrace(ex));
                }

            }
        }
    }

    /**
     * Runs at the window end and switches maintenance off in the stored config.
     */
    public class EndTimerTask extends TimerTask {

        @Override
        public void run() {
            synchronized (cacheLock) {
                try {
                    PersistedMaintenanceConfig persistedMaintenanceConfig = config.getMaintenanceConfig();
                    // Does nothing if the stored end time is still in the future when the task
                    // fires.
                    if (persistedMaintenanceConfig.getEndTime() > Calendar.getInstance().getTimeInMillis()) {
                        return;
                    }
                    // Disables the window, records the end-alert time, persists it and pushes it
                    // to the SNMP agent, in the same order as setMaintenanceConfig.
                    persistedMaintenanceConfig.setEnabled(false);
                    persistedMaintenanceConfig.setMaintenanceEndedAlertTime(Calendar.getInstance().getTimeInMillis());
                    config.setMaintenanceConfig(persistedMaintenanceConfig);
                    saveConfig();
                    updateSnmpAgentMaintenanceConfig(persistedMaintenanceConfig);
                    Log.log(Log.Message.UI_MAINTENANCE_MODE_AUTO_DISABLED);
                } catch (Exception ex) {
                    Log.log(Log.Message.UI_MAINTENANCE_MODE_AUTO_DISABLED, ex.toString());
                    logger.debug(Log.backtrace(ex));
                }
            }
        }
    }

    @Override
    public boolean getAllowSnapshotIncompleteVm() {
        // Reads config without cacheLock and requires onServerStart to have run.
        return this.config.isAllowSnapshotIncompleteVm();
    }

    @Override
    public void setUserAgreement(ApplianceUserAgreementConfig userConfig) throws ApplianceConfigException {
        synchronized (cacheLock) {
            PersistedUserAgreementConfig pConfig = Adapter.adaptToPersist(userConfig);
            config.setUserAgreementConfig(pConfig);
            saveConfig();
        }
    }

    @Override
    public void setAllowSnapshotIncompleteVm(boolean allow) throws ApplianceConfigException {
        synchronized (cacheLock) {
            this.config.setAllowSnapshotIncompleteVm(allow);
            saveConfig();
        }
    }

    @Override
    public boolean getEnableApm() {
        return this.config.isEnableApm();
    }

    @Override
    public void setEnableApm(boolean enableApm) throws ApplianceConfigException {
        synchronized (cacheLock) {
            this.config.setEnableApm(enableApm);
            saveConfig();
        }
    }

    @Override
    public Set<String> getHttpsProtocols() {
        return this.config.getHttpsProtocols();
    }

    @Override
    public void setHttpsProtocols(Set<String> httpsProtocols) throws ApplianceConfigException {
        synchronized (cacheLock) {
            this.config.setHttpsProtocols(httpsProtocols);
            saveConfig();
        }
        // Published after the lock is released, so listeners see the already-saved protocol set.
        Event event = new Event(EventType.DB_UPDATABLE_WRITE, null);
        EventService.getInstance().publish(event);
    }

    @Override
    public ApplianceUserAgreementConfig getUserAgreement() {
        synchronized (cacheLock) {
            // Unlike the other getters, this one returns null rather than failing when the config
            // is not loaded yet.
            if (config != null) {
                return Adapter.adaptToModel(config.getUserAgreementConfig());
            }
            return null;
        }
    }

    @Override
    public String getUrgentMessage() {
        PelvemexSystemManagedObjects pelvemexSystemManagedObjects = new PelvemexSystemManagedObjects(new PelvemexSystemCredentialsProvider(), HypervisorMultiplexor.getInstance());
        String urgentMessage = "";
        CriticalActionPromptLedger promptLedger = CriticalActionPromptLedger.getInstance();
        // Keeps the ledger's maintenance-mode prompt in step with the current window before
        // building the message.
        if (isMaintenanceModeInProgress()) {
            promptLedger.addCriticalActionPromptFromAction(ApiActionType.MAINTENANCE_MODE.toString(), CriticalActionPromptLedger.MAINTENANCE_MODE_MESSAGE);
        } else {
            promptLedger.deleteCriticalActionPrompt(ApiActionType.MAINTENANCE_MODE);
        }

        String actionMessage = StringUtils.EMPTY;
        // Prompts from the ledger are appended after the realstore part of the message.
        if (!promptLedger.getCriticalActionPrompts().isEmpty()) {
            actionMessage = promptLedger.getCombinedMessages();
        }
        // The realstore part is the down message when realstore is not accepting files; otherwise
        // it comes from resetting the down alert.
        if (!com.pelvemex.util.Util.isRealstoreAcceptingFiles()) {
            urgentMessage = pelvemexSystemManagedObjects.getRealstoreDownMessage() + actionMessage;
        } else {
            urgentMessage = pelvemexSystemManagedObjects.resetRealstoreDownAlertMessage() + actionMessage;
        }
        return urgentMessage;
    }

    private boolean isMaintenanceModeInProgress() {
        ApplianceMaintenanceMode mMode = ApplianceAdapter.maintenanceModeToDto(getMaintenanceConfig());
        // Start is inclusive and end exclusive here, unlike isInMaintenanceMode, where both bounds
        // are exclusive.
        if (mMode.getIsEnabled() && (mMode.getStartTime().isEqualNow() || mMode.getStartTime().isBeforeNow()) && mMode.getEndTime().isAfterNow()) {
            return true;
        }
        return false;
    }

    @Override
    public PlatformInfo getInitializedPlatformInfo() {
        // Tries to fetch the info if it is still missing, so the result may be null.
        initializePlatformInfo();
        return this.platformInfo;
    }

    @Override
    public void resendAdminPasswordAsync(boolean isCredentialsSyncRequired) throws PelvemexException {
        // A new thread is started on every call, and failures are only logged by
        // PlatformCredentialsPushAsync.
        Thread syncPlatformCredentialsThread = new Thread(new PlatformCredentialsPushAsync(isCredentialsSyncRequired));
        syncPlatformCredentialsThread.start();
    }

    private class PlatformCredentialsPushAsync implements Runnable {

        private boolean isCredentialsSyncNeeded;

        public PlatformCredentialsPushAsync(boolean isCredentialsSyncNeeded) {
            this.isCredentialsSyncNeeded = isCredentialsSyncNeeded;
        }

        @Override
        public void run() {
            try {
                resendAdminPassword(isCredentialsSyncNeeded);
            } catch (Exception e) {
                logger.debug("Failed to sync admin credentials to Platform, reason: " + Log.backtrace(e));
                logger.error("Failed to sync admin credentials to Platform, reason: " + e);
            }
        }
    }

    // Sync admin password that is set in vmstore for admin user to platform, so that
    // admin credentials in vmstore and platform are consistent
    public synchronized void resendAdminPassword(boolean isCredentialsSyncNeeded) throws PelvemexException {
        // With the flag false, nothing is done.
        if (isCredentialsSyncNeeded) {
            UserAccount account = getRbacManager().getUserAccountByName(FixedUserAccount.Type.ADMIN.getName());
            assert account != null : "Failed to find admin account.";
            // With no stored encrypted password, an alert is raised through delayedThrottler
            // instead of pushing; the throttler was registered in the constructor.
            if (account.getJcePassword() == null || account.getJcePassword().isEmpty()) {
                logger.debug("json-db does not have admin credentials, raising an alert for user " + account.getName());
                delayedThrottler.log(Log.Message.UI_ADMIN_PASSWORD_RESET_REQD_BMC_ALERT.getIdentifier());
            } else {
                logger.debug("Sync admin credentials to platform for user " + account.getName());
                updateAdminPassword(account);
                logger.debug("Admin credentials sync to platform is successful");
            }

        }

    }

    /**
     * Makes the first attempt and then up to maxRetryLimit retries with no delay; the default of 3
     * gives at most 4 calls to setAdminPassword.
     */
    private synchronized void updateAdminPassword(UserAccount account) throws PelvemexException {
        int maxRetryLimit = Constants.getAsInt("pelvemex.update.admin.config.retry.limit", 3);
        int currentRetryNumber = 0;
        while (true) {
            try {
                getRbacManager().setAdminPassword(account, account.getPassword());
                break;
            } catch (Throwable e) {
                Log.log(Log.Message.UI_ADMIN_CONFIG_SYNC_FAILED, Log.backtrace(e));
                // Each failure is logged; once the retries are used up, the next failure is thrown
                // as a PelvemexException.
                if (currentRetryNumber < maxRetryLimit) {
                    currentRetryNumber++;
                    Log.log(Log.Message.UI_ADMIN_CONFIG_SYNC_FAILED,
                            " Resync Admin credentials Attempt number : " + currentRetryNumber);
                    continue;
                }
                String message = e.getMessage();
                // Uses toString when the message is blank, so the exception type still reaches the
                // log.
                if (StringUtils.isBlank(message)) {
                    message = e.toString();
                }
                throw new PelvemexException(Log.log(Log.Message.UI_ADMIN_CONFIG_SYNC_FAILED, message));
            }
        }
    }

    @VisibleForTesting
    public RbacManager getRbacManager() {
        return RbacManagerImpl.getInstance();
    }

    @VisibleForTesting
    public void setPlatformInfo(PlatformInfo info) {
        // Setting a value here makes initializePlatformInfo skip the hardware call.
        this.platformInfo = info;
    }

}
