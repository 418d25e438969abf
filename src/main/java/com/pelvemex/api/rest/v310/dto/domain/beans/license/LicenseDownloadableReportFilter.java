package com.pelvemex.api.rest.v310.dto.domain.beans.license;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v310.dto.domain.beans.DownloadableReportFilter;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents the parameters to control the report that gets downloaded.
 */
@TgcOnly
@XmlRootElement
public class LicenseDownloadableReportFilter extends DownloadableReportFilter {
    /**
     * Stays null until set. The getter and setter share the caller's list.
     */
    private List<LicenseReportField> attributes;

    /**
     * Constants marshal as their names, so renaming Key or Description changes the values sent and
     * accepted.
     */
    @XmlEnum(String.class)
    public static enum LicenseReportField {
        Key,
        Description
    }

    public LicenseDownloadableReportFilter() {
    }

    /**
     * The license report fields to be included in the report.
     */
    @XmlAttribute
    public List<LicenseReportField> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<LicenseReportField> attributes) {
        this.attributes = attributes;
    }
}
