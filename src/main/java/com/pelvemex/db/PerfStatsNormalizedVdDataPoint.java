/*
 * Holds one per-virtual-disk sample of performance, reservation and space statistics on top of the
 * generic fields of PerfStatsNormalizedDataPoint, and moves it between database rows, REST stat
 * objects and transfer objects. The column list, the ResultSet reader, the prepared-statement
 * binder, the literal-row builder and toString each run the parent's version first and then handle
 * the vdisk fields. setVCenterStats copies host-side disk counters, can rescale their latencies by
 * the ratio of average I/O sizes, and logs when any result reaches a configured limit. The slice
 * and So builders convert TRU values and byte counts to display units and derive ratios such as
 * aligned percentage and compression factor, often against an earlier data point.
 */
package com.pelvemex.db;

import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat;
import com.pelvemex.ipc.generated.FilesystemSpaceAccountingMode;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.dataTransfer.TrendDataSo;
import com.pelvemex.platform.dataTransfer.VdSo;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexResourceUnits;
import com.pelvemex.util.Util;
import com.pelvemex.vm.VirtualDisk;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Represents one data point collected from a vdisk for the purpose of storage
 * analytics: QoS actuals, capacity actuals.
 */
public class PerfStatsNormalizedVdDataPoint extends PerfStatsNormalizedDataPoint {

    /**
     * In the shown code this logger is only handed to Util.assertForSpaceAccountingStats when a
     * v310 usage slice is built.
     */
    private static final Logger logger = Logger.getLogger("transactions");
    private static final boolean debugLatencyCalculation = false;
    /**
     * Static, so it is shared by every instance; it counts each setVCenterStats call whose stored
     * latencies reached the limit, and its running value is included in the logged text.
     */
    private static int abnormalHighLatencyFrequencyCount = 0;

    public String vcenter_uuid;      // UUID of vmdk
    public String vdisk_uuid;        // UUID of vdisk
    /**
     * Holds two estimates, unpinned and pinned, which are stored in the tru and tru_pinned columns
     * and read back in that same order.
     */
    public PelvemexResourceUnits.TruValue tru = new PelvemexResourceUnits.TruValue(); // TRU
    public long provisioned_bytes;   // number of bytes provisioned by vmdk
    public long pinning_written_bytes; // number of bytes written to attach pinned vmdk

    // number of bytes written to attach or detach vmdk snapshots
    // There is no relationship between this and the number of delta disks
    // in the guest vm, or the number of snapshot files on the hypervisor.
    public long snapshot_only_written_bytes;

    // number of physical (spanning across all physical tiers) bytes written to attach or detach vmdk snapshots
    // There is no relationship between this and the number of delta disks
    // in the guest vm, or the number of snapshot files on the hypervisor.
    public long snapshot_only_written_physical_bytes;

    // number of logical mapped (not considering unique bytes due to space accounting) bytes which are in live vmdks.
    public long live_mapped_bytes;

    // vCenter disk read op. count
    public long vc_disk_read_ops;

    // vCenter disk read latency in microseconds
    public long vc_disk_read_latency_us;

    // vCenter disk write op. count
    public long vc_disk_write_ops;

    // vCenter disk write latency in microseconds
    public long vc_disk_write_latency_us;

    // vCenter disk average read latency in microseconds
    public long vc_average_read_latency_us;

    // vCenter disk average write latency in microseconds
    public long vc_average_write_latency_us;

    // Total bytes written per second aligned to a block boundary
    public long aligned_bytes_written_ps;

    // Total bytes read per second aligned to a block boundary
    public long aligned_bytes_read_ps;

    // Compressed space used by FS for live vdisks. This number is mapped to size of the vdisks.
    public long compressed_space_used_live;

    // Compressed space used by FS for snapshot-only blocks or deleted vdisk blocks not shared by any other vdisk or
    // orig_live blocks.
    public long compressed_space_used_snapshot_only;

