package com.pelvemex.ipc.generated;

/**
 * Thrift struct whose members are all 64-bit integers, apart from four double ratios. It is
 * serialized field by field through TBase.
 */
public class SystemPerfStats implements org.apache.thrift.TBase<SystemPerfStats, SystemPerfStats._Fields>, java.io.Serializable, Cloneable {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("SystemPerfStats");

  /**
   * The short in each descriptor is the Thrift field id. The binary and compact protocols put only
   * that id and the TType on the wire, so the name string is just metadata for them. Changing an
   * id or a type breaks every reader that expects the current pair. Renaming the Java constant
   * does not.
   */
  private static final org.apache.thrift.protocol.TField TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField("timestamp", org.apache.thrift.protocol.TType.I64, (short)1);
  private static final org.apache.thrift.protocol.TField COUNTER_BASE_TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField("counter_base_timestamp", org.apache.thrift.protocol.TType.I64, (short)2);
  private static final org.apache.thrift.protocol.TField WRITE_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField("write_bytes", org.apache.thrift.protocol.TType.I64, (short)3);
  private static final org.apache.thrift.protocol.TField READ_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField("read_bytes", org.apache.thrift.protocol.TType.I64, (short)4);
  private static final org.apache.thrift.protocol.TField CACHE_READ_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField("cache_read_bytes", org.apache.thrift.protocol.TType.I64, (short)5);
  private static final org.apache.thrift.protocol.TField WRITE_OPERATIONS_FIELD_DESC = new org.apache.thrift.protocol.TField("write_operations", org.apache.thrift.protocol.TType.I64, (short)6);
  /**
   * Ids jump from 6 to 8 here and from 13 to 15 below, so ids 7 and 14 are unused by this struct.
   * Reusing either for a new field of a different type could make peers built against another
   * schema misread it. Pick new ids above the highest one in use.
   */
  private static final org.apache.thrift.protocol.TField READ_OPERATIONS_FIELD_DESC = new org.apache.thrift.protocol.TField("read_operations", org.apache.thrift.protocol.TType.I64, (short)8);
  private static final org.apache.thrift.protocol.TField WRITE_LATENCY_US_FIELD_DESC = new org.apache.thrift.protocol.TField("write_latency_us", org.apache.thrift.protocol.TType.I64, (short)9);
  private static final org.apache.thrift.protocol.TField READ_LATENCY_US_FIELD_DESC = new org.apache.thrift.protocol.TField("read_latency_us", org.apache.thrift.protocol.TType.I64, (short)10);
  private static final org.apache.thrift.protocol.TField TOTAL_LIVE_LOGICAL_SPACE_USED_FIELD_DESC = new org.apache.thrift.protocol.TField("totalLiveLogicalSpaceUsed", org.apache.thrift.protocol.TType.I64, (short)11);
  private static final org.apache.thrift.protocol.TField TOTAL_SNAPSHOT_LOGICAL_SPACE_USED_FIELD_DESC = new org.apache.thrift.protocol.TField("totalSnapshotLogicalSpaceUsed", org.apache.thrift.protocol.TType.I64, (short)12);
  private static final org.apache.thrift.protocol.TField BYTES_IN_FLASH_FIELD_DESC = new org.apache.thrift.protocol.TField("bytes_in_flash", org.apache.thrift.protocol.TType.I64, (short)13);
  private static final org.apache.thrift.protocol.TField WRITE_OPERATIONS_EXTENT_FIELD_DESC = new org.apache.thrift.protocol.TField("write_operations_extent", org.apache.thrift.protocol.TType.I64, (short)15);
  private static final org.apache.thrift.protocol.TField READ_OPERATIONS_EXTENT_FIELD_DESC = new org.apache.thrift.protocol.TField("read_operations_extent", org.apache.thrift.protocol.TType.I64, (short)16);
  private static final org.apache.thrift.protocol.TField RPC_READ_OPERATIONS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpc_read_operations", org.apache.thrift.protocol.TType.I64, (short)17);
  private static final org.apache.thrift.protocol.TField RPC_WRITE_OPERATIONS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpc_write_operations", org.apache.thrift.protocol.TType.I64, (short)18);
  private static final org.apache.thrift.protocol.TField RPC_READ_LATENCY_US_FIELD_DESC = new org.apache.thrift.protocol.TField("rpc_read_latency_us", org.apache.thrift.protocol.TType.I64, (short)19);
  private static final org.apache.thrift.protocol.TField RPC_WRITE_LATENCY_US_FIELD_DESC = new org.apache.thrift.protocol.TField("rpc_write_latency_us", org.apache.thrift.protocol.TType.I64, (short)20);
  /**
   * From id 21 the wire names switch from snake_case to camelCase. Protocols that emit names, such
   * as the simple JSON one, output these strings verbatim. Changing one alters that output for
   * every consumer.
   */
  private static final org.apache.thrift.protocol.TField RPC_READ_RECV_OPS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcReadRecvOps", org.apache.thrift.protocol.TType.I64, (short)21);
  private static final org.apache.thrift.protocol.TField RPC_READ_RECV_NS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcReadRecvNs", org.apache.thrift.protocol.TType.I64, (short)22);
  private static final org.apache.thrift.protocol.TField RPC_READ_WAIT_NS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcReadWaitNs", org.apache.thrift.protocol.TType.I64, (short)23);
  private static final org.apache.thrift.protocol.TField RPC_READ_NFS_NS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcReadNfsNs", org.apache.thrift.protocol.TType.I64, (short)24);
  private static final org.apache.thrift.protocol.TField RPC_READ_SEND_NS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcReadSendNs", org.apache.thrift.protocol.TType.I64, (short)25);
  private static final org.apache.thrift.protocol.TField RPC_READ_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcReadBytes", org.apache.thrift.protocol.TType.I64, (short)26);
  private static final org.apache.thrift.protocol.TField RPC_READ_OPS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcReadOps", org.apache.thrift.protocol.TType.I64, (short)27);
  private static final org.apache.thrift.protocol.TField RPC_READ_NS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcReadNs", org.apache.thrift.protocol.TType.I64, (short)28);
  private static final org.apache.thrift.protocol.TField RPC_WRITE_RECV_OPS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcWriteRecvOps", org.apache.thrift.protocol.TType.I64, (short)29);
  private static final org.apache.thrift.protocol.TField RPC_WRITE_RECV_NS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcWriteRecvNs", org.apache.thrift.protocol.TType.I64, (short)30);
  private static final org.apache.thrift.protocol.TField RPC_WRITE_WAIT_NS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcWriteWaitNs", org.apache.thrift.protocol.TType.I64, (short)31);
  private static final org.apache.thrift.protocol.TField RPC_WRITE_NFS_NS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcWriteNfsNs", org.apache.thrift.protocol.TType.I64, (short)32);
  private static final org.apache.thrift.protocol.TField RPC_WRITE_SEND_NS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcWriteSendNs", org.apache.thrift.protocol.TType.I64, (short)33);
  private static final org.apache.thrift.protocol.TField RPC_WRITE_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcWriteBytes", org.apache.thrift.protocol.TType.I64, (short)34);
  private static final org.apache.thrift.protocol.TField RPC_WRITE_OPS_FIELD_DESC = new org.apache.thrift.protocol.TField("rpcWriteOps", org.apache.thrift.protocol.TType.I64, (short)35);

