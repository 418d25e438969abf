package com.pelvemex.ipc.generated;
import java.io.Serializable;
import java.util.BitSet;

import org.apache.thrift.TBase;

/**
 * A Thrift struct holding system-wide counters, sizes and ratio factors, all as primitive long or
 * double fields. Because BitSet is Serializable, Java serialization carries each field's set state
 * along with its value.
 */
public class SystemPerfStats implements TBase<SystemPerfStats, SystemPerfStats._Fields>, Serializable, Cloneable {
  /**
   * These fields are public, so assigning one directly, as in stats.timestamp = 5, changes the
   * value but not its bit in __isset_bit_vector. isSetTimestamp then still returns false. Use the
   * setters wherever the set state matters.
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
  public double dedupFactor;
  public long rpcReadMirrorOverheadNs;
  public long rpcWriteMirrorOverheadNs;
  public long rpcWriteMirrorRttNs;
  public long writeOpsMirrored;
  public long readOpsMirrored;
  public long totalLogicalMappedSpaceUsedWithFullSnapshots;
  public double snapshotSavingsFactor;

  /**
   * One bit per field records whether that field has been assigned, indexed in declaration order:
   * timestamp uses 0, counter_base_timestamp 1, write_bytes 2, and rpcReadRecvOps 18. The 68
   * fields need indices 0 to 67. Every field is a primitive and cannot be null, so this bit is the
   * only way to tell a value that was set from the default. A field set to 0 and one never set
   * return the same thing from the getter. Each field needs its own index, because two fields
   * sharing one would always report the same set state. 68 is only the starting size, and BitSet
   * grows if a higher index is used.
   */
  private BitSet __isset_bit_vector = new BitSet(68);

