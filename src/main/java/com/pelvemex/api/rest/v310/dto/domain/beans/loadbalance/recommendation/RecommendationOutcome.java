/*
 * Gathers, for one vmstore, the outcome of each issue type in its own slot (space, IOPS, flash,
 * protection), along with an overall summary and a last-update time. Any slot may be null.
 * Identity rests only on the vmstore id and the update time, because equals and hashCode read just
 * these two fields. Outcomes that differ only in their slots or summary therefore compare equal
 * and hash alike.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.joda.time.DateTime;

@XmlType
public class RecommendationOutcome extends PelvemexObject {

    private String vmStoreId;
    private String vmStoreDisplayName;
    /**
     * Each slot holds one outcome subclass, and each subclass reports its own fixed issue type, so
     * the slot and the type match.
     */
    private RecommendationSpaceOutcome spaceInfo;
    private RecommendationIopsOutcome iopsInfo;
    private RecommendationFlashOutcome flashInfo;
    private RecommendationProtectionOutcome protectionInfo;
    private String summary;
    /**
     * Marshalled to XML through the DateTimeAdapter declared for this package.
     */
    private DateTime lastUpdatedTime;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @XmlAttribute
    public String getVmStoreId() {
        return vmStoreId;
    }

    public void setVmStoreId(String vmStoreId) {
        this.vmStoreId = vmStoreId;
    }

    @XmlAttribute
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @XmlAttribute
    public DateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(DateTime time) {
        this.lastUpdatedTime = time;
    }

    @XmlAttribute
    public String getVmStoreDisplayName() {
        return vmStoreDisplayName;
    }

    public void setVmStoreDisplayName(String vmStoreDisplayName) {
        this.vmStoreDisplayName = vmStoreDisplayName;
    }

    @XmlElement
    public RecommendationSpaceOutcome getSpaceInfo() {
        return spaceInfo;
    }

    public void setSpaceInfo(RecommendationSpaceOutcome spaceInfo) {
        this.spaceInfo = spaceInfo;
    }

    @XmlElement
    public RecommendationIopsOutcome getIopsInfo() {
        return iopsInfo;
    }

    public void setIopsInfo(RecommendationIopsOutcome iopsInfo) {
        this.iopsInfo = iopsInfo;
    }

    @XmlElement
    public RecommendationFlashOutcome getFlashInfo() {
        return flashInfo;
    }

    public void setFlashInfo(RecommendationFlashOutcome flashInfo) {
        this.flashInfo = flashInfo;
    }

    @XmlElement
    public RecommendationProtectionOutcome getProtectionInfo() {
        return protectionInfo;
    }

    public void setProtectionInfo(RecommendationProtectionOutcome protectionInfo) {
        this.protectionInfo = protectionInfo;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961; objects that equals
        // treats as equal share this value because both methods use the same two fields.
        result = prime * result + ((lastUpdatedTime == null) ? 0 : lastUpdatedTime.hashCode());
        result = prime * result + ((vmStoreId == null) ? 0 : vmStoreId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses class equality rather than instanceof, so a subclass instance never equals a plain
        // RecommendationOutcome.
        if (getClass() != obj.getClass()) {
            return false;
        }
        RecommendationOutcome other = (RecommendationOutcome) obj;
        // Joda DateTime equality also compares chronology, so the same instant in two time zones
        // does not count as equal.
        if (lastUpdatedTime == null) {
            if (other.lastUpdatedTime != null) {
                return false;
            }
        } else if (!lastUpdatedTime.equals(other.lastUpdatedTime)) {
            return false;
        }
        if (vmStoreId == null) {
            if (other.vmStoreId != null) {
                return false;
            }
        } else if (!vmStoreId.equals(other.vmStoreId)) {
            return false;
        }
        return true;
    }

}
