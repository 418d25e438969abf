/*
 * Holds one set of performance and space figures for an object identified by a Uuid, bound with
 * JAXB so that most getters become XML attributes and the Uuid becomes a child element. Callers
 * fill the boxed metric fields through setters, and four of the latency setters round their value
 * on the way in. The derived getters combine those fields each time they are read: total IOPS and
 * throughput, a latency-times-IOPS figure, used space, reserve used and remaining, average request
 * size and an inactive flag. None of these results is stored, so changing a field changes the next
 * read, and the sums read null inputs as 0.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.perf;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.Uuid;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CommonStat extends BaseStat {
    /**
     * Has no setter, so it is fixed by the Uuid-taking constructors; the no-arg constructor leaves
     * it null.
     */
    private Uuid uuid;
    /**
     * The metric fields are boxed so that an unset value stays null; the derived sums further down
     * read such a null as 0.
     */
    private Integer operationsReadIops;
    private Integer operationsWriteIops;
    private Double throughputReadMBps;
    private Double throughputWriteMBps;
    private Double latencyHostMs;
    private Double latencyNetworkMs;
    private Double latencyStorageMs;
    private Double latencyDiskMs;
    private Double latencyDifferenceFromMaxInSetMs;
    private Double latencyTotalMs;
    private Double performanceReserveAutoAllocated;
    private Double performanceReservePinned;
    private Double performanceReserveActual;
    private Double performanceReserveChange;
    private Double performanceReserveChangePercent;
    private Double throughputCacheReadMBps;
    private Double flashHitPercent;
    private Double flashMissMBpsPercent;
    private Double spaceProvisionedGiB;
    private Double spaceUsedLiveGiB;
    private Double spaceUsedSnapshotsPelvemexGiB;
    private Double spaceUsedSnapshotsHypervisorGiB;
    private Double spaceUsedChangeGiB;
    private Double spaceUsedChangePercent;
    private Double spaceUsedDifferenceFromMaxInSetGiB;
    private Double spaceUsedLivePhysicalGiB;
    private Double spaceUsedSnapshotsPelvemexPhysicalGiB;
    private Double ioAlignedPercent;

    /**
     * JAXB needs this no-arg constructor to create an instance when reading XML; every field here
     * starts null.
     */
    public CommonStat() {
    }

    public CommonStat(final Uuid uuid) {
        this.uuid = uuid;
    }

    /**
     * Start and end go to BaseStat; only the Uuid is kept in this class.
     */
    public CommonStat(final Date start, final Date end, final Uuid uuid) {
        super(start, end);
        this.uuid = uuid;
    }

    /**
     * Uuid is an object, so it is written as a nested element, while the numeric figures are
     * written as attributes.
     */
    @XmlElement
    public Uuid getUuid() {
        return uuid;
    }

    @XmlAttribute
    public Integer getOperationsReadIops() {
        return operationsReadIops;
    }

    public void setOperationsReadIops(final Integer readIops) {
        this.operationsReadIops = readIops;
    }

    @XmlAttribute
    public Double getThroughputReadMBps() {
        return throughputReadMBps;
    }

    public void setThroughputReadMBps(final Double readMbps) {
        this.throughputReadMBps = readMbps;
    }

    @XmlAttribute
    public Double getThroughputWriteMBps() {
        return throughputWriteMBps;
    }

    public void setThroughputWriteMBps(final Double writeMbps) {
        this.throughputWriteMBps = writeMbps;
    }

    @XmlAttribute
    public Double getLatencyHostMs() {
        return latencyHostMs;
    }

    /**
     * Host, network, storage and disk latencies pass through Util.roundToTwoDecimalPlaces when
     * set; the difference-from-max latency and every other setter store their argument unchanged.
     */
    public void setLatencyHostMs(final Double hostLatency) {
        this.latencyHostMs = Util.roundToTwoDecimalPlaces(hostLatency);
    }

    @XmlAttribute
    public Double getLatencyNetworkMs() {
        return latencyNetworkMs;
    }

    public void setLatencyNetworkMs(final Double networkLatency) {
        this.latencyNetworkMs = Util.roundToTwoDecimalPlaces(networkLatency);
    }

    @XmlAttribute
    public Double getLatencyStorageMs() {
        return latencyStorageMs;
    }

    public void setLatencyStorageMs(final Double storageLatency) {
        this.latencyStorageMs = Util.roundToTwoDecimalPlaces(storageLatency);
    }

    @XmlAttribute
    public Double getLatencyDiskMs() {
        return latencyDiskMs;
    }

    public void setLatencyDiskMs(final Double diskLatency) {
        this.latencyDiskMs = Util.roundToTwoDecimalPlaces(diskLatency);
    }

    @XmlAttribute
    public Double getLatencyDifferenceFromMaxInSetMs() {
        return latencyDifferenceFromMaxInSetMs;
    }

    public void setLatencyDifferenceFromMaxInSetMs(final Double diffFromMaxLatencyInSet) {
        this.latencyDifferenceFromMaxInSetMs = diffFromMaxLatencyInSet;
    }

    @XmlAttribute
    public Double getPerformanceReserveAutoAllocated() {
        return performanceReserveAutoAllocated;
    }
    
    public void setPerformanceReserveAutoAllocated(final Double autoAllocatedPerfReservePercentage) {
        this.performanceReserveAutoAllocated = autoAllocatedPerfReservePercentage;
    }

    @XmlAttribute
    public Double getPerformanceReservePinned() {
        return performanceReservePinned;
    }
    
    public void setPerformanceReservePinned(final Double pinnedPerfReservePercentage) {
        this.performanceReservePinned = pinnedPerfReservePercentage;
    }

    @XmlAttribute
    public Double getFlashHitPercent() {
        return flashHitPercent;
    }

    public void setFlashHitPercent(final Double flashHitRatioPercentage) {
        this.flashHitPercent = flashHitRatioPercentage;
    }

    @XmlAttribute
    public Double getFlashMissMBpsPercent() {
        return flashMissMBpsPercent;
    }

    public void setFlashMissMBpsPercent(final Double throughputFlashMissMBps) {
        this.flashMissMBpsPercent = throughputFlashMissMBps;
    }

    @XmlAttribute
    public Double getSpaceUsedSnapshotsPelvemexGiB() {
        return spaceUsedSnapshotsPelvemexGiB;
    }
    
    public void setSpaceUsedSnapshotsPelvemexGiB(final Double spaceUsedSnapshotsPelvemexGiB) {
        this.spaceUsedSnapshotsPelvemexGiB = spaceUsedSnapshotsPelvemexGiB;
    }

    @XmlAttribute
    public Double getSpaceProvisionedGiB() {
        return spaceProvisionedGiB;
    }
    
    public void setSpaceProvisionedGiB(final Double provisionedSpace) {
        this.spaceProvisionedGiB = provisionedSpace;
    }

    @XmlAttribute
    public Double getSpaceUsedLiveGiB() {
        return spaceUsedLiveGiB;
    }
    
    public void setSpaceUsedLiveGiB(final Double usedSpaceLive) {
        this.spaceUsedLiveGiB = usedSpaceLive;
    }

    @XmlAttribute
    public Double getSpaceUsedChangeGiB() {
        return spaceUsedChangeGiB;
    }
    
    public void setSpaceUsedChangeGiB(final Double usedSpaceChange) {
        this.spaceUsedChangeGiB = usedSpaceChange;
    }

    @XmlAttribute
    public Double getSpaceUsedChangePercent() {
        return spaceUsedChangePercent;
    }
    
    public void setSpaceUsedChangePercent(final Double usedSpaceChangePercent) {
        this.spaceUsedChangePercent = usedSpaceChangePercent;
    }

    @XmlAttribute
    public Double getSpaceUsedSnapshotsHypervisorGiB() {
        return spaceUsedSnapshotsHypervisorGiB;
    }
    
    public void setSpaceUsedSnapshotsHypervisorGiB(final Double usedSpaceHypervisorSnapshot) {
        this.spaceUsedSnapshotsHypervisorGiB = usedSpaceHypervisorSnapshot;
    }

    @XmlAttribute
    public Double getSpaceUsedDifferenceFromMaxInSetGiB() {
        return spaceUsedDifferenceFromMaxInSetGiB;
    }

    public void setSpaceUsedDifferenceFromMaxInSetGiB(final Double diffFromMaxSpaceUsageInSet) {
        this.spaceUsedDifferenceFromMaxInSetGiB = diffFromMaxSpaceUsageInSet;
    }

    @XmlAttribute
    public Double getSpaceUsedLivePhysicalGiB() {
        return spaceUsedLivePhysicalGiB;
    }
    
    public void setSpaceUsedLivePhysicalGiB(final Double physicalSpaceLive) {
        this.spaceUsedLivePhysicalGiB = physicalSpaceLive;
    }

    @XmlAttribute
    public Double getSpaceUsedSnapshotsPelvemexPhysicalGiB() {
        return spaceUsedSnapshotsPelvemexPhysicalGiB;
    }
    
    public void setSpaceUsedSnapshotsPelvemexPhysicalGiB(final Double physicalSpacePelvemexSnapshot) {
        this.spaceUsedSnapshotsPelvemexPhysicalGiB = physicalSpacePelvemexSnapshot;
    }

    @XmlAttribute
    public Double getIoAlignedPercent() {
        return ioAlignedPercent;
    }

    public void setIoAlignedPercent(final Double percentIOAligned) {
        this.ioAlignedPercent = percentIOAligned;
    }

    public void setOperationsWriteIops(final Integer writeIops) {
        this.operationsWriteIops = writeIops;
    }

    @XmlAttribute
    public Integer getOperationsWriteIops() {
        return operationsWriteIops;
    }

    @XmlAttribute
    public Double getPerformanceReserveActual() {
        return performanceReserveActual;
    }

    public void setPerformanceReserveActual(final Double performanceReserve) {
        this.performanceReserveActual = performanceReserve;
    }

    @XmlAttribute
    public Double getPerformanceReserveChange() {
        return performanceReserveChange;
    }

    public void setPerformanceReserveChange(final Double performanceReserveChange) {
        this.performanceReserveChange = performanceReserveChange;
    }

    @XmlAttribute
    public Double getPerformanceReserveChangePercent() {
        return performanceReserveChangePercent;
    }

    public void setPerformanceReserveChangePercent(Double performanceReserveChangePercentage) {
        this.performanceReserveChangePercent = performanceReserveChangePercentage;
    }

    /**
     * Read and write IOPS, each null read as 0, are added as ints and the sum is widened to long;
     * read 1200 and write null give 1200.
     */
    @XmlAttribute
    public Long getOperationsTotalIops() {
        final Integer rIops = getOperationsReadIops();
        final int r = rIops != null ? rIops.intValue() : 0;
        final Integer wIops = getOperationsWriteIops();
        final int w = wIops != null ? wIops.intValue() : 0;
        return (long) (r + w);
    }

    @XmlAttribute
    public Double getThroughputTotalMBps() {
        // A null read or write throughput counts as 0, so both null gives 0.0; the rounding is
        // applied to the sum, not to each term.
        double r = (throughputReadMBps == null) ? 0 : throughputReadMBps;
        if (throughputWriteMBps != null) {
            r += throughputWriteMBps;
        }
        return Util.roundToTwoDecimalPlaces(r);
    }

    /**
     * @return the larger of host and network latency, in seconds, multiplied by the total IOPS
     */
    @XmlAttribute
    public Double getLatencyIopsPercent() {
        // Both latency fields fall back to the 0 passed to getDoublePrimitive. With host 4 ms,
        // network 2 ms and 500 total IOPS, the max is 4, dividing by 1000 gives 0.004, and
        // multiplying by 500 gives 2.0 before rounding.
        return Util.roundToTwoDecimalPlaces(Math.max(getDoublePrimitive(latencyHostMs, 0), getDoublePrimitive(latencyNetworkMs, 0)) / 1000.0 * getOperationsTotalIops());
    }

    /**
     * Used space is live plus hypervisor snapshots plus Pelvemex snapshots, with each null taken as
     * 0. It is rounded by the string steps below before the final Util call.
     */
    @XmlAttribute
    public double getSpaceUsedGiB() {
        // Each component counts as 0 when null, so a bean with no space fields set totals 0.
        double live = spaceUsedLiveGiB != null ? spaceUsedLiveGiB : 0;
        double hypervisorSs = spaceUsedSnapshotsHypervisorGiB != null ? spaceUsedSnapshotsHypervisorGiB : 0;
        double pelvemexSs = spaceUsedSnapshotsPelvemexGiB != null ? spaceUsedSnapshotsPelvemexGiB : 0;

        // Get total and round to 2 decimal places manually.
        final double origTotal = live + hypervisorSs + pelvemexSs;
        // toPlainString keeps scientific notation out, so the '.' search and digit parse see
        // plain digits. Round-up is decided by the last digit of the integer part of total*1000
        // (the third decimal). For example, 1.236 gives "1236.0", and the 6 sets roundUp.
        final String roundingCheckVal = BigDecimal.valueOf(origTotal * 1000).toPlainString();
        // The integer part ends at the '.' when there is one, otherwise at the end of the string.
        final int intEnd = roundingCheckVal.indexOf(".") != -1 ? roundingCheckVal.indexOf(".") : roundingCheckVal.length();
        boolean roundUp = false;
        // This keeps substring from starting below index 0 when the string begins with '.'; in
        // that case roundUp stays false.
        if (intEnd > 0) {
            final int lastDigit = Integer.parseInt(roundingCheckVal.substring(intEnd - 1, intEnd));
            if (lastDigit >= 5) {
                roundUp = true;
            }
        }
        // Truncating total*100 at the '.' drops everything past the second decimal: 1.236 gives
        // 123 here, roundUp adds 1 for 124, and dividing by 100 returns 1.24.
        String hundredthsVal = BigDecimal.valueOf(origTotal * 100).toPlainString();
        if (hundredthsVal.indexOf(".") != -1) {
            hundredthsVal = hundredthsVal.substring(0, hundredthsVal.indexOf("."));
        }
        final double roundedTotal = roundUp ? (Double.parseDouble(hundredthsVal) + 1) : Double.parseDouble(hundredthsVal);
        return Util.roundToTwoDecimalPlaces(roundedTotal / 100);
    }


    @XmlAttribute
    public double getSpaceUsedPhysicalGiB() {
        // Unlike getSpaceUsedGiB, hypervisor snapshots are left out and the sum is returned
        // without rounding; nulls count as 0.
        double live = spaceUsedLivePhysicalGiB != null ? spaceUsedLivePhysicalGiB : 0;
        double pelvemexSs = spaceUsedSnapshotsPelvemexPhysicalGiB != null ? spaceUsedSnapshotsPelvemexPhysicalGiB : 0;

        return live + pelvemexSs;
    }

    @XmlAttribute
    public final double getLatencyTotalMs() {
        // The getter is final, so subclasses cannot change how the total latency is reported.
        return getDoublePrimitive(latencyTotalMs);
    }

    /**
     * The setter takes a primitive, so once set, the field cannot be put back to null through this
     * method.
     */
    public void setLatencyTotalMs(double latencyTotalMs) {
        this.latencyTotalMs = latencyTotalMs;
    }

    @XmlAttribute
    public Boolean isInactive() {
        // Fewer than 3 total IOPS counts as inactive, so 0, 1 or 2 give true; with both IOPS
        // fields null the total is 0 and the result is true.
        return getOperationsTotalIops() < 3;
    }

    @XmlAttribute
    public final double getPerformanceReserveUsed() {
        // Used reserve is auto-allocated plus pinned, with each null read as 0.
        double auto = performanceReserveAutoAllocated != null ? performanceReserveAutoAllocated : 0;
        double pinned = performanceReservePinned != null ? performanceReservePinned : 0;
        return auto + pinned;
    }
    
    @XmlAttribute
    public final double getPerformanceReserveRemaining() {
        // Remaining is 100 minus used and is not clamped: auto 30 and pinned 20 leave 50, while a
        // used total over 100 gives a negative value.
        return 100 - getPerformanceReserveUsed();
    }

    @XmlAttribute
    public Double getThroughputCacheReadMBps() {
        return throughputCacheReadMBps;
    }

    public void setThroughputCacheReadMBps(final Double throughputCacheReadMBps) {
        this.throughputCacheReadMBps = throughputCacheReadMBps;
    }

    public double getRequestSizeKiB() {
        double size = 0;
        // Zero total IOPS returns 0 without dividing.
        if (getOperationsTotalIops() > 0) {
            // Rounded total MBps per IOP is scaled by 1000*1000/1024 into KiB: 10 MBps over 2000
            // IOPS gives 0.005, then 4.8828125.
            size = getThroughputTotalMBps() / getOperationsTotalIops();
            size = size * 1000 * 1000 / 1024;
        }
        return size;
    }
}
