/*
 * An abstract base for downloadable report filters. It holds the output format, an attachment
 * string and a since/until time window, all bound as XML attributes, and subclasses add their own
 * column lists. The since and until setters check their text with DateFormatISO8601.parse before
 * storing it. A parse failure becomes a PelvemexException whose message is built by
 * PelvemexError.getError from INVALID_DATE_PARAMETER_VALUE. Blank input is skipped, so a field
 * keeps whatever value it held before.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.text.ParseException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

@XmlType()
public abstract class DownloadableReportFilter extends PelvemexObject {

    @XmlEnum(String.class)
    public enum ReportFormat {
        CSV,
        JSON
    };

    /**
     * Null until setFormat is called, because no default format is chosen here.
     */
    private ReportFormat format;

    private String attachment;

    /**
     * Kept as the caller's original text rather than a parsed date. Parsing in setSince only
     * checks the text.
     */
    private String since;

    /**
     * Kept as text, like since. The two bounds are not compared with each other, so since may lie
     * after until.
     */
    private String until;

    @XmlAttribute
    public ReportFormat getFormat() {
        return format;
    }

    public void setFormat(final ReportFormat format) {
        this.format = format;
    }

    @XmlAttribute
    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(final String attachment) {
        this.attachment = attachment;
    }

    @XmlAttribute
    public String getSince() {
        return since;
    }

    /**
     * A blank value is ignored and keeps any earlier since value instead of clearing it. A
     * non-blank value is stored only if it parses. Otherwise a PelvemexException naming the value
     * and "since" is thrown, and the field is left unchanged.
     */
    public void setSince(String since) throws PelvemexException {
        try {
            if (!StringUtils.isBlank(since)) {
                // The parsed result is thrown away. The call only rejects bad input, and the
                // stored value is the caller's exact string.
                DateFormatISO8601.parse(since);
                this.since = since;
            }
        } catch (final ParseException e) {
            throw new PelvemexException(
                    PelvemexError.getError(ErrorCodes.INVALID_DATE_PARAMETER_VALUE, since, "since").getMessage());
        }
    }

    @XmlAttribute
    public String getUntil() {
        return until;
    }

    /**
     * Follows the same rules as setSince. A blank value is ignored, and an unparseable one throws
     * with "until" named in the message.
     */
    public void setUntil(String until) throws PelvemexException {
        try {
            if (!StringUtils.isBlank(until)) {
                DateFormatISO8601.parse(until);
                this.until = until;
            }
        } catch (final ParseException e) {
            throw new PelvemexException(
                    PelvemexError.getError(ErrorCodes.INVALID_DATE_PARAMETER_VALUE, until, "until").getMessage());
        }
    }
}
