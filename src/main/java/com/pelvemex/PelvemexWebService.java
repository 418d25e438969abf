package com.pelvemex;

import com.google.common.collect.Lists;
import com.pelvemex.api.HttpSessionManagement;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.broker.impl.v110.FixedUserAccount;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.fs.file.DataProtocol;
import com.pelvemex.fs.file.PelvemexPath;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotKind;
import com.pelvemex.job.CompositeSchedule;
import com.pelvemex.job.CronSchedule;
import com.pelvemex.job.JobSchedule;
import com.pelvemex.job.JobService;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.ServiceGroup;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.management.AdminIpConfiguration;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemDiagnosis;
import com.pelvemex.management.PelvemexSystemGraphs;
import com.pelvemex.management.PelvemexSystemManagedObjects;
import com.pelvemex.management.PelvemexSystemNotifications;
import com.pelvemex.management.PelvemexSystemSnapshots;
import com.pelvemex.management.UserAccountManagement;
import com.pelvemex.management.debug.PelvemexSystemDebug;
import com.pelvemex.platform.dataTransfer.CloneDestParam;
import com.pelvemex.platform.dataTransfer.CloneSnapshotRequest;
import com.pelvemex.platform.dataTransfer.CloneVmRequest;
import com.pelvemex.platform.dataTransfer.DailySnapshotSchedule;
import com.pelvemex.platform.dataTransfer.HourlySnapshotSchedule;
import com.pelvemex.platform.dataTransfer.IdValueListSo;
import com.pelvemex.platform.dataTransfer.InParamSo;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.NtListSo;
import com.pelvemex.platform.dataTransfer.OperationInfoListSo;
import com.pelvemex.platform.dataTransfer.PlatformInfoSo;
import com.pelvemex.platform.dataTransfer.RealstoreSummarySo;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.SnapshotCreateRequest;
import com.pelvemex.platform.dataTransfer.SnapshotDeleteRequest;
import com.pelvemex.platform.dataTransfer.SnapshotScheduleCreateRequest;
import com.pelvemex.platform.dataTransfer.TimeZoneCountryList;
import com.pelvemex.platform.dataTransfer.TimeZoneList;
import com.pelvemex.platform.dataTransfer.PelvemexAppServerState;
import com.pelvemex.platform.dataTransfer.TrendDataListSo;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.platform.dataTransfer.VdListSo;
import com.pelvemex.platform.dataTransfer.VmListSo;
import com.pelvemex.platform.dataTransfer.WeeklySnapshotSchedule;
import com.pelvemex.platform.dataTransfer.hardware.NetBondHwSo;
import com.pelvemex.platform.dataTransfer.hardware.VmstoreHwSo;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.AuthenticationException;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Adapter;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.rbac.model.UserAccount;
import com.pelvemex.rbac.model.UserRole;
import com.pelvemex.rbac.model.annotation.Roles;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.sm.common.diag.ThreadDumper;
import com.pelvemex.sm.common.management.PelvemexSession;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexAppContextListener;
import com.pelvemex.util.Util;
import com.pelvemex.virtualization.impl.vmware.TestVcenterServerResult;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;
import javax.jws.HandlerChain;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Primary web service endpoint for UI.
 */
@WebService(targetNamespace = "http://namespaces.vendor.example/ws")
@HandlerChain(file = "webServiceHandlerConfig.xml")
public class PelvemexWebService {
    private final static Logger logger = Logger.getLogger("webservice");
    /** Instances of the objects providing web service endpoints. */
    private PelvemexSystem pelvemexSystem = null;
    private PelvemexSystemGraphs pelvemexSystemGraphs = null;
    private PelvemexSystemManagedObjects pelvemexSystemManagedObjects = null;
    private PelvemexSystemNotifications pelvemexSystemNotifications = null;
    private PelvemexSystemSnapshots pelvemexSystemSnapshots = null;
    private PelvemexSystemDiagnosis pelvemexSystemDiagnosis = null;
    private VirtualMachineManager virtualMachines = null;
    private PelvemexSystemDebug pelvemexSystemDebug = null;

    /** Injected resource containing session, and servlet request information. */
    @Resource
    WebServiceContext webServiceContext;

    /** HttpSession attributes. */
    public static final String SESSION_ATTR_AUTH_SUCCESSFUL = "username";
    public static final String SESSION_ATTR_LOGIN_TIME = "loginTime";

    /**
     * Create instances of all web services.
     */
    public PelvemexWebService() {
        PelvemexWebServiceCredentialsProvider credentialsProvider = new PelvemexWebServiceCredentialsProvider();
        virtualMachines = HypervisorMultiplexor.getInstance();

        pelvemexSystem = new PelvemexSystem(credentialsProvider);
        pelvemexSystemGraphs = new PelvemexSystemGraphs(credentialsProvider);
        pelvemexSystemManagedObjects = new PelvemexSystemManagedObjects(credentialsProvider, virtualMachines);
        pelvemexSystemNotifications = new PelvemexSystemNotifications(credentialsProvider);
        pelvemexSystemSnapshots = new PelvemexSystemSnapshots(SnapshotManager.getInstance());
        pelvemexSystemDiagnosis = new PelvemexSystemDiagnosis(credentialsProvider);
        pelvemexSystemDebug = new PelvemexSystemDebug();

        Log.log(Log.Message.WEB_SERVICE_CONSTRUCTED);
    }

    /**
     * Implementation of credentials for web service. The UI credentials are held in the HttpSession.
     */
    class PelvemexWebServiceCredentialsProvider implements Credentials {
        @Override
        public String getUsername() {
            return getSessionUsername();
        }

        @Override
        public String getPassword() {
            // The session carries the authentication, so the password is never exposed
            // through these credentials.
            return null;
        }

        @Override
        public String getNewPassword() {
            return null;
        }

        @Override
        public java.util.List<String> getRoles() {
            return null;
        }

        @Override
        public void setRoles(java.util.List<String> userRoles) {
        }
    }

    /**
     * @param reason Log.Message describing why login failed.
     * @param args Format args for Message.getFormattedMessage.
     * @throws LoginFailedException Always.
     */
    private void loginFailed(Log.Message reason, Object... args) throws PelvemexSystem.LoginFailedException {

        try {
            // Prevent brute force password guessing.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            // Nothing to do - swallow and proceed with exception.
        }

        // Authentication failed by design.
        throw new PelvemexSystem.LoginFailedException(reason, args);
    }

    /**
     * Authenticate a user against the RBAC manager.
     *
     * @param tws      the web service class.
     * @param username User name.
     * @param password Password.
     * @throws LoginFailedException If the console's out of the box operations have not yet been completed, if the
     *                              access credentials cannot be read from the DB, or if authentication failed.
     */
    public static void authenticate(PelvemexWebService tws, String username, String password)
            throws PelvemexSystem.LoginFailedException {
        boolean passed = false;

        try {
            if (!tws.pelvemexSystem.isConsoleOobCompleted()) {
                tws.loginFailed(Log.Message.UI_OOB_CONSOLE_OOB_NOTCOMPLETED);
            }
        } catch (PersistenceException e) {
            tws.loginFailed(Log.Message.UI_LOGIN_ACCESS_CREDENTIALS_DB_FAILED, e.getMessage());
        }

        username = username.toLowerCase();

        try {
            passed = RbacManagerImpl.getInstance().authenticate(username, password, false);
        } catch (AuthenticationException ex) {
            logger.debug("Login failed: " + ex.toString());
        }

        if (!passed) {
            tws.loginFailed(Log.Message.UI_LOGIN_FAILED, username);
        }
    }

