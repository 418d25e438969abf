package com.pelvemex.nfsaccess;

import com.google.common.net.InetAddresses;
import com.google.gson.Gson;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.AccessControlListEntry;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.nfsaccess.persist.DatastoreNfsAccess;
import com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Creates and persists nfs access configurations.  Validate new nfs access
 * configuration data.
 * Creates file on disk that is read by the FS and used to determine what nfs
 * connections are allowed.
 */
public class NFSAccessManager implements ManagementService,
        EventSubscriber
{
    /**
     * Service name used in the start, started and startup-failure log messages.
     */
    public static final String SERVICE_NAME = "NFSAccessService";

    /**
     * Relative path of the file written through the FileOperations service. The FS reads it to
     * decide which NFS connections are allowed.
     */
    public static final String sAccessControlFSFilename = ".pelvemex/active/nfs/nfs_acl.js";

    /**
     * Passed to persistence.register for NFSAccessPersist. 16777216 is 16 × 1024 × 1024.
     */
    protected final static long COMPACT_LIMIT = 16777216;
    protected final static int FILES_LIMIT = 2;

    protected static Logger logger =
        Logger.getLogger("management");

    protected static NFSAccessManager instance;

    protected PersistenceService persistence = PersistenceService.getInstance();
    
    /**
     * Lazy singleton guarded by the class lock. The constructor registers with persistence and
     * subscribes to events, so each extra instance would register and subscribe again.
     */
    public static NFSAccessManager getInstance()
    {
        synchronized (NFSAccessManager.class)
        {
            if (instance == null)
            {
                instance = new NFSAccessManager();
            }
            return instance;
        }
    }
    
	/**
	 * After this subscription, accept() is called on every FS_THRIFT_SERVER_STARTED event, which
	 * reruns onServerStart().
	 */
	public NFSAccessManager()
    {
        persistence.register(NFSAccessPersist.class, COMPACT_LIMIT, FILES_LIMIT);

        // Register for the event when the primary application starts
        // up. We will need to write files to the shared FS when this
        // happens.
        EventSelector filter = new EventSelector();
        filter.select(EventType.FS_THRIFT_SERVER_STARTED);
        EventService.getInstance().subscribe(this, filter, null);
    }

    /**
     * Validates, writes the FS file, then replaces the stored record. It returns a user-facing
     * summary of what changed. A validation message is thrown as a PelvemexException. If the file
     * write fails, nothing is persisted and the old record stays in place.
     */
    public synchronized String persistNFSAccessControls(DatastoreNfsAccesses newNfsAccessControl)
            throws Exception
    {
        String theResult = validateAccessControls(newNfsAccessControl);
        if (theResult.length() > 0) {
            throw new PelvemexException(theResult);
        }

        // We start with writing the nfsAccess file.  If we don't get this to the
        // datastore, the nfs access control will not be enforced in the filesystem.
        writeFileForFS(newNfsAccessControl);

        // Must be read before the old records are marked deleted below, because the change summary
        // compares against it.
        DatastoreNfsAccesses oldNFSControl = getNFSAccessControl();

        // find old persist object and delete
        List<Updatable> list = persistence.read(NFSAccessPersist.class);
        // Every stored NFSAccessPersist is marked deleted rather than edited. The new record
        // written next reuses the same fixed id.
        for (Updatable u : list) {
            if (NFSAccessPersist.class.isAssignableFrom(u.getClass())) {
                NFSAccessPersist nfsAccessPersist = (NFSAccessPersist) u;
                nfsAccessPersist.setDeleted((byte) 1);
                persistence.write(NFSAccessPersist.class, nfsAccessPersist);
            }
        }

        // Save persistence object
        NFSAccessPersist nfsAccessPersist = new NFSAccessPersist(newNfsAccessControl.getIsEnabled(), 
                newNfsAccessControl.getConfigs());

        logger.debug("persistReplLink: " + nfsAccessPersist.toString());
        persistence.write(NFSAccessPersist.class, nfsAccessPersist);

        // Generate user display string.
        StringBuffer logMessage = new StringBuffer();

        // If no previous nfs access config, assume user ran the create and
        // the logMessage should show the creation.  Else, the nfs access
        // contains all the entries changed.
        if (oldNFSControl == null) {
            logMessage.append("NFS access created with this configuration: ");
            logMessage.append(createLogString(newNfsAccessControl));
        }
        else {
            // A line appears only when the enabled flag actually changes.
            if (oldNFSControl.getIsEnabled() != newNfsAccessControl.getIsEnabled()) {
                if (!newNfsAccessControl.getIsEnabled()) {
                    logMessage.append("NFS access is disabled.");
                }
                else {
                    logMessage.append("NFS access is enabled.");
                }
            }

            // We only support adds and deletes (no entries modified)
            List<DatastoreNfsAccess> added = new ArrayList<DatastoreNfsAccess>();
            List<DatastoreNfsAccess> removed = new ArrayList<DatastoreNfsAccess>();

            // Entries are matched with isEqual in both directions, so an entry in both lists is
            // neither added nor removed. For example, old {A,B} and new {B,C} give added {C} and
            // removed {A}.
            for (DatastoreNfsAccess newCheck : newNfsAccessControl.getConfigs()) {
                boolean found = false;
                for (DatastoreNfsAccess oldCheck : oldNFSControl.getConfigs()) {
                    if (oldCheck.isEqual(newCheck)) {
                        found = true;
                    }
                }
                if (!found) {
                    added.add(newCheck);
                }
            }
            for (DatastoreNfsAccess oldCheck : oldNFSControl.getConfigs()) {
                boolean found = false;
                for (DatastoreNfsAccess newCheck : newNfsAccessControl.getConfigs()) {
                    if (oldCheck.isEqual(newCheck)) {
                        found = true;
                    }
                }
                if (!found) {
                    removed.add(oldCheck);
                }
            }

            // Both sections are always appended, with "NONE" when empty, even when only the
            // enabled flag changed.
            logMessage.append("  Added NFS access configurations: ");
            if (added.size() == 0) {
                logMessage.append("NONE");
            }
            else {
                for (DatastoreNfsAccess nfs : added)
                {
                    // Entries are shown by client range only. Two entries that differ only in
                    // other fields print the same.
                    logMessage.append("{" + nfs.getClientIpLow() + "-" + nfs.getClientIpHigh() + "}");
                }
            }
            logMessage.append(".  Removed NFS access configurations: ");
            if (removed.size() == 0) {
                logMessage.append("NONE");
            }
            else {
                for (DatastoreNfsAccess nfs : removed)
                {
                    logMessage.append("{" + nfs.getClientIpLow() + "-" + nfs.getClientIpHigh() + "}");
                }
            }
        }

        return logMessage.toString();
    }

    /**
     * Produces one of three outputs: the client ranges when enabled, a disabled notice, or an
     * unavailable notice when the argument is null.
     */
    protected String createLogString(DatastoreNfsAccesses nfsAccessControl) {
        StringBuffer logMessage = new StringBuffer();
        if (nfsAccessControl != null) {
            if (nfsAccessControl.getIsEnabled()) {
                for (DatastoreNfsAccess nfs : nfsAccessControl.getConfigs())
                {
                    logMessage.append("{" + nfs.getClientIpLow() + "-" + nfs.getClientIpHigh() + "}");
                }
            }
            else {
                logMessage.append("NFS access disabled");
            }
        }
        else {
            logMessage.append("NFS access status currently not available.");
        }

        return logMessage.toString();
    }

    /**
     * Returns the first NFSAccessPersist that persistence.read yields, or null when none is
     * stored.
     */
    public synchronized DatastoreNfsAccesses getNFSAccessControl() throws IOException
    {
        // we store this data in a single persistence object
        List<Updatable> list = persistence.read(NFSAccessPersist.class);
        for (Updatable u : list) {
            if (NFSAccessPersist.class.isAssignableFrom(u.getClass())) {
                NFSAccessPersist nfsAccessPersist = (NFSAccessPersist) u;
                DatastoreNfsAccesses theNFSControl = new DatastoreNfsAccesses();
                theNFSControl.setIsEnabled(nfsAccessPersist.getEnableNFSAccessControl());
                theNFSControl.setConfigs(nfsAccessPersist.getNewNfsAccessConfigurationList());
                return theNFSControl;
            }
        }

        return null;
    }

    /**
     * The entry that allows every client address to every vmstore address, with no submount.
     */
    private static DatastoreNfsAccess allowAllEntry() {
        DatastoreNfsAccess config = new DatastoreNfsAccess();
        config.setClientIpLow("0.0.0.0");
        config.setClientIpHigh("255.255.255.255");
        config.setVmstoreIpLow("0.0.0.0");
        config.setVmstoreIpHigh("255.255.255.255");
        config.setIsAllowed(true);
        return config;
    }

    /**
     * Writes the access control file to the shared FS.  Called when the FS
     * is started and when the configuration is updated by the user.
     * When disabled, a single entry allowing every address on /pelvemex is written.
     */
    protected void writeFileForFS(DatastoreNfsAccesses nfsAccessControl) throws PelvemexException {
        // When disabled, the file still holds one entry. It allows every client address to every
        // vmstore address on /pelvemex.
        List<DatastoreNfsAccess> nfsAccessList = null;
        if (nfsAccessControl.getIsEnabled()) {
            nfsAccessList = nfsAccessControl.getConfigs();
        }
        else {
            DatastoreNfsAccess config = allowAllEntry();
            config.setSubmount("/pelvemex");
            nfsAccessList = new ArrayList<DatastoreNfsAccess>();
            nfsAccessList.add(config);
        }

        // Entries are grouped by submount, and a null or empty submount counts as /pelvemex. HashMap
        // key order is not defined, so the order of the Exports may differ between writes.
        HashMap<String, List<NFSAccessFS>> allNFSGroups = new HashMap<String, List<NFSAccessFS>>();
        for (DatastoreNfsAccess nfs : nfsAccessList) {
            String sm = nfs.getSubmount();
            if (sm == null || sm.length() == 0) {
                sm = "/pelvemex";
            }
            List<NFSAccessFS> theFSList = allNFSGroups.get(sm);
            if (theFSList == null) {
                theFSList = new ArrayList<NFSAccessFS>();
                allNFSGroups.put(sm, theFSList);
            }
            NFSAccessFS fs = new NFSAccessFS(nfs);
            theFSList.add(fs);
        }

        // Builds {"Exports" : [{"SubmountPath" : "/pelvemex","AccessControlList" :[...]}, ...]}.
        // Gson quotes and escapes the submount and serializes each NFSAccessFS group.
        Boolean first = true;
        String contents = "{\"Exports\" : [";
        for (String sm : allNFSGroups.keySet()) {
            if (!first) {
                contents += ",";
            }
            contents += "{\"SubmountPath\" : " + new Gson().toJson(sm) + ",";
            contents += "\"AccessControlList\" :" + new Gson().toJson(allNFSGroups.get(sm)) + "}";
            first = false;
        }
        contents += "]}";

        // getBytes() uses the platform default charset. The bytes are boxed into a List<Byte> for
        // the FileOperations write call.
        byte[] byteArray = contents.getBytes();
        Byte[] bigByteArray = ArrayUtils.toObject(byteArray);
        List<Byte> data = Arrays.asList(bigByteArray);

        // Debug make it write a local file.
        Boolean doPrintToTemp = false;

        if (doPrintToTemp) {
            FileOutputStream allVmsOut = null;
            File allVMsFile = null;
            try {
                allVMsFile = new File("/tmp/nfs_acl_debug.txt");
                allVmsOut = new FileOutputStream(allVMsFile);
                allVmsOut.write(byteArray);
            } catch (Exception e) {
                System.out.println(e);
            } finally {
                if (allVmsOut != null) {
                    try {
                        allVmsOut.close();
                    } catch (Exception e) {}
                }
            }
        }

        // A null result, any error code other than NO_ERROR, or a thrift exception is logged. Each
        // case then surfaces as the same PelvemexException, so callers handle one exception type.
        try {
            FileOperationsResult opResult = getFileOperationsService().write(sAccessControlFSFilename, data);
            if (opResult == null || opResult.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                String opStr = FileOperationsErrorCode.ERROR_EXIST.name();
                if (opResult != null && opResult.getErrorCode() != null) {
                  opStr = opResult.getErrorCode().toString();
                }
                Log.log(Log.Message.WF_NFS_ACCESS_FILE_WRITE_FAILED,
                        sAccessControlFSFilename, opStr);
                throw new PelvemexException("Failed to save the nfs access control file.");
            }
            else {
                logger.debug("Saved nfs access control file (" + sAccessControlFSFilename + ").");
            }
        } catch (PelvemexThriftException ex) {
          Log.log(Log.Message.WF_NFS_ACCESS_FILE_WRITE_FAILED,
                  sAccessControlFSFilename, "Exception:" + ex.getMessage());
          throw new PelvemexException("Failed to save the nfs access control file.");
        } catch (TException ex) {
          Log.log(Log.Message.WF_NFS_ACCESS_FILE_WRITE_FAILED,
                  sAccessControlFSFilename, "Exception:" + ex.getMessage());
          throw new PelvemexException("Failed to save the nfs access control file.");
        }
    }

    /**
     * Management service interface
     */

    @Override
    public void onServerStart() throws Exception {
        // Upgrade runs first so the read below sees the upgraded record. With no stored
        // configuration, a disabled one is persisted, which also writes the allow-all file.
        // Otherwise the file is rewritten from the stored configuration.
        Log.log(Log.Message.SERVICE_STARTING, NFSAccessManager.SERVICE_NAME);
        DatastoreNfsAccesses nfsAccessControl = null;
        upgrade();

        // read the existing configuration, if any
        try {
            // A read failure is treated the same as no stored configuration.
            nfsAccessControl = getNFSAccessControl();
        } catch (Exception ex) {
            // ignore.  Will create new
        }

        try {
            if (nfsAccessControl == null) {
                DatastoreNfsAccesses nfsControl = new DatastoreNfsAccesses();
                nfsControl.setIsEnabled(false);
                persistNFSAccessControls(nfsControl);
            }
            else {
                writeFileForFS(nfsAccessControl);
            }
            Log.log(Log.Message.SERVICE_STARTED, NFSAccessManager.SERVICE_NAME);
        }
        catch (Exception e) {
            // Log failure but do not fail because we don't want
            // to prevent the primary management application from
            // starting up.
            Log.log(Log.Message.UTIL_SERVICE_STARTUP_FAILED, NFSAccessManager.SERVICE_NAME, Log.backtrace(e));
        }
    }

    @Override
    public void onServerStop() throws Exception {
    }

    /**
     * This method is used to handle an event.
     * 
     * @param event
     *            An event that occurred on the system.
     * @param handback
     *            The handback object provided to the subscribe method.
     */
    @Override
    public void accept(Event event, Object handback)
    {
        EventType type = event.getType();

        // Only this event type is subscribed in the constructor. Any Throwable from startup is
        // logged here instead of propagating to the event service.
        if (type == EventType.FS_THRIFT_SERVER_STARTED)
        {
            try
            {
                Log.log(Log.Message.SERVICE_STARTING, "Got FS_THRIFT_SERVER_STARTED event, starting NFSAccessManager");

                onServerStart();

                Log.log(Log.Message.SERVICE_STARTED, "NFSAccessManager started successfully");
            }
            catch (Throwable t)
            {
                Log.log(Log.Message.SERVICE_START_FAILED, SERVICE_NAME,
                        "Failed to start NFSAccessManager when application becomes primary: " + Log.backtrace(t));
            }
        }
    }


    /**
     * Upgrade the persisted NFSAccessPersist object
     * 
     * @return true if upgrade performed, otherwise false
     */
    protected boolean upgrade() {

        // Returns false when nothing can be read. A stored record whose old-format list is
        // non-empty is not converted. It raises, the exception is logged as an upgrade failure,
        // and the method returns true.
        logger.info("checking to upgrade NFSAccessPersist");

        List<Updatable> list = null;
        try {
            list = persistence.read(NFSAccessPersist.class);
        }
        catch (Exception ex) {
            // ok: persistent does not exist yet
            logger.info("No NFSAccessPersist exist, do nothing");
            return false;
        }

        NFSAccessPersist nfsAccessPersist = null;
        DatastoreNfsAccesses theNFSControl = null;
        boolean requiredUpgrade = false;
        
        try  {
            for (Updatable u : list) {
                if (NFSAccessPersist.class.isAssignableFrom(u.getClass())) {
                    nfsAccessPersist = (NFSAccessPersist) u;
                    theNFSControl = new DatastoreNfsAccesses();
                    theNFSControl.setIsEnabled(nfsAccessPersist.getEnableNFSAccessControl());
                    // An old-format configuration list cannot be converted
                    if (nfsAccessPersist.getNFSAccessConfigurationList() == null || nfsAccessPersist.getNFSAccessConfigurationList().isEmpty()) {
                    }
                    else {
                        throw new Exception("Upgrade from v100 or earlier versions is not supported");
                    }
                }
            }
            
            if (requiredUpgrade) {
                // move the configs to the new list and save to persist manager
                nfsAccessPersist.setNfsAccessConfigurationList(null);
                nfsAccessPersist.setNewNfsAccessConfigurationList(theNFSControl.getConfigs());
                
                logger.info("Upgrade is required, persist the new object, " + nfsAccessPersist.toString());
                persistence.write(NFSAccessPersist.class, nfsAccessPersist);                
                Log.log(Log.Message.UPGRADE_NFS_DB_V100_OK);
            }
            else {
                logger.info("Upgrade is not required");
            }
        } catch (Exception ex) {
            Log.log(Log.Message.UPGRADE_NFS_DB_V100_FAILED);
            Log.log(Log.Message.UPGRADE_NFS_DB_V100_FAILED_DETAILS, Log.backtrace(ex));

            DatastoreNfsAccesses nfsControl = new DatastoreNfsAccesses();
            nfsControl.setIsEnabled(false);

            try {
                persistence.write(NFSAccessPersist.class,
                        new NFSAccessPersist(nfsControl.getIsEnabled(), nfsControl.getConfigs()));
            }
            catch (Exception persistEx) {
                Log.log(Log.Message.UPGRADE_NFS_DB_V100_RESET_FAILED, Log.backtrace(persistEx));
            }
            requiredUpgrade = true;
        }

        return requiredUpgrade;
    }

    /**
     * Returns an empty string when valid, otherwise the message to show. The duplicate check runs
     * even when access control is disabled. It uses pairwise isEqual, so it is quadratic in the
     * list size.
     */
    public String validateAccessControls(DatastoreNfsAccesses nfsAccessControl) {
        // Look for duplicates
        List<DatastoreNfsAccess> theList = nfsAccessControl.getConfigs();
        for (int i = 0; i < theList.size() - 1; i++) {
            DatastoreNfsAccess current = theList.get(i);
            for (int j = i + 1; j < theList.size(); j++) {
                if (current.isEqual(theList.get(j))) {
                    return "Access control list contains duplicate ranges";
                }
            }
        }

        boolean isOk = false;
        boolean ipInvalid = false;
        String errorMessage = "The access control list must include a configuration for the /pelvemex path.";
        if (nfsAccessControl.getIsEnabled()) {
            for (DatastoreNfsAccess nfs : nfsAccessControl.getConfigs()) {
                // A null submount counts as /pelvemex. Only an entry whose submount normalizes to
                // "pelvemex" satisfies the required /pelvemex rule.
                String submount = "/pelvemex";
                if (nfs.getSubmount() != null) {
                    submount = nfs.getSubmount().trim();
                }
                // Strip leading "/"
                while (submount.indexOf("/") == 0 && submount.length() > 0) {
                    submount = submount.substring(1);
                }
                // Strip trailing "/"
                while (submount.lastIndexOf("/") == (submount.length() - 1) && submount.length() > 0) {
                    submount = submount.substring(0, submount.length() - 1);
                }
                if (submount.equals("pelvemex")) {
                    isOk = true;
                }
                if (!ipInvalid) {
                    ArrayList<String> invalidList = new ArrayList<String>();
                    try
                    {
                        // Guava InetAddresses.forString accepts only IPv4 or IPv6 literals, never
                        // host names. Each field that fails is named in the error message.
                        InetAddresses.forString(nfs.getClientIpLow());
                    }
                    catch (IllegalArgumentException e)
                    {
                        invalidList.add("clientIpLow");
                    }
                    try
                    {
                        InetAddresses.forString(nfs.getClientIpHigh());
                    }
                    catch (IllegalArgumentException e)
                    {
                        invalidList.add("clientIpHigh");
                    }
                    try
                    {
                        InetAddresses.forString(nfs.getVmstoreIpLow());
                    }
                    catch (IllegalArgumentException e)
                    {
                        invalidList.add("vmstoreIpLow");
                    }
                    try
                    {
                        InetAddresses.forString(nfs.getVmstoreIpHigh());
                    }
                    catch (IllegalArgumentException e)
                    {
                        invalidList.add("vmstoreIpHigh");
                    }

                    if (invalidList.size() > 0) {
                        ipInvalid = true;
                        if (invalidList.size() == 1) {
                            errorMessage = "Invalid IP address: " + invalidList.get(0);
                        }
                        else {
                            errorMessage = "Invalid IP addresses: " + StringUtils.join(invalidList, ", ");
                        }
                    }
                }
            }
        }
        else {
            // If not enabled, we don't care about validating, not enforced.
            isOk = true;
        }
        if (!isOk || ipInvalid) {
            return errorMessage;
        }

        return "";
    }

    /**
     * Checks that the list the FS reports matches the stored configuration. Submount is not copied
     * into the converted entries. Any exception, including a missing stored configuration, yields
     * false.
     */
    public boolean verifyAccessControlSettingsInFS() {
        try {
            logger.debug("Verifying nfs access configuration list from FS");
            List<AccessControlListEntry> theListFromFS =
                ServiceFactory.getSystemConfigurationService().getAccessControlList();
            DatastoreNfsAccesses stored = getNFSAccessControl();
            List<DatastoreNfsAccess> jsonList = stored.getConfigs();
            if (!stored.getIsEnabled()) {
                // When disabled, the FS holds the single allow-all entry, which writeFileForFS writes.
                jsonList = new ArrayList<DatastoreNfsAccess>();
                jsonList.add(allowAllEntry());
            }

            // Equal sizes plus containment in both directions, with order ignored.
            if (theListFromFS.size() != jsonList.size()) {
                return false;
            }

            // Create a DatastoreNfsAccess list from the returned List<AccessControlListEntry>
            // This will allow easy comparison of DatastoreNfsAccess to DatastoreNfsAccess
            List<DatastoreNfsAccess> fsList = new ArrayList<DatastoreNfsAccess>();
            for (AccessControlListEntry accessControlListEntry : theListFromFS)
            {
                DatastoreNfsAccess nfs = new DatastoreNfsAccess();
                nfs.setIsAllowed(accessControlListEntry.allow);
                nfs.setClientIpLow(accessControlListEntry.clientIpLow);
                nfs.setClientIpHigh(accessControlListEntry.clientIpHigh);
                nfs.setVmstoreIpLow(accessControlListEntry.vmstoreIpLow);
                nfs.setVmstoreIpHigh(accessControlListEntry.vmstoreIpHigh);
                fsList.add(nfs);
            }

            for (DatastoreNfsAccess fs : fsList) {
                boolean found = false;
                for (DatastoreNfsAccess json : jsonList) {
                    if (fs.isEqual(json)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            for (DatastoreNfsAccess json : jsonList) {
                boolean found = false;
                for (DatastoreNfsAccess fs : fsList) {
                    if (fs.isEqual(json)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }

            return true;

        } catch (Exception ex) {
            logger.error("Exception getting nfs access configuration list:" + ex);
            return false;
        }
    }

    /**
     * Every file write goes through this method, so overriding it replaces the FS client used.
     */
    public FileOperations.Iface getFileOperationsService() {
        return ServiceFactory.getFileOperationsService();
    }
}
