/*
 * Describes one error recorded against a quota. It holds code, name, description and text strings,
 * plus the threshold percentage that was exceeded and the measured usage percentage. It carries
 * XmlType rather than XmlRootElement, so it appears in XML as nested content, such as the entries
 * of QuotaPolicy's error list, with every property written as an attribute.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.quota;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.joda.time.DateTime;

/**
 * An error reported for a quota. A quota can have multiple errors.
 */
@XmlType
public class QuotaError extends PelvemexObject
{
    private String errorCode;

    private String errorName;

    private String errorDescription;

    private String errorText;

    /**
     * Both percentages are boxed Doubles, so either may be null. JAXB then leaves that attribute
     * out.
     */
    private Double thresholdPercentExceeded;

    private Double actualUsagePercent;

    /**
     * Defaults to the epoch. The six-argument constructor does not set it, so it stays at zero
     * milliseconds until setLastUpdatedTime is called.
     */
    private DateTime lastUpdatedTime = new DateTime(0);

    public QuotaError()
    {
    }

    public QuotaError(
            String errorCode,
            String errorName,
            String errorDescription,
            String errorText,
            Double thresholdPercentExceeded,
            Double actualUsagePercent)
    {
        this.errorCode = errorCode;
        this.errorName = errorName;
        this.errorDescription = errorDescription;
        this.errorText = errorText;
        this.thresholdPercentExceeded = thresholdPercentExceeded;
        this.actualUsagePercent = actualUsagePercent;
    }

    @XmlAttribute
    public String getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    @XmlAttribute
    public String getErrorName()
    {
        return errorName;
    }

    public void setErrorName(String errorName)
    {
        this.errorName = errorName;
    }

    @XmlAttribute
    public String getErrorDescription()
    {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription)
    {
        this.errorDescription = errorDescription;
    }

    @XmlAttribute
    public String getErrorText()
    {
        return errorText;
    }

    public void setErrorText(String errorText)
    {
        this.errorText = errorText;
    }

    @XmlAttribute
    public Double getThresholdPercentExceeded()
    {
        return thresholdPercentExceeded;
    }

    public void setThresholdPercentExceeded(Double thresholdPercentExceeded)
    {
        this.thresholdPercentExceeded = thresholdPercentExceeded;
    }

    @XmlAttribute
    public Double getActualUsagePercent()
    {
        return actualUsagePercent;
    }

    public void setActualUsagePercent(Double actualUsagePercent)
    {
        this.actualUsagePercent = actualUsagePercent;
    }

    /**
     * Unlike the other quota beans, this class does not implement LastUpdatedTime, so these
     * accessors are plain properties. The package-level adapter converts the DateTime.
     */
    @XmlAttribute
    public DateTime getLastUpdatedTime()
    {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(DateTime lastUpdatedTime)
    {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @Override
    public String toString()
    {
        return Util.toString(this);
    }
}
