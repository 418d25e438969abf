/*
 * Holds a quota's alert settings as a mutable JAXB bean: a list of percentage thresholds, the
 * interval in minutes between alerts, and a last-updated stamp. Equality and hashing cover the
 * thresholds and the interval but not the stamp, so two copies updated at different times still
 * compare equal.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.quota;

import com.pelvemex.api.rest.util.DateTimeAdapter;
import com.pelvemex.api.rest.util.validation.constraints.Range;
import com.pelvemex.api.rest.vcommon.LastUpdatedTime;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.joda.time.DateTime;

/**
 * {@link QuotaAlertThreshold} contains alert thresholds.
 */
@XmlRootElement
public class QuotaAlertThreshold extends PelvemexObject implements LastUpdatedTime
{
    private List<Double> alertThresholdsPercent;

    private int alertThresholdIntervalInMinutes;

    /**
     * Starts at the epoch (zero milliseconds) rather than null, so a bean from the no-argument
     * constructor still has a stamp to marshal. The three-argument constructor replaces it, even
     * with null.
     */
    private DateTime lastUpdatedTime = new DateTime(0);

    public QuotaAlertThreshold()
    {
    }

    public QuotaAlertThreshold(
            List<Double> alertThresholdsPercent,
            int alertThresholdIntervalInMinutes,
            DateTime lastUpdatedTime)
    {
        // The list is kept by reference. A null list is accepted, and EqualsBuilder and
        // HashCodeBuilder both handle null.
        this.alertThresholdsPercent = alertThresholdsPercent;
        this.alertThresholdIntervalInMinutes = alertThresholdIntervalInMinutes;
        this.lastUpdatedTime = lastUpdatedTime;
    }

    /**
     * Alert thresholds, in percent.
     */
    @XmlElement
    public List<Double> getAlertThresholdsPercent()
    {
        return alertThresholdsPercent;
    }

    /** See comment for {@link #getAlertThresholdsPercent()} */
    public void setAlertThresholdsPercent(List<Double> alertThresholdsPercent)
    {
        this.alertThresholdsPercent = alertThresholdsPercent;
    }

    /**
     * Interval [in minutes] between consecutive alerts, in the range
     * [0, Integer.MAX_VALUE].
     */
    @Range(min = 0, max = Integer.MAX_VALUE)
    @XmlAttribute
    public int getAlertThresholdIntervalInMinutes()
    {
        return alertThresholdIntervalInMinutes;
    }

    /** See comment for {@link #getAlertThresholdIntervalInMinutes()} */
    public void setAlertThresholdIntervalInMinutes(int alertThresholdIntervalInMinutes)
    {
        this.alertThresholdIntervalInMinutes = alertThresholdIntervalInMinutes;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // this class, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        QuotaAlertThreshold that = (QuotaAlertThreshold) o;

        // Lists compare element by element in order, so thresholds [80.0, 90.0] and [90.0, 80.0]
        // are not equal.
        return new EqualsBuilder()
            .append(this.alertThresholdIntervalInMinutes, that.alertThresholdIntervalInMinutes)
            .append(this.alertThresholdsPercent, that.alertThresholdsPercent)
            .isEquals();
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal objects get equal hash codes.
        // The different append order does not affect that rule.
        return new HashCodeBuilder()
            .append(alertThresholdsPercent)
            .append(alertThresholdIntervalInMinutes)
            .toHashCode();
    }

    @Override
    public String toString()
    {
        // Reflection lists the fields, lastUpdatedTime included, so the text can differ between
        // objects that equals treats as the same.
        return ToStringBuilder.reflectionToString(this);
    }

    @XmlAttribute
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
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
