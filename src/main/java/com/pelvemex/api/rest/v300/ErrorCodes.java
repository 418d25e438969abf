/*
 * Defines a fixed catalog of REST API error codes in which each constant carries a severity, a
 * code string, a static message, a printf-style runtime template, an annotation and optional
 * nested severities. Callers pick a constant and either build text with getFormattedMessage or
 * getFormattedMessageWithCode, or call log, which builds the same text and routes it to one of two
 * log4j loggers by severity. getBaseSeverityType and getNestedBaseSeverities hand severities to
 * the base logging layer through MessageBaseApiErrorCodeAdapter. All fields are set once in the
 * constructor when the enum class loads.
 */
package com.pelvemex.api.rest.v300;

import com.pelvemex.api.rest.v110.dto.ErrorCode;
import com.pelvemex.api.rest.v110.dto.SeverityType;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.log.LogBase;
import com.pelvemex.log.MessageBaseApiErrorCodeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Add new Codes under proper headers. Each entry consists of
 * <p>
 * |Severity level|error code|common error string
 * (unformatted)|default message format|annotation|
 * <p>
 * Same errors have same error codes and are shared by different classes. Different errors have
 * different error codes.
 */
public enum ErrorCodes implements ErrorCode, LogBase.MessageBase {
    /**
     * Message and template are identical and have no specifier, so getFormattedMessage returns the
     * same text whatever arguments are passed, because String.format ignores extra arguments.
     */
    VALID_REQ_BUT_NOT_IMPLEMENTED(SeverityType.USER_AUDIT, "ERR-API-0001",
            "Not implemented",
            "Not implemented",
            ""),
    /**
     * getUnknownError also reads this constant. Its template has no specifier, so the formatted
     * and static messages are both "Unknown error".
     */
    UNKNOWN_ERROR(SeverityType.USER_AUDIT, "ERR-API-0002",
            "Unknown error",
            "Unknown error",
            ""),
    /**
     * Both message and template are bare "%s". Each formatted message is therefore just the
     * argument. The message itself is never passed through String.format.
     */
    FLEX_API_INTERNAL_SERVER_ERROR(SeverityType.USER_AUDIT, "ERR-API-0003",
            "%s",
            "%s",
            "This catches flex api runtime server errors.  The " +
                    "Message will be populated with the runtime exception message."),
    /**
     * With an empty template, getFormattedMessage returns the static message. SUPPORT_NOTICE makes
     * log write it at info level to the support logger.
     */
    FAILED_TO_FIND_SESSION_VALIDATOR(SeverityType.SUPPORT_NOTICE, "ERR-API-0004",
            "Unexpected error - failed to find valid session validatory",
            "",
            ""),

    /**
     * Takes one argument. For example, "v300" gives "API Server v300 does not support this
     * request."
     */
    REQ_NOT_SUPPORTED_BY_API_SERVER(SeverityType.USER_AUDIT, "ERR-API-0005",
            "Not supported request.",
            "API Server %s does not support this request.",
            ""),
    REQ_IMPROPERLY_FORMATTED(SeverityType.USER_AUDIT, "ERR-API-0006",
            "REST API request is improperly formed",
            "REST API request is improperly formed: %s",
            ""),
    REST_API_INTERNAL_SERVER_ERROR(SeverityType.USER_AUDIT, "ERR-API-0007",
            "An internal server error occured while processing the API call",
            "An internal server error occured while processing the API call : %s",
            ""),
    /**
     * Codes in this enum are not in numeric order; for example, the 4006 to 4010 VmStore block
     * comes after 5005. To keep codes distinct when adding one, check the whole list, not only the
     * nearby constants.
     */
    FAILED_TO_FIND_DEFAULT_ENITY(SeverityType.USER_AUDIT, "ERR-API-0102",
            "Failed to obtain default entity.",
            "Failed to find default entity of type '%s'.",
            ""),
    /**
     * Takes two arguments, the entity type and then its id. Passing only one makes String.format
     * throw MissingFormatArgumentException.
     */
    ERROR_MODIFYING_PROPERTIES(SeverityType.USER_AUDIT, "ERR-API-0103",
            "Error encountered while modifying properties.",
            "Error encountered while modifying properties of '%s' with id '%s'.",
            ""),
    /**
     * The template has no specifier, so the formatted text differs from the static message but
     * never includes caller arguments.
     */
    INVALID_SESSION_ERROR(SeverityType.USER_AUDIT, "ERR-API-0104",
            "Invalid session.",
            "Failed to authenticate user's session.",
            ""),
    FAILED_TO_FIND_DEFAULT_DATASTORE(SeverityType.USER_AUDIT, "ERR-API-0105",
            "Failed to retrieve datastore configuration.",
            "Failed to retrieve datastore configuration " +
                    "because the datastore may not be currently available.",
            ""),