    /**
     * Fills a normalized vd data point with data, except the portions
     * from super.fillInFakeData, which are generic stats.
     */
    public void fillInFakeData(Date sampleTs, String vcenter_uuid, String vdisk_uuid) {
        // Generate some values that will be mostly within compatible bounds
        int startingNumber = Util.uuidToInt(vcenter_uuid);
        // The parent fills the generic stats from the same number derived from the vcenter UUID,
        // so both parts of the fake point start from one seed value.
        super.fillInFakeData(sampleTs, startingNumber);

        // Seeded from the current time, so repeated calls for the same UUIDs give different
        // values; only startingNumber ties them to the UUID.
        Random rand = new Random(new Date().getTime());

        // Set UUID fields directly.
        this.vcenter_uuid = vcenter_uuid;
        this.vdisk_uuid = vdisk_uuid;

        // Now, add some interesting values we want for the domain-specific stats
        if (startingNumber > -1) {
            this.tru.setEstimates(Util.genRandomIntStartingWith(rand, true, 1000L, startingNumber),
                    Util.genRandomIntStartingWith(rand, true, 1000L, startingNumber));
        } else {
            this.tru.setEstimates(Util.genRandomInt(rand, true, 1000L), Util.genRandomInt(rand, true, 1000L));
        }

        if (startingNumber > -1) {
            this.provisioned_bytes = Util.genRandomLongStartingWith(rand, true, 1000000000L,
                    startingNumber);
        } else {
            this.provisioned_bytes = Util.genRandomLong(rand, true, 1000000000L);
        }

        // Each layer's latency is the one below plus a random amount, so hdd, fs, rpc and host
        // averages come out in rising order whenever the added amounts are not negative.
        this.hdd_average_latency_us = Util.genRandomInt(rand, true, 1000L);
        this.fs_average_latency_us = this.hdd_average_latency_us + Util.genRandomInt(rand, true, 1000L);
        this.rpc_average_latency_us = this.fs_average_latency_us + Util.genRandomInt(rand, true, 1000L);
        this.vc_average_latency_us = this.rpc_average_latency_us + Util.genRandomInt(rand, true, 1000L);

        this.rpc_average_read_latency_us = Util.genRandomInt(rand, true, 100000L);
        this.fs_average_read_latency_us = Util.genRandomInt(rand, true, 100000L);
        this.rpc_average_write_latency_us = Util.genRandomInt(rand, true, 100000L);
        this.fs_average_write_latency_us = Util.genRandomInt(rand, true, 100000L);

        this.vc_disk_read_ops = Util.genRandomInt(rand, true, 1000L);
        this.vc_disk_read_latency_us = Util.genRandomInt(rand, true, 100000L);
        this.vc_disk_write_ops = Util.genRandomInt(rand, true, 1000L);
        this.vc_disk_write_latency_us = Util.genRandomInt(rand, true, 100000L);
        this.vc_average_read_latency_us = Util.genRandomInt(rand, true, 10000L);
        this.vc_average_write_latency_us = Util.genRandomInt(rand, true, 10000L);

        // pinning_written_bytes, the snapshot-only byte counts and live_mapped_bytes are not set
        // by this method and keep whatever values they already had.
        this.aligned_bytes_written_ps = Util.genRandomInt(rand, true, 10000L);
        this.aligned_bytes_read_ps = Util.genRandomInt(rand, true, 10000L);
        compressed_space_used_live = Util.genRandomInt(rand, true, 10000L);
        compressed_space_used_snapshot_only = Util.genRandomInt(rand, true, 10000L);
    }

    // Must match the fields in columns(), populatePreparedStatement(), setDataPoint()
    // and toString().
    private static String [] NORMALIZED_VD_COLUMNS = {
        // Stats from the virtual machine.
        "vdisk_uuid",
        "vcenter_uuid",
        // TRUs
         "tru",
         "tru_pinned",

         // Bytes provisioned by vmdk
         "provisioned_bytes",

         // Stats from vCenter.
         "vc_disk_read_iops",
         "vc_disk_read_latency_us",
         "vc_disk_write_iops",
         "vc_disk_write_latency_us",
         "vc_average_latency_us",

         "vc_average_read_latency_us",
         "vc_average_write_latency_us",

         // Alignment
         "aligned_bytes_written_ps",
         "aligned_bytes_read_ps",

         // Numbers in bytes used by this pinned vdisk and writted to be moved to SSD
         "pinning_written_bytes",
         // Number of bytes written to attach or detach vmdk snapshots.
         "snapshot_only_written_bytes",
         // Number of bytes written to attach or detach vmdk snapshots spanning all the physical tiers.
         "snapshot_only_written_physical_bytes",
         // number of bytes which are currently mapped.
         "live_mapped_bytes",

         // Compressed space
         "compressed_space_used_live",
         "compressed_space_used_snapshot_only",
    };

    /**
     * {@inheritDoc}
     *
     * Adds the vdisk columns to the existing columns.
     */
    @Override
    public String[] columns() {
        // Parent columns come first and vdisk columns after them; populatePreparedStatement and
        // insertValues also call the parent first, so this array's order must match their order of
        // values exactly or values land in the wrong columns.
        Vector<String> columns = new Vector<>();
        columns.addAll(Arrays.asList(super.columns()));
        columns.addAll(Arrays.asList(NORMALIZED_VD_COLUMNS));
        return columns.toArray(new String[0]);
    }