    /**
     * Attempt to login.
     * 
     * @param username User name.
     * @param password Password.
     * @param guiversion UI version.
     * @return Session id if authentication successful. A session will have been created and associated with the
     *         current thread.
     * @throws LoginFailedException If the GUI version is missing or mismatched, or if authentication failed.
     */
    @WebMethod
    @SuppressWarnings("deprecation")
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public String wsLogin(@WebParam(name = "username") String username, @WebParam(name = "password") String password,
            @WebParam(name = "guiversion") String guiversion) throws PelvemexSystem.LoginFailedException {
        // Validate the GUI version passed up.
        if (guiversion == null || guiversion.trim().length() == 0) {
            logger.warn("The guiversion value has either not been passed in or has a blank value.");
            loginFailed(Log.Message.UI_LOGIN_VERSION_MISSING);
        }

        // The UI and the server versions are the same OR
        // when a test is run the IGNORE flag is passed and
        // we ignore version checking.
        if (!"a30fd0ba5491".equals(guiversion) && !"IGNORE".equals(guiversion)) {
            logger.warn("GUI and server versions are mismatched.  GUI:" + guiversion + ", Server:"
                    + "a30fd0ba5491");

            loginFailed(Log.Message.UI_LOGIN_VERSION_MISMATCH);
        }

        try {
            authenticate(this, username, password);

        } catch (PelvemexSystem.LoginFailedException ex) {
            MessageContext context = webServiceContext.getMessageContext();
            HttpServletRequest request = (HttpServletRequest) context.get(MessageContext.SERVLET_REQUEST);
            HttpSessionManagement.getInstance().clearAuthorization(request.getSession(false));
            throw ex;
        }

        // Create and get session.
        MessageContext context = webServiceContext.getMessageContext();
        HttpServletRequest request = (HttpServletRequest) context.get(MessageContext.SERVLET_REQUEST);
        HttpSession session = getSession(username, request, true);
        UserAccount ua = getUserAccount(username);
        List<String> roleNames = ua.getRoleNames();
        UserRole userRole = (UserRole) RbacManagerImpl.getInstance().getUserRole(roleNames.get(0));
        Role myRole = Adapter.adapterV310Role(userRole);
        RestApiAuthorization result = new RestApiAuthorization(myRole);
        // add the RestApiAuthorization to the session to know the role associated with the user:

        session.setAttribute("pelvemexAuthorization", result);

        // Return session id to UI in cookie.
        return session.getId();
    }

    /**
     * @param userName User name.
     * @return The user account with that name.
     */
    public UserAccount getUserAccount(String userName) {
        return com.pelvemex.rbac.impl.RbacManagerImpl.getInstance()
                .getUserAccountByName(userName);
    }

    /**
     * Create an HTTP session.
     * 
     * @param username The current user name.
     * @param request The HttpServletRequest from the @Resource.
     * @param invalidatePrevious Make this the only session?, Software clients generally do not use this.
     * @return An HttpSession to be used by current thread.
     **/
    public synchronized static HttpSession getSession(String username, HttpServletRequest request, boolean invalidatePrevious) {

        if (request.getSession(false) != null && invalidatePrevious) {
            request.getSession(false).invalidate();
        }

        HttpSession session = request.getSession(true);

        session.setAttribute(SESSION_ATTR_AUTH_SUCCESSFUL, username);
        session.setAttribute(SESSION_ATTR_LOGIN_TIME, System.currentTimeMillis());

        // id of matching PelvemexSession. Physical or virtual, we need to keep the id same.
        PelvemexSession oldSession = HaManager.get().getPelvemexSession(session.getId());

        String pelvemexSessionId = UUID.randomUUID().toString();
        if(oldSession != null && oldSession.getPelvemexSessionId() != null) {
            pelvemexSessionId = oldSession.getPelvemexSessionId();
        }
        // Store id where other components (e.g. msgbus) can find it.
        session.setAttribute("pelvemexSessionId", pelvemexSessionId);

        Log.log(Log.Message.SOAP_LOGIN_SUCCESSFUL, username);

        return session;
    }

    /**
     * Attempt to logout.
     */
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public void wsLogout() {
        MessageContext context = webServiceContext.getMessageContext();
        HttpServletRequest request = (HttpServletRequest) context.get(MessageContext.SERVLET_REQUEST);
        String sessionUser = HttpSessionManagement.getInstance().synch(request);

        HttpSession session = request.getSession(false);
        if (session != null) {

            Log.log(Log.Message.SOAP_LOGOUT_SUCCESSFUL, (String) session.getAttribute(SESSION_ATTR_AUTH_SUCCESSFUL));
            HttpSessionManagement.getInstance().purge(session, sessionUser);
        }
    }

    /**
     * GUI periodically checks the state of the server.
     * 
     * @return Server state valid for this call.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public PelvemexAppServerState wsGetAppServerState() {
        return PelvemexAppContextListener.getServerState();
    }

    /**
     * Developer convenience.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public String wsPing() {
        return "pong";
    }

    /**
     * Developer convenience.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public String wsNoop() {
        return "nothing done";
    }

    /**
     * Answer whether this session can be considered authenticated.
     * 
     * @return Whether this session can considered authenticated.
     */
    private boolean isSessionAuthenticated() {
        return getSessionUsername() != null;
    }

    /**
     * Answer the session associated with this request. Should only be called once the session is authenticated.
     * 
     * @return Authenticated username for current session.
     **/
    private String getSessionUsername() {
        MessageContext context = webServiceContext.getMessageContext();
        HttpServletRequest request = (HttpServletRequest) context.get(MessageContext.SERVLET_REQUEST);

        if (request.getSession(false) != null) {
            String username = (String) request.getSession(false).getAttribute(SESSION_ATTR_AUTH_SUCCESSFUL);

            if (username != null) {
                username = username.toLowerCase();
            }

            return username;
        }

        return null;
    }

    // TOP LEVEL CONFIGURATION

    /**
     * Add DNS configuration.
     * 
     * @param config The configuration specified.
     * @throws ConfigurationException
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void setDnsConfiguration(@WebParam(name = "config") PelvemexSystem.DnsConfiguration config)
            throws PelvemexSystem.ConfigurationException {
        pelvemexSystem.setDnsConfiguration(config);
    }

    /**
     * Add Time configuration.
     * 
     * @param config The configuration specified.
     * @throws ConfigurationException
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void setTimeConfiguration(@WebParam(name = "config") PelvemexSystem.TimeConfiguration config)
            throws PelvemexSystem.ConfigurationException {
        pelvemexSystem.setTimeConfiguration(config);
        SoapTrafficListener.setTimeChanged();
    }

    /**
     * Set support configuration.
     * 
     * @param config The configuration specified.
     * @throws ConfigurationException
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void setSupportConfiguration(@WebParam(name = "config") PelvemexSystem.SupportConfiguration config)
            throws PelvemexSystem.ConfigurationException {
        pelvemexSystem.setSupportConfiguration(config, true);
    }

    /**
     * configure report via SMTP
     * 
     * @param config parameters of the SMTP server
     * @throws ConfigurationException
     */
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void setAlertsConfiguration(@WebParam(name = "config") PelvemexSystem.EmailClientConfiguration config)
            throws PelvemexSystem.ConfigurationException {
        pelvemexSystem.setAlertsConfiguration(config);
    }

    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void setVCenterConfigList(@WebParam(name = "configList") List<VcenterConfigSo> configList)
            throws PelvemexSystem.ConfigurationException {
        pelvemexSystem.setVCenterConfigList(configList);
    }

    /**
     * add datastore IP configuration to the vmstore
     * 
     * @param config
     * @throws ConfigurationException
     */
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void setDatastoreIpConfiguration(@WebParam(name = "config") PelvemexSystem.DatastoreIpConfiguration config)
            throws PelvemexSystem.ConfigurationException {
        pelvemexSystem.setDatastoreIpConfiguration(config);
    }

    // WEB SERVICE METHODS

