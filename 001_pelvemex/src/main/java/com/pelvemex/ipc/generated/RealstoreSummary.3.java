package com.pelvemex.ipc.generated;
import java.io.Serializable;
import java.util.BitSet;

import org.apache.thrift.TBase;

/**
 * Holds one summary record as public fields, with a per-field "is set" flag so a caller can tell
 * an assigned value from a default one. The 44 numeric fields keep their flag in a shared bit
 * vector. The two string fields, uptime and urgentMessage, have no flag bit; a null reference
 * means "not set".
 */
public class RealstoreSummary implements TBase<RealstoreSummary, RealstoreSummary._Fields>, Serializable, Cloneable {

  /**
   * Writing a public numeric field directly, for example summary.date = 5, does not touch the
   * flag, so isSetDate() still returns false. Use the setter when set-ness matters.
   */
  public long date;
  public int numUnreadAlerts;
  /**
   * Set-ness of this field is just "not null". An empty string therefore counts as set, and
   * assigning null through setUptime or directly makes it unset.
   */
  public String uptime;
  public int realstoreStatus;
  /**
   * Follows the same null-means-unset rule as uptime. It has no bit in the vector, so assigning
   * the field directly does keep its set state accurate.
   */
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

  // isset id assignments
  private static final int __DATE_ISSET_ID = 0;
  /**
   * Each ID is the bit position for one numeric field in __isset_bit_vector. IDs must be distinct:
   * two fields sharing a position would set and clear each other's flag. Strings get no ID because
   * null already records their state.
   */
  private static final int __NUMUNREADALERTS_ISSET_ID = 1;
  private static final int __REALSTORESTATUS_ISSET_ID = 2;
  private static final int __MRP_ISSET_ID = 3;
  private static final int __ARP_ISSET_ID = 4;
  private static final int __ORPHANEDSPACE_ISSET_ID = 5;
  private static final int __TINTRISNAPSHOTSPACE_ISSET_ID = 6;
  private static final int __VMWARESNAPSHOT_ISSET_ID = 7;
  private static final int __LIVEDATASPACE_ISSET_ID = 8;
  private static final int __REMAININGSPACE_ISSET_ID = 9;
  private static final int __PROVISIONEDPERCENT_ISSET_ID = 10;
  private static final int __DAYSTILLFULL_ISSET_ID = 11;
  private static final int __THROUGHPUT_ISSET_ID = 12;
  private static final int __LOWTHROUGHPUT_ISSET_ID = 13;
  private static final int __HIGHTHROUGHPUT_ISSET_ID = 14;
  private static final int __IOPS_ISSET_ID = 15;
  private static final int __LOWIOPS_ISSET_ID = 16;
  private static final int __HIGHIOPS_ISSET_ID = 17;
  private static final int __LATENCY_ISSET_ID = 18;
  private static final int __LOWLATENCY_ISSET_ID = 19;
  private static final int __HIGHLATENCY_ISSET_ID = 20;
  private static final int __HOSTLATENCY_ISSET_ID = 21;
  private static final int __NETWORKLATENCY_ISSET_ID = 22;
  private static final int __FSLATENCY_ISSET_ID = 23;
  private static final int __DISKLATENCY_ISSET_ID = 24;
  private static final int __CACHEHITRATIO_ISSET_ID = 25;
  private static final int __LOWCACHEHITRATIO_ISSET_ID = 26;
  private static final int __HIGHCACHEHITRATIO_ISSET_ID = 27;
  private static final int __REPLLINKCOUNT_ISSET_ID = 28;
  private static final int __REPLOUTGOINGCOUNT_ISSET_ID = 29;
  private static final int __REPLINCOMINGCOUNT_ISSET_ID = 30;
  /**
   * 46 fields minus the 2 strings leaves 44 primitive fields, hence 44 bits. The constructor
   * argument is only an initial size; BitSet grows on demand, so a larger index would not fail
   * here.
   */
  private BitSet __isset_bit_vector = new BitSet(44);

