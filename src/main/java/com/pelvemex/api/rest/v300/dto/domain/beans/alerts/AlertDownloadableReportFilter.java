/*
 * Extends the downloadable report filter with a list of alert fields chosen for a report. JAXB
 * writes each enum constant as a string equal to its name, so renaming a constant changes the
 * value clients send and receive.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.alerts;

import com.pelvemex.api.rest.v110.dto.domain.beans.DownloadableReportFilter;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class AlertDownloadableReportFilter extends DownloadableReportFilter {
    /**
     * Report filters for Alert Class.
     */
    @XmlEnum(String.class)
    public static enum AlertReportField {
        uuid,
        source,
        message,
        comment,
        severity,
        state,
        isEmailSent,
        notifiedTimestamp
    }

    /**
     * Alert properties in the report
     */
    private List<AlertReportField> attributes;

    @XmlAttribute
    public List<AlertReportField> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AlertReportField> attributes) {
        this.attributes = attributes;
    }
}
