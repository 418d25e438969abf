/*
 * Runs the appliance's SNMPv3 agent on top of the SNMP4J BaseAgent and keeps it in step with the
 * persisted configuration. initialize waits for the configuration database, registers the
 * persisted types and loads users, settings, trap targets and maintenance settings before
 * super.init, which calls the overridden transport, dispatcher, MIB, view and notification hooks.
 * becomePrimary reloads that state, raises and stores the engine boot count, sets the engine ID
 * and starts the agent and its services; becomeSecondary stops them again. The users and
 * trapTargets maps and snmpConfiguration are shared by the load methods and the synchronized
 * rebuild methods that copy them into USM, the target MIB and VACM.
 */
package com.pelvemex.snmp;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.alertmgmt.alert.AlertCacheManager;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetGlobalVar;
import com.pelvemex.ha.SnmpHaManager;
import com.pelvemex.ha.SnmpSyncData;
import com.pelvemex.ha.SnmpSyncDataService;
import com.pelvemex.ipc.client.SystemManagementServiceFactory;
import com.pelvemex.ipc.generated.SystemManagement;
import com.pelvemex.ipc.server.ThriftServer;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.AlertService;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.LogParsingService;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.SyslogForwardingConfiguration;
import com.pelvemex.platform.SyslogForwardingService;
import com.pelvemex.platform.SystemExecResult;
import com.pelvemex.platform.config.model.ApplianceMaintenanceConfig;
import com.pelvemex.platform.config.persist.PersistedApplianceConfig;
import com.pelvemex.platform.config.persist.PersistedMaintenanceConfig;
import com.pelvemex.snmp.config.UserAlertToSnmpTrap;
import com.pelvemex.snmp.generated.VmstoreMib;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexStringUtils;
import com.pelvemex.util.Util;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.DefaultMOMutableTableModel;
import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.TransportDomains;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TransportIpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.TransportMappings;
import org.snmp4j.util.ThreadPool;

/**
 * Main SNMP agent
 */
public class SnmpAgent extends BaseAgent {

    public static final String SERVICE_NAME = "SNMP Agent";

    /**
     * Compaction size threshold (64 * 1024 = 65536) and file count passed with every type
     * registered in initPersistence.
     */
    public static final long SNMPCONFIG_COMPACT_LIMIT = 64 * 1024;
    public static final int SNMPCONFIG_FILES_LIMIT = 3;
    /**
     * Delay between database version probes in waitForDatabase.
     */
    public static final long DB_POLL_INTERVAL = 2000; // milliseconds

    /**
     * VACM view names; initView fills them with subtrees and initGroupAccess binds them to groups.
     */
    private static final String FULLREAD_VIEW = "fullReadView";
    private static final String FULLWRITE_VIEW = "fullWriteView";
    private static final String FULLNOTIFY_VIEW = "fullNotifyView";
    private static final String SNMP_AGENT_BOOTCOUNT_STR = "snmp_agent_bootcount";
    /**
     * Key looked up through Constants.getAsInt to size the request worker pool in initialize.
     */
    private static final String SNMP_THREADPOOL_SIZE = "snmp4j.maxpoolsize";

    public static Logger logger = Logger.getLogger("snmpagent");

    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still produce a
     * single agent.
     */
    private static SnmpAgent theInstance = null;
    /**
     * Created on the first registerManagedObjects call and kept afterwards, so later registrations
     * reuse the same MIB object.
     */
    protected VmstoreSnmpMib vmstoreMib;
    /**
     * Loaded or created in loadSnmpConfiguration; it must be set before initTransportMappings,
     * updateView and the boot-count methods run.
     */
    protected SnmpConfiguration snmpConfiguration = null;
    /**
     * Keyed by username and read by addUsers, addTrapTargets and updateView.
     */
    protected Map<String, SnmpV3User> users = new HashMap<>();
    /**
     * Keyed by target host, so two stored targets with the same host collapse to the one read
     * last.
     */
    protected Map<String, TrapTarget> trapTargets = new HashMap<>();
    protected String listenerAddr;
    private boolean primaryState = false;
    /**
     * Stays 0 for the USM built during init; becomePrimary replaces it with the stored count plus
     * one.
     */
    protected int engineBootCount = 0;
    protected OctetString engineId;
    /**
     * Wall-clock time in milliseconds when the agent object was constructed.
     */
    protected long startupTs = Calendar.getInstance().getTimeInMillis();