    /**
     * No vdisk-specific field is recomputed; only the parent's derived values change.
     */
    @Override
    public void recalculate() {
        // The parent's recalculation derives the mirror write latency as well.
        super.recalculate();
    }

    @Override
    public void setDataPoint(ResultSet rs) throws SQLException {
        // The parent reads its own columns first; every column here is read by name, so order in
        // this method does not matter, unlike in the binder.
        super.setDataPoint(rs);

        vdisk_uuid = rs.getString("vdisk_uuid");
        vcenter_uuid = rs.getString("vcenter_uuid");

        // The tru column goes into the unpinned estimate and tru_pinned into the pinned one,
        // mirroring truIfUnpinned and truIfPinned in the writers.
        tru.setEstimates(rs.getInt("tru"), rs.getInt("tru_pinned"));

        provisioned_bytes = rs.getLong("provisioned_bytes");
        pinning_written_bytes = rs.getLong("pinning_written_bytes");
        snapshot_only_written_bytes = rs.getLong("snapshot_only_written_bytes");
        snapshot_only_written_physical_bytes = rs.getLong("snapshot_only_written_physical_bytes");
        live_mapped_bytes = rs.getLong("live_mapped_bytes");

        // Database column names say iops while the fields say ops; the names here must match the
        // strings in NORMALIZED_VD_COLUMNS.
        vc_disk_read_ops = rs.getLong("vc_disk_read_iops");
        vc_disk_read_latency_us = rs.getLong("vc_disk_read_latency_us");
        vc_disk_write_ops = rs.getLong("vc_disk_write_iops");
        vc_disk_write_latency_us = rs.getLong("vc_disk_write_latency_us");
        vc_average_latency_us = rs.getLong("vc_average_latency_us");
        vc_average_read_latency_us = rs.getLong("vc_average_read_latency_us");
        vc_average_write_latency_us = rs.getLong("vc_average_write_latency_us");

        aligned_bytes_written_ps = rs.getLong("aligned_bytes_written_ps");
        aligned_bytes_read_ps = rs.getLong("aligned_bytes_read_ps");

        compressed_space_used_live = rs.getLong("compressed_space_used_live");
        compressed_space_used_snapshot_only = rs.getLong("compressed_space_used_snapshot_only");
    }

    @Override
    public void populatePreparedStatement(PreparedStatement ps, Connection con) throws SQLException {
        // The parent binds its parameters and the inherited pos index carries on from where that
        // binding left it, so each setter here must follow the NORMALIZED_VD_COLUMNS order one for
        // one.
        super.populatePreparedStatement(ps, con);

        ps.setString(pos++, vdisk_uuid);
        ps.setString(pos++, vcenter_uuid);

        // Unpinned goes to tru and pinned to tru_pinned, the same pairing setDataPoint reads back.
        ps.setInt(pos++, tru.truIfUnpinned());
        ps.setInt(pos++, tru.truIfPinned());

        ps.setLong(pos++, provisioned_bytes);

        // Stats from virtual center
        ps.setLong(pos++, vc_disk_read_ops);
        ps.setLong(pos++, vc_disk_read_latency_us);
        ps.setLong(pos++, vc_disk_write_ops);
        ps.setLong(pos++, vc_disk_write_latency_us);
        ps.setLong(pos++, vc_average_latency_us);
        ps.setLong(pos++, vc_average_read_latency_us);
        ps.setLong(pos++, vc_average_write_latency_us);

        // Alignment
        ps.setLong(pos++, aligned_bytes_written_ps);
        ps.setLong(pos++, aligned_bytes_read_ps);

        // Number of pinning bytes written to SSD
        ps.setLong(pos++, pinning_written_bytes);
        // Number of snapshot bytes written to attach or detach snapshot
        ps.setLong(pos++, snapshot_only_written_bytes);
        // Number of snapshot bytes written to attach or detach snapshot spanning all physical tiers.
        ps.setLong(pos++, snapshot_only_written_physical_bytes);
        // Number of mapped bytes which are currently active and available.
        ps.setLong(pos++, live_mapped_bytes);

        // Compressed space
        ps.setLong(pos++, compressed_space_used_live);
        ps.setLong(pos++, compressed_space_used_snapshot_only);
    }

