package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * ApplianceDateTime contains date-time related information of an appliance
 */
@XmlType
public class ApplianceDateTime extends PelvemexObject {
    /**
     * timezone and both NTP server strings are stored as given, with no format check. Null values
     * are left out of the XML.
     */
    private String timezone;
    private String ntpPrimary;
    private String ntpSecondary;
    /**
     * useNtp is a primitive and defaults to false. The getter is named getUseNtp, so JAXB still
     * maps it as the property "useNtp".
     */
    private boolean useNtp;

    private String time;
    /**
     * month, day and year are ints that default to 0, so unset parts are written as 0 rather than
     * left out. Any int is accepted, with no range or calendar check.
     */
    private int month;
    private int day;
    private int year;

    public ApplianceDateTime() {
    }

    /**
     * This constructor sets only the NTP settings and timezone. time stays null, and month, day
     * and year stay 0.
     */
    public ApplianceDateTime(boolean useNtp, String timezone, String ntpPrimary, String ntpSecondary) {
        this.useNtp = useNtp;
        this.timezone = timezone;
        this.ntpPrimary = ntpPrimary;
        this.ntpSecondary = ntpSecondary;
    }

    /**
     * Gets the timezone attribute.
     *
     * @return the timezone
     */
    @XmlAttribute
    public String getTimezone() {
        return timezone;
    }

    /**
     * @param timezone the timezone to set
     */
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * Returns the primary ntp server.
     *
     * @return the primary ntp
     */
    @XmlAttribute
    public String getNtpPrimary() {
        return ntpPrimary;
    }

    /**
     * @param ntpPrimary the primary ntp server to set
     */
    public void setNtpPrimary(String ntpPrimary) {
        this.ntpPrimary = ntpPrimary;
    }

    /**
     * Gets the secondary ntp server.
     *
     * @return the secondary ntp server.
     */
    @XmlAttribute
    public String getNtpSecondary() {
        return ntpSecondary;
    }

    /**
     * @param ntpSecondary the secondary ntp server to set
     */
    public void setNtpSecondary(String ntpSecondary) {
        this.ntpSecondary = ntpSecondary;
    }

    /**
     * Are we using an ntp server for date and time.
     *
     * @return true if appliance is using an ntp server for date and time, false otherwise.
     */
    @XmlAttribute
    public boolean getUseNtp() {
        return useNtp;
    }

    /**
     * @param useNtp true if appliance is using an ntp server for date and time, false otherwise.
     */
    public void setUseNtp(boolean useNtp) {
        this.useNtp = useNtp;
    }

    /**
     * Gets the time.
     *
     * @return the time
     */
    @XmlAttribute
    public String getTime() {
        return time;
    }

    /**
     * @param time the time to set
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Gets the month.
     *
     * @return the month
     */
    @XmlAttribute
    public int getMonth() {
        return month;
    }

    /**
     * @param month the month to set
     */
    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * Gets the day.
     *
     * @return the day
     */
    @XmlAttribute
    public int getDay() {
        return day;
    }

    /**
     * @param day the day to set
     */
    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Gets the year.
     *
     * @return the year
     */
    @XmlAttribute
    public int getYear() {
        return year;
    }

    /**
     * @param year the year to set
     */
    public void setYear(int year) {
        this.year = year;
    }
}
