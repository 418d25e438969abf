/*
 * Defines the REST API's fixed set of error entries, each pairing a severity, an "ERR-API-" code,
 * a short message, a String.format template and a free-text note. A caller picks a constant, then
 * formats its text with getFormattedMessage or getFormattedMessageWithCode, or calls log to write
 * it to one of two log4j loggers chosen by the constant's severity. The same constants also serve
 * the LogBase.MessageBase contract, with the code as identifier and the severity mapped to the
 * logging package's own severity type. Each constant's fields are set in the constructor, and no
 * method here assigns them afterwards.
 */
package com.pelvemex.api.rest.v110;

import static com.pelvemex.api.rest.v110.dto.SeverityType.DEBUG;
import static com.pelvemex.api.rest.v110.dto.SeverityType.SUPPORT_ALERT;
import static com.pelvemex.api.rest.v110.dto.SeverityType.SUPPORT_NOTICE;
import static com.pelvemex.api.rest.v110.dto.SeverityType.USER_AUDIT;

import com.pelvemex.api.rest.v110.dto.ErrorCode;
import com.pelvemex.api.rest.v110.dto.SeverityType;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.log.LogBase;
import com.pelvemex.log.MessageBaseApiErrorCodeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides a list of the possible error codes/messages/templates for runtime exceptions.
 */
public enum ErrorCodes implements ErrorCode, LogBase.MessageBase {

    /**
     * Arguments run in constructor order: severity, code, short message, runtime template,
     * annotation, then any nested severities. The number of "%s" slots in the template is the
     * number of args a caller must pass to the format and log methods.
     */
    VALID_REQ_BUT_NOT_IMPLEMENTED(USER_AUDIT, "ERR-API-0001", "Not implemented", "Not implemented", ""),
    UNKNOWN_ERROR(USER_AUDIT, "ERR-API-0002", "Unknown error", "Unknown error", ""),
    /**
     * A template of just "%s" passes the first argument through unchanged. For example,
     * log("boom") writes "USER:AUDIT:ERR-API-0003: boom" to the user logger.
     */
    FLEX_API_INTERNAL_SERVER_ERROR(USER_AUDIT, "ERR-API-0003", "%s", "%s", "This catches flex api runtime server errors.  The Message will be populated with the runtime exception message."),

    /**
     * An empty template makes getFormattedMessage return the short message and ignore any args.
     */
    FAILED_TO_FIND_SESSION_VALIDATOR(SUPPORT_NOTICE, "ERR-API-0004", "Unexpected error - failed to find valid session validatory", "", ""),
    REQ_NOT_SUPPORTED_BY_API_SERVER(USER_AUDIT, "ERR-API-0005", "Not supported request.", "API Server %s does not support this request.", ""),
    REQ_IMPROPERLY_FORMATTED(USER_AUDIT, "ERR-API-0006", "REST API request is improperly formed", "REST API request is improperly formed: %s", ""),
    REST_API_INTERNAL_SERVER_ERROR(USER_AUDIT, "ERR-API-0007", "%s", "%s", "This catches flex api runtime server errors.  The Message will be populated with the runtime exception message."),

    FAILED_TO_FIND_DEFAULT_ENITY(USER_AUDIT, "ERR-API-0102", "Failed to obtain default entity.", "Failed to find default entity of type '%s'.", ""),
    ERROR_MODIFYING_PROPERTIES(USER_AUDIT, "ERR-API-0103", "Error encountered while modifying properties.", "Error encountered while modifying properties of '%s' with id '%s'.", ""),
    INVALID_SESSION_ERROR(USER_AUDIT, "ERR-API-0104", "Invalid session.", "Failed to authenticate user's session.", ""),
    FAILED_TO_FIND_DEFAULT_DATASTORE(USER_AUDIT, "ERR-API-0105", "Failed to retrieve datastore configuration.", "Failed to retrieve datastore configuration because the datastore may not be currently available.", ""),

    /**
     * DEBUG entries go to the support logger at debug level, so they appear only where that logger
     * is set to allow debug output.
     */
    FAILED_TO_AUTHENTICATE(DEBUG, "ERR-API-0110", "Failed to authenticate, incorrect credentials.", "", ""),
    SESSION_LIMIT_REACHED(DEBUG, "ERR-API-0111", "Concurrent number of sessions allowed reached a limit, cannot be allow new sessions..", "", ""),

