/*
 * Holds the query-string filters for listing virtual machines and virtual disks, with one String
 * field per filter, on top of the paging and sorting state inherited from PageFilterSpec. Each
 * field's @Filter annotation ties it to two attribute paths: a flat stat.* path under VdAttribute
 * and a stat.latestSlice.* path under VmAttribute, so one query name can address either entity
 * type. instanceUuid is the lone STRING filter, and the rest are NUMERIC ranges written as
 * MIN:MAX. Setters trim their input and ignore null. parseParams stores the request's query map
 * and then runs the inherited validate and populate steps in that order, while toQueryString
 * rebuilds a query string from the superclass output plus instanceUuid.
 */
package com.pelvemex.api.rest.v310.dto;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.pelvemex.api.rest.annotations.ApiQueryParam;
import com.pelvemex.api.rest.annotations.Filter;
import com.pelvemex.api.rest.annotations.Filter.Attribute;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy.FilterByFieldType;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VdAttribute;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VmAttribute;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents collection of specifications used to filter virtual entities like vm, vdisk when used in API.
 *
 */
@XmlRootElement
public class VirtualEntityFilterSpec extends PageFilterSpec {

    /**
     * Matches on an identifier, not a range: both mappings use FilterByFieldType.STRING, while
     * every other field in this class uses NUMERIC. The VdAttribute path is the flat instanceUuid,
     * but the VmAttribute path is the plural vmware.instanceUuids, so the two entity types resolve
     * the same query value through differently shaped attributes. It is also the only filter that
     * toQueryString writes back out.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "instanceUuid", filterByFieldType = FilterByFieldType.STRING, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "vmware.instanceUuids", filterByFieldType = FilterByFieldType.STRING, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description="Hypervisor provided instance UUID of an entity.")
    private String instanceUuid;

    /**
     * Sets the pattern that the numeric fields below repeat. The VdAttribute ref is stat.<leaf>,
     * and the VmAttribute ref inserts latestSlice to give stat.latestSlice.<leaf>. A new numeric
     * filter needs both refs kept in step, plus a getter and a trimming setter like the ones
     * further down. The value is kept as raw text such as "100:500"; nothing in this class splits
     * or parses the range.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.operationsTotalIops", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.operationsTotalIops", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on total IOPS specified as range - MIN:MAX")
    private String totalIops;

    /**
     * Normalized counterpart of totalIops, using the same two-path mapping with
     * normalizedTotalIops as the attribute leaf.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.normalizedTotalIops", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.normalizedTotalIops", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on total normalized IOPS specified as range - MIN:MAX")
    private String totalNormalizedIops;

    /**
     * The field name totalMBps is shorter than the attribute leaf throughputTotalMBps; only the
     * annotation refs connect the query name to the stat it reads.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.throughputTotalMBps", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.throughputTotalMBps", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on total throughput (MBps) specified as range - MIN:MAX")
    private String totalMBps;

    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.performanceReserveUsed", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.performanceReserveUsed", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @VMstoreOnly
    @ApiQueryParam(description = "Numeric filter on performance reserves in use specified as range - MIN:MAX")
    private String performanceReserveUsed;

    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.performanceReserveAutoAllocated", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.performanceReserveAutoAllocated", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @VMstoreOnly
    @ApiQueryParam(description = "Numeric filter on performance reserve autoallocated in use specified as range - MIN:MAX")
    private String performanceReserveAutoAllocated;

    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.performanceReserveChange", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.performanceReserveChange", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on performance reserves change specified as range - MIN:MAX")
    private String performanceReserveChange;

    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.performanceReserveChangePercent", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.performanceReserveChangePercent", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @VMstoreOnly
    @ApiQueryParam(description = "Numeric filter on '%' change in performance reserves specified as range - MIN:MAX")
    private String performanceReserveChangePercent;

    /**
     * Start of the latency filters, all in milliseconds. Each one pairs stat.latency<Part>Ms for
     * disks with stat.latestSlice.latency<Part>Ms for VMs.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.latencyTotalMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.latencyTotalMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on total latency specified as range - MIN:MAX")
    private String latencyTotalMs;

    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.latencyHostMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.latencyHostMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on host latency specified as range - MIN:MAX")
    private String latencyHostMs;

    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.latencyMirrorMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.latencyMirrorMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on mirror latency specified as range - MIN:MAX")
    @VMstoreOnly
    private String latencyMirrorMs;

    /**
     * Network latency filter; an unmarked field with the standard disk/VM path pair.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.latencyNetworkMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.latencyNetworkMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on network latency specified as range - MIN:MAX")
    private String latencyNetworkMs;

    /**
     * Contention latency filter; the leaf latencyContentionMs is identical under both wrapping
     * filters, as it is for every numeric field here.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.latencyContentionMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.latencyContentionMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on contention latency specified as range - MIN:MAX")
    private String latencyContentionMs;

    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.latencyStorageMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.latencyStorageMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on storage latency specified as range - MIN:MAX")
    private String latencyStorageMs;

    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.latencyFlashMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.latencyFlashMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on flash latency specified as range - MIN:MAX")
    private String latencyFlashMs;

    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.latencyDiskMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.latencyDiskMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @VMstoreOnly
    @ApiQueryParam(description = "Numeric filter on disk latency specified as range - MIN:MAX")
    private String latencyDiskMs;

    /**
     * Last of the latency group. Throttle latency uses the usual pair of refs and carries no
     * marker.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.latencyThrottleMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.latencyThrottleMs", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on throttle latency specified as range - MIN:MAX")
    private String latencyThrottleMs;

    /**
     * Percentage filter written as a range, for example "90:100". The string is stored as given
     * after trimming, with no bounds check in this class.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.flashHitPercent", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.flashHitPercent", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @VMstoreOnly
    @ApiQueryParam(description = "Numeric filter on % flash hit specified as range - MIN:MAX")
    private String flashHitPercent;

    /**
     * Start of the space filters, whose descriptions state their unit as GiB. The field names
     * match their attribute leaves until totalUsedSpace.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.spaceProvisionedGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.spaceProvisionedGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on provisioned space(GiB) specified as range - MIN:MAX")
    private String spaceProvisionedGiB;

    /**
     * Live used space. Its leaf spaceUsedLiveGiB differs from spaceUsedGiB further down, so the
     * two are separate filters.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.spaceUsedLiveGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.spaceUsedLiveGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on live used space(GiB) specified as range - MIN:MAX")
    private String spaceUsedLiveGiB;

    /**
     * This field and the next split snapshot space by which side created the snapshots, as their
     * attribute leaves show; each keeps the standard path pair.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.spaceUsedSnapshotsHypervisorGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.spaceUsedSnapshotsHypervisorGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on space used(GiB) by hypervisor created snapshots specified as range - MIN:MAX")
    private String spaceUsedSnapshotsHypervisorGiB;

    /**
     * Counterpart of the hypervisor snapshot filter above, mapped to the spaceUsedSnapshots…GiB
     * leaf of the same pattern.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.spaceUsedSnapshotsPelvemexGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.spaceUsedSnapshotsPelvemexGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on space used(GiB) by Pelvemex created snapshots specified as range - MIN:MAX")
    private String spaceUsedSnapshotsPelvemexGiB;

    /**
     * Change in used space in GiB. The value passes through as text, so the sign and the range
     * syntax are left to whatever reads the mapped attribute.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.spaceUsedChangeGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.spaceUsedChangeGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on space used change(GiB) specified as range - MIN:MAX")
    private String spaceUsedChangeGiB;

    /**
     * Percent form of the used-space change, paired the same way as spaceUsedChangeGiB.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.spaceUsedChangePercent", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.spaceUsedChangePercent", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on '%' change in used space specified as range - MIN:MAX")
    private String spaceUsedChangePercent;

    /**
     * Overall used space in GiB, kept distinct from the live, snapshot and physical variants by
     * its leaf name.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.spaceUsedGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.spaceUsedGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on used space(GiB) specified as range - MIN:MAX")
    private String spaceUsedGiB;

    /**
     * The field is named totalUsedSpace, while both attribute refs end in spaceUsedPhysicalGiB.
     * The link between the query name and the physical-space stat exists only in these refs and in
     * the setter's parameter name.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.spaceUsedPhysicalGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.spaceUsedPhysicalGiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on physical used space(GiB) specified as range - MIN:MAX")
    private String totalUsedSpace;

    /**
     * Unlike its GiB neighbours, this attribute leaf carries no unit suffix; the unit appears only
     * in the description text.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.liveLogicalFootprint", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.liveLogicalFootprint", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @VMstoreOnly
    @ApiQueryParam(description = "Numeric filter on live logical footprint(GiB) specified as range - MIN:MAX")
    private String liveLogicalFootprint;

    /**
     * Start of the efficiency ratios: savings, compression, clone dedupe and dedupe factors, all
     * as numeric ranges such as "2:10".
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.spaceSavingsFactor", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.spaceSavingsFactor", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on space saving factor specified as range - MIN:MAX")
    private String spaceSavingsFactor;

    /**
     * Compression ratio filter with the standard mapping and no marker.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.compressionFactor", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.compressionFactor", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on compression factor specified as range - MIN:MAX")
    private String compressionFactor;

    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.cloneDedupeFactor", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.cloneDedupeFactor", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on clone deduplication factor specified as range - MIN:MAX")
    private String cloneDedupeFactor;

    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.dedupeFactor", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.dedupeFactor", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @ApiQueryParam(description = "Numeric filter on deduplication factor specified as range - MIN:MAX")
    @VMstoreOnly
    private String dedupeFactor;

    /**
     * Both refs use the leaf requestSizeKiB, while the description refers to it as block size.
     */
    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.requestSizeKiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.requestSizeKiB", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @VMstoreOnly
    @ApiQueryParam(description = "Numeric filter on block size (KiB) specified as range - MIN:MAX")
    private String requestSizeKiB;