  /**
   * Resets the record to its "nothing assigned" state. Every numeric flag is dropped and its value
   * zeroed, and both strings are nulled. Afterwards every isSet method returns false.
   */
  public void clear() {
    // The flag is cleared as well as the value, because zero alone cannot mean "unset": a caller
    // may have set 0 on purpose.
    setDateIsSet(false);
    this.date = 0;
    setNumUnreadAlertsIsSet(false);
    this.numUnreadAlerts = 0;
    // Strings need no flag call; nulling them is what makes isSetUptime() and isSetUrgentMessage()
    // report false.
    this.uptime = null;
    setRealstoreStatusIsSet(false);
    this.realstoreStatus = 0;
    this.urgentMessage = null;
    setMrpIsSet(false);
    this.mrp = 0.0;
    setArpIsSet(false);
    this.arp = 0.0;
    setOrphanedSpaceIsSet(false);
    this.orphanedSpace = 0.0;
    setPelvemexSnapshotSpaceIsSet(false);
    this.pelvemexSnapshotSpace = 0.0;
    setVmwareSnapshotIsSet(false);
    this.vmwareSnapshot = 0.0;
    setLiveDataSpaceIsSet(false);
    this.liveDataSpace = 0.0;
    setRemainingSpaceIsSet(false);
    this.remainingSpace = 0.0;
    setProvisionedPercentIsSet(false);
    this.provisionedPercent = 0;
    setDaysTillFullIsSet(false);
    this.daysTillFull = 0;
    setThroughputIsSet(false);
    this.throughput = 0.0;
    setLowThroughputIsSet(false);
    this.lowThroughput = 0.0;
    setHighThroughputIsSet(false);
    this.highThroughput = 0.0;
    setIopsIsSet(false);
    this.iops = 0.0;
    setLowIopsIsSet(false);
    this.lowIops = 0.0;
    setHighIopsIsSet(false);
    this.highIops = 0.0;
    setLatencyIsSet(false);
    this.latency = 0.0;
    setLowLatencyIsSet(false);
    this.lowLatency = 0.0;
    setHighLatencyIsSet(false);
    this.highLatency = 0.0;
    setHostLatencyIsSet(false);
    this.hostLatency = 0.0;
    setNetworkLatencyIsSet(false);
    this.networkLatency = 0.0;
    setFsLatencyIsSet(false);
    this.fsLatency = 0.0;
    setDiskLatencyIsSet(false);
    this.diskLatency = 0.0;
    setCacheHitRatioIsSet(false);
    this.cacheHitRatio = 0.0;
    setLowCacheHitRatioIsSet(false);
    this.lowCacheHitRatio = 0.0;
    setHighCacheHitRatioIsSet(false);
    this.highCacheHitRatio = 0.0;
    setReplLinkCountIsSet(false);
    this.replLinkCount = 0;
    setReplOutgoingCountIsSet(false);
    this.replOutgoingCount = 0;
    setReplIncomingCountIsSet(false);
    this.replIncomingCount = 0;
    setReplBytesRemainingIsSet(false);
    this.replBytesRemaining = 0.0;
    setReplSrcLogicalThroughputIsSet(false);
    this.replSrcLogicalThroughput = 0.0;
    setReplSrcPhysicalThroughputIsSet(false);
    this.replSrcPhysicalThroughput = 0.0;
    setReplDstLogicalThroughputIsSet(false);
    this.replDstLogicalThroughput = 0.0;
    setReplDstPhysicalThroughputIsSet(false);
    this.replDstPhysicalThroughput = 0.0;
    setReplSrcLogicalReplicatedPerDayIsSet(false);
    this.replSrcLogicalReplicatedPerDay = 0.0;
    setReplDstLogicalReplicatedPerDayIsSet(false);
    this.replDstLogicalReplicatedPerDay = 0.0;
    setReplSrcPhysicalReplicatedPerDayIsSet(false);
    this.replSrcPhysicalReplicatedPerDay = 0.0;
    setReplDstPhysicalReplicatedPerDayIsSet(false);
    this.replDstPhysicalReplicatedPerDay = 0.0;
    setMirrorLatencyIsSet(false);
    this.mirrorLatency = 0.0;
    setMirrorReadLatencyIsSet(false);
    this.mirrorReadLatency = 0.0;
    setMirrorWriteLatencyIsSet(false);
    this.mirrorWriteLatency = 0.0;
    setMirrorWriteNetworkLatencyIsSet(false);
    this.mirrorWriteNetworkLatency = 0.0;
  }

  public long getDate() {
    return this.date;
  }

