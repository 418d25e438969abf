package com.pelvemex.ipc.generated;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct for one summary record. Fields are public, so code that writes a primitive
 * directly must also set its isset bit, or the value is treated as absent.
 */
public class RealstoreSummary implements TBase<RealstoreSummary, RealstoreSummary._Fields>, Serializable, Cloneable   {


  /**
   * Held as a long and declared I64 in the metadata, unlike the int counters, which are I32.
   */
  public long date;
  public int numUnreadAlerts;
  public String uptime;
  public int realstoreStatus;
  public String urgentMessage;
  public double mrp;
  public double arp;
  public double orphanedSpace;
  public double pelvemexSnapshotSpace;
  public double vmwareSnapshot;
  public double liveDataSpace;
  public double remainingSpace;
  /**
   * provisionedPercent and daysTillFull are ints, so they hold only whole numbers. The space and
   * performance values beside them are doubles.
   */
  public int provisionedPercent;
  public int daysTillFull;
  public double throughput;
  public double lowThroughput;
  public double highThroughput;
  public double iops;
  public double lowIops;
  public double highIops;
  public double latency;
  public double lowLatency;
  public double highLatency;
  public double hostLatency;
  public double networkLatency;
  public double fsLatency;
  public double diskLatency;
  public double cacheHitRatio;
  public double lowCacheHitRatio;
  public double highCacheHitRatio;
  public int replLinkCount;
  public int replOutgoingCount;
  public int replIncomingCount;
  /**
   * Declared as a double, like the throughput and per-day values that follow, rather than as an
   * integer count.
   */
  public double replBytesRemaining;
  public double replSrcLogicalThroughput;
  public double replSrcPhysicalThroughput;
  public double replDstLogicalThroughput;
  public double replDstPhysicalThroughput;
  public double replSrcLogicalReplicatedPerDay;
  public double replDstLogicalReplicatedPerDay;
  public double replSrcPhysicalReplicatedPerDay;
  public double replDstPhysicalReplicatedPerDay;
  public double mirrorLatency;
  public double mirrorReadLatency;
  public double mirrorWriteLatency;
  public double mirrorWriteNetworkLatency;

  /**
   * All primitives start at zero with their bits clear, and both strings start null. A fresh
   * instance therefore reports every field as unset.
   */
  public RealstoreSummary() {
  }

