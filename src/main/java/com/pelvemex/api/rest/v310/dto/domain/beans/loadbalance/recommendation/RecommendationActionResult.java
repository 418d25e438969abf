package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.joda.time.DateTime;

/**
 * The result of a recommendation, i.e. the success with which the VM was actually moved from the source VMstore to the destination VMStore.
 */

@XmlType()
public class RecommendationActionResult extends PelvemexObject {

    /**
     * Uses Recommendation.RecommendationExecutionState, the same enum as Recommendation's
     * executionState.
     */
    private Recommendation.RecommendationExecutionState state; // Current state of the copy operation.
    /**
     * A primitive that starts at 0; no range is enforced here.
     */
    private int progress; // Progress in the current state.
    private String progressInfo; // Additional information about the current state, useful for resolving problems if RUNNING_ERROR.
    private String errorSummary; // If there was an error, a one-line description of the error.
    private String errorDetail; // If there was an error, multi-line, detailed information on the error.
    private String errorCategory; // If there was an error, a more detailed "sub category" of information on the error.
    private DateTime startedTime;
    private DateTime completionTime;
    private DateTime lastUpdatedTime;


    @Override
    public String toString() {
        return new Gson().toJson(this);
    }


    /**
     * Unlike most fields, the state is written as an element rather than an attribute.
     */
    @XmlElement
    public Recommendation.RecommendationExecutionState getState() {
        return state;
    }

    public void setState(Recommendation.RecommendationExecutionState state) {
        this.state = state;
    }

    @XmlAttribute
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @XmlAttribute
    public String getErrorSummary() {
        return errorSummary;
    }

    public void setErrorSummary(String errorSummary) {
        this.errorSummary = errorSummary;
    }

    @XmlAttribute
    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    @XmlAttribute
    public String getErrorCategory() {
        return errorCategory;
    }

    public void setErrorCategory(String errorCategory) {
        this.errorCategory = errorCategory;
    }

    @XmlAttribute
    public DateTime getStartedTime() {
        return startedTime;
    }

    public void setStartedTime(DateTime startedTime) {
        this.startedTime = startedTime;
    }

    @XmlAttribute
    public DateTime getCompletionTime() {
        return completionTime;
    }

    public void setCompletionTime(DateTime completionTime) {
        this.completionTime = completionTime;
    }

    @XmlAttribute
    public DateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(DateTime lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    /**
     * This is the setter for lastUpdatedTime. It takes a DateTime, not a number of milliseconds.
     * Its name does not match getLastUpdatedTime, so tooling that pairs getters and setters by
     * name will not link the two.
     */
    public void setLastUpdatedTimeInMs(DateTime lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    @XmlAttribute
    public String getProgressInfo() {
        return progressInfo;
    }

    public void setProgressInfo(String progressInfo) {
        this.progressInfo = progressInfo;
    }
}
