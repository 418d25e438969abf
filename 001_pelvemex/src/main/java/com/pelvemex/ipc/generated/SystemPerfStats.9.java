package com.pelvemex.ipc.generated;
import java.io.Serializable;

import org.apache.thrift.TBase;

/**
 * Thrift struct carrying system performance and space counters, with every field addressed through
 * the nested _Fields enum. The generic accessors below must list each enum constant in both
 * switches. A constant added to the enum but missing from a switch still compiles, and then throws
 * IllegalStateException at runtime.
 */
public class SystemPerfStats implements TBase<SystemPerfStats, SystemPerfStats._Fields>, Serializable, Cloneable {

  @Override
  public boolean equals(Object that) {
    // A null argument is never equal, as the Object.equals contract requires.
    if (that == null)
      return false;
    // The cast makes the compiler pick the equals(SystemPerfStats) overload, so this is not a
    // recursive call. If that overload were removed, the call would resolve back to this method
    // and recurse until the stack overflows. instanceof also admits subclasses.
    if (that instanceof SystemPerfStats)
      return this.equals((SystemPerfStats)that);
    // Any other type is unequal, including a boxed field value or another Thrift struct.
    return false;
  }

  /**
   * Boxes the field's primitive value for generic access by field. Most fields come back as Long,
   * but the four factor fields come back as Double, so callers must cast according to the field
   * rather than assume Long. A null field is not checked here, and switching on a null enum throws
   * NullPointerException. isSet rejects null with IllegalArgumentException instead.
   */
  @Override
  public java.lang.Object getFieldValue(_Fields field) {
    switch (field) {
    case TIMESTAMP:
      return Long.valueOf(getTimestamp());

    case COUNTER_BASE_TIMESTAMP:
      return Long.valueOf(getCounter_base_timestamp());

    case WRITE_BYTES:
      return Long.valueOf(getWrite_bytes());

    case READ_BYTES:
      return Long.valueOf(getRead_bytes());

    case CACHE_READ_BYTES:
      return Long.valueOf(getCache_read_bytes());

    case WRITE_OPERATIONS:
      return Long.valueOf(getWrite_operations());

    case READ_OPERATIONS:
      return Long.valueOf(getRead_operations());

    case WRITE_LATENCY_US:
      return Long.valueOf(getWrite_latency_us());

    case READ_LATENCY_US:
      return Long.valueOf(getRead_latency_us());

    case TOTAL_LIVE_LOGICAL_SPACE_USED:
      return Long.valueOf(getTotalLiveLogicalSpaceUsed());

    case TOTAL_SNAPSHOT_LOGICAL_SPACE_USED:
      return Long.valueOf(getTotalSnapshotLogicalSpaceUsed());

    case BYTES_IN_FLASH:
      return Long.valueOf(getBytes_in_flash());

    case WRITE_OPERATIONS_EXTENT:
      return Long.valueOf(getWrite_operations_extent());

    case READ_OPERATIONS_EXTENT:
      return Long.valueOf(getRead_operations_extent());

    case RPC_READ_OPERATIONS:
      return Long.valueOf(getRpc_read_operations());

    case RPC_WRITE_OPERATIONS:
      return Long.valueOf(getRpc_write_operations());

    case RPC_READ_LATENCY_US:
      return Long.valueOf(getRpc_read_latency_us());

    case RPC_WRITE_LATENCY_US:
      return Long.valueOf(getRpc_write_latency_us());

    case RPC_READ_RECV_OPS:
      return Long.valueOf(getRpcReadRecvOps());

    case RPC_READ_RECV_NS:
      return Long.valueOf(getRpcReadRecvNs());

    case RPC_READ_WAIT_NS:
      return Long.valueOf(getRpcReadWaitNs());

    case RPC_READ_NFS_NS:
      return Long.valueOf(getRpcReadNfsNs());

    case RPC_READ_SEND_NS:
      return Long.valueOf(getRpcReadSendNs());

    case RPC_READ_BYTES:
      return Long.valueOf(getRpcReadBytes());

    case RPC_READ_OPS:
      return Long.valueOf(getRpcReadOps());

    case RPC_READ_NS:
      return Long.valueOf(getRpcReadNs());

    case RPC_WRITE_RECV_OPS:
      return Long.valueOf(getRpcWriteRecvOps());

    case RPC_WRITE_RECV_NS:
      return Long.valueOf(getRpcWriteRecvNs());

    case RPC_WRITE_WAIT_NS:
      return Long.valueOf(getRpcWriteWaitNs());

    case RPC_WRITE_NFS_NS:
      return Long.valueOf(getRpcWriteNfsNs());

    case RPC_WRITE_SEND_NS:
      return Long.valueOf(getRpcWriteSendNs());

    case RPC_WRITE_BYTES:
      return Long.valueOf(getRpcWriteBytes());

    case RPC_WRITE_OPS:
      return Long.valueOf(getRpcWriteOps());

    case RPC_WRITE_NS:
      return Long.valueOf(getRpcWriteNs());

    case REALSTORE_FILE_READ_SSD_NS:
      return Long.valueOf(getRealstoreFileReadSsdNs());

    case REALSTORE_FILE_READ_HDD_NS:
      return Long.valueOf(getRealstoreFileReadHddNs());

    case LOGICAL_BYTES_REMAINING:
      return Long.valueOf(getLogicalBytesRemaining());

    case SRC_LOGICAL_BYTES_REPLICATED:
      return Long.valueOf(getSrcLogicalBytesReplicated());

    case DST_LOGICAL_BYTES_REPLICATED:
      return Long.valueOf(getDstLogicalBytesReplicated());

    case SRC_PHYSICAL_BYTES_REPLICATED:
      return Long.valueOf(getSrcPhysicalBytesReplicated());

    case DST_PHYSICAL_BYTES_REPLICATED:
      return Long.valueOf(getDstPhysicalBytesReplicated());

    case TOTAL_LIVE_PHYSICAL_SPACE_USED:
      return Long.valueOf(getTotalLivePhysicalSpaceUsed());

    case TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED:
      return Long.valueOf(getTotalSnapshotPhysicalSpaceUsed());

    // The factor fields are doubles and are boxed as Double so the fractional part is kept.
    // Casting one to Long in a caller fails with ClassCastException.
    case CLONE_DEDUP_FACTOR:
      return Double.valueOf(getCloneDedupFactor());

    case COMPRESSION_FACTOR:
      return Double.valueOf(getCompressionFactor());

    case TOTAL_LOGICAL_MAPPED_SPACE_USED:
      return Long.valueOf(getTotalLogicalMappedSpaceUsed());

    case RPC_READ_ADMIT_QNS:
      return Long.valueOf(getRpcReadAdmitQNs());

    case RPC_READ_SEND_QNS:
      return Long.valueOf(getRpcReadSendQNs());

    case RPC_READ_MAX_QNS:
      return Long.valueOf(getRpcReadMaxQNs());

    case RPC_READ_QNS:
      return Long.valueOf(getRpcReadQNs());

    case RPC_WRITE_ADMIT_QNS:
      return Long.valueOf(getRpcWriteAdmitQNs());

    case RPC_WRITE_SEND_QNS:
      return Long.valueOf(getRpcWriteSendQNs());

    case RPC_WRITE_MAX_QNS:
      return Long.valueOf(getRpcWriteMaxQNs());

    case RPC_WRITE_QNS:
      return Long.valueOf(getRpcWriteQNs());

    case RPC_READ_NORMALIZED_OPS:
      return Long.valueOf(getRpcReadNormalizedOps());

    case RPC_WRITE_NORMALIZED_OPS:
      return Long.valueOf(getRpcWriteNormalizedOps());

    case RPC_READ_NETWORK_NS:
      return Long.valueOf(getRpcReadNetworkNs());

    case RPC_WRITE_NETWORK_NS:
      return Long.valueOf(getRpcWriteNetworkNs());

    case TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED:
      return Long.valueOf(getTotalLiveThickProvisionedSpaceUsed());

    case TOTAL_LOGICAL_UNIQUE_SPACE_USED:
      return Long.valueOf(getTotalLogicalUniqueSpaceUsed());

    case DEDUP_FACTOR:
      return Double.valueOf(getDedupFactor());

    case RPC_READ_MIRROR_OVERHEAD_NS:
      return Long.valueOf(getRpcReadMirrorOverheadNs());

    case RPC_WRITE_MIRROR_OVERHEAD_NS:
      return Long.valueOf(getRpcWriteMirrorOverheadNs());

    case RPC_WRITE_MIRROR_RTT_NS:
      return Long.valueOf(getRpcWriteMirrorRttNs());

    case WRITE_OPS_MIRRORED:
      return Long.valueOf(getWriteOpsMirrored());

    case READ_OPS_MIRRORED:
      return Long.valueOf(getReadOpsMirrored());

    case TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS:
      return Long.valueOf(getTotalLogicalMappedSpaceUsedWithFullSnapshots());

    case SNAPSHOT_SAVINGS_FACTOR:
      return Double.valueOf(getSnapshotSavingsFactor());

    }
    // Reached only for a _Fields constant that no case above handles, since every listed case
    // returns.
    throw new IllegalStateException();
  }

