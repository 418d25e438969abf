package com.pelvemex.ipc.generated;
import java.io.Serializable;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct holding one sample of system performance counters, space usage and data-reduction
 * factors. Every field is a public primitive, so a field that never arrived reads as 0 or 0.0, the
 * same as a real zero. The IsSet setters called in read record which fields were actually
 * received. read fills an existing instance in place and is not thread-safe against concurrent
 * readers of the same object.
 */
public class SystemPerfStats implements TBase<SystemPerfStats, SystemPerfStats._Fields>, Serializable, Cloneable   {
  /**
   * Each long here is filled from a Thrift i64 exactly as sent. Names ending in us or Ns are
   * stored raw, with no unit conversion anywhere in this class.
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
   * One of only four double fields, with compressionFactor, dedupFactor and snapshotSavingsFactor.
   * Their wire type must be DOUBLE, not I64, or read skips them.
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

  /**
   * The ids resolved here must stay in step with the case labels in read. An id known to one and
   * not the other would be named by this lookup but ignored when decoding.
   */
  @Override
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Decodes fields in whatever order the sender wrote them. Nothing is reset first, so on a reused
   * instance, fields absent from this message keep their earlier values and earlier IsSet flags.
   * Fields are assigned as they are read, so if the protocol throws partway through, the ones
   * already decoded stay changed.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    // The only normal exit is the STOP marker. Input that ends before STOP surfaces as an
    // exception from the protocol, not as a short read.
    while (true)
    {
      field = iprot.readFieldBegin();
      // STOP carries no field body, so the loop leaves here without calling readFieldEnd for it.
      if (field.type == TType.STOP) { 
        break;
      }
      // Dispatch is by numeric id alone, so wire order does not matter. If the same id appears
      // twice, the later value overwrites the earlier one. Ids, once assigned, must not be reused
      // for a different meaning or type, since older senders would still fill them.
      switch (field.id) {
        case 1: // TIMESTAMP
          // The declared wire type is checked before reading. Reading an i64 from a field of
          // another type would consume the wrong number of bytes and misalign every field after
          // it.
          if (field.type == TType.I64) {
            this.timestamp = iprot.readI64();
            // Presence is recorded through the setter. Checking the field against 0 cannot tell a
            // sent zero from a missing field.
            setTimestampIsSet(true);
          } else { 
            // On a type mismatch the value is skipped whole, using its declared type, and decoding
            // carries on. The field keeps its prior value and its IsSet flag is left untouched, so
            // a sender that changed a field's type does not break the rest of the struct.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // COUNTER_BASE_TIMESTAMP
          if (field.type == TType.I64) {
            this.counter_base_timestamp = iprot.readI64();
            setCounter_base_timestampIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // WRITE_BYTES
          if (field.type == TType.I64) {
            this.write_bytes = iprot.readI64();
            setWrite_bytesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // READ_BYTES
          if (field.type == TType.I64) {
            this.read_bytes = iprot.readI64();
            setRead_bytesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // CACHE_READ_BYTES
          if (field.type == TType.I64) {
            this.cache_read_bytes = iprot.readI64();
            setCache_read_bytesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // WRITE_OPERATIONS
          if (field.type == TType.I64) {
            this.write_operations = iprot.readI64();
            setWrite_operationsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Id 7 has no case and falls to default, where it is skipped. The numbering jumps from 6
        // to 8 here.
        case 8: // READ_OPERATIONS
          if (field.type == TType.I64) {
            this.read_operations = iprot.readI64();
            setRead_operationsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // WRITE_LATENCY_US
          if (field.type == TType.I64) {
            this.write_latency_us = iprot.readI64();
            setWrite_latency_usIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // READ_LATENCY_US
          if (field.type == TType.I64) {
            this.read_latency_us = iprot.readI64();
            setRead_latency_usIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // TOTAL_LIVE_LOGICAL_SPACE_USED
          if (field.type == TType.I64) {
            this.totalLiveLogicalSpaceUsed = iprot.readI64();
            setTotalLiveLogicalSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // TOTAL_SNAPSHOT_LOGICAL_SPACE_USED
          if (field.type == TType.I64) {
            this.totalSnapshotLogicalSpaceUsed = iprot.readI64();
            setTotalSnapshotLogicalSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 13: // BYTES_IN_FLASH
          if (field.type == TType.I64) {
            this.bytes_in_flash = iprot.readI64();
            setBytes_in_flashIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Id 14 is likewise absent and skipped. Bytes in flash is 13 and the next case is 15.
        case 15: // WRITE_OPERATIONS_EXTENT
          if (field.type == TType.I64) {
            this.write_operations_extent = iprot.readI64();
            setWrite_operations_extentIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 16: // READ_OPERATIONS_EXTENT
          if (field.type == TType.I64) {
            this.read_operations_extent = iprot.readI64();
            setRead_operations_extentIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 17: // RPC_READ_OPERATIONS
          if (field.type == TType.I64) {
            this.rpc_read_operations = iprot.readI64();
            setRpc_read_operationsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 18: // RPC_WRITE_OPERATIONS
          if (field.type == TType.I64) {
            this.rpc_write_operations = iprot.readI64();
            setRpc_write_operationsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 19: // RPC_READ_LATENCY_US
          if (field.type == TType.I64) {
            this.rpc_read_latency_us = iprot.readI64();
            setRpc_read_latency_usIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 20: // RPC_WRITE_LATENCY_US
          if (field.type == TType.I64) {
            this.rpc_write_latency_us = iprot.readI64();
            setRpc_write_latency_usIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 21: // RPC_READ_RECV_OPS
          if (field.type == TType.I64) {
            this.rpcReadRecvOps = iprot.readI64();
            setRpcReadRecvOpsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 22: // RPC_READ_RECV_NS
          if (field.type == TType.I64) {
            this.rpcReadRecvNs = iprot.readI64();
            setRpcReadRecvNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 23: // RPC_READ_WAIT_NS
          if (field.type == TType.I64) {
            this.rpcReadWaitNs = iprot.readI64();
            setRpcReadWaitNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 24: // RPC_READ_NFS_NS
          if (field.type == TType.I64) {
            this.rpcReadNfsNs = iprot.readI64();
            setRpcReadNfsNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 25: // RPC_READ_SEND_NS
          if (field.type == TType.I64) {
            this.rpcReadSendNs = iprot.readI64();
            setRpcReadSendNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 26: // RPC_READ_BYTES
          if (field.type == TType.I64) {
            this.rpcReadBytes = iprot.readI64();
            setRpcReadBytesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 27: // RPC_READ_OPS
          if (field.type == TType.I64) {
            this.rpcReadOps = iprot.readI64();
            setRpcReadOpsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 28: // RPC_READ_NS
          if (field.type == TType.I64) {
            this.rpcReadNs = iprot.readI64();
            setRpcReadNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 29: // RPC_WRITE_RECV_OPS
          if (field.type == TType.I64) {
            this.rpcWriteRecvOps = iprot.readI64();
            setRpcWriteRecvOpsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 30: // RPC_WRITE_RECV_NS
          if (field.type == TType.I64) {
            this.rpcWriteRecvNs = iprot.readI64();
            setRpcWriteRecvNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 31: // RPC_WRITE_WAIT_NS
          if (field.type == TType.I64) {
            this.rpcWriteWaitNs = iprot.readI64();
            setRpcWriteWaitNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 32: // RPC_WRITE_NFS_NS
          if (field.type == TType.I64) {
            this.rpcWriteNfsNs = iprot.readI64();
            setRpcWriteNfsNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 33: // RPC_WRITE_SEND_NS
          if (field.type == TType.I64) {
            this.rpcWriteSendNs = iprot.readI64();
            setRpcWriteSendNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 34: // RPC_WRITE_BYTES
          if (field.type == TType.I64) {
            this.rpcWriteBytes = iprot.readI64();
            setRpcWriteBytesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 35: // RPC_WRITE_OPS
          if (field.type == TType.I64) {
            this.rpcWriteOps = iprot.readI64();
            setRpcWriteOpsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 36: // RPC_WRITE_NS
          if (field.type == TType.I64) {
            this.rpcWriteNs = iprot.readI64();
            setRpcWriteNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 37: // REALSTORE_FILE_READ_SSD_NS
          if (field.type == TType.I64) {
            this.realstoreFileReadSsdNs = iprot.readI64();
            setRealstoreFileReadSsdNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 38: // REALSTORE_FILE_READ_HDD_NS
          if (field.type == TType.I64) {
            this.realstoreFileReadHddNs = iprot.readI64();
            setRealstoreFileReadHddNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 39: // LOGICAL_BYTES_REMAINING
          if (field.type == TType.I64) {
            this.logicalBytesRemaining = iprot.readI64();
            setLogicalBytesRemainingIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 40: // SRC_LOGICAL_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.srcLogicalBytesReplicated = iprot.readI64();
            setSrcLogicalBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 41: // DST_LOGICAL_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.dstLogicalBytesReplicated = iprot.readI64();
            setDstLogicalBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 42: // SRC_PHYSICAL_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.srcPhysicalBytesReplicated = iprot.readI64();
            setSrcPhysicalBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 43: // DST_PHYSICAL_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.dstPhysicalBytesReplicated = iprot.readI64();
            setDstPhysicalBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 44: // TOTAL_LIVE_PHYSICAL_SPACE_USED
          if (field.type == TType.I64) {
            this.totalLivePhysicalSpaceUsed = iprot.readI64();
            setTotalLivePhysicalSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 45: // TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED
          if (field.type == TType.I64) {
            this.totalSnapshotPhysicalSpaceUsed = iprot.readI64();
            setTotalSnapshotPhysicalSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 46: // CLONE_DEDUP_FACTOR
          // Doubles are checked against TType.DOUBLE. An I64 sent under this id is skipped rather
          // than converted, which leaves the factor at its prior value.
          if (field.type == TType.DOUBLE) {
            this.cloneDedupFactor = iprot.readDouble();
            setCloneDedupFactorIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 47: // COMPRESSION_FACTOR
          if (field.type == TType.DOUBLE) {
            this.compressionFactor = iprot.readDouble();
            setCompressionFactorIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 48: // TOTAL_LOGICAL_MAPPED_SPACE_USED
          if (field.type == TType.I64) {
            this.totalLogicalMappedSpaceUsed = iprot.readI64();
            setTotalLogicalMappedSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 49: // RPC_READ_ADMIT_QNS
          if (field.type == TType.I64) {
            this.rpcReadAdmitQNs = iprot.readI64();
            setRpcReadAdmitQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 50: // RPC_READ_SEND_QNS
          if (field.type == TType.I64) {
            this.rpcReadSendQNs = iprot.readI64();
            setRpcReadSendQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 51: // RPC_READ_MAX_QNS
          if (field.type == TType.I64) {
            this.rpcReadMaxQNs = iprot.readI64();
            setRpcReadMaxQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 52: // RPC_READ_QNS
          if (field.type == TType.I64) {
            this.rpcReadQNs = iprot.readI64();
            setRpcReadQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 53: // RPC_WRITE_ADMIT_QNS
          if (field.type == TType.I64) {
            this.rpcWriteAdmitQNs = iprot.readI64();
            setRpcWriteAdmitQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 54: // RPC_WRITE_SEND_QNS
          if (field.type == TType.I64) {
            this.rpcWriteSendQNs = iprot.readI64();
            setRpcWriteSendQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 55: // RPC_WRITE_MAX_QNS
          if (field.type == TType.I64) {
            this.rpcWriteMaxQNs = iprot.readI64();
            setRpcWriteMaxQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 56: // RPC_WRITE_QNS
          if (field.type == TType.I64) {
            this.rpcWriteQNs = iprot.readI64();
            setRpcWriteQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 57: // RPC_READ_NORMALIZED_OPS
          if (field.type == TType.I64) {
            this.rpcReadNormalizedOps = iprot.readI64();
            setRpcReadNormalizedOpsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 58: // RPC_WRITE_NORMALIZED_OPS
          if (field.type == TType.I64) {
            this.rpcWriteNormalizedOps = iprot.readI64();
            setRpcWriteNormalizedOpsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 59: // RPC_READ_NETWORK_NS
          if (field.type == TType.I64) {
            this.rpcReadNetworkNs = iprot.readI64();
            setRpcReadNetworkNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 60: // RPC_WRITE_NETWORK_NS
          if (field.type == TType.I64) {
            this.rpcWriteNetworkNs = iprot.readI64();
            setRpcWriteNetworkNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 61: // TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED
          if (field.type == TType.I64) {
            this.totalLiveThickProvisionedSpaceUsed = iprot.readI64();
            setTotalLiveThickProvisionedSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 62: // TOTAL_LOGICAL_UNIQUE_SPACE_USED
          if (field.type == TType.I64) {
            this.totalLogicalUniqueSpaceUsed = iprot.readI64();
            setTotalLogicalUniqueSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 63: // DEDUP_FACTOR
          if (field.type == TType.DOUBLE) {
            this.dedupFactor = iprot.readDouble();
            setDedupFactorIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 64: // RPC_READ_MIRROR_OVERHEAD_NS
          if (field.type == TType.I64) {
            this.rpcReadMirrorOverheadNs = iprot.readI64();
            setRpcReadMirrorOverheadNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 65: // RPC_WRITE_MIRROR_OVERHEAD_NS
          if (field.type == TType.I64) {
            this.rpcWriteMirrorOverheadNs = iprot.readI64();
            setRpcWriteMirrorOverheadNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 66: // RPC_WRITE_MIRROR_RTT_NS
          if (field.type == TType.I64) {
            this.rpcWriteMirrorRttNs = iprot.readI64();
            setRpcWriteMirrorRttNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 67: // WRITE_OPS_MIRRORED
          if (field.type == TType.I64) {
            this.writeOpsMirrored = iprot.readI64();
            setWriteOpsMirroredIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 68: // READ_OPS_MIRRORED
          if (field.type == TType.I64) {
            this.readOpsMirrored = iprot.readI64();
            setReadOpsMirroredIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 69: // TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS
          if (field.type == TType.I64) {
            this.totalLogicalMappedSpaceUsedWithFullSnapshots = iprot.readI64();
            setTotalLogicalMappedSpaceUsedWithFullSnapshotsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 70: // SNAPSHOT_SAVINGS_FACTOR
          if (field.type == TType.DOUBLE) {
            this.snapshotSavingsFactor = iprot.readDouble();
            setSnapshotSavingsFactorIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Ids with no case, including ones added by newer senders, are skipped so the message
        // still decodes. Their data is discarded and not kept for re-serialisation.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Called after every field, including skipped and unknown ones, so that protocols which
      // frame each field stay balanced.
      iprot.readFieldEnd();
    }
    // Consumes the end of the struct so the stream is positioned after it, for an enclosing struct
    // or the next message.
    iprot.readStructEnd();

    // Runs only after the whole struct, including its end marker, has been consumed. If it throws,
    // the stream is already past this struct and the instance already holds the decoded values.
    validate();
  }

}