    @Filter(mappedToAttributes = {
            @Attribute(ref = "stat.ioAlignedPercent", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VdAttribute.class),
            @Attribute(ref = "stat.latestSlice.ioAlignedPercent", filterByFieldType = FilterByFieldType.NUMERIC, wrappingFilter = VmAttribute.class),
    })
    @VMstoreOnly
    @ApiQueryParam(description = "Numeric filter on % aligned read and writes specified as range - MIN:MAX")
    private String ioAlignedPercent;

    public VirtualEntityFilterSpec() {
        super();
    }

    /**
     * Hands the SortFilterAttribute subtype to PageFilterSpec. VdAttribute and VmAttribute are the
     * two subtypes that appear as wrappingFilter in this class's annotations, so they are the
     * values that correspond to the mappings above.
     */
    public VirtualEntityFilterSpec(final Class<? extends SortFilterAttribute> mappingContext) {
        super(mappingContext);
    }

    /**
     * Each getter returns the stored value unchanged. That is the trimmed text if a setter
     * received a non-null argument, or null if no setter ever ran for that field.
     */
    public String getInstanceUuid() {
        return instanceUuid;
    }

    public String getTotalIops() {
        return totalIops;
    }

    public String getTotalNormalizedIops() {
        return totalNormalizedIops;
    }

