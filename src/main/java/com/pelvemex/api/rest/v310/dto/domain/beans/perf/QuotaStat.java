/*
 * Describes space for one quota over a time window as a nested JAXB type, with each value written
 * as an attribute. Every value is stored exactly as its setter receives it. No getter derives or
 * defaults anything, unlike DatastoreStat's savings and dedupe getters, so an unset factor stays
 * null and is left out of the output. toString lists the fields through reflection for logging.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;

@XmlType
public class QuotaStat extends BaseStat {
	/**
	 * The limit, used and remaining values come from separate setters; nothing here keeps used
	 * plus remaining equal to the limit.
	 */
	private Double limitGiB;
	private Double spaceUsedLiveGiB;
	private Double spaceUsedLivePhysicalGiB;
	/**
	 * Live space and snapshot space each have a logical value and a physical value, set and read
	 * independently.
	 */
	private Double spaceUsedSnapshotsPelvemexGiB;
	private Double spaceUsedSnapshotsPelvemexPhysicalGiB;
	private Double spaceUsedGiB;
	private Double spaceRemainingGiB;
    private Double spaceProvisionedGiB;
    private Double spaceUsedPhysicalGiB;
    /**
     * The saving and compression factors are stored as given; there is no 1.0 fallback when they
     * are missing.
     */
    private Double spaceSavingFactor;
	private Double compressionFactor;

    /**
     * The no-argument constructor lets JAXB create an instance when unmarshalling.
     */
    public QuotaStat() {
	}

	/**
	 * Only the window bounds are passed to BaseStat; a quota stat takes no identifier argument.
	 */
	public QuotaStat(Date start, Date end) {
		super(start, end);
	}

    @XmlAttribute
    public Double getLimitGiB() {
        return limitGiB;
    }

    public void setLimitGiB(Double limitGiB) {
        this.limitGiB = limitGiB;
    }

    @XmlAttribute
    public Double getSpaceUsedLiveGiB() {
        return spaceUsedLiveGiB;
    }

    public void setSpaceUsedLiveGiB(Double spaceUsedLiveGiB) {
        this.spaceUsedLiveGiB = spaceUsedLiveGiB;
    }

    @XmlAttribute
    public Double getSpaceUsedLivePhysicalGiB() {
        return spaceUsedLivePhysicalGiB;
    }

    public void setSpaceUsedLivePhysicalGiB(Double spaceUsedLivePhysicalGiB) {
        this.spaceUsedLivePhysicalGiB = spaceUsedLivePhysicalGiB;
    }

    @XmlAttribute
    public Double getSpaceUsedSnapshotsPelvemexGiB() {
        return spaceUsedSnapshotsPelvemexGiB;
    }

    public void setSpaceUsedSnapshotsPelvemexGiB(Double spaceUsedSnapshotsPelvemexGiB) {
        this.spaceUsedSnapshotsPelvemexGiB = spaceUsedSnapshotsPelvemexGiB;
    }

    @XmlAttribute
    public Double getSpaceUsedSnapshotsPelvemexPhysicalGiB() {
        return spaceUsedSnapshotsPelvemexPhysicalGiB;
    }

    public void setSpaceUsedSnapshotsPelvemexPhysicalGiB(Double spaceUsedSnapshotsPelvemexPhysicalGiB) {
        this.spaceUsedSnapshotsPelvemexPhysicalGiB = spaceUsedSnapshotsPelvemexPhysicalGiB;
    }

    @XmlAttribute
    public Double getSpaceUsedGiB() {
        return spaceUsedGiB;
    }

    public void setSpaceUsedGiB(Double spaceUsedGiB) {
        this.spaceUsedGiB = spaceUsedGiB;
    }

    @XmlAttribute
    public Double getSpaceRemainingGiB() {
        return spaceRemainingGiB;
    }

    public void setSpaceRemainingGiB(Double spaceRemainingGiB) {
        this.spaceRemainingGiB = spaceRemainingGiB;
    }

    @XmlAttribute
    public Double getSpaceProvisionedGiB() {
        return spaceProvisionedGiB;
    }

    public void setSpaceProvisionedGiB(Double spaceProvisionedGiB) {
        this.spaceProvisionedGiB = spaceProvisionedGiB;
    }

    @XmlAttribute
    public Double getSpaceUsedPhysicalGiB() {
        return spaceUsedPhysicalGiB;
    }

    public void setSpaceUsedPhysicalGiB(Double spaceUsedPhysicalGiB) {
        this.spaceUsedPhysicalGiB = spaceUsedPhysicalGiB;
    }

    @XmlAttribute
    public Double getSpaceSavingFactor() {
        return spaceSavingFactor;
    }

    public void setSpaceSavingFactor(Double spaceSavingFactor) {
        this.spaceSavingFactor = spaceSavingFactor;
    }

    @XmlAttribute
    public Double getCompressionFactor() {
        return compressionFactor;
    }

    public void setCompressionFactor(Double compressionFactor) {
        this.compressionFactor = compressionFactor;
    }

    @Override
	public String toString() {
		// Reflection picks up every non-static field, including those declared in BaseStat, so new
		// fields show up in the output without touching this method.
		return ToStringBuilder.reflectionToString(this);
	}
}