  /**
   * Puts every field back to its unset default: the bit is cleared and the value becomes 0, or 0.0
   * for the double fields. This includes cloneDedupFactor, compressionFactor, dedupFactor and
   * snapshotSavingsFactor. A field that is added to the class but not to this list would keep both
   * its value and its set bit across a clear.
   */
  public void clear() {
    setTimestampIsSet(false);
    this.timestamp = 0;
    setCounter_base_timestampIsSet(false);
    this.counter_base_timestamp = 0;
    setWrite_bytesIsSet(false);
    this.write_bytes = 0;
    setRead_bytesIsSet(false);
    this.read_bytes = 0;
    setCache_read_bytesIsSet(false);
    this.cache_read_bytes = 0;
    setWrite_operationsIsSet(false);
    this.write_operations = 0;
    setRead_operationsIsSet(false);
    this.read_operations = 0;
    setWrite_latency_usIsSet(false);
    this.write_latency_us = 0;
    setRead_latency_usIsSet(false);
    this.read_latency_us = 0;
    setTotalLiveLogicalSpaceUsedIsSet(false);
    this.totalLiveLogicalSpaceUsed = 0;
    setTotalSnapshotLogicalSpaceUsedIsSet(false);
    this.totalSnapshotLogicalSpaceUsed = 0;
    setBytes_in_flashIsSet(false);
    this.bytes_in_flash = 0;
    setWrite_operations_extentIsSet(false);
    this.write_operations_extent = 0;
    setRead_operations_extentIsSet(false);
    this.read_operations_extent = 0;
    setRpc_read_operationsIsSet(false);
    this.rpc_read_operations = 0;
    setRpc_write_operationsIsSet(false);
    this.rpc_write_operations = 0;
    setRpc_read_latency_usIsSet(false);
    this.rpc_read_latency_us = 0;
    setRpc_write_latency_usIsSet(false);
    this.rpc_write_latency_us = 0;
    setRpcReadRecvOpsIsSet(false);
    this.rpcReadRecvOps = 0;
    setRpcReadRecvNsIsSet(false);
    this.rpcReadRecvNs = 0;
    setRpcReadWaitNsIsSet(false);
    this.rpcReadWaitNs = 0;
    setRpcReadNfsNsIsSet(false);
    this.rpcReadNfsNs = 0;
    setRpcReadSendNsIsSet(false);
    this.rpcReadSendNs = 0;
    setRpcReadBytesIsSet(false);
    this.rpcReadBytes = 0;
    setRpcReadOpsIsSet(false);
    this.rpcReadOps = 0;
    setRpcReadNsIsSet(false);
    this.rpcReadNs = 0;
    setRpcWriteRecvOpsIsSet(false);
    this.rpcWriteRecvOps = 0;
    setRpcWriteRecvNsIsSet(false);
    this.rpcWriteRecvNs = 0;
    setRpcWriteWaitNsIsSet(false);
    this.rpcWriteWaitNs = 0;
    setRpcWriteNfsNsIsSet(false);
    this.rpcWriteNfsNs = 0;
    setRpcWriteSendNsIsSet(false);
    this.rpcWriteSendNs = 0;
    setRpcWriteBytesIsSet(false);
    this.rpcWriteBytes = 0;
    setRpcWriteOpsIsSet(false);
    this.rpcWriteOps = 0;
    setRpcWriteNsIsSet(false);
    this.rpcWriteNs = 0;
    setRealstoreFileReadSsdNsIsSet(false);
    this.realstoreFileReadSsdNs = 0;
    setRealstoreFileReadHddNsIsSet(false);
    this.realstoreFileReadHddNs = 0;
    setLogicalBytesRemainingIsSet(false);
    this.logicalBytesRemaining = 0;
    setSrcLogicalBytesReplicatedIsSet(false);
    this.srcLogicalBytesReplicated = 0;
    setDstLogicalBytesReplicatedIsSet(false);
    this.dstLogicalBytesReplicated = 0;
    setSrcPhysicalBytesReplicatedIsSet(false);
    this.srcPhysicalBytesReplicated = 0;
    setDstPhysicalBytesReplicatedIsSet(false);
    this.dstPhysicalBytesReplicated = 0;
    setTotalLivePhysicalSpaceUsedIsSet(false);
    this.totalLivePhysicalSpaceUsed = 0;
    setTotalSnapshotPhysicalSpaceUsedIsSet(false);
    this.totalSnapshotPhysicalSpaceUsed = 0;
    setCloneDedupFactorIsSet(false);
    this.cloneDedupFactor = 0.0;
    setCompressionFactorIsSet(false);
    this.compressionFactor = 0.0;
    setTotalLogicalMappedSpaceUsedIsSet(false);
    this.totalLogicalMappedSpaceUsed = 0;
    setRpcReadAdmitQNsIsSet(false);
    this.rpcReadAdmitQNs = 0;
    setRpcReadSendQNsIsSet(false);
    this.rpcReadSendQNs = 0;
    setRpcReadMaxQNsIsSet(false);
    this.rpcReadMaxQNs = 0;
    setRpcReadQNsIsSet(false);
    this.rpcReadQNs = 0;
    setRpcWriteAdmitQNsIsSet(false);
    this.rpcWriteAdmitQNs = 0;
    setRpcWriteSendQNsIsSet(false);
    this.rpcWriteSendQNs = 0;
    setRpcWriteMaxQNsIsSet(false);
    this.rpcWriteMaxQNs = 0;
    setRpcWriteQNsIsSet(false);
    this.rpcWriteQNs = 0;
    setRpcReadNormalizedOpsIsSet(false);
    this.rpcReadNormalizedOps = 0;
    setRpcWriteNormalizedOpsIsSet(false);
    this.rpcWriteNormalizedOps = 0;
    setRpcReadNetworkNsIsSet(false);
    this.rpcReadNetworkNs = 0;
    setRpcWriteNetworkNsIsSet(false);
    this.rpcWriteNetworkNs = 0;
    setTotalLiveThickProvisionedSpaceUsedIsSet(false);
    this.totalLiveThickProvisionedSpaceUsed = 0;
    setTotalLogicalUniqueSpaceUsedIsSet(false);
    this.totalLogicalUniqueSpaceUsed = 0;
    setDedupFactorIsSet(false);
    this.dedupFactor = 0.0;
    setRpcReadMirrorOverheadNsIsSet(false);
    this.rpcReadMirrorOverheadNs = 0;
    setRpcWriteMirrorOverheadNsIsSet(false);
    this.rpcWriteMirrorOverheadNs = 0;
    setRpcWriteMirrorRttNsIsSet(false);
    this.rpcWriteMirrorRttNs = 0;
    setWriteOpsMirroredIsSet(false);
    this.writeOpsMirrored = 0;
    setReadOpsMirroredIsSet(false);
    this.readOpsMirrored = 0;
    setTotalLogicalMappedSpaceUsedWithFullSnapshotsIsSet(false);
    this.totalLogicalMappedSpaceUsedWithFullSnapshots = 0;
    setSnapshotSavingsFactorIsSet(false);
    this.snapshotSavingsFactor = 0.0;
  }

  /**
   * Returns the stored value whether or not the field is set. Check isSetTimestamp first to tell a
   * real 0 from a field that was never assigned or was unset.
   */
  public long getTimestamp() {
    return this.timestamp;
  }

