/*
 * Catalogues the REST API's error conditions as enum constants, each tying a string code to an
 * HTTP status, a log severity, a short message and a String.format template, plus an annotation
 * and optional nested severities. Callers pick a constant and read getHttpResponseCode and getCode
 * to build a response. They call getFormattedMessage, getFormattedTemplateMessage or
 * getFormattedMessageWithCode with values for the template's %s slots. log sends the same
 * formatted text to one of two log4j loggers, chosen by the constant's severity. getErrorById
 * turns a code string back into its constant and falls back to UNKNOWN_ERROR; no method in this
 * enum reassigns any constant's fields after construction.
 */
package com.pelvemex.api.rest.v310;

import static com.pelvemex.api.rest.v310.dto.SeverityType.*;

import com.pelvemex.api.rest.v310.dto.ErrorCode;
import com.pelvemex.api.rest.v310.dto.SeverityType;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.log.LogBase;
import com.pelvemex.log.MessageBaseApiErrorCodeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Each constant passes, in order: severity, code, HTTP status, short message, runtime template,
 * annotation, then zero or more nested severities. The short message and the template are both
 * Strings, so swapping them still compiles, but only the template is ever run through
 * String.format. The number of %s slots in a template sets how many arguments callers must supply.
 * Too few makes String.format throw MissingFormatArgumentException; extra ones are silently
 * ignored.
 */
public enum ErrorCodes implements ErrorCode, LogBase.MessageBase {
    /**
     * Answers with 404. Neither field has a placeholder, so getFormattedMessage() joins the two
     * identical strings with no separator and returns "Not implementedNot implemented".
     */
    REQ_NOT_IMPLEMENTED(USER_AUDIT, "ERR-API-0001", 404, "Not implemented", "Not implemented", ""),

    /**
     * getErrorById returns this constant for any id it cannot match, and getUnknownError reads its
     * code and message. Changing either field therefore also changes what every unmatched lookup
     * reports.
     */
    UNKNOWN_ERROR(USER_AUDIT, "ERR-API-0002", 500, "Unknown error", "Unknown error", ""),

    /**
     * Both the message and the template are a bare %s. Only the template is formatted, so
     * getFormattedMessage("NPE at x") yields the short message as written followed by the runtime
     * text, "%sNPE at x". The annotation is returned by getAnnotaion and takes no part in
     * formatting or logging.
     */
    FLEX_API_INTERNAL_SERVER_ERROR(USER_AUDIT, "ERR-API-0003", 500, "%s", "%s",
            "This catches flex api runtime server errors.  The Message will be populated with the runtime exception message."),

    /**
     * SUPPORT_NOTICE makes log() write to the support logger at info level with no prefix. The
     * template is empty, so any arguments are dropped and the formatted text is exactly the short
     * message.
     */
    FAILED_TO_FIND_SESSION_VALIDATOR(SUPPORT_NOTICE, "ERR-API-0004", 500,
            "Unexpected error - failed to find valid session validatory", "", ""),

    /**
     * One slot for the server: getFormattedTemplateMessage("X") gives "API Server X does not
     * support this request.".
     */
    REQ_NOT_SUPPORTED_BY_API_SERVER(USER_AUDIT, "ERR-API-0005", 400, "Request not supported.",
            "API Server %s does not support this request.", ""),

    /**
     * Worked example: getFormattedMessageWithCode("bad json") returns " [ERR-API-0006] REST API
     * request is improperly formedREST API request is improperly formed: bad json". The result
     * keeps the leading space and has no separator between the message and the template text.
     */
    REQ_IMPROPERLY_FORMATTED(USER_AUDIT, "ERR-API-0006", 400, "REST API request is improperly formed",
            "REST API request is improperly formed: %s", ""),

    /**
     * The template puts a space before the colon. log("timeout") writes "USER:AUDIT:ERR-API-0007:
     * " followed by both texts, ending "... API call : timeout", to the user logger at warn.
     */
    REST_API_INTERNAL_SERVER_ERROR(USER_AUDIT, "ERR-API-0007", 500,
            "An internal server error occured while processing the API call",
            "An internal server error occured while processing the API call : %s", ""),

    /**
     * Neither field has a placeholder, so no detail about the individual errors reaches the
     * formatted or logged text.
     */
    MULTIPLE_ERRORS(USER_AUDIT, "ERR-API-0008", 400, "Multiple errors", "Multiple errors", ""),

    /**
     * The template is empty, so the formatted message is just the short message, whatever
     * arguments are passed.
     */
    REQ_NOT_SUPPORTED_BY_APPLIANCE_MODEL(USER_AUDIT, "ERR-API-0009", 400,
            "Operation not supported by this model of the appliance.", "", ""),

    /**
     * Same 400 status as the appliance-model code above, but with a slot for the error detail
     * after "Error: ".
     */
    REQ_NOT_SUPPORTED(USER_AUDIT, "ERR-API-0010", 400, "Operation not supported.",
            "Operation not supported. Error: %s", ""),

    /**
     * Code numbering jumps from 0010 to 0020 here. getErrorById matches the exact string, so gaps
     * and ordering have no effect on lookup.
     */
    INVALID_DATA(USER_AUDIT, "ERR-API-0020", 400, "Invalid input data", "Invalid input data. Error: %s", ""),

    /**
     * 404 with one quoted slot for the entity type: getFormattedTemplateMessage("pool") gives
     * "Failed to find default entity of type 'pool'.".
     */
    FAILED_TO_FIND_DEFAULT_ENITY(USER_AUDIT, "ERR-API-0102", 404, "Failed to obtain default entity.",
            "Failed to find default entity of type '%s'.", ""),

    /**
     * Two slots filled in order: the first follows "properties of", the second follows "with id".
     * Passing only one argument throws MissingFormatArgumentException from getFormattedMessage and
     * from log alike.
     */
    ERROR_MODIFYING_PROPERTIES(USER_AUDIT, "ERR-API-0103", 500, "Error encountered while modifying properties.",
            "Error encountered while modifying properties of '%s' with id '%s'.", ""),

    /**
     * 401 marks the session check failing. The template has no slot, so no session detail reaches
     * the log.
     */
    INVALID_SESSION_ERROR(USER_AUDIT, "ERR-API-0104", 401, "Invalid session.", "Failed to authenticate user's session.",
            ""),

    /**
     * 404 with fixed text in both fields; no arguments are consumed.
     */
    FAILED_TO_FIND_DEFAULT_DATASTORE(USER_AUDIT, "ERR-API-0105", 404, "Failed to retrieve datastore configuration.",
            "Failed to retrieve datastore configuration because the datastore may not be currently available.", ""),

    /**
     * Plural counterpart of the code above, also 404 and also argument-free.
     */
    FAILED_TO_FIND_DATASTORES(USER_AUDIT, "ERR-API-0106", 404, "Failed to retrieve datastores configuration.",
            "Failed to retrieve datastores configuration because datastores may not be currently available.", ""),

    // authentication + session
    FAILED_TO_AUTHENTICATE(DEBUG, "ERR-API-0110", 400, "Authentication failed. Reason: %s", "", ""),

    /**
     * DEBUG severity makes log() write to the support logger at debug level, so the entry appears
     * only when that logger is enabled for debug. Answers 500, and its empty template drops all
     * arguments.
     */
    SESSION_LIMIT_REACHED(DEBUG, "ERR-API-0111", 500,
            "Concurrent number of sessions allowed reached a limit, cannot be allow new sessions..", "", ""),

    // autorization
    AUTHORIZATION_NOT_AVAILABLE(DEBUG, "ERR-API-0121", 401, "No authorization available.", "", ""),

    /**
     * One of the 401 authorization codes. Like its DEBUG neighbours, it is logged at debug on the
     * support logger rather than on the user logger.
     */
    AUTHORIZATION_EXPIRED(DEBUG, "ERR-API-0122", 401, "Authorization expired.", "", ""),

    /**
     * 401 with an empty template: the formatted text is exactly "Unauthorized access attempt.".
     */
    UNAUTHORIZED_API_ACCESS(DEBUG, "ERR-API-0123", 401, "Unauthorized access attempt.", "", ""),

    /**
     * Returns 400, unlike the 401 codes just above. The short message is the whole formatted text.
     */
    INVALID_REST_API_CREDENTIALS(DEBUG, "ERR-API-0124", 400, "Invalid credentials", "", ""),

    /**
     * Two slots filled in order, user then reason: getFormattedTemplateMessage("admin", "expired")
     * gives "User admin. Reason: expired".
     */
    FAILED_TO_RESET_PASSWORD(DEBUG, "ERR-API-0125", 500, "Failed to reset password.", "User %s. Reason: %s", ""),
    /**
     * DEBUG severity, so log() output goes to the support logger at debug level. One slot takes
     * the connection detail.
     */
    CONNECTION_ERROR(DEBUG, "ERR-API-0126", 500, "Connection error.", "Connection error: %s", ""),

    // TE container
    TE_CONTAINER_EMPTY(USER_AUDIT, "ERR-API-0201", 400, "No entities found.",
            "No entities of type '%s' found in the entity container.", ""),

    /**
     * The short message is generic, and only the template names the argument: passing "ids" gives
     * "Argument 'ids' is empty or null.".
     */
    ARGUMENT_LIST_EMPTY(USER_AUDIT, "ERR-API-0203", 400, "Invalid request", "Argument '%s' is empty or null.", ""),

    /**
     * 404 with the VM id quoted in the template.
     */
    FAILED_LOCATE_VM(USER_AUDIT, "ERR-API-0204", 404, "Failed to locate Virtual Machine.",
            "Failed to locate Virtual Machine with id '%s'.", ""),

    // filter/ query params
    INVALID_NUMERIC_FILTER(USER_AUDIT, "ERR-API-0300", 400, "Invalid numeric filter.",
            "Invalid numeric filter. 2 values must be specified as min:max. %s", ""),

    /**
     * Two slots: the rejected parameters, then the supported ones. The template embeds \n, so the
     * formatted and logged text spans two lines.
     */
    INVALID_FILTER(USER_AUDIT, "ERR-API-0301", 400, "Invalid filter parameter(s)",
            "Invalid filter query parameter(s) => %s. \nSupported query parameter(s) => %s.", ""),

    /**
     * Shares its short message with ERROR_CREATE_FILTER_ATTR, so only the code tells the two apart
     * in output.
     */
    ERROR_PARSE_PARAMS(USER_AUDIT, "ERR-API-0302", 400, "Error parsing filter parameter(s)",
            "Error occurred while parsing query parameter(s): %s", ""),

    /**
     * Two slots: the query parameter, then the details.
     */
    ERROR_CREATE_FILTER_ATTR(USER_AUDIT, "ERR-API-0303", 400, "Error parsing filter parameter(s)",
            "Error occurred while creating filter attribute for query parameter: %s, Details: %s", ""),

    /**
     * The code sits in the 030x filter range but concerns logout; getErrorById takes no notice of
     * ranges.
     */
    FAILED_FORCED_LOGOUT(USER_AUDIT, "ERR-API-0304", 500, "Failed to force logout",
            "Failed to logout a user session: %s", ""),

    /**
     * 500 with one slot for the failure detail.
     */
    USER_CLICK_ACTION(USER_AUDIT, "ERR-API-0305", 500, "Failed to record user click action",
            "Failed to record user click action: %s", ""),

    // datastore related
    NON_DEFAULT_DATASTORES_NOT_SUPPORTED(USER_AUDIT, "ERR-API-2001", 501,
            "Datastores other than 'default datastore' are not supported.",
            "Datastores other than 'default datastore' are not supported.", ""),

    // replication
    CREATE_REPL_LINK_FAILED(USER_AUDIT, "ERR-API-3001", 500, "Failed to create replication path.",
            "Failed to create replication %s.", ""),

    /**
     * Three slots: the path in quotes, a second value, and a final value after two newlines.
     * Callers must supply all three or String.format throws.
     */
    DELETE_REPL_LINK_FAILED(USER_AUDIT, "ERR-API-3002", 500, "Failed to delete replication path.",
            "Failed to delete replication path '%s' %s.\n\n %s.", ""),

    /**
     * One slot for the destination, quoted in the template.
     */
    CREATE_REMOTE_COPY_CONFIG_FAILED(USER_AUDIT, "ERR-API-3003", 500, "Failed to create remote clone configuration.",
            "Failed to create remote clone operation to destination '%s'.", ""),

    // pre-validated replication path configuration request messages
    INVALID_CREATE_REPL_CONFIG_REQUEST(USER_AUDIT, "ERR-API-3101", 400, "Invalid create repl config request.",
            "Create replication configuration request is invalid because %s", ""),

    /**
     * The template ends in "because %s", so callers pass a reason clause: "the interval is zero"
     * gives "... is invalid because the interval is zero".
     */
    INVALID_UPDATE_REPL_CONFIG_REQUEST(USER_AUDIT, "ERR-API-3102", 400, "Invalid update repl config request.",
            "Update replication configuration request is invalid because %s", ""),

    // pre-validated create clone configuration request messages
    INVALID_CLONE_CONFIG_REQUEST(USER_AUDIT, "ERR-API-3103", 400, "Invalid clone config request.",
            "Create clone configuration is invalid because %s", ""),

    // pre-validated add product licenseconfiguration request messages
    INVALID_ADD_LICNESE_REQUEST(USER_AUDIT, "ERR-API-3104", 400, "Invalid add license request.",
            "Add license request is invalid because %s", ""),