  /**
   * These members are public and written without any set/unset tracking. Reusing an instance for a
   * new send means resetting every field, or values left from the previous use are sent again.
   */
  public long timestamp; //  @1
  public long counter_base_timestamp; //  @2
  public long write_bytes; //  @3
  public long read_bytes; //  @4

  /**
   * Serializes every field unconditionally as one struct, in ascending id order. The fields are
   * primitives with no isSet check, so a field never assigned still goes out as 0, or 0.0 for the
   * doubles. The wire carries nothing that tells it apart from a measured zero. Readers match
   * fields by id, not by position, but keeping the order stable keeps the output byte-for-byte
   * comparable.
   */
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    // validate() runs before writeStructBegin. If it throws, nothing has been written to oprot and
    // no half-written struct reaches the transport.
    validate();

    // Each write below must use the writer that matches the TType in its descriptor: writeI64 for
    // I64 fields, writeDouble for the factor fields. A mismatch puts bytes on the wire that
    // disagree with the declared type, and a reader will misparse everything after that field.
    oprot.writeStructBegin(STRUCT_DESC);
    oprot.writeFieldBegin(TIMESTAMP_FIELD_DESC);
    oprot.writeI64(this.timestamp);
    oprot.writeFieldEnd();
    // Each field is framed by writeFieldBegin and writeFieldEnd. The compact protocol encodes a
    // field id as a delta from the previous id in the same struct, so this framing must not be
    // interleaved with writes for another struct.
    oprot.writeFieldBegin(COUNTER_BASE_TIMESTAMP_FIELD_DESC);
    oprot.writeI64(this.counter_base_timestamp);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(WRITE_BYTES_FIELD_DESC);
    oprot.writeI64(this.write_bytes);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(READ_BYTES_FIELD_DESC);
    oprot.writeI64(this.read_bytes);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CACHE_READ_BYTES_FIELD_DESC);
    oprot.writeI64(this.cache_read_bytes);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(WRITE_OPERATIONS_FIELD_DESC);
    oprot.writeI64(this.write_operations);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(READ_OPERATIONS_FIELD_DESC);
    oprot.writeI64(this.read_operations);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(WRITE_LATENCY_US_FIELD_DESC);
    oprot.writeI64(this.write_latency_us);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(READ_LATENCY_US_FIELD_DESC);
    oprot.writeI64(this.read_latency_us);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LIVE_LOGICAL_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalLiveLogicalSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_SNAPSHOT_LOGICAL_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalSnapshotLogicalSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(BYTES_IN_FLASH_FIELD_DESC);
    oprot.writeI64(this.bytes_in_flash);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(WRITE_OPERATIONS_EXTENT_FIELD_DESC);
    oprot.writeI64(this.write_operations_extent);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(READ_OPERATIONS_EXTENT_FIELD_DESC);
    oprot.writeI64(this.read_operations_extent);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_OPERATIONS_FIELD_DESC);
    oprot.writeI64(this.rpc_read_operations);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_OPERATIONS_FIELD_DESC);
    oprot.writeI64(this.rpc_write_operations);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_LATENCY_US_FIELD_DESC);
    oprot.writeI64(this.rpc_read_latency_us);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_LATENCY_US_FIELD_DESC);
    oprot.writeI64(this.rpc_write_latency_us);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_RECV_OPS_FIELD_DESC);
    oprot.writeI64(this.rpcReadRecvOps);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_RECV_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadRecvNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_WAIT_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadWaitNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_NFS_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadNfsNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_SEND_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadSendNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_BYTES_FIELD_DESC);
    oprot.writeI64(this.rpcReadBytes);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_OPS_FIELD_DESC);
    oprot.writeI64(this.rpcReadOps);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_RECV_OPS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteRecvOps);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_RECV_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteRecvNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_WAIT_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteWaitNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_NFS_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteNfsNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_SEND_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteSendNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_BYTES_FIELD_DESC);
    oprot.writeI64(this.rpcWriteBytes);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_OPS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteOps);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REALSTORE_FILE_READ_SSD_NS_FIELD_DESC);
    oprot.writeI64(this.realstoreFileReadSsdNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REALSTORE_FILE_READ_HDD_NS_FIELD_DESC);
    oprot.writeI64(this.realstoreFileReadHddNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LOGICAL_BYTES_REMAINING_FIELD_DESC);
    oprot.writeI64(this.logicalBytesRemaining);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SRC_LOGICAL_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.srcLogicalBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DST_LOGICAL_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.dstLogicalBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SRC_PHYSICAL_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.srcPhysicalBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DST_PHYSICAL_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.dstPhysicalBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LIVE_PHYSICAL_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalLivePhysicalSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalSnapshotPhysicalSpaceUsed);
    oprot.writeFieldEnd();
    // cloneDedupFactor, compressionFactor, dedupFactor and snapshotSavingsFactor are the only
    // doubles. Every other field goes out as a signed 64-bit integer. A counter past 2^63 - 1
    // wraps negative in Java before it is written, e.g. Long.MAX_VALUE + 1 is sent as
    // -9223372036854775808.
    oprot.writeFieldBegin(CLONE_DEDUP_FACTOR_FIELD_DESC);
    oprot.writeDouble(this.cloneDedupFactor);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(COMPRESSION_FACTOR_FIELD_DESC);
    oprot.writeDouble(this.compressionFactor);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LOGICAL_MAPPED_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalLogicalMappedSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_ADMIT_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcReadAdmitQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_SEND_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcReadSendQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_MAX_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcReadMaxQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcReadQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_ADMIT_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteAdmitQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_SEND_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteSendQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_MAX_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteMaxQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_NORMALIZED_OPS_FIELD_DESC);
    oprot.writeI64(this.rpcReadNormalizedOps);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_NORMALIZED_OPS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteNormalizedOps);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_NETWORK_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadNetworkNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_NETWORK_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteNetworkNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalLiveThickProvisionedSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LOGICAL_UNIQUE_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalLogicalUniqueSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DEDUP_FACTOR_FIELD_DESC);
    oprot.writeDouble(this.dedupFactor);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_MIRROR_OVERHEAD_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadMirrorOverheadNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_MIRROR_OVERHEAD_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteMirrorOverheadNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_MIRROR_RTT_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteMirrorRttNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(WRITE_OPS_MIRRORED_FIELD_DESC);
    oprot.writeI64(this.writeOpsMirrored);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(READ_OPS_MIRRORED_FIELD_DESC);
    oprot.writeI64(this.readOpsMirrored);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS_FIELD_DESC);
    oprot.writeI64(this.totalLogicalMappedSpaceUsedWithFullSnapshots);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SNAPSHOT_SAVINGS_FACTOR_FIELD_DESC);
    oprot.writeDouble(this.snapshotSavingsFactor);
    oprot.writeFieldEnd();
    // The stop marker is how a reader knows the struct has ended. Without it, the reader would
    // treat whatever follows on the stream as another field header.
    oprot.writeFieldStop();
    // writeStructEnd must pair with the writeStructBegin above. Nested-aware protocols such as
    // compact and JSON track struct depth, and an unbalanced pair corrupts the state they use for
    // the fields that follow.
    oprot.writeStructEnd();
  }

}