    /**
     * DEBUG severity with an empty template: log writes the code and static message at debug level
     * to the support logger, so it shows only when that logger allows debug output.
     */
    FAILED_TO_AUTHENTICATE(SeverityType.DEBUG, "ERR-API-0110", "Failed to authenticate, " +
            "incorrect credentials.", "", ""),
    SESSION_LIMIT_REACHED(SeverityType.DEBUG, "ERR-API-0111", "Concurrent number of sessions" +
            " allowed reached a limit, cannot be allow new sessions..", "", ""),

    AUTHORIZATION_NOT_AVAILABLE(SeverityType.DEBUG, "ERR-API-0121", "No authorization available.", "", ""),
    AUTHORIZATION_EXPIRED(SeverityType.DEBUG, "ERR-API-0122", "Authorization expired.", "", ""),
    UNAUTHORIZED_API_ACCESS(SeverityType.DEBUG, "ERR-API-0123", "Unauthorized access attempt.", "", ""),
    INVALID_REST_API_CREDENTIALS(SeverityType.DEBUG, "ERR-API-0124", "Invalid credentials", "", ""),
    /**
     * A DEBUG entry that still takes two arguments, the user and then the reason. For example,
     * ("u1", "expired") gives "User u1. Reason: expired".
     */
    FAILED_TO_RESET_PASSWORD(SeverityType.DEBUG, "ERR-API-0125", "Failed to reset password.",
            "User %s. Reason: %s", ""),