    /**
     * Passes null for all three BaseAgent constructor arguments; the command processor is created
     * later, in initialize, before super.init runs.
     */
    protected SnmpAgent() {
        super(null, null, null);
    }

    public static synchronized SnmpAgent getInstance() {
        if (theInstance == null) {
            theInstance = new SnmpAgent();
        }
        return theInstance;
    }

    @VisibleForTesting
    public static void resetInstance() {
        // Drops the singleton so the next getInstance builds a new agent; the current one is not
        // stopped.
        theInstance = null;
    }

    /**
     * The service accessors below are protected so a subclass can substitute other instances.
     */
    protected ThriftServer getThriftServer() {
        return ThriftServer.getInstance();
    }

    protected SnmpTrapService getSnmpTrapService() {
        return SnmpTrapService.getInstance();
    }

    protected Platform getPlatform() {
        return Platform.get();
    }

    protected LogParsingService getLogParsingService() {
        return LogParsingService.getInstance();
    }

    protected AlertService getAlertService() {
        return AlertService.getInstance();
    }

    protected SyslogForwardingService getSyslogForwardingService() {
        return SyslogForwardingService.getInstance();
    }

    protected PersistenceService getPersistenceService() {
        return PersistenceService.getInstance();
    }

    protected SnmpSyncDataService getSyncDataService() {
        return SnmpSyncDataService.getInstance();
    }

    protected SystemManagement.Iface getSystemManagementService() {
        return SystemManagementServiceFactory.getSystemManagementService();
    }

    public boolean isPrimaryState() {
        return primaryState;
    }

    public VmstoreSnmpMib getVmstoreMib() {
        return vmstoreMib;
    }

    public void setPrimaryState(boolean primaryState) {
        this.primaryState = primaryState;
    }

    /**
     * Registers each type the agent reads or writes with the same compaction settings; it has to
     * run before any read in the load methods.
     */
    protected void initPersistence() {
        PersistenceService persistence = getPersistenceService();
        persistence.register(SnmpConfiguration.class, SNMPCONFIG_COMPACT_LIMIT, SNMPCONFIG_FILES_LIMIT);
        persistence.register(SnmpV3User.class, SNMPCONFIG_COMPACT_LIMIT, SNMPCONFIG_FILES_LIMIT);
        persistence.register(TrapTarget.class, SNMPCONFIG_COMPACT_LIMIT, SNMPCONFIG_FILES_LIMIT);
        persistence.register(UserAlertToSnmpTrap.class, SNMPCONFIG_COMPACT_LIMIT, SNMPCONFIG_FILES_LIMIT);
        // Written by the management server; the agent reads them, and reads need a registered type.
        persistence.register(PersistedApplianceConfig.class, SNMPCONFIG_COMPACT_LIMIT, SNMPCONFIG_FILES_LIMIT);
        persistence.register(SyslogForwardingConfiguration.class, SNMPCONFIG_COMPACT_LIMIT, SNMPCONFIG_FILES_LIMIT);
        // The management server records in this global variable that it stores the users'
        // passwords encrypted; the agent then decrypts them on read.
        try {
            // The variable holds a comma-separated list; for example "a, snmpv3user" trims to a
            // set containing snmpv3user, which switches decryption on. A failed lookup is only
            // logged and the flag is left as it was.
            String encryptedKeys = new GetGlobalVar("passwords_encrypted").execute();
            if (StringUtils.isNotBlank(encryptedKeys)
                    && PelvemexStringUtils.createTrimmedSet(encryptedKeys, ",").contains("snmpv3user")) {
                persistence.setSnmpV3UserEncrypted(true);
            }
        } catch (PersistenceException e) {
            Log.log(Log.Message.JSONDB_SNMPV3_USER_ENCRYPTION_STATE_ERROR, e.getMessage());
        }
    }