    AUTHORIZATION_NOT_AVAILABLE(DEBUG, "ERR-API-0121", "No authorization available.", "", ""),
    AUTHORIZATION_EXPIRED(DEBUG, "ERR-API-0122", "Authorization expired.", "", ""),
    UNAUTHORIZED_API_ACCESS(DEBUG, "ERR-API-0123", "Unauthorized access attempt.", "", ""),
    INVALID_REST_API_CREDENTIALS(DEBUG, "ERR-API-0124", "Invalid credentials", "", ""),
    /**
     * Takes two args in order, the user and then the reason.
     */
    FAILED_TO_RESET_PASSWORD(DEBUG, "ERR-API-0125", "Failed to reset password.", "User %s. Reason: %s", ""),

    TE_CONTAINER_EMPTY(USER_AUDIT, "ERR-API-0201", "No entities found.", "No entities of type '%s' found in the entity container.", ""),
    ARGUMENT_LIST_EMPTY(USER_AUDIT, "ERR-API-0203", "Invalid request", "Argument '%s' is empty or null.", ""),
    FAILED_LOCATE_VM(USER_AUDIT, "ERR-API-0204", "Failed to locate Virtual Machine.", "Failed to locate Virtual Machine with id '%s'.", ""),
    NON_DEFAULT_DATASTORES_NOT_SUPPORTED(USER_AUDIT, "ERR-API-2001", "Datastores other than 'default datastore' are not supported.",
            "Datastores other than 'default datastore' are not supported.", ""),

    CREATE_REPL_LINK_FAILED(USER_AUDIT, "ERR-API-3001", "Failed to create replication path.", "Failed to create replication path between source IP '%s' and destination IP '%s'.", ""),
    /**
     * Takes four args in order: path, source, destination and the list of VMs. The template holds
     * a blank line, so the formatted text spans several lines.
     */
    DELETE_REPL_LINK_FAILED(USER_AUDIT, "ERR-API-3002", "Failed to delete replication path.", "Failed to delete replication path '%s' with source '%s' and destination '%s'.\n\nIt is being used by the following VMs '%s'.", ""),
    CREATE_REMOTE_COPY_CONFIG_FAILED(USER_AUDIT, "ERR-API-3003", "Failed to create remote clone configuration.", "Failed to create remote clone operation to destination '%s'.", ""),
    INVALID_CREATE_REPL_CONFIG_REQUEST(USER_AUDIT, "ERR-API-3101", "Invalid create repl config request.", "Create replication configuration request is invalid because %s", ""),
    INVALID_UPDATE_REPL_CONFIG_REQUEST(USER_AUDIT, "ERR-API-3102", "Invalid update repl config request.", "Update replication configuration request is invalid because %s", ""),
    INVALID_CLONE_CONFIG_REQUEST(USER_AUDIT, "ERR-API-3103", "Invalid clone config request.", "Create clone configuration is invalid because %s", ""),
    INVALID_ADD_LICNESE_REQUEST(USER_AUDIT, "ERR-API-3104", "Invalid add license request.", "Add license request is invalid because %s", ""),
    INVALID_CREATE_SNAPSHOT_REQUEST(USER_AUDIT, "ERR-API-3105", "Invalid create snapshot request.", "Create snapshot request is invalid because %s", ""),
    CREATE_SNAPSHOT_FAILED(USER_AUDIT, "ERR-API-3106", "Create snapshot failed.", "%s", ""),
    DELETE_REPL_CONFIG_FAILED(USER_AUDIT, "ERR-API-3201", "Failed to unconfigure replication", "%s", ""),
    UPDATE_REPL_CONFIG_FAILED(USER_AUDIT, "ERR-API-3202", "Failed to update replication", "%s", ""),
    UPDATE_SYSTEM_REPL_CONFIG_FAILED(USER_AUDIT, "ERR-API-3203", "Failed to update system default replication", "%s", "Logs a user audit event that updating the system default replication has failed."),
    CREATE_REPL_CONFIG_FAILED(USER_AUDIT, "ERR-API-3204", "Failed to configure replication", "%s", ""),
    INVALID_CLONE_REQUEST(USER_AUDIT, "ERR-API-3205", "Invalid clone request.", "%s", ""),
    CLONE_REQUEST_FAILED(USER_AUDIT, "ERR-API-3206", "Clone request failed.", "%s", ""),
    INVALID_UPDATE_SSSCHED_REQUEST(USER_AUDIT, "ERR-API-3501", "Invalid update snapshot schedule request.", "Update snapshot schedule request is invalid because %s", ""),
    UPDATE_SSSCHED_FAILED(USER_AUDIT, "ERR-API-3502", "Failed to update snapshot schedule.", "Failed to update snapshot schedule for VM '%s'.", ""),
    UPDATE_SYSTEM_SSSCHED_FAILED(USER_AUDIT, "ERR-API-3503", "System default schedule update.", "Failed to update to system default snapshot schedule.", ""),
    JOB_CANCEL_FAILED(USER_AUDIT, "ERR-API-3301", "Job not cancelled", "%s", ""),
    JOB_NOT_CANCELABLE(USER_AUDIT, "ERR-API-3302", "Job not cancelled", "Job '%s' is not cancelable.", ""),
    JOB_ACKNOWLEDGE_FAILED(USER_AUDIT, "ERR-API-3401", "Job not acknowledged", "%s", ""),

