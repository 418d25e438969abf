package com.pelvemex.ipc.generated;
import java.io.Serializable;

import org.apache.thrift.TBase;

/**
 * A data holder with 46 public mutable fields: one long, seven ints, two Strings and 36 doubles.
 * equals compares all of them, while hashCode depends on none of them.
 */
public class RealstoreSummary implements TBase<RealstoreSummary, RealstoreSummary._Fields>, Serializable, Cloneable {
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
  
  /** Returns true if the given field has been assigned a value, false otherwise. */
  @Override
  public boolean isSet(_Fields field) {
    // Switching on a null enum would throw NullPointerException. This check turns a null field
    // into IllegalArgumentException first.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    // Each case delegates to the matching per-field isSetX method, so this method reports exactly
    // what those methods report.
    switch (field) {
    case DATE:
      return isSetDate();
    case NUM_UNREAD_ALERTS:
      return isSetNumUnreadAlerts();
    case UPTIME:
      return isSetUptime();
    case REALSTORE_STATUS:
      return isSetRealstoreStatus();
    case URGENT_MESSAGE:
      return isSetUrgentMessage();
    case MRP:
      return isSetMrp();
    case ARP:
      return isSetArp();
    case ORPHANED_SPACE:
      return isSetOrphanedSpace();
    case PELVEMEX_SNAPSHOT_SPACE:
      return isSetPelvemexSnapshotSpace();
    case VMWARE_SNAPSHOT:
      return isSetVmwareSnapshot();
    case LIVE_DATA_SPACE:
      return isSetLiveDataSpace();
    case REMAINING_SPACE:
      return isSetRemainingSpace();
    case PROVISIONED_PERCENT:
      return isSetProvisionedPercent();
    case DAYS_TILL_FULL:
      return isSetDaysTillFull();
    case THROUGHPUT:
      return isSetThroughput();
    case LOW_THROUGHPUT:
      return isSetLowThroughput();
    case HIGH_THROUGHPUT:
      return isSetHighThroughput();
    case IOPS:
      return isSetIops();
    case LOW_IOPS:
      return isSetLowIops();
    case HIGH_IOPS:
      return isSetHighIops();
    case LATENCY:
      return isSetLatency();
    case LOW_LATENCY:
      return isSetLowLatency();
    case HIGH_LATENCY:
      return isSetHighLatency();
    case HOST_LATENCY:
      return isSetHostLatency();
    case NETWORK_LATENCY:
      return isSetNetworkLatency();
    case FS_LATENCY:
      return isSetFsLatency();
    case DISK_LATENCY:
      return isSetDiskLatency();
    case CACHE_HIT_RATIO:
      return isSetCacheHitRatio();
    case LOW_CACHE_HIT_RATIO:
      return isSetLowCacheHitRatio();
    case HIGH_CACHE_HIT_RATIO:
      return isSetHighCacheHitRatio();
    case REPL_LINK_COUNT:
      return isSetReplLinkCount();
    case REPL_OUTGOING_COUNT:
      return isSetReplOutgoingCount();
    case REPL_INCOMING_COUNT:
      return isSetReplIncomingCount();
    case REPL_BYTES_REMAINING:
      return isSetReplBytesRemaining();
    case REPL_SRC_LOGICAL_THROUGHPUT:
      return isSetReplSrcLogicalThroughput();
    case REPL_SRC_PHYSICAL_THROUGHPUT:
      return isSetReplSrcPhysicalThroughput();
    case REPL_DST_LOGICAL_THROUGHPUT:
      return isSetReplDstLogicalThroughput();
    case REPL_DST_PHYSICAL_THROUGHPUT:
      return isSetReplDstPhysicalThroughput();
    case REPL_SRC_LOGICAL_REPLICATED_PER_DAY:
      return isSetReplSrcLogicalReplicatedPerDay();
    case REPL_DST_LOGICAL_REPLICATED_PER_DAY:
      return isSetReplDstLogicalReplicatedPerDay();
    case REPL_SRC_PHYSICAL_REPLICATED_PER_DAY:
      return isSetReplSrcPhysicalReplicatedPerDay();
    case REPL_DST_PHYSICAL_REPLICATED_PER_DAY:
      return isSetReplDstPhysicalReplicatedPerDay();
    case MIRROR_LATENCY:
      return isSetMirrorLatency();
    case MIRROR_READ_LATENCY:
      return isSetMirrorReadLatency();
    case MIRROR_WRITE_LATENCY:
      return isSetMirrorWriteLatency();
    case MIRROR_WRITE_NETWORK_LATENCY:
      return isSetMirrorWriteNetworkLatency();
    }
    // This is reached only for a _Fields constant that has no case in the switch. A constant added
    // to _Fields needs its own case here, or isSet throws IllegalStateException for it.
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // A null argument returns false, as the equals contract requires.
    if (that == null)
      return false;
    // The instanceof test also accepts subclasses, which are then compared on these fields alone.
    // A non-RealstoreSummary argument is never equal.
    if (that instanceof RealstoreSummary)
      return this.equals((RealstoreSummary)that);
    return false;
  }