    public String getTotalMBps() {
        return totalMBps;
    }

    public String getPerformanceReserveUsed() {
        return performanceReserveUsed;
    }

    public String getPerformanceReserveAutoAllocated() {
        return performanceReserveAutoAllocated;
    }

    public String getPerformanceReserveChange() {
        return performanceReserveChange;
    }

    public String getPerformanceReserveChangePercent() {
        return performanceReserveChangePercent;
    }

    public String getLatencyTotalMs() {
        return latencyTotalMs;
    }

    public String getLatencyHostMs() {
        return latencyHostMs;
    }

    public String getLatencyMirrorMs() {
        return latencyMirrorMs;
    }

    public String getLatencyNetworkMs() {
        return latencyNetworkMs;
    }

    public String getLatencyContentionMs() {
        return latencyContentionMs;
    }

    public String getLatencyStorageMs() {
        return latencyStorageMs;
    }

    public String getLatencyFlashMs() {
        return latencyFlashMs;
    }

    public String getLatencyDiskMs() {
        return latencyDiskMs;
    }

    public String getLatencyThrottleMs() {
        return latencyThrottleMs;
    }

    public String getFlashHitPercent() {
        return flashHitPercent;
    }

    public String getSpaceProvisionedGiB() {
        return spaceProvisionedGiB;
    }

    public String getSpaceUsedLiveGiB() {
        return spaceUsedLiveGiB;
    }

    public String getSpaceUsedSnapshotsHypervisorGiB() {
        return spaceUsedSnapshotsHypervisorGiB;
    }

    public String getSpaceUsedSnapshotsPelvemexGiB() {
        return spaceUsedSnapshotsPelvemexGiB;
    }

    public String getSpaceUsedChangeGiB() {
        return spaceUsedChangeGiB;
    }

    public String getSpaceUsedChangePercent() {
        return spaceUsedChangePercent;
    }

    public String getSpaceUsedGiB() {
        return spaceUsedGiB;
    }

    /**
     * Returns the filter that is mapped to spaceUsedPhysicalGiB, even though the accessor keeps
     * the totalUsedSpace name.
     */
    public String getTotalUsedSpace() {
        return totalUsedSpace;
    }

    public String getLiveLogicalFootprint() {
        return liveLogicalFootprint;
    }

    public String getSpaceSavingsFactor() {
        return spaceSavingsFactor;
    }

    public String getCompressionFactor() {
        return compressionFactor;
    }

    public String getCloneDedupeFactor() {
        return cloneDedupeFactor;
    }

