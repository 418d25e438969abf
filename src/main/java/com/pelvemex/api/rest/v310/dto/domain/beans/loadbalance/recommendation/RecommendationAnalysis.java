/*
 * Holds one VMstore's analysis for a recommendation: an optional space, IOPS and flash result, a
 * combined summary text and a flag for whether the VMstore stays in consideration. JAXB reads
 * getters to emit scalar values as attributes and the three analyses as nested elements, while
 * toString uses Gson, which reads fields directly. Identity rests on vmStoreId alone, so two
 * analyses of the same VMstore with different metrics count as equal.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.joda.time.DateTime;

/**
 * The calculated utilization of each VMstore resource type (space, IOPS, flash hit rate).
 */

@XmlType()
public class RecommendationAnalysis extends PelvemexObject {

    private String vmStoreId; // The VMstore UUID.
    private String vmStoreDisplayName; // The VMstore name.
    /**
     * The Boolean.TRUE constant is auto-unboxed, so each instance built through this constructor
     * starts selected until setVmStoreIsSelected(false) is called.
     */
    private boolean vmStoreIsSelected = Boolean.TRUE; // The user can elect to unselect this VMstore to exclude it from consideration in the recommendation.
    private RecommendationSpaceAnalysis spaceInfo; // Space utilization metrics.
    private RecommendationIopsAnalysis iopsInfo; // IOPS utilization metrics.
    private RecommendationFlashAnalysis flashInfo; // Flash tier hit rate metrics.
    private String summary; // Concatenation of the summaries of any triggering issues.
    private DateTime lastUpdatedTime;


    /**
     * A new Gson is created on each call, and by default Gson leaves out null fields, so analyses
     * that were never set do not appear in the JSON.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }


    @XmlAttribute
    public String getVmStoreId() {
        return vmStoreId;
    }

    public void setVmStoreId(final String vmStoreId) {
        this.vmStoreId = vmStoreId;
    }

    @XmlAttribute
    public String getSummary() {
        return summary;
    }

    public void setSummary(final String summary) {
        this.summary = summary;
    }

    @XmlAttribute
    public DateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(DateTime lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @XmlAttribute
    public String getVmStoreDisplayName() {
        return vmStoreDisplayName;
    }

    public void setVmStoreDisplayName(final String vmStoreDisplayName) {
        this.vmStoreDisplayName = vmStoreDisplayName;
    }

    @XmlElement
    public RecommendationSpaceAnalysis getSpaceInfo() {
        return this.spaceInfo;
    }

    public void setSpaceInfo(RecommendationSpaceAnalysis spaceInfo) {
        this.spaceInfo = spaceInfo;
    }

    @XmlElement
    public RecommendationIopsAnalysis getIopsInfo() {
        return iopsInfo;
    }

    public void setIopsInfo(RecommendationIopsAnalysis iopsInfo) {
        this.iopsInfo = iopsInfo;
    }

    @XmlElement
    public RecommendationFlashAnalysis getFlashInfo() {
        return flashInfo;
    }

    public void setFlashInfo(RecommendationFlashAnalysis flashInfo) {
        this.flashInfo = flashInfo;
    }

    @XmlAttribute
    public boolean getVmStoreIsSelected() {
        return vmStoreIsSelected;
    }

    public void setVmStoreIsSelected(boolean vmStoreIsSelected) {
        this.vmStoreIsSelected = vmStoreIsSelected;
    }

    /**
     * Hashes only vmStoreId, in step with equals; a null id hashes to 31. Changing vmStoreId while
     * the object sits in a hashed set or map strands the entry.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((vmStoreId == null) ? 0 : vmStoreId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing getClass, rather than using instanceof, means an instance of a subclass is
        // never equal to a plain RecommendationAnalysis, even with the same id.
        if (getClass() != obj.getClass())
            return false;
        RecommendationAnalysis other = (RecommendationAnalysis) obj;
        // Two analyses that both have a null vmStoreId compare as equal.
        if (vmStoreId == null) {
            if (other.vmStoreId != null)
                return false;
        } else if (!vmStoreId.equals(other.vmStoreId))
            return false;
        return true;
    }
}
