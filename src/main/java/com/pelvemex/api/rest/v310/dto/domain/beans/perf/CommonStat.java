/*
 * Holds one set of storage performance and space figures for an entity, identified by a Uuid and,
 * through BaseStat, by a start and end time. Its JAXB-bound getters serialize the object to XML,
 * with uuid as a child element and each figure as an attribute. Most members simply get and set a
 * field. A few getters compute values from the stored read, write and reserve fields, treating
 * null as zero: total IOPS, total throughput, the host/network latency component, reserve used and
 * remaining, request size and the inactive flag. The host, network, storage and disk latency
 * setters pass their input through Util.roundToTwoDecimalPlaces, while the normalized IOPS and
 * clone dedupe getters write a default back into a null field.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Common stats attributes.
 *
 */
@XmlRootElement
public class CommonStat extends BaseStat {

	/**
	 * Set only by the two constructors that take it; there is no setter, so a bean built with the
	 * no-argument constructor keeps uuid null.
	 */
	private Uuid uuid;

	/**
	 * Read and write IOPS are boxed and may be null; every derived getter that uses them (total
	 * IOPS, latency component, request size, inactive flag) counts null as 0.
	 */
	private Integer operationsReadIops;

	private Integer operationsWriteIops;

	/**
	 * Null until set or until getNormalizedTotalIops first runs, which replaces null with 0 in
	 * place.
	 */
	private Integer normalizedTotalIops;

	private Double throughputReadMBps;

	private Double throughputWriteMBps;

	/**
	 * Host and network latency are stored already passed through Util.roundToTwoDecimalPlaces by
	 * their setters, and getLatencyIopsPercent uses the larger of the two.
	 */
	private Double latencyHostMs;

	private Double latencyNetworkMs;

	private Double latencyStorageMs;

	private Double latencyDiskMs;

	private Double latencyContentionMs;

	private Double latencyThrottleMs;

	private Double latencyFlashMs;

	private Double latencyDifferenceFromMaxInSetMs;

	/**
	 * Boxed, but written only through a primitive setter and read through getDoublePrimitive, so
	 * its getter returns a primitive double.
	 */
	private Double latencyTotalMs;

	private Double performanceReserveAutoAllocated;

	private Double performanceReservePinned;

	/**
	 * The if-auto-allocated, if-pinned, actual and change reserve figures are stored as given and
	 * take no part in getPerformanceReserveUsed or getPerformanceReserveRemaining, which read only
	 * the auto-allocated and pinned fields.
	 */
	private Double performanceReserveIfAutoAllocated;

	private Double performanceReserveIfPinned;

	private Double performanceReserveActual;

	private Double performanceReserveChange;

	private Double performanceReserveChangePercent;

	/**
	 * Cache-read and flash-miss throughput are not counted by getThroughputTotalMBps, which sums
	 * only the read and write fields.
	 */
	private Double throughputCacheReadMBps;

	private Double flashHitPercent;

	private Double throughputFlashMissMBps;

	/**
	 * The space figures are stored and returned as given; no getter in this class sums or derives
	 * them.
	 */
	private Double spaceProvisionedGiB;

	private Double spaceUsedLiveGiB;

	private Double spaceUsedSnapshotsPelvemexGiB;

	private Double spaceUsedSnapshotsHypervisorGiB;

	private Double spaceUsedSnapshotsHypervisorPhysicalGiB;

	private Double spaceUsedChangeGiB;

	private Double spaceUsedChangePhysicalGiB;

	private Double spaceUsedChangePercent;

	private Double spaceUsedPhysicalChangePercent;

	private Double spaceUsedDifferenceFromMaxInSetGiB;

	private Double spaceUsedDifferenceFromMaxInSetPhysicalGiB;

	private Double spaceUsedGiB;

	private Double spaceUsedPhysicalGiB;

	/**
	 * While null, the clone dedupe and compression getters report 1; their setters take a
	 * primitive double, so once set, neither field can be cleared back to null through its setter.
	 */
	private Double cloneDedupeFactor;

