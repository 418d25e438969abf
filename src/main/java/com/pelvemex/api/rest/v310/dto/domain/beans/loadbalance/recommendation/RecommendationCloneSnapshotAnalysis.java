/*
 * Concrete analysis that tags itself with the SPACE issue type and adds no fields beyond those of
 * RecommendationAnalysisBase.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Calculated utilization of VMstore space.
 */

@XmlType()
public class RecommendationCloneSnapshotAnalysis extends RecommendationAnalysisBase {

    /**
     * The issue type is a constant here rather than a stored field.
     */
    @Override
    @XmlAttribute
    public Recommendation.RecommendationIssueType getIssueType() {
        return Recommendation.RecommendationIssueType.SPACE;
    }


    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