  /**
   * Stores the value and then marks it set, and returns this so setters can be chained. setDate(0)
   * still marks the field set, so a real zero stays distinct from a cleared field.
   */
  public RealstoreSummary setDate(long date) {
    this.date = date;
    setDateIsSet(true);
    return this;
  }

  /**
   * Only the flag is cleared; the field keeps its value. After setDate(7) then unsetDate(),
   * getDate() still returns 7 while isSetDate() returns false. Callers should check the flag
   * before trusting the getter.
   */
  public void unsetDate() {
    __isset_bit_vector.clear(__DATE_ISSET_ID);
  }

  /** Returns true if field date is set (has been assigned a value) and false otherwise */
  public boolean isSetDate() {
    return __isset_bit_vector.get(__DATE_ISSET_ID);
  }

  /**
   * Marking a field set with true does not change its value. After clear(), setDateIsSet(true)
   * makes the stored 0 count as an assigned value.
   */
  public void setDateIsSet(boolean value) {
    __isset_bit_vector.set(__DATE_ISSET_ID, value);
  }

  public int getNumUnreadAlerts() {
    return this.numUnreadAlerts;
  }

  public RealstoreSummary setNumUnreadAlerts(int numUnreadAlerts) {
    this.numUnreadAlerts = numUnreadAlerts;
    setNumUnreadAlertsIsSet(true);
    return this;
  }

  public void unsetNumUnreadAlerts() {
    __isset_bit_vector.clear(__NUMUNREADALERTS_ISSET_ID);
  }

  /** Returns true if field numUnreadAlerts is set (has been assigned a value) and false otherwise */
  public boolean isSetNumUnreadAlerts() {
    return __isset_bit_vector.get(__NUMUNREADALERTS_ISSET_ID);
  }

  public void setNumUnreadAlertsIsSet(boolean value) {
    __isset_bit_vector.set(__NUMUNREADALERTS_ISSET_ID, value);
  }

  public String getUptime() {
    return this.uptime;
  }

  /**
   * No flag is touched; passing null here is equivalent to unsetUptime().
   */
  public RealstoreSummary setUptime(String uptime) {
    this.uptime = uptime;
    return this;
  }

  /**
   * For a string field, unsetting means discarding the value itself. Unlike the numeric unset
   * methods, nothing is kept to read back afterwards.
   */
  public void unsetUptime() {
    this.uptime = null;
  }

  /** Returns true if field uptime is set (has been assigned a value) and false otherwise */
  public boolean isSetUptime() {
    return this.uptime != null;
  }

  /**
   * Only false has an effect, and it nulls the string. True is ignored: a string becomes set only
   * when a non-null value is assigned, so setUptimeIsSet(true) on a null field leaves
   * isSetUptime() false.
   */
  public void setUptimeIsSet(boolean value) {
    if (!value) {
      this.uptime = null;
    }
  }

  public int getRealstoreStatus() {
    return this.realstoreStatus;
  }

  public RealstoreSummary setRealstoreStatus(int realstoreStatus) {
    this.realstoreStatus = realstoreStatus;
    setRealstoreStatusIsSet(true);
    return this;
  }

  public void unsetRealstoreStatus() {
    __isset_bit_vector.clear(__REALSTORESTATUS_ISSET_ID);
  }

  /** Returns true if field realstoreStatus is set (has been assigned a value) and false otherwise */
  public boolean isSetRealstoreStatus() {
    return __isset_bit_vector.get(__REALSTORESTATUS_ISSET_ID);
  }

  public void setRealstoreStatusIsSet(boolean value) {
    __isset_bit_vector.set(__REALSTORESTATUS_ISSET_ID, value);
  }

  public String getUrgentMessage() {
    return this.urgentMessage;
  }

  /**
   * As with uptime, null unsets the field and any non-null string, empty included, sets it.
   */
  public RealstoreSummary setUrgentMessage(String urgentMessage) {
    this.urgentMessage = urgentMessage;
    return this;
  }

  public void unsetUrgentMessage() {
    this.urgentMessage = null;
  }

  /** Returns true if field urgentMessage is set (has been assigned a value) and false otherwise */
  public boolean isSetUrgentMessage() {
    return this.urgentMessage != null;
  }

