package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.ErrorCode;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * Representation of exception, referred to as an error, in the REST API.
 */
@XmlRootElement
public class PelvemexError extends com.pelvemex.api.rest.vcommon.dto.PelvemexError {

    public PelvemexError() {
    }

    public PelvemexError(String c, String m) {
        super(c, m);
    }

    /**
     * Create a new PelvemexError with the error code and the runtime message based on the passed arguments.
     *
     * @param er   ErrorCode.
     * @param args Additional data.
     * @return PelvemexError with all the data loaded.
     */
    public static PelvemexError getError(ErrorCode er, Object... args) {
        // The message starts as the code's plain message and is replaced only if the template is
        // formatted below.
        final PelvemexError result = new PelvemexError(er.getCode(), er.getMessage());
        String rtMsg = er.getRuntimeMessageTemplate();
        // countMatches yields 0 for a null template, which then leads to the fallback below.
        int substitutionCount = StringUtils.countMatches(rtMsg, "%s");

        // Fall back to the error message as template when the runtime template has no placeholders
        if (substitutionCount == 0 && er.getMessage().indexOf("%s") != -1) {
            rtMsg = er.getMessage();
            substitutionCount = StringUtils.countMatches(rtMsg, "%s");
        }

        // Formatting needs at least as many args as placeholders. Extra args are ignored, and too
        // few leave both message and title untouched. For example, "%s at %s" with (13, "a") gives
        // "13 at a".
        if (substitutionCount > 0 && args != null && args.length > 0) {
            if (args.length >= substitutionCount) {
                result.setMessage(String.format(rtMsg, args));
                // A plain message becomes the title. A message that is itself a template would
                // show raw placeholders, so the generic title "Error" is used instead.
                if (er.getMessage().indexOf("%s") == -1) {
                    result.setTitle(er.getMessage());
                } else {
                    result.setTitle("Error");
                }
            }
        }
        return result;
    }

    /**
     * Create a new PelvemexError with the error code and the runtime message based on the passed arguments.
     *
     * @param errCode Error code.
     * @param errMsg  Error message for display.
     * @param rtMsg   Runtime message template.
     * @param args    Arguments for the runtime message template.
     * @return PelvemexError with all the data loaded.
     */
    public static PelvemexError createError(String errCode, String errMsg, String rtMsg, Object... args) {
        PelvemexError result = new PelvemexError(errCode, errMsg);
        // Same rules as getError, but with the code, message and template passed in directly.
        int substitutionCount = StringUtils.countMatches(rtMsg, "%s");

        // Fall back to the error message as template when the runtime template has no placeholders
        if (substitutionCount == 0 && errMsg.indexOf("%s") != -1) {
            rtMsg = errMsg;
            substitutionCount = StringUtils.countMatches(rtMsg, "%s");
        }

        if (substitutionCount > 0 && args != null && args.length > 0) {
            if (args.length >= substitutionCount) {
                result.setMessage(String.format(rtMsg, args));
                if (errMsg.indexOf("%s") == -1) {
                    result.setTitle(errMsg);
                } else {
                    result.setTitle("Error");
                }
            }
        }
        return result;
    }

    /**
     * Create a new PELVEMEX error without any runtime arguments.
     */
    public static PelvemexError getError(ErrorCode er) {
        // The cast passes null as the whole array, not as one null argument, so no formatting
        // happens.
        return getError(er, (Object[]) null);
    }

    public static void main(String[] args) {
        ErrorCodes e = ErrorCodes.DELETE_REPL_LINK_FAILED;
        System.out.println("Error message e: " + e.getRuntimeMessageTemplate());
        PelvemexError f = PelvemexError.getError(ErrorCodes.DELETE_REPL_LINK_FAILED, 13, "ttha13");
        System.out.println("Error message f: " + f.getMessage());
        ErrorCodes g = ErrorCodes.DELETE_REPL_LINK_FAILED;
        System.out.println("Error message g: " + g.getRuntimeMessageTemplate());
        PelvemexError h = PelvemexError.getError(ErrorCodes.DELETE_REPL_LINK_FAILED, 23, "ttha23");
        System.out.println("Error message h: " + h.getMessage());
    }

}