    // pre-validated snapshot configuration request messages
    INVALID_CREATE_SNAPSHOT_REQUEST(USER_AUDIT, "ERR-API-3105", 400, "Invalid create snapshot request.",
            "Create snapshot request is invalid because %s", ""),

    // snapshots
    CREATE_SNAPSHOT_FAILED(USER_AUDIT, "ERR-API-3106", 500, "Create snapshot failed.", "%s", ""),

    /**
     * The template is a bare %s, so the formatted text is the short message immediately followed
     * by the caller's detail, for example "Delete snapshot failed.snap-7 busy".
     */
    DELETE_SNAPSHOT_FAILED(USER_AUDIT, "ERR-API-3107", 500, "Delete snapshot failed.", "%s", ""),

    // pre-validated update high frequency snapshot configuration request
    // messages
    INVALID_UPDATE_HIGH_FREQUENCY_SNAPSHOT_CONFIG_REQUEST(USER_AUDIT, "ERR-API-3108", 400,
            "Invalid update high frequency snapshot config request.",
            "Update high frequency snapshot config request is invalid because %s", ""),

    // pre-validated update qos configuration request messages
    INVALID_UPDATE_QOS_CONFIG_REQUEST(USER_AUDIT, "ERR-API-3109", 400, "Invalid update QoS settings request.",
            "Update QoS settings request is invalid because %s", ""),

    /**
     * Two slots, VM first and reason second. Reversing the arguments puts the reason inside the
     * quotes.
     */
    INVALID_UPDATE_QOS_NON_LIVE_VM_NOT_SUPPORTED(USER_AUDIT, "ERR-API-3110", 400, "Can't update QoS for non-live VMs.",
            "Failed to update QoS settings for VM '%s' because %s", ""),

    /**
     * Two slots: the request, then the cause. Answers with 400.
     */
    FAILED_REPL_CONFIG_REQUEST(USER_AUDIT, "ERR-API-3111", 400, "Invalid replication config request.",
            "Replication configuration request %s failed because %s", ""),

    // invalid qos settings properties
    INVALID_UPDATE_QOS_SETTINGS_PROPERTIES(USER_AUDIT, "ERR-API-3112", 400,
            "Error encountered when setting QoS properties.",
            "Error encountered when setting QoS properties for VM '%s' because %s", ""),

    // invalid qos settings data
    INVALID_UPDATE_QOS_SETTINGS_DATA(USER_AUDIT, "ERR-API-3113", 400, "Error encountered while setting QoS data.",
            "Error encountered while setting QoS data for VM '%s' because %s", ""),

    // invalid update high frequency snapshot configuration request messages
    INVALID_UPDATE_HIGH_FREQ_SNAP_NON_LIVE_VM_NOT_SUPPORTED(USER_AUDIT, "ERR-API-3114", 400,
            "Invalid update snapshot info request.", "%s", ""),

    /**
     * One slot for the VM; the reason for the limit is fixed text.
     */
    INVALID_UPDATE_HIGH_FREQ_SNAP_LIMIT_REACHED(USER_AUDIT, "ERR-API-3115", 400,
            "Invalid update snapshot info request.",
            "Failed to enable high frequency snapshots for VM '%s' because the number of VMs allowed to take high frequency snapshots have been reached.",
            ""),

    /**
     * One slot for the VM; the unsupported-destination reason is fixed text.
     */
    INVALID_UPDATE_HIGH_FREQ_SNAP_DEST_VMSTORE_NOT_SUPPORTED(USER_AUDIT, "ERR-API-3116", 400,
            "Invalid update snapshot info request.",
            "Failed to enable high frequency snapshots for VM '%s' because the destination VMstore does not support this feature.",
            ""),

    /**
     * One slot for the VM; the missing-replication reason is fixed text.
     */
    INVALID_UPDATE_HIGH_FREQ_SNAP_REPL_CONFIG_NOT_CONFIGURED(USER_AUDIT, "ERR-API-3117", 400,
            "Invalid update snapshot info request.",
            "Failed to enable high frequency snapshots for VM '%s' because replication is not enabled.", ""),

    /**
     * One slot, here filled with the VM type rather than the VM.
     */
    INVALID_UPDATE_HIGH_FREQ_SNAP_NOT_SUPPORTED_FOR_VM_TYPE(USER_AUDIT, "ERR-API-3118", 400,
            "Invalid update snapshot info request.",
            "Failed to enable high frequency snapshots. VMstore does not support this feature for VM type '%s'.", ""),

    /**
     * 500 with the VM quoted.
     */
    RELOCATE_VM_FAILED(USER_AUDIT, "ERR-API-3119", 500, "Failed to relocate virtual machine.",
            "Failed to relocate VM : '%s'.", ""),

    /**
     * SUPPORT_NOTICE, so log() writes to the support logger at info level rather than to the user
     * logger.
     */
    INVALID_HISTOGRAM_REQUEST(SUPPORT_NOTICE, "ERR-API-3120", 400, "Invalid histogram request.",
            "Histogram request is invalid because %s", ""),

    /**
     * The template has no slot, so arguments are dropped and the text is fixed.
     */
    HISTOGRAM_RETRIEVAL_FAILED(SUPPORT_NOTICE, "ERR-API-3121", 500, "Histogram retrieval failed.",
            "Histogram retrieval from the file system failed", ""),

    /**
     * Same template as CONFIG_SNAPSHOT_MIGRATION_FS_BUSY_FAILED; only the code and the constant
     * distinguish them in output.
     */
    CONFIG_SNAPSHOT_MIGRATION_FAILED(USER_AUDIT, "ERR-API-3122", 500, "Failed to create migration configuration.",
            "Failed to create migration configuration for VM '%s'.", ""),

    /**
     * 400 with the VM quoted.
     */
    INVALID_SNAPSHOT_MIGRATION_REQUEST(USER_AUDIT, "ERR-API-3123", 400, "Invalid snapshot migration request.",
            "Invalid snapshot migration request for VM '%s'.", ""),

    /**
     * 500 with the VM quoted.
     */
    DELETE_SNAPSHOT_MIGRATION_FAILED(USER_AUDIT, "ERR-API-3124", 500,
            "Failed to delete migration configuration for virtual machine.",
            "Failed to delete migration configuration for VM '%s'.", ""),

    /**
     * Reports an already-configured state with status 500.
     */
    SNAPSHOT_MIGRATION_HAS_BEEN_CONFIGURED(USER_AUDIT, "ERR-API-3125", 500,
            "Snapshot migration has already been configured for virtual machine.",
            "Snapshot migration has already been configured for VM '%s'.", ""),

    /**
     * Two slots, VM then error, both wrapped in quotes by the template.
     */
    GET_VM_AFFINITY_FAILED(USER_AUDIT, "ERR-API-3126", 500, "Failed to get virtual machine affinity.",
            "Failed to get affinity for VM '%s': '%s'.", ""),

    /**
     * Same two-slot shape as GET_VM_AFFINITY_FAILED: VM first, then error.
     */
    UPDATE_VM_AFFINITY_FAILED(USER_AUDIT, "ERR-API-3127", 500, "Failed to update virtual machine affinity.",
            "Failed to update affinity for VM '%s': '%s'.", ""),

    /**
     * The first slot is the problem text and the second the VM, the reverse of the affinity codes
     * just above.
     */
    INVALID_VMSTORE_IN_AFFINITY_RULE(USER_AUDIT, "ERR-API-3128", 400, "Invalid affinity rule.",
            "%s in affinity rule for VM '%s'.", ""),

    /**
     * A bare %s template lets callers report which snapshots failed.
     */
    DELETE_SNAPSHOT_PARTIAL_FAILED(USER_AUDIT, "ERR-API-3129", 500, "Failed to delete all snapshots.", "%s", ""),

    /**
     * Fixed short message and one slot for the VM, as in CONFIG_SNAPSHOT_MIGRATION_FAILED.
     */
    CONFIG_SNAPSHOT_MIGRATION_FS_BUSY_FAILED(USER_AUDIT, "ERR-API-3130", 500,
            "Failed to create migration configuration.", "Failed to create migration configuration for VM '%s'.", ""),

    /**
     * Two slots: the VM, then the replication link id.
     */
    INVALID_REPL_PATH_DEST_ID(USER_AUDIT, "ERR-API-3131", 400, "Invalid destination ID.",
            "Invalid destination ID for VM replication configuration for VM '%s', replication link ID '%s'.", ""),

    /**
     * DEBUG severity: logged only at debug on the support logger, with one slot for the duplicate
     * id.
     */
    DUPLICATE_REPL_LINK_FOUND(DEBUG, "ERR-API-3132", 400, "Duplicate replication link found",
            "Found duplicate replication link with id: '%s'", ""),

    /**
     * Bare %s template after a fixed short message shared with the other snapshot-info codes.
     */
    INVALID_UPDATE_HIGH_FREQ_SNAP_ON_VM_TEMLATE_NOT_SUPPORTED(USER_AUDIT, "ERR-API-3133", 400,
            "Invalid update snapshot info request.", "%s", ""),

    /**
     * No slot; any arguments are ignored.
     */
    SET_VAAI_REPL_CONFIG_FAILED(USER_AUDIT, "ERR-API-3134", 500,
            "Failed to set the datastore replication config for VAAI offload.",
            "Failed to set the datastore replication config for VAAI offload", ""),

    /**
     * Bare %s template: the detail follows "Create volume failed." directly.
     */
    DOCKER_VOLUME_CREATE_FAILED(USER_AUDIT, "ERR-API-3135", 500, "Create volume failed.", "%s", ""),

    /**
     * Same shape as the create variant; only the code and short message differ.
     */
    DOCKER_VOLUME_DELETE_FAILED(USER_AUDIT, "ERR-API-3136", 500, "Delete volume failed.", "%s", ""),

    /**
     * Same bare-template shape for the get case.
     */
    DOCKER_VOLUME_GET_FAILED(USER_AUDIT, "ERR-API-3137", 500, "Get volume failed.", "%s", ""),

    /**
     * USER_ALERT makes log() write to the user logger at warn with a "USER:ALERT:" prefix.
     */
    PAUSE_ALL_ASYNC_REPL_LINKS_FAILED(USER_ALERT, "ERR-API-3138", 500,
            "Failed to pause all replication links related to asynchronous and synchronous replication.", "%s", ""),

    /**
     * Also USER_ALERT, so it is logged with the same prefix and logger as the asynchronous pause
     * code.
     */
    PAUSE_ALL_CLOUD_REPL_LINKS_FAILED(USER_ALERT, "ERR-API-3139", 500,
            "Failed to pause all replication links related to cloud replication.", "%s", ""),

    /**
     * USER_AUDIT, unlike the two pause codes above, so it is logged with "USER:AUDIT:" rather than
     * "USER:ALERT:".
     */
    DELETE_ALL_ASYNC_REPL_LINKS_FAILED(USER_AUDIT, "ERR-API-3140", 500,
            "Failed to delete all replication links related to asynchronous and synchronous replication.", "%s", ""),

    /**
     * Cloud counterpart of the delete code above, with the same severity and shape.
     */
    DELETE_ALL_CLOUD_REPL_LINKS_FAILED(USER_AUDIT, "ERR-API-3141", 500,
            "Failed to delete all replication links related to cloud replication.", "%s", ""),

    // bulk VM relocation
    RELOCATE_VMS_FAILED(USER_AUDIT, "ERR-API-3142", 500, "Failed to relocate virtual machines.",
            "Failed to relocate VMs : '%s'.", ""),

    /**
     * Bare template after a fixed short message.
     */
    INVALID_RELOCATE_VMS_REQUEST(USER_AUDIT, "ERR-API-3143", 400, "Invalid relocate VMs request.", "%s", ""),

    /**
     * One quoted slot listing the VMs.
     */
    TEST_RELOCATE_VMS_FAILED(USER_AUDIT, "ERR-API-3144", 500, "Failed to test relocate virtual machines.",
            "Failed to test relocate VMs : '%s'.", ""),

    /**
     * Bare template; the formatted text is the short message followed directly by the detail.
     */
    INVALID_TEST_RELOCATE_VMS_REQUEST(USER_AUDIT, "ERR-API-3145", 400, "Invalid test relocate VMs request.", "%s", ""),

    // replicate Snapshot to cloud
    CLOUD_INVALID_SNAPSHOT_REPLICATE_REQUEST(USER_AUDIT, "ERR-API-3146", 400,
            "Invalid request for replicating a snapshot to cloud. ", "Reason: %s", ""),

    /**
     * The short message ends in a space, so getFormattedMessage("quota") gives "Failed to
     * replicate snapshot to cloud. Reason: quota".
     */
    CLOUD_SNAPSHOT_REPLICATION_FAILED(USER_AUDIT, "ERR-API-3147", 500, "Failed to replicate snapshot to cloud. ",
            "Reason: %s", ""),

    // snapshot disks
    GET_SNAPSHOT_DISKS_FAILED(USER_AUDIT, "ERR-API-3700", 500, "Failed to retrieve disk information",
            "Failed to retrieve disk information from snapshot: '%s'.", ""),

    // sync vm
    SYNC_VM_FAILED(USER_AUDIT, "ERR-API-3701", 500, "Failed SyncVM", "Failed to sync vm '%s'.", ""),

