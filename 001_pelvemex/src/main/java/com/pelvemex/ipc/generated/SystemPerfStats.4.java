package com.pelvemex.ipc.generated;
import java.io.Serializable;
import java.util.BitSet;

import org.apache.thrift.TBase;

/**
 * Each instance carries 68 public values plus a private record of which ones were set. The fields
 * are public, so assigning one directly does not update its is-set flag. Only the set...IsSet
 * calls, the full constructor and the copy constructor keep the flags in step with the values.
 */
public class SystemPerfStats implements TBase<SystemPerfStats, SystemPerfStats._Fields>, Serializable, Cloneable {
    /**
     * The timestamp of the system performance stats.
     */
    public long timestamp;
    /**
     * The timestamp the counters in this statistic are based on.
     */
    public long counter_base_timestamp;
    /**
     * The amount of data (Bytes) being written.
     */
    public long write_bytes;
    /**
     * The amount of data (Bytes) being read.
     */
    public long read_bytes;
    /**
     * The amount of data (Bytes) being read from cache.
     */
    public long cache_read_bytes;
    /**
     * The number of write operations.
     */
    public long write_operations;
    /**
     * The number of read operations.
     */
    public long read_operations;
    /**
     * The write latency (in usec).
     */
    public long write_latency_us;
    /**
     * The read latency (in usec).
     */
    public long read_latency_us;
    /**
     * The live logical space used (bytes).
     */
    public long totalLiveLogicalSpaceUsed;
    /**
     * The snapshot logical space used (bytes).
     */
    public long totalSnapshotLogicalSpaceUsed;
    /**
     * The amount of data (Bytes) stored in flash.
     */
    public long bytes_in_flash;
    /**
     * The number of extent write operations.
     */
    public long write_operations_extent;
    /**
     * The number of extent read operations.
     */
    public long read_operations_extent;
    /**
     * The number of RPC read operations.
     */
    public long rpc_read_operations;
    /**
     * The number of RPC write operations.
     */
    public long rpc_write_operations;
    /**
     * The RPC read latency (in usec).
     */
    public long rpc_read_latency_us;
    /**
     * The RPC write latency (in usec).
     */
    public long rpc_write_latency_us;
    /**
     * The rpcReadRecvOps for a system
     */
    public long rpcReadRecvOps;
    /**
     * The rpcReadRecvNs for a system
     */
    public long rpcReadRecvNs;
    /**
     * The rpcReadWaitNs for a system
     */
    public long rpcReadWaitNs;
    /**
     * The rpcReadNfsNs for a system
     */
    public long rpcReadNfsNs;
    /**
     * The rpcReadSendNs for a system
     */
    public long rpcReadSendNs;
    /**
     * The rpcReadBytes for a system
     */
    public long rpcReadBytes;
    /**
     * The rpcReadOps for a system
     */
    public long rpcReadOps;
    /**
     * The rpcReadNs for a system
     */
    public long rpcReadNs;
    /**
     * The rpcWriteRecvOps for a system
     */
    public long rpcWriteRecvOps;
    /**
     * The rpcWriteRecvNs for a system
     */
    public long rpcWriteRecvNs;
    /**
     * The rpcWriteWaitNs for a system
     */
    public long rpcWriteWaitNs;
    /**
     * The rpcWriteNfsNs for a system
     */
    public long rpcWriteNfsNs;
    /**
     * The rpcWriteSendNs for a system
     */
    public long rpcWriteSendNs;
    /**
     * The rpcWriteBytes for a system
     */
    public long rpcWriteBytes;
    /**
     * The rpcWriteOps for a system
     */
    public long rpcWriteOps;
    /**
     * The rpcWriteNs for a system
     */
    public long rpcWriteNs;
    /**
     * Realstore file read time spent on SSD
     */
    public long realstoreFileReadSsdNs;
    /**
     * Realstore file read time spent on HDD
     */
    public long realstoreFileReadHddNs;
    /**
     * Logical bytes remaining
     */
    public long logicalBytesRemaining;
    /**
     * Source logical bytes replicated
     */
    public long srcLogicalBytesReplicated;
    /**
     * Destination logical bytes replicated
     */
    public long dstLogicalBytesReplicated;
    /**
     * Source physical bytes replicated
     */
    public long srcPhysicalBytesReplicated;
    /**
     * Destination physical bytes replicated
     */
    public long dstPhysicalBytesReplicated;
    /**
     * Total live physical space used
     */
    public long totalLivePhysicalSpaceUsed;
    /**
     * Total snapshot physical space used
     */
    public long totalSnapshotPhysicalSpaceUsed;
    /**
     * Clone dedup factor
     */
    public double cloneDedupFactor;
    /**
     * Compression factor
     */
    public double compressionFactor;
    /**
     * Total logical mapped space used
     */
    public long totalLogicalMappedSpaceUsed;
    /**
     * RPC read admit queue time
     */
    public long rpcReadAdmitQNs;
    /**
     * RPC read send queue time
     */
    public long rpcReadSendQNs;
    /**
     * RPC read max queue time
     */
    public long rpcReadMaxQNs;
    /**
     * RPC read queue time
     */
    public long rpcReadQNs;
    /**
     * RPC write admit queue time
     */
    public long rpcWriteAdmitQNs;
    /**
     * RPC write send queue time
     */
    public long rpcWriteSendQNs;
    /**
     * RPC write max queue time
     */
    public long rpcWriteMaxQNs;
    /**
     * RPC write queue time
     */
    public long rpcWriteQNs;
    /**
     * Number of normalized RPC read operations
     */
    public long rpcReadNormalizedOps;
    /**
     * Number of normalized RPC write operations
     */
    public long rpcWriteNormalizedOps;
    /**
     * RPC read network latency
     */
    public long rpcReadNetworkNs;
    /**
     * RPC write network latency
     */
    public long rpcWriteNetworkNs;
    /**
     * Total live thick provisioned space used
     */
    public long totalLiveThickProvisionedSpaceUsed;
    /**
     * Total logical unique space used
     */
    public long totalLogicalUniqueSpaceUsed;
    /**
     * Dedup factor
     */
    public double dedupFactor;
    /**
     * RPC read latency overhead from mirroring
     */
    public long rpcReadMirrorOverheadNs;
    /**
     * RPC write latency overhead from mirroring
     */
    public long rpcWriteMirrorOverheadNs;
    /**
     * RPC write mirror round-trip time
     */
    public long rpcWriteMirrorRttNs;
    /**
     * Write operations mirrored
     */
    public long writeOpsMirrored;
    /**
     * Read operations mirrored
     */
    public long readOpsMirrored;
    /**
     * Total logical mapped space used with full snapshots
     */
    public long totalLogicalMappedSpaceUsedWithFullSnapshots;
    /**
     * The snapshot savings factor
     */
    public double snapshotSavingsFactor;

