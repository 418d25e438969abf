package com.pelvemex.ipc.generated;
import java.io.Serializable;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;

/**
 * Every field is a public primitive that callers can assign directly. compareTo reads a field's
 * value only when its isSet accessor reports it set, so a value in a field reported unset plays no
 * part in the order.
 */
public class SystemPerfStats implements TBase<SystemPerfStats, SystemPerfStats._Fields>, Serializable, Cloneable {

  /**
   * Fields are declared in the same order that compareTo tests them. timestamp is therefore the
   * primary sort key and snapshotSavingsFactor the last tie breaker. A field added here affects
   * the order only once compareTo has a block for it.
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
   * cloneDedupFactor, compressionFactor, dedupFactor and snapshotSavingsFactor are the only double
   * fields. compareTo passes these four to the double overload of TBaseHelper.compareTo and every
   * other field to the long overload.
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
  public double dedupFactor;
  public long rpcReadMirrorOverheadNs;
  public long rpcWriteMirrorOverheadNs;
  public long rpcWriteMirrorRttNs;
  public long writeOpsMirrored;
  public long readOpsMirrored;
  public long totalLogicalMappedSpaceUsedWithFullSnapshots;
  public double snapshotSavingsFactor;

  // Orders by class name first, then field by field: unset fields sort before set ones, set ones by value.
  @Override
  public int compareTo(SystemPerfStats other) {
    // Any difference in runtime class, including a subclass of this one, decides the order by
    // fully qualified class name alone, and no field is read. A null argument throws
    // NullPointerException at other.getClass().
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    // Every block below overwrites lastComparison before testing it. The first nonzero result is
    // returned unchanged, and later fields are not read.
    int lastComparison = 0;
    // The parameter is already declared as SystemPerfStats, so this cast cannot fail once the
    // class check above has passed.
    SystemPerfStats typedOther = (SystemPerfStats)other;

    // Boolean ordering puts false before true. If this is unset and other is set,
    // false.compareTo(true) gives -1; the reverse gives 1. Equal flags give 0, and the value
    // decides.
    lastComparison = Boolean.valueOf(isSetTimestamp()).compareTo(typedOther.isSetTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Only this side's flag is tested because the step above has already returned unless both
    // flags match. At this point both are set or both are unset.
    if (isSetTimestamp()) {
      // Values compare as signed longs, so a field holding a negative value sorts before one
      // holding 0 or any positive value.
      lastComparison = TBaseHelper.compareTo(this.timestamp, typedOther.timestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // This block decides the order only when the timestamp flags match and, if set, the timestamp
    // values are equal. Example: timestamps 100 and 200 put the 100 object first, even if its
    // counter_base_timestamp is larger.
    lastComparison = Boolean.valueOf(isSetCounter_base_timestamp()).compareTo(typedOther.isSetCounter_base_timestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCounter_base_timestamp()) {
      lastComparison = TBaseHelper.compareTo(this.counter_base_timestamp, typedOther.counter_base_timestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // With timestamp and counter_base_timestamp tied, write_bytes of 4096 against 8192 returns a
    // negative value, and no later field is examined.
    lastComparison = Boolean.valueOf(isSetWrite_bytes()).compareTo(typedOther.isSetWrite_bytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWrite_bytes()) {
      lastComparison = TBaseHelper.compareTo(this.write_bytes, typedOther.write_bytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRead_bytes()).compareTo(typedOther.isSetRead_bytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRead_bytes()) {
      lastComparison = TBaseHelper.compareTo(this.read_bytes, typedOther.read_bytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCache_read_bytes()).compareTo(typedOther.isSetCache_read_bytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCache_read_bytes()) {
      lastComparison = TBaseHelper.compareTo(this.cache_read_bytes, typedOther.cache_read_bytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // An object with write_operations unset sorts before one with it set, whatever the later
    // fields hold. For example, larger read_operations on the unset side does not change the
    // result.
    lastComparison = Boolean.valueOf(isSetWrite_operations()).compareTo(typedOther.isSetWrite_operations());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWrite_operations()) {
      lastComparison = TBaseHelper.compareTo(this.write_operations, typedOther.write_operations);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRead_operations()).compareTo(typedOther.isSetRead_operations());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRead_operations()) {
      lastComparison = TBaseHelper.compareTo(this.read_operations, typedOther.read_operations);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWrite_latency_us()).compareTo(typedOther.isSetWrite_latency_us());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWrite_latency_us()) {
      lastComparison = TBaseHelper.compareTo(this.write_latency_us, typedOther.write_latency_us);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRead_latency_us()).compareTo(typedOther.isSetRead_latency_us());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRead_latency_us()) {
      lastComparison = TBaseHelper.compareTo(this.read_latency_us, typedOther.read_latency_us);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLiveLogicalSpaceUsed()).compareTo(typedOther.isSetTotalLiveLogicalSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLiveLogicalSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalLiveLogicalSpaceUsed, typedOther.totalLiveLogicalSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalSnapshotLogicalSpaceUsed()).compareTo(typedOther.isSetTotalSnapshotLogicalSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalSnapshotLogicalSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalSnapshotLogicalSpaceUsed, typedOther.totalSnapshotLogicalSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetBytes_in_flash()).compareTo(typedOther.isSetBytes_in_flash());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBytes_in_flash()) {
      lastComparison = TBaseHelper.compareTo(this.bytes_in_flash, typedOther.bytes_in_flash);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWrite_operations_extent()).compareTo(typedOther.isSetWrite_operations_extent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWrite_operations_extent()) {
      lastComparison = TBaseHelper.compareTo(this.write_operations_extent, typedOther.write_operations_extent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRead_operations_extent()).compareTo(typedOther.isSetRead_operations_extent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRead_operations_extent()) {
      lastComparison = TBaseHelper.compareTo(this.read_operations_extent, typedOther.read_operations_extent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpc_read_operations()).compareTo(typedOther.isSetRpc_read_operations());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpc_read_operations()) {
      lastComparison = TBaseHelper.compareTo(this.rpc_read_operations, typedOther.rpc_read_operations);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpc_write_operations()).compareTo(typedOther.isSetRpc_write_operations());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpc_write_operations()) {
      lastComparison = TBaseHelper.compareTo(this.rpc_write_operations, typedOther.rpc_write_operations);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpc_read_latency_us()).compareTo(typedOther.isSetRpc_read_latency_us());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpc_read_latency_us()) {
      lastComparison = TBaseHelper.compareTo(this.rpc_read_latency_us, typedOther.rpc_read_latency_us);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpc_write_latency_us()).compareTo(typedOther.isSetRpc_write_latency_us());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpc_write_latency_us()) {
      lastComparison = TBaseHelper.compareTo(this.rpc_write_latency_us, typedOther.rpc_write_latency_us);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadRecvOps()).compareTo(typedOther.isSetRpcReadRecvOps());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadRecvOps()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadRecvOps, typedOther.rpcReadRecvOps);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadRecvNs()).compareTo(typedOther.isSetRpcReadRecvNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadRecvNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadRecvNs, typedOther.rpcReadRecvNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadWaitNs()).compareTo(typedOther.isSetRpcReadWaitNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadWaitNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadWaitNs, typedOther.rpcReadWaitNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadNfsNs()).compareTo(typedOther.isSetRpcReadNfsNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadNfsNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadNfsNs, typedOther.rpcReadNfsNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadSendNs()).compareTo(typedOther.isSetRpcReadSendNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadSendNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadSendNs, typedOther.rpcReadSendNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadBytes()).compareTo(typedOther.isSetRpcReadBytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadBytes()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadBytes, typedOther.rpcReadBytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadOps()).compareTo(typedOther.isSetRpcReadOps());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadOps()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadOps, typedOther.rpcReadOps);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadNs()).compareTo(typedOther.isSetRpcReadNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadNs, typedOther.rpcReadNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteRecvOps()).compareTo(typedOther.isSetRpcWriteRecvOps());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteRecvOps()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteRecvOps, typedOther.rpcWriteRecvOps);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteRecvNs()).compareTo(typedOther.isSetRpcWriteRecvNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteRecvNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteRecvNs, typedOther.rpcWriteRecvNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteWaitNs()).compareTo(typedOther.isSetRpcWriteWaitNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteWaitNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteWaitNs, typedOther.rpcWriteWaitNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteNfsNs()).compareTo(typedOther.isSetRpcWriteNfsNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteNfsNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteNfsNs, typedOther.rpcWriteNfsNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteSendNs()).compareTo(typedOther.isSetRpcWriteSendNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteSendNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteSendNs, typedOther.rpcWriteSendNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteBytes()).compareTo(typedOther.isSetRpcWriteBytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteBytes()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteBytes, typedOther.rpcWriteBytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteOps()).compareTo(typedOther.isSetRpcWriteOps());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteOps()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteOps, typedOther.rpcWriteOps);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteNs()).compareTo(typedOther.isSetRpcWriteNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteNs, typedOther.rpcWriteNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRealstoreFileReadSsdNs()).compareTo(typedOther.isSetRealstoreFileReadSsdNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRealstoreFileReadSsdNs()) {
      lastComparison = TBaseHelper.compareTo(this.realstoreFileReadSsdNs, typedOther.realstoreFileReadSsdNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRealstoreFileReadHddNs()).compareTo(typedOther.isSetRealstoreFileReadHddNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRealstoreFileReadHddNs()) {
      lastComparison = TBaseHelper.compareTo(this.realstoreFileReadHddNs, typedOther.realstoreFileReadHddNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLogicalBytesRemaining()).compareTo(typedOther.isSetLogicalBytesRemaining());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLogicalBytesRemaining()) {
      lastComparison = TBaseHelper.compareTo(this.logicalBytesRemaining, typedOther.logicalBytesRemaining);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSrcLogicalBytesReplicated()).compareTo(typedOther.isSetSrcLogicalBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrcLogicalBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.srcLogicalBytesReplicated, typedOther.srcLogicalBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDstLogicalBytesReplicated()).compareTo(typedOther.isSetDstLogicalBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDstLogicalBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.dstLogicalBytesReplicated, typedOther.dstLogicalBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSrcPhysicalBytesReplicated()).compareTo(typedOther.isSetSrcPhysicalBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrcPhysicalBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.srcPhysicalBytesReplicated, typedOther.srcPhysicalBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDstPhysicalBytesReplicated()).compareTo(typedOther.isSetDstPhysicalBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDstPhysicalBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.dstPhysicalBytesReplicated, typedOther.dstPhysicalBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLivePhysicalSpaceUsed()).compareTo(typedOther.isSetTotalLivePhysicalSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLivePhysicalSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalLivePhysicalSpaceUsed, typedOther.totalLivePhysicalSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalSnapshotPhysicalSpaceUsed()).compareTo(typedOther.isSetTotalSnapshotPhysicalSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalSnapshotPhysicalSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalSnapshotPhysicalSpaceUsed, typedOther.totalSnapshotPhysicalSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCloneDedupFactor()).compareTo(typedOther.isSetCloneDedupFactor());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCloneDedupFactor()) {
      // This compares doubles rather than longs. Example: 1.5 against 2.0 returns a negative value
      // and stops here, while 1.5 against 1.5 gives 0 and moves on to compressionFactor.
      lastComparison = TBaseHelper.compareTo(this.cloneDedupFactor, typedOther.cloneDedupFactor);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCompressionFactor()).compareTo(typedOther.isSetCompressionFactor());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCompressionFactor()) {
      lastComparison = TBaseHelper.compareTo(this.compressionFactor, typedOther.compressionFactor);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLogicalMappedSpaceUsed()).compareTo(typedOther.isSetTotalLogicalMappedSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLogicalMappedSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalLogicalMappedSpaceUsed, typedOther.totalLogicalMappedSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadAdmitQNs()).compareTo(typedOther.isSetRpcReadAdmitQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadAdmitQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadAdmitQNs, typedOther.rpcReadAdmitQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadSendQNs()).compareTo(typedOther.isSetRpcReadSendQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadSendQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadSendQNs, typedOther.rpcReadSendQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadMaxQNs()).compareTo(typedOther.isSetRpcReadMaxQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadMaxQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadMaxQNs, typedOther.rpcReadMaxQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadQNs()).compareTo(typedOther.isSetRpcReadQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadQNs, typedOther.rpcReadQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteAdmitQNs()).compareTo(typedOther.isSetRpcWriteAdmitQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteAdmitQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteAdmitQNs, typedOther.rpcWriteAdmitQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteSendQNs()).compareTo(typedOther.isSetRpcWriteSendQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteSendQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteSendQNs, typedOther.rpcWriteSendQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteMaxQNs()).compareTo(typedOther.isSetRpcWriteMaxQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteMaxQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteMaxQNs, typedOther.rpcWriteMaxQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteQNs()).compareTo(typedOther.isSetRpcWriteQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteQNs, typedOther.rpcWriteQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadNormalizedOps()).compareTo(typedOther.isSetRpcReadNormalizedOps());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadNormalizedOps()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadNormalizedOps, typedOther.rpcReadNormalizedOps);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteNormalizedOps()).compareTo(typedOther.isSetRpcWriteNormalizedOps());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteNormalizedOps()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteNormalizedOps, typedOther.rpcWriteNormalizedOps);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadNetworkNs()).compareTo(typedOther.isSetRpcReadNetworkNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadNetworkNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadNetworkNs, typedOther.rpcReadNetworkNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteNetworkNs()).compareTo(typedOther.isSetRpcWriteNetworkNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteNetworkNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteNetworkNs, typedOther.rpcWriteNetworkNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLiveThickProvisionedSpaceUsed()).compareTo(typedOther.isSetTotalLiveThickProvisionedSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLiveThickProvisionedSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalLiveThickProvisionedSpaceUsed, typedOther.totalLiveThickProvisionedSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLogicalUniqueSpaceUsed()).compareTo(typedOther.isSetTotalLogicalUniqueSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLogicalUniqueSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalLogicalUniqueSpaceUsed, typedOther.totalLogicalUniqueSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // dedupFactor is compared after the space counters above it, so two objects that differ in
    // both sort by the earlier counter, not by this factor.
    lastComparison = Boolean.valueOf(isSetDedupFactor()).compareTo(typedOther.isSetDedupFactor());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDedupFactor()) {
      lastComparison = TBaseHelper.compareTo(this.dedupFactor, typedOther.dedupFactor);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadMirrorOverheadNs()).compareTo(typedOther.isSetRpcReadMirrorOverheadNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadMirrorOverheadNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadMirrorOverheadNs, typedOther.rpcReadMirrorOverheadNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteMirrorOverheadNs()).compareTo(typedOther.isSetRpcWriteMirrorOverheadNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteMirrorOverheadNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteMirrorOverheadNs, typedOther.rpcWriteMirrorOverheadNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteMirrorRttNs()).compareTo(typedOther.isSetRpcWriteMirrorRttNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteMirrorRttNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteMirrorRttNs, typedOther.rpcWriteMirrorRttNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWriteOpsMirrored()).compareTo(typedOther.isSetWriteOpsMirrored());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWriteOpsMirrored()) {
      lastComparison = TBaseHelper.compareTo(this.writeOpsMirrored, typedOther.writeOpsMirrored);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetReadOpsMirrored()).compareTo(typedOther.isSetReadOpsMirrored());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReadOpsMirrored()) {
      lastComparison = TBaseHelper.compareTo(this.readOpsMirrored, typedOther.readOpsMirrored);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLogicalMappedSpaceUsedWithFullSnapshots()).compareTo(typedOther.isSetTotalLogicalMappedSpaceUsedWithFullSnapshots());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLogicalMappedSpaceUsedWithFullSnapshots()) {
      lastComparison = TBaseHelper.compareTo(this.totalLogicalMappedSpaceUsedWithFullSnapshots, typedOther.totalLogicalMappedSpaceUsedWithFullSnapshots);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // This is the last tie breaker. If it also ties, the two objects compare as equal for
    // ordering, even if their fields reported unset hold different values.
    lastComparison = Boolean.valueOf(isSetSnapshotSavingsFactor()).compareTo(typedOther.isSetSnapshotSavingsFactor());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSnapshotSavingsFactor()) {
      lastComparison = TBaseHelper.compareTo(this.snapshotSavingsFactor, typedOther.snapshotSavingsFactor);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // This is reached only when each field's set flag matches on both sides and every set field
    // holds the same value. Fields unset on both sides never break a tie, so two objects with no
    // field set compare as 0.
    return 0;
  }

}