    /**
     * Writes the configuration and returns the copy given back by the write. With HA enabled it
     * also asks the management service to push the JSON DB to the peer; a push failure is logged
     * and not rethrown, so the local write still stands.
     */
    public SnmpConfiguration persistConfig(SnmpConfiguration config) throws IOException {
        SnmpConfiguration configuration = (SnmpConfiguration) getPersistenceService()
                .write(SnmpConfiguration.class, config);

        if (!SnmpHaManager.isHaEnabled()) {
            return configuration;
        }

        try {
            getSystemManagementService().requestJsonDbPush();
        } catch (Exception e) {
            logger.info("Engine ID: " + engineId.toHexString());
            Log.log(Log.Message.HA_SYNC_CONFIG_TO_PEER_FAILED, e.toString());
        }

        return configuration;
    }

    /**
     * Reads the count from the loaded configuration, so snmpConfiguration must already be set.
     */
    protected int getLastBootCount() {
        return snmpConfiguration.getBootCount();
    }

    /**
     * The in-memory count is always updated but is persisted only on the primary; the returned
     * copy then replaces the field.
     */
    protected void updateBootCount(int bootCount) throws IOException {
        snmpConfiguration.setBootCount(bootCount);

        if (SnmpHaManager.isPrimary()) {
            snmpConfiguration = persistConfig(snmpConfiguration);
        }
    }

    /**
     * Replaces the user map with the stored users; an empty read leaves the existing map
     * unchanged.
     */
    public void loadSnmpUsers() throws IOException {
        List<Updatable> list = getPersistenceService().read(SnmpV3User.class);

        if (!list.isEmpty()) {
            users.clear();

            for (Updatable u : list) {
                SnmpV3User user = (SnmpV3User) u;
                logger.debug("Loading " + user.toString());
                users.put(user.getUsername(), user);
            }
        }
    }

    /**
     * Reduces the stored appliance records to the newest live record for each id, then applies the
     * one with id "default" to the alert cache.
     */
    public void loadMaintenanceModeConfiguration() throws IOException {
        List<Updatable> list = getPersistenceService().read(PersistedApplianceConfig.class);
        Map<String, Updatable> res = new HashMap<>();
        for (Updatable u : list) {
            if (PersistedApplianceConfig.class.isAssignableFrom(u.getClass())) {
                Updatable account = u;

                // A deleted record drops a kept one only if it is newer, and a live record is kept
                // if none is held or it is newer. Example: live at t=5 then deleted at t=9 drops
                // the id; live at t=5 then deleted at t=3 keeps it. A deletion read before any
                // live record for that id has no effect.
                Updatable foundAccount = res.get(u.getId());
                if (account.getDeleted() == 1) {
                    if (foundAccount != null && account.getUpdateTime().after(foundAccount.getUpdateTime())) {
                        res.remove(account.getId());
                    }
                } else {
                    if (foundAccount == null) {
                        res.put(account.getId(), account);
                    } else if (account.getUpdateTime().after(foundAccount.getUpdateTime())) {
                        res.put(account.getId(), account);
                    }
                }
            }
        }

        // With no live "default" record nothing is applied and AlertCacheManager keeps its current
        // setting.
        PersistedApplianceConfig applianceConfig = (PersistedApplianceConfig) res.get("default");
        if (applianceConfig != null) {
            PersistedMaintenanceConfig maintenanceConfig = applianceConfig.getMaintenanceConfig();
            logger.debug("Reloaded persisted maintenance config = " + maintenanceConfig.toString());
            ApplianceMaintenanceConfig config = new ApplianceMaintenanceConfig(maintenanceConfig.isEnabled(),
                    new Date(maintenanceConfig.getStartTime()), new Date(maintenanceConfig.getEndTime()));
            config.setMaintenanceStartedAlertTime(new Date(maintenanceConfig.getMaintenanceStartedAlertTime()));
            config.setMaintenanceEndedAlertTime(new Date(maintenanceConfig.getMaintenanceEndedAlertTime()));
            AlertCacheManager.setMaintenanceConfig(config);
        }
    }

    /**
     * Rebuilds USM users, trap targets and VACM group memberships from the in-memory maps in that
     * order, going through the singleton rather than this object.
     */
    public void refreshAllConfiguration() {
        logger.debug("Refresh  SNMP configuration.");
        getInstance().addUsmUser(null);
        getInstance().updateTrapTargets(null);
        getInstance().updateView(null);
    }