    /**
     * Create the appropriate string to insert as a row value
     */
    @Override
    public StringBuilder insertValues() {
        // The parent writes its values into the inherited builder; its return value is not used,
        // and the vdisk values are appended to that same builder.
        super.insertValues();

        // The leading comma separates these values from the parent's; the two UUIDs are wrapped in
        // single quotes as string literals, numbers go in unquoted, and the last value has no
        // trailing comma. Order matches columns().
        builder.append(",") //
                .append("'" + vdisk_uuid + "',") //
                .append("'" + vcenter_uuid + "',") //
                .append(tru.truIfUnpinned() + ",") //
                .append(tru.truIfPinned() + ",") //
                .append(provisioned_bytes + ",") //
                .append(vc_disk_read_ops + ",") //
                .append(vc_disk_read_latency_us + ",") //
                .append(vc_disk_write_ops + ",") //
                .append(vc_disk_write_latency_us + ",") //
                .append(vc_average_latency_us + ",") //
                .append(vc_average_read_latency_us + ",") //
                .append(vc_average_write_latency_us + ",") //
                .append(aligned_bytes_written_ps + ",") //
                .append(aligned_bytes_read_ps + ",") //
                .append(pinning_written_bytes + ",") //
                .append(snapshot_only_written_bytes + ",") //
                .append(snapshot_only_written_physical_bytes + ",") //
                .append(live_mapped_bytes + ",") //
                .append(compressed_space_used_live + ",") //
                .append(compressed_space_used_snapshot_only) //
        ;

        // Returns the shared builder, which now holds the parent's values followed by these.
        return this.builder;
    }

    /**
     * Copies host disk counters into this point and derives the per-op averages; it reads
     * read_iops, read_bytes_ps, write_iops and write_bytes_ps, so those inherited fields should
     * already hold this sample's values.
     */
    public void setVCenterStats(VirtualDisk.DiskStats vcDiskStats) {
        // Copy values from vCenter
        vc_disk_read_ops = vcDiskStats.readOps;
        // The raw latency is stored first; it is replaced below only when there were read ops, so
        // with zero reads it stays as reported and the average stays 0.
        vc_disk_read_latency_us = vcDiskStats.readLatency;

        vc_disk_write_ops = vcDiskStats.writeOps;
        vc_disk_write_latency_us = vcDiskStats.writeLatency;

        // A factor of 1 means no rescaling; it stays 1 unless normalization applies and the host's
        // average I/O size is positive.
        double writeLatencyAdjustment = 1;
        double readLatencyAdjustment = 1;
        vc_average_read_latency_us = 0;
        // Guards the divisions by readOps when computing the host's average size and the per-op
        // average.
        if (vcDiskStats.readOps > 0) {
            // Normalize the latency values according to the read and write
            // operation size.
            if (read_iops > 0 && vcDiskStats.normalizeHostLatency) {
                // readKBps times 1024 divided by readOps gives the host's average bytes per read.
                double vcAverageReadSize = vcDiskStats.readKBps * 1024.0 / vcDiskStats.readOps;
                double rsAverageReadSize = read_bytes_ps * 1.0 / read_iops;
                if (vcAverageReadSize > 0) {
                    // The factor is local average size over host average size: for example local
                    // 4096 bytes and host 8192 bytes give 0.5, so a host latency of 2000 us is
                    // stored as 1000 us.
                    readLatencyAdjustment = rsAverageReadSize / vcAverageReadSize;
                }
            }

            vc_disk_read_latency_us = (long) (vcDiskStats.readLatency * readLatencyAdjustment);
            // The latency is treated as a total across ops and divided by the op count with
            // integer division: 1000 us over 4 reads gives 250 us.
            vc_average_read_latency_us = vc_disk_read_latency_us / vcDiskStats.readOps;
        }
        vc_average_write_latency_us = 0;
        if (vcDiskStats.writeOps > 0) {
            // Same size-based rescaling as for reads, using the write counters.
            if (write_iops > 0 && vcDiskStats.normalizeHostLatency) {
                double vcAverageWriteSize = vcDiskStats.writeKBps * 1024.0 / vcDiskStats.writeOps;
                double rsAverageWriteSize = write_bytes_ps * 1.0 / write_iops;
                if (vcAverageWriteSize > 0) {
                    writeLatencyAdjustment = rsAverageWriteSize / vcAverageWriteSize;
                }
            }
            vc_disk_write_latency_us = (long) (vcDiskStats.writeLatency * writeLatencyAdjustment);
            // Integer division by writeOps; writeOps is known to be positive here.
            vc_average_write_latency_us = vc_disk_write_latency_us / vcDiskStats.writeOps;
        }
        // Stays 0 when there were no ops of either kind, which also avoids dividing by zero.
        vc_average_latency_us = 0;
        if (vcDiskStats.readOps + vcDiskStats.writeOps > 0) {
            // Sums the rescaled read and write latencies in double before truncating, then divides
            // by all ops: read 1000 us at factor 0.5 plus write 3000 us at factor 1 over 2 reads
            // and 2 writes gives (500 + 3000) / 4 = 875 us.
            vc_average_latency_us = (long) ((vcDiskStats.readLatency * readLatencyAdjustment
                    + vcDiskStats.writeLatency * writeLatencyAdjustment) / (vcDiskStats.readOps + vcDiskStats.writeOps));
        }
        // Runs after every field is set so that toString in the log shows the final stored values.
        logAbnormalLatencies(vcDiskStats, readLatencyAdjustment, writeLatencyAdjustment);
    }