    TE_CONTAINER_EMPTY(SeverityType.USER_AUDIT, "ERR-API-0201",
            "No entities found.",
            "No entities of type '%s' found in the entity container.",
            ""),
    ARGUMENT_LIST_EMPTY(SeverityType.USER_AUDIT, "ERR-API-0203",
            "Invalid request",
            "Argument '%s' is empty or null.",
            ""),
    FAILED_LOCATE_VM(SeverityType.USER_AUDIT, "ERR-API-0204",
            "Failed to locate Virtual Machine.",
            "Failed to locate Virtual Machine with id '%s'.",
            ""),
    /**
     * The template text "min:max" is literal and only one %s is present, so exactly one argument
     * is consumed.
     */
    INVALID_NUMERIC_FILTER(SeverityType.USER_AUDIT, "ERR-API-0300",
            "Invalid numeric filter.",
            "Invalid numeric filter. 2 values must be specified as min:max. %s",
            ""),
    NON_DEFAULT_DATASTORES_NOT_SUPPORTED(SeverityType.USER_AUDIT, "ERR-API-2001",
            "Datastores other than 'default datastore' are not supported.",
            "Datastores other than 'default datastore' are not supported.",
            ""),
    CREATE_REPL_LINK_FAILED(SeverityType.USER_AUDIT, "ERR-API-3001",
            "Failed to create replication path.",
            "Failed to create replication path between source IP " +
                    "'%s' and destination IP '%s'.",
            ""),
    /**
     * Takes four arguments in order: path, source, destination and the VM list. The embedded blank
     * line puts the VM list in its own paragraph of the formatted text.
     */
    DELETE_REPL_LINK_FAILED(SeverityType.USER_AUDIT, "ERR-API-3002",
            "Failed to delete replication path.",
            "Failed to delete replication path '%s' " +
                    "with source '%s' and destination '%s'.\n\nIt is being used by " +
                    "the following VMs '%s'.",
            ""),
    CREATE_REMOTE_COPY_CONFIG_FAILED(SeverityType.USER_AUDIT, "ERR-API-3003",
            "Failed to create remote clone configuration.",
            "Failed to create remote clone operation to destination '%s'.",
            ""),
    INVALID_CREATE_REPL_CONFIG_REQUEST(SeverityType.USER_AUDIT, "ERR-API-3101",
            "Invalid create repl config request.",
            "Create replication configuration request is invalid because %s",
            ""),
    INVALID_UPDATE_REPL_CONFIG_REQUEST(SeverityType.USER_AUDIT, "ERR-API-3102",
            "Invalid update repl config request.",
            "Update replication configuration request is invalid because %s",
            ""),
    INVALID_CLONE_CONFIG_REQUEST(SeverityType.USER_AUDIT, "ERR-API-3103",
            "Invalid clone config request.",
            "Create clone configuration is invalid because %s",
            ""),
    INVALID_ADD_LICNESE_REQUEST(SeverityType.USER_AUDIT, "ERR-API-3104",
            "Invalid add license request.",
            "Add license request is invalid because %s",
            ""),
    INVALID_CREATE_SNAPSHOT_REQUEST(SeverityType.USER_AUDIT, "ERR-API-3105",
            "Invalid create snapshot request.",
            "Create snapshot request is invalid because %s",
            ""),
    /**
     * A bare "%s" template makes the formatted message just the caller's text.
     */
    CREATE_SNAPSHOT_FAILED(SeverityType.USER_AUDIT, "ERR-API-3106",
            "Create snapshot failed.",
            "%s",
            ""),
    /**
     * Like most failure entries below, this uses a bare "%s" template, so the formatted text is
     * exactly the argument's string form. A null argument prints as "null", and the static message
     * is reachable only through getMessage.
     */
    DELETE_REPL_CONFIG_FAILED(SeverityType.USER_AUDIT, "ERR-API-3201",
            "Failed to unconfigure replication",
            "%s",
            ""),
    UPDATE_REPL_CONFIG_FAILED(SeverityType.USER_AUDIT, "ERR-API-3202",
            "Failed to update replication",
            "%s",
            ""),
    /**
     * The annotation is returned only by getAnnotaion. Neither formatting nor log reads it.
     */
    UPDATE_SYSTEM_REPL_CONFIG_FAILED(SeverityType.USER_AUDIT, "ERR-API-3203",
            "Failed to update system default replication",
            "%s",
            "Logs a user audit event that updating the system default " +
                    "replication has failed."
    ),
    CREATE_REPL_CONFIG_FAILED(SeverityType.USER_AUDIT, "ERR-API-3204",
            "Failed to configure replication",
            "%s",
            ""),
    INVALID_CLONE_REQUEST(SeverityType.USER_AUDIT, "ERR-API-3205",
            "Invalid clone request.",
            "%s",
            ""),
    CLONE_REQUEST_FAILED(SeverityType.USER_AUDIT, "ERR-API-3206",
            "Clone request failed.",
            "%s",
            ""),
    INVALID_UPDATE_SSSCHED_REQUEST(SeverityType.USER_AUDIT, "ERR-API-3501",
            "Invalid update snapshot schedule request.",
            "Update snapshot schedule request is invalid because %s",
            ""),
    UPDATE_SSSCHED_FAILED(SeverityType.USER_AUDIT, "ERR-API-3502",
            "Failed to update snapshot schedule.",
            "Failed to update snapshot schedule for VM '%s'.",
            ""),
    UPDATE_SYSTEM_SSSCHED_FAILED(SeverityType.USER_AUDIT, "ERR-API-3503",
            "System default schedule update.",
            "Failed to update to system default snapshot schedule.",
            ""),
    /**
     * Shares its static message with JOB_NOT_CANCELABLE, so callers telling the two apart must
     * compare constants or codes, not messages.
     */
    JOB_CANCEL_FAILED(SeverityType.USER_AUDIT, "ERR-API-3301",
            "Job not cancelled",
            "%s",
            ""),
    JOB_NOT_CANCELABLE(SeverityType.USER_AUDIT, "ERR-API-3302",
            "Job not cancelled",
            "Job '%s' is not cancelable.",
            ""),
    JOB_ACKNOWLEDGE_FAILED(SeverityType.USER_AUDIT, "ERR-API-3401",
            "Job not acknowledged",
            "%s",
            ""),