  /**
   * Stores the value, marks it as set, and returns this so calls can be chained, as in
   * setTimestamp(t).setWrite_bytes(n).
   */
  public SystemPerfStats setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    setTimestampIsSet(true);
    return this;
  }

  /**
   * Clears only the set bit and leaves the field's value in place, so getTimestamp still returns
   * whatever was last assigned. clear() is the call that also resets values to 0.
   */
  public void unsetTimestamp() {
    __isset_bit_vector.clear(0);
  }

  /** Returns true if field timestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetTimestamp() {
    return __isset_bit_vector.get(0);
  }

  /**
   * Passing false does the same as unsetTimestamp. Passing true marks the current value as set
   * without changing it, so a value written straight into the public field can be marked set
   * afterwards.
   */
  public void setTimestampIsSet(boolean value) {
    __isset_bit_vector.set(0, value);
  }

  /**
   * This group follows the same pattern as timestamp, using bit 1. In every group, the unset,
   * isSet and IsSet methods must all use the same index. If one of them used a different index, it
   * would read or change another field's set state.
   */
  public long getCounter_base_timestamp() {
    return this.counter_base_timestamp;
  }

  public SystemPerfStats setCounter_base_timestamp(long counter_base_timestamp) {
    this.counter_base_timestamp = counter_base_timestamp;
    setCounter_base_timestampIsSet(true);
    return this;
  }

  public void unsetCounter_base_timestamp() {
    __isset_bit_vector.clear(1);
  }

  /** Returns true if field counter_base_timestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetCounter_base_timestamp() {
    return __isset_bit_vector.get(1);
  }

  public void setCounter_base_timestampIsSet(boolean value) {
    __isset_bit_vector.set(1, value);
  }

  public long getWrite_bytes() {
    return this.write_bytes;
  }

  public SystemPerfStats setWrite_bytes(long write_bytes) {
    this.write_bytes = write_bytes;
    setWrite_bytesIsSet(true);
    return this;
  }

  public void unsetWrite_bytes() {
    __isset_bit_vector.clear(2);
  }

  /** Returns true if field write_bytes is set (has been assigned a value) and false otherwise */
  public boolean isSetWrite_bytes() {
    return __isset_bit_vector.get(2);
  }

  public void setWrite_bytesIsSet(boolean value) {
    __isset_bit_vector.set(2, value);
  }

  public long getRead_bytes() {
    return this.read_bytes;
  }

  public SystemPerfStats setRead_bytes(long read_bytes) {
    this.read_bytes = read_bytes;
    setRead_bytesIsSet(true);
    return this;
  }

  public void unsetRead_bytes() {
    __isset_bit_vector.clear(3);
  }

  /** Returns true if field read_bytes is set (has been assigned a value) and false otherwise */
  public boolean isSetRead_bytes() {
    return __isset_bit_vector.get(3);
  }

  public void setRead_bytesIsSet(boolean value) {
    __isset_bit_vector.set(3, value);
  }

  public long getCache_read_bytes() {
    return this.cache_read_bytes;
  }

  public SystemPerfStats setCache_read_bytes(long cache_read_bytes) {
    this.cache_read_bytes = cache_read_bytes;
    setCache_read_bytesIsSet(true);
    return this;
  }

  public void unsetCache_read_bytes() {
    __isset_bit_vector.clear(4);
  }

  /** Returns true if field cache_read_bytes is set (has been assigned a value) and false otherwise */
  public boolean isSetCache_read_bytes() {
    return __isset_bit_vector.get(4);
  }

  public void setCache_read_bytesIsSet(boolean value) {
    __isset_bit_vector.set(4, value);
  }

  public long getWrite_operations() {
    return this.write_operations;
  }

  public SystemPerfStats setWrite_operations(long write_operations) {
    this.write_operations = write_operations;
    setWrite_operationsIsSet(true);
    return this;
  }

  public void unsetWrite_operations() {
    __isset_bit_vector.clear(5);
  }

  /** Returns true if field write_operations is set (has been assigned a value) and false otherwise */
  public boolean isSetWrite_operations() {
    return __isset_bit_vector.get(5);
  }

  public void setWrite_operationsIsSet(boolean value) {
    __isset_bit_vector.set(5, value);
  }

  public long getRead_operations() {
    return this.read_operations;
  }

  public SystemPerfStats setRead_operations(long read_operations) {
    this.read_operations = read_operations;
    setRead_operationsIsSet(true);
    return this;
  }

  public void unsetRead_operations() {
    __isset_bit_vector.clear(6);
  }

  /** Returns true if field read_operations is set (has been assigned a value) and false otherwise */
  public boolean isSetRead_operations() {
    return __isset_bit_vector.get(6);
  }

  public void setRead_operationsIsSet(boolean value) {
    __isset_bit_vector.set(6, value);
  }

  public long getWrite_latency_us() {
    return this.write_latency_us;
  }

  public SystemPerfStats setWrite_latency_us(long write_latency_us) {
    this.write_latency_us = write_latency_us;
    setWrite_latency_usIsSet(true);
    return this;
  }

  public void unsetWrite_latency_us() {
    __isset_bit_vector.clear(7);
  }

  /** Returns true if field write_latency_us is set (has been assigned a value) and false otherwise */
  public boolean isSetWrite_latency_us() {
    return __isset_bit_vector.get(7);
  }

  public void setWrite_latency_usIsSet(boolean value) {
    __isset_bit_vector.set(7, value);
  }

  public long getRead_latency_us() {
    return this.read_latency_us;
  }

  public SystemPerfStats setRead_latency_us(long read_latency_us) {
    this.read_latency_us = read_latency_us;
    setRead_latency_usIsSet(true);
    return this;
  }

  public void unsetRead_latency_us() {
    __isset_bit_vector.clear(8);
  }

  /** Returns true if field read_latency_us is set (has been assigned a value) and false otherwise */
  public boolean isSetRead_latency_us() {
    return __isset_bit_vector.get(8);
  }

  public void setRead_latency_usIsSet(boolean value) {
    __isset_bit_vector.set(8, value);
  }

  public long getTotalLiveLogicalSpaceUsed() {
    return this.totalLiveLogicalSpaceUsed;
  }

  public SystemPerfStats setTotalLiveLogicalSpaceUsed(long totalLiveLogicalSpaceUsed) {
    this.totalLiveLogicalSpaceUsed = totalLiveLogicalSpaceUsed;
    setTotalLiveLogicalSpaceUsedIsSet(true);
    return this;
  }

  public void unsetTotalLiveLogicalSpaceUsed() {
    __isset_bit_vector.clear(9);
  }

  /** Returns true if field totalLiveLogicalSpaceUsed is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalLiveLogicalSpaceUsed() {
    return __isset_bit_vector.get(9);
  }

  public void setTotalLiveLogicalSpaceUsedIsSet(boolean value) {
    __isset_bit_vector.set(9, value);
  }

  public long getTotalSnapshotLogicalSpaceUsed() {
    return this.totalSnapshotLogicalSpaceUsed;
  }

  public SystemPerfStats setTotalSnapshotLogicalSpaceUsed(long totalSnapshotLogicalSpaceUsed) {
    this.totalSnapshotLogicalSpaceUsed = totalSnapshotLogicalSpaceUsed;
    setTotalSnapshotLogicalSpaceUsedIsSet(true);
    return this;
  }

  public void unsetTotalSnapshotLogicalSpaceUsed() {
    __isset_bit_vector.clear(10);
  }

  /** Returns true if field totalSnapshotLogicalSpaceUsed is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalSnapshotLogicalSpaceUsed() {
    return __isset_bit_vector.get(10);
  }

  public void setTotalSnapshotLogicalSpaceUsedIsSet(boolean value) {
    __isset_bit_vector.set(10, value);
  }

  public long getBytes_in_flash() {
    return this.bytes_in_flash;
  }

  public SystemPerfStats setBytes_in_flash(long bytes_in_flash) {
    this.bytes_in_flash = bytes_in_flash;
    setBytes_in_flashIsSet(true);
    return this;
  }

  public void unsetBytes_in_flash() {
    __isset_bit_vector.clear(11);
  }

  /** Returns true if field bytes_in_flash is set (has been assigned a value) and false otherwise */
  public boolean isSetBytes_in_flash() {
    return __isset_bit_vector.get(11);
  }

  public void setBytes_in_flashIsSet(boolean value) {
    __isset_bit_vector.set(11, value);
  }

  public long getWrite_operations_extent() {
    return this.write_operations_extent;
  }

  public SystemPerfStats setWrite_operations_extent(long write_operations_extent) {
    this.write_operations_extent = write_operations_extent;
    setWrite_operations_extentIsSet(true);
    return this;
  }

  public void unsetWrite_operations_extent() {
    __isset_bit_vector.clear(12);
  }

  /** Returns true if field write_operations_extent is set (has been assigned a value) and false otherwise */
  public boolean isSetWrite_operations_extent() {
    return __isset_bit_vector.get(12);
  }

  public void setWrite_operations_extentIsSet(boolean value) {
    __isset_bit_vector.set(12, value);
  }

  public long getRead_operations_extent() {
    return this.read_operations_extent;
  }

  public SystemPerfStats setRead_operations_extent(long read_operations_extent) {
    this.read_operations_extent = read_operations_extent;
    setRead_operations_extentIsSet(true);
    return this;
  }

  public void unsetRead_operations_extent() {
    __isset_bit_vector.clear(13);
  }

  /** Returns true if field read_operations_extent is set (has been assigned a value) and false otherwise */
  public boolean isSetRead_operations_extent() {
    return __isset_bit_vector.get(13);
  }

  public void setRead_operations_extentIsSet(boolean value) {
    __isset_bit_vector.set(13, value);
  }

  public long getRpc_read_operations() {
    return this.rpc_read_operations;
  }

  public SystemPerfStats setRpc_read_operations(long rpc_read_operations) {
    this.rpc_read_operations = rpc_read_operations;
    setRpc_read_operationsIsSet(true);
    return this;
  }

  public void unsetRpc_read_operations() {
    __isset_bit_vector.clear(14);
  }

  /** Returns true if field rpc_read_operations is set (has been assigned a value) and false otherwise */
  public boolean isSetRpc_read_operations() {
    return __isset_bit_vector.get(14);
  }

  public void setRpc_read_operationsIsSet(boolean value) {
    __isset_bit_vector.set(14, value);
  }

  public long getRpc_write_operations() {
    return this.rpc_write_operations;
  }

  public SystemPerfStats setRpc_write_operations(long rpc_write_operations) {
    this.rpc_write_operations = rpc_write_operations;
    setRpc_write_operationsIsSet(true);
    return this;
  }

  public void unsetRpc_write_operations() {
    __isset_bit_vector.clear(15);
  }

  /** Returns true if field rpc_write_operations is set (has been assigned a value) and false otherwise */
  public boolean isSetRpc_write_operations() {
    return __isset_bit_vector.get(15);
  }

  public void setRpc_write_operationsIsSet(boolean value) {
    __isset_bit_vector.set(15, value);
  }

  public long getRpc_read_latency_us() {
    return this.rpc_read_latency_us;
  }

  public SystemPerfStats setRpc_read_latency_us(long rpc_read_latency_us) {
    this.rpc_read_latency_us = rpc_read_latency_us;
    setRpc_read_latency_usIsSet(true);
    return this;
  }

  public void unsetRpc_read_latency_us() {
    __isset_bit_vector.clear(16);
  }

  /** Returns true if field rpc_read_latency_us is set (has been assigned a value) and false otherwise */
  public boolean isSetRpc_read_latency_us() {
    return __isset_bit_vector.get(16);
  }

  public void setRpc_read_latency_usIsSet(boolean value) {
    __isset_bit_vector.set(16, value);
  }

  public long getRpc_write_latency_us() {
    return this.rpc_write_latency_us;
  }

  public SystemPerfStats setRpc_write_latency_us(long rpc_write_latency_us) {
    this.rpc_write_latency_us = rpc_write_latency_us;
    setRpc_write_latency_usIsSet(true);
    return this;
  }

  public void unsetRpc_write_latency_us() {
    __isset_bit_vector.clear(17);
  }

  /** Returns true if field rpc_write_latency_us is set (has been assigned a value) and false otherwise */
  public boolean isSetRpc_write_latency_us() {
    return __isset_bit_vector.get(17);
  }

  public void setRpc_write_latency_usIsSet(boolean value) {
    __isset_bit_vector.set(17, value);
  }

  /**
   * Bit 18 belongs to the nineteenth declared field. The index stays one less than the field's
   * position because counting starts at timestamp with 0.
   */
  public long getRpcReadRecvOps() {
    return this.rpcReadRecvOps;
  }

  public SystemPerfStats setRpcReadRecvOps(long rpcReadRecvOps) {
    this.rpcReadRecvOps = rpcReadRecvOps;
    setRpcReadRecvOpsIsSet(true);
    return this;
  }

  public void unsetRpcReadRecvOps() {
    __isset_bit_vector.clear(18);
  }

  /** Returns true if field rpcReadRecvOps is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcReadRecvOps() {
    return __isset_bit_vector.get(18);
  }
}