    INVALID_SEARCH_PARAMS_REQUEST(USER_AUDIT, "ERR-API-4001", "Invalid search request", "Failed to search for target '%s'.", ""),
    RESOURCE_TARGET_SEARCH_FAILED(USER_AUDIT, "ERR-API-4002", "Failed search for target", "Failed to return a search result for resource target '%s'.", ""),
    INVALID_QUERY_PARAMETER_VALUE(USER_AUDIT, "ERR-API-4003", "Invalid query parameter", "An invalid value was specified for one of the query parameters in the request URI. '%s'.", ""),
    INVALID_DATE_PARAMETER_VALUE(USER_AUDIT, "ERR-API-4004", "Invalid date parameter", "An invalid date value was specified for parameter '%s'.", ""),
    /**
     * Takes two args in order, the encoding and then the query string.
     */
    UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING(USER_AUDIT, "ERR-API-4005", "Unsupported character encoding", "Unsupported character encoding value '%s' was specified for query string: '%s'.", ""),

    LICENSE_DELETE_FAILED(USER_AUDIT, "ERR-API-5001", "Failed to delete license", "%s", ""), LICENSE_ADD_FAILED(USER_AUDIT, "ERR-API-5002", "Failed to save license", "%s", ""), LICENSE_SEARCH_FAILED(USER_AUDIT, "ERR-API-5003", "License lookup error", "%s", ""), MISSING_REPLICATION_LICENSE(USER_AUDIT, "ERR-API-5004", "Replication license error", "No replication license installed.", ""), ERROR_TESTING_LINK(USER_AUDIT, "ERR-API-5005", "Replication path test failed", "Replication path test failed for path that replicates to '%s'.", ""),

    VMSTORE_SEARCH_FAILED(USER_AUDIT, "ERR-API-4006", "VmStore lookup error", "%s", ""), VMSTORE_DELETE_FAILED(USER_AUDIT, "ERR-API-4007", "Failed to delete VmStore", "%s", ""), VMSTORE_ADD_FAILED(USER_AUDIT, "ERR-API-4008", "Failed to save VmStore", "%s", ""), VMSTORE_UPDATE_FAILED(USER_AUDIT, "ERR-API-4009", "Failed to update VmStore", "%s", ""),

    /**
     * SNMP_INVALID_REQUEST takes two args, the attribute and then the reason, while the other SNMP
     * entries on this line take one.
     */
    SNMP_INVALID_REQUEST(USER_AUDIT, "ERR-API-3601", "Invalid update SNMP request.", "The request contains invalid value for attribute '%s'. Reason: %s", ""), SNMP_CONFIG_ENTITY_NOT_FOUND(USER_AUDIT, "ERR-API-3602", "Failed to obtain requested entity.", "Failed to find the requested entity of type '%s'.", ""), SNMP_USER_NOT_FOUND(USER_AUDIT, "ERR-API-3603", "SNMP user not found.", "SNMP user '%s' does not exist.", ""), CREATE_SNMP_TARGET_FAILED(USER_AUDIT, "ERR-API-3604", "Failed to create SNMP trap target.", "Failed to create SNMP trap target '%s'.", ""), MAX_SNMP_TARGET_LIMIT_REACHED(USER_AUDIT, "ERR-API-3615", "Failed to create SNMP trap target.",
            "Failed to create SNMP trap target '%s'. Only 1 SNMP target is allowed.", ""), UPDATE_SNMP_TARGET_FAILED(USER_AUDIT, "ERR-API-3605", "Failed to update SNMP trap target.", "Failed to update SNMP trap target '%s' information.", ""), DELETE_SNMP_TARGET_FAILED(USER_AUDIT, "ERR-API-3606", "Failed to delete SNMP trap target.", "Failed to delete SNMP trap target '%s'.", ""), CREATE_SNMP_USER_FAILED(USER_AUDIT, "ERR-API-3607", "Failed to create SNMP user.", "Failed to create SNMP user '%s'.", ""), UPDATE_SNMP_USER_FAILED(USER_AUDIT, "ERR-API-3608", "Failed to update SNMP user.", "Failed to update SNMP user '%s' information.", ""), DELETE_SNMP_USER_FAILED(USER_AUDIT, "ERR-API-3609", "Failed to delete SNMP user.", "Failed to delete SNMP user '%s'.", ""),

