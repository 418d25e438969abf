/*
 * Validates string properties and reports failures as a checked exception that carries a list of
 * PelvemexError entries, each tagged with a code from ObjValidationErrorCode. Each check method
 * follows one pattern: on failure it builds an ObjValidationExceptionList holding a single error,
 * logs it at warn level through logException, then throws it, so the problem shows up in the log
 * and at the caller. The file also converts between manager ids and names by adding or stripping a
 * leading '<', and writes and reads snapshot tags of the form key=value,key=value.
 */
package com.pelvemex.vm.generic.info;

import com.pelvemex.api.rest.vcommon.dto.PelvemexError;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Utils {
    private static final Logger logger = Logger.getLogger("generic");

    /**
     * All validation errors
     */
    public static enum ObjValidationErrorCode {
        OBJ_ID_NOT_FOUND("OBJ_ID_NOT_FOUND"),
        OBJ_ID_ALREADY_FOUND("OBJ_ID_ALREADY_FOUND"),
        OBJ_PROPERTY_EXCEEDS_MAX_LEN("OBJ_PROPERTY_EXCEEDS_MAX_LEN"),
        OBJ_NAMESPACE_NOT_VALID("OBJ_NAMESPACE_NOT_VALID"),
        OBJ_PROPERTY_NULL_OR_EMPTY("OBJ_PROPERTY_NULL_OR_EMPTY"),
        OBJ_PATH_VALIDATION_FAILED("OBJ_PATH_VALIDATION_FAILED"),
        OBJ_DATAPROTOCOL_INVALID("OBJ_DATAPROTOCOL_INVALID"),
        OBJ_DATAPROTOCOL_NOT_SAME("OBJ_DATAPROTOCOL_NOT_SAME"),
        OBJ_ADAPTATION_FAILED("OBJ_ADAPTATION_FAILED"),
        OBJ_DUPLICATE("OBJ_DUPLICATE");
        private final String text;

        private ObjValidationErrorCode(String txt) {
            text = txt;
        }

        public String getText() {
            return text;
        }

        public String toString() {
            return text;
        }

        /**
         * Matches on the code text ignoring case, so "obj_duplicate" yields OBJ_DUPLICATE; unknown
         * text, and null (equalsIgnoreCase(null) is false), yield null rather than an exception.
         */
        public static ObjValidationErrorCode fromString(String s) {
            for (ObjValidationErrorCode v : values()) {
                if (v.getText().equalsIgnoreCase(s)) {
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Lets several validation failures travel in one exception; callers can collect errors with
     * addError and throw only once the list is non-empty, as VmInfo.validate does.
     */
    public static class ObjValidationExceptionList extends Exception {
        private List<PelvemexError> errors = new ArrayList<PelvemexError>();

        public ObjValidationExceptionList(String message) {
            super(message);
        }

        public List<PelvemexError> getErrors() {
            return errors;
        }

        /**
         * A null argument empties the current list in place; any other list is kept by reference,
         * so later changes the caller makes to it show up here.
         */
        public void setErrors(List<PelvemexError> errors) {
            if (errors == null) {
                this.errors.clear();
                return;
            }
            this.errors = errors;
        }

        public void addError(PelvemexError e) {
            errors.add(e);
        }

        /**
         * Produces "message:ClassName" when a message exists, then one line per error, so a logged
         * exception shows every collected problem.
         */
        public String toString() {
            String ret = getClass().getName();
            String message = getLocalizedMessage();
            if (message != null) {
                ret = message + ":" + ret;
            }
            for (PelvemexError e : errors) {
                ret += "\n" + e.toString();
            }
            return ret;
        }
    }

    public static void logException(Throwable e) {
        logger.warn(String.format("Utils exception: %s %s", e.toString(), Log.backtrace(e)));
    }

    /**
     * Null is tested before isEmpty so a null string is reported instead of raising a
     * NullPointerException; callers run this first so later checks can assume a non-null string.
     */
    public static void checkForNullorEmpty(String s, String prefixForException) throws ObjValidationExceptionList {
        if ((s == null) || (s.isEmpty())) {
            ObjValidationExceptionList eL = new ObjValidationExceptionList("checkForNullorEmpty");
            PelvemexError err = new PelvemexError(ObjValidationErrorCode.OBJ_PROPERTY_NULL_OR_EMPTY.toString(),
                    prefixForException + " cant be empty or null");
            // No object id exists while a single property is being checked, so the error carries
            // no target.
            err.setTargetId(null);
            eL.addError(err);
            logException(eL);
            throw eL;
        }
    }

    /**
     * Requires a non-null string because it calls length(); a string exactly len characters long
     * passes, and len + 1 fails.
     */
    public static void checkForMaxLength(String s, int len, String prefixForException) throws ObjValidationExceptionList {
        if (s.length() > len) {
            ObjValidationExceptionList eL = new ObjValidationExceptionList("checkForMaxLength");
            PelvemexError err = new PelvemexError(ObjValidationErrorCode.OBJ_PROPERTY_EXCEEDS_MAX_LEN.toString(),
                    prefixForException + " cant be greater than " + len);
            err.setTargetId(null);
            eL.addError(err);
            logException(eL);
            throw eL;
        }
    }

    /**
     * Requires a non-null string; only a prefix match counts, so with namespace "ns" the id "nsA"
     * passes and "A-ns" fails.
     */
    public static void checkForNamespace(String s, String ns, String prefixForException) throws ObjValidationExceptionList {
        if (!s.startsWith(ns)) {
            ObjValidationExceptionList eL = new ObjValidationExceptionList("checkForNamespace");
            PelvemexError err = new PelvemexError(ObjValidationErrorCode.OBJ_NAMESPACE_NOT_VALID.toString(),
                    prefixForException + " not with valid namespace");
            err.setTargetId(null);
            eL.addError(err);
            logException(eL);
            throw eL;
        }
    }

    /**
     * Prefixes '<' to mark a manager name, e.g. "abc" becomes "<abc";
     * adaptGenericManagerNameToDisplayName reverses it.
     */
    public static String adaptGenericManagerIdToName(String id) {
        return "<" + id;
    }

    public static String adaptGenericManagerNameToDisplayName(String name) {
        // The assertion runs only when assertions are enabled; otherwise shorter names go on to
        // the prefix test unchanged.
        assert name.length() >= 2;
        if (name.startsWith("<")) {
            return name.substring(1);
        }
        return name;
    }

    /**
     * Builds the format entry first, then adds the manager-type and data-protocol entries only
     * when their sources are non-null, each joined with ','; a null vm gives null, not an empty
     * tag.
     */
    public static String createSnapshotTag(VirtualMachine vm) {
        if (vm != null) {
            StringBuilder b = new StringBuilder();
            b.append(Constants.GENERIC_FORMAT_KEY + "=" + "generic");
            if (vm.getHypervisorSubType() != null) {
                b.append(",");
                b.append(Constants.GENERIC_OBJ_MANANGER_TYPE_KEY + "=" + vm.getHypervisorSubType());
            }
            if (vm.getConfigurationFile() != null) {
                b.append(",");
                // Assumes a configuration file that is present also has a data protocol, since
                // getName() is called on it directly.
                b.append(Constants.GENERIC_DATA_PROTOCOL_KEY + "=" + vm.getConfigurationFile().getDataProtocol().getName());
            }
            return b.toString();
        } else {
            return null;
        }
    }

    /**
     * Parses the string tag to a Map. Tag format 'key1=value1,key2=value2,...'
     *
     * @param input
     * @return Map
     */
    public static Map<String, String> parseSnapshotTag(String input) {
        // An empty or null input yields an empty map, never null.
        Map<String, String> res = new HashMap<>();
        if (StringUtils.isNotEmpty(input)) {
            String[] elements = input.split(",");
            for (String element : elements) {
                String[] tokens = element.split("=");
                // Pieces without exactly one '=' are dropped: for "a=1, b = 2,c,x=y=z" the result
                // is {a=1, b=2}, so values containing ',' or '=' cannot round-trip through
                // createSnapshotTag.
                if (tokens.length == 2) {
                    res.put(tokens[0].trim(), tokens[1].trim());
                }
            }
        }
        return res;
    }
}