    INVALID_SEARCH_PARAMS_REQUEST(SeverityType.USER_AUDIT, "ERR-API-4001",
            "Invalid search request",
            "Failed to search for target '%s'.",
            ""),
    RESOURCE_TARGET_SEARCH_FAILED(SeverityType.USER_AUDIT, "ERR-API-4002",
            "Failed search for target",
            "Failed to return a search result for resource target '%s'.",
            ""),
    INVALID_QUERY_PARAMETER_VALUE(SeverityType.USER_AUDIT, "ERR-API-4003", "Invalid query parameter",
            "An invalid value was specified for one of the query parameters in the request URI. '%s'.",
            ""),
    INVALID_DATE_PARAMETER_VALUE(SeverityType.USER_AUDIT, "ERR-API-4004", "Invalid date parameter",
            "An invalid date value was specified for parameter '%s'.",
            ""),
    /**
     * Takes two arguments in order: the encoding value, then the query string.
     */
    UNSUPPORTED_PAGESPEC_CHARACTER_ENCODING(SeverityType.USER_AUDIT, "ERR-API-4005", "Unsupported character encoding",
            "Unsupported character encoding value '%s' was specified for query string: '%s'.",
            ""),


    LICENSE_DELETE_FAILED(SeverityType.USER_AUDIT, "ERR-API-5001",
            "Failed to delete license",
            "%s",
            ""),
    LICENSE_ADD_FAILED(SeverityType.USER_AUDIT, "ERR-API-5002",
            "Failed to save license",
            "%s",
            ""),
    LICENSE_SEARCH_FAILED(SeverityType.USER_AUDIT, "ERR-API-5003",
            "License lookup error",
            "%s",
            ""),
    MISSING_REPLICATION_LICENSE(SeverityType.USER_AUDIT, "ERR-API-5004",
            "Replication license error",
            "No replication license installed.",
            ""),
    ERROR_TESTING_LINK(SeverityType.USER_AUDIT, "ERR-API-5005",
            "Replication path test failed",
            "Replication path test failed for path that replicates to '%s'.",
            ""),

    // VmStore related errors.
    VMSTORE_SEARCH_FAILED(SeverityType.USER_AUDIT, "ERR-API-4006", "VmStore lookup error", "%s", ""),
    /**
     * Each VmStore entry uses a bare "%s" template, so the caller's text becomes the whole
     * formatted message.
     */
    VMSTORE_DELETE_FAILED(SeverityType.USER_AUDIT, "ERR-API-4007", "Failed to delete VmStore", "%s", ""),
    VMSTORE_ADD_FAILED(SeverityType.USER_AUDIT, "ERR-API-4008", "Failed to save VmStore", "%s", ""),
    VMSTORE_UPDATE_FAILED(SeverityType.USER_AUDIT, "ERR-API-4009", "Failed to update VmStore", "%s", ""),
    /**
     * Takes one argument, the URL, which is quoted in the output.
     */
    CREATE_REPORT_VMSTORE_LIST_DOWNLOADABLE_URL_FAILED(SeverityType.USER_AUDIT, "ERR-API-4010", "Failed to create VMstore list downloadable Url.", "Failed to create VMstore list downloadable Url '%s'.", ""),

