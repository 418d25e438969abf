package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Calculated utilization of a VMstore resource type (space, IOPS, or flash hit rate).
 */

@Undocumented
@XmlType()
public abstract class RecommendationAnalysisBase  extends PelvemexObject {

    protected int severity; // Severity of the issue.
    protected String summary; // Text description of the issue, in the context of echoing VMstore utilization.
    /**
     * Both flags start from boxed constants that unbox to primitives: isSelected starts true and
     * isDisabled starts false.
     */
    @XmlAttribute(name = "isSelected")
    protected boolean isSelected = Boolean.TRUE; // If selected, the issue will be factored into the calculation of the move.  If not selected, the issue will not factor into the calculation.
    @XmlAttribute(name = "isDisabled")
    protected boolean isDisabled = Boolean.FALSE; // Issue cannot be disabled from consideration in the calculation of the recommendation.

    public abstract Recommendation.RecommendationIssueType getIssueType();


    /**
     * Gson serializes these protected fields together with any subclass fields.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }


    @XmlAttribute
    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    @XmlAttribute
    public String getSummary() {
        return summary;
    }

    public void setSummary(final String summary) {
        this.summary = summary;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean getIsDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }
}