  /**
   * Same one-sided rule as setUptimeIsSet: false discards the message, and true changes nothing.
   */
  public void setUrgentMessageIsSet(boolean value) {
    if (!value) {
      this.urgentMessage = null;
    }
  }

  public double getMrp() {
    return this.mrp;
  }

  /**
   * Floating-point fields follow the same flag rule. setMrp(0.0) marks the field set even though
   * the value equals the cleared default. NaN is stored as given and also marks the field set.
   */
  public RealstoreSummary setMrp(double mrp) {
    this.mrp = mrp;
    setMrpIsSet(true);
    return this;
  }

  /**
   * Clears only the flag; the last value stays in the field and getMrp() still returns it.
   */
  public void unsetMrp() {
    __isset_bit_vector.clear(__MRP_ISSET_ID);
  }

  /** Returns true if field mrp is set (has been assigned a value) and false otherwise */
  public boolean isSetMrp() {
    return __isset_bit_vector.get(__MRP_ISSET_ID);
  }

  public void setMrpIsSet(boolean value) {
    __isset_bit_vector.set(__MRP_ISSET_ID, value);
  }

  public double getArp() {
    return this.arp;
  }

  public RealstoreSummary setArp(double arp) {
    this.arp = arp;
    setArpIsSet(true);
    return this;
  }

  public void unsetArp() {
    __isset_bit_vector.clear(__ARP_ISSET_ID);
  }

  /** Returns true if field arp is set (has been assigned a value) and false otherwise */
  public boolean isSetArp() {
    return __isset_bit_vector.get(__ARP_ISSET_ID);
  }

  public void setArpIsSet(boolean value) {
    __isset_bit_vector.set(__ARP_ISSET_ID, value);
  }

  public double getOrphanedSpace() {
    return this.orphanedSpace;
  }

  public RealstoreSummary setOrphanedSpace(double orphanedSpace) {
    this.orphanedSpace = orphanedSpace;
    setOrphanedSpaceIsSet(true);
    return this;
  }

  public void unsetOrphanedSpace() {
    __isset_bit_vector.clear(__ORPHANEDSPACE_ISSET_ID);
  }

  /** Returns true if field orphanedSpace is set (has been assigned a value) and false otherwise */
  public boolean isSetOrphanedSpace() {
    return __isset_bit_vector.get(__ORPHANEDSPACE_ISSET_ID);
  }

  public void setOrphanedSpaceIsSet(boolean value) {
    __isset_bit_vector.set(__ORPHANEDSPACE_ISSET_ID, value);
  }

  public double getPelvemexSnapshotSpace() {
    return this.pelvemexSnapshotSpace;
  }

  public RealstoreSummary setPelvemexSnapshotSpace(double pelvemexSnapshotSpace) {
    this.pelvemexSnapshotSpace = pelvemexSnapshotSpace;
    setPelvemexSnapshotSpaceIsSet(true);
    return this;
  }

  public void unsetPelvemexSnapshotSpace() {
    __isset_bit_vector.clear(__TINTRISNAPSHOTSPACE_ISSET_ID);
  }

  /** Returns true if field pelvemexSnapshotSpace is set (has been assigned a value) and false otherwise */
  public boolean isSetPelvemexSnapshotSpace() {
    return __isset_bit_vector.get(__TINTRISNAPSHOTSPACE_ISSET_ID);
  }

  public void setPelvemexSnapshotSpaceIsSet(boolean value) {
    __isset_bit_vector.set(__TINTRISNAPSHOTSPACE_ISSET_ID, value);
  }

  public double getVmwareSnapshot() {
    return this.vmwareSnapshot;
  }

  public RealstoreSummary setVmwareSnapshot(double vmwareSnapshot) {
    this.vmwareSnapshot = vmwareSnapshot;
    setVmwareSnapshotIsSet(true);
    return this;
  }

  public void unsetVmwareSnapshot() {
    __isset_bit_vector.clear(__VMWARESNAPSHOT_ISSET_ID);
  }

  /** Returns true if field vmwareSnapshot is set (has been assigned a value) and false otherwise */
  public boolean isSetVmwareSnapshot() {
    return __isset_bit_vector.get(__VMWARESNAPSHOT_ISSET_ID);
  }