    // SNMP target / user errors.
    SNMP_INVALID_REQUEST(SeverityType.USER_AUDIT, "ERR-API-3601", "Invalid update SNMP request.",
            "The request contains invalid value for attribute '%s'. Reason: %s",
            ""),
    /**
     * Takes the entity type as its single argument.
     */
    SNMP_CONFIG_ENTITY_NOT_FOUND(SeverityType.USER_AUDIT, "ERR-API-3602", "Failed to obtain requested entity.",
            "Failed to find the requested entity of type '%s'.",
            ""),
    SNMP_USER_NOT_FOUND(SeverityType.USER_AUDIT, "ERR-API-3603", "SNMP user not found.",
            "SNMP user '%s' does not exist.",
            ""),
    CREATE_SNMP_TARGET_FAILED(SeverityType.USER_AUDIT, "ERR-API-3604", "Failed to create SNMP trap target.",
            "Failed to create SNMP trap target '%s'.",
            ""),
    /**
     * Code 3615 breaks the 3604 to 3609 sequence. The static message matches
     * CREATE_SNMP_TARGET_FAILED, so only the code and the formatted text tell the two apart.
     */
    MAX_SNMP_TARGET_LIMIT_REACHED(SeverityType.USER_AUDIT, "ERR-API-3615", "Failed to create SNMP trap target.",
            "Failed to create SNMP trap target '%s'. Only 1 SNMP target is allowed.",
            ""),
    UPDATE_SNMP_TARGET_FAILED(SeverityType.USER_AUDIT, "ERR-API-3605", "Failed to update SNMP trap target.",
            "Failed to update SNMP trap target '%s' information.",
            ""),
    DELETE_SNMP_TARGET_FAILED(SeverityType.USER_AUDIT, "ERR-API-3606", "Failed to delete SNMP trap target.",
            "Failed to delete SNMP trap target '%s'.",
            ""),
    CREATE_SNMP_USER_FAILED(SeverityType.USER_AUDIT, "ERR-API-3607", "Failed to create SNMP user.",
            "Failed to create SNMP user '%s'.",
            ""),
    UPDATE_SNMP_USER_FAILED(SeverityType.USER_AUDIT, "ERR-API-3608", "Failed to update SNMP user.",
            "Failed to update SNMP user '%s' information.",
            ""),
    DELETE_SNMP_USER_FAILED(SeverityType.USER_AUDIT, "ERR-API-3609", "Failed to delete SNMP user.",
            "Failed to delete SNMP user '%s'.",
            ""),

    UPGRADE_FAILED(SeverityType.USER_AUDIT, "ERR-API-5006",
            "Upgrade failed.",
            "Failed to start upgrade.",
            ""),

    TEST_SNMP_FAILED(SeverityType.USER_AUDIT, "ERR-API-5007",
            "Test snmp failed.",
            "Test snmp failed.",
            ""),

    TEST_SYSLOG_FORWARDING_FAILED(SeverityType.USER_AUDIT, "ERR-API-5008",
            "Test syslog forwarding failed.",
            "Test syslog forwarding failed.",
            ""),

    /**
     * Takes two arguments, the field name and then the rest of the query. DEBUG severity sends it
     * to the support logger at debug level.
     */
    OBJECT_QUERY_FIELD_ERROR(SeverityType.DEBUG, "ERR-API-6000", "Object query failed.",
            "Unable to locate a Pelvemex object based on the field name '%s' and containing a remaining query of '%s'",
            "This error catches an incorrect object query field request."),