    protected void logAbnormalLatencies(VirtualDisk.DiskStats vcDiskStats, double readLatencyAdjustment,
            double writeLatencyAdjustment) {
        // The limit is fetched on each call rather than cached, so a change to it applies to the
        // next sample.
        final long HIGH_LATENCY_US = Constants.getHighLatencyLimitInMicroseconds();
        // Any one of the five stored latency values at or above the limit triggers the log,
        // whether it is a total or an average.
        if (vc_disk_read_latency_us >= HIGH_LATENCY_US || vc_disk_write_latency_us >= HIGH_LATENCY_US
                || vc_average_read_latency_us >= HIGH_LATENCY_US || vc_average_write_latency_us >= HIGH_LATENCY_US
                || vc_average_latency_us >= HIGH_LATENCY_US
                ) {
            // The counter rises before the throttled call, so it keeps counting even for crossings
            // that produce no log line.
            abnormalHighLatencyFrequencyCount++;
            // The throttle key joins the message identifier with a "-vDiskStats" suffix; the
            // message carries the limit, this point, the raw host stats and both adjustment
            // factors so the rescaling can be traced.
            LogThrottler.logHourly(Log.Message.DUMP_ABNORMAL_LATENCIES_STORED.getIdentifier() + "-vDiskStats",
                    Log.Message.DUMP_ABNORMAL_LATENCIES_STORED, HIGH_LATENCY_US, this.toString(),
                    vcDiskStats.toString(),
                    "readLatencyAdjustment = " + readLatencyAdjustment + " writeLatencyAdjustment = "
                            + writeLatencyAdjustment + " abnormalHighLatencyFrequencyCount = "
                            + abnormalHighLatencyFrequencyCount);
        }
    }

    @Override
    public String toString() {
        // Parent text comes first; the vdisk fields follow in their own order, which differs from
        // the column order and does not need to match it.
        StringBuilder bld = new StringBuilder();
        bld.append(super.toString());

        bld.append(", vdisk_uuid = ");
        bld.append(vdisk_uuid);
        bld.append(", vcenter_uuid = ");
        bld.append(vcenter_uuid);
        bld.append(", tru = ");
        // Prints the two TRU estimates under the column names tru and tru_pinned so the text lines
        // up with database rows.
        bld.append(tru.truIfUnpinned());
        bld.append(", tru_pinned = ");
        bld.append(tru.truIfPinned());
        bld.append(", provisioned_bytes = ");
        bld.append(provisioned_bytes);
        bld.append(", pinning_written_bytes = ");
        bld.append(pinning_written_bytes);
        bld.append(", snapshot_only_written_bytes = ");
        bld.append(snapshot_only_written_bytes);
        bld.append(", snapshot_only_written_physical_bytes = ");
        bld.append(snapshot_only_written_physical_bytes);
        bld.append(", live_mapped_bytes = ");
        bld.append(live_mapped_bytes);

        // Stats from virtual center
        bld.append(", vc_disk_read_iops = ");
        bld.append(vc_disk_read_ops);
        bld.append(", vc_disk_read_latency_us = ");
        bld.append(vc_disk_read_latency_us);
        bld.append(", vc_disk_write_iops = ");
        bld.append(vc_disk_write_ops);
        bld.append(", vc_disk_write_latency_us = ");
        bld.append(vc_disk_write_latency_us);
        bld.append(", vc_average_latency_us = ");
        bld.append(vc_average_latency_us);
        bld.append(", vc_average_read_latency_us = ");
        bld.append(vc_average_read_latency_us);
        bld.append(", vc_average_write_latency_us = ");
        bld.append(vc_average_write_latency_us);

        bld.append(", aligned_bytes_written_ps = ");
        bld.append(aligned_bytes_written_ps);
        bld.append(", aligned_bytes_read_ps = ");
        bld.append(aligned_bytes_read_ps);

        bld.append(", compressed_space_used_live = ");
        bld.append(compressed_space_used_live);
        bld.append(", compressed_space_used_snapshot_only = ");
        bld.append(compressed_space_used_snapshot_only);

        return bld.toString();
    }

