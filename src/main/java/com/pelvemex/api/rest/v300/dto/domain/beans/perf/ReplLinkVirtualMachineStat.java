/*
 * Replication statistic for one VM on a link, serialized by JAXB. The VM UUID, lag and alert
 * threshold are marked as XML attributes on their getters, while the config error and pause flag
 * have plain getters. The class defines no equals of its own, so equality is whatever BaseStat
 * provides.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.perf;

import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.BaseStat;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ReplLinkVirtualMachineStat extends BaseStat {
    private String vmPelvemexUuid;
    private PelvemexError replConfigError;
    private int lag;
    private int alertThresholdMinutes;
    private boolean paused;

    @XmlAttribute
    public String getVmPelvemexUuid() {
        return vmPelvemexUuid;
    }

    public void setVmPelvemexUuid(String vmPelvemexUuid) {
        this.vmPelvemexUuid = vmPelvemexUuid;
    }

    public PelvemexError getReplConfigError() {
        return replConfigError;
    }

    public void setReplConfigError(PelvemexError replConfigError) {
        this.replConfigError = replConfigError;
    }

    /**
     * Stored as a plain int with no range check; the setter accepts negative values unchanged.
     */
    @XmlAttribute
    public int getLag() {
        return lag;
    }

    public void setLag(int lag) {
        this.lag = lag;
    }

    /**
     * Nothing in this class relates this threshold to lag; the two values are only carried side by
     * side.
     */
    @XmlAttribute
    public int getAlertThresholdMinutes() {
        return alertThresholdMinutes;
    }

    public void setAlertThresholdMinutes(int alertThresholdMinutes) {
        this.alertThresholdMinutes = alertThresholdMinutes;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