    /**
     * The only constant that passes a nested severity. log routes it by SUPPORT_ALERT alone, so
     * the nested USER_AUDIT is visible only through getNestedSeverities and
     * getNestedBaseSeverities.
     */
    USER_ACCOUNT_INTERNAL_SERVER_ERROR(SeverityType.SUPPORT_ALERT, "ERR-API-6001",
            "Internal error", "Internal error '%s'", "", SeverityType.USER_AUDIT),
    USER_ACCOUNT_INVALID_USER(SeverityType.USER_AUDIT, "ERR-API-6002",
            "Invalid user account", "Invalid user account '%s'", ""),
    USER_ACCOUNT_INVALID_PASSWORD(SeverityType.USER_AUDIT, "ERR-API-6003",
            "Invalid password", "Invalid password", ""),
    USER_ACCOUNT_ILLEGAL_ARGUMENT(SeverityType.USER_AUDIT, "ERR-API-6004",
            "Illegal argument", "Illegal argument: %s", ""),
    RBAC_EXT_CONFIG_SET(SeverityType.USER_AUDIT, "ERR-API-6005",
            "Configure directory service operation failed", "Configure directory service operation failed", ""),
    RBAC_EXT_CONFIG_GET(SeverityType.USER_AUDIT, "ERR-API-6006",
            "Get directory service operation failed", "Get directory service operation failed", ""),
    RBAC_EXT_CONFIG_TEST(SeverityType.USER_AUDIT, "ERR-API-6007",
            "External directory service test failed", "External directory service test failed", ""),
    CERT_CONFIG_ADD_CERTIFICATE(SeverityType.USER_AUDIT, "ERR-API-6008",
            "Upload certificate failed", "Upload certificate failed", ""),
    /**
     * The static message is longer than the template, so getFormattedMessage yields only "GUI
     * version mismatch." and the cache advice is reachable only through getMessage.
     */
    GUI_VERSION_MISMATCH(SeverityType.USER_AUDIT, "ERR-API-6009",
            "There is a version mismatch between the Pelvemex user interface and the server. " +
                    "You must clear the browser cache and restart the browser.", "GUI version mismatch.", ""),
    API_CUSTOM_ENFORCEMENT_FAILED(SeverityType.USER_AUDIT, "ERR-API-6010",
            "Custom API enforcement failed", "Custom API enforcement failed : %s", ""),
    REPL_LICENSE_ENFORCEMENT_FAILED(SeverityType.USER_AUDIT, "ERR-API-6011",
            "Replication license enforcement failed", "Replication license enforcement failed", ""),


    /**
     * The lone semicolon ends the constant list; new constants go above it. The trailing comma
     * before it is legal in an enum.
     */
    ;


    /**
     * log sends the USER_* severities here and the DEBUG and SUPPORT_* severities to
     * SYSLOG_SUPPORT, so log4j configuration for these two names decides where each entry ends up.
     */
    private static final Logger SYSLOG_USER = Logger.getLogger("syslog.user");
    private static final Logger SYSLOG_SUPPORT = Logger.getLogger("syslog.support");

    private String code;
    private String message;
    private String runtimeMessageTemplate;
    private SeverityType severityType;
    private String annotation;
    /**
     * The initializer runs before the constructor body, so the constructor's loop adds into an
     * existing list. The list stays empty for every constant that passes no nested types.
     */
    private List<SeverityType> nestedList = new ArrayList<>();

