package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.sm.common.util.DateFormatISO8601;

import java.text.ParseException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;

/**
 * Filter parameters for requesting a downloadable report.
 */
@XmlType
public abstract class DownloadableReportFilter extends PelvemexObject {

    /**
     * The format of the downloaded report
     */
    @XmlEnum(String.class)
    public enum ReportFormat {

        /**
         * Sent as the constant name, CSV or JSON. The format stays null until it is set.
         */
        CSV, JSON

    }

    /**
     * The format of the downloaded report
     */
    private ReportFormat format;

    /**
     * The filename of the report that the client wants to receive. e.g. 'C:\reports\1HRReport.CSV'
     */
    private String attachment;

    /**
     * The ISO 8601 date and time of the start of the period for which the client wants data
     */
    private String since;

    /**
     * The ISO 8601 date and time of the end of the period for which the client wants data
     */
    private String until;


    @XmlAttribute
    public ReportFormat getFormat() {
        return format;
    }

    public void setFormat(ReportFormat format) {
        this.format = format;
    }

    @XmlAttribute
    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    /**
     * The ISO 8601 date and time of the start of the period for which the client wants data.
     *
     * @return String ISO 8601 string date e.g. "2014-06-24T18:15:00.000-07:00".
     */
    @XmlAttribute
    public String getSince() {
        return since;
    }

    /**
     * @param since The ISO 8601 date and time of the start of the period for which the client wants data.
     * @throws PelvemexException invalid format of the date string.
     */
    public void setSince(String since) throws PelvemexException {
        // date format is ISO 8601 e.g. "2014-06-24T18:15:00.000-07:00"
        try {
            // A null or blank value is ignored, so an earlier since value stays in place rather
            // than being cleared.
            if (!StringUtils.isBlank(since)) {
                // Parsing only validates. The original text is stored, not a normalized form of
                // the parsed date.
                DateFormatISO8601.parse(since);
                this.since = since;
            }
        } catch (ParseException e) {
            // On a bad date the field keeps its old value, and the error message is filled with
            // the parameter name since.
            throw new PelvemexException(PelvemexError.getError(ErrorCodes.INVALID_DATE_PARAMETER_VALUE, "since")
                    .getMessage());
        }
    }


    /**
     * The ISO 8601 date and time of the end of the period for which the client wants data.
     *
     * @return String ISO 8601 string date e.g. "2014-06-24T18:15:00.000-07:00"
     */
    @XmlAttribute
    public String getUntil() {
        return until;
    }

    /**
     * @param until The ISO 8601 date and time of the end of the period for which the client wants data.
     * @throws PelvemexException invalid format of the date string.
     */
    public void setUntil(String until) throws PelvemexException {
        // date format is ISO 8601 e.g. "2014-06-24T18:15:00.000-07:00"
        try {
            // Same rules as setSince: blank input leaves until unchanged, and the text is stored
            // only after it parses. Nothing here checks that since comes before until.
            if (!StringUtils.isBlank(until)) {
                DateFormatISO8601.parse(until);
                this.until = until;
            }
        } catch (ParseException e) {
            throw new PelvemexException(PelvemexError.getError(ErrorCodes.INVALID_DATE_PARAMETER_VALUE, "until")
                    .getMessage());
        }
    }
}
