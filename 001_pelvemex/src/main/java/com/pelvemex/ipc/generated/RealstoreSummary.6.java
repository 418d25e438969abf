package com.pelvemex.ipc.generated;
import java.io.Serializable;

import org.apache.thrift.TBase;

/**
 * Thrift struct holding one summary with 46 public fields that callers may write directly.
 * compareTo learns whether a field is set only from its isSet method, never from the stored value,
 * so a field holding 0 or 0.0 still counts as unset whenever its isSet method says so.
 */
public class RealstoreSummary implements TBase<RealstoreSummary, RealstoreSummary._Fields>, Serializable, Cloneable {
    /**
     * The compareTo blocks follow this declaration order, and that order is the sort priority:
     * date decides first and mirrorWriteNetworkLatency last. A new field needs its own block in
     * compareTo. Without one it takes no part in ordering, and two objects that differ only in
     * that field compare as 0.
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

    /**
     * Orders by class name first; for the same class, compares the fields in
     * declaration order, an unset field sorting before a set one and set
     * fields compared by value.
     */
    @Override
    public int compareTo(RealstoreSummary other) {
      // Objects of different runtime classes, such as a subclass compared with this class, are
      // ordered by their fully qualified class names as plain strings, and no field is read. A
      // null argument throws NullPointerException here, because other.getClass() runs before any
      // field check.
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }

      // Starts at 0 only as a placeholder. Every path overwrites it before it is read, and the
      // final return is a literal 0 rather than this variable.
      int lastComparison = 0;
      // other is already declared as RealstoreSummary, so this alias needs no cast. After the
      // class check above it always refers to an object of exactly this class.
      RealstoreSummary typedOther = other;