    // Report packages log
    CREATE_REPORT_VMLIST_DOWNLOADABLE_URL_FAILED(USER_AUDIT, "ERR-API-3610", "Failed to create VM list downloadable Url.", "Failed to create VM list downloadable Url '%s'.", ""), CREATE_REPORT_VMSTATS_DOWNLOADABLE_URL_FAILED(USER_AUDIT, "ERR-API-3611", "Failed to create VM stats downloadable Url.", "Failed to create VM stats downloadable Url '%s'.", ""), CREATE_REPORT_ALERTLIST_DOWNLOADABLE_URL_FAILED(USER_AUDIT, "ERR-API-3612", "Failed to create alerts list downloadable Url.", "Failed to create alerts list downloadable Url '%s'.", ""),

    UPGRADE_FAILED(USER_AUDIT, "ERR-API-5006", "Upgrade failed.", "Failed to start upgrade.", ""), TEST_SNMP_FAILED(USER_AUDIT, "ERR-API-5007", "Test snmp failed.", "Test snmp failed.", ""), TEST_SYSLOG_FORWARDING_FAILED(USER_AUDIT, "ERR-API-5008", "Test syslog forwarding failed.",
            "Test syslog forwarding failed.", ""),

    OBJECT_QUERY_FIELD_ERROR( DEBUG, "ERR-API-6000", "Object query failed.", "Unable to locate a Pelvemex object based on the field name '%s' and containing a remaining query of '%s'", "This error catches an incorrect object query field request."),

    /**
     * The only constant that passes a nested severity. log still routes it by its SUPPORT_ALERT
     * severity alone, writing "ALERT:"-prefixed text to the support logger at info level.
     */
    USER_ACCOUNT_INTERNAL_SERVER_ERROR(SUPPORT_ALERT, "ERR-API-6001", "Internal error", "Internal error '%s'", "", USER_AUDIT),
    USER_ACCOUNT_INVALID_USER(USER_AUDIT, "ERR-API-6002", "Invalid user account", "Invalid user account '%s'", ""),
    USER_ACCOUNT_INVALID_PASSWORD(USER_AUDIT, "ERR-API-6003", "Invalid password", "Invalid password", ""),
    USER_ACCOUNT_ILLEGAL_ARGUMENT(USER_AUDIT, "ERR-API-6004", "Illegal argument", "Illegal argument: %s", ""),
    RBAC_EXT_CONFIG_SET(USER_AUDIT, "ERR-API-6005", "Configure directory service operation failed", "Configure directory service operation failed", ""),
    RBAC_EXT_CONFIG_GET(USER_AUDIT, "ERR-API-6006", "Get directory service operation failed", "Get directory service operation failed", ""),
    RBAC_EXT_CONFIG_TEST(USER_AUDIT, "ERR-API-6007", "External directory service test failed", "External directory service test failed", ""),
    CERT_CONFIG_ADD_CERTIFICATE(USER_AUDIT, "ERR-API-6008", "Upload certificate failed", "Upload certificate failed", ""),
    /**
     * The lone semicolon closes the constant list, so a new entry can be added above it with a
     * trailing comma.
     */
    ;


    /**
     * Log4j logger names. Severities starting with USER go to the first logger and all others to
     * the second, as chosen in log.
     */
    private static final Logger SYSLOG_USER = Logger.getLogger("syslog.user");
    private static final Logger SYSLOG_SUPPORT = Logger.getLogger("syslog.support");

    /**
     * The code, as in "ERR-API-0002", also serves as the identifier returned by getIdentifier.
     */
    private String code;
    /**
     * The short message is returned as-is by getMessage and used whenever the template is empty.
     */
    private String message;
    private String runtimeMessageTemplate;
    private SeverityType severityType;
    private String annotation;
    /**
     * Set at declaration before the constructor body runs, so a constant given no nested types
     * keeps an empty list rather than null.
     */
    private List<SeverityType> nestedList = new ArrayList<>();

