package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Timezone and NTP server settings of the appliance.
 */
@XmlType
public class ApplianceDateTime extends PelvemexObject {
    private String timezone;
    private String ntpPrimary;
    private String ntpSecondary;

    /**
     * JAXB needs a no-arg constructor to build instances when reading XML.
     */
    public ApplianceDateTime() {

    }

    /**
     * Constructor
     * @param t (String) Timezone
     * @param pntp (String) Primary NTP server
     * @param sntp (String) Secondary NTP server
     */
    public ApplianceDateTime(String t, String pntp, String sntp) {
        // Values are stored as given, in the order timezone, primary, secondary. A swap of the two
        // NTP servers compiles and is not detected.
        this.timezone = t;
        this.ntpPrimary = pntp;
        this.ntpSecondary = sntp;
    }

    @XmlAttribute
    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @XmlAttribute
    public String getNtpPrimary() {
        return ntpPrimary;
    }

    public void setNtpPrimary(String ntpPrimary) {
        this.ntpPrimary = ntpPrimary;
    }

    @XmlAttribute
    public String getNtpSecondary() {
        return ntpSecondary;
    }

    public void setNtpSecondary(String ntpSecondary) {
        this.ntpSecondary = ntpSecondary;
    }

}