    /**
     * Primitive fields cannot be null, so a value of 0 is ambiguous on its own: it could be a
     * reported zero or a field nobody assigned. These bits record which fields were assigned. The
     * capacity of 68 matches the number of fields declared above. A BitSet grows on demand, so the
     * number is only a sizing hint, but keep it equal to the field count when fields are added or
     * removed. The field is neither static nor transient, so Java serialization and the copy
     * constructor both carry the flags along with the values.
     */
    private BitSet __isset_bit_vector = new BitSet(68);

    /**
     * Every field is both assigned and marked as set, including zeros and NaN doubles. An object
     * built here therefore reports all 68 fields as present. A caller who wants a field to read as
     * absent has to clear its flag afterwards.
     */
    public SystemPerfStats(
            long timestamp,
            long counter_base_timestamp,
            long write_bytes,
            long read_bytes,
            long cache_read_bytes,
            long write_operations,
            long read_operations,
            long write_latency_us,
            long read_latency_us,
            long totalLiveLogicalSpaceUsed,
            long totalSnapshotLogicalSpaceUsed,
            long bytes_in_flash,
            long write_operations_extent,
            long read_operations_extent,
            long rpc_read_operations,
            long rpc_write_operations,
            long rpc_read_latency_us,
            long rpc_write_latency_us,
            long rpcReadRecvOps,
            long rpcReadRecvNs,
            long rpcReadWaitNs,
            long rpcReadNfsNs,
            long rpcReadSendNs,
            long rpcReadBytes,
            long rpcReadOps,
            long rpcReadNs,
            long rpcWriteRecvOps,
            long rpcWriteRecvNs,
            long rpcWriteWaitNs,
            long rpcWriteNfsNs,
            long rpcWriteSendNs,
            long rpcWriteBytes,
            long rpcWriteOps,
            long rpcWriteNs,
            long realstoreFileReadSsdNs,
            long realstoreFileReadHddNs,
            long logicalBytesRemaining,
            long srcLogicalBytesReplicated,
            long dstLogicalBytesReplicated,
            long srcPhysicalBytesReplicated,
            long dstPhysicalBytesReplicated,
            long totalLivePhysicalSpaceUsed,
            long totalSnapshotPhysicalSpaceUsed,
            double cloneDedupFactor,
            double compressionFactor,
            long totalLogicalMappedSpaceUsed,
            long rpcReadAdmitQNs,
            long rpcReadSendQNs,
            long rpcReadMaxQNs,
            long rpcReadQNs,
            long rpcWriteAdmitQNs,
            long rpcWriteSendQNs,
            long rpcWriteMaxQNs,
            long rpcWriteQNs,
            long rpcReadNormalizedOps,
            long rpcWriteNormalizedOps,
            long rpcReadNetworkNs,
            long rpcWriteNetworkNs,
            long totalLiveThickProvisionedSpaceUsed,
            long totalLogicalUniqueSpaceUsed,
            double dedupFactor,
            long rpcReadMirrorOverheadNs,
            long rpcWriteMirrorOverheadNs,
            long rpcWriteMirrorRttNs,
            long writeOpsMirrored,
            long readOpsMirrored,
            long totalLogicalMappedSpaceUsedWithFullSnapshots,
            double snapshotSavingsFactor) {
        // Java requires this call to come first. Everything the no-argument constructor assigns is
        // overwritten below, so only state it sets outside these 68 fields survives.
        this();
        this.timestamp = timestamp;
        // Every assignment is paired with its flag on the next line, and the pairs follow
        // declaration order. If you add a field, add both lines. A value assigned without its flag
        // still reads as unset through the flag, even though the field holds the new number.
        setTimestampIsSet(true);
        this.counter_base_timestamp = counter_base_timestamp;
        setCounter_base_timestampIsSet(true);
        this.write_bytes = write_bytes;
        setWrite_bytesIsSet(true);
        this.read_bytes = read_bytes;
        setRead_bytesIsSet(true);
        this.cache_read_bytes = cache_read_bytes;
        setCache_read_bytesIsSet(true);
        this.write_operations = write_operations;
        setWrite_operationsIsSet(true);
        this.read_operations = read_operations;
        setRead_operationsIsSet(true);
        this.write_latency_us = write_latency_us;
        setWrite_latency_usIsSet(true);
        this.read_latency_us = read_latency_us;
        setRead_latency_usIsSet(true);
        this.totalLiveLogicalSpaceUsed = totalLiveLogicalSpaceUsed;
        setTotalLiveLogicalSpaceUsedIsSet(true);
        this.totalSnapshotLogicalSpaceUsed = totalSnapshotLogicalSpaceUsed;
        setTotalSnapshotLogicalSpaceUsedIsSet(true);
        this.bytes_in_flash = bytes_in_flash;
        setBytes_in_flashIsSet(true);
        this.write_operations_extent = write_operations_extent;
        setWrite_operations_extentIsSet(true);
        this.read_operations_extent = read_operations_extent;
        setRead_operations_extentIsSet(true);
        this.rpc_read_operations = rpc_read_operations;
        setRpc_read_operationsIsSet(true);
        this.rpc_write_operations = rpc_write_operations;
        setRpc_write_operationsIsSet(true);
        this.rpc_read_latency_us = rpc_read_latency_us;
        setRpc_read_latency_usIsSet(true);
        this.rpc_write_latency_us = rpc_write_latency_us;
        setRpc_write_latency_usIsSet(true);
        this.rpcReadRecvOps = rpcReadRecvOps;
        setRpcReadRecvOpsIsSet(true);
        this.rpcReadRecvNs = rpcReadRecvNs;
        setRpcReadRecvNsIsSet(true);
        this.rpcReadWaitNs = rpcReadWaitNs;
        setRpcReadWaitNsIsSet(true);
        this.rpcReadNfsNs = rpcReadNfsNs;
        setRpcReadNfsNsIsSet(true);
        this.rpcReadSendNs = rpcReadSendNs;
        setRpcReadSendNsIsSet(true);
        this.rpcReadBytes = rpcReadBytes;
        setRpcReadBytesIsSet(true);
        this.rpcReadOps = rpcReadOps;
        setRpcReadOpsIsSet(true);
        this.rpcReadNs = rpcReadNs;
        setRpcReadNsIsSet(true);
        this.rpcWriteRecvOps = rpcWriteRecvOps;
        setRpcWriteRecvOpsIsSet(true);
        this.rpcWriteRecvNs = rpcWriteRecvNs;
        setRpcWriteRecvNsIsSet(true);
        this.rpcWriteWaitNs = rpcWriteWaitNs;
        setRpcWriteWaitNsIsSet(true);
        this.rpcWriteNfsNs = rpcWriteNfsNs;
        setRpcWriteNfsNsIsSet(true);
        this.rpcWriteSendNs = rpcWriteSendNs;
        setRpcWriteSendNsIsSet(true);
        this.rpcWriteBytes = rpcWriteBytes;
        setRpcWriteBytesIsSet(true);
        this.rpcWriteOps = rpcWriteOps;
        setRpcWriteOpsIsSet(true);
        this.rpcWriteNs = rpcWriteNs;
        setRpcWriteNsIsSet(true);
        this.realstoreFileReadSsdNs = realstoreFileReadSsdNs;
        setRealstoreFileReadSsdNsIsSet(true);
        this.realstoreFileReadHddNs = realstoreFileReadHddNs;
        setRealstoreFileReadHddNsIsSet(true);
        this.logicalBytesRemaining = logicalBytesRemaining;
        setLogicalBytesRemainingIsSet(true);
        this.srcLogicalBytesReplicated = srcLogicalBytesReplicated;
        setSrcLogicalBytesReplicatedIsSet(true);
        this.dstLogicalBytesReplicated = dstLogicalBytesReplicated;
        setDstLogicalBytesReplicatedIsSet(true);
        this.srcPhysicalBytesReplicated = srcPhysicalBytesReplicated;
        setSrcPhysicalBytesReplicatedIsSet(true);
        this.dstPhysicalBytesReplicated = dstPhysicalBytesReplicated;
        setDstPhysicalBytesReplicatedIsSet(true);
        this.totalLivePhysicalSpaceUsed = totalLivePhysicalSpaceUsed;
        setTotalLivePhysicalSpaceUsedIsSet(true);
        this.totalSnapshotPhysicalSpaceUsed = totalSnapshotPhysicalSpaceUsed;
        setTotalSnapshotPhysicalSpaceUsedIsSet(true);
        // Doubles are copied as given. NaN, infinities and -0.0 are stored unchanged, and the flag
        // is set for them like any other value.
        this.cloneDedupFactor = cloneDedupFactor;
        setCloneDedupFactorIsSet(true);
        this.compressionFactor = compressionFactor;
        setCompressionFactorIsSet(true);
        this.totalLogicalMappedSpaceUsed = totalLogicalMappedSpaceUsed;
        setTotalLogicalMappedSpaceUsedIsSet(true);
        this.rpcReadAdmitQNs = rpcReadAdmitQNs;
        setRpcReadAdmitQNsIsSet(true);
        this.rpcReadSendQNs = rpcReadSendQNs;
        setRpcReadSendQNsIsSet(true);
        this.rpcReadMaxQNs = rpcReadMaxQNs;
        setRpcReadMaxQNsIsSet(true);
        this.rpcReadQNs = rpcReadQNs;
        setRpcReadQNsIsSet(true);
        this.rpcWriteAdmitQNs = rpcWriteAdmitQNs;
        setRpcWriteAdmitQNsIsSet(true);
        this.rpcWriteSendQNs = rpcWriteSendQNs;
        setRpcWriteSendQNsIsSet(true);
        this.rpcWriteMaxQNs = rpcWriteMaxQNs;
        setRpcWriteMaxQNsIsSet(true);
        this.rpcWriteQNs = rpcWriteQNs;
        setRpcWriteQNsIsSet(true);
        this.rpcReadNormalizedOps = rpcReadNormalizedOps;
        setRpcReadNormalizedOpsIsSet(true);
        this.rpcWriteNormalizedOps = rpcWriteNormalizedOps;
        setRpcWriteNormalizedOpsIsSet(true);
        this.rpcReadNetworkNs = rpcReadNetworkNs;
        setRpcReadNetworkNsIsSet(true);
        this.rpcWriteNetworkNs = rpcWriteNetworkNs;
        setRpcWriteNetworkNsIsSet(true);
        this.totalLiveThickProvisionedSpaceUsed = totalLiveThickProvisionedSpaceUsed;
        setTotalLiveThickProvisionedSpaceUsedIsSet(true);
        this.totalLogicalUniqueSpaceUsed = totalLogicalUniqueSpaceUsed;
        setTotalLogicalUniqueSpaceUsedIsSet(true);
        this.dedupFactor = dedupFactor;
        setDedupFactorIsSet(true);
        this.rpcReadMirrorOverheadNs = rpcReadMirrorOverheadNs;
        setRpcReadMirrorOverheadNsIsSet(true);
        this.rpcWriteMirrorOverheadNs = rpcWriteMirrorOverheadNs;
        setRpcWriteMirrorOverheadNsIsSet(true);
        this.rpcWriteMirrorRttNs = rpcWriteMirrorRttNs;
        setRpcWriteMirrorRttNsIsSet(true);
        this.writeOpsMirrored = writeOpsMirrored;
        setWriteOpsMirroredIsSet(true);
        this.readOpsMirrored = readOpsMirrored;
        setReadOpsMirroredIsSet(true);
        this.totalLogicalMappedSpaceUsedWithFullSnapshots = totalLogicalMappedSpaceUsedWithFullSnapshots;
        setTotalLogicalMappedSpaceUsedWithFullSnapshotsIsSet(true);
        this.snapshotSavingsFactor = snapshotSavingsFactor;
        setSnapshotSavingsFactorIsSet(true);
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public SystemPerfStats(SystemPerfStats other) {
        // The BitSet created by the field initializer is already empty, so clearing it changes
        // nothing today. It keeps the copy's flags exactly equal to the source's, even if the
        // initializer ever pre-sets bits. The OR then copies the bits into this object's own
        // BitSet rather than sharing the source's instance. Later flag changes on either object
        // therefore do not affect the other. A null argument throws NullPointerException on the
        // next line, when the source's bits are read.
        __isset_bit_vector.clear();
        __isset_bit_vector.or(other.__isset_bit_vector);
        // Values are copied whether or not their flag is set. A field the source never assigned
        // comes across with its raw value and an unset flag, so the copy behaves the same way as
        // the source under any flag check. All 68 fields are primitives, so plain assignment
        // copies them in full. No mutable state is shared apart from what the bit copy above
        // already separated.
        this.timestamp = other.timestamp;
        this.counter_base_timestamp = other.counter_base_timestamp;
        this.write_bytes = other.write_bytes;
        this.read_bytes = other.read_bytes;
        this.cache_read_bytes = other.cache_read_bytes;
        this.write_operations = other.write_operations;
        this.read_operations = other.read_operations;
        this.write_latency_us = other.write_latency_us;
        this.read_latency_us = other.read_latency_us;
        this.totalLiveLogicalSpaceUsed = other.totalLiveLogicalSpaceUsed;
        this.totalSnapshotLogicalSpaceUsed = other.totalSnapshotLogicalSpaceUsed;
        this.bytes_in_flash = other.bytes_in_flash;
        this.write_operations_extent = other.write_operations_extent;
        this.read_operations_extent = other.read_operations_extent;
        this.rpc_read_operations = other.rpc_read_operations;
        this.rpc_write_operations = other.rpc_write_operations;
        this.rpc_read_latency_us = other.rpc_read_latency_us;
        this.rpc_write_latency_us = other.rpc_write_latency_us;
        this.rpcReadRecvOps = other.rpcReadRecvOps;
        this.rpcReadRecvNs = other.rpcReadRecvNs;
        this.rpcReadWaitNs = other.rpcReadWaitNs;
        this.rpcReadNfsNs = other.rpcReadNfsNs;
        this.rpcReadSendNs = other.rpcReadSendNs;
        this.rpcReadBytes = other.rpcReadBytes;
        this.rpcReadOps = other.rpcReadOps;
        this.rpcReadNs = other.rpcReadNs;
        this.rpcWriteRecvOps = other.rpcWriteRecvOps;
        this.rpcWriteRecvNs = other.rpcWriteRecvNs;
        this.rpcWriteWaitNs = other.rpcWriteWaitNs;
        this.rpcWriteNfsNs = other.rpcWriteNfsNs;
        this.rpcWriteSendNs = other.rpcWriteSendNs;
        this.rpcWriteBytes = other.rpcWriteBytes;
        this.rpcWriteOps = other.rpcWriteOps;
        this.rpcWriteNs = other.rpcWriteNs;
        this.realstoreFileReadSsdNs = other.realstoreFileReadSsdNs;
        this.realstoreFileReadHddNs = other.realstoreFileReadHddNs;
        this.logicalBytesRemaining = other.logicalBytesRemaining;
        this.srcLogicalBytesReplicated = other.srcLogicalBytesReplicated;
        this.dstLogicalBytesReplicated = other.dstLogicalBytesReplicated;
        this.srcPhysicalBytesReplicated = other.srcPhysicalBytesReplicated;
        this.dstPhysicalBytesReplicated = other.dstPhysicalBytesReplicated;
        this.totalLivePhysicalSpaceUsed = other.totalLivePhysicalSpaceUsed;
        this.totalSnapshotPhysicalSpaceUsed = other.totalSnapshotPhysicalSpaceUsed;
        this.cloneDedupFactor = other.cloneDedupFactor;
        this.compressionFactor = other.compressionFactor;
        this.totalLogicalMappedSpaceUsed = other.totalLogicalMappedSpaceUsed;
        this.rpcReadAdmitQNs = other.rpcReadAdmitQNs;
        this.rpcReadSendQNs = other.rpcReadSendQNs;
        this.rpcReadMaxQNs = other.rpcReadMaxQNs;
        this.rpcReadQNs = other.rpcReadQNs;
        this.rpcWriteAdmitQNs = other.rpcWriteAdmitQNs;
        this.rpcWriteSendQNs = other.rpcWriteSendQNs;
        this.rpcWriteMaxQNs = other.rpcWriteMaxQNs;
        this.rpcWriteQNs = other.rpcWriteQNs;
        this.rpcReadNormalizedOps = other.rpcReadNormalizedOps;
        this.rpcWriteNormalizedOps = other.rpcWriteNormalizedOps;
        this.rpcReadNetworkNs = other.rpcReadNetworkNs;
        this.rpcWriteNetworkNs = other.rpcWriteNetworkNs;
        this.totalLiveThickProvisionedSpaceUsed = other.totalLiveThickProvisionedSpaceUsed;
        this.totalLogicalUniqueSpaceUsed = other.totalLogicalUniqueSpaceUsed;
        this.dedupFactor = other.dedupFactor;
        this.rpcReadMirrorOverheadNs = other.rpcReadMirrorOverheadNs;
        this.rpcWriteMirrorOverheadNs = other.rpcWriteMirrorOverheadNs;
        this.rpcWriteMirrorRttNs = other.rpcWriteMirrorRttNs;
        this.writeOpsMirrored = other.writeOpsMirrored;
        this.readOpsMirrored = other.readOpsMirrored;
        this.totalLogicalMappedSpaceUsedWithFullSnapshots = other.totalLogicalMappedSpaceUsedWithFullSnapshots;
        this.snapshotSavingsFactor = other.snapshotSavingsFactor;
    }

    @Override
    public SystemPerfStats deepCopy() {
        // The copy has its own value fields and its own BitSet. Changing a value or a flag on the
        // copy leaves this object unchanged, and changing this object leaves the copy unchanged.
        return new SystemPerfStats(this);
    }

}
