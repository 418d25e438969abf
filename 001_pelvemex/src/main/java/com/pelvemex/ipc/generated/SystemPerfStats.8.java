package com.pelvemex.ipc.generated;
import java.io.Serializable;

import org.apache.thrift.TBase;

public class SystemPerfStats implements TBase<SystemPerfStats, SystemPerfStats._Fields>, Serializable, Cloneable {
  /**
   * Generic setter required by TBase, used when a field is chosen at runtime rather than through
   * its typed setter. The value arrives as an Object, so each case unboxes it to the field's
   * declared wrapper type. A null value clears the field instead of storing anything, so callers
   * that copy fields one by one can pass absence through unchanged.
   */
  @Override
  public void setFieldValue(_Fields field, Object value) {
    // Every case casts before calling the setter. If the wrong boxed type is passed, the cast
    // throws ClassCastException before the setter runs, and the struct keeps its previous value
    // for that field.
    switch (field) {
    case TIMESTAMP:
      // Null is routed to the unset method rather than turned into zero. This keeps "not reported"
      // distinct from a real reading of 0, which the counters in this struct can legitimately
      // hold.
      if (value == null) {
        unsetTimestamp();
      } else {
        // The cast needs a Long exactly. An Integer is not widened. For example, passing Integer 5
        // throws ClassCastException, while passing 5L stores the value. The same holds for every
        // Long case below.
        setTimestamp((Long)value);
      }
      break;

    // Same null-clears, non-null-casts pattern as the timestamp case. The remaining Long cases
    // repeat it and differ only in which setter pair they call.
    case COUNTER_BASE_TIMESTAMP:
      if (value == null) {
        unsetCounter_base_timestamp();
      } else {
        setCounter_base_timestamp((Long)value);
      }
      break;

    case WRITE_BYTES:
      if (value == null) {
        unsetWrite_bytes();
      } else {
        setWrite_bytes((Long)value);
      }
      break;

    case READ_BYTES:
      if (value == null) {
        unsetRead_bytes();
      } else {
        setRead_bytes((Long)value);
      }
      break;

    case CACHE_READ_BYTES:
      if (value == null) {
        unsetCache_read_bytes();
      } else {
        setCache_read_bytes((Long)value);
      }
      break;

    case WRITE_OPERATIONS:
      if (value == null) {
        unsetWrite_operations();
      } else {
        setWrite_operations((Long)value);
      }
      break;

    case READ_OPERATIONS:
      if (value == null) {
        unsetRead_operations();
      } else {
        setRead_operations((Long)value);
      }
      break;

    case WRITE_LATENCY_US:
      if (value == null) {
        unsetWrite_latency_us();
      } else {
        setWrite_latency_us((Long)value);
      }
      break;

    case READ_LATENCY_US:
      if (value == null) {
        unsetRead_latency_us();
      } else {
        setRead_latency_us((Long)value);
      }
      break;

    case TOTAL_LIVE_LOGICAL_SPACE_USED:
      if (value == null) {
        unsetTotalLiveLogicalSpaceUsed();
      } else {
        setTotalLiveLogicalSpaceUsed((Long)value);
      }
      break;

    case TOTAL_SNAPSHOT_LOGICAL_SPACE_USED:
      if (value == null) {
        unsetTotalSnapshotLogicalSpaceUsed();
      } else {
        setTotalSnapshotLogicalSpaceUsed((Long)value);
      }
      break;

    case BYTES_IN_FLASH:
      if (value == null) {
        unsetBytes_in_flash();
      } else {
        setBytes_in_flash((Long)value);
      }
      break;

    case WRITE_OPERATIONS_EXTENT:
      if (value == null) {
        unsetWrite_operations_extent();
      } else {
        setWrite_operations_extent((Long)value);
      }
      break;

    case READ_OPERATIONS_EXTENT:
      if (value == null) {
        unsetRead_operations_extent();
      } else {
        setRead_operations_extent((Long)value);
      }
      break;

    case RPC_READ_OPERATIONS:
      if (value == null) {
        unsetRpc_read_operations();
      } else {
        setRpc_read_operations((Long)value);
      }
      break;

    case RPC_WRITE_OPERATIONS:
      if (value == null) {
        unsetRpc_write_operations();
      } else {
        setRpc_write_operations((Long)value);
      }
      break;

    case RPC_READ_LATENCY_US:
      if (value == null) {
        unsetRpc_read_latency_us();
      } else {
        setRpc_read_latency_us((Long)value);
      }
      break;

    case RPC_WRITE_LATENCY_US:
      if (value == null) {
        unsetRpc_write_latency_us();
      } else {
        setRpc_write_latency_us((Long)value);
      }
      break;

    case RPC_READ_RECV_OPS:
      if (value == null) {
        unsetRpcReadRecvOps();
      } else {
        setRpcReadRecvOps((Long)value);
      }
      break;

    case RPC_READ_RECV_NS:
      if (value == null) {
        unsetRpcReadRecvNs();
      } else {
        setRpcReadRecvNs((Long)value);
      }
      break;

    case RPC_READ_WAIT_NS:
      if (value == null) {
        unsetRpcReadWaitNs();
      } else {
        setRpcReadWaitNs((Long)value);
      }
      break;

    case RPC_READ_NFS_NS:
      if (value == null) {
        unsetRpcReadNfsNs();
      } else {
        setRpcReadNfsNs((Long)value);
      }
      break;

    case RPC_READ_SEND_NS:
      if (value == null) {
        unsetRpcReadSendNs();
      } else {
        setRpcReadSendNs((Long)value);
      }
      break;

    case RPC_READ_BYTES:
      if (value == null) {
        unsetRpcReadBytes();
      } else {
        setRpcReadBytes((Long)value);
      }
      break;

    case RPC_READ_OPS:
      if (value == null) {
        unsetRpcReadOps();
      } else {
        setRpcReadOps((Long)value);
      }
      break;

    case RPC_READ_NS:
      if (value == null) {
        unsetRpcReadNs();
      } else {
        setRpcReadNs((Long)value);
      }
      break;

    case RPC_WRITE_RECV_OPS:
      if (value == null) {
        unsetRpcWriteRecvOps();
      } else {
        setRpcWriteRecvOps((Long)value);
      }
      break;

    case RPC_WRITE_RECV_NS:
      if (value == null) {
        unsetRpcWriteRecvNs();
      } else {
        setRpcWriteRecvNs((Long)value);
      }
      break;

    case RPC_WRITE_WAIT_NS:
      if (value == null) {
        unsetRpcWriteWaitNs();
      } else {
        setRpcWriteWaitNs((Long)value);
      }
      break;

    case RPC_WRITE_NFS_NS:
      if (value == null) {
        unsetRpcWriteNfsNs();
      } else {
        setRpcWriteNfsNs((Long)value);
      }
      break;

    case RPC_WRITE_SEND_NS:
      if (value == null) {
        unsetRpcWriteSendNs();
      } else {
        setRpcWriteSendNs((Long)value);
      }
      break;

    case RPC_WRITE_BYTES:
      if (value == null) {
        unsetRpcWriteBytes();
      } else {
        setRpcWriteBytes((Long)value);
      }
      break;

    case RPC_WRITE_OPS:
      if (value == null) {
        unsetRpcWriteOps();
      } else {
        setRpcWriteOps((Long)value);
      }
      break;

    case RPC_WRITE_NS:
      if (value == null) {
        unsetRpcWriteNs();
      } else {
        setRpcWriteNs((Long)value);
      }
      break;

    case REALSTORE_FILE_READ_SSD_NS:
      if (value == null) {
        unsetRealstoreFileReadSsdNs();
      } else {
        setRealstoreFileReadSsdNs((Long)value);
      }
      break;

    case REALSTORE_FILE_READ_HDD_NS:
      if (value == null) {
        unsetRealstoreFileReadHddNs();
      } else {
        setRealstoreFileReadHddNs((Long)value);
      }
      break;

    case LOGICAL_BYTES_REMAINING:
      if (value == null) {
        unsetLogicalBytesRemaining();
      } else {
        setLogicalBytesRemaining((Long)value);
      }
      break;

    case SRC_LOGICAL_BYTES_REPLICATED:
      if (value == null) {
        unsetSrcLogicalBytesReplicated();
      } else {
        setSrcLogicalBytesReplicated((Long)value);
      }
      break;

    case DST_LOGICAL_BYTES_REPLICATED:
      if (value == null) {
        unsetDstLogicalBytesReplicated();
      } else {
        setDstLogicalBytesReplicated((Long)value);
      }
      break;

    case SRC_PHYSICAL_BYTES_REPLICATED:
      if (value == null) {
        unsetSrcPhysicalBytesReplicated();
      } else {
        setSrcPhysicalBytesReplicated((Long)value);
      }
      break;

    case DST_PHYSICAL_BYTES_REPLICATED:
      if (value == null) {
        unsetDstPhysicalBytesReplicated();
      } else {
        setDstPhysicalBytesReplicated((Long)value);
      }
      break;

    case TOTAL_LIVE_PHYSICAL_SPACE_USED:
      if (value == null) {
        unsetTotalLivePhysicalSpaceUsed();
      } else {
        setTotalLivePhysicalSpaceUsed((Long)value);
      }
      break;

    case TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED:
      if (value == null) {
        unsetTotalSnapshotPhysicalSpaceUsed();
      } else {
        setTotalSnapshotPhysicalSpaceUsed((Long)value);
      }
      break;

    // The factor fields take Double, not Long. Passing a whole number such as 2L throws
    // ClassCastException, so write 2.0 or Double.valueOf(2) instead.
    case CLONE_DEDUP_FACTOR:
      if (value == null) {
        unsetCloneDedupFactor();
      } else {
        setCloneDedupFactor((Double)value);
      }
      break;

    // This is a Double field like the clone dedup factor, so a Long value fails the cast here as
    // well.
    case COMPRESSION_FACTOR:
      if (value == null) {
        unsetCompressionFactor();
      } else {
        setCompressionFactor((Double)value);
      }
      break;

    case TOTAL_LOGICAL_MAPPED_SPACE_USED:
      if (value == null) {
        unsetTotalLogicalMappedSpaceUsed();
      } else {
        setTotalLogicalMappedSpaceUsed((Long)value);
      }
      break;

    case RPC_READ_ADMIT_QNS:
      if (value == null) {
        unsetRpcReadAdmitQNs();
      } else {
        setRpcReadAdmitQNs((Long)value);
      }
      break;

    case RPC_READ_SEND_QNS:
      if (value == null) {
        unsetRpcReadSendQNs();
      } else {
        setRpcReadSendQNs((Long)value);
      }
      break;

    case RPC_READ_MAX_QNS:
      if (value == null) {
        unsetRpcReadMaxQNs();
      } else {
        setRpcReadMaxQNs((Long)value);
      }
      break;

    case RPC_READ_QNS:
      if (value == null) {
        unsetRpcReadQNs();
      } else {
        setRpcReadQNs((Long)value);
      }
      break;

    case RPC_WRITE_ADMIT_QNS:
      if (value == null) {
        unsetRpcWriteAdmitQNs();
      } else {
        setRpcWriteAdmitQNs((Long)value);
      }
      break;

    case RPC_WRITE_SEND_QNS:
      if (value == null) {
        unsetRpcWriteSendQNs();
      } else {
        setRpcWriteSendQNs((Long)value);
      }
      break;

    case RPC_WRITE_MAX_QNS:
      if (value == null) {
        unsetRpcWriteMaxQNs();
      } else {
        setRpcWriteMaxQNs((Long)value);
      }
      break;

    case RPC_WRITE_QNS:
      if (value == null) {
        unsetRpcWriteQNs();
      } else {
        setRpcWriteQNs((Long)value);
      }
      break;

    case RPC_READ_NORMALIZED_OPS:
      if (value == null) {
        unsetRpcReadNormalizedOps();
      } else {
        setRpcReadNormalizedOps((Long)value);
      }
      break;

    case RPC_WRITE_NORMALIZED_OPS:
      if (value == null) {
        unsetRpcWriteNormalizedOps();
      } else {
        setRpcWriteNormalizedOps((Long)value);
      }
      break;

    case RPC_READ_NETWORK_NS:
      if (value == null) {
        unsetRpcReadNetworkNs();
      } else {
        setRpcReadNetworkNs((Long)value);
      }
      break;

    case RPC_WRITE_NETWORK_NS:
      if (value == null) {
        unsetRpcWriteNetworkNs();
      } else {
        setRpcWriteNetworkNs((Long)value);
      }
      break;

    case TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED:
      if (value == null) {
        unsetTotalLiveThickProvisionedSpaceUsed();
      } else {
        setTotalLiveThickProvisionedSpaceUsed((Long)value);
      }
      break;

    case TOTAL_LOGICAL_UNIQUE_SPACE_USED:
      if (value == null) {
        unsetTotalLogicalUniqueSpaceUsed();
      } else {
        setTotalLogicalUniqueSpaceUsed((Long)value);
      }
      break;

    // This is also a Double field. Integral boxed values are rejected, so convert them before
    // calling.
    case DEDUP_FACTOR:
      if (value == null) {
        unsetDedupFactor();
      } else {
        setDedupFactor((Double)value);
      }
      break;

    case RPC_READ_MIRROR_OVERHEAD_NS:
      if (value == null) {
        unsetRpcReadMirrorOverheadNs();
      } else {
        setRpcReadMirrorOverheadNs((Long)value);
      }
      break;

    case RPC_WRITE_MIRROR_OVERHEAD_NS:
      if (value == null) {
        unsetRpcWriteMirrorOverheadNs();
      } else {
        setRpcWriteMirrorOverheadNs((Long)value);
      }
      break;

    case RPC_WRITE_MIRROR_RTT_NS:
      if (value == null) {
        unsetRpcWriteMirrorRttNs();
      } else {
        setRpcWriteMirrorRttNs((Long)value);
      }
      break;

    case WRITE_OPS_MIRRORED:
      if (value == null) {
        unsetWriteOpsMirrored();
      } else {
        setWriteOpsMirrored((Long)value);
      }
      break;

    case READ_OPS_MIRRORED:
      if (value == null) {
        unsetReadOpsMirrored();
      } else {
        setReadOpsMirrored((Long)value);
      }
      break;

    // This is a Long field despite its long name. Only the fields named as factors in this switch
    // take Double.
    case TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS:
      if (value == null) {
        unsetTotalLogicalMappedSpaceUsedWithFullSnapshots();
      } else {
        setTotalLogicalMappedSpaceUsedWithFullSnapshots((Long)value);
      }
      break;

    // This is the last Double field. The cast rule is the same as for the other factor fields.
    case SNAPSHOT_SAVINGS_FACTOR:
      if (value == null) {
        unsetSnapshotSavingsFactor();
      } else {
        setSnapshotSavingsFactor((Double)value);
      }
      break;

    // A field constant with no case here is ignored without any exception, and the struct is left
    // unchanged. When a new constant is added to _Fields, it also needs a case in this switch.
    // Otherwise values set through this method are silently dropped.
    default:
      break;
    }
  }

}
