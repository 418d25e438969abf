/*
 * Holds lower and upper bounds for many storage statistics (IOPS, throughput, latency by
 * component, space used, snapshot sizes, change rates, performance reserve and space-efficiency
 * factors) as MinMax pairs that a filter request carries along with whatever FilterScope adds.
 * Each field starts as a zero-to-zero MinMax, and nothing in the class reassigns one, so no getter
 * returns null. The class has only getters, each marked @XmlElement, so JAXB binds it through
 * those properties. Each XML element takes its name from the getter, not from the field behind it.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.v310.dto.FilterScope;
import com.pelvemex.api.rest.vcommon.dto.MinMax;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Filter within the range of various common stats.
 */
@XmlRootElement
public class CommonStatFilterScope extends FilterScope {
    /**
     * Built from int literals, while the fields from throughputTotalMBps on use double literals.
     * Which MinMax constructor this reaches, and whether the bounds stay whole numbers, is up to
     * MinMax.
     */
    private MinMax operationsTotalIops = new MinMax(0, 0);
    private MinMax normalizedTotalIops = new MinMax(0, 0);
    private MinMax minNormalizedIops = new MinMax(0, 0);
    private MinMax maxNormalizedIops = new MinMax(0, 0);
    private MinMax throughputTotalMBps = new MinMax(0d, 0d);
    private MinMax latencyTotalMs = new MinMax(0d, 0d);
    private MinMax spaceUsedGiB = new MinMax(0d, 0d);
    private MinMax spaceUsedPhysicalGiB = new MinMax(0d, 0d);
    private MinMax latencyHostMs = new MinMax(0d, 0d);
    private MinMax latencyNetworkMs = new MinMax(0d, 0d);
    private MinMax latencyStorageMs = new MinMax(0d, 0d);
    private MinMax latencyDiskMs = new MinMax(0d, 0d);
    private MinMax latencyContentionMs = new MinMax(0d, 0d);
    private MinMax latencyFlashMs = new MinMax(0d, 0d);
    private MinMax latencyThrottleMs = new MinMax(0d, 0d);
    private MinMax latencyMirrorMs = new MinMax(0d, 0d);
    private MinMax latencyMirrorReadMs = new MinMax(0d, 0d);
    private MinMax latencyMirrorWriteMs = new MinMax(0d, 0d);
    private MinMax latencyMirrorWriteNetworkMs = new MinMax(0d, 0d);
    private MinMax flashHitPercent = new MinMax(0d, 0d);

    /** Provisioned capacity. */
    private MinMax spaceProvisioned = new MinMax(0d, 0d);

    /** Logical size of VM snapshots in GiBs. */
    private MinMax spaceUsedSnapshotsPelvemexGiB = new MinMax(0d, 0d);

    /** Physical size of VM snapshots in GiBs. */
    private MinMax spaceUsedSnapshotsPelvemexPhysicalGiB = new MinMax(0d, 0d);

    /** Logical size of hypervisor snapshots in GiBs. */
    private MinMax spaceUsedSnapshotsHypervisorGiB = new MinMax(0d, 0d);

    /** Physical size of hypervisor snapshots in GiBs. */
    private MinMax spaceUsedSnapshotsHypervisorPhysicalGiB = new MinMax(0d, 0d);

    /** Logical change in size in GiBs. */
    private MinMax spaceUsedChangeGiB = new MinMax(0d, 0d);

    /** Logical change in size in percentage. */
    private MinMax spaceUsedChangePercent = new MinMax(0d, 0d);

    /** Logical change in space used in MB/day */
    private MinMax spaceUsedChangeMBPerDay = new MinMax(0d, 0d);

    /** Absolute estimated performance reserve. */
    private MinMax performanceReserveActual = new MinMax(0d, 0d);

    /** Absolute change in performance reserve. */
    private MinMax performanceReserveChange = new MinMax(0d, 0d);

    /** Change in performance reserve as a percentage. */
    private MinMax performanceReserveChangePercent = new MinMax(0d, 0d);
    private MinMax ioAlignedPercent = new MinMax(0d, 0d);
    private MinMax spaceSavingsFactor = new MinMax(0d, 0d);
    private MinMax cloneDedupFactor = new MinMax(0d, 0d);
    private MinMax dedupFactor = new MinMax(0d, 0d);
    private MinMax liveLogicalFootprint = new MinMax(0d, 0d);
    /**
     * This is a separate field from spaceUsedChangePercent above. Each has its own getter, so the
     * XML carries both as distinct elements: spaceUsedChangePercent and spaceUsedChangedPercent.
     */
    private MinMax spaceUsedChangedPercent = new MinMax(0d, 0d);
    private MinMax compressionFactor = new MinMax(0d, 0d);

    /**
     * JAXB takes the element name from the getter's property name, here operationsTotalIops.
     * Private fields are not bound by default, so the field name has no effect on the XML.
     */
    @XmlElement
    public MinMax getOperationsTotalIops() {
        // Returns the field's own MinMax, not a copy, so every call gives back the same object.
        return operationsTotalIops;
    }