    public String getDedupeFactor() {
        return dedupeFactor;
    }

    public String getRequestSizeKiB() {
        return requestSizeKiB;
    }

    public String getIoAlignedPercent() {
        return ioAlignedPercent;
    }

    /**
     * Every setter follows this shape. A null argument is ignored and leaves the current value in
     * place, so a setter can never clear a field back to null. A non-null argument is trimmed: "
     * 10:20 " is stored as "10:20", and "   " as the empty string.
     */
    public void setInstanceUuid(final String instanceUuid) {
        if (instanceUuid != null) {
            // Trimming here means toQueryString, which tests isEmpty, omits a whitespace-only
            // UUID, because such a value is stored as "".
            this.instanceUuid = instanceUuid.trim();
        }
    }

    /**
     * Only leading and trailing whitespace is removed; inner spaces, as in "10 : 20", stay as they
     * are.
     */
    public void setTotalIops(final String totalIops) {
        if (totalIops != null) {
            this.totalIops = totalIops.trim();
        }
    }

    public void setTotalNormalizedIops(final String totalNormalizedIops) {
        if (totalNormalizedIops != null) {
            this.totalNormalizedIops = totalNormalizedIops.trim();
        }
    }

    public void setTotalMBps(final String totalMBps) {
        if (totalMBps != null) {
            this.totalMBps = totalMBps.trim();
        }
    }

    public void setPerformanceReserveUsed(final String performanceReserveUsed) {
        if (performanceReserveUsed != null) {
            this.performanceReserveUsed = performanceReserveUsed.trim();
        }
    }

    public void setPerformanceReserveAutoAllocated(final String performanceReserveAutoAllocated) {
        if (performanceReserveAutoAllocated != null) {
            this.performanceReserveAutoAllocated = performanceReserveAutoAllocated.trim();
        }
    }

    public void setPerformanceReserveChange(final String performanceReserveChange) {
        if (performanceReserveChange != null) {
            this.performanceReserveChange = performanceReserveChange.trim();
        }
    }

    public void setPerformanceReserveChangePercent(final String performanceReserveChangePercent) {
        if (performanceReserveChangePercent != null) {
            this.performanceReserveChangePercent = performanceReserveChangePercent.trim();
        }
    }

    public void setLatencyTotalMs(final String latencyTotalMs) {
        if (latencyTotalMs != null) {
            this.latencyTotalMs = latencyTotalMs.trim();
        }
    }

    public void setLatencyHostMs(final String latencyHostMs) {
        if (latencyHostMs != null) {
            this.latencyHostMs = latencyHostMs.trim();
        }
    }

    public void setLatencyMirrorMs(final String latencyMirrorMs) {
        if (latencyMirrorMs != null) {
            this.latencyMirrorMs = latencyMirrorMs.trim();
        }
    }

    public void setLatencyNetworkMs(final String latencyNetworkMs) {
        if (latencyNetworkMs != null) {
            this.latencyNetworkMs = latencyNetworkMs.trim();
        }
    }

    public void setLatencyContentionMs(final String latencyContentionMs) {
        if (latencyContentionMs != null) {
            this.latencyContentionMs = latencyContentionMs.trim();
        }
    }

    public void setLatencyStorageMs(final String latencyStorageMs) {
        if (latencyStorageMs != null) {
            this.latencyStorageMs = latencyStorageMs.trim();
        }
    }

    public void setLatencyFlashMs(final String latencyFlashMs) {
        if (latencyFlashMs != null) {
            this.latencyFlashMs = latencyFlashMs.trim();
        }
    }

    public void setLatencyDiskMs(final String latencyDiskMs) {
        if (latencyDiskMs != null) {
            this.latencyDiskMs = latencyDiskMs.trim();
        }
    }

    public void setLatencyThrottleMs(final String latencyThrottleMs) {
        if (latencyThrottleMs != null) {
            this.latencyThrottleMs = latencyThrottleMs.trim();
        }
    }

    public void setFlashHitPercent(final String flashHitPercent) {
        if (flashHitPercent != null) {
            this.flashHitPercent = flashHitPercent.trim();
        }
    }

    public void setSpaceProvisionedGiB(final String spaceProvisionedGiB) {
        if (spaceProvisionedGiB != null) {
            this.spaceProvisionedGiB = spaceProvisionedGiB.trim();
        }
    }

    public void setSpaceUsedLiveGiB(final String spaceUsedLiveGiB) {
        if (spaceUsedLiveGiB != null) {
            this.spaceUsedLiveGiB = spaceUsedLiveGiB.trim();
        }
    }