    /**
     * Severity comes first in the parameter list even though it is stored fourth. For constants
     * that give five arguments, nestedTypes is an empty array.
     */
    ErrorCodes(SeverityType severity, String code, String message, String messageTemplate,
            String annotation, SeverityType... nestedTypes) {
        this.code = code;
        this.message = message;
        this.runtimeMessageTemplate = messageTemplate;
        this.severityType = severity;
        this.annotation = annotation;
        // Copies the varargs into the list in their given order.
        for (SeverityType type : nestedTypes) {
            nestedList.add(type);
        }
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public com.pelvemex.log.SeverityType getBaseSeverityType() {
        // Two different types are named SeverityType; the fully qualified return type is the log
        // package's one, and the adapter converts the stored v110 value into it.
        return MessageBaseApiErrorCodeAdapter.adaptV110ServerityTypeToBaseSeverityType(
                this.severityType);
    }

    @Override
    public List<com.pelvemex.log.SeverityType> getNestedBaseSeverities() {
        // Passes this constant itself rather than its list, leaving it to the adapter to build the
        // converted list.
        return MessageBaseApiErrorCodeAdapter.adaptNestedV110ServerityTypeToBaseSeverityType(
                this);
    }

    @Override
    public SeverityType getSeverityType() {
        return severityType;
    }

    @Override
    public List<SeverityType> getNestedSeverities() {
        // Returns the field's own list object, not a copy.
        return nestedList;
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
     * A new PelvemexError is built on each call from UNKNOWN_ERROR's code and static message. No
     * runtime template is applied.
     */
    public static PelvemexError getUnknownError() {
        return new PelvemexError(UNKNOWN_ERROR.code, UNKNOWN_ERROR.message);
    }

    @Override
    public String getAnnotaion() {
        // The name must match the interface method it overrides, so its spelling has to stay as it
        // is.
        return this.annotation;
    }

    @Override
    public String getFormattedMessage(Object... args) {
        // The formatted template is written to read on its own and is used in place of the static
        // message. For example, REQ_IMPROPERLY_FORMATTED with "bad json" yields
        // "REST API request is improperly formed: bad json". An empty template yields the static
        // message. Passing fewer arguments than the template has %s specifiers makes String.format
        // throw, and extra arguments are ignored.
        if (runtimeMessageTemplate.isEmpty()) {
            // Constants given "" as their template fall back to the static message here, so they
            // never reach String.format.
            return this.message;
        }
        // Only the template is parsed for specifiers. Arguments are inserted through %s, so a
        // percent sign inside an argument is printed as is.
        return String.format(runtimeMessageTemplate, args);
    }

    /**
     * This method is not part of the ErrorCode interface, so callers must hold an ErrorCodes value
     * to use it.
     */
    public String getFormattedMessageWithCode(Object... args) {
        // The result starts with a space, e.g. " [ERR-API-0002] Unknown error" for
        // UNKNOWN_ERROR with no arguments.
        return " [" + this.code + "] " + getFormattedMessage(args);
    }

    public void log(Object... args) {
        // Delegates to the static overload with this constant, so both entry points share one
        // routing switch.
        log(this, args);
    }

    /**
     * Writes the formatted message of the given error code to the syslog logger that matches its
     * severity.
     *
     * @param codes the error code to log
     * @param args  arguments for the runtime message template
     */
    public static void log(ErrorCodes codes, Object... args) {
        // Each case builds "code: formatted message" with a prefix chosen by severity. Formatting
        // happens inside the case, so a template and argument mismatch throws before anything is
        // logged.
        switch (codes.severityType) {
            case DEBUG: {
                // DEBUG and SUPPORT_NOTICE share the support logger and differ only in log level:
                // debug versus info.
                SYSLOG_SUPPORT.debug(codes.code + ": " + codes
                        .getFormattedMessage(args));
                break;
            }
            case SUPPORT_NOTICE: {
                SYSLOG_SUPPORT.info(codes.code + ": " + codes
                        .getFormattedMessage(args));
                break;
            }
            // Alerts
            case SUPPORT_ALERT: {
                // Alerts use the same info level as notices and are marked only by the "ALERT:"
                // prefix, so filtering them means matching that text.
                SYSLOG_SUPPORT
                        .info("ALERT:" + codes.code + ": " + codes
                                .getFormattedMessage(args));
                break;
            }
            case USER_AUDIT:
                // All three user severities log at warn and differ only in prefix. For example,
                // REQ_IMPROPERLY_FORMATTED with "bad json" logs "USER:AUDIT:ERR-API-0006: REST API
                // request is improperly formed: bad json".
                SYSLOG_USER.warn("USER:AUDIT:" + codes.code + ": " + codes
                        .getFormattedMessage(args));
                break;
            case USER_NOTICE: {
                SYSLOG_USER.warn("USER:NOTICE:" + codes.code + ": " + codes
                        .getFormattedMessage(args));
                break;
            }
            case USER_ALERT: {
                SYSLOG_USER.warn("USER:ALERT:" + codes.code + ": " + codes
                        .getFormattedMessage(args));
                break;
            }
            default:
                // Reached only for a SeverityType outside the six cases. The constants here use
                // only DEBUG, SUPPORT_NOTICE, SUPPORT_ALERT and USER_AUDIT, so none of them reach
                // it.
                throw new IllegalArgumentException("Unsure how to handle severity " +
                        codes.severityType.toString());
        }
    }

    @Override
    public String getIdentifier() {
        // Delegates to getCode, so the identifier always equals the error code string, for example
        // "ERR-API-0001".
        return getCode();
    }
}
