package com.pelvemex.ipc.generated;
import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;

/**
 * Thrift struct of system-wide performance, latency, replication and space counters. Per its
 * metadata, every field is a 64-bit integer except the four factor fields, which are doubles.
 */
public class SystemPerfStats
  implements TBase<SystemPerfStats, SystemPerfStats._Fields>, Serializable, Cloneable
{
  /**
   * Read-only map from each field to its Thrift metadata. It is filled once in the static block
   * below and never changes after that.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  
  static
  {
    // EnumMap iterates in the declaration order of _Fields, not in the order of the puts below, so
    // reordering these lines does not change the iteration order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap(_Fields.class);
    // Each entry uses TFieldRequirementType.DEFAULT (3) and TType.I64 (10). The name string is
    // what metadata readers see for the field, so it must stay as written even though the styles
    // mix snake_case and camelCase.
    tmpMap.put(_Fields.TIMESTAMP, new FieldMetaData("timestamp", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.COUNTER_BASE_TIMESTAMP, new FieldMetaData("counter_base_timestamp", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.WRITE_BYTES, new FieldMetaData("write_bytes", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.READ_BYTES, new FieldMetaData("read_bytes", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.CACHE_READ_BYTES, new FieldMetaData("cache_read_bytes", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.WRITE_OPERATIONS, new FieldMetaData("write_operations", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.READ_OPERATIONS, new FieldMetaData("read_operations", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.WRITE_LATENCY_US, new FieldMetaData("write_latency_us", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.READ_LATENCY_US, new FieldMetaData("read_latency_us", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.TOTAL_LIVE_LOGICAL_SPACE_USED, new FieldMetaData("totalLiveLogicalSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.TOTAL_SNAPSHOT_LOGICAL_SPACE_USED, new FieldMetaData("totalSnapshotLogicalSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.BYTES_IN_FLASH, new FieldMetaData("bytes_in_flash", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.WRITE_OPERATIONS_EXTENT, new FieldMetaData("write_operations_extent", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.READ_OPERATIONS_EXTENT, new FieldMetaData("read_operations_extent", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_OPERATIONS, new FieldMetaData("rpc_read_operations", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_OPERATIONS, new FieldMetaData("rpc_write_operations", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_LATENCY_US, new FieldMetaData("rpc_read_latency_us", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_LATENCY_US, new FieldMetaData("rpc_write_latency_us", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_READ_RECV_OPS, new FieldMetaData("rpcReadRecvOps", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_READ_RECV_NS, new FieldMetaData("rpcReadRecvNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_WAIT_NS, new FieldMetaData("rpcReadWaitNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_NFS_NS, new FieldMetaData("rpcReadNfsNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_SEND_NS, new FieldMetaData("rpcReadSendNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_BYTES, new FieldMetaData("rpcReadBytes", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_OPS, new FieldMetaData("rpcReadOps", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_NS, new FieldMetaData("rpcReadNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_RECV_OPS, new FieldMetaData("rpcWriteRecvOps", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_WRITE_RECV_NS, new FieldMetaData("rpcWriteRecvNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_WAIT_NS, new FieldMetaData("rpcWriteWaitNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_NFS_NS, new FieldMetaData("rpcWriteNfsNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_SEND_NS, new FieldMetaData("rpcWriteSendNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_BYTES, new FieldMetaData("rpcWriteBytes", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_OPS, new FieldMetaData("rpcWriteOps", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_NS, new FieldMetaData("rpcWriteNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.REALSTORE_FILE_READ_SSD_NS, new FieldMetaData("realstoreFileReadSsdNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.REALSTORE_FILE_READ_HDD_NS, new FieldMetaData("realstoreFileReadHddNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.LOGICAL_BYTES_REMAINING, new FieldMetaData("logicalBytesRemaining", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.SRC_LOGICAL_BYTES_REPLICATED, new FieldMetaData("srcLogicalBytesReplicated", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.DST_LOGICAL_BYTES_REPLICATED, new FieldMetaData("dstLogicalBytesReplicated", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.SRC_PHYSICAL_BYTES_REPLICATED, new FieldMetaData("srcPhysicalBytesReplicated", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.DST_PHYSICAL_BYTES_REPLICATED, new FieldMetaData("dstPhysicalBytesReplicated", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.TOTAL_LIVE_PHYSICAL_SPACE_USED, new FieldMetaData("totalLivePhysicalSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED, new FieldMetaData("totalSnapshotPhysicalSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    // TType.DOUBLE (4) marks this factor as a double, unlike the I64 counters around it. Changing
    // the type code here without changing the field's Java type would make the metadata disagree
    // with the value it describes.
    tmpMap.put(_Fields.CLONE_DEDUP_FACTOR, new FieldMetaData("cloneDedupFactor", (byte)3, new FieldValueMetaData((byte)4)));
    // Also TType.DOUBLE, like the other factor fields.
    tmpMap.put(_Fields.COMPRESSION_FACTOR, new FieldMetaData("compressionFactor", (byte)3, new FieldValueMetaData((byte)4)));
    tmpMap.put(_Fields.TOTAL_LOGICAL_MAPPED_SPACE_USED, new FieldMetaData("totalLogicalMappedSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_READ_ADMIT_QNS, new FieldMetaData("rpcReadAdmitQNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_SEND_QNS, new FieldMetaData("rpcReadSendQNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_READ_MAX_QNS, new FieldMetaData("rpcReadMaxQNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_READ_QNS, new FieldMetaData("rpcReadQNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_ADMIT_QNS, new FieldMetaData("rpcWriteAdmitQNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_WRITE_SEND_QNS, new FieldMetaData("rpcWriteSendQNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_MAX_QNS, new FieldMetaData("rpcWriteMaxQNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_WRITE_QNS, new FieldMetaData("rpcWriteQNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_NORMALIZED_OPS, new FieldMetaData("rpcReadNormalizedOps", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_WRITE_NORMALIZED_OPS, new FieldMetaData("rpcWriteNormalizedOps", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_READ_NETWORK_NS, new FieldMetaData("rpcReadNetworkNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_NETWORK_NS, new FieldMetaData("rpcWriteNetworkNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED, new FieldMetaData("totalLiveThickProvisionedSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.TOTAL_LOGICAL_UNIQUE_SPACE_USED, new FieldMetaData("totalLogicalUniqueSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    
    // Also TType.DOUBLE, like the other factor fields.
    tmpMap.put(_Fields.DEDUP_FACTOR, new FieldMetaData("dedupFactor", (byte)3, new FieldValueMetaData((byte)4)));
    
    tmpMap.put(_Fields.RPC_READ_MIRROR_OVERHEAD_NS, new FieldMetaData("rpcReadMirrorOverheadNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_WRITE_MIRROR_OVERHEAD_NS, new FieldMetaData("rpcWriteMirrorOverheadNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_MIRROR_RTT_NS, new FieldMetaData("rpcWriteMirrorRttNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.WRITE_OPS_MIRRORED, new FieldMetaData("writeOpsMirrored", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.READ_OPS_MIRRORED, new FieldMetaData("readOpsMirrored", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS, new FieldMetaData("totalLogicalMappedSpaceUsedWithFullSnapshots", (byte)3, new FieldValueMetaData((byte)10)));
    
    // Also TType.DOUBLE. This is the last entry, so every field must be added above this point,
    // before the map is frozen.
    tmpMap.put(_Fields.SNAPSHOT_SAVINGS_FACTOR, new FieldMetaData("snapshotSavingsFactor", (byte)3, new FieldValueMetaData((byte)4)));
    
    // Wrapping happens after every put. Any later put through metaDataMap throws
    // UnsupportedOperationException, and tmpMap is not reachable outside this block.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // This registers the frozen map globally under this class, so
    // FieldMetaData.getStructMetaDataMap can find it. It must run after the wrap so that
    // registered callers cannot mutate the metadata.
    FieldMetaData.addStructMetaDataMap(SystemPerfStats.class, metaDataMap);
  }
  
  /**
   * Thrift deserialization needs a no-argument constructor to create an empty instance before
   * fields are read into it.
   */
  public SystemPerfStats() {}
}
