/*
 * An error type for this API version. It extends the common PelvemexError with an optional list of
 * nested errors and provides static factories. getError unpacks an ErrorCode into code, message
 * and runtime template and passes them to createError. createError picks a format string, fills it
 * when there are enough arguments, and sets the title. createIntegrationError sets code, message
 * and title directly, with no formatting. main prints sample messages for one error code.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.ErrorCode;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * Error with an optional list of nested errors.
 * 
 */

@XmlRootElement
public class PelvemexError extends com.pelvemex.api.rest.vcommon.dto.PelvemexError {
    private List<PelvemexError> errors;

    public PelvemexError() {
    }

    public PelvemexError(String c, String m) {
        super(c, m);
    }

    @XmlElement
    public List<PelvemexError> getErrors() {
        return errors;
    }

    public void setErrors(List<PelvemexError> errors) {
        this.errors = errors;
    }

    public static PelvemexError getError(ErrorCode er, Object... args) {
        return createError(er.getCode(), er.getMessage(), er.getRuntimeMessageTemplate(), args);
    }

    /**
     * Creates an Error instance and populates fields.
     * 
     * @param errCode
     *            Error code
     * @param errMsg
     *            Error message
     * @param rtMsg
     *            Run time message
     * @param args
     *            Any replaceable params
     * @return the created error
     */
    public static PelvemexError createError(String errCode, String errMsg, String rtMsg, Object... args) {
        PelvemexError result = new PelvemexError(errCode, errMsg);
        // countMatches returns 0 for a null template, so a missing runtime template falls through
        // to the errMsg check below.
        int substitutionCount = StringUtils.countMatches(rtMsg, "%s");
        // If the runtime template has no placeholder, errMsg serves as the template when it has
        // one. For example, rtMsg "Delete failed" with errMsg "Link %s not found" formats errMsg.
        if (substitutionCount == 0 && errMsg != null && errMsg.indexOf("%s") != -1) {
            rtMsg = errMsg;
            substitutionCount = StringUtils.countMatches(rtMsg, "%s");
        }
        result.setTitle("Error");
        // Formatting runs only when there is at least one %s and the args cover every placeholder.
        // With two placeholders and one argument, the message stays as the constructor set it and
        // the title stays "Error". Extra arguments are ignored by String.format.
        if (substitutionCount > 0 && args != null && args.length > 0 && args.length >= substitutionCount) {
            result.setMessage(String.format(rtMsg, args));
            // The title becomes errMsg only when errMsg is not itself the template. For example,
            // errMsg "Delete failed" with rtMsg "Link %s on %s" and args (13, "x") gives message
            // "Link 13 on x" and title "Delete failed".
            if (errMsg != null && errMsg.indexOf("%s") == -1) {
                result.setTitle(errMsg);
            }
        }
        return result;
    }

    public static PelvemexError createIntegrationError(String errCode, String errMsg, String title) {
        PelvemexError result = new PelvemexError(errCode, errMsg);
        result.setTitle(title);
        return result;
    }

    public static PelvemexError getError(ErrorCode er) {
        // Casting null to Object[] passes a null array, not an array holding one null. createError
        // therefore skips formatting.
        return getError(er, (Object[]) null);
    }

    public static void main(String[] args) {
        ErrorCodes e = ErrorCodes.DELETE_REPL_LINK_FAILED;
        System.out.println("Error message e: " + e.getRuntimeMessageTemplate());
        PelvemexError f = getError(ErrorCodes.DELETE_REPL_LINK_FAILED, 13, "ttha13");
        System.out.println("Error message f: " + f.getMessage());
        ErrorCodes g = ErrorCodes.DELETE_REPL_LINK_FAILED;
        System.out.println("Error message g: " + g.getRuntimeMessageTemplate());
        PelvemexError h = getError(ErrorCodes.DELETE_REPL_LINK_FAILED, 23, "ttha23");
        System.out.println("Error message h: " + h.getMessage());
    }
}
