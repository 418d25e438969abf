/*
 * Carries range filters for stat-based queries as a JAXB root element, adding to the inherited
 * FilterScope one MinMax for each performance, capacity, QoS and I/O alignment measure. Every
 * range starts at zero to zero and is exposed only through a getter marked XmlElement, so every
 * range is written out on marshalling. The class offers no setter, so each field keeps the
 * instance created here and callers work with the object the getter returns.
 */
package com.pelvemex.api.rest.v300.dto.domain;

import com.pelvemex.api.rest.v110.dto.FilterScope;
import com.pelvemex.api.rest.vcommon.dto.MinMax;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CommonStatFilterScope extends FilterScope {

    // Performance stats.
    private MinMax operationsTotalIops = new MinMax(0, 0);
    private MinMax throughputTotalMBps = new MinMax(0.0, 0.0);
    private MinMax latencyTotalMs = new MinMax(0.0, 0.0);
    private MinMax spaceUsedGiB = new MinMax(0.0, 0.0);
    private MinMax latencyHostMs = new MinMax(0.0, 0.0);
    private MinMax latencyNetworkMs = new MinMax(0.0, 0.0);
    private MinMax latencyContentionMs = new MinMax(0.0, 0.0);
    private MinMax latencyStorageMs = new MinMax(0.0, 0.0);
    private MinMax latencyFlashMs = new MinMax(0.0, 0.0);
    private MinMax latencyDiskMs = new MinMax(0.0, 0.0);
    private MinMax latencyThrottleMs = new MinMax(0.0, 0.0);
    private MinMax flashHitPercent = new MinMax(0.0, 0.0);

    // Capacity stats.
    private MinMax spaceProvisioned = new MinMax(0.0, 0.0);
    private MinMax spaceUsedSnapshotsPelvemexGiB = new MinMax(0.0, 0.0);
    private MinMax spaceUsedSnapshotsHypervisorGiB = new MinMax(0.0, 0.0);
    private MinMax spaceUsedChangeGiB = new MinMax(0.0, 0.0);
    private MinMax spaceUsedChangePercent = new MinMax(0.0, 0.0);

    // QoS stats.
    private MinMax performanceReserveActual = new MinMax(0.0, 0.0);
    private MinMax performanceReserveChange = new MinMax(0.0, 0.0);
    private MinMax performanceReserveChangePercent = new MinMax(0.0, 0.0);

    // Misc stats.
    private MinMax ioAlignedPercent = new MinMax(0.0, 0.0);

    public CommonStatFilterScope() {
        // Needed for reflection
    }

    @XmlElement
    public MinMax getOperationsTotalIops() {
        // Returns the stored instance itself, not a copy.
        return this.operationsTotalIops;
    }

    @XmlElement
    public MinMax getThroughputTotalMBps() {
        return this.throughputTotalMBps;
    }

    @XmlElement
    public MinMax getLatencyTotalMs() {
        return this.latencyTotalMs;
    }

    /**
     * Under JAXB's default naming the getter name sets the element name, so this range is
     * marshalled as spaceUsed even though the field carries a GiB suffix.
     */
    @XmlElement
    public MinMax getSpaceUsed() {
        return this.spaceUsedGiB;
    }

    @XmlElement
    public MinMax getLatencyHostMs() {
        return this.latencyHostMs;
    }

    /**
     * The element name also comes from the getter here, so it is networkLatency rather than
     * latencyNetworkMs, unlike the latencyXxxMs pattern of its neighbours.
     */
    @XmlElement
    public MinMax getNetworkLatency() {
        return this.latencyNetworkMs;
    }

    @XmlElement
    public MinMax getLatencyContentionMs() {
        return this.latencyContentionMs;
    }

    @XmlElement
    public MinMax getLatencyStorageMs() {
        return this.latencyStorageMs;
    }


    @XmlElement
    public MinMax getLatencyFlashMs() {
        return this.latencyFlashMs;
    }

    @XmlElement
    public MinMax getLatencyDiskMs() {
        return this.latencyDiskMs;
    }

    @XmlElement
    public MinMax getLatencyThrottleMs() {
        return this.latencyThrottleMs;
    }

    @XmlElement
    public MinMax getFlashHitPercent() {
        return this.flashHitPercent;
    }

    @XmlElement
    public MinMax getSpaceProvisioned() {
        return this.spaceProvisioned;
    }


    @XmlElement
    public MinMax getSpaceUsedSnapshotsHypervisorGiB() {
        return this.spaceUsedSnapshotsHypervisorGiB;
    }

    @XmlElement
    public MinMax getSpaceUsedSnapshotsPelvemexGiB() {
        return this.spaceUsedSnapshotsPelvemexGiB;
    }

    @XmlElement
    public MinMax getSpaceUsedChangeGiB() {
        return this.spaceUsedChangeGiB;
    }

    @XmlElement
    public MinMax getSpaceUsedChangePercent() {
        return this.spaceUsedChangePercent;
    }

    @XmlElement
    public MinMax getPerformanceReserveActual() {
        return this.performanceReserveActual;
    }

    @XmlElement
    public MinMax getPerformanceReserveChange() {
        return this.performanceReserveChange;
    }

    @XmlElement
    public MinMax getPerformanceReserveChangePercent() {
        return this.performanceReserveChangePercent;
    }

    @XmlElement
    public MinMax getIoAlignedPercent() {
        return this.ioAlignedPercent;
    }
}
