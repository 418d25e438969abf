package com.pelvemex.ipc.generated;

import java.util.BitSet;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TStruct;

/**
 * Thrift struct for a summary record. It writes itself field by field through a TProtocol, and
 * Java serialization is routed through the same Thrift encoding. The descriptors below fix the
 * wire format, so peers built from the same definition must agree on every field id and type code.
 */
public class RealstoreSummary implements org.apache.thrift.TBase<RealstoreSummary, RealstoreSummary._Fields>, java.io.Serializable, Cloneable{
  private static final TStruct STRUCT_DESC = new TStruct("RealstoreSummary");
  /**
   * The second argument is the Thrift type code and the third is the field id. Here 10 is I64, 8
   * is I32, 11 is STRING and 4 is DOUBLE. Readers match fields by id and type, not by name, so
   * changing either one breaks compatibility with existing peers; renaming the Java field does
   * not.
   */
  private static final TField DATE_FIELD_DESC = new TField("date", (byte) 10, (short) 1);
  private static final TField NUM_UNREAD_ALERTS_FIELD_DESC = new TField("numUnreadAlerts", (byte) 8, (short) 2);
  /**
   * Only the STRING fields (uptime and urgentMessage) can be null. write() leaves them out
   * entirely in that case, so a reader sees them as unset rather than empty.
   */
  private static final TField UPTIME_FIELD_DESC = new TField("uptime", (byte) 11, (short) 3);
  private static final TField REALSTORE_STATUS_FIELD_DESC = new TField("realstoreStatus", (byte) 8, (short) 4);
  private static final TField URGENT_MESSAGE_FIELD_DESC = new TField("urgentMessage", (byte) 11, (short) 5);
  private static final TField MRP_FIELD_DESC = new TField("mrp", (byte) 4, (short) 6);
  private static final TField ARP_FIELD_DESC = new TField("arp", (byte) 4, (short) 7);
  private static final TField ORPHANED_SPACE_FIELD_DESC = new TField("orphanedSpace", (byte) 4, (short) 8);
  private static final TField PELVEMEX_SNAPSHOT_SPACE_FIELD_DESC = new TField("pelvemexSnapshotSpace", (byte) 4, (short) 9);
  private static final TField VMWARE_SNAPSHOT_FIELD_DESC = new TField("vmwareSnapshot", (byte) 4, (short) 10);
  private static final TField LIVE_DATA_SPACE_FIELD_DESC = new TField("liveDataSpace", (byte) 4, (short) 11);
  private static final TField REMAINING_SPACE_FIELD_DESC = new TField("remainingSpace", (byte) 4, (short) 12);
  private static final TField PROVISIONED_PERCENT_FIELD_DESC = new TField("provisionedPercent", (byte) 8, (short) 13);
  private static final TField DAYS_TILL_FULL_FIELD_DESC = new TField("daysTillFull", (byte) 8, (short) 14);
  private static final TField THROUGHPUT_FIELD_DESC = new TField("throughput", (byte) 4, (short) 15);
  private static final TField LOW_THROUGHPUT_FIELD_DESC = new TField("lowThroughput", (byte) 4, (short) 16);
  private static final TField HIGH_THROUGHPUT_FIELD_DESC = new TField("highThroughput", (byte) 4, (short) 17);
  private static final TField IOPS_FIELD_DESC = new TField("iops", (byte) 4, (short) 18);
  private static final TField LOW_IOPS_FIELD_DESC = new TField("lowIops", (byte) 4, (short) 19);
  private static final TField HIGH_IOPS_FIELD_DESC = new TField("highIops", (byte) 4, (short) 20);
  private static final TField LATENCY_FIELD_DESC = new TField("latency", (byte) 4, (short) 21);
  private static final TField LOW_LATENCY_FIELD_DESC = new TField("lowLatency", (byte) 4, (short) 22);
  private static final TField HIGH_LATENCY_FIELD_DESC = new TField("highLatency", (byte) 4, (short) 23);
  private static final TField HOST_LATENCY_FIELD_DESC = new TField("hostLatency", (byte) 4, (short) 24);
  private static final TField NETWORK_LATENCY_FIELD_DESC = new TField("networkLatency", (byte) 4, (short) 25);
  private static final TField FS_LATENCY_FIELD_DESC = new TField("fsLatency", (byte) 4, (short) 26);
  private static final TField DISK_LATENCY_FIELD_DESC = new TField("diskLatency", (byte) 4, (short) 27);
  private static final TField CACHE_HIT_RATIO_FIELD_DESC = new TField("cacheHitRatio", (byte) 4, (short) 28);
  private static final TField LOW_CACHE_HIT_RATIO_FIELD_DESC = new TField("lowCacheHitRatio", (byte) 4, (short) 29);
  private static final TField HIGH_CACHE_HIT_RATIO_FIELD_DESC = new TField("highCacheHitRatio", (byte) 4, (short) 30);
  private static final TField REPL_LINK_COUNT_FIELD_DESC = new TField("replLinkCount", (byte) 8, (short) 31);
  private static final TField REPL_OUTGOING_COUNT_FIELD_DESC = new TField("replOutgoingCount", (byte) 8, (short) 32);
  private static final TField REPL_INCOMING_COUNT_FIELD_DESC = new TField("replIncomingCount", (byte) 8, (short) 33);
  private static final TField REPL_BYTES_REMAINING_FIELD_DESC = new TField("replBytesRemaining", (byte) 4, (short) 34);
  private static final TField REPL_SRC_LOGICAL_THROUGHPUT_FIELD_DESC = new TField("replSrcLogicalThroughput", (byte) 4, (short) 35);
  private static final TField REPL_SRC_PHYSICAL_THROUGHPUT_FIELD_DESC = new TField("replSrcPhysicalThroughput", (byte) 4, (short) 36);
  /**
   * Field ids need not be contiguous, and this one jumps to 43. Keep the number as is, because
   * moving it to close the gap would make readers file the value under a different field.
   */
  private static final TField MIRROR_LATENCY_FIELD_DESC = new TField("mirrorLatency", (byte) 4, (short) 43);

