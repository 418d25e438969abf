package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.vcommon.dto.MinMax;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Runtime material: VM filter scope specification.
 * Contains {min, max} pairs for virtual CPU, ready time and swap wait stats.
 */
@XmlRootElement
public class VmFilterScope extends CommonStatFilterScope {

    @XmlElement
    public MinMax getCpuPercent() {
        return this.cpuPercent;
    }

    @XmlElement
    public MinMax getReadyPercent() {
        return this.readyPercent;
    }

    @XmlElement
    public MinMax getSwapWaitPercent() {
        return this.swapWaitPercent;
    }

    // attributes
    private MinMax cpuPercent = new MinMax(0.0d, 0.0d);
    private MinMax readyPercent = new MinMax(0.0d, 0.0d);
    private MinMax swapWaitPercent = new MinMax(0.0d, 0.0d);
}