    /**
     * Adds each stored user to the USM with null as its engine ID, using the user's auth and priv
     * protocol OIDs and passwords as stored.
     */
    public void addUsers(Collection<SnmpV3User> users) {
        logger.debug("=== addUsers() === ");
        USM usm = getUsm();
        for (SnmpV3User snmpUser : users) {
            logger.debug("Adding user: " + snmpUser.toString());
            UsmUser user = new UsmUser(new OctetString(snmpUser.getUsername()), snmpUser.getAuthProtocolOID(),
                    new OctetString(snmpUser.getAuthPassword()), snmpUser.getPrivProtocolOID(),
                    new OctetString(snmpUser.getPrivPassword()));
            usm.addUser(user.getSecurityName(), null, user);
        }
    }

    /**
     * For each target adds an address row and a params row, both named by the target id, and
     * places the target's user in a v3Notify group for its security level. Targets without a
     * username are skipped silently; an empty host or an unknown user is logged and skipped.
     */
    public void addTrapTargets(Collection<TrapTarget> targets, Map<String, SnmpV3User> users) {
        logger.debug("=== addTrapTargets() === ");
        SnmpTargetMIB targetMIB = getSnmpTargetMIB();
        VacmMIB vacm = getVacmMIB();

        for (TrapTarget target : targets) {
            if (StringUtils.isEmpty(target.getUsername())) {
                continue;
            }
            if (StringUtils.isEmpty(target.getTargetAddress())) {
                logger.error("SNMP trap target host is empty.");
                continue;
            }

            SnmpV3User user = users.get(target.getUsername());
            if (user == null) {
                logger.error(String.format("User %s is not found.", target.getUsername()));
                continue;
            }
            logger.debug("=== Adding SNMP target: " + target.getTargetAddress() + " ===");
            // The host string is parsed with GenericAddress and cast to an IP transport address
            // whose raw bytes become the UDP/IPv4 address value. A timeout or retry count of zero
            // or less falls back to the configuration default; for example retries 0 uses
            // SnmpConfiguration.getTrapMaxRetries().
            TransportIpAddress address = (TransportIpAddress) GenericAddress.parse(target.getTargetAddress());
            targetMIB.addTargetAddress(
                    new OctetString(target.getId()),
                    TransportDomains.transportDomainUdpIpv4,
                    new OctetString(address.getValue()),
                    target.getTimeout() <= 0 ? SnmpConfiguration.getTrapTimeout() : target.getTimeout(),
                    target.getRetries() <= 0 ? SnmpConfiguration.getTrapMaxRetries() : target.getRetries(),
                    new OctetString("notify"), new OctetString(target.getId()),
                    StorageType.permanent);
            targetMIB.addTargetParams(new OctetString(target.getId()), SnmpConstants.version3,
                    SecurityModel.SECURITY_MODEL_USM, new OctetString(user.getUsername()),
                    user.getSecurityLevel(),
                    StorageType.permanent);

            // Access is granted only if this group name equals one of the v3Notify group names
            // given the notify view in initGroupAccess.
            vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(user.getUsername()),
                    new OctetString("v3Notify" + user.getSecurityLevelString()),
                    StorageType.nonVolatile);
        }
    }

    /**
     * Puts the user in the group named by its security level string, which gets whatever read,
     * write and notify access initGroupAccess set up for that name.
     */
    public void udateUserAccessView(SnmpV3User user) {
        logger.debug("Add user " + user.getUsername() + " to group " + user.getSecurityLevelString());
        getVacmMIB().addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(user.getUsername()),
                new OctetString(user.getSecurityLevelString()), StorageType.nonVolatile);
    }

    /**
     * Clears the whole VACM security-to-group table and every USM user; callers rebuild both
     * afterwards.
     */
    public void removeAllSnmpUsers() {
        logger.debug("Remove all SNMP users.");
        DefaultMOTable table = (DefaultMOTable) getVacmMIB().getVacmSecurityToGroupTable();
        if (table != null) {
            table.removeAll();
        }

        getUsm().removeAllUsers();
    }

    /**
     * Walks every target address row, passing null bounds to getRows to get all of them, and
     * removes the address and params rows that share its name.
     */
    public void removeAllTrapTargets() {
        logger.debug("Remove all trap targets.");
        SnmpTargetMIB targetMIB = getSnmpTargetMIB();
        DefaultMOMutableTableModel table = (DefaultMOMutableTableModel) targetMIB.getSnmpTargetAddrEntry()
                .getModel();

        List<SnmpTargetMIB.SnmpTargetAddrEntryRow> list = table.getRows(null, null);
        for (SnmpTargetMIB.SnmpTargetAddrEntryRow row : list) {
            OID index = row.getIndex();
            // The row index bytes are turned back into the name string, which is the target id
            // that addTrapTargets used for both rows.
            String id = new String(index.toByteArray());
            logger.debug("Removing target id: " + id);
            OctetString name = new OctetString(id);
            targetMIB.removeTargetAddress(name);
            targetMIB.removeTargetParams(name);
        }
    }

    /**
     * Rebuilds the target map from storage on each call; unlike loadSnmpUsers it empties the map
     * even when storage holds no targets.
     */
    public void loadSnmpTrapTargets() throws IOException {
        List<Updatable> list = getPersistenceService().read(TrapTarget.class);
        trapTargets.clear();

        for (Updatable u : list) {
            TrapTarget target = (TrapTarget) u;
            trapTargets.put(target.getHost(), target);

        }

    }

    public int getSnmpTrapTargetListSize() {
        return trapTargets.size();
    }

    /**
     * Resolves the engine ID, then loads the stored configuration or creates and persists a
     * default one. With no stored engine ID it derives one from the system serial number through
     * MPv3.createLocalEngineID and saves its hex form, so later starts reuse the same ID.
     */
    public void loadSnmpConfiguration() throws IOException, ExecFailedException {
        String engineIdStr = SnmpConfiguration.getEngineId();
        if (StringUtils.isEmpty(engineIdStr)) {
            Platform pf = getPlatform();
            engineId = new OctetString(MPv3.createLocalEngineID(new OctetString(pf.getSystemSerialNumber())));
            SnmpConfiguration.setEngineId(engineId.toHexString());
        } else {
            engineId = OctetString.fromHexString(engineIdStr);
        }

        PersistenceService persistence = getPersistenceService();
        List<Updatable> list = persistence.read(SnmpConfiguration.class);

        if (list.isEmpty()) {
            snmpConfiguration = persistConfig(new SnmpConfiguration());
        } else {
            // Only the first stored configuration is used.
            snmpConfiguration = (SnmpConfiguration) list.get(0);
        }

        logger.info(snmpConfiguration.toString());
    }

    /**
     * Polls DB version to determine it's running
     *
     * @throws ExecFailedException
     */
    protected void waitForDatabase() throws ExecFailedException {
        // Loops until the version command exits with 0, sleeping DB_POLL_INTERVAL (2 s) between
        // tries with no retry limit; a null result aborts with a RuntimeException.
        for (;;) {
            SystemExecResult processResult = Platform.get().getConfDbVersion();

            if (processResult == null) {
                Log.log(Log.Message.SNMP_DB_GETVERSION_FAILED, "Result is null.");
                throw new RuntimeException("Get DB version via dbutil.sh script failed. Result is null.");
            }

            int cmdResult = processResult.getExitValue();

            if (cmdResult == 0) {
                return;
            }

            logger.info("Database version lookup result = " + cmdResult);
            Util.sleep(DB_POLL_INTERVAL);
        }
    }

    /**
     * The database must answer before persistence is used, the configuration must be loaded before
     * super.init binds its listening address, and engineId must exist before the CommandProcessor
     * is built, because initMessageDispatcher reads the ID back from that processor.
     */
    public void initialize() throws IOException, ExecFailedException {
        waitForDatabase();
        initPersistence();
        loadSnmpUsers();
        loadSnmpConfiguration();
        loadSnmpTrapTargets();
        loadMaintenanceModeConfiguration();
        logger.debug("Engine ID: " + engineId.toHexString());
        agent = new CommandProcessor(engineId);
        agent.setWorkerPool(ThreadPool.create("RequestPool", Constants.getAsInt(SNMP_THREADPOOL_SIZE)));
        super.init();
        updateView(null);
        finishInit();
    }

    /**
     * Reloads all stored state, raises and stores the boot count, and sets the engine ID on the
     * processor, MPv3 and USM before starting the agent. USM gets the new count and engine time 0;
     * a stored count of 4 gives 5. After run, users, targets and views are rebuilt from the fresh
     * maps and the trap, syslog forwarding, HA sync, log parsing and alert services start.
     */
    public void becomePrimary() throws Exception {
        logger.info("SNMP agent becomes primary()");
        setPrimaryState(true);

        loadSnmpUsers();
        loadSnmpConfiguration();
        loadSnmpTrapTargets();
        loadMaintenanceModeConfiguration();
        engineBootCount = getLastBootCount() + 1;
        updateBootCount(engineBootCount);

        logger.debug("Engine boot count = " + engineBootCount);
        agent.setContextEngineID(engineId);
        mpv3.setLocalEngineID(engineId.getValue());

        usm.setLocalEngine(engineId, engineBootCount, 0);
        run();
        refreshAllConfiguration();
        SnmpTrapService.getInstance().onServerStart();
        getSyslogForwardingService().onServerStart();
        if (SnmpHaManager.isHaEnabled()) {
            new SnmpSyncData.SyncDataTask().syncData();
        }
        getLogParsingService().onServerStart();
        getAlertService().onServerStart();
    }

    /**
     * Stops the alert, log parsing, syslog forwarding and trap services, then the agent; the
     * in-memory maps and stored data are kept.
     */
    public void becomeSecondary() throws Exception {
        logger.info("SNMP agent becomes secondary()");
        setPrimaryState(false);
        getAlertService().onServerStop();
        getLogParsingService().onServerStop();
        getSyslogForwardingService().onServerStop();
        getSnmpTrapService().onServerStop();
        stop();
    }

    protected MOFactory getFactory() {
        return DefaultMOFactory.getInstance();
    }

    /**
     * Creates the MIB data service singleton and gives the trap service the MIB and the base
     * agent's notification originator before the base agent starts.
     */
    @Override
    public void run() {
        SnmpMIBDataService.getInstance();
        SnmpTrapService.getInstance().setVmStoreMib(vmstoreMib);
        SnmpTrapService.getInstance().setTrapSender(notificationOriginator);
        super.run();
    }

    /**
     * Binds a single transport to the configured listening address, so snmpConfiguration must
     * already be loaded; the string is parsed by GenericAddress, whose form selects the transport
     * type.
     */
    @Override
    protected void initTransportMappings() throws IOException {
        transportMappings = new TransportMapping[1];
        logger.debug("Binding to address: " + snmpConfiguration.getListeningAddress());
        Address addr = GenericAddress.parse(snmpConfiguration.getListeningAddress());
        transportMappings[0] = TransportMappings.getInstance().createTransportMapping(addr);
    }

    /**
     * Builds MPv3 and USM from the engine ID held by the command processor. USM starts with
     * engineBootCount, which is 0 at startup until becomePrimary sets the engine again. The
     * default protocols and 3DES privacy are added to the shared SecurityProtocols instance.
     */
    @Override
    protected void initMessageDispatcher() {
        dispatcher = new MessageDispatcherImpl();
        mpv3 = new MPv3(agent.getContextEngineID().getValue());
        usm = new USM(SecurityProtocols.getInstance(), agent.getContextEngineID(), engineBootCount);
        SecurityModels.getInstance().addSecurityModel(usm);
        SecurityProtocols.getInstance().addDefaultProtocols();
        SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
        dispatcher.addMessageProcessingModel(mpv3);
        initSnmpSession();
    }

    /**
     * Registers the MIB in the default context; a duplicate registration is logged and the
     * sysDescr and sysObjectID scalars are still registered afterwards.
     */
    @Override
    protected void registerManagedObjects() {
        logger.debug("registerManagedObjects");
        if (vmstoreMib == null) {
            vmstoreMib = new VmstoreSnmpMib(getFactory());
        }

        try {
            vmstoreMib.registerMOs(server, null);
        } catch (DuplicateRegistrationException drex) {
            logger.error("Duplicate registration: " + drex.toString() + ". MIB object registration may be incomplete!",
                    drex);
        }

        registerSysMOs();
    }

    @Override
    protected void unregisterManagedObjects() {
        vmstoreMib.unregisterMOs(server, null);
    }

    /**
     * Replaces every USM user with the current users map. Because the VACM group table is cleared
     * as well, updateView has to follow to restore memberships, as refreshAllConfiguration does.
     */
    public synchronized void addUsmUser(USM usmTbl) {
        removeAllSnmpUsers();
        addUsers(users.values());
    }

    /**
     * Clears all target rows and adds them again from trapTargets, resolving usernames against the
     * users map.
     */
    public synchronized void updateTrapTargets(SnmpTargetMIB targetMIB) {
        removeAllTrapTargets();
        addTrapTargets(trapTargets.values(), users);
    }

    /**
     * Called by the base init: adds the default transport domains and the targets, then a notify
     * entry named default with the tag notify, which the targets' tag lists point at, so
     * notifications are sent as informs using each target's timeout and retries.
     */
    @Override
    protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB) {
        logger.debug("=== addNotificationTargets() === ");
        targetMIB.addDefaultTDomains();
        updateTrapTargets(targetMIB);
        notificationMIB.addNotifyEntry(new OctetString("default"), new OctetString("notify"),
                SnmpNotificationMIB.SnmpNotifyTypeEnum.inform,
                StorageType.permanent);
    }

    /**
     * All three views include the whole vendor MIB subtree; the notify view also includes
     * 1.3.6.1.6 and the read view also includes the system group 1.3.6.1.2.1.1, where sysDescr and
     * sysObjectID live. The empty mask includes each subtree in full.
     */
    protected void initView(VacmMIB vacm) {
        vacm.addViewTreeFamily(new OctetString(FULLREAD_VIEW), VmstoreMib.oidVmstoreMib, new OctetString(),
                VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
        vacm.addViewTreeFamily(new OctetString(FULLWRITE_VIEW), VmstoreMib.oidVmstoreMib, new OctetString(),
                VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
        vacm.addViewTreeFamily(new OctetString(FULLNOTIFY_VIEW), VmstoreMib.oidVmstoreMib, new OctetString(),
                VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
        vacm.addViewTreeFamily(new OctetString(FULLNOTIFY_VIEW), new OID("1.3.6.1.6"), new OctetString(),
                VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
        vacm.addViewTreeFamily(new OctetString(FULLREAD_VIEW), new OID("1.3.6.1.2.1.1"), new OctetString(),
                VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
    }

    // Security level arguments: 1 = noAuthNoPriv, 2 = authNoPriv, 3 = authPriv
    protected void initGroupAccess(VacmMIB vacm) {
        // Group names are the SecurityLevel names; each gets the read, write and notify views at
        // exactly its own level, with an empty context prefix.
        vacm.addAccess(new OctetString(SecurityLevel.noAuthNoPriv.toString()), new OctetString(),
                SecurityModel.SECURITY_MODEL_USM, 1,
                MutableVACM.VACM_MATCH_EXACT, new OctetString(FULLREAD_VIEW),
                new OctetString(FULLWRITE_VIEW), new OctetString(FULLNOTIFY_VIEW),
                StorageType.nonVolatile);
        vacm.addAccess(new OctetString(SecurityLevel.authNoPriv.toString()), new OctetString(),
                SecurityModel.SECURITY_MODEL_USM, 2,
                MutableVACM.VACM_MATCH_EXACT, new OctetString(FULLREAD_VIEW),
                new OctetString(FULLWRITE_VIEW), new OctetString(FULLNOTIFY_VIEW),
                StorageType.nonVolatile);
        vacm.addAccess(new OctetString(SecurityLevel.authPriv.toString()), new OctetString(),
                SecurityModel.SECURITY_MODEL_USM, 3,
                MutableVACM.VACM_MATCH_EXACT, new OctetString(FULLREAD_VIEW),
                new OctetString(FULLWRITE_VIEW), new OctetString(FULLNOTIFY_VIEW),
                StorageType.nonVolatile);

        // The v3Notify groups get only the notify view; their read and write view names are empty.
        vacm.addAccess(new OctetString("v3Notify" + SecurityLevel.noAuthNoPriv.toString()), new OctetString(),
                SecurityModel.SECURITY_MODEL_USM, 1,
                MutableVACM.VACM_MATCH_EXACT, new OctetString(), new OctetString(),
                new OctetString(FULLNOTIFY_VIEW),
                StorageType.nonVolatile);
        vacm.addAccess(new OctetString("v3Notify" + SecurityLevel.authNoPriv.toString()), new OctetString(),
                SecurityModel.SECURITY_MODEL_USM, 2,
                MutableVACM.VACM_MATCH_EXACT, new OctetString(), new OctetString(),
                new OctetString(FULLNOTIFY_VIEW),
                StorageType.nonVolatile);
        vacm.addAccess(new OctetString("v3Notify" + SecurityLevel.authPriv.toString()), new OctetString(),
                SecurityModel.SECURITY_MODEL_USM, 3,
                MutableVACM.VACM_MATCH_EXACT, new OctetString(), new OctetString(),
                new OctetString(FULLNOTIFY_VIEW),
                StorageType.nonVolatile);
    }

    /**
     * Builds the views, then the access rules that name them, then the group memberships.
     */
    @Override
    protected void addViews(VacmMIB vacm) {
        logger.debug("=== addViews() === ");
        initView(vacm);
        initGroupAccess(vacm);
        updateView(vacm);
    }

    /**
     * Only adds memberships, never removes them: each trap target's user joins the v3Notify group
     * for its level, and the configured MIB user joins its level's full-access group. Targets with
     * no or unknown username are skipped, and a null argument means the agent's own VACM MIB. The
     * group table is keyed by security model and name, so a user who is both a trap user and the
     * configured user ends in the full-access group, which is added last.
     */
    public synchronized void updateView(VacmMIB vacm) {
        if (vacm == null) {
            vacm = getVacmMIB();
        }
        String user = null;
        for (TrapTarget target : trapTargets.values()) {
            user = target.getUsername();
            if (StringUtils.isEmpty(user)) {
                continue;
            }
            SnmpV3User snmpUser = users.get(user);
            if (snmpUser == null) {
                continue;
            }
            vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(snmpUser.getUsername()),
                    new OctetString("v3Notify" + snmpUser.getSecurityLevelString()),
                    StorageType.nonVolatile);
        }

        user = snmpConfiguration.getUsername();
        if (!StringUtils.isEmpty(user)) {
            SnmpV3User snmpUser = users.get(user);
            if (snmpUser != null) {
                logger.debug("Adding user " + snmpUser.getUsername() + " to group " + snmpUser.getSecurityLevelString());
                vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(snmpUser.getUsername()),
                        new OctetString(snmpUser.getSecurityLevelString()), StorageType.nonVolatile);
            } else {
                logger.warn(String.format("SNMP user %s is not configured for MIB access", user));
            }
        } else {
            logger.warn("SNMP username is null.");
        }
    }

    /**
     * Left empty so no community entries are configured; with only MPv3 added to the dispatcher,
     * access goes through USM.
     */
    @Override
    protected void addCommunities(SnmpCommunityMIB communityMIB) {
    }

    @SuppressWarnings("deprecation")
    private void registerSysMOs() {
        registerMO(SnmpConstants.sysDescr, getDescription());
        registerMO(SnmpConstants.sysObjectID, getObjectID());
    }

    /**
     * Builds "model - software version"; a failed lookup is logged and leaves an empty
     * description, even if the model call itself had succeeded.
     */
    private OctetString getDescription() {
        String description = "";
        try {
            Platform platform = getPlatform();
            description = platform.getHardwareModel() + " - " +
                    platform.getPlatformSoftwareVersion();
        } catch (ExecFailedException e) {
            logger.error("Failed to get description: " + e.toString() + ". object registration may be incomplete!", e);
        }
        return new OctetString(description);
    }

    private OID getObjectID() {
        return VmstoreMib.oidVmstoreMib;
    }

    /**
     * Unregisters whatever object the default context already holds at the OID, then registers a
     * read-only scalar, so repeated registration replaces the value instead of failing as a
     * duplicate.
     */
    private void registerMO(OID oid, Variable value) {
        ManagedObject mo = server.getManagedObject(oid, null);
        if (mo != null) {
            server.unregister(mo, null);
        }
        try {
            server.register(new MOScalar(oid, MOAccessImpl.ACCESS_READ_ONLY, value), null);
        } catch (DuplicateRegistrationException e) {
            logger.error("Failed to register " + oid.toString() + "Duplicate registration: " + e.toString() +
                    ". MIB object registration may be incomplete!", e);
        }
    }
}
