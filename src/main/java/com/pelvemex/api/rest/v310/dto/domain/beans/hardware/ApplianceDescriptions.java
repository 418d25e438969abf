package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Descriptions of the appliance hardware state.
 */
@XmlRootElement
public class ApplianceDescriptions extends PelvemexObject {
    /**
     * All four descriptions are free text stored as given, with no checks. As XML attributes, null
     * values are left out, so a fresh object produces an element with none of these attributes.
     */
    private String temperatureDescription;
    private String fanDescription;
    private String powerDescription;
    private String redundancyDescription;

    /**
     * @return description for temperature.
     */
    @XmlAttribute
    public String getTemperatureDescription() {
        return temperatureDescription;
    }

    /**
     * @param temperatureDescription a {@link java.lang.String} object.
     */
    public void setTemperatureDescription(String temperatureDescription) {
        // Each setter replaces only its own field. The others keep their values, including null.
        this.temperatureDescription = temperatureDescription;
    }

    /**
     * @return description for fans.
     */
    @XmlAttribute
    public String getFanDescription() {
        return fanDescription;
    }

    /**
     * @param fanDescription a {@link java.lang.String} object.
     */
    public void setFanDescription(String fanDescription) {
        this.fanDescription = fanDescription;
    }

    /**
     * @return description for power.
     */
    @XmlAttribute
    public String getPowerDescription() {
        return powerDescription;
    }

    /**
     * @param powerDescription a {@link java.lang.String} object.
     */
    public void setPowerDescription(String powerDescription) {
        this.powerDescription = powerDescription;
    }

    /**
     * @return description for redundancy
     */
    @XmlAttribute
    public String getRedundancyDescription() {
        return redundancyDescription;
    }

    /**
     * @param redundancyDescription a {@link java.lang.String} object.
     */
    public void setRedundancyDescription(String redundancyDescription) {
        this.redundancyDescription = redundancyDescription;
    }

}
