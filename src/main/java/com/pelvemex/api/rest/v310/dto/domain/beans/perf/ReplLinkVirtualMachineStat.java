/*
 * Describes replication for one virtual machine on a link as a nested JAXB type. It holds the
 * machine's identifier, any configuration error, its lag, its alert threshold and a paused flag.
 * The lag, threshold and flag are primitives, so they default to 0 or false instead of being
 * absent.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ReplLinkVirtualMachineStat extends BaseStat {
    private String vmPelvemexUuid;
    private PelvemexError replConfigError;
    /**
     * Lag and alertThresholdMinutes are set separately; nothing here compares one with the other.
     */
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

    /**
     * This is not an attribute; PelvemexError is a complex type and cannot map to one.
     */
    public PelvemexError getReplConfigError() {
        return replConfigError;
    }

    public void setReplConfigError(PelvemexError replConfigError) {
        this.replConfigError = replConfigError;
    }

    @XmlAttribute
    public int getLag() {
        return lag;
    }

    public void setLag(int lag) {
        this.lag = lag;
    }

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