  public RealstoreSummary(
    long date,
    int numUnreadAlerts,
    String uptime,
    int realstoreStatus,
    String urgentMessage,
    double mrp,
    double arp,
    double orphanedSpace,
    double pelvemexSnapshotSpace,
    double vmwareSnapshot,
    double liveDataSpace,
    double remainingSpace,
    int provisionedPercent,
    int daysTillFull,
    double throughput,
    double lowThroughput,
    double highThroughput,
    double iops,
    double lowIops,
    double highIops,
    double latency,
    double lowLatency,
    double highLatency,
    double hostLatency,
    double networkLatency,
    double fsLatency,
    double diskLatency,
    double cacheHitRatio,
    double lowCacheHitRatio,
    double highCacheHitRatio,
    int replLinkCount,
    int replOutgoingCount,
    int replIncomingCount,
    double replBytesRemaining,
    double replSrcLogicalThroughput,
    double replSrcPhysicalThroughput,
    double replDstLogicalThroughput,
    double replDstPhysicalThroughput,
    double replSrcLogicalReplicatedPerDay,
    double replDstLogicalReplicatedPerDay,
    double replSrcPhysicalReplicatedPerDay,
    double replDstPhysicalReplicatedPerDay,
    double mirrorLatency,
    double mirrorReadLatency,
    double mirrorWriteLatency,
    double mirrorWriteNetworkLatency)
  {
    // Delegating to the no-arg constructor leaves every field at its Java default before the
    // arguments are applied.
    this();
    this.date = date;
    // Every primitive passed here is marked set, including zeros, so a zero argument is a real
    // value and not an absent one.
    setDateIsSet(true);
    this.numUnreadAlerts = numUnreadAlerts;
    setNumUnreadAlertsIsSet(true);
    // No isset call follows the string assignments. Passing null for uptime or urgentMessage
    // leaves that field unset.
    this.uptime = uptime;
    this.realstoreStatus = realstoreStatus;
    setRealstoreStatusIsSet(true);
    this.urgentMessage = urgentMessage;
    this.mrp = mrp;
    setMrpIsSet(true);
    this.arp = arp;
    setArpIsSet(true);
    this.orphanedSpace = orphanedSpace;
    setOrphanedSpaceIsSet(true);
    this.pelvemexSnapshotSpace = pelvemexSnapshotSpace;
    setPelvemexSnapshotSpaceIsSet(true);
    this.vmwareSnapshot = vmwareSnapshot;
    setVmwareSnapshotIsSet(true);
    this.liveDataSpace = liveDataSpace;
    setLiveDataSpaceIsSet(true);
    this.remainingSpace = remainingSpace;
    setRemainingSpaceIsSet(true);
    this.provisionedPercent = provisionedPercent;
    setProvisionedPercentIsSet(true);
    this.daysTillFull = daysTillFull;
    setDaysTillFullIsSet(true);
    this.throughput = throughput;
    setThroughputIsSet(true);
    this.lowThroughput = lowThroughput;
    setLowThroughputIsSet(true);
    this.highThroughput = highThroughput;
    setHighThroughputIsSet(true);
    this.iops = iops;
    setIopsIsSet(true);
    this.lowIops = lowIops;
    setLowIopsIsSet(true);
    this.highIops = highIops;
    setHighIopsIsSet(true);
    this.latency = latency;
    setLatencyIsSet(true);
    this.lowLatency = lowLatency;
    setLowLatencyIsSet(true);
    this.highLatency = highLatency;
    setHighLatencyIsSet(true);
    this.hostLatency = hostLatency;
    setHostLatencyIsSet(true);
    this.networkLatency = networkLatency;
    setNetworkLatencyIsSet(true);
    this.fsLatency = fsLatency;
    setFsLatencyIsSet(true);
    this.diskLatency = diskLatency;
    setDiskLatencyIsSet(true);
    this.cacheHitRatio = cacheHitRatio;
    setCacheHitRatioIsSet(true);
    this.lowCacheHitRatio = lowCacheHitRatio;
    setLowCacheHitRatioIsSet(true);
    this.highCacheHitRatio = highCacheHitRatio;
    setHighCacheHitRatioIsSet(true);
    this.replLinkCount = replLinkCount;
    setReplLinkCountIsSet(true);
    this.replOutgoingCount = replOutgoingCount;
    setReplOutgoingCountIsSet(true);
    this.replIncomingCount = replIncomingCount;
    setReplIncomingCountIsSet(true);
    this.replBytesRemaining = replBytesRemaining;
    setReplBytesRemainingIsSet(true);
    this.replSrcLogicalThroughput = replSrcLogicalThroughput;
    setReplSrcLogicalThroughputIsSet(true);
    this.replSrcPhysicalThroughput = replSrcPhysicalThroughput;
    setReplSrcPhysicalThroughputIsSet(true);
    this.replDstLogicalThroughput = replDstLogicalThroughput;
    setReplDstLogicalThroughputIsSet(true);
    this.replDstPhysicalThroughput = replDstPhysicalThroughput;
    setReplDstPhysicalThroughputIsSet(true);
    this.replSrcLogicalReplicatedPerDay = replSrcLogicalReplicatedPerDay;
    setReplSrcLogicalReplicatedPerDayIsSet(true);
    this.replDstLogicalReplicatedPerDay = replDstLogicalReplicatedPerDay;
    setReplDstLogicalReplicatedPerDayIsSet(true);
    this.replSrcPhysicalReplicatedPerDay = replSrcPhysicalReplicatedPerDay;
    setReplSrcPhysicalReplicatedPerDayIsSet(true);
    this.replDstPhysicalReplicatedPerDay = replDstPhysicalReplicatedPerDay;
    setReplDstPhysicalReplicatedPerDayIsSet(true);
    this.mirrorLatency = mirrorLatency;
    setMirrorLatencyIsSet(true);
    this.mirrorReadLatency = mirrorReadLatency;
    setMirrorReadLatencyIsSet(true);
    this.mirrorWriteLatency = mirrorWriteLatency;
    setMirrorWriteLatencyIsSet(true);
    this.mirrorWriteNetworkLatency = mirrorWriteNetworkLatency;
    setMirrorWriteNetworkLatencyIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public RealstoreSummary(RealstoreSummary other) {
    // Clearing and then OR-ing makes this vector equal to the other's while keeping a separate
    // BitSet instance. Later setter calls on either object therefore never change the other's
    // bits. The field initializer has already created this vector before the body runs, even
    // though this constructor does not call this().
    __isset_bit_vector.clear();
    // Bits must be copied before or along with the values. A copied primitive with its bit clear
    // still reads as unset.
    __isset_bit_vector.or(other.__isset_bit_vector);
    // Primitives are copied unconditionally, even when unset. The bits copied above decide whether
    // a value counts, so an unset field keeps whatever value the other object happened to hold.
    this.date = other.date;
    this.numUnreadAlerts = other.numUnreadAlerts;
    // A string is copied only when the other side holds one; otherwise it stays null, which keeps
    // it unset. Sharing the reference is enough for a deep copy because String is immutable.
    if (other.isSetUptime()) {
      this.uptime = other.uptime;
    }
    this.realstoreStatus = other.realstoreStatus;
    if (other.isSetUrgentMessage()) {
      this.urgentMessage = other.urgentMessage;
    }
    this.mrp = other.mrp;
    this.arp = other.arp;
    this.orphanedSpace = other.orphanedSpace;
    this.pelvemexSnapshotSpace = other.pelvemexSnapshotSpace;
    this.vmwareSnapshot = other.vmwareSnapshot;
    this.liveDataSpace = other.liveDataSpace;
    this.remainingSpace = other.remainingSpace;
    this.provisionedPercent = other.provisionedPercent;
    this.daysTillFull = other.daysTillFull;
    this.throughput = other.throughput;
    this.lowThroughput = other.lowThroughput;
    this.highThroughput = other.highThroughput;
    this.iops = other.iops;
    this.lowIops = other.lowIops;
    this.highIops = other.highIops;
    this.latency = other.latency;
    this.lowLatency = other.lowLatency;
    this.highLatency = other.highLatency;
    this.hostLatency = other.hostLatency;
    this.networkLatency = other.networkLatency;
    this.fsLatency = other.fsLatency;
    this.diskLatency = other.diskLatency;
    this.cacheHitRatio = other.cacheHitRatio;
    this.lowCacheHitRatio = other.lowCacheHitRatio;
    this.highCacheHitRatio = other.highCacheHitRatio;
    this.replLinkCount = other.replLinkCount;
    this.replOutgoingCount = other.replOutgoingCount;
    this.replIncomingCount = other.replIncomingCount;
    this.replBytesRemaining = other.replBytesRemaining;
    this.replSrcLogicalThroughput = other.replSrcLogicalThroughput;
    this.replSrcPhysicalThroughput = other.replSrcPhysicalThroughput;
    this.replDstLogicalThroughput = other.replDstLogicalThroughput;
    this.replDstPhysicalThroughput = other.replDstPhysicalThroughput;
    this.replSrcLogicalReplicatedPerDay = other.replSrcLogicalReplicatedPerDay;
    this.replDstLogicalReplicatedPerDay = other.replDstLogicalReplicatedPerDay;
    this.replSrcPhysicalReplicatedPerDay = other.replSrcPhysicalReplicatedPerDay;
    this.replDstPhysicalReplicatedPerDay = other.replDstPhysicalReplicatedPerDay;
    this.mirrorLatency = other.mirrorLatency;
    this.mirrorReadLatency = other.mirrorReadLatency;
    this.mirrorWriteLatency = other.mirrorWriteLatency;
    this.mirrorWriteNetworkLatency = other.mirrorWriteNetworkLatency;
  }

  @Override
  public RealstoreSummary deepCopy() {
    // Returns an independent copy through the copy constructor. Changing the copy's fields or bits
    // does not affect this object.
    return new RealstoreSummary(this);
  }


  /**
   * One bit per primitive field records whether that field holds a real value, because a primitive
   * cannot be null and a zero would otherwise look like an absent field. The size is 44 because 46
   * fields minus the two strings leaves 44 primitives. The strings carry their set state in the
   * reference itself, so they need no bit.
   */
  private BitSet __isset_bit_vector = new BitSet(44);

  /**
   * Maps each field to its name, requirement and wire type. The map is unmodifiable after class
   * initialization, so entries cannot be added or replaced at run time.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keyed by _Fields keeps entries in enum order and permits only _Fields keys.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // DEFAULT marks a field as neither required nor optional. The TType here must match the Java
    // field type: date is a long, so it is I64.
    tmpMap.put(_Fields.DATE, new FieldMetaData("date", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    // Each int field is declared I32 and each double field DOUBLE. Changing a field's Java type
    // without changing its entry here makes the metadata disagree with the value actually held.
    tmpMap.put(_Fields.NUM_UNREAD_ALERTS, new FieldMetaData("numUnreadAlerts", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    // uptime and urgentMessage are the only STRING entries, matching the only two reference fields
    // in the struct.
    tmpMap.put(_Fields.UPTIME, new FieldMetaData("uptime", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.REALSTORE_STATUS, new FieldMetaData("realstoreStatus", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.URGENT_MESSAGE, new FieldMetaData("urgentMessage", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.MRP, new FieldMetaData("mrp", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.ARP, new FieldMetaData("arp", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.ORPHANED_SPACE, new FieldMetaData("orphanedSpace", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.PELVEMEX_SNAPSHOT_SPACE, new FieldMetaData("pelvemexSnapshotSpace", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.VMWARE_SNAPSHOT, new FieldMetaData("vmwareSnapshot", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.LIVE_DATA_SPACE, new FieldMetaData("liveDataSpace", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.REMAINING_SPACE, new FieldMetaData("remainingSpace", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.PROVISIONED_PERCENT, new FieldMetaData("provisionedPercent", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.DAYS_TILL_FULL, new FieldMetaData("daysTillFull", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.THROUGHPUT, new FieldMetaData("throughput", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.LOW_THROUGHPUT, new FieldMetaData("lowThroughput", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.HIGH_THROUGHPUT, new FieldMetaData("highThroughput", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.IOPS, new FieldMetaData("iops", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.LOW_IOPS, new FieldMetaData("lowIops", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.HIGH_IOPS, new FieldMetaData("highIops", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.LATENCY, new FieldMetaData("latency", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.LOW_LATENCY, new FieldMetaData("lowLatency", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.HIGH_LATENCY, new FieldMetaData("highLatency", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.HOST_LATENCY, new FieldMetaData("hostLatency", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.NETWORK_LATENCY, new FieldMetaData("networkLatency", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.FS_LATENCY, new FieldMetaData("fsLatency", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.DISK_LATENCY, new FieldMetaData("diskLatency", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.CACHE_HIT_RATIO, new FieldMetaData("cacheHitRatio", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.LOW_CACHE_HIT_RATIO, new FieldMetaData("lowCacheHitRatio", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.HIGH_CACHE_HIT_RATIO, new FieldMetaData("highCacheHitRatio", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.REPL_LINK_COUNT, new FieldMetaData("replLinkCount", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.REPL_OUTGOING_COUNT, new FieldMetaData("replOutgoingCount", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.REPL_INCOMING_COUNT, new FieldMetaData("replIncomingCount", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.REPL_BYTES_REMAINING, new FieldMetaData("replBytesRemaining", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.REPL_SRC_LOGICAL_THROUGHPUT, new FieldMetaData("replSrcLogicalThroughput", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.REPL_SRC_PHYSICAL_THROUGHPUT, new FieldMetaData("replSrcPhysicalThroughput", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.REPL_DST_LOGICAL_THROUGHPUT, new FieldMetaData("replDstLogicalThroughput", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.REPL_DST_PHYSICAL_THROUGHPUT, new FieldMetaData("replDstPhysicalThroughput", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.REPL_SRC_LOGICAL_REPLICATED_PER_DAY, new FieldMetaData("replSrcLogicalReplicatedPerDay", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.REPL_DST_LOGICAL_REPLICATED_PER_DAY, new FieldMetaData("replDstLogicalReplicatedPerDay", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.REPL_SRC_PHYSICAL_REPLICATED_PER_DAY, new FieldMetaData("replSrcPhysicalReplicatedPerDay", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.REPL_DST_PHYSICAL_REPLICATED_PER_DAY, new FieldMetaData("replDstPhysicalReplicatedPerDay", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.MIRROR_LATENCY, new FieldMetaData("mirrorLatency", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.MIRROR_READ_LATENCY, new FieldMetaData("mirrorReadLatency", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.MIRROR_WRITE_LATENCY, new FieldMetaData("mirrorWriteLatency", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.MIRROR_WRITE_NETWORK_LATENCY, new FieldMetaData("mirrorWriteNetworkLatency", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    // The map is wrapped before it is published, so callers that read metaDataMap cannot alter it.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under this class so the Thrift library can look up field metadata by
    // struct class. This runs once, when the class is first initialized.
    FieldMetaData.addStructMetaDataMap(RealstoreSummary.class, metaDataMap);
  }

}