  public void setVmwareSnapshotIsSet(boolean value) {
    __isset_bit_vector.set(__VMWARESNAPSHOT_ISSET_ID, value);
  }

  public double getLiveDataSpace() {
    return this.liveDataSpace;
  }

  public RealstoreSummary setLiveDataSpace(double liveDataSpace) {
    this.liveDataSpace = liveDataSpace;
    setLiveDataSpaceIsSet(true);
    return this;
  }

  public void unsetLiveDataSpace() {
    __isset_bit_vector.clear(__LIVEDATASPACE_ISSET_ID);
  }

  /** Returns true if field liveDataSpace is set (has been assigned a value) and false otherwise */
  public boolean isSetLiveDataSpace() {
    return __isset_bit_vector.get(__LIVEDATASPACE_ISSET_ID);
  }

  public void setLiveDataSpaceIsSet(boolean value) {
    __isset_bit_vector.set(__LIVEDATASPACE_ISSET_ID, value);
  }

  public double getRemainingSpace() {
    return this.remainingSpace;
  }

  public RealstoreSummary setRemainingSpace(double remainingSpace) {
    this.remainingSpace = remainingSpace;
    setRemainingSpaceIsSet(true);
    return this;
  }

  public void unsetRemainingSpace() {
    __isset_bit_vector.clear(__REMAININGSPACE_ISSET_ID);
  }

  /** Returns true if field remainingSpace is set (has been assigned a value) and false otherwise */
  public boolean isSetRemainingSpace() {
    return __isset_bit_vector.get(__REMAININGSPACE_ISSET_ID);
  }

  public void setRemainingSpaceIsSet(boolean value) {
    __isset_bit_vector.set(__REMAININGSPACE_ISSET_ID, value);
  }

  public int getProvisionedPercent() {
    return this.provisionedPercent;
  }

  /**
   * Stored as given with no range check. A value above 100 or below 0 is kept and marks the field
   * set.
   */
  public RealstoreSummary setProvisionedPercent(int provisionedPercent) {
    this.provisionedPercent = provisionedPercent;
    setProvisionedPercentIsSet(true);
    return this;
  }

  public void unsetProvisionedPercent() {
    __isset_bit_vector.clear(__PROVISIONEDPERCENT_ISSET_ID);
  }

  /** Returns true if field provisionedPercent is set (has been assigned a value) and false otherwise */
  public boolean isSetProvisionedPercent() {
    return __isset_bit_vector.get(__PROVISIONEDPERCENT_ISSET_ID);
  }

  public void setProvisionedPercentIsSet(boolean value) {
    __isset_bit_vector.set(__PROVISIONEDPERCENT_ISSET_ID, value);
  }

  public int getDaysTillFull() {
    return this.daysTillFull;
  }

  /**
   * No range check is applied; negative values are stored and flagged as set like any other.
   */
  public RealstoreSummary setDaysTillFull(int daysTillFull) {
    this.daysTillFull = daysTillFull;
    setDaysTillFullIsSet(true);
    return this;
  }

  public void unsetDaysTillFull() {
    __isset_bit_vector.clear(__DAYSTILLFULL_ISSET_ID);
  }

  /** Returns true if field daysTillFull is set (has been assigned a value) and false otherwise */
  public boolean isSetDaysTillFull() {
    return __isset_bit_vector.get(__DAYSTILLFULL_ISSET_ID);
  }

  public void setDaysTillFullIsSet(boolean value) {
    __isset_bit_vector.set(__DAYSTILLFULL_ISSET_ID, value);
  }

  public double getThroughput() {
    return this.throughput;
  }

  public RealstoreSummary setThroughput(double throughput) {
    this.throughput = throughput;
    setThroughputIsSet(true);
    return this;
  }

  public void unsetThroughput() {
    __isset_bit_vector.clear(__THROUGHPUT_ISSET_ID);
  }

  /** Returns true if field throughput is set (has been assigned a value) and false otherwise */
  public boolean isSetThroughput() {
    return __isset_bit_vector.get(__THROUGHPUT_ISSET_ID);
  }

  public void setThroughputIsSet(boolean value) {
    __isset_bit_vector.set(__THROUGHPUT_ISSET_ID, value);
  }

  public double getLowThroughput() {
    return this.lowThroughput;
  }

