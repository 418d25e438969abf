package com.pelvemex.ipc.generated;

import java.io.Serializable;

import org.apache.thrift.TBase;

/**
 * A flat record of 68 counters, 64 of them long and 4 double. Every field is public and primitive,
 * so any holder can read or overwrite a value directly, and a new instance starts with every field
 * at 0 or 0.0. It can be serialized and declares Cloneable.
 */
public class SystemPerfStats implements TBase<SystemPerfStats, SystemPerfStats._Fields>, Serializable,
        Cloneable
{
    /**
     * Each field below has a matching block in equals, in the same order. A field added to the
     * class is not compared until a block for it is added there too.
     */
    public long timestamp;
    public long counter_base_timestamp;
    public long write_bytes;
    public long read_bytes;
    public long cache_read_bytes;
    public long write_operations;
    public long read_operations;
    public long write_latency_us;
    public long read_latency_us;
    public long totalLiveLogicalSpaceUsed;
    public long totalSnapshotLogicalSpaceUsed;
    public long bytes_in_flash;
    public long write_operations_extent;
    public long read_operations_extent;
    public long rpc_read_operations;
    public long rpc_write_operations;
    public long rpc_read_latency_us;
    public long rpc_write_latency_us;
    public long rpcReadRecvOps;
    public long rpcReadRecvNs;
    public long rpcReadWaitNs;
    public long rpcReadNfsNs;
    public long rpcReadSendNs;
    public long rpcReadBytes;
    public long rpcReadOps;
    public long rpcReadNs;
    public long rpcWriteRecvOps;
    public long rpcWriteRecvNs;
    public long rpcWriteWaitNs;
    public long rpcWriteNfsNs;
    public long rpcWriteSendNs;
    public long rpcWriteBytes;
    public long rpcWriteOps;
    public long rpcWriteNs;
    public long realstoreFileReadSsdNs;
    public long realstoreFileReadHddNs;
    public long logicalBytesRemaining;
    public long srcLogicalBytesReplicated;
    public long dstLogicalBytesReplicated;
    public long srcPhysicalBytesReplicated;
    public long dstPhysicalBytesReplicated;
    public long totalLivePhysicalSpaceUsed;
    public long totalSnapshotPhysicalSpaceUsed;
    /**
     * This is the first double among the fields, and it is mixed in with long counters. Equality
     * on this and the other three doubles follows floating-point comparison, not bit identity.
     */
    public double cloneDedupFactor;
    public double compressionFactor;
    public long totalLogicalMappedSpaceUsed;
    public long rpcReadAdmitQNs;
    public long rpcReadSendQNs;
    public long rpcReadMaxQNs;
    public long rpcReadQNs;
    public long rpcWriteAdmitQNs;
    public long rpcWriteSendQNs;
    public long rpcWriteMaxQNs;
    public long rpcWriteQNs;
    public long rpcReadNormalizedOps;
    public long rpcWriteNormalizedOps;
    public long rpcReadNetworkNs;
    public long rpcWriteNetworkNs;
    public long totalLiveThickProvisionedSpaceUsed;
    public long totalLogicalUniqueSpaceUsed;
    /**
     * dedupFactor sits between two long counters. Moving a field does not change equality, but the
     * block order in equals follows the field order.
     */
    public double dedupFactor;
    public long rpcReadMirrorOverheadNs;
    public long rpcWriteMirrorOverheadNs;
    public long rpcWriteMirrorRttNs;
    public long writeOpsMirrored;
    public long readOpsMirrored;
    public long totalLogicalMappedSpaceUsedWithFullSnapshots;
    /**
     * This is the final field. Its block is the last check in equals before the method returns
     * true.
     */
    public double snapshotSavingsFactor;

    // Field-by-field equality; every field is always treated as present.
    public boolean equals(SystemPerfStats that) {
        // A null argument returns false before any field is read, so calling with null never
        // throws.
        if (that == null) {
            return false;
        }

        // Both presence flags are the constant true, so the outer condition always holds and the
        // inner "present on one side only" branch never returns. Each block reduces to a single
        // value comparison.
        boolean this_present_timestamp = true;
        boolean that_present_timestamp = true;
        if (this_present_timestamp || that_present_timestamp) {
            if (!(this_present_timestamp && that_present_timestamp)) {
                return false;
            }
            // The fields are primitives, so "not set" cannot be told apart from a stored 0. An
            // object whose timestamp was never assigned equals one where it was set to 0
            // explicitly.
            if (this.timestamp != that.timestamp) {
                return false;
            }
        }

        // Each block follows the same shape, in the order the fields are declared. The first
        // mismatch returns false, so fields listed earlier decide the result sooner.
        boolean this_present_counter_base_timestamp = true;
        boolean that_present_counter_base_timestamp = true;
        if (this_present_counter_base_timestamp || that_present_counter_base_timestamp) {
            if (!(this_present_counter_base_timestamp && that_present_counter_base_timestamp)) {
                return false;
            }
            if (this.counter_base_timestamp != that.counter_base_timestamp) {
                return false;
            }
        }

        boolean this_present_write_bytes = true;
        boolean that_present_write_bytes = true;
        if (this_present_write_bytes || that_present_write_bytes) {
            if (!(this_present_write_bytes && that_present_write_bytes)) {
                return false;
            }
            // Counter values are compared exactly. Two snapshots taken a moment apart that differ
            // by one byte or one operation are unequal.
            if (this.write_bytes != that.write_bytes) {
                return false;
            }
        }

        boolean this_present_read_bytes = true;
        boolean that_present_read_bytes = true;
        if (this_present_read_bytes || that_present_read_bytes) {
            if (!(this_present_read_bytes && that_present_read_bytes)) {
                return false;
            }
            if (this.read_bytes != that.read_bytes) {
                return false;
            }
        }

        boolean this_present_cache_read_bytes = true;
        boolean that_present_cache_read_bytes = true;
        if (this_present_cache_read_bytes || that_present_cache_read_bytes) {
            if (!(this_present_cache_read_bytes && that_present_cache_read_bytes)) {
                return false;
            }
            if (this.cache_read_bytes != that.cache_read_bytes) {
                return false;
            }
        }

        boolean this_present_write_operations = true;
        boolean that_present_write_operations = true;
        if (this_present_write_operations || that_present_write_operations) {
            if (!(this_present_write_operations && that_present_write_operations)) {
                return false;
            }
            if (this.write_operations != that.write_operations) {
                return false;
            }
        }

        boolean this_present_read_operations = true;
        boolean that_present_read_operations = true;
        if (this_present_read_operations || that_present_read_operations) {
            if (!(this_present_read_operations && that_present_read_operations)) {
                return false;
            }
            if (this.read_operations != that.read_operations) {
                return false;
            }
        }

        boolean this_present_write_latency_us = true;
        boolean that_present_write_latency_us = true;
        if (this_present_write_latency_us || that_present_write_latency_us) {
            if (!(this_present_write_latency_us && that_present_write_latency_us)) {
                return false;
            }
            if (this.write_latency_us != that.write_latency_us) {
                return false;
            }
        }

        boolean this_present_read_latency_us = true;
        boolean that_present_read_latency_us = true;
        if (this_present_read_latency_us || that_present_read_latency_us) {
            if (!(this_present_read_latency_us && that_present_read_latency_us)) {
                return false;
            }
            if (this.read_latency_us != that.read_latency_us) {
                return false;
            }
        }

        boolean this_present_totalLiveLogicalSpaceUsed = true;
        boolean that_present_totalLiveLogicalSpaceUsed = true;
        if (this_present_totalLiveLogicalSpaceUsed || that_present_totalLiveLogicalSpaceUsed) {
            if (!(this_present_totalLiveLogicalSpaceUsed && that_present_totalLiveLogicalSpaceUsed)) {
                return false;
            }
            if (this.totalLiveLogicalSpaceUsed != that.totalLiveLogicalSpaceUsed) {
                return false;
            }
        }

        boolean this_present_totalSnapshotLogicalSpaceUsed = true;
        boolean that_present_totalSnapshotLogicalSpaceUsed = true;
        if (this_present_totalSnapshotLogicalSpaceUsed || that_present_totalSnapshotLogicalSpaceUsed) {
            if (!(this_present_totalSnapshotLogicalSpaceUsed && that_present_totalSnapshotLogicalSpaceUsed)) {
                return false;
            }
            if (this.totalSnapshotLogicalSpaceUsed != that.totalSnapshotLogicalSpaceUsed) {
                return false;
            }
        }

        boolean this_present_bytes_in_flash = true;
        boolean that_present_bytes_in_flash = true;
        if (this_present_bytes_in_flash || that_present_bytes_in_flash) {
            if (!(this_present_bytes_in_flash && that_present_bytes_in_flash)) {
                return false;
            }
            if (this.bytes_in_flash != that.bytes_in_flash) {
                return false;
            }
        }

        boolean this_present_write_operations_extent = true;
        boolean that_present_write_operations_extent = true;
        if (this_present_write_operations_extent || that_present_write_operations_extent) {
            if (!(this_present_write_operations_extent && that_present_write_operations_extent)) {
                return false;
            }
            if (this.write_operations_extent != that.write_operations_extent) {
                return false;
            }
        }

        boolean this_present_read_operations_extent = true;
        boolean that_present_read_operations_extent = true;
        if (this_present_read_operations_extent || that_present_read_operations_extent) {
            if (!(this_present_read_operations_extent && that_present_read_operations_extent)) {
                return false;
            }
            if (this.read_operations_extent != that.read_operations_extent) {
                return false;
            }
        }

        boolean this_present_rpc_read_operations = true;
        boolean that_present_rpc_read_operations = true;
        if (this_present_rpc_read_operations || that_present_rpc_read_operations) {
            if (!(this_present_rpc_read_operations && that_present_rpc_read_operations)) {
                return false;
            }
            if (this.rpc_read_operations != that.rpc_read_operations) {
                return false;
            }
        }

        boolean this_present_rpc_write_operations = true;
        boolean that_present_rpc_write_operations = true;
        if (this_present_rpc_write_operations || that_present_rpc_write_operations) {
            if (!(this_present_rpc_write_operations && that_present_rpc_write_operations)) {
                return false;
            }
            if (this.rpc_write_operations != that.rpc_write_operations) {
                return false;
            }
        }

        boolean this_present_rpc_read_latency_us = true;
        boolean that_present_rpc_read_latency_us = true;
        if (this_present_rpc_read_latency_us || that_present_rpc_read_latency_us) {
            if (!(this_present_rpc_read_latency_us && that_present_rpc_read_latency_us)) {
                return false;
            }
            if (this.rpc_read_latency_us != that.rpc_read_latency_us) {
                return false;
            }
        }

        boolean this_present_rpc_write_latency_us = true;
        boolean that_present_rpc_write_latency_us = true;
        if (this_present_rpc_write_latency_us || that_present_rpc_write_latency_us) {
            if (!(this_present_rpc_write_latency_us && that_present_rpc_write_latency_us)) {
                return false;
            }
            if (this.rpc_write_latency_us != that.rpc_write_latency_us) {
                return false;
            }
        }

        boolean this_present_rpcReadRecvOps = true;
        boolean that_present_rpcReadRecvOps = true;
        if (this_present_rpcReadRecvOps || that_present_rpcReadRecvOps) {
            if (!(this_present_rpcReadRecvOps && that_present_rpcReadRecvOps)) {
                return false;
            }
            if (this.rpcReadRecvOps != that.rpcReadRecvOps) {
                return false;
            }
        }

        boolean this_present_rpcReadRecvNs = true;
        boolean that_present_rpcReadRecvNs = true;
        if (this_present_rpcReadRecvNs || that_present_rpcReadRecvNs) {
            if (!(this_present_rpcReadRecvNs && that_present_rpcReadRecvNs)) {
                return false;
            }
            // The timing fields are raw long values with no tolerance. Two readings of the same
            // activity with any difference in accumulated time compare unequal.
            if (this.rpcReadRecvNs != that.rpcReadRecvNs) {
                return false;
            }
        }

        boolean this_present_rpcReadWaitNs = true;
        boolean that_present_rpcReadWaitNs = true;
        if (this_present_rpcReadWaitNs || that_present_rpcReadWaitNs) {
            if (!(this_present_rpcReadWaitNs && that_present_rpcReadWaitNs)) {
                return false;
            }
            if (this.rpcReadWaitNs != that.rpcReadWaitNs) {
                return false;
            }
        }

        boolean this_present_rpcReadNfsNs = true;
        boolean that_present_rpcReadNfsNs = true;
        if (this_present_rpcReadNfsNs || that_present_rpcReadNfsNs) {
            if (!(this_present_rpcReadNfsNs && that_present_rpcReadNfsNs)) {
                return false;
            }
            if (this.rpcReadNfsNs != that.rpcReadNfsNs) {
                return false;
            }
        }

        boolean this_present_rpcReadSendNs = true;
        boolean that_present_rpcReadSendNs = true;
        if (this_present_rpcReadSendNs || that_present_rpcReadSendNs) {
            if (!(this_present_rpcReadSendNs && that_present_rpcReadSendNs)) {
                return false;
            }
            if (this.rpcReadSendNs != that.rpcReadSendNs) {
                return false;
            }
        }

        boolean this_present_rpcReadBytes = true;
        boolean that_present_rpcReadBytes = true;
        if (this_present_rpcReadBytes || that_present_rpcReadBytes) {
            if (!(this_present_rpcReadBytes && that_present_rpcReadBytes)) {
                return false;
            }
            if (this.rpcReadBytes != that.rpcReadBytes) {
                return false;
            }
        }

        boolean this_present_rpcReadOps = true;
        boolean that_present_rpcReadOps = true;
        if (this_present_rpcReadOps || that_present_rpcReadOps) {
            if (!(this_present_rpcReadOps && that_present_rpcReadOps)) {
                return false;
            }
            if (this.rpcReadOps != that.rpcReadOps) {
                return false;
            }
        }

        boolean this_present_rpcReadNs = true;
        boolean that_present_rpcReadNs = true;
        if (this_present_rpcReadNs || that_present_rpcReadNs) {
            if (!(this_present_rpcReadNs && that_present_rpcReadNs)) {
                return false;
            }
            if (this.rpcReadNs != that.rpcReadNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteRecvOps = true;
        boolean that_present_rpcWriteRecvOps = true;
        if (this_present_rpcWriteRecvOps || that_present_rpcWriteRecvOps) {
            if (!(this_present_rpcWriteRecvOps && that_present_rpcWriteRecvOps)) {
                return false;
            }
            if (this.rpcWriteRecvOps != that.rpcWriteRecvOps) {
                return false;
            }
        }

        boolean this_present_rpcWriteRecvNs = true;
        boolean that_present_rpcWriteRecvNs = true;
        if (this_present_rpcWriteRecvNs || that_present_rpcWriteRecvNs) {
            if (!(this_present_rpcWriteRecvNs && that_present_rpcWriteRecvNs)) {
                return false;
            }
            if (this.rpcWriteRecvNs != that.rpcWriteRecvNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteWaitNs = true;
        boolean that_present_rpcWriteWaitNs = true;
        if (this_present_rpcWriteWaitNs || that_present_rpcWriteWaitNs) {
            if (!(this_present_rpcWriteWaitNs && that_present_rpcWriteWaitNs)) {
                return false;
            }
            if (this.rpcWriteWaitNs != that.rpcWriteWaitNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteNfsNs = true;
        boolean that_present_rpcWriteNfsNs = true;
        if (this_present_rpcWriteNfsNs || that_present_rpcWriteNfsNs) {
            if (!(this_present_rpcWriteNfsNs && that_present_rpcWriteNfsNs)) {
                return false;
            }
            if (this.rpcWriteNfsNs != that.rpcWriteNfsNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteSendNs = true;
        boolean that_present_rpcWriteSendNs = true;
        if (this_present_rpcWriteSendNs || that_present_rpcWriteSendNs) {
            if (!(this_present_rpcWriteSendNs && that_present_rpcWriteSendNs)) {
                return false;
            }
            if (this.rpcWriteSendNs != that.rpcWriteSendNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteBytes = true;
        boolean that_present_rpcWriteBytes = true;
        if (this_present_rpcWriteBytes || that_present_rpcWriteBytes) {
            if (!(this_present_rpcWriteBytes && that_present_rpcWriteBytes)) {
                return false;
            }
            if (this.rpcWriteBytes != that.rpcWriteBytes) {
                return false;
            }
        }

        boolean this_present_rpcWriteOps = true;
        boolean that_present_rpcWriteOps = true;
        if (this_present_rpcWriteOps || that_present_rpcWriteOps) {
            if (!(this_present_rpcWriteOps && that_present_rpcWriteOps)) {
                return false;
            }
            if (this.rpcWriteOps != that.rpcWriteOps) {
                return false;
            }
        }

        boolean this_present_rpcWriteNs = true;
        boolean that_present_rpcWriteNs = true;
        if (this_present_rpcWriteNs || that_present_rpcWriteNs) {
            if (!(this_present_rpcWriteNs && that_present_rpcWriteNs)) {
                return false;
            }
            if (this.rpcWriteNs != that.rpcWriteNs) {
                return false;
            }
        }

        boolean this_present_realstoreFileReadSsdNs = true;
        boolean that_present_realstoreFileReadSsdNs = true;
        if (this_present_realstoreFileReadSsdNs || that_present_realstoreFileReadSsdNs) {
            if (!(this_present_realstoreFileReadSsdNs && that_present_realstoreFileReadSsdNs)) {
                return false;
            }
            if (this.realstoreFileReadSsdNs != that.realstoreFileReadSsdNs) {
                return false;
            }
        }

        boolean this_present_realstoreFileReadHddNs = true;
        boolean that_present_realstoreFileReadHddNs = true;
        if (this_present_realstoreFileReadHddNs || that_present_realstoreFileReadHddNs) {
            if (!(this_present_realstoreFileReadHddNs && that_present_realstoreFileReadHddNs)) {
                return false;
            }
            if (this.realstoreFileReadHddNs != that.realstoreFileReadHddNs) {
                return false;
            }
        }

        boolean this_present_logicalBytesRemaining = true;
        boolean that_present_logicalBytesRemaining = true;
        if (this_present_logicalBytesRemaining || that_present_logicalBytesRemaining) {
            if (!(this_present_logicalBytesRemaining && that_present_logicalBytesRemaining)) {
                return false;
            }
            if (this.logicalBytesRemaining != that.logicalBytesRemaining) {
                return false;
            }
        }

        boolean this_present_srcLogicalBytesReplicated = true;
        boolean that_present_srcLogicalBytesReplicated = true;
        if (this_present_srcLogicalBytesReplicated || that_present_srcLogicalBytesReplicated) {
            if (!(this_present_srcLogicalBytesReplicated && that_present_srcLogicalBytesReplicated)) {
                return false;
            }
            if (this.srcLogicalBytesReplicated != that.srcLogicalBytesReplicated) {
                return false;
            }
        }

        boolean this_present_dstLogicalBytesReplicated = true;
        boolean that_present_dstLogicalBytesReplicated = true;
        if (this_present_dstLogicalBytesReplicated || that_present_dstLogicalBytesReplicated) {
            if (!(this_present_dstLogicalBytesReplicated && that_present_dstLogicalBytesReplicated)) {
                return false;
            }
            if (this.dstLogicalBytesReplicated != that.dstLogicalBytesReplicated) {
                return false;
            }
        }

        boolean this_present_srcPhysicalBytesReplicated = true;
        boolean that_present_srcPhysicalBytesReplicated = true;
        if (this_present_srcPhysicalBytesReplicated || that_present_srcPhysicalBytesReplicated) {
            if (!(this_present_srcPhysicalBytesReplicated && that_present_srcPhysicalBytesReplicated)) {
                return false;
            }
            if (this.srcPhysicalBytesReplicated != that.srcPhysicalBytesReplicated) {
                return false;
            }
        }

        boolean this_present_dstPhysicalBytesReplicated = true;
        boolean that_present_dstPhysicalBytesReplicated = true;
        if (this_present_dstPhysicalBytesReplicated || that_present_dstPhysicalBytesReplicated) {
            if (!(this_present_dstPhysicalBytesReplicated && that_present_dstPhysicalBytesReplicated)) {
                return false;
            }
            if (this.dstPhysicalBytesReplicated != that.dstPhysicalBytesReplicated) {
                return false;
            }
        }

        boolean this_present_totalLivePhysicalSpaceUsed = true;
        boolean that_present_totalLivePhysicalSpaceUsed = true;
        if (this_present_totalLivePhysicalSpaceUsed || that_present_totalLivePhysicalSpaceUsed) {
            if (!(this_present_totalLivePhysicalSpaceUsed && that_present_totalLivePhysicalSpaceUsed)) {
                return false;
            }
            if (this.totalLivePhysicalSpaceUsed != that.totalLivePhysicalSpaceUsed) {
                return false;
            }
        }

        boolean this_present_totalSnapshotPhysicalSpaceUsed = true;
        boolean that_present_totalSnapshotPhysicalSpaceUsed = true;
        if (this_present_totalSnapshotPhysicalSpaceUsed || that_present_totalSnapshotPhysicalSpaceUsed) {
            if (!(this_present_totalSnapshotPhysicalSpaceUsed && that_present_totalSnapshotPhysicalSpaceUsed)) {
                return false;
            }
            if (this.totalSnapshotPhysicalSpaceUsed != that.totalSnapshotPhysicalSpaceUsed) {
                return false;
            }
        }

        // cloneDedupFactor is the first of the four double fields, along with compressionFactor,
        // dedupFactor and snapshotSavingsFactor. These are the only fields where a value can be
        // unequal to itself.
        boolean this_present_cloneDedupFactor = true;
        boolean that_present_cloneDedupFactor = true;
        if (this_present_cloneDedupFactor || that_present_cloneDedupFactor) {
            if (!(this_present_cloneDedupFactor && that_present_cloneDedupFactor)) {
                return false;
            }
            // The factor fields are doubles compared with plain !=. If either side is NaN, this
            // returns false even when an object is compared with itself. For example, two objects
            // that both hold NaN here are unequal, while 0.0 and -0.0 count as equal.
            if (this.cloneDedupFactor != that.cloneDedupFactor) {
                return false;
            }
        }

        boolean this_present_compressionFactor = true;
        boolean that_present_compressionFactor = true;
        if (this_present_compressionFactor || that_present_compressionFactor) {
            if (!(this_present_compressionFactor && that_present_compressionFactor)) {
                return false;
            }
            // compressionFactor has the same NaN and signed-zero rule as the other double fields.
            // A NaN here alone makes the whole comparison false.
            if (this.compressionFactor != that.compressionFactor) {
                return false;
            }
        }

        boolean this_present_totalLogicalMappedSpaceUsed = true;
        boolean that_present_totalLogicalMappedSpaceUsed = true;
        if (this_present_totalLogicalMappedSpaceUsed || that_present_totalLogicalMappedSpaceUsed) {
            if (!(this_present_totalLogicalMappedSpaceUsed && that_present_totalLogicalMappedSpaceUsed)) {
                return false;
            }
            if (this.totalLogicalMappedSpaceUsed != that.totalLogicalMappedSpaceUsed) {
                return false;
            }
        }

        boolean this_present_rpcReadAdmitQNs = true;
        boolean that_present_rpcReadAdmitQNs = true;
        if (this_present_rpcReadAdmitQNs || that_present_rpcReadAdmitQNs) {
            if (!(this_present_rpcReadAdmitQNs && that_present_rpcReadAdmitQNs)) {
                return false;
            }
            // The queue timing fields are compared one by one, with read fields before write
            // fields. A mismatch in an early read field returns before any write field is read.
            if (this.rpcReadAdmitQNs != that.rpcReadAdmitQNs) {
                return false;
            }
        }

        boolean this_present_rpcReadSendQNs = true;
        boolean that_present_rpcReadSendQNs = true;
        if (this_present_rpcReadSendQNs || that_present_rpcReadSendQNs) {
            if (!(this_present_rpcReadSendQNs && that_present_rpcReadSendQNs)) {
                return false;
            }
            if (this.rpcReadSendQNs != that.rpcReadSendQNs) {
                return false;
            }
        }

        boolean this_present_rpcReadMaxQNs = true;
        boolean that_present_rpcReadMaxQNs = true;
        if (this_present_rpcReadMaxQNs || that_present_rpcReadMaxQNs) {
            if (!(this_present_rpcReadMaxQNs && that_present_rpcReadMaxQNs)) {
                return false;
            }
            if (this.rpcReadMaxQNs != that.rpcReadMaxQNs) {
                return false;
            }
        }

        boolean this_present_rpcReadQNs = true;
        boolean that_present_rpcReadQNs = true;
        if (this_present_rpcReadQNs || that_present_rpcReadQNs) {
            if (!(this_present_rpcReadQNs && that_present_rpcReadQNs)) {
                return false;
            }
            if (this.rpcReadQNs != that.rpcReadQNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteAdmitQNs = true;
        boolean that_present_rpcWriteAdmitQNs = true;
        if (this_present_rpcWriteAdmitQNs || that_present_rpcWriteAdmitQNs) {
            if (!(this_present_rpcWriteAdmitQNs && that_present_rpcWriteAdmitQNs)) {
                return false;
            }
            if (this.rpcWriteAdmitQNs != that.rpcWriteAdmitQNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteSendQNs = true;
        boolean that_present_rpcWriteSendQNs = true;
        if (this_present_rpcWriteSendQNs || that_present_rpcWriteSendQNs) {
            if (!(this_present_rpcWriteSendQNs && that_present_rpcWriteSendQNs)) {
                return false;
            }
            if (this.rpcWriteSendQNs != that.rpcWriteSendQNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteMaxQNs = true;
        boolean that_present_rpcWriteMaxQNs = true;
        if (this_present_rpcWriteMaxQNs || that_present_rpcWriteMaxQNs) {
            if (!(this_present_rpcWriteMaxQNs && that_present_rpcWriteMaxQNs)) {
                return false;
            }
            if (this.rpcWriteMaxQNs != that.rpcWriteMaxQNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteQNs = true;
        boolean that_present_rpcWriteQNs = true;
        if (this_present_rpcWriteQNs || that_present_rpcWriteQNs) {
            if (!(this_present_rpcWriteQNs && that_present_rpcWriteQNs)) {
                return false;
            }
            if (this.rpcWriteQNs != that.rpcWriteQNs) {
                return false;
            }
        }

        boolean this_present_rpcReadNormalizedOps = true;
        boolean that_present_rpcReadNormalizedOps = true;
        if (this_present_rpcReadNormalizedOps || that_present_rpcReadNormalizedOps) {
            if (!(this_present_rpcReadNormalizedOps && that_present_rpcReadNormalizedOps)) {
                return false;
            }
            if (this.rpcReadNormalizedOps != that.rpcReadNormalizedOps) {
                return false;
            }
        }

        boolean this_present_rpcWriteNormalizedOps = true;
        boolean that_present_rpcWriteNormalizedOps = true;
        if (this_present_rpcWriteNormalizedOps || that_present_rpcWriteNormalizedOps) {
            if (!(this_present_rpcWriteNormalizedOps && that_present_rpcWriteNormalizedOps)) {
                return false;
            }
            if (this.rpcWriteNormalizedOps != that.rpcWriteNormalizedOps) {
                return false;
            }
        }

        boolean this_present_rpcReadNetworkNs = true;
        boolean that_present_rpcReadNetworkNs = true;
        if (this_present_rpcReadNetworkNs || that_present_rpcReadNetworkNs) {
            if (!(this_present_rpcReadNetworkNs && that_present_rpcReadNetworkNs)) {
                return false;
            }
            if (this.rpcReadNetworkNs != that.rpcReadNetworkNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteNetworkNs = true;
        boolean that_present_rpcWriteNetworkNs = true;
        if (this_present_rpcWriteNetworkNs || that_present_rpcWriteNetworkNs) {
            if (!(this_present_rpcWriteNetworkNs && that_present_rpcWriteNetworkNs)) {
                return false;
            }
            if (this.rpcWriteNetworkNs != that.rpcWriteNetworkNs) {
                return false;
            }
        }

        boolean this_present_totalLiveThickProvisionedSpaceUsed = true;
        boolean that_present_totalLiveThickProvisionedSpaceUsed = true;
        if (this_present_totalLiveThickProvisionedSpaceUsed || that_present_totalLiveThickProvisionedSpaceUsed) {
            if (!(this_present_totalLiveThickProvisionedSpaceUsed && that_present_totalLiveThickProvisionedSpaceUsed)) {
                return false;
            }
            if (this.totalLiveThickProvisionedSpaceUsed != that.totalLiveThickProvisionedSpaceUsed) {
                return false;
            }
        }

        boolean this_present_totalLogicalUniqueSpaceUsed = true;
        boolean that_present_totalLogicalUniqueSpaceUsed = true;
        if (this_present_totalLogicalUniqueSpaceUsed || that_present_totalLogicalUniqueSpaceUsed) {
            if (!(this_present_totalLogicalUniqueSpaceUsed && that_present_totalLogicalUniqueSpaceUsed)) {
                return false;
            }
            if (this.totalLogicalUniqueSpaceUsed != that.totalLogicalUniqueSpaceUsed) {
                return false;
            }
        }

        boolean this_present_dedupFactor = true;
        boolean that_present_dedupFactor = true;
        if (this_present_dedupFactor || that_present_dedupFactor) {
            if (!(this_present_dedupFactor && that_present_dedupFactor)) {
                return false;
            }
            // dedupFactor is a double, so the same rule applies: NaN never matches, and -0.0
            // matches 0.0.
            if (this.dedupFactor != that.dedupFactor) {
                return false;
            }
        }

        boolean this_present_rpcReadMirrorOverheadNs = true;
        boolean that_present_rpcReadMirrorOverheadNs = true;
        if (this_present_rpcReadMirrorOverheadNs || that_present_rpcReadMirrorOverheadNs) {
            if (!(this_present_rpcReadMirrorOverheadNs && that_present_rpcReadMirrorOverheadNs)) {
                return false;
            }
            if (this.rpcReadMirrorOverheadNs != that.rpcReadMirrorOverheadNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteMirrorOverheadNs = true;
        boolean that_present_rpcWriteMirrorOverheadNs = true;
        if (this_present_rpcWriteMirrorOverheadNs || that_present_rpcWriteMirrorOverheadNs) {
            if (!(this_present_rpcWriteMirrorOverheadNs && that_present_rpcWriteMirrorOverheadNs)) {
                return false;
            }
            if (this.rpcWriteMirrorOverheadNs != that.rpcWriteMirrorOverheadNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteMirrorRttNs = true;
        boolean that_present_rpcWriteMirrorRttNs = true;
        if (this_present_rpcWriteMirrorRttNs || that_present_rpcWriteMirrorRttNs) {
            if (!(this_present_rpcWriteMirrorRttNs && that_present_rpcWriteMirrorRttNs)) {
                return false;
            }
            // The mirror fields are plain long comparisons. A zero on both sides counts as a
            // match, the same as any other equal value.
            if (this.rpcWriteMirrorRttNs != that.rpcWriteMirrorRttNs) {
                return false;
            }
        }

        boolean this_present_writeOpsMirrored = true;
        boolean that_present_writeOpsMirrored = true;
        if (this_present_writeOpsMirrored || that_present_writeOpsMirrored) {
            if (!(this_present_writeOpsMirrored && that_present_writeOpsMirrored)) {
                return false;
            }
            if (this.writeOpsMirrored != that.writeOpsMirrored) {
                return false;
            }
        }

        boolean this_present_readOpsMirrored = true;
        boolean that_present_readOpsMirrored = true;
        if (this_present_readOpsMirrored || that_present_readOpsMirrored) {
            if (!(this_present_readOpsMirrored && that_present_readOpsMirrored)) {
                return false;
            }
            if (this.readOpsMirrored != that.readOpsMirrored) {
                return false;
            }
        }

        // The flag names are long enough that the condition wraps over two lines. The logic is the
        // same as in every other block: both flags are true, and only the values are compared.
        boolean this_present_totalLogicalMappedSpaceUsedWithFullSnapshots = true;
        boolean that_present_totalLogicalMappedSpaceUsedWithFullSnapshots = true;
        if (this_present_totalLogicalMappedSpaceUsedWithFullSnapshots
                || that_present_totalLogicalMappedSpaceUsedWithFullSnapshots) {
            if (!(this_present_totalLogicalMappedSpaceUsedWithFullSnapshots
                    && that_present_totalLogicalMappedSpaceUsedWithFullSnapshots)) {
                return false;
            }
            // This is a plain long comparison. Large byte counts compare exactly, with no
            // rounding, unlike the double fields.
            if (this.totalLogicalMappedSpaceUsedWithFullSnapshots != that.totalLogicalMappedSpaceUsedWithFullSnapshots) {
                return false;
            }
        }

        boolean this_present_snapshotSavingsFactor = true;
        boolean that_present_snapshotSavingsFactor = true;
        if (this_present_snapshotSavingsFactor || that_present_snapshotSavingsFactor) {
            if (!(this_present_snapshotSavingsFactor && that_present_snapshotSavingsFactor)) {
                return false;
            }
            // snapshotSavingsFactor is the last field checked. It is reached only when all 67
            // earlier fields matched, and a NaN here still makes the result false.
            if (this.snapshotSavingsFactor != that.snapshotSavingsFactor) {
                return false;
            }
        }

        // true is reached only when all 68 fields matched. Because no presence flag can be false,
        // this means every stored value was equal, with doubles compared numerically.
        return true;
    }

    /**
     * hashCode reads no field, so adding, removing or renaming a field here never needs a matching
     * change in this method.
     */
    @Override
    public int hashCode() {
        // Every instance hashes to 0, so two objects that compare equal always share a hash code,
        // and hashCode stays the same when a public field is changed in place. The cost is that
        // hash-based collections put every instance in one bucket and fall back to equality checks
        // for each lookup.
        return 0;
    }
}