    /**
     * Get time zones for a provided country code.
     * 
     * @param countryCode Country code, e.g. US
     * @throws ConfigurationException
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public TimeZoneList getTimeZonesForCountry(@WebParam(name = "countryCode") String countryCode)
            throws PelvemexSystem.ConfigurationException {
        return pelvemexSystem.getTimeZonesForCountry(countryCode);
    }

    /**
     * Country names and codes for generating countries dropdown list
     * 
     * @return
     * @throws ConfigurationException
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public TimeZoneCountryList getTimeZoneCountries() throws PelvemexSystem.ConfigurationException {
        return pelvemexSystem.getTimeZoneCountries();
    }

    /**
     * Test connecting to the TPS server.
     * 
     * @param proxyHost Proxy host.
     * @param proxyPort Proxy port.
     * @param username Proxy user name.
     * @param password Proxy password.
     * @returns Status of the test indicating success or failure.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public String pingTpsServer(@WebParam(name = "proxyHost") String proxyHost, @WebParam(name = "proxyPort") int proxyPort, @WebParam(name = "username") String username, @WebParam(name = "password") String password) {
        return pelvemexSystem.pingTpsServer(proxyHost, proxyPort, username, password);
    }

    /**
     * Restart the named service after a short delay.
     * 
     * @throws ConfigurationException
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void restartService(@WebParam(name = "serviceName") String serviceName)
            throws PelvemexSystem.ConfigurationException {

        PelvemexWebServiceCredentialsProvider credentialsProvider = new PelvemexWebServiceCredentialsProvider();

        TomcatStopper ts = new TomcatStopper();
        ts.serviceName = serviceName;
        ts.userName = credentialsProvider.getUsername();
        Thread restartThread = new Thread(ts);
        restartThread.start();
    }

    /**
     * Restarts the service with the given serviceName and username after a one-second delay.
     */
    class TomcatStopper implements Runnable {
        public String serviceName = "";
        public String userName = "";

        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("TomcatStopper sleep exception:" + e);
            }