  public RealstoreSummary setLowThroughput(double lowThroughput) {
    this.lowThroughput = lowThroughput;
    setLowThroughputIsSet(true);
    return this;
  }

  public void unsetLowThroughput() {
    __isset_bit_vector.clear(__LOWTHROUGHPUT_ISSET_ID);
  }

  /** Returns true if field lowThroughput is set (has been assigned a value) and false otherwise */
  public boolean isSetLowThroughput() {
    return __isset_bit_vector.get(__LOWTHROUGHPUT_ISSET_ID);
  }

  public void setLowThroughputIsSet(boolean value) {
    __isset_bit_vector.set(__LOWTHROUGHPUT_ISSET_ID, value);
  }

  public double getHighThroughput() {
    return this.highThroughput;
  }

  public RealstoreSummary setHighThroughput(double highThroughput) {
    this.highThroughput = highThroughput;
    setHighThroughputIsSet(true);
    return this;
  }

  public void unsetHighThroughput() {
    __isset_bit_vector.clear(__HIGHTHROUGHPUT_ISSET_ID);
  }

  /** Returns true if field highThroughput is set (has been assigned a value) and false otherwise */
  public boolean isSetHighThroughput() {
    return __isset_bit_vector.get(__HIGHTHROUGHPUT_ISSET_ID);
  }

  public void setHighThroughputIsSet(boolean value) {
    __isset_bit_vector.set(__HIGHTHROUGHPUT_ISSET_ID, value);
  }

  public double getIops() {
    return this.iops;
  }

  public RealstoreSummary setIops(double iops) {
    this.iops = iops;
    setIopsIsSet(true);
    return this;
  }

  public void unsetIops() {
    __isset_bit_vector.clear(__IOPS_ISSET_ID);
  }

  /** Returns true if field iops is set (has been assigned a value) and false otherwise */
  public boolean isSetIops() {
    return __isset_bit_vector.get(__IOPS_ISSET_ID);
  }

  public void setIopsIsSet(boolean value) {
    __isset_bit_vector.set(__IOPS_ISSET_ID, value);
  }

  public double getLowIops() {
    return this.lowIops;
  }

  public RealstoreSummary setLowIops(double lowIops) {
    this.lowIops = lowIops;
    setLowIopsIsSet(true);
    return this;
  }

  public void unsetLowIops() {
    __isset_bit_vector.clear(__LOWIOPS_ISSET_ID);
  }

  /** Returns true if field lowIops is set (has been assigned a value) and false otherwise */
  public boolean isSetLowIops() {
    return __isset_bit_vector.get(__LOWIOPS_ISSET_ID);
  }

  public void setLowIopsIsSet(boolean value) {
    __isset_bit_vector.set(__LOWIOPS_ISSET_ID, value);
  }

  public double getHighIops() {
    return this.highIops;
  }

  public RealstoreSummary setHighIops(double highIops) {
    this.highIops = highIops;
    setHighIopsIsSet(true);
    return this;
  }

  public void unsetHighIops() {
    __isset_bit_vector.clear(__HIGHIOPS_ISSET_ID);
  }

  /** Returns true if field highIops is set (has been assigned a value) and false otherwise */
  public boolean isSetHighIops() {
    return __isset_bit_vector.get(__HIGHIOPS_ISSET_ID);
  }

  public void setHighIopsIsSet(boolean value) {
    __isset_bit_vector.set(__HIGHIOPS_ISSET_ID, value);
  }

  public double getLatency() {
    return this.latency;
  }

  public RealstoreSummary setLatency(double latency) {
    this.latency = latency;
    setLatencyIsSet(true);
    return this;
  }

  public void unsetLatency() {
    __isset_bit_vector.clear(__LATENCY_ISSET_ID);
  }

  /** Returns true if field latency is set (has been assigned a value) and false otherwise */
  public boolean isSetLatency() {
    return __isset_bit_vector.get(__LATENCY_ISSET_ID);
  }

