/*
 * Groups one quota's configuration, alert thresholds, error list and usage stats into a mutable
 * bean. JAXB writes these parts as nested elements and the stamp as an attribute. Only the
 * no-argument constructor exists, so every part starts null and is filled in through its setter.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.quota;

import com.google.gson.Gson;
import com.pelvemex.api.rest.util.DateTimeAdapter;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.QuotaStat;
import com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.vcommon.LastUpdatedTime;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.joda.time.DateTime;

/**
 * Quota policy: configuration, alert thresholds, errors and stats of a quota.
 */
@XmlRootElement
public class QuotaPolicy extends PelvemexObject implements LastUpdatedTime
{
    private QuotaConfig quotaConfig = null;

    private QuotaAlertThreshold quotaAlertThreshold = null;

    private List<QuotaError> quotaErrors = null;

    private Stats<QuotaStat> quotaStats = null;

    /**
     * Starts at the epoch, not null, so the attribute is written even when no update time was ever
     * set.
     */
    private DateTime lastUpdatedTime = new DateTime(0);

    public QuotaPolicy()
    {
    }

    @XmlElement
    public QuotaAlertThreshold getQuotaAlertThreshold()
    {
        return quotaAlertThreshold;
    }

    public void setQuotaAlertThreshold(QuotaAlertThreshold quotaAlertThreshold)
    {
        this.quotaAlertThreshold = quotaAlertThreshold;
    }

    @XmlElement
    public QuotaConfig getQuotaConfig()
    {
        return quotaConfig;
    }

    public void setQuotaConfig(QuotaConfig quotaConfig)
    {
        this.quotaConfig = quotaConfig;
    }

    @XmlElement
    public List<QuotaError> getQuotaErrors()
    {
        return quotaErrors;
    }

    public void setQuotaErrors(List<QuotaError> quotaErrors)
    {
        this.quotaErrors = quotaErrors;
    }

    @XmlElement
    public Stats<QuotaStat> getQuotaStats()
    {
        return quotaStats;
    }

    public void setQuotaStats(Stats<QuotaStat> quotaStats)
    {
        this.quotaStats = quotaStats;
    }

    @Override
    public String toString()
    {
        // Gson serialises the fields to JSON by reflection, including lastUpdatedTime and the
        // nested beans. With its default settings, Gson skips null parts.
        return new Gson().toJson(this);
    }

    /**
     * The getter is final, so subclasses cannot override it. The explicit adapter is the same
     * class the package-level registration uses.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    @Override
    public final DateTime getLastUpdatedTime()
    {
        return lastUpdatedTime;
    }

    @Override
    public void setLastUpdatedTime(DateTime t)
    {
        lastUpdatedTime = t;
    }
}