    public void buildVDiskPerfSlice(com.pelvemex.api.rest.v110.dto.domain.VirtualDisk vDisk,
            PerfStatsNormalizedVdDataPoint dpStart, com.pelvemex.api.rest.util.Util.Metric metric) {
        // Builds the slice with the DTO's own UUID and attaches it to that DTO.
        vDisk.setStat(createVDiskPerfSlice(dpStart, metric, vDisk.getUuid()));
    }

    public CommonStat createVDiskPerfSlice(PerfStatsNormalizedVdDataPoint dpStart,
            com.pelvemex.api.rest.util.Util.Metric metric, Uuid uuid) {
        // The parent fills the common statistics from this point and dpStart; the code below only
        // adds vdisk-specific values.
        CommonStat perfSlice = super.createCommonPerfSlice(dpStart, metric, uuid);

        // A null metric means every section is filled; otherwise only the section matching the
        // metric is filled.
        if (metric == null || metric == com.pelvemex.api.rest.util.Util.Metric.PERFORMANCE_RESOURCE) {
            // Both reserve values come from the TRU estimates after convertTRUS10Kto100; the
            // pinned state of the disk is not considered in this form.
            perfSlice.setPerformanceReserveAutoAllocated(Util.convertTRUS10Kto100(this.tru.truIfUnpinned()));
            perfSlice.setPerformanceReservePinned(Util.convertTRUS10Kto100(this.tru.truIfPinned()));
        }

        if (metric == null || metric == com.pelvemex.api.rest.util.Util.Metric.USAGE) {
            // This form converts with convertBytesToGB, while the v310 form uses
            // convertBytesToGiB.
            perfSlice.setSpaceUsedLiveGiB(Util.convertBytesToGB(live_bytes));
            perfSlice.setSpaceUsedSnapshotsHypervisorGiB(Util.convertBytesToGB(live_vmware_snapshot_bytes));
            perfSlice.setSpaceUsedSnapshotsPelvemexGiB(Util.convertBytesToGB(this.snapshot_only_written_bytes));
            perfSlice.setSpaceProvisionedGiB(Util.convertBytesToGB(provisioned_bytes));
        }
        return perfSlice;
    }

    // v310 changes.

    public void buildVDiskPerfSlice310(com.pelvemex.api.rest.v310.dto.domain.VirtualDisk vDisk,
                                       PerfStatsNormalizedVdDataPoint dpStart,
                                       com.pelvemex.api.rest.util.Util.Metric metric, boolean isPinned) {
        vDisk.setStat(createVDiskPerfSlice310(dpStart, metric, vDisk.getUuid(), isPinned));
    }