    /**
     * The trailing varargs let most constants stop at five arguments. Omitting the nested types
     * yields a zero-length array and an empty list.
     */
    private ErrorCodes(final SeverityType severity, final String code, final String message, final String messageTemplate, final String annotation, final SeverityType... nestedTypes) {

        this.code = code;
        this.message = message;
        this.runtimeMessageTemplate = messageTemplate;
        this.severityType = severity;
        this.annotation = annotation;

        // Types are added in the order given, with duplicates kept.
        for (final SeverityType type : nestedTypes) {
            this.nestedList.add(type);
        }
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public String getRuntimeMessageTemplate() {
        return this.runtimeMessageTemplate;
    }

    /**
     * Not cached, so callers may modify the result without affecting later calls.
     */
    public static PelvemexError getUnknownError() {
        // Builds a new PelvemexError on each call from the code and short message, without the
        // template.
        return new PelvemexError(UNKNOWN_ERROR.code, UNKNOWN_ERROR.message);
    }

    @Override
    public String getAnnotaion() {
        return this.annotation;
    }

    @Override
    public String getFormattedMessage(final Object... args) {
        // The formatted template is returned in place of the short message, unless the template is
        // empty, and only the template goes through String.format. For example, UNKNOWN_ERROR
        // gives "Unknown error". String.format throws if the args are fewer than the "%s" slots,
        // and ignores any extra args.
        return this.runtimeMessageTemplate.isEmpty() ? this.message : String.format(this.runtimeMessageTemplate, args);
    }

    public String getFormattedMessageWithCode(final Object... args) {
        // Starts with a space, which a caller appends after its own text. For example,
        // UNKNOWN_ERROR gives " [ERR-API-0002] Unknown error".
        return " [" + this.code + "] " + getFormattedMessage(args);
    }

    /**
     * Delegates to the static overload, so both call forms log identically.
     */
    public void log(final Object... args) {
        ErrorCodes.log(this, args);
    }

    /**
     * Each branch writes the code and the formatted message, prefixed by a severity tag in every
     * case except DEBUG and SUPPORT_NOTICE. An args count that does not fit the template throws
     * from String.format before anything is logged, and the exception reaches the caller. A
     * severity outside these six cases throws IllegalArgumentException instead.
     */
    public static void log(final ErrorCodes codes, final Object... args) {
        switch (codes.severityType) {
            case DEBUG:
                SYSLOG_SUPPORT.debug(codes.code + ": " + codes.getFormattedMessage(args));
                break;
            case SUPPORT_NOTICE:
                SYSLOG_SUPPORT.info(codes.code + ": " + codes.getFormattedMessage(args));
                break;
            case SUPPORT_ALERT:
                // SUPPORT_ALERT logs at info level like SUPPORT_NOTICE, so the two differ only by
                // the "ALERT:" prefix.
                SYSLOG_SUPPORT.info("ALERT:" + codes.code + ": " + codes.getFormattedMessage(args));
                break;
            case USER_AUDIT:
                // All three user severities log at warn level and differ only in their prefix.
                SYSLOG_USER.warn("USER:AUDIT:" + codes.code + ": " + codes.getFormattedMessage(args));
                break;
            case USER_NOTICE:
                SYSLOG_USER.warn("USER:NOTICE:" + codes.code + ": " + codes.getFormattedMessage(args));
                break;
            case USER_ALERT:
                SYSLOG_USER.warn("USER:ALERT:" + codes.code + ": " + codes.getFormattedMessage(args));
                break;
            default:
                throw new IllegalArgumentException("Unsure how to handle severity " + codes.severityType.toString());
        }
    }

    @Override
    public String getIdentifier() {
        // Returns the error code, so MessageBase consumers see the same key as API responses.
        return this.getCode();
    }

    @Override
    public List<SeverityType> getNestedSeverities() {
        // Returns the field itself rather than a copy, so changes made through it affect every
        // later use of this constant.
        return this.nestedList;
    }

    @Override
    public SeverityType getSeverityType() {
        return this.severityType;
    }

    @Override
    public com.pelvemex.log.SeverityType getBaseSeverityType() {
        // Converts the API severity through the adapter on each call rather than storing the
        // result.
        return MessageBaseApiErrorCodeAdapter.adaptV110ServerityTypeToBaseSeverityType( severityType );
    }

    @Override
    public List< com.pelvemex.log.SeverityType > getNestedBaseSeverities() {
        return null;
    }

}
