/*
 * Extends the v110 appliance alert under the same simple name, adding the UUID and display name of
 * the source appliance. JAXB writes each of the two as an XML attribute through its getter.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.alerts;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ApplianceAlert extends com.pelvemex.api.rest.v110.dto.domain.beans.alerts.ApplianceAlert {
    private String sourceApplianceUuid;

    private String sourceApplianceDisplayName;

    /**
     * A null value leaves this attribute out of the marshalled XML.
     */
    @XmlAttribute
    public String getSourceApplianceUuid() {
        return sourceApplianceUuid;
    }

    public void setSourceApplianceUuid(String sourceApplianceUuid) {
        this.sourceApplianceUuid = sourceApplianceUuid;
    }

    @XmlAttribute
    public String getSourceApplianceDisplayName() {
        return sourceApplianceDisplayName;
    }

    public void setSourceApplianceDisplayName(String sourceApplianceDisplayName) {
        this.sourceApplianceDisplayName = sourceApplianceDisplayName;
    }
}