    public com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat createVDiskPerfSlice310(
            PerfStatsNormalizedVdDataPoint dpStart, com.pelvemex.api.rest.util.Util.Metric metric,
            com.pelvemex.api.rest.vcommon.dto.Uuid uuid, boolean isPinned) {

        // The v310 parent slice is built first; the fields below are added to it or overwrite its
        // values.
        com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat perfSlice = super.createCommonPerfSlice310(dpStart, metric, uuid, false);

        if (metric == null || metric == com.pelvemex.api.rest.util.Util.Metric.PERFORMANCE_RESOURCE) {
            // Both "if" values are always reported, so a client can compare pinned and unpinned
            // cost.
            double truIfUnPinnedVal = Util.convertTRUS10Kto100(this.tru.truIfUnpinned());
            double truIfPinnedVal = Util.convertTRUS10Kto100(this.tru.truIfPinned());
            perfSlice.setPerformanceReserveIfAutoAllocated(truIfUnPinnedVal);
            perfSlice.setPerformanceReserveIfPinned(truIfPinnedVal);
            // Both actual reserves are cleared and then only the one matching isPinned gets its
            // estimate, so exactly one of them can be non-zero.
            perfSlice.setPerformanceReserveAutoAllocated(0.0);
            perfSlice.setPerformanceReservePinned(0.0);
            if (isPinned) {
                perfSlice.setPerformanceReservePinned(truIfPinnedVal);
            } else {
                perfSlice.setPerformanceReserveAutoAllocated(truIfUnPinnedVal);
            }

            // With no read or write traffic the disk counts as fully aligned, which avoids
            // dividing by zero.
            double percentAligned = 100.0;
            if (read_bytes_ps + write_bytes_ps > 0) {
                // Aligned bytes over all bytes, as a percentage: 750 + 250 aligned out of 1000 +
                // 1000 gives 50.0.
                percentAligned = ((aligned_bytes_read_ps + aligned_bytes_written_ps) / (double) (read_bytes_ps + write_bytes_ps)
                    * 100);
            }
            perfSlice.setIoAlignedPercent(percentAligned);
        }

        if (metric == null || metric == com.pelvemex.api.rest.util.Util.Metric.USAGE) {
            perfSlice.setSpaceUsedLiveGiB(Util.convertBytesToGiB(live_bytes));
            perfSlice.setSpaceUsedLivePhysicalGiB(Util.convertBytesToGiB(live_physical_bytes));
            perfSlice.setSpaceUsedSnapshotsHypervisorGiB(Util.convertBytesToGiB(live_vmware_snapshot_bytes));
            perfSlice.setSpaceUsedSnapshotsHypervisorPhysicalGiB(Util.convertBytesToGiB(live_vmware_snapshot_physical_bytes));
            perfSlice.setSpaceUsedSnapshotsPelvemexGiB(Util.convertBytesToGiB(this.snapshot_only_written_bytes));
            perfSlice.setSpaceUsedSnapshotsPelvemexPhysicalGiB(Util.convertBytesToGiB(this.snapshot_only_written_physical_bytes));
            perfSlice.setSpaceProvisionedGiB(Util.convertBytesToGiB(provisioned_bytes));

            // Used space is live plus snapshot-only written bytes, logical here and physical on
            // the next lines.
            long usedSpace = live_bytes + snapshot_only_written_bytes;
            perfSlice.setSpaceUsedGiB(Util.convertBytesToGiB(usedSpace));
            long usedPhysicalSpace = live_physical_bytes + snapshot_only_written_physical_bytes;
            perfSlice.setSpaceUsedPhysicalGiB(Util.convertBytesToGiB(usedPhysicalSpace));
            // Falls back to 1.0 when either the used or the compressed total is zero, which avoids
            // dividing by zero.
            if (usedSpace == 0 || compressed_space_used_live + compressed_space_used_snapshot_only == 0) {
                perfSlice.setCompressionFactor(1.0);
            } else {
                // Logical used bytes over compressed bytes: 200 GiB used with 50 + 30 GiB
                // compressed gives 2.5.
                perfSlice.setCompressionFactor(usedSpace /  (double)(compressed_space_used_live + compressed_space_used_snapshot_only));
            }

            perfSlice.setLiveLogicalFootprint(Util.convertBytesToGiB(live_mapped_bytes));
            // A null mode or the all-flash mode forces a clone dedup factor of 1.0; other modes
            // report the inherited clone_dedup_factor.
            FilesystemSpaceAccountingMode spaceAccountingMode = Util.getFileSystemSpaceAccountingMode();
            if (spaceAccountingMode == null || spaceAccountingMode == FilesystemSpaceAccountingMode.SPACE_ACCOUNTING_ALL_FLASH) {
                perfSlice.setCloneDedupFactor(1.0);
            } else {
                perfSlice.setCloneDedupFactor(clone_dedup_factor);
            }

            // Receives the slice only after its compression and clone dedup factors are set.
            perfSlice.setSpaceSavingsFactor(getSpaceSavingsFactor(perfSlice));
            perfSlice.setCompressedSpaceUsedLive(Util.convertBytesToGiB(this.compressed_space_used_live));
            perfSlice.setCompressedSpaceUsedSnapshotOnly(Util.convertBytesToGiB(this.compressed_space_used_snapshot_only));

            // Passes the used totals and their parts together so Util can check that the space
            // accounting values agree, logging through this class's logger.
            Util.assertForSpaceAccountingStats(usedSpace, logical_unique_space_used, live_bytes, live_physical_bytes,
                    snapshot_only_written_physical_bytes, snapshot_only_written_bytes,
                    compressed_space_used_live, compressed_space_used_snapshot_only,
                    logger, "PerfStatsNormalizedVmDataPoint");
        }

        return perfSlice;
    }

