/*
 * Turns two cumulative raw performance samples into one row of per-second rates, per-operation
 * latencies and space figures, stores and loads that row, and renders it into REST and UI transfer
 * objects. normalize first checks through miseEnPlace that sample_ts and both raw samples are set.
 * It then takes differences of the raw counters over the interval and calls recalculate, which
 * derives the totals, the cache hit ratio and the average latencies from those differences; add
 * merges another point and also ends with recalculate. NORMALIZED_COLUMNS,
 * populatePreparedStatement and insertValues share one 65-column order, and setDataPoint reads the
 * same columns by name. The slice builders read the stored fields, use this point as its own
 * baseline when no start point is given, and split latency into host, network, storage and disk
 * parts.
 */
package com.pelvemex.db;

import com.pelvemex.api.rest.util.Util.Metric;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.collector.Collector;
import com.pelvemex.platform.dataTransfer.TrendDataSo;
import com.pelvemex.platform.dataTransfer.VmSo;
import com.pelvemex.sm.common.util.DateFormatISO8601;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Normalized performance stats calculated based on raw performance data.
 */
public class PerfStatsNormalizedDataPoint implements BatchInsertableDataPoint {
	/**
	 * Log4j logger named "transactions"; normalize writes a trace entry here when the two raw
	 * samples have different base_us values.
	 */
	private static final Logger logger = Logger.getLogger("transactions");

	/**
	 * Later raw sample of the interval. normalize treats its counters as running totals and
	 * subtracts the start sample's values, but copies its space fields unchanged. It must be set,
	 * together with startRawData and sample_ts, before normalize does any work.
	 */
	public PerfStatsRawDataPoint endRawData = null;
	/**
	 * Earlier raw sample of the interval. Its sample_us must be strictly below endRawData's and
	 * its base_us equal to it, or normalize returns false.
	 */
	public PerfStatsRawDataPoint startRawData = null;

	/** Normalized perf stats */
	public Date sample_ts = null;

	/**
	 * Byte rates per second over the interval, truncated to whole numbers by normalize.
	 * recalculate sets total_bytes_ps to read plus write.
	 */
	public long write_bytes_ps = 0;
	public long read_bytes_ps = 0;
	public long total_bytes_ps = 0;
	/**
	 * Bytes per second served from cache; recalculate divides this by read_bytes_ps to get
	 * cache_hit_ratio.
	 */
	public long cache_read_bytes_ps = 0;

	/** Real value in [0,1] */
	public double cache_hit_ratio = 0.0;

	/**
	 * Operations per second, truncated to int. total_iops is read plus write and drives
	 * isInactive, which treats fewer than 3 as no activity.
	 */
	public int write_iops = 0;
	public int read_iops = 0;
	public int total_iops = 0;
	/**
	 * Per-second rates of the extent operation counters; recalculate and the slice builders do not
	 * read them.
	 */
	public int write_iops_extent = 0;
	public int read_iops_extent = 0;

	/**
	 * Average microseconds per operation over the interval; recalculate sets total_latency_po_us
	 * to the IOPS-weighted mix of the read and write values.
	 */
	public int write_latency_po_us = 0;
	public int read_latency_po_us = 0;
	public int total_latency_po_us = 0;

	/**
	 * Space figures are levels copied from endRawData, not differences, and the three factors are
	 * ratios stored as read.
	 */
	public long live_bytes = 0;
	public long live_physical_bytes = 0;
	public double compression_factor = 0.0;
	public double clone_dedup_factor = 0.0;
	public double dedup_factor = 0.0;
	public long logical_unique_space_used = 0;
	public long live_vmware_snapshot_bytes = 0;
	public long live_vmware_snapshot_physical_bytes = 0;
	public long bytes_in_flash = 0;

	/** DRPC counters */
	public long drpc_read_ops = 0;
	/**
	 * Interval differences of the RPC counters, as operation counts and nanosecond totals.
	 * recalculate divides the nanosecond sums by 1000 and by the operation counts to get the
	 * microsecond averages below.
	 */
	public long drpc_read_ns = 0;
	public long drpc_read_wait_ns = 0;
	public long drpc_read_nfs_ns = 0;
	/**
	 * Read time on the disk path in nanoseconds over the interval, with no write counterpart;
	 * recalculate turns it into hdd_average_read_latency_us.
	 */
	public long drealstore_file_read_hdd_ns = 0;
	public long drpc_write_ops = 0;
	public long drpc_write_ns = 0;
	public long drpc_write_wait_ns = 0;
	public long drpc_write_nfs_ns = 0;

	/**
	 * Average latencies in microseconds per RPC operation, set by recalculate or loaded by
	 * setDataPoint. The combined rpc and fs values are operation-weighted mixes of read and write,
	 * while hdd_average_latency_us counts only reads in the numerator but all operations in the
	 * divisor.
	 */
	public long rpc_average_latency_us = 0;
	public long fs_average_latency_us = 0;
	public long hdd_average_latency_us = 0;
	public long rpc_average_read_latency_us = 0;
	public long fs_average_read_latency_us = 0;
	public long hdd_average_read_latency_us = 0;
	public long rpc_average_write_latency_us = 0;
	public long fs_average_write_latency_us = 0;

	/** VC latency */
	public long vc_average_latency_us = 0;

	/**
	 * Queue-time differences in nanoseconds over the interval. recalculate adds the admit time
	 * into the fs averages and all three times into the qos averages. It also spreads the max and
	 * admit sums over all operations.
	 */
	public long drpc_read_admit_qns = 0;
	public long drpc_read_send_qns = 0;
	public long drpc_read_max_qns = 0;
	public long drpc_write_admit_qns = 0;
	public long drpc_write_send_qns = 0;
	public long drpc_write_max_qns = 0;

	/**
	 * normalize fills norm_read_iops and norm_write_iops as per-second rates. The norm_operations
	 * fields are only loaded, stored, faked and summed in this class.
	 */
	public int norm_operations_read_ops = 0;
	public int norm_operations_write_ops = 0;
	public int norm_read_iops = 0;
	public int norm_write_iops = 0;

	/**
	 * Microsecond QoS averages that recalculate derives from the queue-time differences.
	 */
	public long qos_average_write_latency_us = 0;
	public long qos_average_read_latency_us = 0;
	public long qos_average_latency_us = 0;

	/**
	 * Max and admit queue times per operation across reads and writes, in microseconds.
	 * updatePerfSlice310 reports them as throttle and contention latency.
	 */
	public long qos_max_average_settings_us = 0;
	public long qos_min_average_settings_us = 0;

	/**
	 * Wait plus NFS time per operation across reads and writes, in microseconds;
	 * updatePerfSlice310 subtracts the disk latency from it to get the flash latency.
	 */
	public long qos_processing_average_latency_us = 0;

	/**
	 * Mirror counter differences over the interval: overhead and round-trip time in nanoseconds,
	 * plus counts of mirrored operations.
	 */
	public long drpc_read_mirror_overhead_ns = 0;
	public long drpc_write_mirror_overhead_ns = 0;
	public long drpc_write_mirror_rtt_ns = 0;

	public long dread_ops_mirrored = 0;
	public long dwrite_ops_mirrored = 0;

	/**
	 * Microsecond mirror averages set by recalculate. The read and write overheads are averaged
	 * per RPC operation, while the write round trip is averaged per mirrored write.
	 */
	public long mirror_average_latency_us = 0;
	public long mirror_average_read_latency_us = 0;
	public long mirror_average_write_latency_us = 0;
	public long mirror_average_write_rtt_us = 0;


	/**
	 * Column names for the mirror fields, used for lookups in setDataPoint; each one must equal
	 * the matching entry of NORMALIZED_COLUMNS.
	 */
	public final static String DRPC_READ_MIRROR_OVERHEAD_NS = "drpc_read_mirror_overhead_ns";

	public final static String DRPC_WRITE_MIRROR_OVERHEAD_NS = "drpc_write_mirror_overhead_ns";

	public final static String DRPC_WRITE_MIRROR_RTT_NS = "drpc_write_mirror_rtt_ns";

	public final static String DREAD_OPS_MIRRORED = "dread_ops_mirrored";

	public final static String DWRITE_OPS_MIRRORED = "dwrite_ops_mirrored";

	public final static String MIRROR_AVERAGE_LATENCY_US = "mirror_average_latency_us";

	public final static String MIRROR_AVERAGE_READ_LATENCY_US = "mirror_average_read_latency_us";

	public final static String MIRROR_AVERAGE_WRITE_LATENCY_US = "mirror_average_write_latency_us";

	public final static String MIRROR_AVERAGE_WRITE_RTT_US = "mirror_average_write_rtt_us";

	/**
	 * Rows of this type are written to and read from the performance database.
	 */
	@Override
	public DatabaseOperation.DatabaseId whichDatabase() {
		return DatabaseOperation.DatabaseId.PerformanceDatabase;
	}