    /**
     * Three constants share the short message "Failed SyncVM", so the code is what distinguishes
     * them.
     */
    SYNC_VM_DELETE_DISKS_FAILED(USER_AUDIT, "ERR-API-3702", 500, "Failed SyncVM",
            "Failed to delete SyncVM File-Level Restore disks '%s'.", ""),

    /**
     * One quoted slot naming the target whose config could not be cleared.
     */
    SYNC_VM_CLEAR_DISKS_CONFIG_FAILED(USER_AUDIT, "ERR-API-3703", 500, "Failed SyncVM",
            "Failed to clear the SyncVM File-Level Restore config for '%s'.", ""),

    // update replication link request messages
    FAILED_UPDATE_REPL_LINK_REQUEST(USER_AUDIT, "ERR-API-3800", 400, "Invalid replication link request.",
            "Failed to update replication link '%s' because %s", ""),

    /**
     * One slot for the link; the reason, use by service groups, is fixed text.
     */
    FAILED_UPDATE_REPL_LINK_REQUEST_PROPERTIES_IN_USE_BY_SERVICE_GROUP(USER_AUDIT, "ERR-API-3801", 400,
            "Failed to update replication link information.",
            "Failed to update properties for replication link '%s'. Replication link is currently in use by one or more service groups.",
            ""),

    // SRA
    SRA_COMMAND_FAILED(SUPPORT_ALERT, "ERR-API-3300", 500, "Failed to complete SRA request", "%s", ""),

