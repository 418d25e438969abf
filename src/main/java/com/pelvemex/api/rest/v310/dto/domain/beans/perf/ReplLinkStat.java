/*
 * Summarises one replication link over a window as a nested JAXB type: overall status and error,
 * largest lag, fault reasons, last test time, per-state VM counts, throughput and a paused flag.
 * The counts, lag, throughput and flag are primitives that default to 0 or false. Because of that
 * they are always written out, and an unset value looks the same as a real zero. The fault reasons
 * are written as one space-separated list value.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.ReplLinkFaultReason;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.ReplLinkStatus;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ReplLinkStat extends BaseStat {
    private ReplLinkStatus aggregatedLinkStatus;
    private PelvemexError aggregatedLinkError;
    /**
     * Primitive int, so a link with no reported lag is written as 0.
     */
    private int maxLag;
    private List<ReplLinkFaultReason> faultReasons;
    private Date testedWhen;
    /**
     * These VM counts are set independently; nothing here checks them against each other or
     * against any total.
     */
    private int numOfVmsWithReplError;
    private int numOfVmsLaggingOverThreshold;
    private int numOfVmsPaused;
    private int numOfVmsReplicating;
    private double throughputMbPs;
    private boolean paused;

    @XmlAttribute
    public ReplLinkStatus getAggregatedLinkStatus() {
        return aggregatedLinkStatus;
    }

    public void setAggregatedLinkStatus(ReplLinkStatus aggregatedLinkStatus) {
        this.aggregatedLinkStatus = aggregatedLinkStatus;
    }

    public PelvemexError getAggregatedLinkError() {
        return aggregatedLinkError;
    }

    public void setAggregatedLinkError(PelvemexError aggregatedLinkError) {
        this.aggregatedLinkError = aggregatedLinkError;
    }

    @XmlAttribute
    public int getMaxLag() {
        return maxLag;
    }

    public void setMaxLag(int maxLag) {
        this.maxLag = maxLag;
    }

    /**
     * A null list is left out, while an empty list produces an empty value.
     */
    @XmlList
    public List<ReplLinkFaultReason> getFaultReasons() {
        return faultReasons;
    }

    public void setFaultReasons(List<ReplLinkFaultReason> faultReasons) {
        this.faultReasons = faultReasons;
    }

    /**
     * A Date attribute is written in the XML Schema dateTime form.
     */
    @XmlAttribute
    public Date getTestedWhen() {
        return testedWhen;
    }

    public void setTestedWhen(Date testedWhen) {
        this.testedWhen = testedWhen;
    }

    @XmlAttribute
    public int getNumOfVmsWithReplError() {
        return numOfVmsWithReplError;
    }

    public void setNumOfVmsWithReplError(int numOfVmsWithReplError) {
        this.numOfVmsWithReplError = numOfVmsWithReplError;
    }

    @XmlAttribute
    public int getNumOfVmsLaggingOverThreshold() {
        return numOfVmsLaggingOverThreshold;
    }

    public void setNumOfVmsLaggingOverThreshold(int numOfVmsLaggingOverThreshold) {
        this.numOfVmsLaggingOverThreshold = numOfVmsLaggingOverThreshold;
    }

    @XmlAttribute
    public int getNumOfVmsReplicating() {
        return numOfVmsReplicating;
    }

    public void setNumOfVmsReplicating(int numOfVmsReplicating) {
        this.numOfVmsReplicating = numOfVmsReplicating;
    }

    @XmlAttribute
    public double getThroughputMbPs() {
        return throughputMbPs;
    }

    public void setThroughputMbPs(double throughputMbPs) {
        this.throughputMbPs = throughputMbPs;
    }

    /**
     * Boolean getter in the "is" style, so the attribute is named paused.
     */
    @XmlAttribute
    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @XmlAttribute
    public int getNumOfVmsPaused() {
        return numOfVmsPaused;
    }

    public void setNumOfVmsPaused(int numOfVmsPaused) {
        this.numOfVmsPaused = numOfVmsPaused;
    }
}