  public long date;

  /**
   * Emits every field in ascending id order, then a stop marker. Primitive fields are always
   * written, even if never assigned, so an untouched summary goes out with zeros rather than as
   * absent fields.
   */
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    // Runs before anything reaches the protocol, so a failing check leaves the output untouched.
    // It currently checks nothing.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    oprot.writeFieldBegin(DATE_FIELD_DESC);
    oprot.writeI64(this.date);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(NUM_UNREAD_ALERTS_FIELD_DESC);
    oprot.writeI32(this.numUnreadAlerts);
    oprot.writeFieldEnd();
    // A null string is skipped rather than written. Writing it would fail inside the protocol,
    // because writeString needs an actual value.
    if (this.uptime != null) {
      oprot.writeFieldBegin(UPTIME_FIELD_DESC);
      oprot.writeString(this.uptime);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(REALSTORE_STATUS_FIELD_DESC);
    oprot.writeI32(this.realstoreStatus);
    oprot.writeFieldEnd();
    if (this.urgentMessage != null) {
      oprot.writeFieldBegin(URGENT_MESSAGE_FIELD_DESC);
      oprot.writeString(this.urgentMessage);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(MRP_FIELD_DESC);
    oprot.writeDouble(this.mrp);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(ARP_FIELD_DESC);
    oprot.writeDouble(this.arp);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(ORPHANED_SPACE_FIELD_DESC);
    oprot.writeDouble(this.orphanedSpace);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(PELVEMEX_SNAPSHOT_SPACE_FIELD_DESC);
    oprot.writeDouble(this.pelvemexSnapshotSpace);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(VMWARE_SNAPSHOT_FIELD_DESC);
    oprot.writeDouble(this.vmwareSnapshot);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LIVE_DATA_SPACE_FIELD_DESC);
    oprot.writeDouble(this.liveDataSpace);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REMAINING_SPACE_FIELD_DESC);
    oprot.writeDouble(this.remainingSpace);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(PROVISIONED_PERCENT_FIELD_DESC);
    oprot.writeI32(this.provisionedPercent);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DAYS_TILL_FULL_FIELD_DESC);
    oprot.writeI32(this.daysTillFull);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.throughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LOW_THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.lowThroughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(HIGH_THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.highThroughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(IOPS_FIELD_DESC);
    oprot.writeDouble(this.iops);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LOW_IOPS_FIELD_DESC);
    oprot.writeDouble(this.lowIops);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(HIGH_IOPS_FIELD_DESC);
    oprot.writeDouble(this.highIops);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LATENCY_FIELD_DESC);
    oprot.writeDouble(this.latency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LOW_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.lowLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(HIGH_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.highLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(HOST_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.hostLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(NETWORK_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.networkLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(FS_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.fsLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DISK_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.diskLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CACHE_HIT_RATIO_FIELD_DESC);
    oprot.writeDouble(this.cacheHitRatio);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LOW_CACHE_HIT_RATIO_FIELD_DESC);
    oprot.writeDouble(this.lowCacheHitRatio);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(HIGH_CACHE_HIT_RATIO_FIELD_DESC);
    oprot.writeDouble(this.highCacheHitRatio);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_LINK_COUNT_FIELD_DESC);
    oprot.writeI32(this.replLinkCount);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_OUTGOING_COUNT_FIELD_DESC);
    oprot.writeI32(this.replOutgoingCount);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_INCOMING_COUNT_FIELD_DESC);
    oprot.writeI32(this.replIncomingCount);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_BYTES_REMAINING_FIELD_DESC);
    oprot.writeDouble(this.replBytesRemaining);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_SRC_LOGICAL_THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.replSrcLogicalThroughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_SRC_PHYSICAL_THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.replSrcPhysicalThroughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_DST_LOGICAL_THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.replDstLogicalThroughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_DST_PHYSICAL_THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.replDstPhysicalThroughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_SRC_LOGICAL_REPLICATED_PER_DAY_FIELD_DESC);
    oprot.writeDouble(this.replSrcLogicalReplicatedPerDay);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_DST_LOGICAL_REPLICATED_PER_DAY_FIELD_DESC);
    oprot.writeDouble(this.replDstLogicalReplicatedPerDay);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_SRC_PHYSICAL_REPLICATED_PER_DAY_FIELD_DESC);
    oprot.writeDouble(this.replSrcPhysicalReplicatedPerDay);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_DST_PHYSICAL_REPLICATED_PER_DAY_FIELD_DESC);
    oprot.writeDouble(this.replDstPhysicalReplicatedPerDay);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(MIRROR_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.mirrorLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(MIRROR_READ_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.mirrorReadLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(MIRROR_WRITE_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.mirrorWriteLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(MIRROR_WRITE_NETWORK_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.mirrorWriteNetworkLatency);
    oprot.writeFieldEnd();
    // The stop marker is what tells a reader the struct has ended. Without it the reader would go
    // on consuming the bytes that follow as further fields.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  /**
   * Produces "RealstoreSummary(name:value, name:value, ...)" listing every field in wire order.
   * Null strings print as the literal null, and doubles use Java's default formatting. For
   * example, a date of 5 and 3 unread alerts start the text as "RealstoreSummary(date:5,
   * numUnreadAlerts:3, ...".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("RealstoreSummary(");
    boolean first = true;

    sb.append("date:");
    sb.append(this.date);
    // From this point first is always false, so each following field is preceded by ", ".
    first = false;
    if (!first) sb.append(", ");
    sb.append("numUnreadAlerts:");
    sb.append(this.numUnreadAlerts);
    first = false;
    if (!first) sb.append(", ");
    sb.append("uptime:");
    // A null uptime prints as the text null. The reader cannot tell this apart from a string that
    // actually contains those four letters.
    if (this.uptime == null) {
      sb.append("null");
    } else {
      sb.append(this.uptime);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("realstoreStatus:");
    sb.append(this.realstoreStatus);
    first = false;
    if (!first) sb.append(", ");
    sb.append("urgentMessage:");
    if (this.urgentMessage == null) {
      sb.append("null");
    } else {
      sb.append(this.urgentMessage);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("mrp:");
    sb.append(this.mrp);
    first = false;
    if (!first) sb.append(", ");
    sb.append("arp:");
    sb.append(this.arp);
    first = false;
    if (!first) sb.append(", ");
    sb.append("orphanedSpace:");
    sb.append(this.orphanedSpace);
    first = false;
    if (!first) sb.append(", ");
    sb.append("pelvemexSnapshotSpace:");
    sb.append(this.pelvemexSnapshotSpace);
    first = false;
    if (!first) sb.append(", ");
    sb.append("vmwareSnapshot:");
    sb.append(this.vmwareSnapshot);
    first = false;
    if (!first) sb.append(", ");
    sb.append("liveDataSpace:");
    sb.append(this.liveDataSpace);
    first = false;
    if (!first) sb.append(", ");
    sb.append("remainingSpace:");
    sb.append(this.remainingSpace);
    first = false;
    if (!first) sb.append(", ");
    sb.append("provisionedPercent:");
    sb.append(this.provisionedPercent);
    first = false;
    if (!first) sb.append(", ");
    sb.append("daysTillFull:");
    sb.append(this.daysTillFull);
    first = false;
    if (!first) sb.append(", ");
    sb.append("throughput:");
    sb.append(this.throughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lowThroughput:");
    sb.append(this.lowThroughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("highThroughput:");
    sb.append(this.highThroughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("iops:");
    sb.append(this.iops);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lowIops:");
    sb.append(this.lowIops);
    first = false;
    if (!first) sb.append(", ");
    sb.append("highIops:");
    sb.append(this.highIops);
    first = false;
    if (!first) sb.append(", ");
    sb.append("latency:");
    sb.append(this.latency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lowLatency:");
    sb.append(this.lowLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("highLatency:");
    sb.append(this.highLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("hostLatency:");
    sb.append(this.hostLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("networkLatency:");
    sb.append(this.networkLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("fsLatency:");
    sb.append(this.fsLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("diskLatency:");
    sb.append(this.diskLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("cacheHitRatio:");
    sb.append(this.cacheHitRatio);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lowCacheHitRatio:");
    sb.append(this.lowCacheHitRatio);
    first = false;
    if (!first) sb.append(", ");
    sb.append("highCacheHitRatio:");
    sb.append(this.highCacheHitRatio);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replLinkCount:");
    sb.append(this.replLinkCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replOutgoingCount:");
    sb.append(this.replOutgoingCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replIncomingCount:");
    sb.append(this.replIncomingCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replBytesRemaining:");
    sb.append(this.replBytesRemaining);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replSrcLogicalThroughput:");
    sb.append(this.replSrcLogicalThroughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replSrcPhysicalThroughput:");
    sb.append(this.replSrcPhysicalThroughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replDstLogicalThroughput:");
    sb.append(this.replDstLogicalThroughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replDstPhysicalThroughput:");
    sb.append(this.replDstPhysicalThroughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replSrcLogicalReplicatedPerDay:");
    sb.append(this.replSrcLogicalReplicatedPerDay);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replDstLogicalReplicatedPerDay:");
    sb.append(this.replDstLogicalReplicatedPerDay);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replSrcPhysicalReplicatedPerDay:");
    sb.append(this.replSrcPhysicalReplicatedPerDay);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replDstPhysicalReplicatedPerDay:");
    sb.append(this.replDstPhysicalReplicatedPerDay);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mirrorLatency:");
    sb.append(this.mirrorLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mirrorReadLatency:");
    sb.append(this.mirrorReadLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mirrorWriteLatency:");
    sb.append(this.mirrorWriteLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mirrorWriteNetworkLatency:");
    sb.append(this.mirrorWriteNetworkLatency);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * No field is checked, so write() accepts any combination of values, including both strings
   * being null.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  /**
   * Java serialization hook. Instead of default field-by-field serialization, the object is
   * written in Thrift compact encoding directly onto the object stream. readObject must use the
   * same protocol, or the bytes will not parse.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // The transport wraps the caller's stream rather than owning it, so closing the stream stays
      // the job of the serialization machinery.
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      // writeObject may only throw IOException. Wrapping the TException keeps the original failure
      // reachable as the cause.
      throw new java.io.IOException(te);
    }
  }

  /**
   * Mirror of writeObject. It rebuilds the object by reading the compact-encoded fields from the
   * object stream. Fields missing from that stream keep their Java defaults: zero for numbers,
   * null for strings.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Java deserialization skips field initializers, so the isset bits are set up here.
      __isset_bit_vector = new BitSet(1);
      // Must come after the bit set is created, because read() records which fields arrived in
      // that set.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      // Same wrapping as in writeObject, so corrupt or truncated input surfaces as an IOException
      // with the Thrift error as its cause.
      throw new java.io.IOException(te);
    }
  }

}
