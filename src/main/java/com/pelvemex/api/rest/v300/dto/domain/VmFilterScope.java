/*
 * Adds CPU, ready and swap-wait percentage ranges to the common statistics filter scope. Each
 * range starts at min 0.0 and max 0.0. No setters exist, so each field keeps the MinMax created
 * with the object.
 */
package com.pelvemex.api.rest.v300.dto.domain;

import com.pelvemex.api.rest.vcommon.dto.MinMax;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VmFilterScope extends CommonStatFilterScope {
    private MinMax cpuPercent = new MinMax(0.0D, 0.0D);
    private MinMax readyPercent = new MinMax(0.0D, 0.0D);
    private MinMax swapWaitPercent = new MinMax(0.0D, 0.0D);

    @XmlElement
    public MinMax getCpuPercent() {
        return cpuPercent;
    }

    @XmlElement
    public MinMax getReadyPercent() {
        return readyPercent;
    }

    @XmlElement
    public MinMax getSwapWaitPercent() {
        return swapWaitPercent;
    }
}