    // pre-validated update cross-VMstore and cloud replication configuration
    // request messages
    DELETE_REPL_CONFIG_FAILED(USER_AUDIT, "ERR-API-3201", 500, "Failed to unconfigure replication", "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    UPDATE_REPL_CONFIG_FAILED(USER_AUDIT, "ERR-API-3202", 500, "Failed to update replication", "%s", ""),

    /**
     * The only constant in this group with a non-empty annotation, which getAnnotaion returns.
     */
    UPDATE_SYSTEM_REPL_CONFIG_FAILED(USER_AUDIT, "ERR-API-3203", 500, "Failed to update system default replication",
            "%s", "Logs a user audit event that updating the system default replication has failed."),

    /**
     * Bare template after a fixed short message.
     */
    CREATE_REPL_CONFIG_FAILED(USER_AUDIT, "ERR-API-3204", 500, "Failed to configure replication", "%s", ""),

    // clone
    INVALID_CLONE_REQUEST(USER_AUDIT, "ERR-API-3205", 400, "Invalid clone request.", "%s", ""),

    /**
     * 500 with a bare template for the clone failure detail.
     */
    CLONE_REQUEST_FAILED(USER_AUDIT, "ERR-API-3206", 500, "Clone request failed.", "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    UPDATE_SNAPSHOT_INFO_FAILED(USER_AUDIT, "ERR-API-3207", 500, "Failed to update snapshot info", "%s", ""),

    /**
     * The pin and unpin codes 3208 to 3211 all use a bare template after a fixed short message.
     */
    PIN_VM_FAILED(USER_AUDIT, "ERR-API-3208", 500, "Failed to pin VM in flash.", "%s", ""),

    /**
     * Virtual disk counterpart of PIN_VM_FAILED.
     */
    PIN_VD_FAILED(USER_AUDIT, "ERR-API-3209", 500, "Failed to pin Virtual Disk in flash.", "%s", ""),

    /**
     * Unpin counterpart of PIN_VM_FAILED.
     */
    UNPIN_VM_FAILED(USER_AUDIT, "ERR-API-3210", 500, "Failed to unpin VM in flash.", "%s", ""),

    /**
     * Unpin counterpart of PIN_VD_FAILED.
     */
    UNPIN_VD_FAILED(USER_AUDIT, "ERR-API-3211", 500, "Failed to unpin Virtual Disk in flash.", "%s", ""),

    // vm relocation
    INVALID_RELOCATE_VM_REQUEST(USER_AUDIT, "ERR-API-3212", 400, "Invalid relocate request.", "%s", ""),

    // clone workflow
    CLONE_WORKFLOW_TASK_FAILED(USER_AUDIT, "ERR-API-3213", 500, "Clone workflow task failed.", "%s", ""),

    /**
     * Same template as RESOURCE_NOT_FOUND but a different code and severity: two slots, the type
     * and then the id.
     */
    CLONE_WORKFLOW_RESOURCE_NOT_FOUND_ERROR(USER_AUDIT, "ERR-API-3214", 404, "Resource not found for clone request.",
            "Failed to find requested resource of type %s with id: '%s'", ""),

    // snapshot schedule
    INVALID_UPDATE_SSSCHED_REQUEST(USER_AUDIT, "ERR-API-3501", 400, "Invalid update snapshot schedule request.",
            "Update snapshot schedule request is invalid because %s", ""),

    /**
     * One quoted slot for the VM.
     */
    UPDATE_SSSCHED_FAILED(USER_AUDIT, "ERR-API-3502", 500, "Failed to update snapshot schedule.",
            "Failed to update snapshot schedule for VM '%s'.", ""),

    /**
     * Both fields are fixed, so no arguments are consumed.
     */
    UPDATE_SYSTEM_SSSCHED_FAILED(USER_AUDIT, "ERR-API-3503", 500, "System default schedule update.",
            "Failed to update to system default snapshot schedule.", ""),

    /**
     * Two slots: the VM list, placed inside square brackets, then the reason.
     */
    ENABLE_RPO_SCHEDULES_FAILED(USER_AUDIT, "ERR-API-3504", 500, "Failed to enable RPO snapshots.",
            "Failed to enable RPO snapshots for VMs [%s] because %s.", ""),

    /**
     * Same two-slot shape as the enable code above.
     */
    DISABLE_RPO_SCHEDULES_FAILED(USER_AUDIT, "ERR-API-3505", 500, "Failed to disable RPO snapshots.",
            "Failed to disable RPO snapshots for VMs [%s] because %s.", ""),

    /**
     * Two slots: the schedule, inside square brackets, then the reason.
     */
    COMPUTE_RPO_VALUE_FAILED(USER_AUDIT, "ERR-API-3506", 500, "Failed to compute RPO value.",
            "Failed to compute RPO value for VM SnapshotSchedule [%s] because %s.", ""),

    /**
     * Two slots, VM then reason.
     */
    CREATE_SSSCHED_FAILED(USER_AUDIT, "ERR-API-3507", 500, "Failed to create snapshot schedule.",
            "Failed to create snapshot schedule for VM '%s' because %s", ""),

    /**
     * Same two-slot shape as the create code above.
     */
    DELETE_SSSCHED_FAILED(USER_AUDIT, "ERR-API-3508", 500, "Failed to delete snapshot schedule.",
            "Failed to delete snapshot schedule for VM '%s' because %s", ""),

    /**
     * Code 3301 sits apart from the 330x SRA code; lookup uses only the exact string.
     */
    JOB_CANCEL_FAILED(USER_AUDIT, "ERR-API-3301", 500, "Job not cancelled", "%s", ""),

    /**
     * Shares its short message with JOB_CANCEL_FAILED but names the job in one quoted slot.
     */
    JOB_NOT_CANCELABLE(USER_AUDIT, "ERR-API-3302", 500, "Job not cancelled", "Job '%s' is not cancelable.", ""),

    // job acknowledgment
    JOB_ACKNOWLEDGE_FAILED(USER_AUDIT, "ERR-API-3401", 500, "Job not acknowledged", "%s", ""),

    // SNMP
    SNMP_INVALID_REQUEST(USER_AUDIT, "ERR-API-3601", 400, "Invalid update SNMP request.",
            "The request contains invalid value for attribute '%s'. Reason: %s", ""),

    /**
     * 404 with one quoted slot for the entity type.
     */
    SNMP_CONFIG_ENTITY_NOT_FOUND(USER_AUDIT, "ERR-API-3602", 404, "Failed to obtain requested entity.",
            "Failed to find the requested entity of type '%s'.", ""),

    /**
     * 404 with the user name quoted.
     */
    SNMP_USER_NOT_FOUND(USER_AUDIT, "ERR-API-3603", 404, "SNMP user not found.", "SNMP user '%s' does not exist.", ""),

    /**
     * 500 with one quoted slot for the target.
     */
    CREATE_SNMP_TARGET_FAILED(USER_AUDIT, "ERR-API-3604", 500, "Failed to create SNMP trap target.",
            "Failed to create SNMP trap target '%s'.", ""),

    /**
     * Declared among the 360x codes but coded 3615, with status 403. The limit of one target is
     * fixed text, not a slot.
     */
    MAX_SNMP_TARGET_LIMIT_REACHED(USER_AUDIT, "ERR-API-3615", 403, "Failed to create SNMP trap target.",
            "Failed to create SNMP trap target '%s'. Only 1 SNMP target is allowed.", ""),

    /**
     * 500 with one quoted slot for the target.
     */
    UPDATE_SNMP_TARGET_FAILED(USER_AUDIT, "ERR-API-3605", 500, "Failed to update SNMP trap target.",
            "Failed to update SNMP trap target '%s' information.", ""),

    /**
     * 500 with one quoted slot for the target.
     */
    DELETE_SNMP_TARGET_FAILED(USER_AUDIT, "ERR-API-3606", 500, "Failed to delete SNMP trap target.",
            "Failed to delete SNMP trap target '%s'.", ""),

    /**
     * 500 with one quoted slot for the user.
     */
    CREATE_SNMP_USER_FAILED(USER_AUDIT, "ERR-API-3607", 500, "Failed to create SNMP user.",
            "Failed to create SNMP user '%s'.", ""),

    /**
     * 500 with one quoted slot for the user.
     */
    UPDATE_SNMP_USER_FAILED(USER_AUDIT, "ERR-API-3608", 500, "Failed to update SNMP user.",
            "Failed to update SNMP user '%s' information.", ""),

    /**
     * 500 with one quoted slot for the user.
     */
    DELETE_SNMP_USER_FAILED(USER_AUDIT, "ERR-API-3609", 500, "Failed to delete SNMP user.",
            "Failed to delete SNMP user '%s'.", ""),

    /**
     * The report URL codes 3610 onward share one shape: 500 and one quoted slot.
     */
    CREATE_REPORT_VMLIST_DOWNLOADABLE_URL_FAILED(USER_AUDIT, "ERR-API-3610", 500,
            "Failed to create VM list downloadable Url.", "Failed to create VM list downloadable Url '%s'.", ""),

    /**
     * Same report-URL shape for VM stats.
     */
    CREATE_REPORT_VMSTATS_DOWNLOADABLE_URL_FAILED(USER_AUDIT, "ERR-API-3611", 500,
            "Failed to create VM stats downloadable Url.", "Failed to create VM stats downloadable Url '%s'.", ""),

    /**
     * Same report-URL shape for the alert list.
     */
    CREATE_REPORT_ALERTLIST_DOWNLOADABLE_URL_FAILED(USER_AUDIT, "ERR-API-3612", 500,
            "Failed to create alerts list downloadable Url.", "Failed to create alerts list downloadable Url '%s'.",
            ""),

    /**
     * Two slots: the kind of notification, then the cause.
     */
    GET_NOTIFICATIONS_FAILED(USER_AUDIT, "ERR-API-3613", 500, "Failed to fetch notifications",
            "Unable to get '%s' notifications: %s", ""),

    /**
     * Same report-URL shape for the service group list.
     */
    CREATE_REPORT_SVGLIST_DOWNLOADABLE_URL_FAILED(USER_AUDIT, "ERR-API-3614", 500,
            "Failed to create SVG list downloadable Url.", "Failed to create SVG list downloadable Url '%s'.", ""),

    /**
     * Coded 3617 but declared before 3616. Declaration order affects only the scan order in
     * getErrorById.
     */
    CREATE_REPORT_DSSTATS_DOWNLOADABLE_URL_FAILED(USER_AUDIT, "ERR-API-3617", 500,
            "Failed to create Datastore stats downloadable Url.",
            "Failed to create Datastore stats downloadable Url '%s'.", ""),

    /**
     * One quoted slot for the policy.
     */
    APPLY_SERVICEGROUP_POLICY_FAILED(USER_AUDIT, "ERR-API-3616", 500, "Failed to apply service group policy.",
            "Failed to apply service group policy '%s'.", ""),

    /**
     * One quoted slot for the QoS setting.
     */
    APPLY_SERVICEGROUP_QOS_FAILED(USER_AUDIT, "ERR-API-3618", 500, "Failed to apply service group QoS.",
            "Failed to apply service group QoS '%s'.", ""),
    /**
     * Report-URL shape again: 500 and one quoted slot.
     */
    CREATE_REPORT_TGC_LICENSES_DOWNLOADABLE_URL_FAILED(USER_AUDIT, "ERR-API-3619", 500,
            "Failed to create TGC Licenses downloadable Url.", "Failed to create TGC Licenses downloadable Url '%s'.",
            ""),

    /**
     * The short message and the template word the subject differently, but each keeps one quoted
     * slot.
     */
    CREATE_REPORT_SVGSTATS_DOWNLOADABLE_URL_FAILED(USER_AUDIT, "ERR-API-3620", 500,
            "Failed to create Service Group performance statistics downloadable Url.",
            "Failed to create SVG performance stats downloadable Url '%s'.", ""),

    /**
     * 500 with the passthrough request quoted.
     */
    VMSTORE_PASSTHROUGH_API_REQUEST_FAILED(USER_AUDIT, "ERR-API-3621", 500,
            "Failed to complete the VMstore API passthrough request.",
            "Failed to complete the VMstore API passthrough request '%s'.", ""),

    /**
     * 501 marks the passthrough as not implemented for that client.
     */
    VMSTORE_PASSTHROUGH_API_REQUEST_NOT_SUPPORTED(USER_AUDIT, "ERR-API-3622", 501,
            "API passthrough request not supported from a VMstore client.",
            "API passthrough request not supported from a VMstore client '%s'.", ""),

    /**
     * Bare template after a fixed short message.
     */
    REFRESH_VMSTORE_FAILED(USER_AUDIT, "ERR-API-3900", 500, "Failed to refresh VMstore", "%s", ""),

    // Resource Search
    INVALID_SEARCH_PARAMS_REQUEST(USER_AUDIT, "ERR-API-4001", 400, "Invalid search request",
            "Failed to search for target '%s'.", ""),

    /**
     * 500 with the target quoted.
     */
    RESOURCE_TARGET_SEARCH_FAILED(USER_AUDIT, "ERR-API-4002", 500, "Failed search for target",
            "Failed to return a search result for resource target '%s'.", ""),

    // Resource query params and request
    INVALID_QUERY_PARAMETER_VALUE(USER_AUDIT, "ERR-API-4003", 400, "Invalid query parameter",
            "An invalid value was specified for one of the query parameters in the request URI. '%s'.", ""),

    /**
     * Two slots: the rejected value inside brackets, then the parameter name; passing ("abc",
     * "since") gives "An invalid date value[abc] was specified for parameter 'since'.".
     */
    INVALID_DATE_PARAMETER_VALUE(USER_AUDIT, "ERR-API-4004", 400, "Invalid date parameter",
            "An invalid date value[%s] was specified for parameter '%s'.", ""),

    /**
     * Two slots: the encoding, then the query string.
     */
    UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING(USER_AUDIT, "ERR-API-4005", 400, "Unsupported character encoding",
            "Unsupported character encoding value '%s' was specified for query string: '%s'.", ""),

    /**
     * Bare template; the lookup detail follows the short message directly.
     */
    VMSTORE_SEARCH_FAILED(USER_AUDIT, "ERR-API-4006", 500, "VMstore lookup error", "%s", ""),

    /**
     * Delete counterpart of VMSTORE_SEARCH_FAILED, with the same bare template.
     */
    VMSTORE_DELETE_FAILED(USER_AUDIT, "ERR-API-4007", 500, "Failed to delete VMstore", "%s", ""),

    /**
     * Add counterpart with the same bare template.
     */
    VMSTORE_ADD_FAILED(USER_AUDIT, "ERR-API-4008", 500, "Failed to save VMstore", "%s", ""),

    /**
     * Update counterpart with the same bare template.
     */
    VMSTORE_UPDATE_FAILED(USER_AUDIT, "ERR-API-4009", 500, "Failed to update VMstore", "%s", ""),

    /**
     * Report-URL shape: 500 and one quoted slot.
     */
    CREATE_REPORT_VMSTORE_LIST_DOWNLOADABLE_URL_FAILED(USER_AUDIT, "ERR-API-4010", 500,
            "Failed to create VMstore list downloadable Url.",
            "Failed to create VMstore list downloadable Url '%s'.", ""),

    // Licensing
    LICENSE_DELETE_FAILED(USER_AUDIT, "ERR-API-5001", 500, "Failed to delete license", "%s", ""),
    /**
     * Bare template after a fixed short message.
     */
    LICENSE_ADD_FAILED(USER_AUDIT, "ERR-API-5002", 500, "Failed to save license", "%s", ""),
    /**
     * Bare template after a fixed short message.
     */
    LICENSE_SEARCH_FAILED(USER_AUDIT, "ERR-API-5003", 500, "License lookup error", "%s", ""),
    /**
     * Both fields are fixed and no slot exists; answers 500.
     */
    MISSING_REPLICATION_LICENSE(USER_AUDIT, "ERR-API-5004", 500, "Replication license error",
            "No replication license installed.", ""),

    // Test Link
    ERROR_TESTING_LINK(USER_AUDIT, "ERR-API-5005", 500, "Replication path test failed",
            "Replication path test failed for path that replicates to %s.", ""),

    /**
     * Fixed text in both fields; arguments are ignored.
     */
    UPGRADE_FAILED(USER_AUDIT, "ERR-API-5006", 500, "Upgrade failed.", "Failed to start upgrade.", ""),

    /**
     * Fixed text in both fields.
     */
    TEST_SNMP_FAILED(USER_AUDIT, "ERR-API-5007", 500, "Test snmp failed.", "Test snmp failed.", ""),

    /**
     * Fixed text in both fields.
     */
    TEST_SYSLOG_FORWARDING_FAILED(USER_AUDIT, "ERR-API-5008", 500, "Test syslog forwarding failed.",
            "Test syslog forwarding failed.", ""),

    /**
     * Carries an annotation returned by getAnnotaion; the template itself has no slot.
     */
    AUTOSUPPORT_GENERATION_FAILED(USER_AUDIT, "ERR-API-5009", 500, "Autosupport generation failed.",
            "Autosupport generation failed with an internal error.",
            "Issued when an uncaught exception is thrown while generating an autosupport."),

    /**
     * Fixed text in both fields.
     */
    REBOOT_FAILED(USER_AUDIT, "ERR-API-5010", 500, "Reboot failed.", "Failed to reboot appliance.", ""),

    /**
     * Fixed text in both fields.
     */
    SHUTDOWN_FAILED(USER_AUDIT, "ERR-API-5011", 500, "Shutdown failed.", "Failed to shutdown appliance.", ""),

    /**
     * Fixed text in both fields.
     */
    FAILOVER_FAILED(USER_AUDIT, "ERR-API-5012", 500, "Failover failed.", "Failed to failover appliance controller.",
            ""),

    /**
     * Fixed text in both fields.
     */
    TEST_EMAIL_FAILED(USER_AUDIT, "ERR-API-5013", 500, "Test e-mail failed.", "Test e-mail failed.", ""),

    /**
     * Plural form of LICENSE_ADD_FAILED with its own code.
     */
    LICENSES_ADD_FAILED(USER_AUDIT, "ERR-API-5014", 500, "Failed to save license(s)", "%s", ""),

    /**
     * One slot after "Test ping failed: ".
     */
    TEST_PING_FAILED(USER_AUDIT, "ERR-API-5015", 500, "Test ping failed.", "Test ping failed: %s", ""),

    /**
     * The short message ends with "for ", so the concatenation reads as a sentence:
     * getFormattedMessage("pkg") gives "Failed to activate evaluation license for pkg".
     */
    EVAL_LICENSE_ACTIVATION_FAILED(USER_AUDIT, "ERR-API-5016", 500, "Failed to activate evaluation license for ", "%s",
            ""),

    /**
     * Bare template after a fixed short message.
     */
    EVALUATION_LICENSE_LOOKUP_FAILED(USER_AUDIT, "ERR-API-5017", 500, "Failed to fetch the list of evaluation Licenses",
            "%s", ""),

    /**
     * Invalid input is answered with 500 here; the message ends with a space before the bare
     * template's detail.
     */
    EVAL_LICENSE_ACTIVATION_INVALID_INPUT(USER_AUDIT, "ERR-API-5018", 500, "Invalid input to activate evaluation license. ", "%s", ""),

    // Appliance Upgrade
    // upgrade upload
    STAGINGAREA_UPLOAD_INVALID_REQUEST(USER_AUDIT, "ERR-API-5400", 500, "Invalid upload request.",
            "The request contains invalid value for attribute '%s'. Reason: %s", ""),

    /**
     * Every code in the staging area group answers 500, including the invalid-request and limit
     * codes.
     */
    STAGINGAREA_UPLOAD_LIMIT_REACHED(USER_AUDIT, "ERR-API-5401", 500, "Failed to upload software.",
            "Failed to upload software '%s'. Only 1 software is allowed.", ""),

    /**
     * One quoted slot for the error.
     */
    STAGINGAREA_UPLOAD_FAILED(USER_AUDIT, "ERR-API-5402", 500, "Failed to upload software.",
            "Failed to upload software due to error '%s'", ""),

    /**
     * One quoted slot for the software id.
     */
    STAGINGAREA_SOFTWARE_NOT_FOUND(USER_AUDIT, "ERR-API-5403", 500, "Failed to find software.",
            "Failed to find software '%s'. Make sure you pass a valid software id.", ""),

    /**
     * One quoted slot for the error.
     */
    VMSTORE_SOFTWARE_UPGRADE_FAILED(USER_AUDIT, "ERR-API-5404", 500, "Failed to upgrade VMstore.",
            "Failed to upgrade VMstore due to error '%s'", ""),

    /**
     * Two slots: the package in quotes, then the reason.
     */
    DELETE_STAGINGAREA_SOFTWARE_FAILED(USER_AUDIT, "ERR-API-5405", 500, "Failed to delete software package.",
            "Failed to delete software package '%s'. Reason: %s", ""),

    /**
     * One quoted slot for the attribute; answers 500.
     */
    UPGRADE_CANCEL_INVALID_REQUEST(USER_AUDIT, "ERR-API-5406", 500, "Invalid to upgrade cancel request.",
            "he request contains invalid value for attribute '%s'", ""),

    /**
     * One quoted slot for the error.
     */
    UPGRADE_CANCEL_FAILED(USER_AUDIT, "ERR-API-5407", 500, "Failed to cancel upgrade VMstore.",
            "Failed to cancel upgrade VMstore due to error '%s'", ""),

    /**
     * DEBUG severity and a non-empty annotation. The template's two slots, the field name and the
     * remaining query, are split across a string concatenation but form one format string.
     */
    OBJECT_QUERY_FIELD_ERROR(DEBUG, "ERR-API-6000", 400, "Object query failed.",
            "Unable to locate a Acme object based on the field name '%s' and containing a remaining "
                    + "query of '%s'",
            "This error catches an incorrect object query field request."),

    /**
     * The only constant here that passes a trailing nested severity, USER_AUDIT, so its
     * getNestedSeverities list holds one entry. SUPPORT_ALERT makes log() write "ALERT:" plus the
     * code to the support logger at info.
     */
    USER_ACCOUNT_INTERNAL_SERVER_ERROR(SUPPORT_ALERT, "ERR-API-6001", 500, "Internal error", "Internal error '%s'", "",
            USER_AUDIT),

    /**
     * 403 with one quoted slot for the user account.
     */
    USER_ACCOUNT_INVALID_USER(USER_AUDIT, "ERR-API-6002", 403, "Invalid user account", "Invalid user account '%s'", ""),

    /**
     * The %s here sits in the short message, which is not formatted, while the template has none.
     * getFormattedMessage("too short") therefore gives "Invalid password. Reason: %sInvalid
     * password", and a caller wanting the reason filled must format getMessage() itself.
     */
    USER_ACCOUNT_INVALID_PASSWORD(USER_AUDIT, "ERR-API-6003", 412, "Invalid password. Reason: %s", "Invalid password",
            ""),

    /**
     * 412 with one slot after "Illegal argument: ".
     */
    USER_ACCOUNT_ILLEGAL_ARGUMENT(USER_AUDIT, "ERR-API-6004", 412, "Illegal argument", "Illegal argument: %s", ""),

    /**
     * Fixed text in both fields.
     */
    RBAC_EXT_CONFIG_SET(USER_AUDIT, "ERR-API-6005", 500, "Configure directory service operation failed",
            "Configure directory service operation failed", ""),

    /**
     * Fixed text in both fields.
     */
    RBAC_EXT_CONFIG_GET(USER_AUDIT, "ERR-API-6006", 500, "Get directory service operation failed",
            "Get directory service operation failed", ""),

    /**
     * Fixed text in both fields.
     */
    RBAC_EXT_CONFIG_TEST(USER_AUDIT, "ERR-API-6007", 500, "External directory service test failed",
            "External directory service test failed", ""),

    /**
     * Fixed text in both fields.
     */
    CERT_CONFIG_ADD_CERTIFICATE(USER_AUDIT, "ERR-API-6008", 500, "Upload certificate failed",
            "Upload certificate failed", ""),

    /**
     * The long instruction to clear the cache is the short message; the template adds only "GUI
     * version mismatch.".
     */
    GUI_VERSION_MISMATCH(USER_AUDIT, "ERR-API-6009", 500,
            "There is a version mismatch between the Acme user interface and the server. You must clear the "
                    + "browser cache and restart the browser.",
            "GUI version mismatch.", ""),

    /**
     * 403; the message ends with " : " so a bare-template detail follows the colon.
     */
    API_CUSTOM_ENFORCEMENT_FAILED(USER_AUDIT, "ERR-API-6010", 403, "API enforcement failed : ", "%s", ""),

    /**
     * Its %s is in the short message and the template is empty, so getFormattedMessage returns the
     * short message unchanged with all arguments dropped.
     */
    REPL_LICENSE_ENFORCEMENT_FAILED(USER_AUDIT, "ERR-API-6011", 403,
            "Replication license is missing. "
                    + "Please add replication license to this VMstore. Please contact Acme Sales on how to acquire one. ErrorCode = '%s'",
            "", ""),

    /**
     * Fixed text in both fields.
     */
    SMB_EXT_CONFIG_TEST(USER_AUDIT, "ERR-API-6012", 500, "SMB configuration test failed",
            "SMB configuration test failed", ""),

    /**
     * 403 with an empty template.
     */
    SYNC_LICENSE_ENFORCEMENT_FAILED(USER_AUDIT, "ERR-API-6013", 403, "Synchronization license enforcement failed", "", ""),

    /**
     * Fixed text in both fields.
     */
    CERT_CONFIG_GENERATE_HOST_CERTIFICATE(USER_AUDIT, "ERR-API-6014", 500, "Generate host certificate failed",
            "Generate host certificate failed", ""),

    /**
     * Same shape as the replication license code: the slot is in the unformatted short message and
     * the template is empty.
     */
    CLOUD_REPL_LICENSE_ENFORCEMENT_FAILED(USER_AUDIT, "ERR-API-6015", 403,
            "Cloud Replication license missing. "
                    + "Please add cloud replication license to this VMstore. Please contact Acme Sales on how to acquire one. ErrorCode = '%s'",
            "", ""),

    /**
     * The %s for the target sits in the short message, and the template is empty.
     */
    SYNCREPL_LICENSE_ENFORCEMENT_FAILED(USER_AUDIT, "ERR-API-6016", 403,
            "Synchronous Replication license is missing on '%s'. "
                    + "Please add synchronous replication license to this VMstore. Please contact Acme Sales on how to acquire one.",
            "", ""),

    // Service Group error codes
    CREATE_SERVICE_GROUP_FAILED(USER_AUDIT, "ERR-API-7001", 500, "Failed to create service group", "%s", ""),

    /**
     * Plain update failure: 500, unlike the 400 and 503 update variants below.
     */
    UPDATE_SERVICE_GROUP_FAILED(USER_AUDIT, "ERR-API-7002", 500, "Failed to update service group", "%s", ""),

    /**
     * Plain delete failure: 500.
     */
    DELETE_SERVICE_GROUP_FAILED(USER_AUDIT, "ERR-API-7003", 500, "Failed to delete service group", "%s", ""),

    /**
     * Plain operation failure: 500.
     */
    INVOKE_SERVICE_GROUP_OPERATION_FAILED(USER_AUDIT, "ERR-API-7004", 500, "Failed to perform service group operation.",
            "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    DISK_ENCRYPTION_ENABLE_FAILED(USER_AUDIT, "ERR-API-7005", 500, "Failed to enable disk encryption", "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    DISK_ENCRYPTION_KEY_ROTATE_FAILED(USER_AUDIT, "ERR-API-7006", 500, "Failed to rotate disk encryption key", "%s",
            ""),

    /**
     * Coded 8001 but declared among the 700x codes, with DEBUG severity. Two slots: the resource
     * type, then the quoted id.
     */
    RESOURCE_NOT_FOUND(DEBUG, "ERR-API-8001", 404, "Resource not found",
            "Failed to find requested resource of type %s with id: '%s'", ""),

    /**
     * DEBUG severity, so its log entry is written at debug on the support logger.
     */
    GET_CUSTOMIZATION_SCRIPTS_FAILED(DEBUG, "ERR-API-7007", 500, "Failed to get customization scripts", "%s", ""),

    // Start of VMstore pool
    CREATE_VMSTORE_POOL_FAILED(USER_AUDIT, "ERR-API-7008", 500, "Failed to create VMstore pool", "%s", ""),

    /**
     * VMstore pool codes share one shape: 500 and a bare template.
     */
    UPDATE_VMSTORE_POOL_FAILED(USER_AUDIT, "ERR-API-7009", 500, "Failed to update VMstore pool", "%s", ""),

    /**
     * Same bare-template shape as the other pool codes.
     */
    DELETE_SVMSTORE_POOL_FAILED(USER_AUDIT, "ERR-API-7010", 500, "Failed to delete VMstore pool", "%s", ""),

    /**
     * Same bare-template shape as the other pool codes.
     */
    UPDATE_VMSTORE_POOL_MEMBERS_FAILED(USER_AUDIT, "ERR-API-7011", 500, "Failed to update VMstore pool members.", "%s",
            ""),

    /**
     * Report URL for pools, but with a bare template instead of a quoted slot.
     */
    CREATE_REPORT_POOL_DOWNLOADABLE_URL_FAILED(USER_AUDIT, "ERR-API-7012", 500,
            "Failed to create VMstore pool list downloadable Url.", "%s", ""),

    /**
     * Same bare-template shape as the other pool codes.
     */
    GET_VMSTORE_POOL_FAILED(USER_AUDIT, "ERR-API-7013", 500, "Failed to get VMstore pool", "%s", ""),

    /**
     * The short message ends with a colon, so the bare-template detail follows it directly with no
     * space.
     */
    CREATE_SERVICE_GROUP_VALIDATION_FAILED(USER_AUDIT, "ERR-API-7014", 400,
            "Failed to create service group because request is not valid:", "%s", ""),

    /**
     * The service group codes follow a pattern: 400 for validation failures, 503 for the
     * PELVEMEX_EXCEPTION variants, and 500 for the plain failures above.
     */
    CREATE_SERVICE_GROUP_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-7015", 503, "Failed to create service group:", "%s", ""),

    /**
     * 400 validation variant for update.
     */
    UPDATE_SERVICE_GROUP_VALIDATION_FAILED(USER_AUDIT, "ERR-API-7016", 400,
            "Failed to update service group because request is not valid:", "%s", ""),

    /**
     * 503 variant for update.
     */
    UPDATE_SERVICE_GROUP_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-7017", 503, "Failed to update service group", "%s", ""),

    /**
     * 400 validation variant for delete.
     */
    DELETE_SERVICE_GROUP_VALIDATION_FAILED(USER_AUDIT, "ERR-API-7018", 400,
            "Failed to delete service group because request is not valid:", "%s", ""),
    /**
     * 503 variant for delete.
     */
    DELETE_SERVICE_GROUP_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-7019", 503, "Failed to delete service group", "%s", ""),

    /**
     * 400 validation variant for operations.
     */
    INVOKE_SERVICE_GROUP_OPERATION_VALIDATION_FAILED(USER_AUDIT, "ERR-API-7020", 400,
            "Failed to perform service group operation because the request is not valid.", "%s", ""),

    /**
     * 503 variant for operations.
     */
    INVOKE_SERVICE_GROUP_OPERATION_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-7021", 503,
            "Failed to perform service group operation.", "%s", ""),

    /**
     * Three slots: the action, the resource kind and its UUID. Passing ("update", "VM", "abc")
     * gives "Failed to update service group because VM UUID (abc) is not valid.".
     */
    SERVICE_GROUP_RESOURCE_NOT_FOUND_EXCEPTION(USER_AUDIT, "ERR-API-7022", 404, "Service group resource not found!",
            "Failed to %s service group because %s UUID (%s) is not valid.", ""),

    // Recommendation
    RECOMMENDATION_CREATE_FAILED(USER_AUDIT, "ERR-API-7101", 500, "Failed to create Recommendation", "%s", ""),

    /**
     * The recommendation codes 7101 to 7117 all use a bare template; status 400 marks the
     * *_INVALID_REQUEST ones and 500 the failures.
     */
    RECOMMENDATION_GET_FAILED(USER_AUDIT, "ERR-API-7102", 500, "Failed to get Recommendation", "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    RECOMMENDATION_GET_FOR_POOL_FAILED(USER_AUDIT, "ERR-API-7103", 500, "Failed to get Recommendation for VMstore Pool",
            "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    RECOMMENDATION_CUSTOM_FAILED(USER_AUDIT, "ERR-API-7104", 500, "Failed to update custom action for Recommendation",
            "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    RECOMMENDATION_UPDATE_FAILED(USER_AUDIT, "ERR-API-7105", 500, "Failed to update properties of Recommendation", "%s",
            ""),

    /**
     * 400 invalid-request variant.
     */
    RECOMMENDATION_UPDATE_INVALID_REQUEST(USER_AUDIT, "ERR-API-7106", 400,
            "Invalid update Recommendation settings request.", "%s", ""),

    /**
     * 400 invalid-request variant for accept.
     */
    RECOMMENDATION_ACCEPT_INVALID_REQUEST(USER_AUDIT, "ERR-API-7107", 400, "Invalid accept Recommendation request.",
            "%s", ""),

    /**
     * 500 failure variant for accept.
     */
    RECOMMENDATION_ACCEPT_FAILED(USER_AUDIT, "ERR-API-7108", 500, "Failed to accept Recommendation.", "%s", ""),

    /**
     * 400 invalid-request variant for cancel.
     */
    RECOMMENDATION_CANCEL_INVALID_REQUEST(USER_AUDIT, "ERR-API-7109", 400, "Invalid cancel Recommendation request.",
            "%s", ""),

    /**
     * 500 failure variant for cancel.
     */
    RECOMMENDATION_CANCEL_FAILED(USER_AUDIT, "ERR-API-7110", 500, "Failed to cancel Recommendation.", "%s", ""),

    /**
     * 400 invalid-request variant for acknowledge.
     */
    RECOMMENDATION_ACK_INVALID_REQUEST(USER_AUDIT, "ERR-API-7111", 400, "Invalid acknowledge Recommendation request.",
            "%s", ""),

    /**
     * 500 failure variant for acknowledge.
     */
    RECOMMENDATION_ACK_FAILED(USER_AUDIT, "ERR-API-7112", 500, "Failed to acknowledge Recommendation.", "%s", ""),

    /**
     * 400 invalid-request variant for reset.
     */
    RECOMMENDATION_RESET_INVALID_REQUEST(USER_AUDIT, "ERR-API-7113", 400, "Invalid reset Recommendation request.",
            "%s", ""),

    /**
     * 500 failure variant for reset.
     */
    RECOMMENDATION_RESET_FAILED(USER_AUDIT, "ERR-API-7114", 500, "Failed to reset Recommendation.", "%s", ""),

    /**
     * 400 invalid-request variant for progress.
     */
    RECOMMENDATION_GET_PROGRESS_INVALID_REQUEST(USER_AUDIT, "ERR-API-7115", 400,
            "Invalid get progress of Recommendation request.", "%s", ""),

    /**
     * 500 failure variant for progress.
     */
    RECOMMENDATION_GET_PROGRESS_FAILED(USER_AUDIT, "ERR-API-7116", 500, "Failed to get progress of a Recommendation.",
            "%s", ""),

    /**
     * 400 invalid-request variant for custom actions.
     */
    RECOMMENDATION_CUSTOM_INVALID_REQUEST(USER_AUDIT, "ERR-API-7117", 400, "Invalid custom Recommendation request.",
            "%s", ""),

    /**
     * Engine codes use 713x numbering with a bare template.
     */
    ENGINE_RESTART_FAILED(USER_AUDIT, "ERR-API-7130", 500, "Failed to restart Recommendation engine.", "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    ENGINE_SWITCH_OVER_FAILED(USER_AUDIT, "ERR-API-7131", 500, "Failed to switch over Recomemndation engine.", "%s",
            ""),

    /**
     * Bare template after a fixed short message.
     */
    ENGINE_GET_STATE_FAILED(USER_AUDIT, "ERR-API-7132", 500, "Failed to get Recomemndation engine state.", "%s", ""),

    // Predict hypothetical state
    PREDICTION_SPACE_FAILED(USER_AUDIT, "ERR-API-7150", 400, "Invalid custom Recommendation request.", "%s", ""),
    /**
     * The prediction codes answer 400 even though named as failures.
     */
    PREDICTION_IOLOAD_FAILED(USER_AUDIT, "ERR-API-7151", 400, "Invalid custom IOLoad Recommendation request.", "%s", ""),

    /**
     * 400 with a bare template.
     */
    GET_HYPOTHETICAL_POST_RELOCATION_STATS_FAILED(USER_AUDIT, "ERR-API-7152", 400, "Invalid getting hypothetical post relocation stats request.",
            "%s", ""),

    /**
     * 400 with a bare template.
     */
    PREDICTION_FLASH_MISS_RATE_FAILED(USER_AUDIT, "ERR-API-7153", 400, "Invalid custom flash miss rate Recommendation request.", "%s", ""),

    /**
     * 500 with a bare template.
     */
    DISK_ENCRYPTION_TEST_FAILED(USER_AUDIT, "ERR-API-7154", 500, "Failed to test disk encryption", "%s", ""),
    // End of Recommendation

    // Start v310 resources
    // API errors
    API_MINOR_VERSION_UNSUPPORTED(USER_AUDIT, "ERR-API-8002", 400, "Invalid API version",
            "Invalid API version string specified '%s'. Supported versions are: '%s'", ""),

    // Service group
    INVALID_SERVICE_GROUP_REQUEST(USER_AUDIT, "ERR-API-9001", 400, "Invalid service group request",
            "Invalid service group request", ""),

    /**
     * One slot after "Reason: ".
     */
    UPDATE_POLICY_CONFIG_FAILED(USER_AUDIT, "ERR-API-9002", 500, "Failed to update policy configuration",
            "Failed to update policy configuration. Reason: %s", ""),

    /**
     * Fixed text in both fields.
     */
    UPDATE_RULES_FAILED(USER_AUDIT, "ERR-API-9003", 500, "Failed to update rules", "Failed to update rules", ""),

    /**
     * Fixed text in both fields.
     */
    UPDATE_GROUPS_PRIORITIES_HIGHER_FAILED(USER_AUDIT, "ERR-API-9004", 500, "Failed to update groups priorities higher",
            "Failed to update groups priorities higher", ""),

    /**
     * Fixed text in both fields.
     */
    UPDATE_STATIC_MEMBERS_FAILED(USER_AUDIT, "ERR-API-9005", 500, "Failed to update static members", "Failed to update static members", ""),

    /**
     * The hypervisor config codes 9006 to 9010 all carry fixed text and take no arguments.
     */
    UPDATE_HYPERVISOR_CONFIG_FAILED(USER_AUDIT, "ERR-API-9006", 500, "Failed to update hypervisor config",
            "Failed to update hypervisor config", ""),

    /**
     * Fixed text in both fields.
     */
    DELETE_HYPERVISOR_CONFIG_FAILED(USER_AUDIT, "ERR-API-9007", 500, "Failed to delete hypervisor config",
            "Failed to delete hypervisor config", ""),

    /**
     * Fixed text in both fields.
     */
    GET_HYPERVISOR_CONFIG_FAILED(USER_AUDIT, "ERR-API-9008", 500, "Failed to get hypervisor config",
            "Failed to get hypervisor config", ""),

    /**
     * Fixed text in both fields.
     */
    ADD_HYPERVISOR_CONFIG_FAILED(USER_AUDIT, "ERR-API-9009", 500, "Failed to add hypervisor config",
            "Failed to add hypervisor config", ""),

    /**
     * Fixed text in both fields.
     */
    PING_HYPERVISOR_CONFIG_FAILED(USER_AUDIT, "ERR-API-9010", 500, "Failed to ping hypervisor manager",
            "Failed to ping hypervisor manager", ""),

    // snapshot offset type
    INVALID_SNAPSHOT_OFFSET_TYPE(USER_AUDIT, "ERR-API-9011", 400, "Invalid snapshot offset type",
            "Invalid offset type specified '%s'. Supported types are: '%s'", ""),

    // snapshot pagination query
    INVALID_SNAPSHOT_PAGINATION_QUERY_TYPE(USER_AUDIT, "ERR-API-9012", 400, "Invalid snapshot pagination query type",
            "Invalid pagination query type specified '%s'. Supported types are: '%s'", ""),

    /**
     * 503 with identical fixed text in both fields, so getFormattedMessage repeats the sentence
     * twice.
     */
    SNAPSHOT_INVENTORY_NOT_READY(USER_AUDIT, "ERR-API-9013", 503,
            "Snapshot inventory is busy at preparing the data, Please try again later.",
            "Snapshot inventory is busy at preparing the data, Please try again later.", ""),

    /**
     * Bare template after a fixed short message.
     */
    GET_SNAPSHOTS_FAILED(USER_AUDIT, "ERR-API-9014", 500, "Get snapshots failed", "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    MAKE_VM_THIN_FAILED(USER_AUDIT, "ERR-API-9015", 500, "Failed to make VMs thin-provisioned.", "%s", ""),

    /**
     * 400 with a bare template.
     */
    UNSUPPORTED_OPERATION(USER_AUDIT, "ERR-API-9016", 400, "This operation is not supported.", "%s", ""),

    /**
     * One slot for the service group.
     */
    GET_SVG_OPERATION_STATUS_FAILED(USER_AUDIT, "ERR-API-9017", 500, "Failed to retrieve service group operation status.", "Failed to retrieve service group %s operation status.", ""),

    /**
     * One slot appended after "user agreement ".
     */
    GET_USER_AGREEMENT_FAILED(USER_AUDIT, "ERR-API-9018", 500, "Failed to retrieve user agreement.", "Failed to retrieve user agreement %s", ""),

    /**
     * One slot appended after "user agreement ".
     */
    UPDATE_USER_AGREEMENT_FAILED(USER_AUDIT, "ERR-API-9019", 500, "Failed to update user agreement.", "Failed to update user agreement %s", ""),

    /**
     * Fixed text in both fields.
     */
    PING_HYPERVISOR_CONFIG_VIA_AD_FAILED(USER_AUDIT, "ERR-API-9020", 500, "Failed to retrieve Hyper-V hypervisor managers from Active Directory",
            "Failed to retrieve Hyper-V hypervisor managers from Active Directory", ""),

    /**
     * Bare template after a fixed short message.
     */
    SYNCVM_FILE_LEVEL_RESTORE_FAILED(USER_AUDIT, "ERR-API-9021", 500, "Failed to perform File-Level Restore on virtual machine.", "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    SYNCVM_DELETE_FLR_DISKS_FAILED(USER_AUDIT, "ERR-API-9022", 500,"Failed to detach virtual disk attached via File-Level Restore from virtual machine(s).", "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    SYNCVM_CLEAR_FLR_DISKS_VM_CONFIG_FAILED(USER_AUDIT, "ERR-API-9023", 500,"Failed to clear SyncVM File-Level Restore disk configuration for machine(s).", "%s", ""),

    /**
     * Fixed text in both fields.
     */
    GET_NAME_BY_ID_FAILED(USER_AUDIT, "ERR-API-9024", 500,"Failed to get the name for the ID from Active Directory", "Failed to get the name for the ID from Active Directory", ""),

    /**
     * Fixed text in both fields.
     */
    GET_ID_BY_NAME_FAILED(USER_AUDIT, "ERR-API-9025", 500,"Failed to get the ID for the name from Active Directory", "Failed to get the ID for the name from Active Directory", ""),

    /**
     * Bare template after a fixed short message.
     */
    GET_VMS_FAILED(USER_AUDIT, "ERR-API-9026", 500, "Get VM list failed", "%s", ""),

    /**
     * One slot after "Reason: ".
     */
    UPDATE_QOS_CONFIG_FAILED(USER_AUDIT, "ERR-API-9027", 500, "Failed to update QoS configuration",
            "Failed to update QoS configuration. Reason: %s", ""),

    /**
     * One slot for the service group.
     */
    GET_SVG_QOS_OPERATION_STATUS_FAILED(USER_AUDIT, "ERR-API-9028", 500, "Failed to retrieve service group QoS operation status.", "Failed to retrieve service group %s QoS operation status.", ""),

    /**
     * Both fields hold a %s, but only the template's is filled: getFormattedMessage("ui") gives
     * "Failed to restart the %s service for the ApplianceFailed to restart the ui service for the
     * Appliance.".
     */
    RESTART_SERVICE_FAILED(USER_AUDIT, "ERR-API-9029", 500, "Failed to restart the %s service for the Appliance",
            "Failed to restart the %s service for the Appliance.", ""),

    /**
     * Fixed text in both fields.
     */
    PING_TPS_SERVER_FAILED(USER_AUDIT, "ERR-API-9030", 500, "Failed to ping the TPS Server for the Appliance",
            "Failed to ping the Terminal Processing System, TPS, server for the appliance.", ""),

    /**
     * Bare template after a fixed short message.
     */
    GET_VM_HISTOGRAMS_FAILED(USER_AUDIT, "ERR-API-9031", 500, "Get vm histograms failed", "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    GET_DATASTORE_HISTOGRAM_FAILED(USER_AUDIT, "ERR-API-9032", 500, "Get datastore histogram failed", "%s", ""),

    /**
     * The quota policy codes use 500 for plain failures (9033 to 9036), 503 for the
     * *_PELVEMEX_EXCEPTION ones (9037 to 9040) and 400 for the invalid request (9041). Each has
     * one slot after "Reason: " or "because ".
     */
    CREATE_QUOTA_POLICY_FAILED(USER_AUDIT, "ERR-API-9033", 500, "Failed to create quota policy",
            "Failed to create quota policy. Reason: %s", ""),

    /**
     * Plain failure: 500.
     */
    UPDATE_QUOTA_POLICY_FAILED(USER_AUDIT, "ERR-API-9034", 500, "Failed to update quota policy",
            "Failed to update quota policy. Reason: %s", ""),

    /**
     * Plain failure: 500.
     */
    GET_QUOTA_POLICY_FAILED(USER_AUDIT, "ERR-API-9035", 500, "Failed to get quota policy",
            "Failed to get quota policy. Reason: %s", ""),

    /**
     * Plain failure: 500.
     */
    DELETE_QUOTA_POLICY_FAILED(USER_AUDIT, "ERR-API-9036", 500, "Failed to delete quota policy",
            "Failed to delete quota policy. Reason: %s", ""),

    /**
     * 503 variant.
     */
    CREATE_QUOTA_POLICY_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-9037", 503, "Failed to create quota policy",
            "Failed to create quota policy. Reason: %s", ""),

    /**
     * 503 variant.
     */
    UPDATE_QUOTA_POLICY_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-9038", 503, "Failed to update quota policy",
            "Failed to update quota policy. Reason: %s", ""),

    /**
     * 503 variant.
     */
    GET_QUOTA_POLICY_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-9039", 503, "Failed to get quota policy",
            "Failed to get quota policy. Reason: %s", ""),

    /**
     * 503 variant.
     */
    DELETE_QUOTA_POLICY_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-9040", 503, "Failed to delete quota policy",
            "Failed to delete quota policy. Reason: %s", ""),

    /**
     * 400 with a reason clause after "because ".
     */
    INVALID_CREATE_QUOTA_POLICY_REQUEST(USER_AUDIT, "ERR-API-9041", 400, "Invalid create quota policy request.",
            "Create quota policy request is invalid because %s", ""),

    // shelf activation
    SHELF_ACTIVATION_SYSTEM_NOT_REDUNDANT(USER_AUDIT, "ERR-API-9101", 500, "System not redundant for shelf activation.",
            "Failed to activate shelf '%s'. HA cluster is not capable of failover at this time.", ""),

    /**
     * Two slots: the shelf in quotes, then the cause followed by a period.
     */
    SHELF_ACTIVATION_FAILED(USER_AUDIT, "ERR-API-9102", 500, "Failed to activate shelf.",
            "Failed to activate shelf '%s'. %s.", ""),

    /**
     * 400 with one quoted slot for the shelf.
     */
    SHELF_CONTAINS_ACTIVE_DRIVES(USER_AUDIT, "ERR-API-9103", 400, "Shelf contains active drives.",
            "Failed to activate shelf '%s'. Found one or more active drives in the specified shelf.", ""),

    /**
     * 400 with one quoted slot for the shelf.
     */
    SHELF_NOT_FOUND(USER_AUDIT, "ERR-API-9104", 400, "Shelf not found by logical ID.",
            "Failed to activate shelf '%s'. Failed to locate the shelf.", ""),

    /**
     * Two slots: the shelf in quotes, then the error text.
     */
    SHELF_ERROR_FOUND(USER_AUDIT,
            "ERR-API-9105", 400, "Inactive shelf contain an error.",
            "Failed to activate shelf '%s'. The shelf contains an error that requires attention before proceeding. Error: %s",
            ""),

    /**
     * One reason slot after "because ".
     */
    INVALID_SHELF_ACTIVATION_DATA(USER_AUDIT, "ERR-API-9106", 400, "Failed to activate shelf.",
            "Failed to activate shelf because %s", ""),

    // end shelf activation

    // canvas diagnostics
    GET_PHASE_TIMING_STATS_FAILED(USER_AUDIT, "ERR-API-9131", 500, "Get phase timing stats failed", "%s", ""),

    /**
     * 400 with a bare template.
     */
    INVALID_FILTER_NO_PHASETIMER_NAME(USER_AUDIT, "ERR-API-9132", 400, "Invalid filter with no PhaseTimer name specified",
            "%s", ""),

    /**
     * 500 with a bare template.
     */
    GET_NO_OF_REPLICATION_CONFIGURATIONS_FAILED(USER_AUDIT, "ERR-API-9133", 500,
            "Get no of replication configurations failed", "%s", ""),
    // end canvas diagnostics

    SYSTEM_UPGRADING(DEBUG, "ERR-API-9140", 503, "Upgrade is in progress", "", ""),

    /**
     * SUPPORT_NOTICE, so log() writes to the support logger at info with no prefix.
     */
    ADMIN_RESOURCE_OPERATION_FAILED(SUPPORT_NOTICE, "ERR-API-9200", 500, "Failed to finish the admin operation.", "%s", ""),

    /**
     * One slot after "Failed to expand capacity. ".
     */
    CAPACITY_EXPANSION_FAILED(USER_AUDIT, "ERR-API-9300", 500, "Failed to expand capacity.", "Failed to expand capacity. %s", ""),

    // TC analytics
    FAILED_GET_TREND_DATA(USER_AUDIT, "ERR-API-9418", 503, "Failed to get trend data.",
            "Cannot get trend data (%s) for %s", ""),

    /**
     * 503; two slots: the data kind inside parentheses, then the subject.
     */
    FAILED_GET_REAL_TIME_TREND_DATA(USER_AUDIT, "ERR-API-9419", 503, "Failed to get real time trend data.",
            "Cannot get real time trend data (%s) for %s", ""),
    // end TC analytics

    // synchronous replication
    CAN_NOT_UPDATE_SYNCHRONOUS_REPLICATION_DATASTORE_PATH(USER_AUDIT, "ERR-API-9450", 400,
            "Cannot update datastore path, please delete and re-create this service group.", "%s", ""),

    /**
     * The synchronous replication codes 9450 to 9455 all answer 400 and carry a bare template
     * after a fixed instruction.
     */
    CAN_NOT_PAUSE_SYNC_REPL_USING_UPDATE_API(USER_AUDIT, "ERR-API-9451", 400,
            "Cannot pause synchronous replication using service group update API. Please use pause synchronous replication API", "%s", ""),

    /**
     * 400 instruction code with a bare template.
     */
    CAN_NOT_RESUME_SYNC_REPL_USING_UPDATE_API(USER_AUDIT, "ERR-API-9452", 400,
            "Cannot resume synchronous replication using service group update API. Please use resume synchronous replication API", "%s", ""),

    /**
     * 400 instruction code with a bare template.
     */
    CAN_NOT_CREATE_SYNC_REPL_CONFIG_BY_UPDATE_API(USER_AUDIT, "ERR-API-9453", 400,
            "Cannot create synchronous replication configuration with update API.", "%s", ""),

    /**
     * 400 instruction code with a bare template.
     */
    CAN_NOT_PAUSE_SYNC_REPL_USING_SYNC_REPL_UPDATE_API(USER_AUDIT, "ERR-API-9454", 400,
            "Cannot pause synchronous replication using synchronous replication config update API. Please use pause synchronous replication API", "%s", ""),

    /**
     * 400 instruction code with a bare template.
     */
    CAN_NOT_RESUME_SYNC_REPL_USING_SYNC_REPL_UPDATE_API(USER_AUDIT, "ERR-API-9455", 400,
            "Cannot resume synchronous replication using synchronous replication config update API. Please use resume synchronous replication API", "%s", ""),

    /**
     * 404; the slot follows "service group " with no quotes.
     */
    SYNC_REPL_CONFIG_NOT_FOUND(USER_AUDIT, "ERR-API-9456", 404, "Cannot find the synchronous replication configuration on this service group.",
            "Cannot find the synchronous replication configuration on this service group %s", ""),

    /**
     * 500; the configuration goes inside parentheses.
     */
    CAN_NOT_PAUSE_SYNC_REPL_CONFIG(USER_AUDIT, "ERR-API-9457", 500, "Failed to pause the synchronous replication configuration. Please retry or contact Acme support.",
            "Cannot pause the synchronous replication configuration (%s). Please retry or contact Acme support.", ""),

    /**
     * 500; the configuration goes inside parentheses.
     */
    CAN_NOT_RESUME_SYNC_REPL_CONFIG(USER_AUDIT, "ERR-API-9458", 500, "Failed to resume the synchronous replication configuration. Please retry or contact Acme support.",
            "Cannot resume the synchronous replication configuration (%s). Please retry or contact Acme support.", ""),

    /**
     * 500; one slot after "primary ".
     */
    FAILED_MAKE_PRIMARY_SYNC_REPL_CONFIG(USER_AUDIT, "ERR-API-9459", 500, "Failed to make synchronous replication primary. Please retry. If problem persists, contact Acme support.",
            "Failed to make synchronous replication primary %s. Please retry. If problem persists, contact Acme support.", ""),

    /**
     * 400 with a reason clause after "because ".
     */
    FAILED_MAKE_PRIMARY_INVALID_CONFIG(USER_AUDIT, "ERR-API-9460", 400, "Invalid request to make synchronous replication primary.",
            "Request is invalid because %s", ""),

    /**
     * 500; the configuration goes inside parentheses.
     */
    CAN_NOT_TEST_SYNC_REPL_CONFIG(USER_AUDIT, "ERR-API-9461", 500,
            "Failed to test the synchronous replication configuration. Please retry or contact Acme support.",
            "Cannot test the synchronous replication configuration (%s). Please retry or contact Acme support.", ""),
    /**
     * 403 with an empty template.
     */
    SYNCREPL_UNSUPPORTED_MODEL(USER_AUDIT, "ERR-API-9462", 403, "Synchronous Replication operation is not supported on this model.",
            "", ""),

    /**
     * 503 counterpart of FAILED_MAKE_PRIMARY_SYNC_REPL_CONFIG, with the same texts.
     */
    FAILED_MAKE_PRIMARY_SYNC_REPL_CONFIG_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-9463", 503,
            "Failed to make synchronous replication primary. Please retry. If problem persists, contact Acme support.",
            "Failed to make synchronous replication primary %s. Please retry. If problem persists, contact Acme support.", ""),