	/** Generates fake data. */
	public void fillInFakeData(Date sampleTs, int startingNumber) {
		// Clearing the raw samples makes miseEnPlace false afterwards, so a later normalize call
		// returns false until both samples are set again.
		endRawData = null;
		startRawData = null;
		sample_ts = sampleTs;
		if (sample_ts == null) {
			sample_ts = new Date();
		}

		// Seeded from the current time in milliseconds, so calls made in different milliseconds
		// draw different values.
		Random random = new Random((new Date()).getTime());
		write_bytes_ps = Util.genRandomLong(random, true, 50000000L);
		// A startingNumber of -1 or less draws values without constraint. A value of 0 or more
		// switches the read throughput, cache, read IOPS, read latency and live-bytes draws to the
		// StartingWith generators.
		if (startingNumber > -1) {
			read_bytes_ps = Util.genRandomLongStartingWith(random, true, 50000000L, startingNumber);
			// Multiplies by ten until the value reaches startingNumber times Util.THROUGHPUT_MEGA,
			// so the digits stay the same and only the magnitude grows.
			while (read_bytes_ps < ((long) startingNumber) * ((long) Util.THROUGHPUT_MEGA)) {
				read_bytes_ps *= 10L;
			}
		} else {
			read_bytes_ps = Util.genRandomLong(random, true, 50000000L);
		}
		// Totals are summed here directly because fillInFakeData does not call recalculate.
		total_bytes_ps = read_bytes_ps + write_bytes_ps;

		if (startingNumber > -1) {
			cache_read_bytes_ps = Util.genRandomLongStartingWith(random, true, 100L, startingNumber);
		} else {
			cache_read_bytes_ps = Util.genRandomLong(random, true, 100L);
		}

		// All-flash systems get a full cache hit ratio, which is the same rule recalculate
		// applies.
		if (Util.isAllFlash()) {
			cache_hit_ratio = 1.0;
		} else if (startingNumber > -1) {
			cache_hit_ratio = Util.genRandomFloatStartingWith(random, true, startingNumber);
		} else {
			cache_hit_ratio = Util.genRandomFloat(random, true);
		}

		write_iops = Util.genRandomInt(random, true, 400L);
		if (startingNumber > -1) {
			read_iops = Util.genRandomIntStartingWith(random, true, 900L, startingNumber);
		} else {
			read_iops = Util.genRandomInt(random, true, 900L);
		}
		total_iops = read_iops + write_iops;

		write_iops_extent = Util.genRandomInt(random, true, 500L);
		read_iops_extent = Util.genRandomInt(random, true, 500L);

		write_latency_po_us = Util.genRandomInt(random, true, 30L);
		if (startingNumber > -1) {
			read_latency_po_us = Util.genRandomIntStartingWith(random, true, 30L, startingNumber);
			// Same scaling as the read throughput, with a threshold of startingNumber times 1000.
			// For startingNumber 2, a drawn 25 becomes 250, then 2500, and the loop stops.
			while (read_latency_po_us < startingNumber * 1000) {
				read_latency_po_us *= 10;
			}
		} else {
			read_latency_po_us = Util.genRandomInt(random, true, 30L);
		}
		total_latency_po_us = read_latency_po_us + write_latency_po_us;

		if (startingNumber > -1) {
			float tmp = Util.genRandomFloatStartingWith(random, true, startingNumber);
			live_bytes = (long) (tmp * 100 * Util.GIGA_BYTE);
		} else {
			live_bytes = Util.genRandomLong(random, true, 1000000000L);
		}

		// Space is faked with no savings: physical equals logical, all factors are 1.0, and the
		// snapshot physical size is one byte under its logical size.
		live_physical_bytes = live_bytes;
		compression_factor = 1.0;
		clone_dedup_factor = 1.0;
		dedup_factor = 1.0;
		logical_unique_space_used = live_bytes;
		live_vmware_snapshot_bytes = Util.genRandomLong(random, true, 100000000L);
		live_vmware_snapshot_physical_bytes = live_vmware_snapshot_bytes - 1;
		bytes_in_flash = Util.genRandomLong(random, true, 1000000000L);

		// The queue-time, normalized and mirror counters are drawn directly. The RPC operation and
		// time counters and the derived averages are not assigned in this method, so they keep
		// their earlier values.
		drpc_read_admit_qns = Util.genRandomInt(random, true, 500L);
		drpc_read_send_qns = Util.genRandomInt(random, true, 500L);
		drpc_read_max_qns = Util.genRandomInt(random, true, 500L);
		drpc_write_admit_qns = Util.genRandomInt(random, true, 500L);
		drpc_write_send_qns = Util.genRandomInt(random, true, 500L);
		drpc_write_max_qns = Util.genRandomInt(random, true, 500L);

		norm_operations_read_ops = Util.genRandomInt(random, true, 500L);
		norm_operations_write_ops = Util.genRandomInt(random, true, 500L);
		norm_read_iops = Util.genRandomInt(random, true, 500L);
		norm_write_iops = Util.genRandomInt(random, true, 500L);

		drpc_read_mirror_overhead_ns = Util.genRandomLong(random, true, 100000L);
		drpc_write_mirror_overhead_ns = Util.genRandomLong(random, true, 100000L);
		drpc_write_mirror_rtt_ns = drpc_read_mirror_overhead_ns + Util.genRandomLong(random, true, 100000L);
		dread_ops_mirrored = Util.genRandomLong(random, true, 1000L);
		dwrite_ops_mirrored = Util.genRandomLong(random, true, 1000L);
	}

	/**
	 * Column order for inserts. populatePreparedStatement binds parameters 1 to 65 and
	 * insertValues writes values in exactly this order, so a new column must go at the same place
	 * in all three and also be read by name in setDataPoint. vc_average_latency_us is not among
	 * these columns.
	 */
	protected static String NORMALIZED_COLUMNS[] = {
			"sample_ts",
			"write_bytes_ps",
			"read_bytes_ps",
			"total_bytes_ps",

			"cache_read_bytes_ps",
			"cache_hit_ratio",

			"write_iops",
			"read_iops",
			"total_iops",
			"write_iops_extent",
			"read_iops_extent",

			"write_latency_po_us",
			"read_latency_po_us",
			"total_latency_po_us",

			"live_bytes",
			"live_physical_bytes",
			"compression_factor",
			"clone_dedup_factor",
			"live_vmware_snapshot_bytes",
			"live_vmware_snapshot_physical_bytes",
			"bytes_in_flash",

			"drpc_read_ops",
			"drpc_read_ns",
			"drpc_read_wait_ns",
			"drpc_read_nfs_ns",
			"drealstore_file_read_hdd_ns",
			"drpc_write_ops",
			"drpc_write_ns",
			"drpc_write_wait_ns",
			"drpc_write_nfs_ns",

			"rpc_average_latency_us",
			"fs_average_latency_us",
			"hdd_average_latency_us",
			"rpc_average_read_latency_us",
			"fs_average_read_latency_us",
			"hdd_average_read_latency_us",
			"rpc_average_write_latency_us",
			"fs_average_write_latency_us",

			"drpc_read_admit_qns",
			"drpc_read_send_qns",
			"drpc_read_max_qns",
			"drpc_write_admit_qns",
			"drpc_write_send_qns",
			"drpc_write_max_qns",

			"qos_average_write_latency_us",
			"qos_average_read_latency_us",
			"qos_average_latency_us",

			"norm_operations_read_ops",
			"norm_operations_write_ops",
			"norm_read_iops",
			"norm_write_iops",

			"qos_max_average_settings_us",
			"qos_min_average_settings_us",

			"qos_processing_average_latency_us",

			"dedup_factor",
			"logical_unique_space_used",

			"drpc_read_mirror_overhead_ns",
			"drpc_write_mirror_overhead_ns",
			"drpc_write_mirror_rtt_ns",

			"dread_ops_mirrored",
			"dwrite_ops_mirrored",

			"mirror_average_latency_us",
			"mirror_average_read_latency_us",
			"mirror_average_write_latency_us",
			"mirror_average_write_rtt_us"
			};


	@Override
	public String[] columns() {
		// Returns the shared static array itself, not a copy, so changing one element changes it
		// for every instance.
		return NORMALIZED_COLUMNS;
	}

