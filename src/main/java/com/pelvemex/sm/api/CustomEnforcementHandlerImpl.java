/*
 * Runs license, GUI-version and upgrade-time checks on REST requests. Each check throws a
 * versioned exception, and the request stops there. enforceAtStart checks the guiversion query
 * parameter, but only for URIs that contain "/flex/". enforceAfterAuthorization runs three checks
 * in a fixed order: replication and cloud-replication licenses, the sync license, then a block on
 * write calls during an HA upgrade. The replication checks send each request to a GET, POST or PUT
 * handler by URI pattern. Some branches parse the request body with Gson to find which license it
 * needs. Others look up stored replication state through ReplManager and UuidAssociation, or ask
 * LicenseManager directly.
 */
package com.pelvemex.sm.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelvemex.api.rest.CustomEnforcementHandler;
import com.pelvemex.api.rest.client.DateJsonDeserializer;
import com.pelvemex.api.rest.client.DateTimeJsonDeserializer;
import com.pelvemex.api.rest.client.JsonTypedBeanDeserializer;
import com.pelvemex.api.rest.util.LicenseValidatorUtil;
import com.pelvemex.api.rest.util.VersionMapper;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.MultipleSelectionRequest;
import com.pelvemex.api.rest.v310.dto.Request;
import com.pelvemex.api.rest.v310.dto.ServiceNotAvailableException;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.api.rest.v310.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.TestReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineBulkReplicationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.broker.impl.v310.adapter.VirtualMachineReplConfigAdapter;
import com.pelvemex.ha.HaManager;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.rbac.model.Role;
import com.pelvemex.rbac.model.UserRole;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.util.Util;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class CustomEnforcementHandlerImpl implements CustomEnforcementHandler {

    /**
     * Every debug trace and warning in this class goes to this shared "security.session" logger.
     */
    static Logger logger_sessions = Logger.getLogger("security.session");
    /**
     * These patterns are tested with String.matches, so each must cover the whole URI. For
     * example, "/v310/datastore/ds1/replicationPath" matches REPLPATH. A pattern with no trailing
     * (.*), such as TEST_REPLPATH, only matches URIs that end exactly at its last segment.
     */
    private static final String REPLPATH = "(.*)/datastore/(.*)/replicationPath(.*)";
    private static final String REPLINFO = "(.*)/datastore/(.*)/replicationInfo(.*)";
    private static final String REPLCONFIG = "(.*)/datastore/(.*)/replicationConfig(.*)";
    private static final String FLEX_REPLCONFIG = "(.*)/flex/datastore/(.*)/replicationConfig(.*)";
    private static final String VM_REPLCONFIG_WITH_ID = "(.*)/vm/(.*)/replicationConfig";
    private static final String VM_REPLCONFIGS_WITH_ID = "(.*)/vm/(.*)/replicationConfigs";
    private static final String VM_REPLCONFIG = "(.*)/vm/replicationConfig(.*)";
    private static final String VM_BULK_REPLCONFIG ="(.*)/vm/bulkReplicationConfig";
    private static final String FLEX_VM_BULK_REPLCONFIG = "(.*)flex/vm/replicationConfigs/action=modify";
    private static final String VM_UPDATE_REPLCONFIG_TO_DEFAULT = "(.*)/vm/updateReplicationConfigToDefault(.*)";
    private static final String TEST_REPLPATH = "(.*)/datastore/(.*)/testReplicationPath";
    private static final String REPLPATH_TEST = "(.*)/datastore/(.*)/replicationPath/test";
    private static final String SNAPSHOT_RESTORE = "(.*)/snapshot/restore";
    private static final String FLEX_VM_REPLCONFIG = "(.*)flex/vm/replicationConfig/action=modify(.*)";
    /**
     * These two are plain substrings tested with String.contains, not regular expressions. They
     * are only checked for flex POST calls.
     */
    private static final String ACTION_CREATE = "action=create";
    private static final String ACTION_MODIFY = "action=modify";
    private static final String SNAPSHOT_ADOPTION = "(.*)/datastore/(.*)/snapshotAdoption";
    private static final String SYNCVM = "(.*)/vm/sync";
    private static final String SYNCVM_DELETE_DISKS = "(.*)/vm/deleteSyncDisks";
    private static final String SYNCVM_CLEAR_DISKS_CONFIG = "(.*)/vm/clearSyncDiskConfig";
    private static final String FLEX_SYNCVM = "(.*)/vm/action=sync";
    private static final String FLEX_SYNCVM_DELETE_DISKS = "(.*)/vm/action=deleteSyncDisks";
    private static final String FLEX_SYNCVM_CLEAR_DISKS_CONFIG = "(.*)/vm/action=clearSyncDiskConfig";
    /**
     * Compared with the full API version stored in the session when deciding whether a GET of
     * replicationInfo needs the Async Repl license.
     */
    private static final String MINIMUM_API_VERSION_FOR_CLOUD_REPL = "v310.71";
    /**
     * Matched with startsWith against the servlet path info, not the full request URI. Only the
     * v310 and v300 appliance, datastore, userAccount and role trees, plus their flex forms, are
     * listed.
     */
    private static final String[] BLOCKED_API_PREFIXES_DURING_HA_UPGRADE = {
            "/v310/appliance/", "/v310/flex/appliance/", "/v310/datastore/", "/v310/flex/datastore/",
            "/v310/userAccount/", "/v310/flex/userAccount/", "/v310/role/", "/v310/flex/role/",
            "/v300/appliance/", "/v300/flex/appliance/", "/v300/datastore/", "/v300/flex/datastore/",
            "/v300/userAccount/", "/v300/flex/userAccount/", "/v300/role/", "/v300/flex/role/"
            };

    /**
     * Runs before authorization and only concerns GUI version checks. Non-flex requests pass
     * through untouched.
     */
    @Override
    public void enforceAtStart(HttpServletRequest httpReq, ServletResponse servletResponse) throws Exception {
        // The URI is lowercased first, so "/FLEX/" or "/Flex/" also counts as a flex request.
        boolean isAdobeFlexClient = (httpReq.getRequestURI().toLowerCase().indexOf("/flex/") != -1);
        if (isAdobeFlexClient) {
            validateGuiVersion(httpReq, servletResponse);
        }
    }

    /**
     * Turns an IOException from the parameter check into a versioned exception that carries the
     * IOException's message and cause. A false result becomes a mismatch exception.
     */
    private void validateGuiVersion(HttpServletRequest httpReq, ServletResponse servletResponse) throws Exception {
        try {
            if (!validateGuiVersionIfPresent(httpReq, servletResponse)) {
                throw VersionMapper.getVersionedException(httpReq.getRequestURL().toString(), "GUI and server versions are mismatched.", null);
            }
        } catch (IOException e) {
            throw VersionMapper.getVersionedException(httpReq.getRequestURL().toString(), e.getMessage(), e);
        }

    }

    /**
     * Returns true when there is nothing to compare: a null request or response, no query string,
     * or no guiversion parameter. Also returns true when the value equals the literal constant or
     * "IGNORE". Any other value is logged and raises GUI_VERSION_MISMATCH.
     */
    private boolean validateGuiVersionIfPresent(HttpServletRequest httpReq, ServletResponse servletResponse) throws IOException, Exception {
        if (httpReq == null || servletResponse == null) {
            return true;
        }

        String guiversion = null;
        String queryString = httpReq.getQueryString();
        int idx;

        if (queryString == null) {
            return true;
        }

        // The query is split by hand on '&' and '=' with no URL decoding. The key match ignores
        // case, and if guiversion appears more than once the last value wins. For example,
        // "a=1&GuiVersion=IGNORE" gives "IGNORE" and the method returns true.
        String[] pairs = queryString.split("&");
        for (String pair : pairs) {
            idx = pair.indexOf("=");
            // Parameters without a value are skipped
            if (idx != -1 && pair.substring(0, idx).equalsIgnoreCase("guiversion")) {
                guiversion = pair.substring(idx + 1);
            }
        }

        if (guiversion == null || "a30fd0ba5491".equals(guiversion) || "IGNORE".equals(guiversion)) {
            return true;
        }

        // The warning records both the client's value and the constant it was compared with,
        // before the exception is raised.
        logger_sessions.warn(
                "GUI and server versions are mismatched. GUI:" + guiversion + ", Server" + "a30fd0ba5491");
        throw VersionMapper.getVersionedException(httpReq.getRequestURL().toString(), ErrorCodes.GUI_VERSION_MISMATCH.getFormattedMessageWithCode(), null);
    }

    /**
     * Asks the LicenseManager singleton whether a valid license exists for the feature. When
     * assertions are disabled, a null type falls through the guard and yields false.
     */
    private boolean checkIfLicenseApplied(License.LicenseFeatureType type) {
        assert type != null : "type is null";
        boolean isLicenseApplied = false;
        if (type != null) {
            isLicenseApplied = LicenseManager.getInstance().checkHasValidLicenseForFeature(type);
        }
        return isLicenseApplied;
    }

    /**
     * The three checks run in sequence and the first failure throws. A request that fails a
     * license check is therefore rejected before the HA-upgrade block is consulted.
     */
    @Override
    public void enforceAfterAuthorization(HttpServletRequest httpReq, ServletResponse servletResponse, RestApiAuthorization auth)
            throws Exception {
        // Check for Replication/Cloud Replication licenses
        validateReplAndCloudReplLicense(httpReq, servletResponse);
        // Check for sync licenses
        validateSyncLicense(httpReq, servletResponse);
        // Block non-GET calls during upgrade
        blockWritesDuringUpgrade(httpReq, servletResponse);

    }

    /**
     * Routes the request to the GET, POST or PUT handler by HTTP method and by whether the URI is
     * a flex URI. One reader is built over the request body and passed down. At most one branch in
     * each handler reads it.
     */
    private void validateReplAndCloudReplLicense(HttpServletRequest httpReq, ServletResponse servletResponse)
            throws Exception {
        String uri = httpReq.getRequestURI();
        boolean isAdobeFlexClient = (uri.toLowerCase().indexOf("/flex/") != -1);
        String method = null;

        // The body stream is wrapped here but only read by the handler branch that needs the
        // payload. GET handling and branches that rely on stored state never read it.
        InputStream inputStream = httpReq.getInputStream();

        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        // StringUtils.capitalize only upper-cases the first character. The switch cases therefore
        // match only methods whose remaining letters are already upper case, for example "POST".
        method = httpReq.getMethod();
        if (method != null) {
            method = StringUtils.capitalize(method);
        }

        // Flex clients send every change as POST. A create action or a replicationPath/test call
        // goes to the POST rules, and a modify action goes to the PUT rules. Other flex POSTs and
        // flex PUTs are not checked here.
        if (isAdobeFlexClient) {
            switch (method) {
            case "POST":
                if (uri.contains(ACTION_CREATE) || uri.matches(REPLPATH_TEST)) {
                    handleReplAndCloudLicenseValidationForPostCall(httpReq, bufferedReader, uri);
                } else if (uri.contains(ACTION_MODIFY)) {
                    // Flex sends modify actions as POST; they are validated like PUT calls.
                    handleReplAndCloudLicenseValidationForPutCall(httpReq, bufferedReader, uri);
                }
                break;
            case "GET":
                handleReplAndCloudLicenseValidationForGetCall(httpReq, bufferedReader, uri);
                break;
            default:
                break;
            }
        } else {
            // Non-flex clients map directly: POST, PUT and GET each go to their own handler, and
            // any other method is not checked.
            switch (method) {
            case "POST":
                handleReplAndCloudLicenseValidationForPostCall(httpReq, bufferedReader, uri);
                break;
            case "PUT":
                handleReplAndCloudLicenseValidationForPutCall(httpReq, bufferedReader, uri);
                break;
            case "GET":
                handleReplAndCloudLicenseValidationForGetCall(httpReq, bufferedReader, uri);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The only GET rule concerns replicationInfo reads, which may need the Async Repl license for
     * older internal clients.
     */
    public void handleReplAndCloudLicenseValidationForGetCall(HttpServletRequest httpReq, BufferedReader bufferedReader,
            String uri) throws Exception {
        // The pattern is lowercased before matching, so after lowercasing it contains
        // "replicationinfo". Only URIs with that lowercase spelling enter this branch.
        if (uri.matches(REPLINFO.toLowerCase())) {
            blockGetReplicationInfoForLegacySupportToTGC(httpReq, bufferedReader);
        }
    }

    /**
     * The branches are tested in order and only the first match runs. The test-path patterns come
     * before REPLPATH because REPLPATH's trailing (.*) would also match
     * ".../replicationPath/test".
     */
    private void handleReplAndCloudLicenseValidationForPostCall(HttpServletRequest httpReq, BufferedReader bufferedReader,
            String uri) throws Exception {

        Gson gson = createJsonBuilder();
        if (uri.matches(TEST_REPLPATH) || uri.matches(REPLPATH_TEST)) {
            validateTestForTestReplicationPath(httpReq, bufferedReader);
        } else if (uri.matches(REPLPATH)) {
            // case of POST to replicationPath.
            DatastoreReplicationPath path = null;
            try {
                // A body that fails to parse is only logged at debug level. The null result is
                // still handed to validateLicense below.
                path = gson.fromJson(bufferedReader, DatastoreReplicationPath.class);
            } catch (Exception e) {
                logger_sessions.debug("Failed to deserialize DatastoreReplicatonPath object " + e.getClass());
            }
            // Any non-null error code means the license check failed. Its enum name becomes the
            // name of the versioned exception.
            ErrorCodes errorCode = LicenseValidatorUtil.validateLicense(path);
            if (errorCode != null) {
                throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(), errorCode.name(),
                        null);
            }
        } else if (uri.matches(VM_REPLCONFIG_WITH_ID)) {
            VirtualMachineReplicationConfig replConfig = null;
            try {
                replConfig = gson.fromJson(bufferedReader, VirtualMachineReplicationConfig.class);
            } catch (Exception e) {
                logger_sessions.debug("Failed to deserialize VirtualMachineReplicationConfig object " + e.getClass());
            }
            ErrorCodes errorCode = LicenseValidatorUtil.validateLicense(replConfig);
            if (errorCode != null) {
                throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(), errorCode.name(),
                        null);
            }
        } else if (uri.matches(VM_REPLCONFIG)) {
            MultipleSelectionRequest<?> multiRequest = null;
            try {
                // The TypeToken keeps the generic parameter, so Gson builds newValue as a
                // VirtualMachineReplicationConfig rather than a generic map. The cast below relies
                // on that.
                Type collectionType = new TypeToken<MultipleSelectionRequest<VirtualMachineReplicationConfig>>() {
                }.getType();
                multiRequest = gson.fromJson(bufferedReader, collectionType);
            } catch (Exception e) {
                logger_sessions.debug("Failed to deserialize MultipleSelectionRequest object " + e.getClass());
            }
            // When the body could not be parsed as a multiple-selection request, no license check
            // is made for this URI.
            if (multiRequest != null) {
                ErrorCodes errorCode = LicenseValidatorUtil
                        .validateLicense((VirtualMachineReplicationConfig)multiRequest.getNewValue());
                if (errorCode != null) {
                    throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                            errorCode.name(), null);
                }
            }
        } else if (uri.matches(SNAPSHOT_RESTORE.toLowerCase())) {
            // Snapshot restore and snapshot adoption read no body. They only require the Cloud
            // Repl license.
            ErrorCodes errorCode = LicenseValidatorUtil.validateCloudReplLicense();
            if (errorCode != null) {
                throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(), errorCode.name(),
                        null);
            }
        } else if (uri.matches(SNAPSHOT_ADOPTION)) {
            ErrorCodes errorCode = LicenseValidatorUtil.validateCloudReplLicense();
            if (errorCode != null) {
                throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(), errorCode.name(),
                        null);
            }
        }
    }

    /**
     * Branch order matters here as well. For example, "/v310/flex/datastore/d1/replicationConfig"
     * matches both FLEX_REPLCONFIG and REPLCONFIG. It is handled by the flex branch only because
     * that branch is tested first.
     */
    private void handleReplAndCloudLicenseValidationForPutCall(HttpServletRequest httpReq, BufferedReader bufferedReader,
            String uri) throws Exception {

        Gson gson = createJsonBuilder();
        if (uri.matches(REPLPATH_TEST)) {
            // For now treating it same as POST Call Handler.
            validateTestForTestReplicationPath(httpReq, bufferedReader);
        } else if (uri.matches(REPLPATH)) {
            // case of PUT to replicationPath. Validate for Cloud or Async Replication license by destination type.
            Request<?> request = null;
            try {
                Type collectionType = new TypeToken<Request<DatastoreReplicationPath>>() {
                }.getType();
                request = gson.fromJson(bufferedReader, collectionType);
            } catch (Exception e) {
                logger_sessions.debug("Failed to deserialize Request object " + e.getClass());
            }
            if (request != null) {
                PelvemexObject object = request.getEntity();
                if (object instanceof DatastoreReplicationPath) {
                    DatastoreReplicationPath path = (DatastoreReplicationPath)object;
                    String replLinkId = path != null ? path.getId() : null;
                    // The license comes from the destination type of the existing replication
                    // link, looked up by the entity's id, not from the request body. CLOUD needs
                    // the Cloud Repl license and any other type needs the Async Repl license.
                    ReplicationType replType = ReplManager.getInstance().getDestinationReplicationType(replLinkId);
                    // When ReplManager reports no destination type for the id, no license is
                    // checked.
                    if (replType != null) {
                        ErrorCodes errorCode;
                        if (replType == ReplicationType.CLOUD) {
                            errorCode = LicenseValidatorUtil.validateCloudReplLicense();
                        } else {
                            errorCode = LicenseValidatorUtil.validateAsyncReplLicense();
                        }
                        if (errorCode != null) {
                            throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                                    errorCode.name(), null);
                        }
                    }
                }
            }
        } else if (uri.matches(VM_REPLCONFIG_WITH_ID)) {
            // For "/v310/vm/abc/replicationConfig" the extracted UUID is "abc". The body is parsed
            // only to confirm it is a readable Request. The check itself uses the replication
            // configuration already stored for that VM.
            String requestUri = httpReq.getRequestURI();
            String pelvemexUuid = getPelvemexUuidFromUrl(requestUri);
            assert (StringUtils.isNotBlank(pelvemexUuid)) : "PelvemexUuid is empty/null.";
            Request<?> request = null;
            try {
                Type collectionType = new TypeToken<Request<VirtualMachineReplicationConfig>>() {
                }.getType();
                request = gson.fromJson(bufferedReader, collectionType);
            } catch (Exception e) {
                logger_sessions.debug("Failed to deserialize Request object " + e.getClass());
            }
            if (request != null) {
                validateLicenseForReplConfigUpdate(httpReq, pelvemexUuid);
            }
        } else if (uri.matches(VM_BULK_REPLCONFIG) || uri.matches(FLEX_VM_BULK_REPLCONFIG)) {
            VirtualMachineBulkReplicationConfig bulkReplConfig = null;
            try {
            bulkReplConfig = gson.fromJson(bufferedReader, VirtualMachineBulkReplicationConfig.class);
            } catch (Exception e) {
                logger_sessions.debug("Failed to deserialize VirtualMachineBulkReplicationConfig object " + e.getClass());
            }
            // Every config in the bulk body is validated in list order. The first failing one
            // throws, and later entries are not checked.
            if (bulkReplConfig != null) {
                List<VirtualMachineReplicationConfig> listReplConfig = bulkReplConfig.getReplicationConfigs();
                if (listReplConfig != null) {
                    for (VirtualMachineReplicationConfig replConfig : listReplConfig) {
                        ErrorCodes errorCode = LicenseValidatorUtil.validateLicense(replConfig);
                        if (errorCode != null) {
                            throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                                    errorCode.name(), null);
                        }
                    }
                }
            }
        } else if (uri.matches(FLEX_REPLCONFIG)) {
            // The entity is validated only when Gson produces a VirtualMachineReplicationConfig. A
            // body with a missing or differently typed entity passes without a check.
            Request<?> request = null;
            try {
                Type collectionType = new TypeToken<Request<VirtualMachineReplicationConfig>>() {
                }.getType();
                request = gson.fromJson(bufferedReader, collectionType);
            } catch (Exception e) {
                logger_sessions.debug("Failed to deserialize Request object " + e.getClass());
            }
            if (request != null) {
                PelvemexObject object = request.getEntity();
                if (object instanceof VirtualMachineReplicationConfig) {
                    VirtualMachineReplicationConfig replConfig = (VirtualMachineReplicationConfig) object;
                    validateLicenseForSetDefaultReplConfig(httpReq, replConfig);
                }
            }
        } else if (uri.matches(REPLCONFIG)) {
            VirtualMachineReplicationConfig replConfig = null;
            try {
                replConfig = gson.fromJson(bufferedReader, VirtualMachineReplicationConfig.class);
            } catch (Exception e) {
                logger_sessions.debug("Failed to deserialize VirtualMachineReplicationConfig object " + e.getClass());
            }
            // Here the body is the bare config rather than a Request wrapper. A null result from a
            // failed parse is skipped inside validateLicenseForSetDefaultReplConfig.
            validateLicenseForSetDefaultReplConfig(httpReq, replConfig);
        } else if (uri.matches(VM_REPLCONFIGS_WITH_ID)) {
            // The body is a JSON array of configs, one per target. Each one is validated, and the
            // first error aborts the request.
            List<VirtualMachineReplicationConfig> replConfigList = null;
            Type collectionType = new TypeToken<List<VirtualMachineReplicationConfig>>() {
            }.getType();
            try {
                replConfigList = gson.fromJson(bufferedReader, collectionType);
            } catch (Exception e) {
                logger_sessions.debug("Failed to deserialize List object " + e.getClass());
            }
            if (replConfigList != null) {
                for (VirtualMachineReplicationConfig replConfig : replConfigList) {
                    ErrorCodes errorCode = LicenseValidatorUtil.validateLicense(replConfig);
                    if (errorCode != null) {
                        throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                                errorCode.name(), null);
                    }
                }
            }
        } else if (uri.matches(VM_UPDATE_REPLCONFIG_TO_DEFAULT)) {
            // The request body is ignored. Resetting to the default is allowed only if the current
            // system default configuration, adapted to its REST form, passes the same license
            // check as an explicit config.
            VirtualMachineReplicationConfig replConfig = VirtualMachineReplConfigAdapter
                    .adaptReplConfig(ReplManager.getInstance().getSystemDefaultReplVmConfiguration());
            ErrorCodes errorCode = LicenseValidatorUtil.validateLicense(replConfig);
            if (errorCode != null) {
                throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                        errorCode.name(), null);
            }
        } else if (uri.matches(REPLINFO)) {
            // Which license is needed depends on the property names listed in
            // propertiesToBeUpdated, not on their new values. An empty or missing list requires no
            // license.
            Request<?> request = null;
            try {
                Type collectionType = new TypeToken<Request<DatastoreReplicationInfo>>() {
                }.getType();
                request = gson.fromJson(bufferedReader, collectionType);
            } catch (Exception e) {
                logger_sessions.debug("Failed to deserialize Request object " + e.getClass().toString());
            }
            if (request != null) {
                // Several groups can apply to one request, and they are checked in sequence. For
                // example, a request updating both "port" and "acceptIncomingTrafficCloud" needs
                // both the Async and the Cloud Repl license.
                List<String> propertiesList = request.getPropertiesToBeUpdated();
                if (CollectionUtils.isNotEmpty(propertiesList)) {
                    // check here for Async license requirement
                    if (propertiesList.contains("acceptIncomingTraffic")
                            || propertiesList.contains("allowOutgoingTraffic")
                            || propertiesList.contains("port")) {
                        ErrorCodes errorCode = LicenseValidatorUtil.validateAsyncReplLicense();
                        if (errorCode != null) {
                            throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                                    errorCode.name(), null);
                        }
                    }
                    if (propertiesList.contains("passphrase")) {
                        // Update in Passphrase is allowed if either Async Repl license or Sync Repl license is present.
                        ErrorCodes errorCode = LicenseValidatorUtil.validateAsyncReplLicense();
                        ErrorCodes errorCodeSyncRepl = LicenseValidatorUtil.validateSyncReplLicense();
                        // The request fails only when both licenses are missing, and the reported
                        // error is the Async Repl one. With only a Sync Repl license, a passphrase
                        // update succeeds.
                        if (errorCode != null && errorCodeSyncRepl != null) {
                            throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                                    errorCode.name(), null);
                        }
                    }
                    if (propertiesList.contains("allowOutgoingTrafficCloud")
                            || propertiesList.contains("acceptIncomingTrafficCloud")) {
                        ErrorCodes errorCode = LicenseValidatorUtil.validateCloudReplLicense();
                        if (errorCode != null) {
                            throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                                    errorCode.name(), null);
                        }
                    }
                }
            }
        } else if (uri.matches(FLEX_VM_REPLCONFIG)) {
            MultipleSelectionRequest<?> multiRequest = null;
            try {
                Type collectionType = new TypeToken<MultipleSelectionRequest<VirtualMachineReplicationConfig>>() {
                }.getType();
                multiRequest = gson.fromJson(bufferedReader, collectionType);
            } catch (Exception e) {
                logger_sessions.debug("Failed to deserialize MultipleSelectionRequest object " + e.getClass());
            }
            // Each selected id is treated as a VM UUID and checked against its stored outgoing
            // replication configuration. A missing id list skips the check.
            List<String> ids = multiRequest != null ? multiRequest.getIds() : null;
            if (ids != null) {
                for (String anId : ids) {
                    validateLicenseForReplConfigUpdate(httpReq, anId);
                }
            }
        }
    }

    /**
     * Applies only to sessions whose role name equals PELVEMEX_INTERNAL, ignoring case. Other
     * roles, or a role with a blank name, can always read replication info here.
     */
    private void blockGetReplicationInfoForLegacySupportToTGC(HttpServletRequest httpReq, BufferedReader bufferedReader)
            throws Exception {
        HttpSession session = httpReq.getSession();
        // Both values come from session attributes set elsewhere. The auth object is used without
        // a null check.
        RestApiAuthorization auth = (RestApiAuthorization)session.getAttribute("pelvemexAuthorization");
        String fullApiVersion = (String)session.getAttribute("pelvemexFullApiVersion");

        // If the stored full API version is blank, no license is required even for an internal
        // role.
        Role role = auth.getRole();
        if (role != null) {
            if (StringUtils.isNotBlank(role.getRoleName())
                    && UserRole.Type.PELVEMEX_INTERNAL.name().equalsIgnoreCase(role.getRoleName())) {
                // Legacy support for TGC: internal clients below the minimum Cloud Replication API version
                // need the Async Repl license to read replication info.
                if (StringUtils.isNotBlank(fullApiVersion)
                        && !Util.checkApiGenerationVersion(fullApiVersion, MINIMUM_API_VERSION_FOR_CLOUD_REPL)) {
                    ErrorCodes errorCode = LicenseValidatorUtil.validateAsyncReplLicense();
                    if (errorCode != null) {
                        throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                                errorCode.name(), null);
                    }
                }
            }
        }
    }

    /**
     * Shared by the POST and PUT test-path routes. It expects the body wrapped as a Request whose
     * entity is a TestReplicationPath.
     */
    private void validateTestForTestReplicationPath(HttpServletRequest httpReq, BufferedReader bufferedReader)
            throws Exception {
        Request<TestReplicationPath> request = null;
        try {
            Type collectionType = new TypeToken<Request<TestReplicationPath>>() {
            }.getType();
            // This parse uses a plain Gson instance, so the date and PelvemexObject adapters from
            // createJsonBuilder are not applied to this body.
            request = new Gson().fromJson(bufferedReader, collectionType);
        } catch (Exception e) {
            logger_sessions.debug("Failed to deserialize Request object" + com.pelvemex.api.rest.util.Util.getMessage(e));
        }
        if (request != null) {
            PelvemexObject object = request.getEntity();
            if (object != null && object instanceof TestReplicationPath) {
                TestReplicationPath path = (TestReplicationPath)object;
                ErrorCodes errorCode = LicenseValidatorUtil.validateLicense(path);
                if (errorCode != null) {
                    throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                            errorCode.name(), null);
                }
            }
        }
    }

    /**
     * Returns an empty string when the URI is empty or has no "/vm/" segment. For
     * "/v310/vm/abc/replicationConfig", the first split yields ["", "abc/replicationConfig"] and
     * the second yields ["abc"], giving "abc".
     */
    private String getPelvemexUuidFromUrl(String requestUri) {
        String pelvemexUuid = "";
        if (StringUtils.isNotEmpty(requestUri)) {
            // The split argument is a regular expression, so the greedy (.*) takes everything up
            // to the last "/vm/" in one separator match.
            String[] splitUri = requestUri.split("(.*)/vm/");
            if (splitUri != null && splitUri.length > 1) {
                splitUri = splitUri[1].split("/replicationConfig");
                if (splitUri != null && splitUri.length > 0) {
                    pelvemexUuid = splitUri[0];
                }
            }
        }
        return pelvemexUuid;
    }

    /**
     * A null config, such as a body that failed to parse, passes without any license check.
     */
    private void validateLicenseForSetDefaultReplConfig(HttpServletRequest httpReq,
            VirtualMachineReplicationConfig replConfig) throws Exception {
        if (replConfig != null) {
            ErrorCodes errorCode = LicenseValidatorUtil.validateLicense(replConfig);
            if (errorCode != null) {
                throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                        errorCode.name(), null);
            }
        }
    }

    /**
     * Maps the UUID from the URL or the flex id list to a VM instance UUID, then loads that VM's
     * outgoing replication configurations from the database. An unknown UUID skips the check.
     */
    private void validateLicenseForReplConfigUpdate(HttpServletRequest httpReq, String pelvemexUuid) throws Exception {
        String instanceUuid = UuidAssociation.getInstance().getInstanceUuid(pelvemexUuid);
        if (instanceUuid != null) {
            Collection<ReplVmConfiguration> vmConfigs = ReplManager.getInstance()
                    .findAllOutgoingReplVmConfigurationsInDB(instanceUuid);
            // Validation happens only when exactly one outgoing configuration exists. Zero or
            // several configurations pass without a license check.
            if (CollectionUtils.isNotEmpty(vmConfigs) && vmConfigs.size() == 1) {
                ErrorCodes errorCode = LicenseValidatorUtil.validateLicense(vmConfigs.iterator().next());
                if (errorCode != null) {
                    throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                            errorCode.name(), null);
                }
            }
        }
    }

    /**
     * Only the six sync-related URI patterns, in their REST and flex forms, are checked. For
     * example, "/v310/vm/sync" without a SYNC license fails with SYNC_LICENSE_ENFORCEMENT_FAILED,
     * while every other URI returns at once.
     */
    private void validateSyncLicense(HttpServletRequest httpReq, ServletResponse servletResponse) throws Exception {
        String uri = httpReq.getRequestURI();
        if (!uri.matches(SYNCVM) && !uri.matches(SYNCVM_DELETE_DISKS)
                && !uri.matches(SYNCVM_CLEAR_DISKS_CONFIG)
                && !uri.matches(FLEX_SYNCVM) && !uri.matches(FLEX_SYNCVM_DELETE_DISKS)
                && !uri.matches(FLEX_SYNCVM_CLEAR_DISKS_CONFIG)) {
            return;
         }
        boolean isSyncLicenseApplied = checkIfLicenseApplied(License.LicenseFeatureType.SYNC);
        if (isSyncLicenseApplied) {
            return;
        }
        throw VersionMapper.getVersionedExceptionWithName(httpReq.getRequestURL().toString(),
                ErrorCodes.SYNC_LICENSE_ENFORCEMENT_FAILED.name(), null);
    }

    /**
     * Applies only while HaManager reports an HA upgrade in progress. Then any non-GET call whose
     * path info starts with a listed prefix is rejected. For example, PUT "/v310/datastore/d1"
     * raises ServiceNotAvailableException, while GET on the same path proceeds.
     */
    private void blockWritesDuringUpgrade(HttpServletRequest httpReq, ServletResponse servletResponse) throws Exception {
        // Path info is read before the upgrade check, but it is only used inside the prefix loop.
        String pathInfo = httpReq.getPathInfo();
        if (HaManager.isUpgradingHa()) {
            //block all non-GET calls
            if (!httpReq.getMethod().equalsIgnoreCase("GET")) {
                for (String prefix: BLOCKED_API_PREFIXES_DURING_HA_UPGRADE) {
                    if (pathInfo.startsWith(prefix)) {
                        throw new ServiceNotAvailableException("Operation not supported during upgrade");
                    }
                }
            }
        }
    }

    /**
     * A fresh Gson is built for each handler call. It carries deserializers for java.util.Date,
     * Joda DateTime and PelvemexObject, which the typed payloads above may contain.
     */
    private Gson createJsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateJsonDeserializer());
        builder.registerTypeAdapter(DateTime.class, new DateTimeJsonDeserializer())
                .registerTypeAdapter(PelvemexObject.class, new JsonTypedBeanDeserializer<PelvemexObject>());

        return builder.create();
    }
}