  /** Returns true if the given field is set (has been assigned a value) and false otherwise */
  @Override
  public boolean isSet(_Fields field) {
    // Checked up front because a switch on a null enum would throw NullPointerException. This
    // reports the bad argument as IllegalArgumentException instead.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    // Each case delegates to the per-field isSet method, so this answers whether a value was
    // assigned, not whether it is nonzero. A field holding 0 can still be set, and getFieldValue
    // returns a value whether or not the field is set.
    switch (field) {
    case TIMESTAMP:
      return isSetTimestamp();
    case COUNTER_BASE_TIMESTAMP:
      return isSetCounter_base_timestamp();
    case WRITE_BYTES:
      return isSetWrite_bytes();
    case READ_BYTES:
      return isSetRead_bytes();
    case CACHE_READ_BYTES:
      return isSetCache_read_bytes();
    case WRITE_OPERATIONS:
      return isSetWrite_operations();
    case READ_OPERATIONS:
      return isSetRead_operations();
    case WRITE_LATENCY_US:
      return isSetWrite_latency_us();
    case READ_LATENCY_US:
      return isSetRead_latency_us();
    case TOTAL_LIVE_LOGICAL_SPACE_USED:
      return isSetTotalLiveLogicalSpaceUsed();
    case TOTAL_SNAPSHOT_LOGICAL_SPACE_USED:
      return isSetTotalSnapshotLogicalSpaceUsed();
    case BYTES_IN_FLASH:
      return isSetBytes_in_flash();
    case WRITE_OPERATIONS_EXTENT:
      return isSetWrite_operations_extent();
    case READ_OPERATIONS_EXTENT:
      return isSetRead_operations_extent();
    case RPC_READ_OPERATIONS:
      return isSetRpc_read_operations();
    case RPC_WRITE_OPERATIONS:
      return isSetRpc_write_operations();
    case RPC_READ_LATENCY_US:
      return isSetRpc_read_latency_us();
    case RPC_WRITE_LATENCY_US:
      return isSetRpc_write_latency_us();
    case RPC_READ_RECV_OPS:
      return isSetRpcReadRecvOps();
    case RPC_READ_RECV_NS:
      return isSetRpcReadRecvNs();
    case RPC_READ_WAIT_NS:
      return isSetRpcReadWaitNs();
    case RPC_READ_NFS_NS:
      return isSetRpcReadNfsNs();
    case RPC_READ_SEND_NS:
      return isSetRpcReadSendNs();
    case RPC_READ_BYTES:
      return isSetRpcReadBytes();
    case RPC_READ_OPS:
      return isSetRpcReadOps();
    case RPC_READ_NS:
      return isSetRpcReadNs();
    case RPC_WRITE_RECV_OPS:
      return isSetRpcWriteRecvOps();
    case RPC_WRITE_RECV_NS:
      return isSetRpcWriteRecvNs();
    case RPC_WRITE_WAIT_NS:
      return isSetRpcWriteWaitNs();
    case RPC_WRITE_NFS_NS:
      return isSetRpcWriteNfsNs();
    case RPC_WRITE_SEND_NS:
      return isSetRpcWriteSendNs();
    case RPC_WRITE_BYTES:
      return isSetRpcWriteBytes();
    case RPC_WRITE_OPS:
      return isSetRpcWriteOps();
    case RPC_WRITE_NS:
      return isSetRpcWriteNs();
    case REALSTORE_FILE_READ_SSD_NS:
      return isSetRealstoreFileReadSsdNs();
    case REALSTORE_FILE_READ_HDD_NS:
      return isSetRealstoreFileReadHddNs();
    case LOGICAL_BYTES_REMAINING:
      return isSetLogicalBytesRemaining();
    case SRC_LOGICAL_BYTES_REPLICATED:
      return isSetSrcLogicalBytesReplicated();
    case DST_LOGICAL_BYTES_REPLICATED:
      return isSetDstLogicalBytesReplicated();
    case SRC_PHYSICAL_BYTES_REPLICATED:
      return isSetSrcPhysicalBytesReplicated();
    case DST_PHYSICAL_BYTES_REPLICATED:
      return isSetDstPhysicalBytesReplicated();
    case TOTAL_LIVE_PHYSICAL_SPACE_USED:
      return isSetTotalLivePhysicalSpaceUsed();
    case TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED:
      return isSetTotalSnapshotPhysicalSpaceUsed();
    case CLONE_DEDUP_FACTOR:
      return isSetCloneDedupFactor();
    case COMPRESSION_FACTOR:
      return isSetCompressionFactor();
    case TOTAL_LOGICAL_MAPPED_SPACE_USED:
      return isSetTotalLogicalMappedSpaceUsed();
    case RPC_READ_ADMIT_QNS:
      return isSetRpcReadAdmitQNs();
    case RPC_READ_SEND_QNS:
      return isSetRpcReadSendQNs();
    case RPC_READ_MAX_QNS:
      return isSetRpcReadMaxQNs();
    case RPC_READ_QNS:
      return isSetRpcReadQNs();
    case RPC_WRITE_ADMIT_QNS:
      return isSetRpcWriteAdmitQNs();
    case RPC_WRITE_SEND_QNS:
      return isSetRpcWriteSendQNs();
    case RPC_WRITE_MAX_QNS:
      return isSetRpcWriteMaxQNs();
    case RPC_WRITE_QNS:
      return isSetRpcWriteQNs();
    case RPC_READ_NORMALIZED_OPS:
      return isSetRpcReadNormalizedOps();
    case RPC_WRITE_NORMALIZED_OPS:
      return isSetRpcWriteNormalizedOps();
    case RPC_READ_NETWORK_NS:
      return isSetRpcReadNetworkNs();
    case RPC_WRITE_NETWORK_NS:
      return isSetRpcWriteNetworkNs();
    case TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED:
      return isSetTotalLiveThickProvisionedSpaceUsed();
    case TOTAL_LOGICAL_UNIQUE_SPACE_USED:
      return isSetTotalLogicalUniqueSpaceUsed();
    case DEDUP_FACTOR:
      return isSetDedupFactor();
    case RPC_READ_MIRROR_OVERHEAD_NS:
      return isSetRpcReadMirrorOverheadNs();
    case RPC_WRITE_MIRROR_OVERHEAD_NS:
      return isSetRpcWriteMirrorOverheadNs();
    case RPC_WRITE_MIRROR_RTT_NS:
      return isSetRpcWriteMirrorRttNs();
    case WRITE_OPS_MIRRORED:
      return isSetWriteOpsMirrored();
    case READ_OPS_MIRRORED:
      return isSetReadOpsMirrored();
    case TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS:
      return isSetTotalLogicalMappedSpaceUsedWithFullSnapshots();
    case SNAPSHOT_SAVINGS_FACTOR:
      return isSetSnapshotSavingsFactor();
    }
    // As in getFieldValue, reached only for a _Fields constant that is missing from the cases
    // above.
    throw new IllegalStateException();
  }
}