  /**
   * This overload is chosen at compile time whenever the argument's static type is
   * RealstoreSummary, bypassing equals(Object). A null argument returns false. The checks return
   * at the first differing field, so their order affects only speed, never the result.
   */
  public boolean equals(RealstoreSummary that) {
    if (that == null)
      return false;

    // For primitive fields the presence flags are the constant true. The outer if always runs and
    // the inner mismatch return never fires, so only the value comparison decides. equals never
    // consults isSetDate, so two instances that differ only in whether date was marked set compare
    // equal.
    boolean this_present_date = true;
    boolean that_present_date = true;
    if (this_present_date || that_present_date) {
      if (!(this_present_date && that_present_date))
        return false;
      // date is a long and is compared exactly, with no tolerance.
      if (this.date != that.date)
        return false;
    }

    boolean this_present_numUnreadAlerts = true;
    boolean that_present_numUnreadAlerts = true;
    if (this_present_numUnreadAlerts || that_present_numUnreadAlerts) {
      if (!(this_present_numUnreadAlerts && that_present_numUnreadAlerts))
        return false;
      if (this.numUnreadAlerts != that.numUnreadAlerts)
        return false;
    }

    // Presence of the String fields comes from isSetUptime. If exactly one side is set the objects
    // are unequal. If neither is set the field is skipped and counts as equal.
    boolean this_present_uptime = true && this.isSetUptime();
    boolean that_present_uptime = true && that.isSetUptime();
    if (this_present_uptime || that_present_uptime) {
      if (!(this_present_uptime && that_present_uptime))
        return false;
      // This dereferences this.uptime once both sides report it set. isSetUptime must therefore
      // only return true when uptime is non-null, or this line throws NullPointerException.
      if (!this.uptime.equals(that.uptime))
        return false;
    }

    boolean this_present_realstoreStatus = true;
    boolean that_present_realstoreStatus = true;
    if (this_present_realstoreStatus || that_present_realstoreStatus) {
      if (!(this_present_realstoreStatus && that_present_realstoreStatus))
        return false;
      if (this.realstoreStatus != that.realstoreStatus)
        return false;
    }

    // Same presence rule as uptime: set on one side only is unequal, unset on both sides counts as
    // equal.
    boolean this_present_urgentMessage = true && this.isSetUrgentMessage();
    boolean that_present_urgentMessage = true && that.isSetUrgentMessage();
    if (this_present_urgentMessage || that_present_urgentMessage) {
      if (!(this_present_urgentMessage && that_present_urgentMessage))
        return false;
      // Same precondition as for uptime: isSetUptime must only return true when urgentMessage is
      // non-null, or this line throws NullPointerException. The comparison is case-sensitive,
      // exact String equality.
      if (!this.urgentMessage.equals(that.urgentMessage))
        return false;
    }

    // Every double field (36 of the 46) is compared with !=, so a NaN is never equal to anything,
    // including itself. A summary whose mrp is NaN is unequal to its own clone and to itself. A
    // -0.0 and a 0.0 compare equal. The same rule holds for every double block that follows.
    boolean this_present_mrp = true;
    boolean that_present_mrp = true;
    if (this_present_mrp || that_present_mrp) {
      if (!(this_present_mrp && that_present_mrp))
        return false;
      if (this.mrp != that.mrp)
        return false;
    }

    boolean this_present_arp = true;
    boolean that_present_arp = true;
    if (this_present_arp || that_present_arp) {
      if (!(this_present_arp && that_present_arp))
        return false;
      if (this.arp != that.arp)
        return false;
    }

    boolean this_present_orphanedSpace = true;
    boolean that_present_orphanedSpace = true;
    if (this_present_orphanedSpace || that_present_orphanedSpace) {
      if (!(this_present_orphanedSpace && that_present_orphanedSpace))
        return false;
      if (this.orphanedSpace != that.orphanedSpace)
        return false;
    }

    boolean this_present_pelvemexSnapshotSpace = true;
    boolean that_present_pelvemexSnapshotSpace = true;
    if (this_present_pelvemexSnapshotSpace || that_present_pelvemexSnapshotSpace) {
      if (!(this_present_pelvemexSnapshotSpace && that_present_pelvemexSnapshotSpace))
        return false;
      if (this.pelvemexSnapshotSpace != that.pelvemexSnapshotSpace)
        return false;
    }

    boolean this_present_vmwareSnapshot = true;
    boolean that_present_vmwareSnapshot = true;
    if (this_present_vmwareSnapshot || that_present_vmwareSnapshot) {
      if (!(this_present_vmwareSnapshot && that_present_vmwareSnapshot))
        return false;
      if (this.vmwareSnapshot != that.vmwareSnapshot)
        return false;
    }

    boolean this_present_liveDataSpace = true;
    boolean that_present_liveDataSpace = true;
    if (this_present_liveDataSpace || that_present_liveDataSpace) {
      if (!(this_present_liveDataSpace && that_present_liveDataSpace))
        return false;
      if (this.liveDataSpace != that.liveDataSpace)
        return false;
    }

    boolean this_present_remainingSpace = true;
    boolean that_present_remainingSpace = true;
    if (this_present_remainingSpace || that_present_remainingSpace) {
      if (!(this_present_remainingSpace && that_present_remainingSpace))
        return false;
      if (this.remainingSpace != that.remainingSpace)
        return false;
    }

    // No range is checked here. A negative provisionedPercent, or one above 100, compares like any
    // other int.
    boolean this_present_provisionedPercent = true;
    boolean that_present_provisionedPercent = true;
    if (this_present_provisionedPercent || that_present_provisionedPercent) {
      if (!(this_present_provisionedPercent && that_present_provisionedPercent))
        return false;
      if (this.provisionedPercent != that.provisionedPercent)
        return false;
    }

    boolean this_present_daysTillFull = true;
    boolean that_present_daysTillFull = true;
    if (this_present_daysTillFull || that_present_daysTillFull) {
      if (!(this_present_daysTillFull && that_present_daysTillFull))
        return false;
      if (this.daysTillFull != that.daysTillFull)
        return false;
    }

    boolean this_present_throughput = true;
    boolean that_present_throughput = true;
    if (this_present_throughput || that_present_throughput) {
      if (!(this_present_throughput && that_present_throughput))
        return false;
      if (this.throughput != that.throughput)
        return false;
    }

    boolean this_present_lowThroughput = true;
    boolean that_present_lowThroughput = true;
    if (this_present_lowThroughput || that_present_lowThroughput) {
      if (!(this_present_lowThroughput && that_present_lowThroughput))
        return false;
      if (this.lowThroughput != that.lowThroughput)
        return false;
    }

    boolean this_present_highThroughput = true;
    boolean that_present_highThroughput = true;
    if (this_present_highThroughput || that_present_highThroughput) {
      if (!(this_present_highThroughput && that_present_highThroughput))
        return false;
      if (this.highThroughput != that.highThroughput)
        return false;
    }

    boolean this_present_iops = true;
    boolean that_present_iops = true;
    if (this_present_iops || that_present_iops) {
      if (!(this_present_iops && that_present_iops))
        return false;
      if (this.iops != that.iops)
        return false;
    }

    boolean this_present_lowIops = true;
    boolean that_present_lowIops = true;
    if (this_present_lowIops || that_present_lowIops) {
      if (!(this_present_lowIops && that_present_lowIops))
        return false;
      if (this.lowIops != that.lowIops)
        return false;
    }

    boolean this_present_highIops = true;
    boolean that_present_highIops = true;
    if (this_present_highIops || that_present_highIops) {
      if (!(this_present_highIops && that_present_highIops))
        return false;
      if (this.highIops != that.highIops)
        return false;
    }

    boolean this_present_latency = true;
    boolean that_present_latency = true;
    if (this_present_latency || that_present_latency) {
      if (!(this_present_latency && that_present_latency))
        return false;
      if (this.latency != that.latency)
        return false;
    }

    boolean this_present_lowLatency = true;
    boolean that_present_lowLatency = true;
    if (this_present_lowLatency || that_present_lowLatency) {
      if (!(this_present_lowLatency && that_present_lowLatency))
        return false;
      if (this.lowLatency != that.lowLatency)
        return false;
    }

    boolean this_present_highLatency = true;
    boolean that_present_highLatency = true;
    if (this_present_highLatency || that_present_highLatency) {
      if (!(this_present_highLatency && that_present_highLatency))
        return false;
      if (this.highLatency != that.highLatency)
        return false;
    }

    boolean this_present_hostLatency = true;
    boolean that_present_hostLatency = true;
    if (this_present_hostLatency || that_present_hostLatency) {
      if (!(this_present_hostLatency && that_present_hostLatency))
        return false;
      if (this.hostLatency != that.hostLatency)
        return false;
    }

    boolean this_present_networkLatency = true;
    boolean that_present_networkLatency = true;
    if (this_present_networkLatency || that_present_networkLatency) {
      if (!(this_present_networkLatency && that_present_networkLatency))
        return false;
      if (this.networkLatency != that.networkLatency)
        return false;
    }

    boolean this_present_fsLatency = true;
    boolean that_present_fsLatency = true;
    if (this_present_fsLatency || that_present_fsLatency) {
      if (!(this_present_fsLatency && that_present_fsLatency))
        return false;
      if (this.fsLatency != that.fsLatency)
        return false;
    }

    boolean this_present_diskLatency = true;
    boolean that_present_diskLatency = true;
    if (this_present_diskLatency || that_present_diskLatency) {
      if (!(this_present_diskLatency && that_present_diskLatency))
        return false;
      if (this.diskLatency != that.diskLatency)
        return false;
    }

    boolean this_present_cacheHitRatio = true;
    boolean that_present_cacheHitRatio = true;
    if (this_present_cacheHitRatio || that_present_cacheHitRatio) {
      if (!(this_present_cacheHitRatio && that_present_cacheHitRatio))
        return false;
      if (this.cacheHitRatio != that.cacheHitRatio)
        return false;
    }

    boolean this_present_lowCacheHitRatio = true;
    boolean that_present_lowCacheHitRatio = true;
    if (this_present_lowCacheHitRatio || that_present_lowCacheHitRatio) {
      if (!(this_present_lowCacheHitRatio && that_present_lowCacheHitRatio))
        return false;
      if (this.lowCacheHitRatio != that.lowCacheHitRatio)
        return false;
    }

    boolean this_present_highCacheHitRatio = true;
    boolean that_present_highCacheHitRatio = true;
    if (this_present_highCacheHitRatio || that_present_highCacheHitRatio) {
      if (!(this_present_highCacheHitRatio && that_present_highCacheHitRatio))
        return false;
      if (this.highCacheHitRatio != that.highCacheHitRatio)
        return false;
    }

    boolean this_present_replLinkCount = true;
    boolean that_present_replLinkCount = true;
    if (this_present_replLinkCount || that_present_replLinkCount) {
      if (!(this_present_replLinkCount && that_present_replLinkCount))
        return false;
      if (this.replLinkCount != that.replLinkCount)
        return false;
    }

    boolean this_present_replOutgoingCount = true;
    boolean that_present_replOutgoingCount = true;
    if (this_present_replOutgoingCount || that_present_replOutgoingCount) {
      if (!(this_present_replOutgoingCount && that_present_replOutgoingCount))
        return false;
      if (this.replOutgoingCount != that.replOutgoingCount)
        return false;
    }

    boolean this_present_replIncomingCount = true;
    boolean that_present_replIncomingCount = true;
    if (this_present_replIncomingCount || that_present_replIncomingCount) {
      if (!(this_present_replIncomingCount && that_present_replIncomingCount))
        return false;
      if (this.replIncomingCount != that.replIncomingCount)
        return false;
    }

    boolean this_present_replBytesRemaining = true;
    boolean that_present_replBytesRemaining = true;
    if (this_present_replBytesRemaining || that_present_replBytesRemaining) {
      if (!(this_present_replBytesRemaining && that_present_replBytesRemaining))
        return false;
      if (this.replBytesRemaining != that.replBytesRemaining)
        return false;
    }

    boolean this_present_replSrcLogicalThroughput = true;
    boolean that_present_replSrcLogicalThroughput = true;
    if (this_present_replSrcLogicalThroughput || that_present_replSrcLogicalThroughput) {
      if (!(this_present_replSrcLogicalThroughput && that_present_replSrcLogicalThroughput))
        return false;
      if (this.replSrcLogicalThroughput != that.replSrcLogicalThroughput)
        return false;
    }

    boolean this_present_replSrcPhysicalThroughput = true;
    boolean that_present_replSrcPhysicalThroughput = true;
    if (this_present_replSrcPhysicalThroughput || that_present_replSrcPhysicalThroughput) {
      if (!(this_present_replSrcPhysicalThroughput && that_present_replSrcPhysicalThroughput))
        return false;
      if (this.replSrcPhysicalThroughput != that.replSrcPhysicalThroughput)
        return false;
    }

    boolean this_present_replDstLogicalThroughput = true;
    boolean that_present_replDstLogicalThroughput = true;
    if (this_present_replDstLogicalThroughput || that_present_replDstLogicalThroughput) {
      if (!(this_present_replDstLogicalThroughput && that_present_replDstLogicalThroughput))
        return false;
      if (this.replDstLogicalThroughput != that.replDstLogicalThroughput)
        return false;
    }

    boolean this_present_replDstPhysicalThroughput = true;
    boolean that_present_replDstPhysicalThroughput = true;
    if (this_present_replDstPhysicalThroughput || that_present_replDstPhysicalThroughput) {
      if (!(this_present_replDstPhysicalThroughput && that_present_replDstPhysicalThroughput))
        return false;
      if (this.replDstPhysicalThroughput != that.replDstPhysicalThroughput)
        return false;
    }

    boolean this_present_replSrcLogicalReplicatedPerDay = true;
    boolean that_present_replSrcLogicalReplicatedPerDay = true;
    if (this_present_replSrcLogicalReplicatedPerDay || that_present_replSrcLogicalReplicatedPerDay) {
      if (!(this_present_replSrcLogicalReplicatedPerDay && that_present_replSrcLogicalReplicatedPerDay))
        return false;
      if (this.replSrcLogicalReplicatedPerDay != that.replSrcLogicalReplicatedPerDay)
        return false;
    }

    boolean this_present_replDstLogicalReplicatedPerDay = true;
    boolean that_present_replDstLogicalReplicatedPerDay = true;
    if (this_present_replDstLogicalReplicatedPerDay || that_present_replDstLogicalReplicatedPerDay) {
      if (!(this_present_replDstLogicalReplicatedPerDay && that_present_replDstLogicalReplicatedPerDay))
        return false;
      if (this.replDstLogicalReplicatedPerDay != that.replDstLogicalReplicatedPerDay)
        return false;
    }

    boolean this_present_replSrcPhysicalReplicatedPerDay = true;
    boolean that_present_replSrcPhysicalReplicatedPerDay = true;
    if (this_present_replSrcPhysicalReplicatedPerDay || that_present_replSrcPhysicalReplicatedPerDay) {
      if (!(this_present_replSrcPhysicalReplicatedPerDay && that_present_replSrcPhysicalReplicatedPerDay))
        return false;
      if (this.replSrcPhysicalReplicatedPerDay != that.replSrcPhysicalReplicatedPerDay)
        return false;
    }

    boolean this_present_replDstPhysicalReplicatedPerDay = true;
    boolean that_present_replDstPhysicalReplicatedPerDay = true;
    if (this_present_replDstPhysicalReplicatedPerDay || that_present_replDstPhysicalReplicatedPerDay) {
      if (!(this_present_replDstPhysicalReplicatedPerDay && that_present_replDstPhysicalReplicatedPerDay))
        return false;
      if (this.replDstPhysicalReplicatedPerDay != that.replDstPhysicalReplicatedPerDay)
        return false;
    }

    boolean this_present_mirrorLatency = true;
    boolean that_present_mirrorLatency = true;
    if (this_present_mirrorLatency || that_present_mirrorLatency) {
      if (!(this_present_mirrorLatency && that_present_mirrorLatency))
        return false;
      if (this.mirrorLatency != that.mirrorLatency)
        return false;
    }

    boolean this_present_mirrorReadLatency = true;
    boolean that_present_mirrorReadLatency = true;
    if (this_present_mirrorReadLatency || that_present_mirrorReadLatency) {
      if (!(this_present_mirrorReadLatency && that_present_mirrorReadLatency))
        return false;
      if (this.mirrorReadLatency != that.mirrorReadLatency)
        return false;
    }

    boolean this_present_mirrorWriteLatency = true;
    boolean that_present_mirrorWriteLatency = true;
    if (this_present_mirrorWriteLatency || that_present_mirrorWriteLatency) {
      if (!(this_present_mirrorWriteLatency && that_present_mirrorWriteLatency))
        return false;
      if (this.mirrorWriteLatency != that.mirrorWriteLatency)
        return false;
    }

    boolean this_present_mirrorWriteNetworkLatency = true;
    boolean that_present_mirrorWriteNetworkLatency = true;
    if (this_present_mirrorWriteNetworkLatency || that_present_mirrorWriteNetworkLatency) {
      if (!(this_present_mirrorWriteNetworkLatency && that_present_mirrorWriteNetworkLatency))
        return false;
      if (this.mirrorWriteNetworkLatency != that.mirrorWriteNetworkLatency)
        return false;
    }

    // Reached only when all 46 field checks match.
    return true;
  }

  @Override
  public int hashCode() {
    // A constant keeps the equals/hashCode contract for any field values, since equal instances
    // always get equal hashes. Every instance then falls into the same bucket of a hash-based
    // collection, so lookups there compare entries one by one through equals.
    return 0;
  }
}