	private Double compressionFactor;

	private Double snapshotSavingsFactor;

	private Double compressedSpaceUsedLive;

	private Double compressedSpaceUsedSnapshotOnly;

	/**
	 * Unlike the compression and clone dedupe factors, both space savings factors have no default
	 * and are returned as null when unset.
	 */
	private Double spaceSavingsFactor;

	private Double spaceSavingsFactorIncludingSnapshotSavings;

	private Double liveLogicalFootprint;

	private Double spaceUsedLivePhysicalGiB;

	private Double spaceUsedSnapshotsPelvemexPhysicalGiB;

	private Double ioAlignedPercent;

	/**
	 * The combined mirror latency is supplied separately and is not computed here from the read
	 * and write mirror fields.
	 */
	private Double latencyMirrorMs;

	private Double latencyMirrorReadMs;

	private Double latencyMirrorWriteMs;

	private Double latencyMirrorWriteNetworkMs;

	public CommonStat() {
		// JAXB needs this no-argument constructor to create the bean; start, end and uuid are left
		// to whatever BaseStat and unmarshalling supply.
		super();
	}

	public CommonStat(final Uuid uuid) {
		// Start and end are left to BaseStat's no-argument constructor; only uuid is recorded.
		super();
		this.uuid = uuid;
	}

	public CommonStat(final Date start, final Date end, final Uuid uuid) {
		// Start and end are handed to BaseStat, and uuid is stored as given.
		super(start, end);
		this.uuid = uuid;
	}

	/**
	 * uuid is the only property bound as an XML element; every other annotated property in this
	 * class is an attribute.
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

	public void setLatencyHostMs(final Double hostLatency) {
		// The value is kept as returned by Util.roundToTwoDecimalPlaces, so a later get may not
		// equal the input. Network, storage and disk latency are handled the same way, but
		// contention, throttle and flash latency are stored unrounded.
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
	public Double getLatencyContentionMs() {
		return latencyContentionMs;
	}

	public void setLatencyContentionMs(final Double latencyContentionMs) {
		// Stored as given, without the rounding applied by the host, network, storage and disk
		// setters.
		this.latencyContentionMs = latencyContentionMs;
	}

	@XmlAttribute
	public Double getLatencyThrottleMs() {
		return latencyThrottleMs;
	}

	public void setLatencyThrottleMs(final Double latencyThrottleMs) {
		this.latencyThrottleMs = latencyThrottleMs;
	}

	@XmlAttribute
	public Double getLatencyFlashMs() {
		return latencyFlashMs;
	}

	public void setLatencyFlashMs(final Double latencyFlashMs) {
		this.latencyFlashMs = latencyFlashMs;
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
	public Double getPerformanceReserveIfAutoAllocated() {
		return performanceReserveIfAutoAllocated;
	}

	/**
	 * @param performanceReserveIfAutoAllocated
	 *            percentage of unallocated flash if auto allocation needed for the VM
	 */
	public void setPerformanceReserveIfAutoAllocated(final Double performanceReserveIfAutoAllocated) {
		this.performanceReserveIfAutoAllocated = performanceReserveIfAutoAllocated;
	}

	@XmlAttribute
	public Double getPerformanceReserveIfPinned() {
		return performanceReserveIfPinned;
	}

	/**
	 * @param performanceReserveIfPinned
	 *            percentage of unallocated flash if pinning needed for the VM
	 */
	public void setPerformanceReserveIfPinned(final Double performanceReserveIfPinned) {
		this.performanceReserveIfPinned = performanceReserveIfPinned;
	}

	@XmlAttribute
	public Double getFlashHitPercent() {
		return flashHitPercent;
	}

	public void setFlashHitPercent(final Double flashHitRatioPercentage) {
		this.flashHitPercent = flashHitRatioPercentage;
	}

	@XmlAttribute
	public Double getThroughputFlashMissMBps() {
		return throughputFlashMissMBps;
	}