  public void setLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__LATENCY_ISSET_ID, value);
  }

  public double getLowLatency() {
    return this.lowLatency;
  }

  public RealstoreSummary setLowLatency(double lowLatency) {
    this.lowLatency = lowLatency;
    setLowLatencyIsSet(true);
    return this;
  }

  public void unsetLowLatency() {
    __isset_bit_vector.clear(__LOWLATENCY_ISSET_ID);
  }

  /** Returns true if field lowLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetLowLatency() {
    return __isset_bit_vector.get(__LOWLATENCY_ISSET_ID);
  }

  public void setLowLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__LOWLATENCY_ISSET_ID, value);
  }

  public double getHighLatency() {
    return this.highLatency;
  }

  public RealstoreSummary setHighLatency(double highLatency) {
    this.highLatency = highLatency;
    setHighLatencyIsSet(true);
    return this;
  }

  public void unsetHighLatency() {
    __isset_bit_vector.clear(__HIGHLATENCY_ISSET_ID);
  }

  /** Returns true if field highLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetHighLatency() {
    return __isset_bit_vector.get(__HIGHLATENCY_ISSET_ID);
  }

  public void setHighLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__HIGHLATENCY_ISSET_ID, value);
  }

  public double getHostLatency() {
    return this.hostLatency;
  }

  public RealstoreSummary setHostLatency(double hostLatency) {
    this.hostLatency = hostLatency;
    setHostLatencyIsSet(true);
    return this;
  }

  public void unsetHostLatency() {
    __isset_bit_vector.clear(__HOSTLATENCY_ISSET_ID);
  }

  /** Returns true if field hostLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetHostLatency() {
    return __isset_bit_vector.get(__HOSTLATENCY_ISSET_ID);
  }

  public void setHostLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__HOSTLATENCY_ISSET_ID, value);
  }

  public double getNetworkLatency() {
    return this.networkLatency;
  }

  public RealstoreSummary setNetworkLatency(double networkLatency) {
    this.networkLatency = networkLatency;
    setNetworkLatencyIsSet(true);
    return this;
  }

  public void unsetNetworkLatency() {
    __isset_bit_vector.clear(__NETWORKLATENCY_ISSET_ID);
  }

  /** Returns true if field networkLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetNetworkLatency() {
    return __isset_bit_vector.get(__NETWORKLATENCY_ISSET_ID);
  }

  public void setNetworkLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__NETWORKLATENCY_ISSET_ID, value);
  }

  public double getFsLatency() {
    return this.fsLatency;
  }

  public RealstoreSummary setFsLatency(double fsLatency) {
    this.fsLatency = fsLatency;
    setFsLatencyIsSet(true);
    return this;
  }

  public void unsetFsLatency() {
    __isset_bit_vector.clear(__FSLATENCY_ISSET_ID);
  }

  /** Returns true if field fsLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetFsLatency() {
    return __isset_bit_vector.get(__FSLATENCY_ISSET_ID);
  }

  public void setFsLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__FSLATENCY_ISSET_ID, value);
  }

  public double getDiskLatency() {
    return this.diskLatency;
  }

  public RealstoreSummary setDiskLatency(double diskLatency) {
    this.diskLatency = diskLatency;
    setDiskLatencyIsSet(true);
    return this;
  }

  public void unsetDiskLatency() {
    __isset_bit_vector.clear(__DISKLATENCY_ISSET_ID);
  }

  /** Returns true if field diskLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetDiskLatency() {
    return __isset_bit_vector.get(__DISKLATENCY_ISSET_ID);
  }

  public void setDiskLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__DISKLATENCY_ISSET_ID, value);
  }

  public double getCacheHitRatio() {
    return this.cacheHitRatio;
  }

  public RealstoreSummary setCacheHitRatio(double cacheHitRatio) {
    this.cacheHitRatio = cacheHitRatio;
    setCacheHitRatioIsSet(true);
    return this;
  }

  public void unsetCacheHitRatio() {
    __isset_bit_vector.clear(__CACHEHITRATIO_ISSET_ID);
  }

  /** Returns true if field cacheHitRatio is set (has been assigned a value) and false otherwise */
  public boolean isSetCacheHitRatio() {
    return __isset_bit_vector.get(__CACHEHITRATIO_ISSET_ID);
  }

  public void setCacheHitRatioIsSet(boolean value) {
    __isset_bit_vector.set(__CACHEHITRATIO_ISSET_ID, value);
  }

  public double getLowCacheHitRatio() {
    return this.lowCacheHitRatio;
  }

  public RealstoreSummary setLowCacheHitRatio(double lowCacheHitRatio) {
    this.lowCacheHitRatio = lowCacheHitRatio;
    setLowCacheHitRatioIsSet(true);
    return this;
  }

  public void unsetLowCacheHitRatio() {
    __isset_bit_vector.clear(__LOWCACHEHITRATIO_ISSET_ID);
  }

  /** Returns true if field lowCacheHitRatio is set (has been assigned a value) and false otherwise */
  public boolean isSetLowCacheHitRatio() {
    return __isset_bit_vector.get(__LOWCACHEHITRATIO_ISSET_ID);
  }

  public void setLowCacheHitRatioIsSet(boolean value) {
    __isset_bit_vector.set(__LOWCACHEHITRATIO_ISSET_ID, value);
  }

  public double getHighCacheHitRatio() {
    return this.highCacheHitRatio;
  }

  public RealstoreSummary setHighCacheHitRatio(double highCacheHitRatio) {
    this.highCacheHitRatio = highCacheHitRatio;
    setHighCacheHitRatioIsSet(true);
    return this;
  }

  public void unsetHighCacheHitRatio() {
    __isset_bit_vector.clear(__HIGHCACHEHITRATIO_ISSET_ID);
  }

  /** Returns true if field highCacheHitRatio is set (has been assigned a value) and false otherwise */
  public boolean isSetHighCacheHitRatio() {
    return __isset_bit_vector.get(__HIGHCACHEHITRATIO_ISSET_ID);
  }

  public void setHighCacheHitRatioIsSet(boolean value) {
    __isset_bit_vector.set(__HIGHCACHEHITRATIO_ISSET_ID, value);
  }

  public int getReplLinkCount() {
    return this.replLinkCount;
  }

  /**
   * The three replication counters are independent fields with their own flags. Setting one
   * neither sets nor checks the others, so they need not add up to each other.
   */
  public RealstoreSummary setReplLinkCount(int replLinkCount) {
    this.replLinkCount = replLinkCount;
    setReplLinkCountIsSet(true);
    return this;
  }

  public void unsetReplLinkCount() {
    __isset_bit_vector.clear(__REPLLINKCOUNT_ISSET_ID);
  }

  /** Returns true if field replLinkCount is set (has been assigned a value) and false otherwise */
  public boolean isSetReplLinkCount() {
    return __isset_bit_vector.get(__REPLLINKCOUNT_ISSET_ID);
  }

  public void setReplLinkCountIsSet(boolean value) {
    __isset_bit_vector.set(__REPLLINKCOUNT_ISSET_ID, value);
  }

  public int getReplOutgoingCount() {
    return this.replOutgoingCount;
  }

  public RealstoreSummary setReplOutgoingCount(int replOutgoingCount) {
    this.replOutgoingCount = replOutgoingCount;
    setReplOutgoingCountIsSet(true);
    return this;
  }

  public void unsetReplOutgoingCount() {
    __isset_bit_vector.clear(__REPLOUTGOINGCOUNT_ISSET_ID);
  }

  /** Returns true if field replOutgoingCount is set (has been assigned a value) and false otherwise */
  public boolean isSetReplOutgoingCount() {
    return __isset_bit_vector.get(__REPLOUTGOINGCOUNT_ISSET_ID);
  }

  public void setReplOutgoingCountIsSet(boolean value) {
    __isset_bit_vector.set(__REPLOUTGOINGCOUNT_ISSET_ID, value);
  }

  public int getReplIncomingCount() {
    return this.replIncomingCount;
  }

  public RealstoreSummary setReplIncomingCount(int replIncomingCount) {
    this.replIncomingCount = replIncomingCount;
    setReplIncomingCountIsSet(true);
    return this;
  }

  public void unsetReplIncomingCount() {
    __isset_bit_vector.clear(__REPLINCOMINGCOUNT_ISSET_ID);
  }

  /** Returns true if field replIncomingCount is set (has been assigned a value) and false otherwise */
  public boolean isSetReplIncomingCount() {
    return __isset_bit_vector.get(__REPLINCOMINGCOUNT_ISSET_ID);
  }

  public void setReplIncomingCountIsSet(boolean value) {
    __isset_bit_vector.set(__REPLINCOMINGCOUNT_ISSET_ID, value);
  }

  public double getReplBytesRemaining() {
    return this.replBytesRemaining;
  }

}