	public boolean miseEnPlace() {
		// Ready only when the timestamp and both raw samples are present. Any null makes normalize
		// return false without changing the other fields.
		if (sample_ts != null && endRawData != null && startRawData != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean normalize() {
		if (!miseEnPlace()) {
			return false;
		}

		/*
		 * Compute stats normalized per second between endRawData and startRawData.
		 */
		double durationSeconds = (endRawData.sample_us - startRawData.sample_us) / 1000000.0;
		// A zero or negative interval would divide by zero or give negative rates. Such an
		// interval is logged with both raw samples and rejected before any field changes.
		if (durationSeconds <= 0.0) {
			Log.log(Log.Message.STATS_INCONSISTENT_TIME, new Object[] { endRawData.toString(), startRawData.toString() });
			return false;
		}
		/*
		 * There are inconsistent stats if these two are not the same.
		 */
		if (endRawData.base_us != startRawData.base_us) {
			// Samples with different base_us values are not compared: no rates are computed and
			// all fields stay as they were.
			logger.trace("PerfStatsNormalizedDataPoint.normalize: base_us does not match");
			return false;
		}
		// Each rate is a counter difference divided by the interval, then truncated. With
		// sample_us of 10,000,000 and 70,000,000 the interval is 60.0 s, and a write_bytes rise of
		// 600,000,000 gives write_bytes_ps of 10,000,000.
		write_bytes_ps = (long) ((endRawData.write_bytes - startRawData.write_bytes) / durationSeconds);
		read_bytes_ps = (long) ((endRawData.read_bytes - startRawData.read_bytes) / durationSeconds);
		cache_read_bytes_ps = (long) ((endRawData.cache_read_bytes - startRawData.cache_read_bytes) / durationSeconds);
		// IOPS are cast to int after the division; a rise of 6,000 operations over 60 s gives 100.
		write_iops = (int) ((endRawData.write_operations - startRawData.write_operations) / durationSeconds);
		read_iops = (int) ((endRawData.read_operations - startRawData.read_operations) / durationSeconds);

		// The normalized operation counters become per-second rates in the same way.
		norm_read_iops = (int) ((endRawData.rpc_read_normalized_ops - startRawData.rpc_read_normalized_ops) / durationSeconds);
		norm_write_iops = (int) ((endRawData.rpc_write_normalized_ops - startRawData.rpc_write_normalized_ops) / durationSeconds);

		write_iops_extent = (int) ((endRawData.write_operations_extent - startRawData.write_operations_extent) / durationSeconds);
		read_iops_extent = (int) ((endRawData.read_operations_extent - startRawData.read_operations_extent) / durationSeconds);
		// Latency per operation is the rise in accumulated microseconds divided by the rise in
		// operations; for example, 50,000 us over 10,000 writes gives 5. When there are no new
		// operations the result is 0 rather than a division by zero.
		if (endRawData.write_operations - startRawData.write_operations > 0) {
			write_latency_po_us = (int) ((double) (endRawData.write_latency_us - startRawData.write_latency_us) /
					(endRawData.write_operations - startRawData.write_operations));
		} else {
			write_latency_po_us = 0;
		}

		if (endRawData.read_operations - startRawData.read_operations > 0) {
			read_latency_po_us = (int) ((double) (endRawData.read_latency_us - startRawData.read_latency_us) /
					(endRawData.read_operations - startRawData.read_operations));
		} else {
			read_latency_po_us = 0;
		}

		// Space values are levels at the end of the interval, taken from endRawData alone.
		live_bytes = endRawData.written_size_bytes;
		live_physical_bytes = endRawData.written_size_physical_bytes;
		compression_factor = endRawData.compression_factor;
		clone_dedup_factor = endRawData.clone_dedup_factor;
		dedup_factor = endRawData.dedup_factor;
		logical_unique_space_used = endRawData.logical_unique_space_used;
		live_vmware_snapshot_bytes = endRawData.written_vmware_snapshot_bytes;
		live_vmware_snapshot_physical_bytes = endRawData.written_vmware_snapshot_physical_bytes;
		bytes_in_flash = endRawData.bytes_in_flash;

		drpc_write_mirror_rtt_ns = endRawData.rpc_write_mirror_rtt_ns;

		// Counter differences are kept raw, not divided by time, because recalculate needs the
		// operation counts and nanosecond sums together to form per-operation averages.
		drpc_read_ops = endRawData.rpc_read_ops - startRawData.rpc_read_ops;

		drpc_read_ns = endRawData.rpc_read_ns - startRawData.rpc_read_ns;
		drpc_read_wait_ns = endRawData.rpc_read_wait_ns - startRawData.rpc_read_wait_ns;
		drpc_read_nfs_ns = endRawData.rpc_read_nfs_ns - startRawData.rpc_read_nfs_ns;
		drealstore_file_read_hdd_ns = endRawData.realstore_file_read_hdd_ns - startRawData.realstore_file_read_hdd_ns;

		drpc_write_ops = endRawData.rpc_write_ops - startRawData.rpc_write_ops;
		drpc_write_ns = endRawData.rpc_write_ns - startRawData.rpc_write_ns;
		drpc_write_wait_ns = endRawData.rpc_write_wait_ns - startRawData.rpc_write_wait_ns;
		drpc_write_nfs_ns = endRawData.rpc_write_nfs_ns - startRawData.rpc_write_nfs_ns;

		drpc_read_admit_qns = endRawData.rpc_read_admit_qns - startRawData.rpc_read_admit_qns;
		drpc_read_send_qns = endRawData.rpc_read_send_qns - startRawData.rpc_read_send_qns;
		drpc_read_max_qns = endRawData.rpc_read_max_qns - startRawData.rpc_read_max_qns;
		drpc_write_admit_qns = endRawData.rpc_write_admit_qns - startRawData.rpc_write_admit_qns;
		drpc_write_send_qns = endRawData.rpc_write_send_qns - startRawData.rpc_write_send_qns;
		drpc_write_max_qns = endRawData.rpc_write_max_qns - startRawData.rpc_write_max_qns;

		drpc_read_mirror_overhead_ns = endRawData.rpc_read_mirror_overhead_ns - startRawData.rpc_read_mirror_overhead_ns;
		drpc_write_mirror_overhead_ns = endRawData.rpc_write_mirror_overhead_ns - startRawData.rpc_write_mirror_overhead_ns;
		dread_ops_mirrored = endRawData.read_ops_mirrored - startRawData.read_ops_mirrored;
		dwrite_ops_mirrored = endRawData.write_ops_mirrored - startRawData.write_ops_mirrored;

		// The field holds this difference over the interval when normalize returns; recalculate
		// divides it by dwrite_ops_mirrored.
		drpc_write_mirror_rtt_ns = endRawData.rpc_write_mirror_rtt_ns - startRawData.rpc_write_mirror_rtt_ns;

		// Calculate the latency at IO level.
		recalculate();

		return true;
	}

	protected void recalculate() {
		// Derives the totals, the cache hit ratio and the average latencies from the rate and
		// counter fields, so it must run after those fields are set; normalize and add both end
		// with this call. Every value it computes is overwritten here, so figures summed into
		// these fields elsewhere do not survive.
		total_iops = read_iops + write_iops;
		total_bytes_ps = write_bytes_ps + read_bytes_ps;

		// Total latency weights each side by its share of IOPS: 100 write IOPS at 10 us and 300
		// read IOPS at 2 us give 0.25 × 10 + 0.75 × 2 = 4.
		if (write_iops + read_iops > 0) {
			total_latency_po_us = (int) (((double) write_iops / (write_iops + read_iops)) * write_latency_po_us +
					((double) read_iops / (write_iops + read_iops)) * read_latency_po_us);
		} else {
			total_latency_po_us = 0;
		}

		// The ratio is cache-read bytes over read bytes, capped at 1.0, so 80 of 100 read bytes
		// from cache gives 0.8. With no reads, or on all-flash systems, the ratio is 1.0.
		if (Util.isAllFlash()) {
			cache_hit_ratio = 1.0;
		} else if (read_bytes_ps > 0 && read_iops > 0) {
			cache_hit_ratio = (double) cache_read_bytes_ps / (double) read_bytes_ps;
			if (cache_hit_ratio > 1.0) {
				cache_hit_ratio = 1.0;
			}
		} else {
			cache_hit_ratio = 1.0;
		}

		// Averages are reset first, so an interval without reads reports 0 instead of a value from
		// an earlier calculation.
		rpc_average_read_latency_us = 0;
		fs_average_read_latency_us = 0;
		hdd_average_read_latency_us = 0;
		qos_average_read_latency_us = 0;
		mirror_average_read_latency_us = 0;

		if (drpc_read_ops > 0) {
			// The nanosecond sum is divided by 1000 in long arithmetic before the cast, so
			// sub-microsecond remainders are dropped: 5,500,999 ns over 1000 reads gives 5500 /
			// 1000, truncated to 5 us.
			rpc_average_read_latency_us = (long) ((double) (drpc_read_ns / 1000L) / drpc_read_ops);
			// Filesystem read time counts wait, NFS and admit-queue time together.
			fs_average_read_latency_us = (long) ((double) ((drpc_read_wait_ns + drpc_read_nfs_ns + drpc_read_admit_qns) / 1000L) / drpc_read_ops);
			hdd_average_read_latency_us = (long) ((double) (drealstore_file_read_hdd_ns / 1000L) / drpc_read_ops);

			// QoS read time is the sum of the admit, send and max queue times.
			qos_average_read_latency_us = (long) ((double) ((drpc_read_admit_qns + drpc_read_send_qns + drpc_read_max_qns) / 1000L) / drpc_read_ops);
			mirror_average_read_latency_us = (long) ((double) (drpc_read_mirror_overhead_ns / 1000L) / drpc_read_ops);
		}

		rpc_average_write_latency_us = 0;
		fs_average_write_latency_us = 0;
		qos_average_write_latency_us = 0;
		mirror_average_write_latency_us = 0;

		if (drpc_write_ops > 0) {

			rpc_average_write_latency_us = (long) ((double) (drpc_write_ns / 1000L) / drpc_write_ops);
			// The write side divides by 1000.0, so remainders are kept until the final cast to
			// long.
			fs_average_write_latency_us = (long) ((drpc_write_wait_ns + drpc_write_nfs_ns + drpc_write_admit_qns) / 1000.0 / drpc_write_ops);
			qos_average_write_latency_us = (long) ((drpc_write_admit_qns + drpc_write_send_qns + drpc_write_max_qns) / 1000.0 / drpc_write_ops);
			mirror_average_write_latency_us = (long) ((double) (drpc_write_mirror_overhead_ns / 1000L) / drpc_write_ops);
		}

		rpc_average_latency_us = 0;
		fs_average_latency_us = 0;
		hdd_average_latency_us = 0;
		qos_average_latency_us = 0;
		qos_max_average_settings_us = 0;
		qos_min_average_settings_us = 0;
		qos_processing_average_latency_us = 0;
		mirror_average_latency_us = 0;

		// Combined averages weight each side by its operation count, and the max, admit and
		// processing figures are spread over all operations.
		long dReadWriteOps = drpc_read_ops + drpc_write_ops;

		if (dReadWriteOps > 0) {
			// For example, 300 reads at 4 us and 100 writes at 8 us give (1200 + 800) / 400 = 5
			// us.
			rpc_average_latency_us = (long) ((double) ((rpc_average_read_latency_us * drpc_read_ops) +
					(rpc_average_write_latency_us * drpc_write_ops)) / dReadWriteOps);

			fs_average_latency_us = (long) ((double) ((fs_average_read_latency_us * drpc_read_ops) +
					(fs_average_write_latency_us * drpc_write_ops)) / dReadWriteOps);

			// Only read disk time enters the numerator, while the divisor counts all operations,
			// so writes lower the figure: a read disk average of 4 us with 300 reads and 100
			// writes gives 3 us.
			hdd_average_latency_us = (long) ((double) (hdd_average_read_latency_us * drpc_read_ops) / dReadWriteOps);

			long dQoSReadLatency = qos_average_read_latency_us * drpc_read_ops;
			long dQoSWriteLatency = qos_average_write_latency_us * drpc_write_ops;
			qos_average_latency_us = (long) ((double) (dQoSReadLatency + dQoSWriteLatency) / dReadWriteOps);

			mirror_average_latency_us = (long) ((double) ((mirror_average_read_latency_us * drpc_read_ops) +
					(mirror_average_write_latency_us * drpc_write_ops)) / dReadWriteOps);

			long dReadWriteMaxQns = drpc_read_max_qns + drpc_write_max_qns;
			long dReadWriteMinQns = drpc_read_admit_qns + drpc_write_admit_qns;

			long dReadWriteWaitNs = drpc_read_wait_ns + drpc_write_wait_ns;
			long dReadWriteNfsNs = drpc_read_nfs_ns + drpc_write_nfs_ns;

			// Each of these three averages stays at 0 when its summed queue or processing time is
			// not positive.
			if (dReadWriteMaxQns > 0) {
				// Summed max queue time in ns over all operations; for example, 2,000,000 ns over
				// 400 operations gives 5 us.
				qos_max_average_settings_us = (long) (dReadWriteMaxQns / 1000.0 / dReadWriteOps);
			}

			if (dReadWriteMinQns > 0) {
				qos_min_average_settings_us = (long) (dReadWriteMinQns / 1000.0 / dReadWriteOps);
			}

			// Processing time is the wait plus NFS time of both directions, without any queue
			// time.
			long processingNs = dReadWriteWaitNs + dReadWriteNfsNs;

			if (processingNs > 0) {
				qos_processing_average_latency_us = (long) (processingNs / 1000.0 / dReadWriteOps);
			}
		}

		mirror_average_write_rtt_us = 0;
		// The write round trip is averaged over mirrored writes only, not over all writes, and is
		// 0 when there were no mirrored writes.
		if (dwrite_ops_mirrored > 0) {
			mirror_average_write_rtt_us = (long) ((double) (drpc_write_mirror_rtt_ns / 1000L) / dwrite_ops_mirrored);
		}
	}

	@Override
	public void setDataPoint(ResultSet rs) throws SQLException {
		// The sample_ts column must not be NULL, since getTimestamp then returns null and getTime
		// throws.
		sample_ts = new Date(rs.getTimestamp("sample_ts").getTime());
		// Fields are read by column name, so the order of columns in the result set does not
		// matter. vc_average_latency_us and the raw samples are not loaded and keep their current
		// values.
		write_bytes_ps = rs.getLong("write_bytes_ps");
		read_bytes_ps = rs.getLong("read_bytes_ps");
		total_bytes_ps = rs.getLong("total_bytes_ps");
		cache_read_bytes_ps = rs.getLong("cache_read_bytes_ps");
		cache_hit_ratio = rs.getDouble("cache_hit_ratio");
		write_iops = rs.getInt("write_iops");
		read_iops = rs.getInt("read_iops");
		total_iops = rs.getInt("total_iops");
		write_iops_extent = rs.getInt("write_iops_extent");
		read_iops_extent = rs.getInt("read_iops_extent");
		write_latency_po_us = rs.getInt("write_latency_po_us");
		read_latency_po_us = rs.getInt("read_latency_po_us");
		total_latency_po_us = rs.getInt("total_latency_po_us");
		live_bytes = rs.getLong("live_bytes");
		live_physical_bytes = rs.getLong("live_physical_bytes");
		compression_factor = rs.getDouble("compression_factor");
		clone_dedup_factor = rs.getDouble("clone_dedup_factor");
		dedup_factor = rs.getDouble("dedup_factor");
		logical_unique_space_used = rs.getLong("logical_unique_space_used");
		live_vmware_snapshot_bytes = rs.getLong("live_vmware_snapshot_bytes");
		live_vmware_snapshot_physical_bytes = rs.getLong("live_vmware_snapshot_physical_bytes");
		bytes_in_flash = rs.getLong("bytes_in_flash");
		drpc_read_ops = rs.getLong("drpc_read_ops");
		drpc_read_ns = rs.getLong("drpc_read_ns");
		drpc_read_wait_ns = rs.getLong("drpc_read_wait_ns");
		drpc_read_nfs_ns = rs.getLong("drpc_read_nfs_ns");
		drealstore_file_read_hdd_ns = rs.getLong("drealstore_file_read_hdd_ns");
		drpc_write_ops = rs.getLong("drpc_write_ops");
		drpc_write_ns = rs.getLong("drpc_write_ns");
		drpc_write_wait_ns = rs.getLong("drpc_write_wait_ns");
		drpc_write_nfs_ns = rs.getLong("drpc_write_nfs_ns");
		rpc_average_latency_us = rs.getLong("rpc_average_latency_us");
		fs_average_latency_us = rs.getLong("fs_average_latency_us");
		hdd_average_latency_us = rs.getLong("hdd_average_latency_us");
		rpc_average_read_latency_us = rs.getLong("rpc_average_read_latency_us");
		fs_average_read_latency_us = rs.getLong("fs_average_read_latency_us");
		hdd_average_read_latency_us = rs.getLong("hdd_average_read_latency_us");
		rpc_average_write_latency_us = rs.getLong("rpc_average_write_latency_us");
		fs_average_write_latency_us = rs.getLong("fs_average_write_latency_us");
		drpc_read_admit_qns = rs.getLong("drpc_read_admit_qns");
		drpc_read_send_qns = rs.getLong("drpc_read_send_qns");
		drpc_read_max_qns = rs.getLong("drpc_read_max_qns");
		drpc_write_admit_qns = rs.getLong("drpc_write_admit_qns");
		drpc_write_send_qns = rs.getLong("drpc_write_send_qns");
		drpc_write_max_qns = rs.getLong("drpc_write_max_qns");
		qos_average_write_latency_us = rs.getLong("qos_average_write_latency_us");
		qos_average_read_latency_us = rs.getLong("qos_average_read_latency_us");
		qos_average_latency_us = rs.getLong("qos_average_latency_us");
		norm_operations_read_ops = rs.getInt("norm_operations_read_ops");
		norm_operations_write_ops = rs.getInt("norm_operations_write_ops");
		norm_read_iops = rs.getInt("norm_read_iops");
		norm_write_iops = rs.getInt("norm_write_iops");
		qos_max_average_settings_us = rs.getLong("qos_max_average_settings_us");
		qos_min_average_settings_us = rs.getLong("qos_min_average_settings_us");
		qos_processing_average_latency_us = rs.getLong("qos_processing_average_latency_us");
		drpc_read_mirror_overhead_ns = rs.getLong(DRPC_READ_MIRROR_OVERHEAD_NS);
		drpc_write_mirror_overhead_ns = rs.getLong(DRPC_WRITE_MIRROR_OVERHEAD_NS);
		drpc_write_mirror_rtt_ns = rs.getLong(DRPC_WRITE_MIRROR_RTT_NS);
		dread_ops_mirrored = rs.getLong(DREAD_OPS_MIRRORED);
		dwrite_ops_mirrored = rs.getLong(DWRITE_OPS_MIRRORED);
		mirror_average_latency_us = rs.getLong(MIRROR_AVERAGE_LATENCY_US);
		mirror_average_read_latency_us = rs.getLong(MIRROR_AVERAGE_READ_LATENCY_US);
		mirror_average_write_latency_us = rs.getLong(MIRROR_AVERAGE_WRITE_LATENCY_US);
		mirror_average_write_rtt_us = rs.getLong(MIRROR_AVERAGE_WRITE_RTT_US);
	}

	@Override
	public String hasRowQuery() {
		// No existence-check query is supplied, and populateHasRowStatement below binds nothing to
		// match.
		return null;
	}

	@Override
	public void populateHasRowStatement(PreparedStatement ps) throws SQLException {
	}

    /**
     * Next parameter index. populatePreparedStatement restarts it at 1 and leaves it at 66, one
     * past the last bound value; the field is protected, so a subclass can keep binding from
     * there.
     */
    protected int pos;

	@Override
	public void populatePreparedStatement(PreparedStatement ps, Connection con) throws SQLException {
		// Restarting at 1 lets the same statement be bound again for another point.
		pos = 1;
		// Parameters follow NORMALIZED_COLUMNS exactly. sample_ts must be set, or getTime throws
		// NullPointerException.
		ps.setTimestamp(pos++, new Timestamp(sample_ts.getTime()));
		ps.setLong(pos++, write_bytes_ps);
		ps.setLong(pos++, read_bytes_ps);
		ps.setLong(pos++, total_bytes_ps);
		ps.setLong(pos++, cache_read_bytes_ps);
		ps.setDouble(pos++, cache_hit_ratio);
		ps.setInt(pos++, write_iops);
		ps.setInt(pos++, read_iops);
		ps.setInt(pos++, total_iops);
		ps.setInt(pos++, write_iops_extent);
		ps.setInt(pos++, read_iops_extent);
		ps.setInt(pos++, write_latency_po_us);
		ps.setInt(pos++, read_latency_po_us);
		ps.setInt(pos++, total_latency_po_us);
		ps.setLong(pos++, live_bytes);
		ps.setLong(pos++, live_physical_bytes);
		ps.setDouble(pos++, compression_factor);
		ps.setDouble(pos++, clone_dedup_factor);
		ps.setLong(pos++, live_vmware_snapshot_bytes);
		ps.setLong(pos++, live_vmware_snapshot_physical_bytes);
		ps.setLong(pos++, bytes_in_flash);

		ps.setLong(pos++, drpc_read_ops);
		ps.setLong(pos++, drpc_read_ns);
		ps.setLong(pos++, drpc_read_wait_ns);
		ps.setLong(pos++, drpc_read_nfs_ns);
		ps.setLong(pos++, drealstore_file_read_hdd_ns);
		ps.setLong(pos++, drpc_write_ops);
		ps.setLong(pos++, drpc_write_ns);
		ps.setLong(pos++, drpc_write_wait_ns);
		ps.setLong(pos++, drpc_write_nfs_ns);

		ps.setLong(pos++, rpc_average_latency_us);
		ps.setLong(pos++, fs_average_latency_us);
		ps.setLong(pos++, hdd_average_latency_us);
		ps.setLong(pos++, rpc_average_read_latency_us);
		ps.setLong(pos++, fs_average_read_latency_us);
		ps.setLong(pos++, hdd_average_read_latency_us);
		ps.setLong(pos++, rpc_average_write_latency_us);
		ps.setLong(pos++, fs_average_write_latency_us);

		ps.setLong(pos++, drpc_read_admit_qns);
		ps.setLong(pos++, drpc_read_send_qns);
		ps.setLong(pos++, drpc_read_max_qns);
		ps.setLong(pos++, drpc_write_admit_qns);
		ps.setLong(pos++, drpc_write_send_qns);
		ps.setLong(pos++, drpc_write_max_qns);

		ps.setLong(pos++, qos_average_write_latency_us);
		ps.setLong(pos++, qos_average_read_latency_us);
		ps.setLong(pos++, qos_average_latency_us);

		// These two int fields are bound with setLong, and the widening keeps their values.
		ps.setLong(pos++, norm_operations_read_ops);
		ps.setLong(pos++, norm_operations_write_ops);
		ps.setInt(pos++, norm_read_iops);
		ps.setInt(pos++, norm_write_iops);

		ps.setLong(pos++, qos_max_average_settings_us);
		ps.setLong(pos++, qos_min_average_settings_us);

		ps.setLong(pos++, qos_processing_average_latency_us);

		ps.setDouble(pos++, dedup_factor);
		ps.setLong(pos++, logical_unique_space_used);

		ps.setLong(pos++, drpc_read_mirror_overhead_ns);
		ps.setLong(pos++, drpc_write_mirror_overhead_ns);
		ps.setLong(pos++, drpc_write_mirror_rtt_ns);
		ps.setLong(pos++, dread_ops_mirrored);
		ps.setLong(pos++, dwrite_ops_mirrored);

		ps.setLong(pos++, mirror_average_latency_us);
		ps.setLong(pos++, mirror_average_read_latency_us);
		ps.setLong(pos++, mirror_average_write_latency_us);
		ps.setLong(pos++, mirror_average_write_rtt_us);
	}

	/**
	 * Holds the value list from the latest insertValues call; each call replaces it with a new
	 * builder.
	 */
	protected StringBuilder builder = null;

	@Override
	public StringBuilder insertValues() {
		builder = new StringBuilder();

		// Joda's DateTime.toString gives ISO 8601 text in the default time zone, and it is written
		// in single quotes as a SQL literal.
		DateTime ts = new DateTime(sample_ts.getTime());
		// Values follow NORMALIZED_COLUMNS in order, separated by commas with no trailing comma,
		// for use inside a VALUES list.
		builder.append("\'" + ts.toString() + "\',")
			.append(write_bytes_ps + ",")
			.append(read_bytes_ps + ",")
			.append(total_bytes_ps + ",")
			.append(cache_read_bytes_ps + ",")
			.append(cache_hit_ratio + ",")
			.append(write_iops + ",")
			.append(read_iops + ",")
			.append(total_iops + ",")
			.append(write_iops_extent + ",")
			.append(read_iops_extent + ",")
			.append(write_latency_po_us + ",")
			.append(read_latency_po_us + ",")
			.append(total_latency_po_us + ",")
			.append(live_bytes + ",")
			.append(live_physical_bytes + ",")
			.append(compression_factor + ",")
			.append(clone_dedup_factor + ",")
			.append(live_vmware_snapshot_bytes + ",")
			.append(live_vmware_snapshot_physical_bytes + ",")
			.append(bytes_in_flash + ",")
			.append(drpc_read_ops + ",")
			.append(drpc_read_ns + ",")
			.append(drpc_read_wait_ns + ",")
			.append(drpc_read_nfs_ns + ",")
			.append(drealstore_file_read_hdd_ns + ",")
			.append(drpc_write_ops + ",")
			.append(drpc_write_ns + ",")
			.append(drpc_write_wait_ns + ",")
			.append(drpc_write_nfs_ns + ",")
			.append(rpc_average_latency_us + ",")
			.append(fs_average_latency_us + ",")
			.append(hdd_average_latency_us + ",")
			.append(rpc_average_read_latency_us + ",")
			.append(fs_average_read_latency_us + ",")
			.append(hdd_average_read_latency_us + ",")
			.append(rpc_average_write_latency_us + ",")
			.append(fs_average_write_latency_us + ",")
			.append(drpc_read_admit_qns + ",")
			.append(drpc_read_send_qns + ",")
			.append(drpc_read_max_qns + ",")
			.append(drpc_write_admit_qns + ",")
			.append(drpc_write_send_qns + ",")
			.append(drpc_write_max_qns + ",")
			.append(qos_average_write_latency_us + ",")
			.append(qos_average_read_latency_us + ",")
			.append(qos_average_latency_us + ",")
			.append(norm_operations_read_ops + ",")
			.append(norm_operations_write_ops + ",")
			.append(norm_read_iops + ",")
			.append(norm_write_iops + ",")
			.append(qos_max_average_settings_us + ",")
			.append(qos_min_average_settings_us + ",")
			.append(qos_processing_average_latency_us + ", ")
			.append(dedup_factor + ",")
			.append(logical_unique_space_used + ",")
			.append(drpc_read_mirror_overhead_ns + ",")
			.append(drpc_write_mirror_overhead_ns + ",")
			.append(drpc_write_mirror_rtt_ns + ",")
			.append(dread_ops_mirrored + ",")
			.append(dwrite_ops_mirrored + ",")
			.append(mirror_average_latency_us + ",")
			.append(mirror_average_read_latency_us + ",")
			.append(mirror_average_write_latency_us + ",")
			.append(mirror_average_write_rtt_us);

		return builder;
	}

	/**
	 * Aggregates/adds to current value with the other one.
	 */
	public void add(PerfStatsNormalizedDataPoint other, HypervisorType hvType) {
		// Rates, counts and space are summed, while sample_ts and the space factors take the other
		// point's values. Per-operation latencies become IOPS-weighted means.
		sample_ts = other.sample_ts;
		write_bytes_ps += other.write_bytes_ps;
		read_bytes_ps += other.read_bytes_ps;
		cache_read_bytes_ps += other.cache_read_bytes_ps;
		// The weighted mean must be taken before the IOPS are summed below. 100 IOPS at 10 us plus
		// 300 at 2 us give (1000 + 600) / 400 = 4 in integer division, and when both sides have no
		// IOPS the old value stays.
		if (write_iops + other.write_iops > 0) {
			write_latency_po_us =
					(write_iops * write_latency_po_us + other.write_iops * other.write_latency_po_us) /
							(write_iops + other.write_iops);
		}

		if (read_iops + other.read_iops > 0) {
			read_latency_po_us =
					(read_iops * read_latency_po_us + other.read_iops * other.read_latency_po_us) /
							(read_iops + other.read_iops);
		}
		write_iops += other.write_iops;
		read_iops += other.read_iops;
		write_iops_extent += other.write_iops_extent;
		read_iops_extent += other.read_iops_extent;
		live_bytes += other.live_bytes;
		live_physical_bytes += other.live_physical_bytes;
		// Ratios are not summed, so the last point added decides them.
		compression_factor = other.compression_factor;
		clone_dedup_factor = other.clone_dedup_factor;
		dedup_factor = other.dedup_factor;
		logical_unique_space_used = other.logical_unique_space_used;
		live_vmware_snapshot_bytes += other.live_vmware_snapshot_bytes;
		live_vmware_snapshot_physical_bytes += other.live_vmware_snapshot_physical_bytes;
		bytes_in_flash += other.bytes_in_flash;
		drpc_read_ops += other.drpc_read_ops;
		drpc_read_ns += other.drpc_read_ns;
		drpc_read_wait_ns += other.drpc_read_wait_ns;
		drpc_read_nfs_ns += other.drpc_read_nfs_ns;
		drealstore_file_read_hdd_ns += other.drealstore_file_read_hdd_ns;
		drpc_write_ops += other.drpc_write_ops;
		drpc_write_ns += other.drpc_write_ns;
		drpc_write_wait_ns += other.drpc_write_wait_ns;
		drpc_write_nfs_ns += other.drpc_write_nfs_ns;

		drpc_read_admit_qns += other.drpc_read_admit_qns;
		drpc_read_send_qns += other.drpc_read_send_qns;
		drpc_read_max_qns += other.drpc_read_max_qns;

		drpc_write_admit_qns += other.drpc_write_admit_qns;
		drpc_write_send_qns += other.drpc_write_send_qns;
		drpc_write_max_qns += other.drpc_write_max_qns;

		// These summed averages are overwritten by recalculate at the end, which rebuilds them
		// from the summed counters, so only the counter sums decide the result.
		qos_average_write_latency_us += other.qos_average_write_latency_us;
		qos_average_read_latency_us += other.qos_average_read_latency_us;
		qos_average_latency_us += other.qos_average_latency_us;

		norm_operations_read_ops += other.norm_operations_read_ops;
		norm_operations_write_ops += other.norm_operations_write_ops;
		norm_read_iops += other.norm_read_iops;
		norm_write_iops += other.norm_write_iops;

		qos_max_average_settings_us += other.qos_max_average_settings_us;
		qos_min_average_settings_us += other.qos_min_average_settings_us;
		qos_processing_average_latency_us += other.qos_processing_average_latency_us;

		drpc_read_mirror_overhead_ns += other.drpc_read_mirror_overhead_ns;
		drpc_write_mirror_overhead_ns += other.drpc_write_mirror_overhead_ns;
		drpc_write_mirror_rtt_ns += other.drpc_write_mirror_rtt_ns;
		dread_ops_mirrored += other.dread_ops_mirrored;
		dwrite_ops_mirrored += other.dwrite_ops_mirrored;
		mirror_average_latency_us += other.mirror_average_latency_us;
		mirror_average_read_latency_us += other.mirror_average_read_latency_us;
		mirror_average_write_latency_us += other.mirror_average_write_latency_us;
		mirror_average_write_rtt_us += other.mirror_average_write_rtt_us;

		// Recomputes the totals, the cache hit ratio and the latency averages from the merged
		// values.
		recalculate();
	}

	@Override
	public String toString() {
		// Builds a single line of text with the stored values for logging.
		final StringBuilder sb = new StringBuilder();

		sb.append("sample_ts = ").append(DateFormatISO8601.format(sample_ts));
		sb.append(", write_bytes_ps = ").append(write_bytes_ps);
		sb.append(", read_bytes_ps = ").append(read_bytes_ps);
		sb.append(", total_bytes_ps = ").append(total_bytes_ps);

		sb.append(", cache_read_bytes_ps = ").append(cache_read_bytes_ps);
		sb.append(", cache_hit_ratio = ").append(cache_hit_ratio);

		sb.append(", write_iops = ").append(write_iops);
		sb.append(", read_iops = ").append(read_iops);
		sb.append(", total_iops = ").append(total_iops);

		sb.append(", write_iops_extent = ").append(write_iops_extent);
		sb.append(", read_iops_extent = ").append(read_iops_extent);

		sb.append(", write_latency_po_us = ").append(write_latency_po_us);
		sb.append(", read_latency_po_us = ").append(read_latency_po_us);
		sb.append(", total_latency_po_us = ").append(total_latency_po_us);

		sb.append(", live_bytes = ").append(live_bytes);
		sb.append(", live_physical_bytes = ").append(live_physical_bytes);
		sb.append(", compression_factor = ").append(compression_factor);
		sb.append(", clone_dedup_factor = ").append(clone_dedup_factor);
		sb.append(", dedup_factor = ").append(dedup_factor);
		sb.append(", logical_unique_space_used = ").append(logical_unique_space_used);
		sb.append(", live_vmware_snapshot_bytes = ").append(live_vmware_snapshot_bytes);
		sb.append(", live_vmware_snapshot_physical_bytes = ").append(live_vmware_snapshot_physical_bytes);

		sb.append(", bytes_in_flash = ").append(bytes_in_flash);

		sb.append(", drpc_read_ops = ").append(drpc_read_ops);
		sb.append(", drpc_read_ns = ").append(drpc_read_ns);
		sb.append(", drpc_read_wait_ns = ").append(drpc_read_wait_ns);
		sb.append(", drpc_read_nfs_ns = ").append(drpc_read_nfs_ns);
		sb.append(", drealstore_file_read_hdd_ns = ").append(drealstore_file_read_hdd_ns);
		sb.append(", drpc_write_ops = ").append(drpc_write_ops);
		sb.append(", drpc_write_ns = ").append(drpc_write_ns);
		sb.append(", drpc_write_wait_ns = ").append(drpc_write_wait_ns);
		sb.append(", drpc_write_nfs_ns = ").append(drpc_write_nfs_ns);

		sb.append(", rpc_average_latency_us = ").append(rpc_average_latency_us);
		sb.append(", fs_average_latency_us = ").append(fs_average_latency_us);
		sb.append(", hdd_average_latency_us = ").append(hdd_average_latency_us);

		sb.append(", rpc_average_read_latency_us = ").append(rpc_average_read_latency_us);
		sb.append(", fs_average_read_latency_us = ").append(fs_average_read_latency_us);
		sb.append(", hdd_average_read_latency_us = ").append(hdd_average_read_latency_us);

		sb.append(", rpc_average_write_latency_us = ").append(rpc_average_write_latency_us);
		sb.append(", fs_average_write_latency_us = ").append(fs_average_write_latency_us);

		sb.append(", drpc_read_admit_qns = ").append(drpc_read_admit_qns);
		sb.append(", drpc_read_send_qns = ").append(drpc_read_send_qns);
		sb.append(", drpc_read_max_qns = ").append(drpc_read_max_qns);
		sb.append(", drpc_write_admit_qns = ").append(drpc_write_admit_qns);
		sb.append(", drpc_write_send_qns = ").append(drpc_write_send_qns);
		sb.append(", drpc_write_max_qns = ").append(drpc_write_max_qns);

		sb.append(", qos_average_write_latency_us = ").append(qos_average_write_latency_us);
		sb.append(", qos_average_read_latency_us = ").append(qos_average_read_latency_us);
		sb.append(", qos_average_latency_us = ").append(qos_average_latency_us);
		sb.append(", norm_operations_read_ops = ").append(norm_operations_read_ops);
		sb.append(", norm_operations_write_ops = ").append(norm_operations_write_ops);
		sb.append(", norm_read_iops = ").append(norm_read_iops);
		sb.append(", norm_write_iops = ").append(norm_write_iops);

		// These labels are qos_max_settings_us and qos_min_settings_us, not the field names, which
		// matters when searching logs.
		sb.append(", qos_max_settings_us = ").append(qos_max_average_settings_us);
		sb.append(", qos_min_settings_us = ").append(qos_min_average_settings_us);

		sb.append(", qos_processing_average_latency_us = ").append(qos_processing_average_latency_us);

		sb.append(", drpc_read_mirror_overhead_ns = ").append(drpc_read_mirror_overhead_ns);
		sb.append(", drpc_write_mirror_overhead_ns = ").append(drpc_write_mirror_overhead_ns);
		sb.append(", drpc_write_mirror_rtt_ns = ").append(drpc_write_mirror_rtt_ns);
		sb.append(", dread_ops_mirrored = ").append(dread_ops_mirrored);
		sb.append(", dwrite_ops_mirrored = ").append(dwrite_ops_mirrored);
		sb.append(", mirror_average_latency_us = ").append(mirror_average_latency_us);
		sb.append(", mirror_average_read_latency_us = ").append(mirror_average_read_latency_us);
		sb.append(", mirror_average_write_latency_us = ").append(mirror_average_write_latency_us);
		sb.append(", mirror_average_write_rtt_us = ").append(mirror_average_write_rtt_us);

		return sb.toString();
	}

	public CommonStat createCommonPerfSlice(PerfStatsNormalizedDataPoint dpStart, Metric metric, Uuid uuid) {
		// Without a start point the slice spans this sample alone, and every change figure is 0
		// because the start and end values are the same.
		if (dpStart == null) {
			dpStart = this;
		}

		// The slice covers dpStart.sample_ts to this point's sample_ts. Values come from this
		// point, and dpStart serves only as the baseline for space changes.
		CommonStat perfSlice = new CommonStat(dpStart.sample_ts, sample_ts, uuid);
		updatePerfSlice(dpStart, metric, perfSlice);
		return perfSlice;
	}

	public com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat createCommonPerfSlice310(PerfStatsNormalizedDataPoint dpStart,
			Metric metric, com.pelvemex.api.rest.vcommon.dto.Uuid uuid, boolean isTopContributorRequest) {

		if (dpStart == null) {
			dpStart = this;
		}

		com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat perfSlice =
				new com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat(dpStart.sample_ts, sample_ts, uuid);
		updatePerfSlice310(dpStart, metric, perfSlice, isTopContributorRequest);
		return perfSlice;
	}

	public void updatePerfSlice(PerfStatsNormalizedDataPoint dpStart, Metric metric, CommonStat perfSlice) {
		// A null metric means ALL, and each block below runs for ALL or for its own metric.
		metric = (metric == null) ? Metric.ALL : metric;

		if (metric == Metric.ALL || metric == Metric.USAGE) {
			// This variant converts with convertBytesToGB, while updatePerfSlice310 uses
			// convertBytesToGiB.
			perfSlice.setSpaceUsedLiveGiB(Util.convertBytesToGB(live_bytes));
			perfSlice.setSpaceUsedLivePhysicalGiB(Util.convertBytesToGB(live_physical_bytes));
			perfSlice.setSpaceUsedSnapshotsHypervisorGiB(Util.convertBytesToGB(live_vmware_snapshot_bytes));
		}

		if (metric == Metric.ALL) {
			// Percent change of live bytes since dpStart, rounded by Util.roundToDecimalPlace, so
			// 200 to 250 bytes gives 25.0. A zero start gives 0.0, and results of 5000 or more are
			// reported as 0.0.
			double usedSpaceChangePercent =
					(dpStart.live_bytes > 0) ?
							Util.roundToDecimalPlace(((double) (live_bytes - dpStart.live_bytes) / dpStart.live_bytes) * 100) :
							0.0;

			if (usedSpaceChangePercent < 5000) {
				perfSlice.setSpaceUsedChangePercent(usedSpaceChangePercent);
			} else {
				perfSlice.setSpaceUsedChangePercent(0.0);
			}

			perfSlice.setSpaceUsedChangeGiB(Util.convertBytesToGiB(live_bytes - dpStart.live_bytes));

			// The miss fraction is multiplied by total bytes per second, with no conversion to MB.
			perfSlice.setFlashMissMBpsPercent((1.0 - cache_hit_ratio) * total_bytes_ps);
		}

		if (metric == Metric.ALL || metric == Metric.CACHE_HIT_RATIO) {
			perfSlice.setFlashHitPercent(Util.convertRealToPercent(cache_hit_ratio));
			perfSlice.setThroughputCacheReadMBps(Util.convertBytesToMB(cache_read_bytes_ps));
			perfSlice.setThroughputReadMBps(Util.convertBytesToMB(read_bytes_ps));
			perfSlice.setThroughputWriteMBps(Util.convertBytesToMB(write_bytes_ps));
		}

		if (metric == Metric.ALL || metric == Metric.LATENCY) {
			perfSlice.setOperationsReadIops(read_iops);
			perfSlice.setOperationsWriteIops(write_iops);

			// Latency is split into layers by subtraction, each floored at 0. With vc 10, rpc 7,
			// fs 4 and disk 1 ms, the host, network and storage shares are 3 ms each and disk is 1
			// ms. The total is the larger of vc and rpc, here 10 ms.
			double rpcLatencyMs = Util.convertMicroToMilliDouble(rpc_average_latency_us);
			double fsLatencyMs = Util.convertMicroToMilliDouble(fs_average_latency_us);
			// vc_average_latency_us is not among NORMALIZED_COLUMNS and no method of this class
			// assigns it, so it is 0 unless set from outside. With 0, the host share is 0 and the
			// total is the RPC latency.
			double vcLatencyMs = Util.convertMicroToMilliDouble(vc_average_latency_us);
			double hddLatencyMs = Util.convertMicroToMilliDouble(hdd_average_latency_us);

			// Points with fewer than 3 total IOPS report zero for every latency layer.
			if (!isInactive()) {
				perfSlice.setLatencyHostMs(vcLatencyMs > rpcLatencyMs ? vcLatencyMs - rpcLatencyMs : 0.0);
				perfSlice.setLatencyNetworkMs(rpcLatencyMs > fsLatencyMs ? rpcLatencyMs - fsLatencyMs : 0.0);
				perfSlice.setLatencyStorageMs(fsLatencyMs > hddLatencyMs ? fsLatencyMs - hddLatencyMs : 0.0);
				perfSlice.setLatencyDiskMs(hddLatencyMs);
				perfSlice.setLatencyTotalMs(Math.max(vcLatencyMs, rpcLatencyMs));
			} else {
				perfSlice.setLatencyHostMs(0.0);
				perfSlice.setLatencyNetworkMs(0.0);
				perfSlice.setLatencyStorageMs(0.0);
				perfSlice.setLatencyDiskMs(0.0);
				perfSlice.setLatencyTotalMs(0.0);
			}
		}

		// For ALL these IOPS values were already set in the latency block, and setting them again
		// gives the same result.
		if (metric == Metric.ALL || metric == Metric.IOPS) {
			perfSlice.setOperationsReadIops(read_iops);
			perfSlice.setOperationsWriteIops(write_iops);
		}

		if (metric == Metric.ALL || metric == Metric.THROUGHPUT) {
			perfSlice.setThroughputReadMBps(Util.convertBytesToMB(read_bytes_ps));
			perfSlice.setThroughputWriteMBps(Util.convertBytesToMB(write_bytes_ps));
		}
	}

	public void updatePerfSlice310(PerfStatsNormalizedDataPoint dpStart, Metric metric,
			com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat perfSlice, boolean isTopContributorRequest) {
		metric = (metric == null) ? Metric.ALL : metric;

		// Latency, IOPS, normalized IOPS and read/write throughput are all set together when the
		// metric is ALL, IOPS, THROUGHPUT or LATENCY.
		boolean buildIopsMpbLatency =
				(metric == Metric.ALL || metric == Metric.IOPS || metric == Metric.THROUGHPUT || metric == Metric.LATENCY);

		if (metric == Metric.ALL || metric == Metric.USAGE) {
			perfSlice.setSpaceUsedLiveGiB(Util.convertBytesToGiB(live_bytes));
			perfSlice.setSpaceUsedLivePhysicalGiB(Util.convertBytesToGiB(live_physical_bytes));
			perfSlice.setSpaceUsedSnapshotsHypervisorGiB(Util.convertBytesToGiB(live_vmware_snapshot_bytes));
			perfSlice.setSpaceUsedSnapshotsHypervisorPhysicalGiB(Util.convertBytesToGiB(live_vmware_snapshot_physical_bytes));
		}

		if (metric == Metric.ALL) {
			// For ALL only, live and physical bytes may be replaced by the entry the collector
			// keeps under this slice's UUID in getVmsMadeThinMap, and an empty map skips the
			// lookup. The USAGE figures above and the dpStart baseline still use the stored
			// values.
			Map<String, Collector.DefaultVmSpaceAttributes> vmThinMap = getCollector().getVmsMadeThinMap();
			Collector.DefaultVmSpaceAttributes updatedSpaceAttrs = vmThinMap.isEmpty() ? null : vmThinMap.get(perfSlice.getUuid().getUuid());
			long livePhysicalBytes = updatedSpaceAttrs != null ? updatedSpaceAttrs.live_physical_bytes : live_physical_bytes;
			long liveBytes = updatedSpaceAttrs != null ? updatedSpaceAttrs.live_bytes : live_bytes;

			// Same percent rule as in updatePerfSlice, applied to the possibly replaced liveBytes.
			double usedSpaceChangePercent = (dpStart.live_bytes > 0) ?
					Util.roundToDecimalPlace(((double) (liveBytes - dpStart.live_bytes) / dpStart.live_bytes) * 100) : 0.0;

			if (usedSpaceChangePercent < 5000) {
				perfSlice.setSpaceUsedChangePercent(usedSpaceChangePercent);
			} else {
				perfSlice.setSpaceUsedChangePercent(0.0);
			}
			perfSlice.setSpaceUsedChangeGiB(Util.convertBytesToGiB(liveBytes - dpStart.live_bytes));

			// The physical change follows the same rule: a zero start gives 0.0, and 5000 percent
			// or more is reported as 0.0.
			double usedSpacePhysicalChangePercent = (dpStart.live_physical_bytes > 0) ?
					Util.roundToDecimalPlace(((double) (livePhysicalBytes - dpStart.live_physical_bytes) / dpStart.live_physical_bytes) * 100) :
					0.0;

			if (usedSpacePhysicalChangePercent < 5000) {
				perfSlice.setSpaceUsedPhysicalChangePercent(usedSpacePhysicalChangePercent);
			} else {
				perfSlice.setSpaceUsedPhysicalChangePercent(0.0);
			}

			perfSlice.setSpaceUsedChangePhysicalGiB(Util.convertBytesToGiB(livePhysicalBytes - dpStart.live_physical_bytes));

			// Also set in the CACHE_HIT_RATIO block, so either metric gets the flash-miss figure,
			// unconverted bytes per second times the miss fraction.
			perfSlice.setThroughputFlashMissMBps((1.0 - cache_hit_ratio) * total_bytes_ps);
		}

		if (metric == Metric.ALL || metric == Metric.CACHE_HIT_RATIO) {
			perfSlice.setFlashHitPercent(Util.convertRealToPercent(cache_hit_ratio));
			perfSlice.setThroughputCacheReadMBps(Util.convertBytesToMB(cache_read_bytes_ps));
			perfSlice.setThroughputFlashMissMBps((1.0 - cache_hit_ratio) * total_bytes_ps);
			perfSlice.setThroughputReadMBps(Util.convertBytesToMB(read_bytes_ps));
			perfSlice.setThroughputWriteMBps(Util.convertBytesToMB(write_bytes_ps));
		}

		if (buildIopsMpbLatency) {
			perfSlice.setOperationsReadIops(read_iops);
			perfSlice.setOperationsWriteIops(write_iops);
			perfSlice.setNormalizedTotalIops(norm_read_iops + norm_write_iops);

			double processingLatencyMs = Util.convertMicroToMilliDouble(qos_processing_average_latency_us);
			double rpcLatencyMs = Util.convertMicroToMilliDouble(rpc_average_latency_us);
			double fsLatencyMs = Util.convertMicroToMilliDouble(fs_average_latency_us);
			double vcLatencyMs = Util.convertMicroToMilliDouble(vc_average_latency_us);
			double hddLatencyMs = Util.convertMicroToMilliDouble(hdd_average_latency_us);
			double qosMaxSettingsMs = Util.convertMicroToMilliDouble(qos_max_average_settings_us);
			double qosContentionLatencyMs = Util.convertMicroToMilliDouble(qos_min_average_settings_us);

			double mirrorLatencyMs = Util.convertMicroToMilliDouble(mirror_average_latency_us);
			double mirrorReadLatencyMs = Util.convertMicroToMilliDouble(mirror_average_read_latency_us);
			double mirrorWriteLatencyMs = Util.convertMicroToMilliDouble(mirror_average_write_latency_us);
			double mirrorWriteRttMs = Util.convertMicroToMilliDouble(mirror_average_write_rtt_us);

			// Inactive points are zeroed only for normal requests, so top-contributor requests
			// always get the full breakdown.
			if (isInactive() && !isTopContributorRequest) {
				perfSlice.setLatencyHostMs(0.0);
				perfSlice.setLatencyNetworkMs(0.0);
				perfSlice.setLatencyStorageMs(0.0);
				perfSlice.setLatencyDiskMs(0.0);
				perfSlice.setLatencyContentionMs(0.0);
				perfSlice.setLatencyThrottleMs(0.0);
				perfSlice.setLatencyFlashMs(0.0);
				perfSlice.setLatencyTotalMs(0.0);

				perfSlice.setLatencyMirrorMs(0.0);
				perfSlice.setLatencyMirrorReadMs(0.0);
				perfSlice.setLatencyMirrorWriteMs(0.0);
				perfSlice.setLatencyMirrorWriteNetworkMs(0.0);
			} else {
				// Flash latency is processing time minus disk time, floored at 0.
				double flashLatencyMs = (processingLatencyMs > hddLatencyMs) ? processingLatencyMs - hddLatencyMs : 0.0;

				// If fs latency is positive but neither flash nor contention time was measured,
				// flash becomes fs minus disk and fs keeps its measured value. Otherwise storage
				// latency is rebuilt from its parts: contention 0.5, flash 2, disk 1 and mirror
				// 0.5 ms give 4 ms.
				if (fsLatencyMs > 0.0 && (flashLatencyMs + qosContentionLatencyMs) == 0.0) {
					flashLatencyMs = fsLatencyMs - hddLatencyMs;
				} else {
					fsLatencyMs = qosContentionLatencyMs + flashLatencyMs + hddLatencyMs + mirrorLatencyMs;
				}

				// Host latency starts as vc minus rpc, then is lowered in turn by contention,
				// processing, throttle and mirror time, each step going to 0 unless the value
				// stays above what is subtracted. For example, 12 − 6 = 6, then 5.5, 2.5, 1.5 and
				// 1.0 ms with contention 0.5, processing 3, throttle 1 and mirror 0.5.
				double hostLatencyMs = vcLatencyMs > rpcLatencyMs ? vcLatencyMs - rpcLatencyMs : 0.0;

				hostLatencyMs = hostLatencyMs > qosContentionLatencyMs ? hostLatencyMs - qosContentionLatencyMs : 0.0;
				hostLatencyMs = hostLatencyMs > processingLatencyMs ? hostLatencyMs - processingLatencyMs : 0.0;
				hostLatencyMs = hostLatencyMs > qosMaxSettingsMs ? hostLatencyMs - qosMaxSettingsMs : 0.0;
				hostLatencyMs = hostLatencyMs > mirrorLatencyMs ? hostLatencyMs - mirrorLatencyMs : 0.0;

				perfSlice.setLatencyHostMs(hostLatencyMs);
				// Network latency is rpc minus the storage figure just computed, so it depends on
				// the rebuilt fsLatencyMs: 6 − 4 = 2 ms.
				double networkLatencyMs = rpcLatencyMs > fsLatencyMs ? rpcLatencyMs - fsLatencyMs : 0.0;
				perfSlice.setLatencyNetworkMs(networkLatencyMs);
				perfSlice.setLatencyStorageMs(fsLatencyMs);
				perfSlice.setLatencyDiskMs(hddLatencyMs);
				perfSlice.setLatencyContentionMs(qosContentionLatencyMs);
				perfSlice.setLatencyThrottleMs(qosMaxSettingsMs);
				perfSlice.setLatencyFlashMs(flashLatencyMs);

				perfSlice.setLatencyMirrorMs(mirrorLatencyMs);
				perfSlice.setLatencyMirrorReadMs(mirrorReadLatencyMs);
				perfSlice.setLatencyMirrorWriteMs(mirrorWriteLatencyMs);
				perfSlice.setLatencyMirrorWriteNetworkMs(mirrorWriteRttMs);
				// The total is host plus network plus storage, here 1 + 2 + 4 = 7 ms. Normal
				// requests add throttle time, 1 ms, for 8 ms, while top-contributor requests leave
				// it out.
				double totalLatencyMs = hostLatencyMs + networkLatencyMs + fsLatencyMs;
				if (!isTopContributorRequest) {
					totalLatencyMs += qosMaxSettingsMs;
				}
				perfSlice.setLatencyTotalMs(totalLatencyMs);
			}
		}
		// Repeats the IOPS values set above, with the same result.
		if (buildIopsMpbLatency) {
			perfSlice.setOperationsReadIops(read_iops);
			perfSlice.setOperationsWriteIops(write_iops);
			perfSlice.setNormalizedTotalIops(norm_read_iops + norm_write_iops);
		}

		// Throughput is set for LATENCY and IOPS requests too, not only for THROUGHPUT.
		if (buildIopsMpbLatency) {
			perfSlice.setThroughputReadMBps(Util.convertBytesToMB(read_bytes_ps));
			perfSlice.setThroughputWriteMBps(Util.convertBytesToMB(write_bytes_ps));
		}
	}

	/**
	 * Adds a statistics slice to the virtual machine using this identifier.
	 */
	public void buildCommonVMPerfSlice(VirtualMachine vm, PerfStatsNormalizedDataPoint dpStart, Metric metric) {
		// Uses setStat on this VirtualMachine type, while the 310 variant calls addStat; each call
		// builds a fresh slice from this point.
		vm.setStat(createVMPerfSlice(dpStart, metric, vm.getUuid()));
	}

	/**
	 * Builds a SystemPerfSlice response object.
	 */
	public DatastoreStat createSystemPerfSlice(PerfStatsNormalizedDataPoint dpStart, Metric metric, Uuid uuid) {
		if (dpStart == null) {
			dpStart = this;
		}

		// Same fields as the common slice, filled into a DatastoreStat.
		DatastoreStat perfSlice = new DatastoreStat(dpStart.sample_ts, sample_ts, uuid);
		updatePerfSlice(dpStart, metric, perfSlice);
		return perfSlice;
	}

	public com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat createSystemPerfSlice310(PerfStatsNormalizedDataPoint dpStart,
			Metric metric, com.pelvemex.api.rest.vcommon.dto.Uuid uuid, boolean isTopContributorRequest) {

		if (dpStart == null) {
			dpStart = this;
		}

		com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat perfSlice =
				new com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat(dpStart.sample_ts, sample_ts, uuid);
		updatePerfSlice310(dpStart, metric, perfSlice, isTopContributorRequest);
		return perfSlice;
	}

	/**
	 * Builds and VirtualMachineStat object.
	 */
	public VirtualMachineStat createVMPerfSlice(PerfStatsNormalizedDataPoint dpStart, Metric metric, Uuid uuid) {
		if (dpStart == null) {
			dpStart = this;
		}

		VirtualMachineStat perfSlice = new VirtualMachineStat(dpStart.sample_ts, sample_ts, uuid);
		updatePerfSlice(dpStart, metric, perfSlice);
		return perfSlice;
	}

	/**
	 * Adds a statistics slice to the virtual machine using this identifier.
	 */
	public void buildCommonVMPerfSlice310(com.pelvemex.api.rest.v310.dto.domain.VirtualMachine vm,
			PerfStatsNormalizedDataPoint dpStart, Metric metric, boolean isTopContributorRequest) {
		// Appends a new slice with addStat rather than replacing one.
		vm.addStat(createVMPerfSlice310(dpStart, metric, vm.getUuid(), isTopContributorRequest));
	}

	/**
	 * Builds and VirtualMachineStat object.
	 */
	public com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat createVMPerfSlice310(PerfStatsNormalizedDataPoint dpStart,
			Metric metric, com.pelvemex.api.rest.vcommon.dto.Uuid uuid, boolean isTopContributorRequest) {
		if (dpStart == null) {
			dpStart = this;
		}

		com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat perfSlice =
				new com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat(dpStart.sample_ts, sample_ts, uuid);
		updatePerfSlice310(dpStart, metric, perfSlice, isTopContributorRequest);
		return perfSlice;
	}

	public void buildVmSo(VmSo so, PerfStatsNormalizedDataPoint dpStart) {
		// Without a start point all change values are 0.
		if (dpStart == null) {
			dpStart = this;
		}

		so.u = (float) Util.convertBytesToGB(live_bytes);
		so.vmwareSnapshotSpace = (float) Util.convertBytesToGB(live_vmware_snapshot_bytes);

		// Percent change of live bytes since dpStart. Only values above 5000 are zeroed here, so
		// exactly 5000 is kept, whereas the slice builders zero 5000 and up.
		so.g = (dpStart.live_bytes > 0) ? (float) Util.roundToDecimalPlace(((double) (live_bytes - dpStart.live_bytes) / dpStart.live_bytes) * 100) : 0;
		if (so.g > 5000) {
			so.g = 0;
		}
		so.r = (float) Util.convertBytesToGB(live_bytes - dpStart.live_bytes);
		// Throughput and IOPS come from this point alone.
		so.t = (float) Util.convertBytesToMB(total_bytes_ps);
		so.i = total_iops;
		so.c = (float) Util.convertRealToPercent(cache_hit_ratio);
		// Miss fraction times total bytes per second, with no conversion.
		so.flashMissMbpsPercent = (float) ((1.0 - cache_hit_ratio) * total_bytes_ps);
		so.networkLatencyMs = (float) Util.convertMicroToMilliDouble(rpc_average_latency_us);
		so.fsLatencyMs = (float) Util.convertMicroToMilliDouble(fs_average_latency_us);
		so.hhdLatencyMs = (float) Util.convertMicroToMilliDouble(hdd_average_latency_us);
	}

	protected boolean isInactive() {
		// Uses total_iops as left by recalculate or setDataPoint, so the threshold means fewer
		// than 3 operations per second.
		if (total_iops < 3) {
			return true;
		} else {
			return false;
		}
	}

	public void buildTrendDataSo(TrendDataSo so, Metric metric) {
		// Switching on a null metric throws NullPointerException, and ALL or any metric without a
		// case throws RuntimeException.
		switch (metric) {
		case THROUGHPUT:
			so.a = (float) Util.convertBytesToMB(read_bytes_ps);
			so.b = (float) Util.convertBytesToMB(write_bytes_ps);
			so.total = (float) Util.convertBytesToMB(total_bytes_ps);
			break;
		case IOPS:
			so.a = read_iops;
			so.b = write_iops;
			so.total = total_iops;
			break;
		case CACHE_HIT_RATIO:
			// Percent values
			so.a = (float) Util.convertRealToPercent(cache_hit_ratio);
			// The ratio is the only figure, so the total equals it.
			so.total = so.a;
			break;
		case USAGE:
			// When snapshot bytes are not below live bytes, the split is skipped and only the
			// whole live size is assigned; the other field is not written.
			if (live_bytes > live_vmware_snapshot_bytes) {
				so.a = (float) Util.convertBytesToGB(live_vmware_snapshot_bytes);
				so.b = (float) Util.convertBytesToGB(live_bytes - live_vmware_snapshot_bytes);
			} else {
				so.b = (float) Util.convertBytesToGB(live_bytes);
			}
			so.total = (float) Util.convertBytesToGB(live_bytes);
			break;
		case LATENCY:
			// For inactive points no field is written, so the object keeps its earlier values.
			if (!isInactive()) {
				// Differences are taken in microseconds and clamped to 0 after conversion, which
				// gives the same layers as updatePerfSlice.
				so.a = (float) Util.convertMicroToMilliDouble(vc_average_latency_us - rpc_average_latency_us);
				if (so.a < 0) {
					so.a = 0;
				}
				so.b = (float) Util.convertMicroToMilliDouble(rpc_average_latency_us - fs_average_latency_us);
				if (so.b < 0) {
					so.b = 0;
				}
				so.c = (float) Util.convertMicroToMilliDouble(fs_average_latency_us - hdd_average_latency_us);
				if (so.c < 0) {
					so.c = 0;
				}
				so.d = (float) Util.convertMicroToMilliDouble(hdd_average_latency_us);
				so.total = (float) Util.convertMicroToMilliDouble(Math.max(vc_average_latency_us, rpc_average_latency_us));
			}

			break;
		default:
			throw new RuntimeException("PerfStatsNormalizedDataPoint: unknown metric");
		}
	}

	/**
	 * Protected, so a subclass may return a different collector for the lookup in
	 * updatePerfSlice310; by default it returns the result of Collector.getCollector().
	 */
	protected Collector getCollector() {
		return Collector.getCollector();
	}

	public double getSpaceSavingsFactor(com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat stat) {
		// Starts from compression times clone-dedupe factor, which is kept when the filesystem
		// reports no block-level dedup support (false).
		double value = stat.getCompressionFactor() * stat.getCloneDedupeFactor();
		Boolean fsSupportsBlockLevelDedup = Util.filesystemSupportsBlockLevelDedup();
		// An unknown answer (null) gives 1.0.
		if (fsSupportsBlockLevelDedup == null) {
			value = 1.0;
		} else if (fsSupportsBlockLevelDedup) {
			// With block-level dedup, the factor is logical over physical space, each counted as
			// live plus the stat's own snapshot space: (30 + 10) / (15 + 5) GiB gives 2.0. Missing
			// physical figures, or a zero sum on either side, give 1.0.
			if (stat.getSpaceUsedLivePhysicalGiB() != null && stat.getSpaceUsedSnapshotsPelvemexPhysicalGiB() != null &&
					stat.getSpaceUsedLivePhysicalGiB() + stat.getSpaceUsedSnapshotsPelvemexPhysicalGiB() > 0 && // avoid divide by zero
					stat.getSpaceUsedLiveGiB() + stat.getSpaceUsedSnapshotsPelvemexGiB() > 0) {
				value = (stat.getSpaceUsedLiveGiB() + stat.getSpaceUsedSnapshotsPelvemexGiB()) /
						(stat.getSpaceUsedLivePhysicalGiB() + stat.getSpaceUsedSnapshotsPelvemexPhysicalGiB());
			} else {
				value = 1.0;
			}
		}
		// The check runs only when Java assertions are enabled; otherwise a value below 1.0 is
		// returned unchanged.
		assert value >= 1.0 : "CommonStat.getSpaceSavingsFactor value=" + value;
		return value;
	}
}
