package com.pelvemex.ipc.generated;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Thrift struct of system performance counters. Every field is a public primitive, so an unset
 * value cannot be null and reads as 0 or 0.0. Java serialization of this class is routed through
 * Thrift's compact encoding rather than the default field-by-field form.
 */
public class SystemPerfStats implements TBase<SystemPerfStats, SystemPerfStats._Fields>, Serializable, Cloneable {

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
   * Thrift isset flags for the primitive fields, which cannot mark "absent" by themselves. The
   * struct has 68 fields, hence 68 bits, one per field. The size is only an initial capacity hint,
   * because a BitSet grows when a higher bit is set.
   */
  private BitSet __isset_bit_vector = new BitSet(68);


  /**
   * Prints every field, whether or not its isset bit is set, in declaration order. For example, a
   * fresh instance gives "SystemPerfStats(timestamp:0, counter_base_timestamp:0, ...,
   * snapshotSavingsFactor:0.0)".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SystemPerfStats(");
    boolean first = true;

    sb.append("timestamp:");
    sb.append(this.timestamp);
    // After the first field, first is always false, so every later field is preceded by ", " and
    // the output never starts with a separator. Adding a field means copying the
    // separator-plus-append pattern in declaration order.
    first = false;
    if (!first) sb.append(", ");
    sb.append("counter_base_timestamp:");
    sb.append(this.counter_base_timestamp);
    first = false;
    if (!first) sb.append(", ");
    sb.append("write_bytes:");
    sb.append(this.write_bytes);
    first = false;
    if (!first) sb.append(", ");
    sb.append("read_bytes:");
    sb.append(this.read_bytes);
    first = false;
    if (!first) sb.append(", ");
    sb.append("cache_read_bytes:");
    sb.append(this.cache_read_bytes);
    first = false;
    if (!first) sb.append(", ");
    sb.append("write_operations:");
    sb.append(this.write_operations);
    first = false;
    if (!first) sb.append(", ");
    sb.append("read_operations:");
    sb.append(this.read_operations);
    first = false;
    if (!first) sb.append(", ");
    sb.append("write_latency_us:");
    sb.append(this.write_latency_us);
    first = false;
    if (!first) sb.append(", ");
    sb.append("read_latency_us:");
    sb.append(this.read_latency_us);
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalLiveLogicalSpaceUsed:");
    sb.append(this.totalLiveLogicalSpaceUsed);
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalSnapshotLogicalSpaceUsed:");
    sb.append(this.totalSnapshotLogicalSpaceUsed);
    first = false;
    if (!first) sb.append(", ");
    sb.append("bytes_in_flash:");
    sb.append(this.bytes_in_flash);
    first = false;
    if (!first) sb.append(", ");
    sb.append("write_operations_extent:");
    sb.append(this.write_operations_extent);
    first = false;
    if (!first) sb.append(", ");
    sb.append("read_operations_extent:");
    sb.append(this.read_operations_extent);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpc_read_operations:");
    sb.append(this.rpc_read_operations);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpc_write_operations:");
    sb.append(this.rpc_write_operations);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpc_read_latency_us:");
    sb.append(this.rpc_read_latency_us);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpc_write_latency_us:");
    sb.append(this.rpc_write_latency_us);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadRecvOps:");
    sb.append(this.rpcReadRecvOps);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadRecvNs:");
    sb.append(this.rpcReadRecvNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadWaitNs:");
    sb.append(this.rpcReadWaitNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadNfsNs:");
    sb.append(this.rpcReadNfsNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadSendNs:");
    sb.append(this.rpcReadSendNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadBytes:");
    sb.append(this.rpcReadBytes);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadOps:");
    sb.append(this.rpcReadOps);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadNs:");
    sb.append(this.rpcReadNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteRecvOps:");
    sb.append(this.rpcWriteRecvOps);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteRecvNs:");
    sb.append(this.rpcWriteRecvNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteWaitNs:");
    sb.append(this.rpcWriteWaitNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteNfsNs:");
    sb.append(this.rpcWriteNfsNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteSendNs:");
    sb.append(this.rpcWriteSendNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteBytes:");
    sb.append(this.rpcWriteBytes);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteOps:");
    sb.append(this.rpcWriteOps);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteNs:");
    sb.append(this.rpcWriteNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("realstoreFileReadSsdNs:");
    sb.append(this.realstoreFileReadSsdNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("realstoreFileReadHddNs:");
    sb.append(this.realstoreFileReadHddNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("logicalBytesRemaining:");
    sb.append(this.logicalBytesRemaining);
    first = false;
    if (!first) sb.append(", ");
    sb.append("srcLogicalBytesReplicated:");
    sb.append(this.srcLogicalBytesReplicated);
    first = false;
    if (!first) sb.append(", ");
    sb.append("dstLogicalBytesReplicated:");
    sb.append(this.dstLogicalBytesReplicated);
    first = false;
    if (!first) sb.append(", ");
    sb.append("srcPhysicalBytesReplicated:");
    sb.append(this.srcPhysicalBytesReplicated);
    first = false;
    if (!first) sb.append(", ");
    sb.append("dstPhysicalBytesReplicated:");
    sb.append(this.dstPhysicalBytesReplicated);
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalLivePhysicalSpaceUsed:");
    sb.append(this.totalLivePhysicalSpaceUsed);
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalSnapshotPhysicalSpaceUsed:");
    sb.append(this.totalSnapshotPhysicalSpaceUsed);
    first = false;
    if (!first) sb.append(", ");
    sb.append("cloneDedupFactor:");
    // Double fields are printed via Double.toString, so 2.5 appears as "2.5" and an unset factor
    // as "0.0". NaN and infinities print as "NaN" and "Infinity".
    sb.append(this.cloneDedupFactor);
    first = false;
    if (!first) sb.append(", ");
    sb.append("compressionFactor:");
    sb.append(this.compressionFactor);
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalLogicalMappedSpaceUsed:");
    sb.append(this.totalLogicalMappedSpaceUsed);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadAdmitQNs:");
    sb.append(this.rpcReadAdmitQNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadSendQNs:");
    sb.append(this.rpcReadSendQNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadMaxQNs:");
    sb.append(this.rpcReadMaxQNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadQNs:");
    sb.append(this.rpcReadQNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteAdmitQNs:");
    sb.append(this.rpcWriteAdmitQNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteSendQNs:");
    sb.append(this.rpcWriteSendQNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteMaxQNs:");
    sb.append(this.rpcWriteMaxQNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteQNs:");
    sb.append(this.rpcWriteQNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadNormalizedOps:");
    sb.append(this.rpcReadNormalizedOps);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteNormalizedOps:");
    sb.append(this.rpcWriteNormalizedOps);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadNetworkNs:");
    sb.append(this.rpcReadNetworkNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteNetworkNs:");
    sb.append(this.rpcWriteNetworkNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalLiveThickProvisionedSpaceUsed:");
    sb.append(this.totalLiveThickProvisionedSpaceUsed);
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalLogicalUniqueSpaceUsed:");
    sb.append(this.totalLogicalUniqueSpaceUsed);
    first = false;
    if (!first) sb.append(", ");
    sb.append("dedupFactor:");
    sb.append(this.dedupFactor);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcReadMirrorOverheadNs:");
    sb.append(this.rpcReadMirrorOverheadNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteMirrorOverheadNs:");
    sb.append(this.rpcWriteMirrorOverheadNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcWriteMirrorRttNs:");
    sb.append(this.rpcWriteMirrorRttNs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("writeOpsMirrored:");
    sb.append(this.writeOpsMirrored);
    first = false;
    if (!first) sb.append(", ");
    sb.append("readOpsMirrored:");
    sb.append(this.readOpsMirrored);
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalLogicalMappedSpaceUsedWithFullSnapshots:");
    sb.append(this.totalLogicalMappedSpaceUsedWithFullSnapshots);
    first = false;
    if (!first) sb.append(", ");
    sb.append("snapshotSavingsFactor:");
    sb.append(this.snapshotSavingsFactor);
    first = false;
    // The closing parenthesis is appended unconditionally, so the output is well-formed even
    // though the field list is fixed.
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
  }

  /**
   * Custom Java serialization hook. Its stream content is Thrift compact-protocol bytes, not the
   * default serialized form. readObject must decode with the same protocol, or the stream cannot
   * be read back.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // The transport wraps the object stream directly and is not closed here. Closing the
      // underlying stream stays with the caller of ObjectOutputStream.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      // writeObject may only throw IOException, so Thrift failures are wrapped. The original
      // TException stays reachable as the cause.
      throw new IOException(te);
    }
  }

  /**
   * Mirror of writeObject: it expects exactly the compact-protocol bytes that writeObject
   * produced. Any change to the protocol on one side must be made on the other.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Deserialization skips field initializers, so the bit vector is recreated here.
      __isset_bit_vector = new BitSet(1);
      // Starting the BitSet with one bit instead of 68 only affects its first allocation, since
      // higher bits are added as they are set. Any field missing from the stream keeps the Java
      // default of 0 or 0.0.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // Same wrapping as in writeObject. A malformed or truncated Thrift payload surfaces to the
      // Java deserializer as an IOException whose cause is the TException.
      throw new IOException(te);
    }
  }

}