            try {
                pelvemexSystem.restartService(serviceName, userName);
            } catch (PelvemexSystem.ConfigurationException e) {
                logger.error("Error with restart:" + e);
            }
        }
    }

    /**
     * Test connecting to virtual center servers.
     * 
     * @param configList VCenter configurations to test.
     * @returns Status of the test indicating success or failure for each server.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public ArrayList<String> pingVcenterServerList(@WebParam(name = "configList") List<VcenterConfigSo> configList)
            throws PelvemexException {
        ArrayList<String> testErrorMessages = Lists.newArrayList();
        List<TestVcenterServerResult> testResults = null;
        try {
            testResults = pelvemexSystem.pingVcenterServerList(configList);
        } catch (Exception e) {
            throw new PelvemexException(e);
        }
        for (TestVcenterServerResult testResult : testResults) {
            testErrorMessages.add(testResult.getTestErrorMessage());
        }
        return testErrorMessages;
    }

    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public String sendTestEmail(@WebParam(name = "clientConfig") PelvemexSystem.EmailClientConfiguration clientConfig) {
        return pelvemexSystem.sendTestEmail(clientConfig);
    }

    /**
     * Retrieve the current wizard configuration.
     * 
     * @return a wizardConfiguration object with the current settings
     * @throws ConfigurationException
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public PelvemexSystem.WizardConfiguration getWizardConfiguration() throws PelvemexSystem.ConfigurationException {
        return pelvemexSystem.getWizardConfiguration(false);
    }

    /**
     * Retrieve a clean wizardConfiguration object
     * 
     * @return a wizardConfiguration object
     */
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public PelvemexSystem.WizardConfiguration getWizardConfigurationForOutOfTheBox()
            throws PelvemexSystem.ConfigurationException {
        return pelvemexSystem.getWizardConfiguration(true);
    }

    /**
     * Cache the configuration data obtained from the wizard in case the wizard dies.
     * 
     * @param configData
     * @return whether or not we were able to cache this successfully
     */
    @WebMethod
    @Roles(allowedRoles = "ADMIN, SYSTEM_ADMIN, READ_ONLY")
    public boolean cacheWizardConfiguration(@WebParam(name = "configData") PelvemexSystem.WizardConfiguration configData) {
        return pelvemexSystem.cacheWizardConfiguration(configData);
    }

    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public void clearCachedWizardConfiguration() throws PelvemexSystem.ConfigurationException {
        pelvemexSystem.clearCachedWizardConfiguration();
    }

    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public boolean requireFirstTimeConfiguration() throws PelvemexSystem.ConfigurationException {
        return pelvemexSystem.requireFirstTimeConfiguration();
    }

    /**
     * notify the backend that the wizard is done.
     */
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public void finishedConfigurationWizard() {
        pelvemexSystem.finishedConfigurationWizard();
    }

    /**
     * set new password for account as requested by the user
     * 
     * @param username The account whose password is changed; must be the session user.
     * @param newPassword The new password.
     * @throws ConfigurationException
     * @throws PelvemexException
     * @throws InvalidPasswordException
     */
    @WebMethod
    @Roles(allowedRoles = "ADMIN, SYSTEM_ADMIN, READ_ONLY")
    public void changePasswordForAccount(@WebParam(name = "username") String username,
            @WebParam(name = "newPassword") String newPassword)
            throws PelvemexSystem.ConfigurationException, PelvemexException,
            UserAccountManagement.InvalidPasswordException {

        if (StringUtils.isEmpty(username)) {
            throw new IllegalArgumentException("Invalid parameter, credential contains invalid user");
        }
        if (!username.equals(getSessionUsername())) {
            throw new IllegalArgumentException("Invalid parameter, credential contains invalid user");
        }
        UserAccount account = com.pelvemex.rbac.impl.RbacManagerImpl.getInstance().getUserAccountByName(username);
        account.setPassword(newPassword);
        try {
            RbacManagerImpl.getInstance().resetPassword(account, false, true);
            Log.log(Log.Message.USER_ACTION_CHANGED_PASSWORD, getSessionUsername(), username);
        } catch (com.pelvemex.util.PelvemexException ex) {
            throw new PelvemexException(ex);
        }
    }

    /**
     * set new password for admin
     * 
     * @param newPassword The new password.
     * @throws ConfigurationException
     * @throws PelvemexException
     * @throws InvalidPasswordException
     */
    @WebMethod
    @Roles(allowedRoles = "ADMIN")
    public void changePassword(@WebParam(name = "newPassword") String newPassword)
            throws PelvemexSystem.ConfigurationException, PelvemexException,
            UserAccountManagement.InvalidPasswordException {

        String userName = getSessionUsername();
        if (StringUtils.isEmpty(userName)) {
            throw new IllegalArgumentException(
                    "Invalid session. Cannot set the new password, since the user's session cannot be loaded");
        }
        if (!FixedUserAccount.Type.ADMIN.getName().equals(userName)) {
            throw new PelvemexException(
                    Log.Message.USER_ACTION_CANNOT_CHANGE_ADMIN_PASSWORD.getFormattedMessage(getSessionUsername()));
        }

        String id = RbacManagerImpl.getInstance().getUserId(FixedUserAccount.Type.ADMIN.getName());

        UserAccount account = com.pelvemex.rbac.impl.RbacManagerImpl.getInstance().getUserAccountById(id);
        account.setPassword(newPassword);
        try {
            RbacManagerImpl.getInstance().resetPassword(account, false, true);
            Log.log(Log.Message.USER_ACTION_CHANGED_OWN_PASSWORD, userName);
        } catch (com.pelvemex.util.PelvemexException ex) {
            throw new PelvemexException(ex);
        }

    }

    // MANAGED OBJECTS

    /**
     * Get VM storage summary information.
     * 
     * @return Summary information of the VM storage.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public RealstoreSummarySo getRealstoreSummary(@WebParam(name = "interval") int interval)
            throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemManagedObjects.getRealstoreSummary(interval);
    }

    /**
     * Get names (and UUID) for all VMs associated with the query.
     * 
     * @param inParam The request object describing the query.
     * @return A list of VMs.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public IdValueListSo getVmNameList(@WebParam(name = "inParam") InParamSo inParam)
            throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemManagedObjects.getVmNameList(inParam);
    }

    /**
     * Get summary information of the top VMs associated with the query.
     * 
     * @param inParam The request object describing the query.
     * @return A list of top VMs.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public VmListSo getTopVmList(@WebParam(name = "inParam") InParamSo inParam)
            throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemManagedObjects.getTopVmList(inParam);
    }

    /**
     * Get updated summary information of all VMs associated with the query. Updates the model.
     * 
     * @param inParam The request object describing the query.
     * @return A list of all VMs.
     **/
    @Deprecated
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public VmListSo getUpdatedVmList(@WebParam(name = "inParam") InParamSo inParam)
            throws PelvemexSystem.OperationFailedException {
        ReplManager.getInstance().refresh();
        return pelvemexSystemManagedObjects.getUpdatedVmList(inParam);
    }

    /**
     * Get summary information of all VMs associated with the query. Works with cached model.
     * 
     * @param inParam The request object describing the query.
     * @return A list of all VMs.
     **/
    @Deprecated
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public VmListSo getVmList(@WebParam(name = "inParam") InParamSo inParam)
            throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemManagedObjects.getVmList(inParam);
    }

    /**
     * Get updated summary information of all VDs associated with the query. Updates the model.
     * 
     * @param inParam The request object describing the query.
     * @return A list of all VDs.
     **/
    @Deprecated
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public VdListSo getUpdatedVdList(@WebParam(name = "inParam") InParamSo inParam)
            throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemManagedObjects.getUpdatedVdList(inParam);
    }

    /**
     * Get summary information of all VDs associated with the query. Works with the cached model.
     * 
     * @param inParam The request object describing the query.
     * @return A list of all VDs.
     **/
    @Deprecated
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public VdListSo getVdList(@WebParam(name = "inParam") InParamSo inParam)
            throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemManagedObjects.getVdList(inParam);
    }

    // GRAPHS

    /**
     * Get trend data for specified VMs, VDs, and/or the VMstore.
     * 
     * @param inParam The request object describing the query.
     * @return The trend data for the components specified.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public TrendDataListSo getTrendDataList(@WebParam(name = "inParam") InParamSo inParam)
            throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemGraphs.getTrendDataList(inParam);
    }

    /**
     * Get realtime trend data for specified VMs and/or the VMstore.
     * 
     * @param inParam The request object describing the query.
     * @return The trend data for the components specified.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public TrendDataListSo getRealtimeTrendData(@WebParam(name = "inParam") InParamSo inParam)
            throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemGraphs.getRealtimeTrendData(inParam);
    }

    /**
     * Pin each VM specified to flash.
     * 
     * @param inParam The request object containing information on the VM or VMs to be pinned to flash.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void pinInFlash(@WebParam(name = "inParam") InParamSo inParam) throws PelvemexSystem.OperationFailedException {
        pelvemexSystemManagedObjects.pinInFlash(inParam);
    }

    /**
     * Unpin each VM specified from flash.
     * 
     * @param inParam The request object containing information on the VM or VMs to be unpinned from flash.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void unpinInFlash(@WebParam(name = "inParam") InParamSo inParam)
            throws PelvemexSystem.OperationFailedException {
        pelvemexSystemManagedObjects.unpinInFlash(inParam);
    }

    // NOTIFICATIONS

    /**
     * Get list of notifications on the inbox of the query.
     * 
     * @param inParam The request object describing the query.
     * @return The requested notifications.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public NtListSo getInboxNotificationList(@WebParam(name = "inParam") InParamSo inParam)
            throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemNotifications.getInboxNotificationList(inParam);
    }

    /**
     * Get list of notifications on the archived of the query.
     * 
     * @param inParam The request object describing the query.
     * @return The requested notifications.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public NtListSo getArchivedNotificationList(@WebParam(name = "inParam") InParamSo inParam)
            throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemNotifications.getArchivedNotificationList(inParam);
    }

    /**
     * Set the state for notifications.
     * 
     * @param idList The notification id list.
     * @param state The new state.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void setNotificationState(@WebParam(name = "idList") String[] idList, @WebParam(name = "state") String state)
            throws PelvemexSystem.OperationFailedException {
        pelvemexSystemNotifications.setNotificationState(idList, state);
    }

    /**
     * Set the comment for a notification.
     * 
     * @param idList The notification id list.
     * @param comment The new comment.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void setNotificationComment(@WebParam(name = "idList") String[] idList,
            @WebParam(name = "comment") String comment) throws PelvemexSystem.OperationFailedException {
        pelvemexSystemNotifications.setNotificationComment(idList, comment);
    }

    // SNAPSHOTS

    /**
     * Make snapshot requests.
     * 
     * @param requests The snapshot requests to be made.
     * @return A list of ids of scheduled jobs corresponding to individual snapshot requests.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public List<String> createSnapshots(@WebParam(name = "requests") List<SnapshotCreateRequest> requests)
            throws PelvemexSystem.OperationFailedException {
        String userName = getSessionUsername();
        Util.checkNotNull("requests", requests);
        Util.checkNotNull("user name", userName);
        Util.checkGreaterThanZero("request size", requests.size());
        try {
            return pelvemexSystemSnapshots.createSnapshots(requests, userName);
        } catch (Exception e) {
            throw PelvemexSystem.OperationFailedException.createInstance("createSnapshots",
                    Log.Message.UI_CREATE_SNAPSHOT_FAILED, e.getMessage());
        }
    }

    /**
     * Delete snapshots.
     * 
     * @param requests The snapshot deletion requests.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void deleteSnapshots(@WebParam(name = "requests") List<SnapshotDeleteRequest> requests)
            throws PelvemexSystem.OperationFailedException {
        String userName = getSessionUsername();
        pelvemexSystemSnapshots.deleteSnapshots(requests, userName);
    }

    /**
     * Make clone requests from a live VM.
     * 
     * @param request The clone request to be made.
     * @return The result returned by the snapshot manager for the clone request.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public String cloneFromVM(@WebParam(name = "request") CloneVmRequest request)
            throws PelvemexSystem.OperationFailedException {

        try {

            // Map the UUID in the request to its instance UUID.
            String vmId = null;
            if ((vmId = UuidAssociation.getInstance().getInstanceUuid(request.getSourceVmUUID())) == null) {
                // Throw Exception with right error message about not being able to find pelvemex UUID
                throw PelvemexSystem.OperationFailedException.createInstance("cloneFromVM",
                        Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, request.getSourceVmUUID());
            }

            // Set the instance Uuid back to vmUUId so we can clone here.
            request.setSourceVmUUID(vmId);
            Util.checkNotNull("uuid", request.getSourceVmUUID());
            Util.checkValidUUID("uuid", request.getSourceVmUUID());

            Util.checkNotNull("base name", request.getTargetVmName());
            Util.checkNotNull("consistency", request.getConsistency());
            Util.checkGreaterThanZero("clone count", request.getCount());
        } catch (IllegalArgumentException e) {
            throw PelvemexSystem.OperationFailedException.createInstance("cloneFromVM",
                    Log.Message.UI_CLONE_CREATE_FAILED, "cannot clone because: " + e.getMessage());
        }

        String cutomizationSpec = null;
        if (request.getSysPrepFile() != null && request.getSysPrepFile().trim().length() > 0) {
            cutomizationSpec = request.getSysPrepFile().trim();
        }
        CloneDestParam dp = request.getDestParam();
        logger.debug("request to clone from VM, uuid:" + request.getSourceVmUUID() + "  count:" + request.getCount()
                + ", base name:" + request.getTargetVmName() + ", consistency:" + request.getConsistency()
                + ", customization:" + cutomizationSpec);

        String consistentTypeStr = "crash consistent";
        if (request.getConsistency() == SnapshotConsistency.VM_CONSISTENT) {
            consistentTypeStr = "VM consistent";
        }

        VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(request.getSourceVmUUID());
        if (vm != null) {
            boolean isTemplate = vm.template();
            logger.debug("template vm:" + isTemplate);

            if (isTemplate && request.getConsistency() == SnapshotConsistency.VM_CONSISTENT) {
                throw PelvemexSystem.OperationFailedException.createInstance("cloneFromVM",
                        Log.Message.UI_CLONE_CREATE_FAILED,
                        "cannot perform " + consistentTypeStr + " clone on a template");
            }

            if (!vm.syntheticType().snapshotAllowed()) {
                throw PelvemexSystem.OperationFailedException.createInstance("cloneFromVM",
                        Log.Message.UI_CLONE_CREATE_FAILED,
                        "cannot clone because there is no live data associated with VM '" + vm.name() + "'");
            }
        }

        try {
            String userName = getSessionUsername();
            String res = SnapshotManager.getInstance().createClones(request.getSourceVmUUID(), request.getTargetVmName(),
                    request.getCount(), request.getConsistency(), cutomizationSpec, dp);

            String vmName = request.getSourceVmUUID();
            if (vm != null) {
                vmName = vm.name();
            }
            Log.log(Log.Message.USER_ACTION_CREATE_CLONE_FROM_VM, userName, request.getCount(), vmName);
            return res;
        } catch (Exception e) {
            logger.debug("cloneFromVM failed:" + Log.backtrace(e));
            throw PelvemexSystem.OperationFailedException.createInstance("cloneFromVM",
                    Log.Message.UI_CLONE_CREATE_FAILED, e.getMessage());
        }
    }

    /**
     * Make clone requests from a snapshot rather than a live VM.
     * 
     * @param request The clone request to be made.
     * @return The result returned by the snapshot manager for the clone request.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public String cloneFromSnapshot(@WebParam(name = "request") CloneSnapshotRequest request)
            throws PelvemexSystem.OperationFailedException {
        Util.checkNotNull("base name", request.getTargetVmName());
        Util.checkGreaterThanZero("clone count", request.getCount());

        SnapshotGlobalIdWrapper snapshotId = new SnapshotGlobalIdWrapper("", -1L);
        try {
            SnapshotPelvemexUuid snapPelvemexUuid = new SnapshotPelvemexUuid(request.getSnapshotID());
            snapshotId = SnapshotInventoryImpl.getInstance().getSnapshotGlobalIdToSnapshotId(snapPelvemexUuid);
        } catch (IllegalArgumentException ex) {
            logger.debug("Got an invalid snapshotId: " + ex.toString() + ", " + request.getSnapshotID());
        }

        if (snapshotId == null || (snapshotId.getCreatorSnapshotId() == -1L)) {
            String msg = "Invalid request snapshotId";
            logger.debug("cloneFromSnapshot failed: " + msg);
            throw PelvemexSystem.OperationFailedException
                    .createInstance("cloneFromSnapshot", Log.Message.UI_CLONE_CREATE_FAILED, msg);
        }

        String cutomizationSpec = null;
        if (request.getSysPrepFile() != null && request.getSysPrepFile().trim().length() > 0) {
            cutomizationSpec = request.getSysPrepFile().trim();
        }
        CloneDestParam dp = request.getDestParam();
        boolean ignoreDefaultCloneDestination = request.isIgnoreDefaultCloneDestination();
        logger.debug("request to clone from Snapshot:" + snapshotId + ", count:" + request.getCount() + ", base name:"
                + request.getTargetVmName() + ", customization:" + cutomizationSpec);
        try {
            String userName = getSessionUsername();
            SnapshotAttributes snapshotAttributes = SnapshotInventoryImpl.getInstance()
                    .getSnapshotAttributes(snapshotId);
            String snapshotName = "unknown";
            String vmName = "unknown";
            if (snapshotAttributes != null) {
                if (snapshotAttributes.getSnapshotKind() == SnapshotKind.VAAI_GENERATED_SNAPSHOT) {
                    throw PelvemexSystem.OperationFailedException.createInstance("cloneFromSnapshot",
                            Log.Message.UI_CLONE_CREATE_FAILED, "Clone from a VAAI snapshot is not supported.");
                }

                if (snapshotAttributes.getSnapshotKind() == SnapshotKind.ODX_GENERATED_SNAPSHOT) {
                    throw PelvemexSystem.OperationFailedException.createInstance("cloneFromSnapshot",
                            Log.Message.UI_CLONE_CREATE_FAILED, "Clone from a ODX snapshot is not supported.");
                }

                if (snapshotAttributes.getSnapshotKind() == SnapshotKind.HYPERV_SHARE_SNAPSHOT) {
                    throw PelvemexSystem.OperationFailedException.createInstance("cloneFromSnapshot",
                            Log.Message.UI_CLONE_CREATE_FAILED, "Clone from a Hyper-V share snapshot is not supported.");
                }

                if (snapshotAttributes.getSnapshotKind() == SnapshotKind.SYNCREPL_RESYNC_SNAPSHOT) {
                    throw PelvemexSystem.OperationFailedException.createInstance("cloneFromSnapshot",
                            Log.Message.UI_CLONE_CREATE_FAILED, "Clone from a Synchronous Replication Resync snapshot is not supported.");
                }

                snapshotName = snapshotAttributes.getSnapshotName();
                vmName = snapshotAttributes.getVmName();
            }

            String res = SnapshotManager.getInstance().createClones(snapshotId, request.getTargetVmName(),
                    request.getCount(), cutomizationSpec, dp, true);
            Log.log(Log.Message.USER_ACTION_CREATE_CLONE_FROM_SNAPSHOT, userName, request.getCount(), snapshotName,
                    vmName);
            return res;
        } catch (Exception e) {
            logger.debug("cloneFromSnapshot failed:" + Log.backtrace(e));
            throw PelvemexSystem.OperationFailedException.createInstance("cloneFromSnapshot",
                    Log.Message.UI_CLONE_CREATE_FAILED, e.getMessage());
        }

    }

    /**
     * Reset the snapshot schedule for a VM to default.
     * 
     * @param vmUUIDs List of VMs.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void setSnapshotScheduleToDefault(@WebParam(name = "vmList") List<String> vmUUIDs)
            throws PelvemexSystem.OperationFailedException {
        Set<String> syntheticVMUuids = new HashSet<String>();

        Util.checkNotNull("uuids", vmUUIDs);
        Util.checkGreaterThanZero("request size", vmUUIDs.size());
        for (int i = 0; i < vmUUIDs.size(); i++) {
            String id = vmUUIDs.get(i);
            Util.checkNotNull("uuid " + i, id);

            VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(id);
            if (vm == null) {
                throw PelvemexSystem.OperationFailedException.createInstance("setSnapshotScheduleToDefault",
                        Log.Message.UI_VM_NOT_FOUND, id);
            }
            if (!vm.syntheticType().snapshotAllowed()) {
                syntheticVMUuids.add(id);
            }
        }

        logger.debug("request reset to default for vm (list) with size:" + vmUUIDs.size() + ":"
                + Util.printableString(vmUUIDs, 32));

        List<SnapshotJob> weeklyJobs = new ArrayList<SnapshotJob>();
        for (String uuid : vmUUIDs) {
            if (syntheticVMUuids.contains(uuid)) {
                // don't manipulate with non-data vm;
                continue;
            }
            JobTarget target = new JobTarget(uuid, 1);
            SnapshotJob job = new SnapshotJob();
            job.setId("Weekly_" + uuid.toString());
            job.setTarget(target);
            weeklyJobs.add(job);
        }

        List<SnapshotJob> dailyJobs = new ArrayList<SnapshotJob>();
        for (String uuid : vmUUIDs) {
            if (syntheticVMUuids.contains(uuid)) {
                // don't manipulate with non-data vm;
                continue;
            }
            JobTarget target = new JobTarget(uuid, 1);
            SnapshotJob job = new SnapshotJob();
            job.setId("Daily_" + uuid.toString());
            job.setTarget(target);
            dailyJobs.add(job);
        }
        
        List<SnapshotJob> hourlyJobs = new ArrayList<SnapshotJob>();
        for (String uuid : vmUUIDs) {
            if (syntheticVMUuids.contains(uuid)) {
                // don't manipulate with non-data vm;
                continue;
            }
            JobTarget target = new JobTarget(uuid, 1);
            SnapshotJob job = new SnapshotJob();
            job.setId("Hourly_" + uuid.toString());
            job.setTarget(target);
            hourlyJobs.add(job);
        }

        try {
            SnapshotManager.getInstance().deleteJobs(weeklyJobs, true);
            SnapshotManager.getInstance().deleteJobs(dailyJobs, true);
            SnapshotManager.getInstance().deleteJobs(hourlyJobs, true);
        } catch (IOException ioex) {
            logger.debug("error resetting schedule:" + Log.backtrace(ioex));
            throw PelvemexSystem.OperationFailedException.createInstance("setSnapshotScheduleToDefault",
                    Log.Message.UI_RESET_SNAPSHOT_SCHEDULE_FAILED, ioex.getMessage());
        }
        String userName = getSessionUsername();
        for (String uuid : vmUUIDs) {
            VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(uuid);
            if (!syntheticVMUuids.contains(uuid)) {
                Log.log(Log.Message.USER_ACTION_SNAPSHOT_SCHEDULE_DEFAULT, userName, vm.name());
            }
        }

        if (syntheticVMUuids.size() > 0) {
            throw PelvemexSystem.OperationFailedException.createInstance("setSnapshotScheduleToDefault",
                    Log.Message.UI_SET_SNAPSHOT_SCHEDULE_FAILED,
                    "cannot set snapshot schedule to default for VMs that do not contain live data");
        }
    }

    /**
     * Set snapshot schedules.
     * 
     * @param request The snapshot schedule request.
     * @return Any warning message to be sent to the user.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public String setSnapshotSchedule(@WebParam(name = "request") SnapshotScheduleCreateRequest request)
            throws PelvemexSystem.OperationFailedException {
        final int NON_SCHEDULE = -1;

        Util.checkNotNull("hourly schedule", request.getHourlySchedule());
        if (request.getHourlySchedule().getRetention() != NON_SCHEDULE) {
            Util.checkNotNull("hourly schedule, minutes of hour", request.getHourlySchedule().getMinutesOfHour());
            Util.checkNotNull("hourly schedule, days of week", request.getHourlySchedule().getDaysOfWeek());
            Util.checkNotNull("hourly schedule, consistency", request.getHourlySchedule().getConsistency());

            Util.checkGreaterThanZero("hourly schedule retention", request.getHourlySchedule().getRetention());
        }

        Util.checkNotNull("daily schedule", request.getDailySchedule());
        if (request.getDailySchedule().getRetention() != NON_SCHEDULE) {
            Util.checkNotNull("daily schedule, days of week", request.getDailySchedule().getDaysOfWeek());
            Util.checkNotNull("daily schedule, times of day", request.getDailySchedule().getTimesOfDay());
            Util.checkNotNull("daily schedule, consistency", request.getDailySchedule().getConsistency());
            Util.checkGreaterThanZero("daily schedule retention", request.getDailySchedule().getRetention());
        }

        Util.checkNotNull("weekly schedule", request.getWeeklySchedule());
        if (request.getWeeklySchedule().getRetention() != NON_SCHEDULE) {
            Util.checkNotNull("weekly schedule, days of week", request.getWeeklySchedule().getDaysOfWeek());
            Util.checkNotNull("weekly schedule, times of day", request.getWeeklySchedule().getTimesOfDay());
            Util.checkNotNull("weekly schedule, consistency", request.getWeeklySchedule().getConsistency());
            Util.checkGreaterThanZero("weekly schedule retention", request.getWeeklySchedule().getRetention());
        }

        boolean isSystemSchedule = false;
        boolean noSchedules = false;
        if (request.getHourlySchedule().getRetention() == NON_SCHEDULE
                && request.getDailySchedule().getRetention() == NON_SCHEDULE
                && request.getWeeklySchedule().getRetention() == NON_SCHEDULE) {
            noSchedules = true;
        }

        // Validate the times of day.
        if (request.getWeeklySchedule().getRetention() != NON_SCHEDULE
                && SnapshotUtils.parseTimesOfDay(request.getWeeklySchedule().getTimesOfDay()) == null) {
            throw new IllegalArgumentException("Invalid timesOfHour value in WeeklySnapshotSchedule");
        }
        if (request.getDailySchedule().getRetention() != NON_SCHEDULE
                && SnapshotUtils.parseTimesOfDay(request.getDailySchedule().getTimesOfDay()) == null) {
            throw new IllegalArgumentException("Invalid timesOfHour value in DailySnapshotSchedule");
        }

        List<JobTarget> targets = new ArrayList<JobTarget>();
        List<String> jobNames = new ArrayList<String>();
        List<String> descriptions = new ArrayList<String>();

        List<String> vms = request.getVmUuids();

        String containerHourlyId = null;
        String containerWeeklyId = null;
        String containerDailyId = null;

        Set<String> syntheticVMUuids = new HashSet<String>();
        if (vms == null || vms.size() == 0 || vms.get(0) == null) {
            logger.debug("request setting schedule for default group");
            JobTarget target = new JobTarget(ServiceGroup.DEFAULT.getUUID(), 2);
            targets.add(target);
            jobNames.add("default");

            descriptions.add(null);
            isSystemSchedule = true;
        } else {
            logger.debug("request schedule for vm (list) with size:" + vms.size() + ":"
                    + Util.printableString(vms, 32));

            // The per-VM schedules of each kind share one container id.
            containerHourlyId = "Hourly_default";
            containerWeeklyId = "Weekly_default";
            containerDailyId = "Daily_default";

            for (int i = 0; i < vms.size(); i++) {
                String vmUuid = vms.get(i);
                VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmUuid);
                if (vm == null) {
                    throw PelvemexSystem.OperationFailedException.createInstance("setSnapshotSchedule",
                            Log.Message.UI_VM_NOT_FOUND, vmUuid);
                }

                if (!vm.syntheticType().snapshotAllowed()) {
                    // don't manipulate with synthetic vm;
                    syntheticVMUuids.add(vmUuid);
                    continue;
                }

                JobTarget target = new JobTarget(vmUuid, 1);
                targets.add(target);
                jobNames.add(vms.get(i));
            }

            Collection<String> vmNames = VirtualMachineUtil.virtualMachineNames(virtualMachines, jobNames);

            descriptions.addAll(vmNames);
        }

        List<SnapshotJob> hourlyJobs = new ArrayList<SnapshotJob>();
        List<SnapshotJob> weeklyJobs = new ArrayList<SnapshotJob>();
        List<SnapshotJob> dailyJobs = new ArrayList<SnapshotJob>();
        WeeklySnapshotSchedule ws = request.getWeeklySchedule();
        if (ws != null) {
            JobSchedule schedule;
            if (ws.getRetention() == NON_SCHEDULE) {
                schedule = NonSchedule.INSTANCE;
            } else {
                List<JobSchedule> ss = new ArrayList<JobSchedule>();
                List<String> cronsWeekly = ws.toCronStrings();
                if (cronsWeekly.isEmpty()) {
                    throw new IllegalArgumentException("Invalid timesOfHour value in WeeklySnapshotSchedule");
                }
                for (String expression : cronsWeekly) {
                    CronSchedule c = new CronSchedule(expression,
                            VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.WEEKLY.name());
                    ss.add(c);
                }
                if (cronsWeekly.size() > 1) {
                    schedule = new CompositeSchedule(ss);
                } else {
                    schedule = ss.get(0);
                }
            }
            for (int i = 0; i < targets.size(); i++) {
                SnapshotJob job = new SnapshotJob();
                job.setId("Weekly_" + jobNames.get(i));
                job.setDescription(descriptions.get(i));
                job.setConsistency(ws.getConsistency());
                job.setRetentionMinutes(ws.getRetention());
                if (ws.getRetention() != NON_SCHEDULE && ws.getRemoteRetention() != NON_SCHEDULE) {
                    // replication is enabled for this schedule
                    // the remote retention should be used for the replication target
                    job.setReplicaRetentionMinutes(ws.getRemoteRetention());
                } else {
                    // replication is disabled, so the lag threshold
                    // calc is done against the primary retention
                    job.setReplicaRetentionMinutes(ws.getRetention());
                }
                job.setSchedule(schedule);
                job.setTarget(targets.get(i));
                weeklyJobs.add(job);
            }
        }
        DailySnapshotSchedule ds = request.getDailySchedule();
        if (ds != null) {
            JobSchedule schedule;
            if (ds.getRetention() == NON_SCHEDULE) {
                schedule = NonSchedule.INSTANCE;
            } else {
                List<JobSchedule> ss = new ArrayList<JobSchedule>();
                List<String> cronsDaily = ds.toCronStrings();
                if (cronsDaily.isEmpty()) {
                    throw new IllegalArgumentException("Invalid timesOfHour value in DailySnapshotSchedule");
                }
                for (String expression : cronsDaily) {
                    CronSchedule c = new CronSchedule(expression,
                            VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY.name());
                    ss.add(c);
                }
                if (cronsDaily.size() > 1) {
                    schedule = new CompositeSchedule(ss);
                } else {
                    schedule = ss.get(0);
                }
            }
            for (int i = 0; i < targets.size(); i++) {
                SnapshotJob job = new SnapshotJob();
                job.setId("Daily_" + jobNames.get(i));
                job.setDescription(descriptions.get(i));
                job.setConsistency(ds.getConsistency());
                job.setRetentionMinutes(ds.getRetention());
                if (ds.getRetention() != NON_SCHEDULE && ds.getRemoteRetention() != NON_SCHEDULE) {
                    // replication is enabled for this schedule
                    // the remote retention should be used for the replication target
                    job.setReplicaRetentionMinutes(ds.getRemoteRetention());
                } else {
                    // replication is disabled, so the lag threshold
                    // calc is done against the primary retention
                    job.setReplicaRetentionMinutes(ds.getRetention());
                }
                job.setSchedule(schedule);
                job.setTarget(targets.get(i));
                dailyJobs.add(job);
            }
        }
        HourlySnapshotSchedule hs = request.getHourlySchedule();
        if (hs != null) {
            JobSchedule schedule;
            if (hs.getRetention() == NON_SCHEDULE) {
                schedule = NonSchedule.INSTANCE;
            } else {
                List<JobSchedule> ss = new ArrayList<JobSchedule>();
                List<String> cronsHourly = hs.toCronStrings();
                if (cronsHourly.isEmpty()) {
                    throw new IllegalArgumentException("Invalid timesOfHour value in HourlySnapshotSchedule");

                }
                for (String expression : cronsHourly) {
                    CronSchedule c = new CronSchedule(expression,
                            VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY.name());
                    ss.add(c);
                }
                if (cronsHourly.size() > 1) {
                    schedule = new CompositeSchedule(ss);
                } else {
                    schedule = ss.get(0);
                }
            }
            for (int i = 0; i < targets.size(); i++) {
                SnapshotJob job = new SnapshotJob();
                job.setId("Hourly_" + jobNames.get(i));
                job.setDescription(descriptions.get(i));
                job.setConsistency(hs.getConsistency());
                job.setRetentionMinutes(hs.getRetention());
                if (hs.getRetention() != NON_SCHEDULE && hs.getRemoteRetention() != NON_SCHEDULE) {
                    // replication is enabled for this schedule
                    // the remote retention should be used for the replication target
                    job.setReplicaRetentionMinutes(hs.getRemoteRetention());
                } else {
                    // replication is disabled, so the lag threshold
                    // calc is done against the primary retention
                    job.setReplicaRetentionMinutes(hs.getRetention());
                }
                job.setSchedule(schedule);
                job.setTarget(targets.get(i));
                hourlyJobs.add(job);
            }
        }
       
        logger.debug("total weekly jobs:" + weeklyJobs.size() + ", daily jobs:" + dailyJobs.size() + ", hourly jobs:" + hourlyJobs.size() + " to be scheduled");

        try {
            String userName = getSessionUsername();

            if (!weeklyJobs.isEmpty()) {
                SnapshotManager.getInstance().addAndUpdateJobsAndRefreshAndPublishEvent(
                        weeklyJobs, containerWeeklyId, userName, true);
            }
            if (!dailyJobs.isEmpty()) {
                SnapshotManager.getInstance().addAndUpdateJobsAndRefreshAndPublishEvent(
                        dailyJobs, containerDailyId, userName, true);
            }
            if (!hourlyJobs.isEmpty()) {
                SnapshotManager.getInstance().addAndUpdateJobsAndRefreshAndPublishEvent(
                        hourlyJobs, containerHourlyId, userName, true);
            }
        } catch (IOException e) {
            logger.debug("error creating schedule:" + Log.backtrace(e));
            throw PelvemexSystem.OperationFailedException.createInstance("setSnapshotSchedule",
                    Log.Message.UI_SET_SNAPSHOT_SCHEDULE_FAILED, e.getMessage());
        }
        if (syntheticVMUuids.size() > 0) {
            throw PelvemexSystem.OperationFailedException.createInstance("setSnapshotSchedule",
                    Log.Message.UI_SET_SNAPSHOT_SCHEDULE_FAILED,
                    "cannot set snapshot schedule for VMs that do not contain live data");
        }

        if (isSystemSchedule) {
            int smallestLag = 0;
            if (noSchedules) {
                smallestLag = 0;
            } else {
                if (hs.getRetention() != NON_SCHEDULE) {
                    // With an hourly schedule the smallest gap between two snapshots is one hour.
                    smallestLag = 1;
                } else {
                    int biggestLagDaily = 0, biggestLagWeekly = 0;
                    if (ds.getRetention() != NON_SCHEDULE) {
                        biggestLagDaily = com.pelvemex.api.rest.util.Util
                                .findBiggestGapInScheduleInHours(ds.getDaysOfWeek(), ds.getTimesOfDay());
                    }
                    if (ws.getRetention() != NON_SCHEDULE) {
                        biggestLagWeekly = com.pelvemex.api.rest.util.Util
                                .findBiggestGapInScheduleInHours(ws.getDaysOfWeek(), ws.getTimesOfDay());
                    }
                    smallestLag = biggestLagDaily;
                    if (ws.getRetention() != NON_SCHEDULE
                            && (ds.getRetention() == NON_SCHEDULE || biggestLagWeekly < smallestLag)) {
                        smallestLag = biggestLagWeekly;
                    }
                }
            }

            List<VirtualMachine> vmList = pelvemexSystemManagedObjects.getReplicatedVmsOnDefaultSchedule(smallestLag);
            String vmNames = pelvemexSystemManagedObjects.prettyPrintVms(vmList);
            if (vmNames.length() > 0) {
                if (noSchedules) {
                    Log.log(Log.Message.REPL_LAG_THRESHOLD_NO_SCHEDULE, vmNames);
                    return "The following VMs are using the system snapshot schedule and have replication enabled. By disabling the system snapshot schedule these VMs will eventually have lag threshold breaches due to a lack of new snapshots.\n\n" + vmNames;

                } else {
                    Log.log(Log.Message.REPL_LAG_THRESHOLD_POTENTIAL_BREACH, vmNames);
                    return "The system default schedule is not taking frequent enough snapshots and the lag thresholds of the following VMs will eventually be breached.\n\n" + vmNames;
                }
            }
        }
        return "";
    }

    /**
     * Get currently active (i.e. non-cancelled) hourly schedules.
     * 
     * @return List of all active hourly schedules.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public List<HourlySnapshotSchedule> getHourlySnapshotSchedules() throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemSnapshots.getHourlySnapshotSchedules();
    }

    /**
     * Get currently active (i.e. non-cancelled) daily schedules.
     * 
     * @return List of all active daily schedules.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public List<DailySnapshotSchedule> getDailySnapshotSchedules() throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemSnapshots.getDailySnapshotSchedules();
    }

    /**
     * Get currently active (i.e. non-cancelled) weekly schedules.
     * 
     * @return List of all active weekly schedules.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public List<WeeklySnapshotSchedule> getWeeklySnapshotSchedules() throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemSnapshots.getWeeklySnapshotSchedules();
    }

    /**
     * Get the customization specification file names.
     * 
     * @param vmUUID VM UUID.
     * @return The customization specification names, or an empty list if the VM is not found.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public List<String> getSysPrepFiles(@WebParam(name = "vmUUID") String vmUUID)
            throws PelvemexSystem.OperationFailedException {
        logger.debug("getting customization spec for uuid:" + vmUUID);

        VirtualMachineManager vmm = HypervisorMultiplexor.getInstance().getManagerForVM(vmUUID);
        if (vmm == null) {
            logger.warn(Log.Message.UI_VM_NOT_FOUND.getFormattedMessage(vmUUID));
            return new ArrayList<String>();
        }
        return vmm.getCustomizationSpecNames();
    }

    // DIAGNOSIS

    /**
     * Get platform information.
     * 
     * @return Platform information for this VMstore.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public PlatformInfoSo getPlatformInfo() throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemDiagnosis.getPlatformInfo();
    }

    /**
     * Reboot VMstore.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void rebootAppliance() throws PelvemexSystem.OperationFailedException {
        if (PelvemexSystem.isVmStoreShuttingDown()) {
            throw PelvemexSystem.OperationFailedException
                    .createInstance("shutdownAppliance", Log.Message.UI_SHUTDOWN_IN_PROGRESS, "reboot");
        }
        pelvemexSystem.rebootAppliance();
    }

    /**
     * Shutdown VMstore.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void shutdownAppliance() throws PelvemexSystem.OperationFailedException {
        if (PelvemexSystem.isVmStoreShuttingDown()) {
            throw PelvemexSystem.OperationFailedException
                    .createInstance("shutdownAppliance", Log.Message.UI_SHUTDOWN_IN_PROGRESS, "shutdown");
        }
        pelvemexSystem.shutdownAppliance();
    }

    /**
     * Generate a support bundle on the vmstore.
     * 
     * @return The file id of the generated support bundle.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public String generateSupportBundle() throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemDiagnosis.generateSupportBundle();
    }

    /**
     * Generate an autosupport report on the vmstore.
     * 
     * @return The filepath of the generated report on the vmstore.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public String generateAutoSupportReport() throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemDiagnosis.generateAutoSupportReport();
    }

    /**
     * Get VMstore hardware information.
     * 
     * @return Hardware information for this VMstore.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public VmstoreHwSo getVmstoreHardwareInfo() throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemDiagnosis.getVmstoreHardwareInfo();
    }

    /**
     * Get network bond hardware information.
     * 
     * @return Network bond hardware information for each network bond.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public ArrayList<NetBondHwSo> getNetBondInfo() throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemDiagnosis.getNetBondInfo();
    }

    /**
     * Initiate a failover.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN")
    public void failover() throws PelvemexSystem.OperationFailedException {
        pelvemexSystemDiagnosis.failover();
    }

    /**
     * Fetch failover progress info.
     *
     * @return the current failover operation info.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public OperationInfoListSo getFailoverProgress() throws PelvemexSystem.OperationFailedException {
        return pelvemexSystemDiagnosis.getFailoverProgress();
    }

    /**
     * Get admin IP configuration
     * 
     * @returns admin IP configuration, or null if it cannot be read from the DB
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public AdminIpConfiguration getAdminIpConfiguration() throws PelvemexSystem.OperationFailedException {
        try {
            AdminIpConfiguration result = new AdminIpConfiguration();
            result.adminHostname = pelvemexSystem.getAdminHostname();
            result.adminIp = pelvemexSystem.getAdminIp();
            result.adminNetmask = pelvemexSystem.getAdminNetmask();
            result.adminGateway = pelvemexSystem.getAdminGateway();
            result.adminVlanId = pelvemexSystem.getAdminVlanId();
            return result;
        } catch (PersistenceException e) {
            Log.log(Log.Message.FAILED_TO_GET_ADMIN_IP_CONFIG_FROM_DB, e.getMessage());
            return null;
        }
    }

    // DEBUGGING

    /**
     * Run the collector.
     * @param manual <code>true</code> if running manually (i.e., FORCE), <code>false</code> otherwise.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL")
    public void runCollector(@WebParam(name = "manual") boolean manual) throws PelvemexSystem.OperationFailedException {
        pelvemexSystemDebug.runCollector(manual);
    }

    /**
     * Immediately rebuild the snapshot inventory.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL")
    public void runSnapshotInventoryBuilder() throws PelvemexSystem.OperationFailedException {
        pelvemexSystemDebug.runSnapshotInventoryBuilder();
    }

    /**
     * Immediately run the snapshot deletion job.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL")
    public void runSnapshotDeletionService() throws PelvemexSystem.OperationFailedException {
        pelvemexSystemDebug.runSnapshotDeletionService();
    }

    /**
     * Immediately run the cloud snapshot deletion job.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL")
    public void runCloudSnapshotDeletionService() throws PelvemexSystem.OperationFailedException {
        pelvemexSystemDebug.runCloudSnapshotDeletionService();
    }

    /**
     * Generate a set of test log messages.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL")
    public void logTest() throws PelvemexSystem.OperationFailedException {
        Log.log(Log.Message.TEST_ALERT);
        Log.log(Log.Message.TEST_INFO);
        Log.log(Log.Message.TEST_WARN);
        Log.log(Log.Message.TEST_DEBUG);

        Logger testLogger = Logger.getLogger("testLogger");
        testLogger.trace("Logger.trace: test trace");
        testLogger.debug("Logger.debug: test debug");
        testLogger.info("Logger.info: test info");
        testLogger.warn("Logger.warn: test warn");
        testLogger.error("Logger.error: test error");
        testLogger.fatal("Logger.fatal: test fatal");
    }

    /**
     * Debug service running garbage collection.
     *
     * @return A readable status summary.
     * @throws Exception Garbage collection failed.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL")
    public String runGarbageCollection() throws Exception {
        return pelvemexSystemDebug.runGarbageCollection();
    }

    /**
     * Dump the Java Virtual Machine heap to file in the UI log directory.
     *
     * @return A readable status summary.
     * @throws Exception General failure to dump heap.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL")
    public String dumpHeap() throws Exception {
        String logDirectory = Constants.get("ui.log.directory.path");
        return pelvemexSystemDebug.dumpHeap(logDirectory);
    }

    /**
     * Dump the threads to file.
     *
     * @return A readable status summary.
     * @throws OperationFailedException General failure to dump threads.
     **/
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL")
    public String dumpThreads() throws PelvemexSystem.OperationFailedException {
        return ThreadDumper.dumpThreadsToFile();
    }

    /**
     * @param workflowId of the workflow to return
     * @throws OperationFailedException if the workflow is unknown to server
     */
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public JobProgress getJobProgress(@WebParam(name = "workflowId") String workflowId)
            throws PelvemexSystem.OperationFailedException {
        logger.debug("getting workflow progress for :" + workflowId);

        JobProgress res = JobService.getInstance().getJobProgress(workflowId);
        if (res != null) {
            return res;
        }
        throw PelvemexSystem.OperationFailedException.createInstance("getWorkflowProgress", Log.Message.WF_NOT_FOUND,
                workflowId);
    }

    /**
     * @return all workflow ids known to server
     */
    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public List<String> getJobIds() {
        return JobService.getInstance().getJobIds();
    }

    @WebMethod
    @Roles(allowedRoles = "ADMIN, PELVEMEX_INTERNAL, SYSTEM_ADMIN, READ_ONLY")
    public List<Byte> readFile(@WebParam(name = "filePathName") String filePathName)
            throws PelvemexSystem.OperationFailedException {
        try {
            // The path stays inside the datastore that clients see: a path that is not canonical
            // (absolute, "." or "..") or that lies in the reserved directory is not read.
            FileOperationsResult opResult = ServiceFactory.getFileOperationsService()
                    .read(PelvemexPath.toInternalPath(DataProtocol.NFS, "/" + filePathName, false, false),
                            Constants.getFileMaxReadSize());
            return opResult.getContents();
        } catch (Exception ex) {
            // The file could not be read.
            return null;
        }
    }
}
