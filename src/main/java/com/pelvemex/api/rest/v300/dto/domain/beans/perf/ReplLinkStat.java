/*
 * Replication statistic for one link, serialized by JAXB, holding aggregated status and error,
 * lag, fault reasons, test time, VM counts, throughput and a pause flag. Getters marked
 * @XmlAttribute become XML attributes, and the fault reasons become one list value. equals first
 * defers to the inherited BaseStat comparison, then checks a subset of the fields, and hands the
 * fault lists to a helper that compares them as sets.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.perf;

import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.BaseStat;
import com.pelvemex.api.rest.v300.dto.domain.beans.repl.ReplLinkFaultReason;
import com.pelvemex.api.rest.v300.dto.domain.beans.repl.ReplLinkStatus;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ReplLinkStat extends BaseStat {
    private ReplLinkStatus aggregatedLinkStatus;
    private PelvemexError aggregatedLinkError;
    private int maxLag;
    private List<ReplLinkFaultReason> faultReasons;
    private Date testedWhen;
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

    public int getMaxLag() {
        return maxLag;
    }

    public void setMaxLag(int maxLag) {
        this.maxLag = maxLag;
    }

    @XmlList
    public List<ReplLinkFaultReason> getFaultReasons() {
        return faultReasons;
    }

    public void setFaultReasons(List<ReplLinkFaultReason> faultReasons) {
        this.faultReasons = faultReasons;
    }

    /**
     * This is a java.util.Date, so the package's DateTimeAdapter, which is registered only for
     * Joda DateTime, does not apply here; JAXB's default date conversion is used.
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
    public double getThroughputMbPs() {
        return throughputMbPs;
    }

    public void setThroughputMbPs(double throughputMbPs) {
        this.throughputMbPs = throughputMbPs;
    }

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

    public int getNumOfVmsReplicating() {
        return numOfVmsReplicating;
    }

    public void setNumOfVmsReplicating(int numOfVmsReplicating) {
        this.numOfVmsReplicating = numOfVmsReplicating;
    }

    @Override
    public boolean equals(Object arg) {
        // The field checks run only when the argument is non-null and the inherited comparison
        // returns true; every other case falls through to false.
        if (arg != null && super.equals(arg)) {
            ReplLinkStat rlsArg = (ReplLinkStat) arg;
            // Compares the pause flag, status with null-safe Objects.equals, three VM counts, test
            // time (two nulls match, one null does not) and throughput with exact double
            // inequality, so NaN never matches. aggregatedLinkError, maxLag and
            // numOfVmsReplicating do not affect the result.
            if (paused != rlsArg.paused
                    || !Objects.equals(aggregatedLinkStatus, rlsArg.aggregatedLinkStatus)
                    || numOfVmsLaggingOverThreshold != rlsArg.numOfVmsLaggingOverThreshold
                    || numOfVmsPaused != rlsArg.numOfVmsPaused
                    || numOfVmsWithReplError != rlsArg.numOfVmsWithReplError
                    || (!(testedWhen == null && rlsArg.testedWhen == null) && (testedWhen == null || !testedWhen
                            .equals(rlsArg.testedWhen))) || throughputMbPs != rlsArg.throughputMbPs
                    || !faultReasonsAreSame(rlsArg)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Two null lists match and a null list never matches a non-null one, so an empty list differs
     * from null. Otherwise both lists are copied into sets and checked for mutual containment,
     * which ignores order and duplicates: [A, A, B] matches [B, A].
     */
    private boolean faultReasonsAreSame(ReplLinkStat rlsArg) {
        if (faultReasons != null) {
            if (rlsArg.faultReasons != null) {
                Set<ReplLinkFaultReason> fReasons = new HashSet<>(faultReasons);
                Set<ReplLinkFaultReason> argFReasons = new HashSet<>(rlsArg.faultReasons);
                if (!(fReasons.containsAll(argFReasons) && argFReasons.containsAll(fReasons))) {
                    return false;
                }
            } else {
                return false;
            }
        } else if (rlsArg.faultReasons != null) {
            return false;
        }
        return true;
    }
}
