/*
 * Adds to the shared downloadable-report filter a list of alert columns to include, chosen from a
 * fixed set of field names.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.alerts;

import com.pelvemex.api.rest.v310.dto.domain.beans.DownloadableReportFilter;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AlertDownloadableReportFilter extends DownloadableReportFilter {

    @XmlEnum(String.class)
    public enum AlertReportField {
        uuid, source, message, comment, severity, state, isEmailSent, notifiedTimestamp;
    }

    private List<AlertReportField> attributes;

    @XmlAttribute
    public List<AlertReportField> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AlertReportField> attributes) {
        this.attributes = attributes;
    }

}
