/*
 * Extends the v110 appliance alert with the same two source-appliance attributes as ApplianceAlert
 * in this package. They are declared again here rather than inherited, so a change to one class
 * does not reach the other.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.alerts;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class TgcExtApplianceAlert extends com.pelvemex.api.rest.v110.dto.domain.beans.alerts.ApplianceAlert {

    private String sourceApplianceUuid;

    private String sourceApplianceDisplayName;

    @XmlAttribute
    public String getSourceApplianceUuid() {
        return sourceApplianceUuid;
    }

    public void setSourceApplianceUuid(String sourceApplianceUuid) {
        this.sourceApplianceUuid = sourceApplianceUuid;
    }

    /**
     * A null display name leaves the attribute out of the marshalled XML.
     */
    @XmlAttribute
    public String getSourceApplianceDisplayName() {
        return sourceApplianceDisplayName;
    }

    public void setSourceApplianceDisplayName(String sourceApplianceDisplayName) {
        this.sourceApplianceDisplayName = sourceApplianceDisplayName;
    }
}