      // Boolean.compareTo puts false before true, which gives the unset-before-set rule. The
      // method can return any negative or positive int, because the class-name branch returns a
      // string difference, so callers should test only the sign.
      lastComparison = Boolean.valueOf(isSetDate()).compareTo(typedOther.isSetDate());
      if (lastComparison != 0) {
        return lastComparison;
      }
      // The values are compared only when both sides are set, because the check above has already
      // returned whenever the flags differ. Example: if date is unset here and set to 7 on the
      // other object, the result is negative at once and no later field is read. If both dates are
      // 5 and numUnreadAlerts is 2 here but unset on the other object, the result is positive.
      if (isSetDate()) {
        // date is a long compared numerically, so 1000 sorts before 2000. When both sides hold the
        // same date, ordering falls through to numUnreadAlerts.
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.date, typedOther.date);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetNumUnreadAlerts()).compareTo(typedOther.isSetNumUnreadAlerts());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetNumUnreadAlerts()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.numUnreadAlerts, typedOther.numUnreadAlerts);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetUptime()).compareTo(typedOther.isSetUptime());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetUptime()) {
        // String fields go through String.compareTo, so the ordering is case-sensitive and goes by
        // UTF-16 code unit. For example, "Up" sorts before "up", and "10" sorts before "9". The
        // same rule applies to urgentMessage below.
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.uptime, typedOther.uptime);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetRealstoreStatus()).compareTo(typedOther.isSetRealstoreStatus());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetRealstoreStatus()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.realstoreStatus, typedOther.realstoreStatus);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetUrgentMessage()).compareTo(typedOther.isSetUrgentMessage());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetUrgentMessage()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.urgentMessage, typedOther.urgentMessage);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetMrp()).compareTo(typedOther.isSetMrp());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetMrp()) {
        // mrp is the first double in the chain, and it and the doubles after it compare
        // numerically. So 2.0 sorts before 10.0 here, while the same digits held in a string field
        // would sort the other way.
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.mrp, typedOther.mrp);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetArp()).compareTo(typedOther.isSetArp());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetArp()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.arp, typedOther.arp);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetOrphanedSpace()).compareTo(typedOther.isSetOrphanedSpace());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetOrphanedSpace()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.orphanedSpace, typedOther.orphanedSpace);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetPelvemexSnapshotSpace()).compareTo(typedOther.isSetPelvemexSnapshotSpace());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetPelvemexSnapshotSpace()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.pelvemexSnapshotSpace, typedOther.pelvemexSnapshotSpace);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetVmwareSnapshot()).compareTo(typedOther.isSetVmwareSnapshot());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetVmwareSnapshot()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.vmwareSnapshot, typedOther.vmwareSnapshot);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetLiveDataSpace()).compareTo(typedOther.isSetLiveDataSpace());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetLiveDataSpace()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.liveDataSpace, typedOther.liveDataSpace);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetRemainingSpace()).compareTo(typedOther.isSetRemainingSpace());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetRemainingSpace()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.remainingSpace, typedOther.remainingSpace);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetProvisionedPercent()).compareTo(typedOther.isSetProvisionedPercent());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetProvisionedPercent()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.provisionedPercent, typedOther.provisionedPercent);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetDaysTillFull()).compareTo(typedOther.isSetDaysTillFull());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetDaysTillFull()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.daysTillFull, typedOther.daysTillFull);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetThroughput()).compareTo(typedOther.isSetThroughput());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetThroughput()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.throughput, typedOther.throughput);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetLowThroughput()).compareTo(typedOther.isSetLowThroughput());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetLowThroughput()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.lowThroughput, typedOther.lowThroughput);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetHighThroughput()).compareTo(typedOther.isSetHighThroughput());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetHighThroughput()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.highThroughput, typedOther.highThroughput);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetIops()).compareTo(typedOther.isSetIops());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetIops()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.iops, typedOther.iops);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetLowIops()).compareTo(typedOther.isSetLowIops());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetLowIops()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.lowIops, typedOther.lowIops);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetHighIops()).compareTo(typedOther.isSetHighIops());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetHighIops()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.highIops, typedOther.highIops);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetLatency()).compareTo(typedOther.isSetLatency());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetLatency()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.latency, typedOther.latency);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetLowLatency()).compareTo(typedOther.isSetLowLatency());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetLowLatency()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.lowLatency, typedOther.lowLatency);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetHighLatency()).compareTo(typedOther.isSetHighLatency());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetHighLatency()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.highLatency, typedOther.highLatency);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetHostLatency()).compareTo(typedOther.isSetHostLatency());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetHostLatency()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.hostLatency, typedOther.hostLatency);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetNetworkLatency()).compareTo(typedOther.isSetNetworkLatency());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetNetworkLatency()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.networkLatency, typedOther.networkLatency);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetFsLatency()).compareTo(typedOther.isSetFsLatency());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetFsLatency()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.fsLatency, typedOther.fsLatency);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetDiskLatency()).compareTo(typedOther.isSetDiskLatency());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetDiskLatency()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.diskLatency, typedOther.diskLatency);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetCacheHitRatio()).compareTo(typedOther.isSetCacheHitRatio());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetCacheHitRatio()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.cacheHitRatio, typedOther.cacheHitRatio);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetLowCacheHitRatio()).compareTo(typedOther.isSetLowCacheHitRatio());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetLowCacheHitRatio()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.lowCacheHitRatio, typedOther.lowCacheHitRatio);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetHighCacheHitRatio()).compareTo(typedOther.isSetHighCacheHitRatio());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetHighCacheHitRatio()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.highCacheHitRatio, typedOther.highCacheHitRatio);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetReplLinkCount()).compareTo(typedOther.isSetReplLinkCount());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetReplLinkCount()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.replLinkCount, typedOther.replLinkCount);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetReplOutgoingCount()).compareTo(typedOther.isSetReplOutgoingCount());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetReplOutgoingCount()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.replOutgoingCount, typedOther.replOutgoingCount);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetReplIncomingCount()).compareTo(typedOther.isSetReplIncomingCount());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetReplIncomingCount()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.replIncomingCount, typedOther.replIncomingCount);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetReplBytesRemaining()).compareTo(typedOther.isSetReplBytesRemaining());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetReplBytesRemaining()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.replBytesRemaining, typedOther.replBytesRemaining);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetReplSrcLogicalThroughput()).compareTo(typedOther.isSetReplSrcLogicalThroughput());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetReplSrcLogicalThroughput()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.replSrcLogicalThroughput, typedOther.replSrcLogicalThroughput);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetReplSrcPhysicalThroughput()).compareTo(typedOther.isSetReplSrcPhysicalThroughput());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetReplSrcPhysicalThroughput()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.replSrcPhysicalThroughput, typedOther.replSrcPhysicalThroughput);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetReplDstLogicalThroughput()).compareTo(typedOther.isSetReplDstLogicalThroughput());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetReplDstLogicalThroughput()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.replDstLogicalThroughput, typedOther.replDstLogicalThroughput);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetReplDstPhysicalThroughput()).compareTo(typedOther.isSetReplDstPhysicalThroughput());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetReplDstPhysicalThroughput()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.replDstPhysicalThroughput, typedOther.replDstPhysicalThroughput);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetReplSrcLogicalReplicatedPerDay()).compareTo(typedOther.isSetReplSrcLogicalReplicatedPerDay());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetReplSrcLogicalReplicatedPerDay()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.replSrcLogicalReplicatedPerDay, typedOther.replSrcLogicalReplicatedPerDay);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetReplDstLogicalReplicatedPerDay()).compareTo(typedOther.isSetReplDstLogicalReplicatedPerDay());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetReplDstLogicalReplicatedPerDay()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.replDstLogicalReplicatedPerDay, typedOther.replDstLogicalReplicatedPerDay);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetReplSrcPhysicalReplicatedPerDay()).compareTo(typedOther.isSetReplSrcPhysicalReplicatedPerDay());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetReplSrcPhysicalReplicatedPerDay()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.replSrcPhysicalReplicatedPerDay, typedOther.replSrcPhysicalReplicatedPerDay);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetReplDstPhysicalReplicatedPerDay()).compareTo(typedOther.isSetReplDstPhysicalReplicatedPerDay());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetReplDstPhysicalReplicatedPerDay()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.replDstPhysicalReplicatedPerDay, typedOther.replDstPhysicalReplicatedPerDay);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetMirrorLatency()).compareTo(typedOther.isSetMirrorLatency());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetMirrorLatency()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.mirrorLatency, typedOther.mirrorLatency);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetMirrorReadLatency()).compareTo(typedOther.isSetMirrorReadLatency());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetMirrorReadLatency()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.mirrorReadLatency, typedOther.mirrorReadLatency);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(isSetMirrorWriteLatency()).compareTo(typedOther.isSetMirrorWriteLatency());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetMirrorWriteLatency()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.mirrorWriteLatency, typedOther.mirrorWriteLatency);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      // This is the last field in the chain. Fields added to the struct go after this block so the
      // existing priorities stay unchanged. Inserting a block earlier would reorder every
      // collection sorted by this method.
      lastComparison = Boolean.valueOf(isSetMirrorWriteNetworkLatency()).compareTo(typedOther.isSetMirrorWriteNetworkLatency());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetMirrorWriteNetworkLatency()) {
        lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.mirrorWriteNetworkLatency, typedOther.mirrorWriteNetworkLatency);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      // Reaching here means both objects agree on which fields are set and every set field
      // compares equal. Values stored in fields that are unset on both sides are never read, so
      // two objects with different numbers in such a field still return 0.
      return 0;
    }

}
