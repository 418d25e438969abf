/*
 * Mutable JAXB bean holding a quota's settings: its type, space-accounting mode and size limit in
 * GiB, each written as an XML attribute, plus a last-updated stamp.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.quota;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.LastUpdatedTime;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

/**
 * Quota configuration parameters.
 */
@XmlRootElement
public class QuotaConfig extends PelvemexObject implements LastUpdatedTime
{
    private QuotaType quotaType;

    private QuotaSpaceAccountingMode quotaSpaceAccountingMode;

    /**
     * Boxed Long so the limit can be absent. JAXB omits the attribute when the value is null, and
     * the constructor accepts null.
     */
    private Long limitGiB;

    /**
     * Starts at the epoch rather than null. The three-argument constructor leaves it unchanged, so
     * callers set it with setLastUpdatedTime.
     */
    private DateTime lastUpdatedTime = new DateTime(0);

    public QuotaConfig()
    {
    }

    public QuotaConfig(QuotaType quotaType, QuotaSpaceAccountingMode quotaSpaceAccountingMode, Long limitGiB)
    {
        this.quotaType = quotaType;
        this.quotaSpaceAccountingMode = quotaSpaceAccountingMode;
        this.limitGiB = limitGiB;
    }

    @Override
    public String toString()
    {
        return Util.toString(this);
    }

    @XmlAttribute
    public QuotaType getQuotaType()
    {
        return quotaType;
    }

    public void setQuotaType(QuotaType quotaType)
    {
        this.quotaType = quotaType;
    }

    @XmlAttribute
    public QuotaSpaceAccountingMode getQuotaSpaceAccountingMode()
    {
        return quotaSpaceAccountingMode;
    }

    public void setQuotaSpaceAccountingMode(QuotaSpaceAccountingMode quotaSpaceAccountingMode)
    {
        this.quotaSpaceAccountingMode = quotaSpaceAccountingMode;
    }

    /**
     * Quota limit in [GiB].
     */
    @XmlAttribute
    public Long getLimitGiB()
    {
        return limitGiB;
    }

    public void setLimitGiB(Long limitGiB)
    {
        this.limitGiB = limitGiB;
    }

    /**
     * No adapter is named here. The package-level DateTimeAdapter registration converts this
     * DateTime.
     */
    @XmlAttribute
    @Override
    public DateTime getLastUpdatedTime()
    {
        return lastUpdatedTime;
    }

    @Override
    public void setLastUpdatedTime(DateTime t)
    {
        lastUpdatedTime = t;
    }
}