    public void setSpaceUsedSnapshotsHypervisorGiB(final String spaceUsedSnapshotsHypervisorGiB) {
        if (spaceUsedSnapshotsHypervisorGiB != null) {
            this.spaceUsedSnapshotsHypervisorGiB = spaceUsedSnapshotsHypervisorGiB.trim();
        }
    }

    public void setSpaceUsedSnapshotsPelvemexGiB(final String spaceUsedSnapshotsPelvemexGiB) {
        if (spaceUsedSnapshotsPelvemexGiB != null) {
            this.spaceUsedSnapshotsPelvemexGiB = spaceUsedSnapshotsPelvemexGiB.trim();
        }
    }

    public void setSpaceUsedChangeGiB(final String spaceUsedChangeGiB) {
        if (spaceUsedChangeGiB != null) {
            this.spaceUsedChangeGiB = spaceUsedChangeGiB.trim();
        }
    }

    public void setSpaceUsedChangePercent(final String spaceUsedChangePercent) {
        if (spaceUsedChangePercent != null) {
            this.spaceUsedChangePercent = spaceUsedChangePercent.trim();
        }
    }

    public void setSpaceUsedGiB(final String spaceUsedGiB) {
        if (spaceUsedGiB != null) {
            this.spaceUsedGiB = spaceUsedGiB.trim();
        }
    }

    /**
     * The parameter name spaceUsedPhysicalGiB matches the attribute leaf, while the field written
     * is totalUsedSpace.
     */
    public void setTotalUsedSpace(final String spaceUsedPhysicalGiB) {
        if (spaceUsedPhysicalGiB != null) {
            this.totalUsedSpace = spaceUsedPhysicalGiB.trim();
        }
    }

    public void setLiveLogicalFootprint(final String liveLogicalFootprint) {
        if (liveLogicalFootprint != null) {
            this.liveLogicalFootprint = liveLogicalFootprint.trim();
        }
    }

    public void setSpaceSavingsFactor(final String spaceSavingsFactor) {
        if (spaceSavingsFactor != null) {
            this.spaceSavingsFactor = spaceSavingsFactor.trim();
        }
    }

    public void setCompressionFactor(final String compressionFactor) {
        if (compressionFactor != null) {
            this.compressionFactor = compressionFactor.trim();
        }
    }

    public void setCloneDedupeFactor(final String cloneDedupeFactor) {
        if (cloneDedupeFactor != null) {
            this.cloneDedupeFactor = cloneDedupeFactor.trim();
        }
    }

    public void setDedupeFactor(final String dedupeFactor) {
        if (dedupeFactor != null) {
            this.dedupeFactor = dedupeFactor.trim();
        }
    }

    public void setRequestSizeKiB(final String requestSizeKiB) {
        if (requestSizeKiB != null) {
            this.requestSizeKiB = requestSizeKiB.trim();
        }
    }

    /**
     * Last setter, with the same null-skip and trim behaviour as all the others.
     */
    public void setIoAlignedPercent(final String ioAlignedPercent) {
        if (ioAlignedPercent != null) {
            this.ioAlignedPercent = ioAlignedPercent.trim();
        }
    }

    /**
     * Fills this object from the request URI. The query map is stored first with setqParams, so
     * the no-argument validateParams and populateParams calls that follow run only after it is in
     * place.
     */
    @Override
    public void parseParams(final UriInfo uriInfo) throws Page.PaginationException {
        // Per JAX-RS, getQueryParameters returns decoded values, so percent-escapes are already
        // resolved by the time the map is stored.
        setqParams(uriInfo.getQueryParameters());
        // If this call throws, the exception propagates out of parseParams and the populate step
        // below never runs.
        validateParams();
        populateParams();
    }

    /**
     * Builds a query string from the superclass output and adds instanceUuid only; none of the
     * numeric range fields are appended here.
     */
    @Override
    public String toQueryString() {
        final StringBuilder sb = new StringBuilder(super.toQueryString());
        // After this check qParams is never null. It is set to an empty MultivaluedMapImpl when
        // missing and left as it is otherwise.
        if (qParams == null) {
            qParams = new MultivaluedMapImpl();
        }
        // Both tests are needed: null covers a field that no setter filled, and isEmpty covers a
        // value that was trimmed down to "".
        if (instanceUuid != null && !instanceUuid.isEmpty()) {
            // The value is always prefixed with '&'. With a superclass string S and instanceUuid
            // "abc", the result is S followed by "&instanceUuid=abc", so an empty S yields a
            // string that starts with '&'.
            sb.append("&instanceUuid=").append(instanceUuid);
        }
        // When instanceUuid is null or empty, this returns exactly what the superclass produced.
        return sb.toString();
    }
}