	/**
	 * @param throughputFlashMissMBps
	 *            amount of data requested by the VM that is on hard-disks (in MB/sec)
	 */
	public void setThroughputFlashMissMBps(final Double throughputFlashMissMBps) {
		this.throughputFlashMissMBps = throughputFlashMissMBps;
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
	public Double getSpaceUsedChangePhysicalGiB() {
		return spaceUsedChangePhysicalGiB;
	}

	public void setSpaceUsedChangePhysicalGiB(final Double usedSpaceChangePhysical) {
		this.spaceUsedChangePhysicalGiB = usedSpaceChangePhysical;
	}

	@XmlAttribute
	public Double getSpaceUsedChangePercent() {
		return spaceUsedChangePercent;
	}

	public void setSpaceUsedChangePercent(final Double usedSpaceChangePercent) {
		this.spaceUsedChangePercent = usedSpaceChangePercent;
	}

	@XmlAttribute
	public Double getSpaceUsedPhysicalChangePercent() {
		return spaceUsedPhysicalChangePercent;
	}

	public void setSpaceUsedPhysicalChangePercent(final Double usedSpacePhysicalChangePercent) {
		this.spaceUsedPhysicalChangePercent = usedSpacePhysicalChangePercent;
	}

	@XmlAttribute
	public Double getSpaceUsedSnapshotsHypervisorGiB() {
		return spaceUsedSnapshotsHypervisorGiB;
	}

	public void setSpaceUsedSnapshotsHypervisorGiB(final Double usedSpaceHypervisorSnapshot) {
		this.spaceUsedSnapshotsHypervisorGiB = usedSpaceHypervisorSnapshot;
	}

	/**
	 * @return Hypervisor snapshot physical space used (GiB) on backing Pelvemex
	 *         storage
	 */
	@XmlAttribute
	public Double getSpaceUsedSnapshotsHypervisorPhysicalGiB() {
		return spaceUsedSnapshotsHypervisorPhysicalGiB;
	}

	/**
	 * @param usedSpaceHypervisorSnapshot
	 *            Hypervisor snapshot physical space used (GiB) on backing
	 *            Pelvemex storage
	 */
	public void setSpaceUsedSnapshotsHypervisorPhysicalGiB(final Double usedSpaceHypervisorSnapshot) {
		this.spaceUsedSnapshotsHypervisorPhysicalGiB = usedSpaceHypervisorSnapshot;
	}

	@XmlAttribute
	public Double getSpaceUsedDifferenceFromMaxInSetGiB() {
		return spaceUsedDifferenceFromMaxInSetGiB;
	}

	public void setSpaceUsedDifferenceFromMaxInSetGiB(final Double diffFromMaxSpaceUsageInSet) {
		this.spaceUsedDifferenceFromMaxInSetGiB = diffFromMaxSpaceUsageInSet;
	}

	@XmlAttribute
	public Double getSpaceUsedDifferenceFromMaxInSetPhysicalGiB() {
		return spaceUsedDifferenceFromMaxInSetPhysicalGiB;
	}

	public void setSpaceUsedDifferenceFromMaxInSetPhysicalGiB(final Double diffFromMaxSpaceUsageInSetPhysical) {
		this.spaceUsedDifferenceFromMaxInSetPhysicalGiB = diffFromMaxSpaceUsageInSetPhysical;
	}

	/**
	 * @return physical space used live (GiB) on the backing Pelvemex storage
	 */
	@XmlAttribute
	public Double getSpaceUsedLivePhysicalGiB() {
		return spaceUsedLivePhysicalGiB;
	}

	/**
	 * @param physicalSpaceLive
	 *            physical space used live (GiB) on the backing Pelvemex storage
	 */
	public void setSpaceUsedLivePhysicalGiB(final Double physicalSpaceLive) {
		this.spaceUsedLivePhysicalGiB = physicalSpaceLive;
	}

	/**
	 * @return Pelvemex snapshot physical space used (GiB) on the backing Pelvemex
	 *         storage
	 */
	@XmlAttribute
	public Double getSpaceUsedSnapshotsPelvemexPhysicalGiB() {
		return spaceUsedSnapshotsPelvemexPhysicalGiB;
	}

	/**
	 * @param physicalSpacePelvemexSnapshot
	 *            Pelvemex snapshot physical space used (GiB) on the backing
	 *            Pelvemex storage
	 */
	public void setSpaceUsedSnapshotsPelvemexPhysicalGiB(final Double physicalSpacePelvemexSnapshot) {
		this.spaceUsedSnapshotsPelvemexPhysicalGiB = physicalSpacePelvemexSnapshot;
	}

	@XmlAttribute
	public Double getLiveLogicalFootprint() {
		return liveLogicalFootprint;
	}

	/**
	 * @param liveLogicalFootprint
	 *            size of live logical data accounting for deduplication
	 */
	public void setLiveLogicalFootprint(final Double liveLogicalFootprint) {
		this.liveLogicalFootprint = liveLogicalFootprint;
	}

	@XmlAttribute
	public Double getIoAlignedPercent() {
		return ioAlignedPercent;
	}

	public void setIoAlignedPercent(final Double percentIOAligned) {
		this.ioAlignedPercent = percentIOAligned;
	}

	@XmlAttribute
	public Integer getOperationsWriteIops() {
		return operationsWriteIops;
	}

	public void setOperationsWriteIops(final Integer writeIops) {
		this.operationsWriteIops = writeIops;
	}

	@XmlAttribute
	public Integer getNormalizedTotalIops() {
		// Reading has a side effect: a null field is replaced with 0 and kept, so after the first
		// call this field holds 0 rather than null.
		if (normalizedTotalIops == null) {
			normalizedTotalIops = 0;
		}
		return normalizedTotalIops;
	}

	public void setNormalizedTotalIops(final Integer normalizedTotalIops) {
		this.normalizedTotalIops = normalizedTotalIops;
	}

	@XmlAttribute
	public Double getPerformanceReserveActual() {
		return performanceReserveActual;
	}

	/**
	 * @param performanceReserve
	 *            actual value of performance reservation
	 */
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

	/**
	 * @param performanceReserveChangePercentage
	 *            change (percent) in performance reservation
	 */
	public void setPerformanceReserveChangePercent(final Double performanceReserveChangePercentage) {
		this.performanceReserveChangePercent = performanceReserveChangePercentage;
	}

	@XmlAttribute
	public Long getOperationsTotalIops() {
		// Each missing count becomes 0, so a stat with neither read nor write IOPS reports 0
		// instead of failing on unboxing; for example, read 120 and write null give 120.
		final Integer rIops = getOperationsReadIops();
		final int r = (rIops != null) ? rIops : 0;
		final Integer wIops = getOperationsWriteIops();
		final int w = (wIops != null) ? wIops : 0;
		// The addition is done in int, and only the result is widened to long.
		return (long) (r + w);
	}

	@XmlAttribute
	public Double getThroughputTotalMBps() {
		// Starts from 0 and adds whichever of read and write throughput is present; read 12.5 and
		// write 7.25 give 19.75 before rounding, and both null give 0.
		double r = 0;

		if (throughputReadMBps != null) {
			r = throughputReadMBps;
		}

		if (throughputWriteMBps != null) {
			r += throughputWriteMBps;
		}

		// The sum goes through Util.roundToTwoDecimalPlaces, so getRequestSizeKiB, which divides
		// this value, works from the rounded total.
		return Util.roundToTwoDecimalPlaces(r);
	}

	@XmlAttribute
	public Double getLatencyIopsPercent() { // Host and network latency component
		// Takes the larger of host and network latency (with 0.0 passed as the fallback for an
		// unset value), divides it by 1000 and multiplies by total IOPS. Example: host 2.0,
		// network 0.5, read 500 and write null give 2.0 / 1000 * 500 = 1.0 before rounding.
		return Util.roundToTwoDecimalPlaces(
				Math.max(getDoublePrimitive(latencyHostMs, 0.0), getDoublePrimitive(latencyNetworkMs, 0.0)) / 1000.0
						* getOperationsTotalIops());
	}

	@XmlAttribute
	public Double getSpaceUsedPhysicalGiB() {
		return spaceUsedPhysicalGiB;
	}

	public void setSpaceUsedPhysicalGiB(final Double spaceUsedPhysicalGiB) {
		this.spaceUsedPhysicalGiB = spaceUsedPhysicalGiB;
	}

	@XmlAttribute
	public Double getSpaceUsedGiB() {
		return spaceUsedGiB;
	}

	public void setSpaceUsedGiB(final Double spaceUsedGiB) {
		this.spaceUsedGiB = spaceUsedGiB;
	}

	@XmlAttribute
	public Double getCompressionFactor() {
		// Returns 1 for an unset factor without storing it, so the field stays null, whereas
		// getCloneDedupeFactor stores its default.
		if (compressionFactor == null) {
			return 1d;
		}
		return compressionFactor;
	}

	/**
	 * Takes a primitive double, so this setter cannot clear the factor back to null.
	 */
	public void setCompressionFactor(final double compressionFactor) {
		this.compressionFactor = compressionFactor;
	}

	@XmlAttribute
	public Double getCloneDedupeFactor() {
		// Writes 1 into a null field, so later reads and serialization see 1 as if it had been
		// set.
		if (cloneDedupeFactor == null) {
			cloneDedupeFactor = 1d;
		}
		return cloneDedupeFactor;
	}

	public void setCloneDedupFactor(final double cloneDedupFactor) {
		this.cloneDedupeFactor = cloneDedupFactor;
	}

	@XmlAttribute
	public Double getSnapshotSavingsFactor() {
		return snapshotSavingsFactor;
	}

	public void setSnapshotSavingsFactor(final Double snapshotSavingsFactor) {
		this.snapshotSavingsFactor = snapshotSavingsFactor;
	}

	@XmlAttribute
	public Double getCompressedSpaceUsedLive() {
		return compressedSpaceUsedLive;
	}

	public void setCompressedSpaceUsedLive(final Double compressedSpaceUsedLive) {
		this.compressedSpaceUsedLive = compressedSpaceUsedLive;
	}

	@XmlAttribute
	public Double getCompressedSpaceUsedSnapshotOnly() {
		return compressedSpaceUsedSnapshotOnly;
	}

	public void setCompressedSpaceUsedSnapshotOnly(final Double compressedSpaceUsedSnapshotOnly) {
		this.compressedSpaceUsedSnapshotOnly = compressedSpaceUsedSnapshotOnly;
	}

	@XmlAttribute
	public Double getSpaceSavingsFactor() {
		return spaceSavingsFactor;
	}

	public void setSpaceSavingsFactor(final Double spaceSavingsFactor) {
		this.spaceSavingsFactor = spaceSavingsFactor;
	}

	@XmlAttribute
	public Double getSpaceSavingsFactorIncludingSnapshotSavings() {
		return spaceSavingsFactorIncludingSnapshotSavings;
	}

	public void setSpaceSavingsFactorIncludingSnapshotSavings(
			final Double spaceSavingsFactorIncludingSnapshotSavings) {
		this.spaceSavingsFactorIncludingSnapshotSavings = spaceSavingsFactorIncludingSnapshotSavings;
	}

	@XmlAttribute
	public final double getLatencyTotalMs() {
		// The boxed field is unwrapped by the one-argument getDoublePrimitive from the class
		// hierarchy, and final stops subclasses from changing this conversion.
		return getDoublePrimitive(latencyTotalMs);
	}

	public void setLatencyTotalMs(final double latencyTotalMs) {
		this.latencyTotalMs = latencyTotalMs;
	}

	@XmlAttribute
	public Boolean isInactive() {
		// Uses total IOPS with nulls counted as 0, so fewer than 3 combined operations means
		// inactive: read 1 and write 1 give 2, which is true; read 2 and write 1 give 3, which is
		// false; a stat with no counts set is inactive.
		return getOperationsTotalIops() < 3;
	}

	/**
	 * @return returns the performance reserve used by the VM (auto allocated
	 *         performance reserve + pinned performance reserve)
	 */
	@XmlAttribute
	public final double getPerformanceReserveUsed() {
		// Sums the auto-allocated and pinned reserve, each counted as 0 when null; for example, 30
		// and 15 give 45.
		double auto = 0.;
		if (performanceReserveAutoAllocated != null) {
			auto = performanceReserveAutoAllocated;
		}
		double pinned = 0.;
		if (performanceReservePinned != null) {
			pinned = performanceReservePinned;
		}
		return auto + pinned;
	}

	/**
	 * @return returns the performance reserve remaining on the VM
	 */
	@XmlAttribute
	public final double getPerformanceReserveRemaining() {
		// Subtracts the used reserve from 100 without clamping, so auto 30 plus pinned 15 leaves
		// 55, and a used total above 100 gives a negative result.
		return 100 - getPerformanceReserveUsed();
	}

	@XmlAttribute
	public Double getThroughputCacheReadMBps() {
		return throughputCacheReadMBps;
	}

	public void setThroughputCacheReadMBps(final Double throughputCacheReadMBps) {
		this.throughputCacheReadMBps = throughputCacheReadMBps;
	}

	/**
	 * @return average request size (KiB), calculated from total throughput and
	 *         total IOPS
	 */
	public double getRequestSizeKiB() {
		// Stays 0 when total IOPS is 0, which skips the division entirely, so a stat with no IOPS
		// reports a request size of 0.
		double size = 0.d;
		if (getOperationsTotalIops() > 0) {
			// Total throughput, rounded by getThroughputTotalMBps, divided by total IOPS gives the
			// megabytes moved per operation.
			size = getThroughputTotalMBps() / getOperationsTotalIops();
			// Multiplying by 1000 * 1000 and dividing by 1024 turns that decimal megabyte figure
			// into KiB; 4.0 MBps over 1000 IOPS gives 0.004, and 0.004 * 1000000 / 1024 = 3.90625.
			size = size * 1000 * 1000 / 1024;
		}
		return size;
	}

	/**
	 * @return latency between vmstore and internal mirrored stores (contains
	 *         max of write & read latency)
	 */
	@XmlAttribute
	public Double getLatencyMirrorMs() {
		return latencyMirrorMs;
	}

	public void setLatencyMirrorMs(final Double latencyMirrorMs) {
		this.latencyMirrorMs = latencyMirrorMs;
	}

	/**
	 * @return latency between vmstore and internal mirrored stores for reads
	 */
	@XmlAttribute
	public Double getLatencyMirrorReadMs() {
		return latencyMirrorReadMs;
	}

	public void setLatencyMirrorReadMs(final Double latencyMirrorReadMs) {
		this.latencyMirrorReadMs = latencyMirrorReadMs;
	}

	/**
	 * @return latency between vmstore and internal mirrored stores for writes
	 */
	@XmlAttribute
	public Double getLatencyMirrorWriteMs() {
		return latencyMirrorWriteMs;
	}

	public void setLatencyMirrorWriteMs(final Double latencyMirrorWriteMs) {
		this.latencyMirrorWriteMs = latencyMirrorWriteMs;
	}

	/**
	 * @return latency between vmstore and internal mirrored stores for writes
	 *         without disk latency
	 */
	@XmlAttribute
	public Double getLatencyMirrorWriteNetworkMs() {
		return latencyMirrorWriteNetworkMs;
	}

	public void setLatencyMirrorWriteNetworkMs(final Double latencyMirrorWriteNetworkMs) {
		this.latencyMirrorWriteNetworkMs = latencyMirrorWriteNetworkMs;
	}
}