    @XmlElement
    public MinMax getNormalizedTotalIops() {
        return normalizedTotalIops;
    }

    @XmlElement
    public MinMax getMinNormalizedIops() {
        return minNormalizedIops;
    }

    @XmlElement
    public MinMax getMaxNormalizedIops() {
        return maxNormalizedIops;
    }

    @XmlElement
    public MinMax getThroughputTotalMBps() {
        return throughputTotalMBps;
    }

    @XmlElement
    public MinMax getLatencyTotalMs() {
        return latencyTotalMs;
    }

    /**
     * Bound as the element spaceUsed even though the value comes from spaceUsedGiB. Renaming this
     * getter changes the XML element name, not just the Java API.
     */
    @XmlElement
    public MinMax getSpaceUsed() {
        return spaceUsedGiB;
    }

    /**
     * Bound as spaceUsedPhysical, again without the GiB suffix that the field name has.
     */
    @XmlElement
    public MinMax getSpaceUsedPhysical() {
        return spaceUsedPhysicalGiB;
    }

    @XmlElement
    public MinMax getLatencyHostMs() {
        return latencyHostMs;
    }

    /**
     * Bound as networkLatency, unlike its neighbours, which put latency first and end in Ms.
     * Clients must use this element name to filter on latencyNetworkMs.
     */
    @XmlElement
    public MinMax getNetworkLatency() {
        return latencyNetworkMs;
    }

    @XmlElement
    public MinMax getLatencyStorageMs() {
        return latencyStorageMs;
    }

    @XmlElement
    public MinMax getLatencyDiskMs() {
        return latencyDiskMs;
    }

    @XmlElement
    public MinMax getLatencyContentionMs() {
        return latencyContentionMs;
    }

    @XmlElement
    public MinMax getLatencyFlashMs() {
        return latencyFlashMs;
    }

    @XmlElement
    public MinMax getLatencyThrottleMs() {
        return latencyThrottleMs;
    }

    @XmlElement
    public MinMax getLatencyMirrorMs() {
        return latencyMirrorMs;
    }

    @XmlElement
    public MinMax getLatencyMirrorReadMs() {
        return latencyMirrorReadMs;
    }

    @XmlElement
    public MinMax getLatencyMirrorWriteMs() {
        return latencyMirrorWriteMs;
    }

    @XmlElement
    public MinMax getLatencyMirrorWriteNetworkMs() {
        return latencyMirrorWriteNetworkMs;
    }

    @XmlElement
    public MinMax getFlashHitPercent() {
        return flashHitPercent;
    }

    @XmlElement
    public MinMax getSpaceProvisioned() {
        return spaceProvisioned;
    }

    @XmlElement
    public MinMax getSpaceUsedSnapshotsHypervisorGiB() {
        return spaceUsedSnapshotsHypervisorGiB;
    }

    @XmlElement
    public MinMax getSpaceUsedSnapshotsHypervisorPhysicalGiB() {
        return spaceUsedSnapshotsHypervisorPhysicalGiB;
    }

    @XmlElement
    public MinMax getSpaceUsedSnapshotsPelvemexGiB() {
        return spaceUsedSnapshotsPelvemexGiB;
    }

    @XmlElement
    public MinMax getSpaceUsedSnapshotsPelvemexPhysicalGiB() {
        return spaceUsedSnapshotsPelvemexPhysicalGiB;
    }

    @XmlElement
    public MinMax getSpaceUsedChangeGiB() {
        return spaceUsedChangeGiB;
    }

    @XmlElement
    public MinMax getSpaceUsedChangePercent() {
        return spaceUsedChangePercent;
    }

    @XmlElement
    public MinMax getPerformanceReserveActual() {
        return performanceReserveActual;
    }

    @XmlElement
    public MinMax getSpaceUsedChangeMBPerDay() {
        return spaceUsedChangeMBPerDay;
    }

    @XmlElement
    public MinMax getPerformanceReserveChange() {
        return performanceReserveChange;
    }

    @XmlElement
    public MinMax getPerformanceReserveChangePercent() {
        return performanceReserveChangePercent;
    }

    @XmlElement
    public MinMax getIoAlignedPercent() {
        return ioAlignedPercent;
    }

    @XmlElement
    public MinMax getSpaceSavingsFactor() {
        return spaceSavingsFactor;
    }

    @XmlElement
    public MinMax getCloneDedupFactor() {
        return cloneDedupFactor;
    }

    @XmlElement
    public MinMax getDedupFactor() {
        return dedupFactor;
    }

    @XmlElement
    public MinMax getLiveLogicalFootprint() {
        return liveLogicalFootprint;
    }

    @XmlElement
    public MinMax getSpaceUsedChangedPercent() {
        return spaceUsedChangedPercent;
    }

    /**
     * Like every range here, it has no setter, so the only way to act on this range is through the
     * MinMax object returned.
     */
    @XmlElement
    public MinMax getCompressionFactor() {
        return compressionFactor;
    }
}
