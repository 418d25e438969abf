package com.pelvemex.api.rest.v310.dto.domain.beans.svg;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v310.dto.domain.beans.DownloadableReportFilter;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Specify the various filters defined against a Service Group request
 *
 */
@TgcOnly
@XmlRootElement
public class SvgDownloadableReportFilter extends DownloadableReportFilter {

    /**
     * Constants are written by their names, so renaming one changes the accepted value.
     */
    @XmlEnum(String.class)
    public enum SvgReportField {

        Name,
        Description,
        NamePatterns,
        HypervisorPaths,
        GroupsPrioritiesHigher,
        MemberCount,
        SnapshotSchedules
    }

    /**
     * As an attribute, the list is written as one whitespace-separated value, such as "Name
     * MemberCount".
     */
    private List<SvgReportField> attributes;

    /**
     * A list of fields that specifies what attributes of the service group have to be reported.
     */
    @XmlAttribute
    public List<SvgReportField> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<SvgReportField> attributes) {
        this.attributes = attributes;
    }
}