    public void buildVdSo(VdSo so, PerfStatsNormalizedVdDataPoint dpStart) {
        // The parent receives dpStart as given, before the null substitution below.
        super.buildVmSo(so, dpStart);
        // With no starting point this point is compared with itself, so every delta and percent
        // change below comes out as 0.
        if (dpStart == null) {
            dpStart = this;
        }

        so.p = (float) Util.convertTRUS10Kto100(this.tru.truIfUnpinned());
        so.pm = (float) Util.convertTRUS10Kto100(this.tru.truIfPinned());
        // d and dm are changes since dpStart in converted TRU units; the subtraction happens
        // before conversion.
        so.d = (float) Util.convertTRUS10Kto100(this.tru.truIfUnpinned() - dpStart.tru.truIfUnpinned());
        so.dm = (float) Util.convertTRUS10Kto100(this.tru.truIfPinned() - dpStart.tru.truIfPinned());
        // Percent change from dpStart, rounded: 200 at the start and 250 now gives 25.0; a
        // starting value of 0 yields 0 instead of dividing by zero.
        so.s = dpStart.tru.truIfUnpinned() > 0 ? (float) Util.roundToDecimalPlace(((double)
                (this.tru.truIfUnpinned() - dpStart.tru.truIfUnpinned()) / dpStart.tru.truIfUnpinned() * 100.0)) : 0;
        so.sm = dpStart.tru.truIfPinned() > 0 ? (float) Util.roundToDecimalPlace(((double)
                (this.tru.truIfPinned() - dpStart.tru.truIfPinned()) / dpStart.tru.truIfPinned() * 100.0)) : 0;

        // Provisioned size in GB, converted with the GB helper rather than the GiB one.
        so.a = (float) Util.convertBytesToGB(provisioned_bytes);

        so.hostLatencyMs = (float) Util.convertMicroToMilliDouble(vc_average_latency_us);
        // Takes the larger of the host and rpc average latencies in milliseconds and multiplies it
        // by total_iops: 2000 us and 100 iops give 200.
        so.latencyIopsPercent = (float)((Math.max(vc_average_latency_us, rpc_average_latency_us)/1000.0)*total_iops);

        // No CPU figures exist for a vdisk, so these are zeroed.
        so.cpuPercentUsage = 0;
        so.cpuReadyMs = 0;
        so.cpuSwapMs = 0;

        // Starts at 1, a full fraction, when there is no traffic; the branch computes a fraction
        // and the multiplication below turns either case into a percentage, so 1 becomes 100.
        so.percentAligned = 1;
        if (read_bytes_ps + write_bytes_ps > 0) {
            so.percentAligned = (float) ((aligned_bytes_read_ps + aligned_bytes_written_ps) / (double) (read_bytes_ps + write_bytes_ps));
        }
        so.percentAligned = so.percentAligned * 100;

        // Snapshot and mapped space use convertBytesToGB, matching the older slice rather than the
        // v310 one.
        so.pelvemexSnapshotSpace = (float) Util.convertBytesToGB(this.snapshot_only_written_bytes);
        so.pelvemexSnapshotPhysicalSpace = (float) Util.convertBytesToGB(this.snapshot_only_written_physical_bytes);
        so.logicalMappedSpaceUsedLive = (float) Util.convertBytesToGB(this.live_mapped_bytes);
    }

    @Override
    public void buildTrendDataSo(TrendDataSo so, com.pelvemex.api.rest.util.Util.Metric metric) {
        // Switching on an enum throws NullPointerException for a null metric, so unlike the slice
        // builders this method needs a non-null metric.
        switch (metric) {
            case PERFORMANCE_RESOURCE:
                // a and b carry the unpinned and pinned TRU estimates; totals are zeroed because
                // they have no meaning for this metric.
                so.a = (float) Util.convertTRUS10Kto100(this.tru.truIfUnpinned());
                so.b = (float) Util.convertTRUS10Kto100(this.tru.truIfPinned());
                so.total = 0;
                so.totalPhysical = 0;
                break;
            case USAGE:
                // When live bytes exceed hypervisor snapshot bytes, live is split into the
                // snapshot part a and the remainder b; otherwise all live bytes go to b and a is
                // left as it was.
                if (live_bytes > live_vmware_snapshot_bytes) {
                    so.a = (float) Util.convertBytesToGB(live_vmware_snapshot_bytes);
                    so.b = (float) Util.convertBytesToGB(live_bytes - live_vmware_snapshot_bytes);
                } else {
                    so.b = (float) Util.convertBytesToGB(live_bytes);
                }
                so.c = (float) Util.convertBytesToGB(snapshot_only_written_bytes);
                // The logical total is live plus snapshot-only written bytes; c1 and totalPhysical
                // give the same breakdown in physical bytes.
                so.total = (float) Util.convertBytesToGB(live_bytes + snapshot_only_written_bytes);
                so.c1 = (float) Util.convertBytesToGB(snapshot_only_written_physical_bytes);
                so.totalPhysical = (float) Util.convertBytesToGB(live_physical_bytes + snapshot_only_written_physical_bytes);
                break;
            default:
                // Every other metric is handled by the parent.
                super.buildTrendDataSo(so, metric);
                break;
        }
    }
}
