/*
 * Describes one software package in the staging area: its checksum, identifiers, file details,
 * build date, release, vendor, and the version range and platforms it supports. Every property is
 * set and read as-is, with no checks or conversions. JAXB writes the scalar values as attributes
 * and each supported platform as its own element. Instances are what ApplianceStagingAreaInfo
 * holds in its list.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.hardware;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@TgcOnly
public class ApplianceStagingAvailableSoftware extends PelvemexObject {
    private String checkSum;
    private String softwareUuid;
    /**
     * The supported version bounds are plain strings, and nothing here compares them with
     * txOsVersion or with each other.
     */
    private String minTxOsVersionSupported;
    private String maxTxOsVersionSupported;
    private String txOsVersion;
    private String filename;
    /**
     * File size is a string, not a number, so no unit or range is enforced.
     */
    private String filesize;
    /**
     * This is a java.util.Date, not a Joda DateTime, so the package-level DateTimeAdapter does not
     * apply and JAXB's default date handling writes it as an attribute.
     */
    private Date buildDate;
    private String releaseNumber;
    private String vendor;
    private String name;
    /**
     * Error for this one package, separate from the area-wide message in ApplianceStagingAreaInfo.
     */
    private String softwareErrorMessage;
    private List<String> supportedPlatforms;

    @XmlAttribute
    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    @XmlAttribute
    public String getMinTxOsVersionSupported() {
        return minTxOsVersionSupported;
    }

    public void setMinTxOsVersionSupported(String minTxOsVersionSupported) {
        this.minTxOsVersionSupported = minTxOsVersionSupported;
    }

    @XmlAttribute
    public String getMaxTxOsVersionSupported() {
        return maxTxOsVersionSupported;
    }

    public void setMaxTxOsVersionSupported(String maxTxOsVersionSupported) {
        this.maxTxOsVersionSupported = maxTxOsVersionSupported;
    }

    @XmlAttribute
    public String getTxOsVersion() {
        return txOsVersion;
    }

    public void setTxOsVersion(String txOsVersion) {
        this.txOsVersion = txOsVersion;
    }

    @XmlAttribute
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @XmlAttribute
    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    @XmlAttribute
    public Date getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(Date buildDate) {
        this.buildDate = buildDate;
    }

    @XmlAttribute
    public String getReleaseNumber() {
        return releaseNumber;
    }

    public void setReleaseNumber(String releaseNumber) {
        this.releaseNumber = releaseNumber;
    }

    /**
     * Marshalled as one repeated supportedPlatforms element per list entry; a null list writes
     * none.
     */
    @XmlElement
    public List<String> getSupportedPlatforms() {
        return supportedPlatforms;
    }

    public void setSupportedPlatforms(List<String> supportedPlatforms) {
        this.supportedPlatforms = supportedPlatforms;
    }

    @XmlAttribute
    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The UUID string is stored unchecked, so nothing here enforces its format or uniqueness.
     */
    @XmlAttribute
    public String getSoftwareUuid() {
        return softwareUuid;
    }

    public void setSoftwareUuid(String softwareUuid) {
        this.softwareUuid = softwareUuid;
    }

    @XmlAttribute
    public String getSoftwareErrorMessage() {
        return softwareErrorMessage;
    }

    public void setSoftwareErrorMessage(String softwareErrorMessage) {
        this.softwareErrorMessage = softwareErrorMessage;
    }

    /**
     * Delegates to Util.toString, as ApplianceStagingAreaInfo does.
     */
    @Override
    public String toString() {
        return Util.toString(this);
    }
}
