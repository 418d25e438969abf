/*
 * Carries an error's code, message, optional title, cause and target so it can be written as an
 * XML root element. The cause object itself stays out of the XML, and only its message text
 * travels, through causeDetails. The static factories build instances from an ErrorCode or from
 * raw strings. They fill %s placeholders from a runtime template, or from the message when the
 * template has none, and they choose a title. A further factory returns one of two versioned
 * subclasses, picked by class token.
 */
package com.pelvemex.api.rest.vcommon.dto;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

/**
 * Error class used to handle errors reported by data service.
 *
 */
@XmlRootElement
@Undocumented
public class PelvemexError extends PelvemexObject {

    private String code;

    private String message;

    private Throwable cause;

    /**
     * Default value: ""
     */
    private String causeDetails = "";

    private String targetId;

    private String targetName;

    private String title;

    public PelvemexError() {
    }

    public PelvemexError(String c, String m) {
        super();
        this.code = c;
        this.message = m;
    }

    /**
     * Error code for the specific error.
     *
     * @return
     */
    @XmlAttribute
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Error message.
     *
     * @return
     */
    @XmlAttribute
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Title text for error message.
     *
     * @return
     */
    @XmlAttribute
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The cause of the specific error.
     *
     * @return
     */
    @XmlTransient
    public Throwable getCause() {
        return cause;
    }

    /**
     * Error details.
     *
     * @return
     */
    @XmlAttribute
    public String getCauseDetails() {
        return causeDetails;
    }

    public void setCauseDetails(String s) {
        this.causeDetails = s;
    }

    @XmlAttribute
    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
        // Copying the text is what lets the cause reach clients, since getCause is excluded from
        // XML.
        if (cause != null && cause.getMessage() != null) {
            setCauseDetails(cause.getMessage());
        } else {
            setCauseDetails("");
        }
    }

    /**
     * The result always has the ErrorCode's code and plain message. Message and title change only
     * when substitution runs.
     */
    public static PelvemexError getError(ErrorCode er, Object... args) {

        PelvemexError result = new PelvemexError(er.getCode(), er.getMessage());

        String rtMsg = er.getRuntimeMessageTemplate();

        // Commons-lang counts a null template as zero placeholders, so a null template falls
        // through to the message check below.
        int substitutionCount = StringUtils.countMatches(rtMsg, "%s");

        // If no message substitution points exist, checks if
        // the textual message contains them. If so, sets the
        // runtime message to the textual message and processes
        // the message substitution.
        if (substitutionCount == 0 && er.getMessage().indexOf("%s") != -1) {
            rtMsg = er.getMessage();
            substitutionCount = StringUtils.countMatches(rtMsg, "%s");
        }

        // Substitution needs at least as many args as placeholders. Extra args are ignored by
        // String.format, while too few skip substitution entirely. For example, message "Not
        // found" with template "Host %s missing" and args {"h1"} gives message "Host h1 missing"
        // and title "Not found".
        if (substitutionCount > 0 && args != null && args.length > 0 && args.length >= substitutionCount) {
            result.setMessage(String.format(rtMsg, args));
            // When the formatted text came from the message itself, the raw message is no longer a
            // usable title, so a generic one is set.
            if (er.getMessage().indexOf("%s") == -1) {
                result.setTitle(er.getMessage());
            } else {
                // Generic title.
                result.setTitle("Error");
            }
        }

        return result;

    }

    /**
     * Follows the same steps as getError(ErrorCode, Object...), with code, message and template
     * passed in directly.
     */
    public static PelvemexError createError(String errCode, String errMsg, String rtMsg, Object... args) {

        PelvemexError result = new PelvemexError(errCode, errMsg);

        int substitutionCount = StringUtils.countMatches(rtMsg, "%s");

        // If no message substitution points exist, checks if
        // the textual message contains them. If so, sets the
        // runtime message to the textual message and processes
        // the message substitution.
        if (substitutionCount == 0 && errMsg.indexOf("%s") != -1) {
            rtMsg = errMsg;
            substitutionCount = StringUtils.countMatches(rtMsg, "%s");
        }

        if (substitutionCount > 0 && args != null && args.length > 0 && args.length >= substitutionCount) {
            result.setMessage(String.format(rtMsg, args));
            if (errMsg.indexOf("%s") == -1) {
                result.setTitle(errMsg);
            } else {
                // Generic title.
                result.setTitle("Error");
            }
        }

        return result;
    }

    /**
     * The null array fails the args check, so the result carries only the code and plain message.
     */
    public static PelvemexError getError(ErrorCode er) {
        return getError(er, (Object[]) null);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Error code: " + code);
        sb.append(" Message: " + message);
        sb.append(" Cause details: " + causeDetails);
        return sb.toString();
    }

    /**
     * Class tokens are compared by identity, so only the two exact versioned classes match. Any
     * other class, including null, yields the base type.
     */
    public static PelvemexError initializePelvemexErrorWithVersion(Class<?> errorVersion) {
        if (errorVersion == com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError.class) {
            return new com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError();
        } else if (errorVersion == com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError.class) {
            return new com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError();
        } else {
            return new PelvemexError();
        }
    }
}