    /**
     * 400 validation counterpart of CAN_NOT_PAUSE_SYNC_REPL_CONFIG; only code and status differ.
     */
    CAN_NOT_PAUSE_SYNC_REPL_CONFIG_VALIDATION_FAILED(USER_AUDIT, "ERR-API-9464", 400,
            "Failed to pause the synchronous replication configuration. Please retry or contact Acme support.",
            "Cannot pause the synchronous replication configuration (%s). Please retry or contact Acme support.", ""),

    /**
     * 503 counterpart for pause.
     */
    CAN_NOT_PAUSE_SYNC_REPL_CONFIG_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-9465", 503,
            "Failed to pause the synchronous replication configuration. Please retry or contact Acme support.",
            "Cannot pause the synchronous replication configuration (%s). Please retry or contact Acme support.", ""),

    /**
     * 400 validation counterpart for resume.
     */
    CAN_NOT_RESUME_SYNC_REPL_CONFIG_VALIDATION_FAILED(USER_AUDIT, "ERR-API-9466", 400,
            "Failed to resume the synchronous replication configuration. Please retry or contact Acme support.",
            "Cannot resume the synchronous replication configuration (%s). Please retry or contact Acme support.", ""),

    /**
     * 503 counterpart for resume.
     */
    CAN_NOT_RESUME_SYNC_REPL_CONFIG_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-9467", 503,
            "Failed to resume the synchronous replication configuration. Please retry or contact Acme support.",
            "Cannot resume the synchronous replication configuration (%s). Please retry or contact Acme support.", ""),

    // system properties
    SYSTEM_PROPERTY_UNSUPPORTED_PROPERTY(USER_AUDIT, "ERR-API-9468", 412, "Invalid properties", "%s", ""),

    /**
     * 412, like the unsupported-property code just above.
     */
    SYSTEM_PROPERTY_INVALID_VALUE(USER_AUDIT, "ERR-API-9469", 412, "Invalid data", "%s", ""),

    /**
     * The system property get, list, set and reset codes use SUPPORT_NOTICE, so log() sends them
     * to the support logger at info.
     */
    SYSTEM_PROPERTY_GET_FAILED(SUPPORT_NOTICE, "ERR-API-9470", 500, "Failed to perform get operation", "%s", ""),

    /**
     * SUPPORT_NOTICE with a bare template.
     */
    SYSTEM_PROPERTY_GET_LIST_FAILED(SUPPORT_NOTICE, "ERR-API-9471", 500, "Failed to perform get list operation", "%s",
            ""),

    /**
     * SUPPORT_NOTICE with a bare template.
     */
    SYSTEM_PROPERTY_SET_FAILED(SUPPORT_NOTICE, "ERR-API-9472", 500, "Failed to perform set operation", "%s", ""),

    /**
     * SUPPORT_NOTICE with a bare template.
     */
    SYSTEM_PROPERTY_RESET_FAILED(SUPPORT_NOTICE, "ERR-API-9473", 500, "Failed to perform reset operation", "%s", ""),

    /**
     * One slot after the fixed sentence.
     */
    CAN_NOT_TEST_QUORUM_SERVER(USER_AUDIT, "ERR-API-9474", 500,
            "Failed to test the synchronous replication witness. Please retry",
            "Cannot test the synchronous replication witness. %s", ""),

    /**
     * Bare template after a fixed short message.
     */
    QUORUMSERVER_ADD_FAILED(USER_AUDIT, "ERR-API-9475", 500, "Failed to create Witness", "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    QUORUMSERVER_GET_FAILED(USER_AUDIT, "ERR-API-9476", 500, "Failed to get Witness list", "%s", ""),

    /**
     * Bare template after a fixed short message.
     */
    QUORUMSERVER_DELETE_FAILED(USER_AUDIT, "ERR-API-9477", 500, "Failed to delete Witness", "%s", ""),

    /**
     * Two slots: the action verb, then the reason; ("delete", "in use") gives "Failed to delete
     * the Witness because the request is invalid. Reason: in use".
     */
    QUORUMSERVER_VALIDATION_FAILED(USER_AUDIT, "ERR-API-9478", 400, "Witness validation failed.",
            "Failed to %s the Witness because the request is invalid. Reason: %s", ""),

    /**
     * 503; the witness goes inside parentheses.
     */
    CAN_NOT_TEST_QUORUM_SERVER_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-9479", 503,
            "Failed to test the synchronous replication witness. Please retry.",
            "Service busy. Cannot test the synchronous replication witness (%s). Please retry.", ""),

    /**
     * 400 validation variant for create.
     */
    CREATE_NOTIFICATION_POLICY_VALIDATION_FAILED(USER_AUDIT, "ERR-API-9500", 400,
            "Failed to create notification policy because request is not valid:", "%s", ""),

    /**
     * These notification policy *_PELVEMEX_EXCEPTION codes answer 500, not 503.
     */
    CREATE_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-9501", 500,
            "Failed to create notification policy:", "%s", ""),

    /**
     * 400 validation variant for update.
     */
    UPDATE_NOTIFICATION_POLICY_VALIDATION_FAILED(USER_AUDIT, "ERR-API-9502", 400,
            "Failed to update notification policy because request is not valid:", "%s", ""),

    /**
     * 500 exception variant for update.
     */
    UPDATE_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-9503", 500,
            "Failed to update notification policy", "%s", ""),

    /**
     * 500 exception variant for delete; code 9504 is not used here.
     */
    DELETE_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-9505", 500,
            "Failed to delete notification policy", "%s", ""),

    /**
     * 400 validation variant for get.
     */
    GET_NOTIFICATION_POLICY_VALIDATION_FAILED(USER_AUDIT, "ERR-API-9506", 400,
            "Failed to get notification policy because request is not valid:", "%s", ""),

    /**
     * 500 exception variant for get.
     */
    GET_NOTIFICATION_POLICY_PELVEMEX_EXCEPTION(USER_AUDIT, "ERR-API-9507", 500,
            "Failed to get notification policy", "%s", ""),

    /**
     * 500 with one slot after "Reason: ".
     */
    CLOUD_RESTORE_FAILED(USER_AUDIT, "ERR-API-9508", 500, "Failed to restore cloud snapshot.",
            "Failed to restore cloud snapshot. Reason: %s", ""),

    /**
     * 400 with one slot after "Reason: ".
     */
    INVALID_SNAPSHOT_RESTORE_REQUEST(USER_AUDIT, "ERR-API-9509", 400, "Invalid restore snapshot request.",
            "Restore snapshot request is invalid. Reason: %s", ""),

    /**
     * One slot after "failed. ".
     */
    SNAPSHOT_ADOPTION_GET_FAILED(USER_AUDIT, "ERR-API-9510", 500, "Get adopted snapshot reppository partitions failed",
            "Get adopted snapshot repository partitions failed. %s", ""),

    /**
     * One slot after "failed. ".
     */
    SNAPSHOT_ADOPTION_DELETE_FAILED(USER_AUDIT, "ERR-API-9511", 500, "Delete adopted snapshot repository partition failed",
            "Delete adopted snapshot repository partition failed. %s", ""),

    /**
     * One slot after "failed. ".
     */
    SNAPSHOT_ADOPTION_CREATE_FAILED(USER_AUDIT, "ERR-API-9512", 500, "Adoption of a snapshot repository partition failed",
            "Adoption of a snapshot repository partition failed. %s", ""),

    /**
     * One reason slot after "because ".
     */
    SNAPSHOT_REPOSITORY_PARTITION_GET_FAILED(USER_AUDIT, "ERR-API-9513", 500, "Get snapshot repository partitions failed",
            "Get snapshot repository partitions failed because %s", ""),
    /**
     * Same texts as CLOUD_RESTORE_FAILED but answers 403.
     */
    CLOUD_RESTORE_FAILED_LOCAL_SNAPSHOT(USER_AUDIT, "ERR-API-9514", 403, "Failed to restore cloud snapshot.",
            "Failed to restore cloud snapshot. Reason: %s", ""),

    // get VMstores information from the specified cloud repository
    VMSTORES_AT_DESTINATION_GET_FAILED(USER_AUDIT, "ERR-API-9515", 500, "Failed to get VMstores information from the specified cloud repository.",
            "Failed to get VMstores information from the specified cloud repository. Reason: %s", ""),

    /**
     * 400 validation counterpart of SNAPSHOT_ADOPTION_DELETE_FAILED, with identical texts.
     */
    SNAPSHOT_ADOPTION_DELETE_FAILED_VALIDATION(USER_AUDIT, "ERR-API-9516", 400, "Delete adopted snapshot repository partition failed",
            "Delete adopted snapshot repository partition failed. %s", ""),

    /**
     * 400 validation counterpart of SNAPSHOT_ADOPTION_CREATE_FAILED, with identical texts.
     */
    SNAPSHOT_ADOPTION_CREATE_FAILED_VALIDATION(USER_AUDIT, "ERR-API-9517", 400, "Adoption of a snapshot repository partition failed",
            "Adoption of a snapshot repository partition failed. %s", ""),

    /**
     * Bare template after a fixed short message.
     */
    GET_COMPUTE_RESOURCES_FAILED(USER_AUDIT, "ERR-API-9600", 500, "Get compute resources failed.", "%s", ""),

    /**
     * The short message ends with a colon and is followed directly by the bare-template detail.
     */
    GET_DIRECTORY_INFO_FAILED(USER_AUDIT, "ERR-API-9700", 500, "Failed to obtain directory information:", "%s", ""),

    /**
     * The file operation codes 9701 to 9707 answer 400 and end their short message with a colon
     * before the detail.
     */
    RENAME_FAILED(USER_AUDIT, "ERR-API-9701", 400, "Rename failed:", "%s", ""),

    /**
     * Bare template after a colon.
     */
    FILE_OPERATION_FAILED(USER_AUDIT, "ERR-API-9702", 400, "Operation failed:", "%s", ""),

    /**
     * Bare template after a colon.
     */
    FILE_NOT_FOUND(USER_AUDIT, "ERR-API-9703", 400, "File not found:", "%s", ""),

    /**
     * Bare template after a colon.
     */
    MKDIR_FAILED(USER_AUDIT, "ERR-API-9704", 400, "Mkdir failed:", "%s", ""),

    /**
     * Bare template after a colon.
     */
    RMDIR_FAILED(USER_AUDIT, "ERR-API-9705", 400, "Rmdir failed:", "%s", ""),

    /**
     * Bare template after a colon.
     */
    UNLINK_FAILED(USER_AUDIT, "ERR-API-9706", 400, "Unlink failed:", "%s", ""),

    /**
     * Bare template after a colon.
     */
    READDIR_FAILED(USER_AUDIT, "ERR-API-9707", 400, "Readdir failed:", "%s", ""),

    /**
     * 500, unlike the 400 file operation codes above.
     */
    CREATE_DIRECTORY_FAILED(USER_AUDIT, "ERR-API-9708", 500, "Failed to create directory.", "%s", ""),

    /**
     * Fixed text in both fields.
     */
    ADD_GENERIC_MANAGER_CONFIG_FAILED(USER_AUDIT, "ERR-API-9800", 500,
            "Failed to add generic manager config", "Failed to add generic manager config", ""),

    /**
     * Fixed text in both fields.
     */
    GET_GENERIC_MANAGER_CONFIG_FAILED(USER_AUDIT, "ERR-API-9801", 500,
            "Failed to get generic manager config", "Failed to get generic manager config", ""),

    /**
     * Fixed text in both fields.
     */
    UPDATE_GENERIC_MANAGER_CONFIG_FAILED(USER_AUDIT, "ERR-API-9802", 500,
            "Failed to update generic manager config", "Failed to update generic manager config", ""),

    /**
     * The object codes 9803 to 9813 answer 400; this one has one slot for the object id.
     */
    GENERIC_INT_OBJ_ID_ALREADY_FOUND_CLIENT_ERR(USER_AUDIT, "ERR-API-9803",
            400, "Object id already present. Refer targetId field of PelvemexError response for the id.",
            "Object id %s already present.", ""),

    /**
     * One slot for the object id.
     */
    GENERIC_INT_OBJ_NAMESPACE_NOT_VALID_CLIENT_ERR(USER_AUDIT, "ERR-API-9804",
            400, "Object namespace not valid. Refer targetId field of PelvemexError response for the object id.",
            "Object namespace of id %s not valid.", ""),

    /**
     * One slot for the object.
     */
    GENERIC_INT_OBJ_PROPERTY_NULL_OR_EMPTY_CLIENT_ERR(USER_AUDIT, "ERR-API-9805",
            400, "Property of object is null or empty. Refer targetId field of PelvemexError response for the object id.",
            "Property of object %s is null or empty.", ""),

    /**
     * One slot for the object.
     */
    GENERIC_INT_OBJ_ADAPTATION_FAILED_CLIENT_ERR(USER_AUDIT, "ERR-API-9806",
            400, "Adaptation of object failed. Refer targetId field of PelvemexError response for the object id.",
            "Adaption of object %s failed.", ""),

    /**
     * One slot for the object.
     */
    GENERIC_INT_OBJ_PATH_VALIDATION_FAILED_CLIENT_ERR(USER_AUDIT, "ERR-API-9807",
            400, "Verification of object presence failed by filesystem. Refer targetId field of PelvemexError response for the object id.",
            "Verification of object %s failed by FileSystem.", ""),

    /**
     * One slot for the object.
     */
    GENERIC_INT_OBJ_PROPERTY_EXCEEDS_MAX_LEN_CLIENT_ERR(USER_AUDIT, "ERR-API-9808",
            400, "Object Property exceeds max length allowed. Refer targetId field of PelvemexError response.",
            "Object property of %s or its subobject failed max length expectation.", ""),

    /**
     * One slot for the repeated id.
     */
    GENERIC_INT_DUPLICATE_IDS_IN_INPUT_CLIENT_ERR(USER_AUDIT, "ERR-API-9809", 400,
            "Object ID is repeated in the input list", "Object id %s is present multiple times", ""),

    /**
     * Fixed text in both fields.
     */
    GENERIC_INT_OBJ_DATAPROTOCOL_INVALID_CLIENT_ERR(USER_AUDIT, "ERR-API-9810",
            400, "Objects have invalid DataProtocols", "DataProtocol of objects are invalid", ""),

    /**
     * Fixed text in both fields.
     */
    GENERIC_INT_OBJ_DATAPROTOCOL_NOT_SAME_CLIENT_ERR(USER_AUDIT, "ERR-API-9811",
            400, "Objects have different DataProtocols", "DataProtocol of objects are not the same.", ""),

    /**
     * Three slots in order: current, new and max. Passing (5, 3, 6) gives "Current: 5, New: 3, Max
     * supported: 6", since %s formats the numbers with String.valueOf.
     */
    GENERIC_INT_OBJ_COUNT_EXCEEDS_MAX_SUPPORTED(USER_AUDIT, "ERR-API-9812", 400,
            "Failed to update objects. Cannot add more than maximum supported objects.",
            "Current: %s, New: %s, Max supported: %s", ""),

    /**
     * Same three-slot template as the update variant; the semicolon ends the constant list.
     */
    GENERIC_INT_OBJ_COUNT_REPLACE_EXCEEDS_MAX_SUPPORTED(USER_AUDIT, "ERR-API-9813", 400,
            "Failed to replace objects. Cannot add more than maximum supported objects.",
            "Current: %s, New: %s, Max supported: %s", "");

    // End v310 resources
    private static final Logger SYSLOG_USER = Logger.getLogger("syslog.user");
    /**
     * Two loggers looked up by name once, at class initialisation. log() writes the USER_*
     * severities to "syslog.user" and the other handled severities to "syslog.support"; where
     * output ends up depends on log4j configuration.
     */
    private static final Logger SYSLOG_SUPPORT = Logger.getLogger("syslog.support");

    /**
     * HTTP status; the constants here use 400, 401, 403, 404, 412, 500, 501 and 503. It is set
     * only in the constructor.
     */
    private int httpResponseCode;
    /**
     * The lookup key. getCode, getIdentifier and getErrorById all use it, and log() and
     * getFormattedMessageWithCode prefix their output with it.
     */
    private String code;
    /**
     * The short message, prepended unformatted to the template output, so any %s inside it stays
     * literal in that output.
     */
    private String message;
    /**
     * The template given to String.format by the three formatting methods. Every constant here
     * passes a literal, so it is never null.
     */
    private String runtimeMessageTemplate;
    /**
     * Selects the branch in log(). It is also read through getSeverityType and handed to the
     * adapter in getBaseSeverityType.
     */
    private SeverityType severityType;
    /**
     * Free text returned by getAnnotaion; most constants pass an empty string.
     */
    private String annotation;
    /**
     * Filled from the constructor's varargs. It stays empty for every constant except
     * USER_ACCOUNT_INTERNAL_SERVER_ERROR, which adds USER_AUDIT.
     */
    private List<SeverityType> nestedList = new ArrayList<SeverityType>();

    /**
     * The varargs array is copied element by element into nestedList. A constant with no trailing
     * arguments gets an empty list, not null.
     */
    ErrorCodes(SeverityType severity, String code, int httpResponseCode, String message, String msgTemplate, String annotation,
            SeverityType... nestedTypes) {
        this.httpResponseCode = httpResponseCode;
        this.code = code;
        this.message = message;
        this.runtimeMessageTemplate = msgTemplate;
        this.severityType = severity;
        this.annotation = annotation;
        // The loop preserves the order of the trailing arguments.
        for (SeverityType nestedType : nestedTypes) {
            nestedList.add(nestedType);
        }
    }

    /**
     * Not an override. Callers map an error to a response status through it.
     */
    public int getHttpResponseCode() {
        return this.httpResponseCode;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public SeverityType getSeverityType() {
        return this.severityType;
    }

    @Override
    public com.pelvemex.log.SeverityType getBaseSeverityType() {
        // Hands this constant to the adapter on every call; nothing is cached here.
        return MessageBaseApiErrorCodeAdapter.adaptV310ServerityTypeToBaseSeverityType(this);
    }

    @Override
    public List<SeverityType> getNestedSeverities() {
        // Returns the constant's own list rather than a copy, so every caller sees the same
        // instance.
        return nestedList;
    }

    @Override
    public List<com.pelvemex.log.SeverityType> getNestedBaseSeverities() {
        // Delegates to the adapter on every call, like getBaseSeverityType.
        return MessageBaseApiErrorCodeAdapter.adaptNestedV310ServerityTypeToBaseSeverityType(this);
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getRuntimeMessageTemplate() {
        return runtimeMessageTemplate;
    }

    /**
     * Builds a new PelvemexError on every call from UNKNOWN_ERROR's code and short message. The
     * runtime template is not included.
     */
    public static PelvemexError getUnknownError() {
        return new PelvemexError(UNKNOWN_ERROR.code, UNKNOWN_ERROR.message);
    }

    @Override
    public String getAnnotaion() {
        // Returns the annotation string, which is empty for most constants.
        return annotation;
    }

    @Override
    public String getFormattedMessage(Object... args) {
        // Concatenates the unformatted short message with the formatted template, with no
        // separator. For example, INVALID_DATA with "size < 0" gives "Invalid input dataInvalid
        // input data. Error: size < 0". Missing arguments make String.format throw
        // MissingFormatArgumentException; surplus ones are ignored.
        return (message + String.format(runtimeMessageTemplate, args));
    }

    public String getFormattedTemplateMessage(Object... args) {
        // Formats only the template and drops the short message. For an empty template the result
        // is an empty string, whatever is passed.
        return (String.format(runtimeMessageTemplate, args));
    }

    public String getFormattedMessageWithCode(Object... args) {
        // Adds a leading space and the bracketed code: for MULTIPLE_ERRORS with no arguments the
        // result is " [ERR-API-0008] Multiple errorsMultiple errors".
        return " [" + code + "] " + getFormattedMessage(args);
    }

    public void log(Object... args) {
        // Instance form of the static log, passing this constant.
        log(this, args);
    }

    public static void log(ErrorCodes codes, Object... args) {
        // Severity picks the logger, level and prefix. DEBUG goes to support at debug;
        // SUPPORT_NOTICE, SUPPORT_ALERT and EVENT_AUDIT go to support at info with no prefix,
        // "ALERT:" and "EVENT:AUDIT:" respectively; the three USER_* severities go to the user
        // logger at warn. Each string is built before the logger checks its level, so a
        // MissingFormatArgumentException surfaces even when that level is disabled.
        switch (codes.severityType) {
        case DEBUG:
            SYSLOG_SUPPORT.debug(codes.code + ": " + codes.getFormattedMessage(args));
            break;
        case SUPPORT_NOTICE:
            SYSLOG_SUPPORT.info(codes.code + ": " + codes.getFormattedMessage(args));
            break;
        case SUPPORT_ALERT:
            SYSLOG_SUPPORT.info("ALERT:" + codes.code + ": " + codes.getFormattedMessage(args));
            break;
        case EVENT_AUDIT:
            SYSLOG_SUPPORT.info("EVENT:AUDIT:" + codes.code + ": " + codes.getFormattedMessage(args));
            break;
        case USER_AUDIT:
            SYSLOG_USER.warn("USER:AUDIT:" + codes.code + ": " + codes.getFormattedMessage(args));
            break;
        case USER_NOTICE:
            SYSLOG_USER.warn("USER:NOTICE:" + codes.code + ": " + codes.getFormattedMessage(args));
            break;
        case USER_ALERT:
            SYSLOG_USER.warn("USER:ALERT:" + codes.code + ": " + codes.getFormattedMessage(args));
            break;
        default:
            // Any SeverityType value not listed above lands here and throws instead of logging.
            throw new IllegalArgumentException("Unsure how to handle severity " + codes.severityType.toString());
        }
    }

    @Override
    public String getIdentifier() {
        // Delegates to getCode, so the identifier and the code are the same string.
        return getCode();
    }

    /**
     * Scans the constants in declaration order, compares each with equals, and returns the first
     * match. An id that matches nothing, null included, yields UNKNOWN_ERROR, so callers cannot
     * tell an unknown id from a real lookup of "ERR-API-0002".
     */
    public static ErrorCodes getErrorById(String id) {
        // values() returns a fresh array on each call, so each lookup allocates one and, in the
        // worst case, walks every constant.
        for (ErrorCodes err : ErrorCodes.values()) {
            // The comparison is case sensitive: "err-api-0006" does not match
            // REQ_IMPROPERLY_FORMATTED.
            if (err.getIdentifier().equals(id)) {
                return err;
            }
        }
        return UNKNOWN_ERROR;
    }
}
