package com.pelvemex.ipc.generated;
import java.io.Serializable;
import java.util.BitSet;

import org.apache.thrift.TBase;

/**
 * Thrift struct holding the replication and mirror metrics as primitive doubles. A double cannot
 * be null, so a separate bit per field records whether the field holds a real value. Readers
 * should check isSetX before trusting getX.
 */
public class RealstoreSummary implements TBase<RealstoreSummary, RealstoreSummary._Fields>, Serializable, Cloneable   {

  /**
   * Assigning these public fields directly does not set the field's isset bit, so isSetX stays
   * false until setX or setXIsSet(true) is called.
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
   * Each ID is a bit index into __isset_bit_vector, and every field needs its own index. Two
   * fields sharing an index would make setting, clearing or testing one do the same to the other.
   * The indices here run consecutively from 31 to 43.
   */
  private static final int __REPLBYTESREMAINING_ISSET_ID = 31;


  private static final int __REPLSRCLOGICALTHROUGHPUT_ISSET_ID = 32;

  private static final int __REPLSRCPHYSICALTHROUGHPUT_ISSET_ID = 33;

  private static final int __REPLDSTLOGICALTHROUGHPUT_ISSET_ID = 34;

  private static final int __REPLDSTPHYSICALTHROUGHPUT_ISSET_ID = 35;

  private static final int __REPLSRCLOGICALREPLICATEDPERDAY_ISSET_ID = 36;

  private static final int __REPLDSTLOGICALREPLICATEDPERDAY_ISSET_ID = 37;

  private static final int __REPLSRCPHYSICALREPLICATEDPERDAY_ISSET_ID = 38;

  private static final int __REPLDSTPHYSICALREPLICATEDPERDAY_ISSET_ID = 39;

  private static final int __MIRRORLATENCY_ISSET_ID = 40;

  private static final int __MIRRORREADLATENCY_ISSET_ID = 41;

  private static final int __MIRRORWRITELATENCY_ISSET_ID = 42;

  private static final int __MIRRORWRITENETWORKLATENCY_ISSET_ID = 43;

  /**
   * Sized 44 so that the highest index, 43, fits without the BitSet growing. BitSet grows on
   * demand, so this is a starting capacity, not a limit on indices. All bits start clear, so every
   * field begins unset.
   */
  private BitSet __isset_bit_vector = new BitSet(44);

  /**
   * The value is stored first and the bit set after it, so isSet never reports true for this call
   * before the new value is in place. Returning this allows chaining, for example new
   * RealstoreSummary().setReplBytesRemaining(2048.0).setMirrorLatency(1.5).
   */
  public RealstoreSummary setReplBytesRemaining(double replBytesRemaining) {
    this.replBytesRemaining = replBytesRemaining;
    setReplBytesRemainingIsSet(true);
    return this;
  }

  /**
   * Only the flag is cleared; the double keeps its last value. A later getter call still returns
   * that value, so isSet is the only way to tell a cleared field apart.
   */
  public void unsetReplBytesRemaining() {
    __isset_bit_vector.clear(__REPLBYTESREMAINING_ISSET_ID);
  }

  /** Returns true if field replBytesRemaining is set (has been assigned a value) and false otherwise */
  public boolean isSetReplBytesRemaining() {
    return __isset_bit_vector.get(__REPLBYTESREMAINING_ISSET_ID);
  }

  /**
   * Passing false has the same effect as the unset method. Passing true marks the field set with
   * whatever the field already holds, which is 0.0 if it was never assigned.
   */
  public void setReplBytesRemainingIsSet(boolean value) {
    __isset_bit_vector.set(__REPLBYTESREMAINING_ISSET_ID, value);
  }


  /**
   * Returns the raw field whether or not it is set. A never-assigned field reads as 0.0, the same
   * as an assigned 0.0, so callers needing the difference must check
   * isSetReplSrcLogicalThroughput.
   */
  public double getReplSrcLogicalThroughput() {
    return this.replSrcLogicalThroughput;
  }

  /**
   * Same pattern as every setter here: store the value, mark the bit, return this.
   */
  public RealstoreSummary setReplSrcLogicalThroughput(double replSrcLogicalThroughput) {
    this.replSrcLogicalThroughput = replSrcLogicalThroughput;
    setReplSrcLogicalThroughputIsSet(true);
    return this;
  }

  /**
   * Clears only the flag and leaves replSrcLogicalThroughput holding its old value.
   */
  public void unsetReplSrcLogicalThroughput() {
    __isset_bit_vector.clear(__REPLSRCLOGICALTHROUGHPUT_ISSET_ID);
  }

  /** Returns true if field replSrcLogicalThroughput is set (has been assigned a value) and false otherwise */
  public boolean isSetReplSrcLogicalThroughput() {
    return __isset_bit_vector.get(__REPLSRCLOGICALTHROUGHPUT_ISSET_ID);
  }

  public void setReplSrcLogicalThroughputIsSet(boolean value) {
    __isset_bit_vector.set(__REPLSRCLOGICALTHROUGHPUT_ISSET_ID, value);
  }


  public double getReplSrcPhysicalThroughput() {
    return this.replSrcPhysicalThroughput;
  }

  public RealstoreSummary setReplSrcPhysicalThroughput(double replSrcPhysicalThroughput) {
    this.replSrcPhysicalThroughput = replSrcPhysicalThroughput;
    setReplSrcPhysicalThroughputIsSet(true);
    return this;
  }

  public void unsetReplSrcPhysicalThroughput() {
    __isset_bit_vector.clear(__REPLSRCPHYSICALTHROUGHPUT_ISSET_ID);
  }

  /** Returns true if field replSrcPhysicalThroughput is set (has been assigned a value) and false otherwise */
  public boolean isSetReplSrcPhysicalThroughput() {
    return __isset_bit_vector.get(__REPLSRCPHYSICALTHROUGHPUT_ISSET_ID);
  }

  public void setReplSrcPhysicalThroughputIsSet(boolean value) {
    __isset_bit_vector.set(__REPLSRCPHYSICALTHROUGHPUT_ISSET_ID, value);
  }


  public double getReplDstLogicalThroughput() {
    return this.replDstLogicalThroughput;
  }

  public RealstoreSummary setReplDstLogicalThroughput(double replDstLogicalThroughput) {
    this.replDstLogicalThroughput = replDstLogicalThroughput;
    setReplDstLogicalThroughputIsSet(true);
    return this;
  }

  public void unsetReplDstLogicalThroughput() {
    __isset_bit_vector.clear(__REPLDSTLOGICALTHROUGHPUT_ISSET_ID);
  }

  /** Returns true if field replDstLogicalThroughput is set (has been assigned a value) and false otherwise */
  public boolean isSetReplDstLogicalThroughput() {
    return __isset_bit_vector.get(__REPLDSTLOGICALTHROUGHPUT_ISSET_ID);
  }

  public void setReplDstLogicalThroughputIsSet(boolean value) {
    __isset_bit_vector.set(__REPLDSTLOGICALTHROUGHPUT_ISSET_ID, value);
  }


  public double getReplDstPhysicalThroughput() {
    return this.replDstPhysicalThroughput;
  }

  public RealstoreSummary setReplDstPhysicalThroughput(double replDstPhysicalThroughput) {
    this.replDstPhysicalThroughput = replDstPhysicalThroughput;
    setReplDstPhysicalThroughputIsSet(true);
    return this;
  }

  public void unsetReplDstPhysicalThroughput() {
    __isset_bit_vector.clear(__REPLDSTPHYSICALTHROUGHPUT_ISSET_ID);
  }

  /** Returns true if field replDstPhysicalThroughput is set (has been assigned a value) and false otherwise */
  public boolean isSetReplDstPhysicalThroughput() {
    return __isset_bit_vector.get(__REPLDSTPHYSICALTHROUGHPUT_ISSET_ID);
  }

  public void setReplDstPhysicalThroughputIsSet(boolean value) {
    __isset_bit_vector.set(__REPLDSTPHYSICALTHROUGHPUT_ISSET_ID, value);
  }


  public double getReplSrcLogicalReplicatedPerDay() {
    return this.replSrcLogicalReplicatedPerDay;
  }

  public RealstoreSummary setReplSrcLogicalReplicatedPerDay(double replSrcLogicalReplicatedPerDay) {
    this.replSrcLogicalReplicatedPerDay = replSrcLogicalReplicatedPerDay;
    setReplSrcLogicalReplicatedPerDayIsSet(true);
    return this;
  }

  public void unsetReplSrcLogicalReplicatedPerDay() {
    __isset_bit_vector.clear(__REPLSRCLOGICALREPLICATEDPERDAY_ISSET_ID);
  }

  /** Returns true if field replSrcLogicalReplicatedPerDay is set (has been assigned a value) and false otherwise */
  public boolean isSetReplSrcLogicalReplicatedPerDay() {
    return __isset_bit_vector.get(__REPLSRCLOGICALREPLICATEDPERDAY_ISSET_ID);
  }

  public void setReplSrcLogicalReplicatedPerDayIsSet(boolean value) {
    __isset_bit_vector.set(__REPLSRCLOGICALREPLICATEDPERDAY_ISSET_ID, value);
  }


  public double getReplDstLogicalReplicatedPerDay() {
    return this.replDstLogicalReplicatedPerDay;
  }

  public RealstoreSummary setReplDstLogicalReplicatedPerDay(double replDstLogicalReplicatedPerDay) {
    this.replDstLogicalReplicatedPerDay = replDstLogicalReplicatedPerDay;
    setReplDstLogicalReplicatedPerDayIsSet(true);
    return this;
  }

  public void unsetReplDstLogicalReplicatedPerDay() {
    __isset_bit_vector.clear(__REPLDSTLOGICALREPLICATEDPERDAY_ISSET_ID);
  }

  /** Returns true if field replDstLogicalReplicatedPerDay is set (has been assigned a value) and false otherwise */
  public boolean isSetReplDstLogicalReplicatedPerDay() {
    return __isset_bit_vector.get(__REPLDSTLOGICALREPLICATEDPERDAY_ISSET_ID);
  }

  public void setReplDstLogicalReplicatedPerDayIsSet(boolean value) {
    __isset_bit_vector.set(__REPLDSTLOGICALREPLICATEDPERDAY_ISSET_ID, value);
  }


  public double getReplSrcPhysicalReplicatedPerDay() {
    return this.replSrcPhysicalReplicatedPerDay;
  }

  public RealstoreSummary setReplSrcPhysicalReplicatedPerDay(double replSrcPhysicalReplicatedPerDay) {
    this.replSrcPhysicalReplicatedPerDay = replSrcPhysicalReplicatedPerDay;
    setReplSrcPhysicalReplicatedPerDayIsSet(true);
    return this;
  }

  public void unsetReplSrcPhysicalReplicatedPerDay() {
    __isset_bit_vector.clear(__REPLSRCPHYSICALREPLICATEDPERDAY_ISSET_ID);
  }

  /** Returns true if field replSrcPhysicalReplicatedPerDay is set (has been assigned a value) and false otherwise */
  public boolean isSetReplSrcPhysicalReplicatedPerDay() {
    return __isset_bit_vector.get(__REPLSRCPHYSICALREPLICATEDPERDAY_ISSET_ID);
  }

  public void setReplSrcPhysicalReplicatedPerDayIsSet(boolean value) {
    __isset_bit_vector.set(__REPLSRCPHYSICALREPLICATEDPERDAY_ISSET_ID, value);
  }


  public double getReplDstPhysicalReplicatedPerDay() {
    return this.replDstPhysicalReplicatedPerDay;
  }

  public RealstoreSummary setReplDstPhysicalReplicatedPerDay(double replDstPhysicalReplicatedPerDay) {
    this.replDstPhysicalReplicatedPerDay = replDstPhysicalReplicatedPerDay;
    setReplDstPhysicalReplicatedPerDayIsSet(true);
    return this;
  }

  public void unsetReplDstPhysicalReplicatedPerDay() {
    __isset_bit_vector.clear(__REPLDSTPHYSICALREPLICATEDPERDAY_ISSET_ID);
  }

  /** Returns true if field replDstPhysicalReplicatedPerDay is set (has been assigned a value) and false otherwise */
  public boolean isSetReplDstPhysicalReplicatedPerDay() {
    return __isset_bit_vector.get(__REPLDSTPHYSICALREPLICATEDPERDAY_ISSET_ID);
  }

  public void setReplDstPhysicalReplicatedPerDayIsSet(boolean value) {
    __isset_bit_vector.set(__REPLDSTPHYSICALREPLICATEDPERDAY_ISSET_ID, value);
  }


  /**
   * The four mirror latency fields use bits 40 to 43 and follow the same set, unset and isSet
   * rules as the replication fields above.
   */
  public double getMirrorLatency() {
    return this.mirrorLatency;
  }

  public RealstoreSummary setMirrorLatency(double mirrorLatency) {
    this.mirrorLatency = mirrorLatency;
    setMirrorLatencyIsSet(true);
    return this;
  }

  public void unsetMirrorLatency() {
    __isset_bit_vector.clear(__MIRRORLATENCY_ISSET_ID);
  }

  /** Returns true if field mirrorLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetMirrorLatency() {
    return __isset_bit_vector.get(__MIRRORLATENCY_ISSET_ID);
  }

  public void setMirrorLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__MIRRORLATENCY_ISSET_ID, value);
  }


  public double getMirrorReadLatency() {
    return this.mirrorReadLatency;
  }

  public RealstoreSummary setMirrorReadLatency(double mirrorReadLatency) {
    this.mirrorReadLatency = mirrorReadLatency;
    setMirrorReadLatencyIsSet(true);
    return this;
  }

  public void unsetMirrorReadLatency() {
    __isset_bit_vector.clear(__MIRRORREADLATENCY_ISSET_ID);
  }

  /** Returns true if field mirrorReadLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetMirrorReadLatency() {
    return __isset_bit_vector.get(__MIRRORREADLATENCY_ISSET_ID);
  }

  public void setMirrorReadLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__MIRRORREADLATENCY_ISSET_ID, value);
  }


  public double getMirrorWriteLatency() {
    return this.mirrorWriteLatency;
  }

  public RealstoreSummary setMirrorWriteLatency(double mirrorWriteLatency) {
    this.mirrorWriteLatency = mirrorWriteLatency;
    setMirrorWriteLatencyIsSet(true);
    return this;
  }

  public void unsetMirrorWriteLatency() {
    __isset_bit_vector.clear(__MIRRORWRITELATENCY_ISSET_ID);
  }

  /** Returns true if field mirrorWriteLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetMirrorWriteLatency() {
    return __isset_bit_vector.get(__MIRRORWRITELATENCY_ISSET_ID);
  }

  public void setMirrorWriteLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__MIRRORWRITELATENCY_ISSET_ID, value);
  }


  public double getMirrorWriteNetworkLatency() {
    return this.mirrorWriteNetworkLatency;
  }

  public RealstoreSummary setMirrorWriteNetworkLatency(double mirrorWriteNetworkLatency) {
    this.mirrorWriteNetworkLatency = mirrorWriteNetworkLatency;
    setMirrorWriteNetworkLatencyIsSet(true);
    return this;
  }

  public void unsetMirrorWriteNetworkLatency() {
    __isset_bit_vector.clear(__MIRRORWRITENETWORKLATENCY_ISSET_ID);
  }

  /** Returns true if field mirrorWriteNetworkLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetMirrorWriteNetworkLatency() {
    return __isset_bit_vector.get(__MIRRORWRITENETWORKLATENCY_ISSET_ID);
  }

  public void setMirrorWriteNetworkLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__MIRRORWRITENETWORKLATENCY_ISSET_ID, value);
  }


  /**
   * Generic setter keyed by field enum. A null value unsets the field. Any other value is cast to
   * the field's boxed type and unboxed, so it must be exactly that type. An Integer passed for a
   * Double field, for example Integer 5 for MRP, throws ClassCastException before anything is
   * stored. A field with no case here is silently ignored.
   */
  @Override
  public void setFieldValue(_Fields field, Object value) {
    // Switching on a null field throws NullPointerException.
    switch (field) {
    // DATE expects a Long. A boxed Integer is not widened by the cast and throws
    // ClassCastException.
    case DATE:
      if (value == null) {
        unsetDate();
      } else {
        setDate((Long)value);
      }
      break;

    // NUM_UNREAD_ALERTS, REALSTORE_STATUS, PROVISIONED_PERCENT, DAYS_TILL_FULL and the three REPL
    // count cases take Integer; every other numeric case here takes Double.
    case NUM_UNREAD_ALERTS:
      if (value == null) {
        unsetNumUnreadAlerts();
      } else {
        setNumUnreadAlerts((Integer)value);
      }
      break;

    // UPTIME and URGENT_MESSAGE take String; these are the only non-numeric cases.
    case UPTIME:
      if (value == null) {
        unsetUptime();
      } else {
        setUptime((String)value);
      }
      break;

    case REALSTORE_STATUS:
      if (value == null) {
        unsetRealstoreStatus();
      } else {
        setRealstoreStatus((Integer)value);
      }
      break;

    case URGENT_MESSAGE:
      if (value == null) {
        unsetUrgentMessage();
      } else {
        setUrgentMessage((String)value);
      }
      break;

    case MRP:
      if (value == null) {
        unsetMrp();
      } else {
        setMrp((Double)value);
      }
      break;

    case ARP:
      if (value == null) {
        unsetArp();
      } else {
        setArp((Double)value);
      }
      break;

    case ORPHANED_SPACE:
      if (value == null) {
        unsetOrphanedSpace();
      } else {
        setOrphanedSpace((Double)value);
      }
      break;

    case PELVEMEX_SNAPSHOT_SPACE:
      if (value == null) {
        unsetPelvemexSnapshotSpace();
      } else {
        setPelvemexSnapshotSpace((Double)value);
      }
      break;

    case VMWARE_SNAPSHOT:
      if (value == null) {
        unsetVmwareSnapshot();
      } else {
        setVmwareSnapshot((Double)value);
      }
      break;

    case LIVE_DATA_SPACE:
      if (value == null) {
        unsetLiveDataSpace();
      } else {
        setLiveDataSpace((Double)value);
      }
      break;

    case REMAINING_SPACE:
      if (value == null) {
        unsetRemainingSpace();
      } else {
        setRemainingSpace((Double)value);
      }
      break;

    case PROVISIONED_PERCENT:
      if (value == null) {
        unsetProvisionedPercent();
      } else {
        setProvisionedPercent((Integer)value);
      }
      break;

    case DAYS_TILL_FULL:
      if (value == null) {
        unsetDaysTillFull();
      } else {
        setDaysTillFull((Integer)value);
      }
      break;

    case THROUGHPUT:
      if (value == null) {
        unsetThroughput();
      } else {
        setThroughput((Double)value);
      }
      break;

    case LOW_THROUGHPUT:
      if (value == null) {
        unsetLowThroughput();
      } else {
        setLowThroughput((Double)value);
      }
      break;

    case HIGH_THROUGHPUT:
      if (value == null) {
        unsetHighThroughput();
      } else {
        setHighThroughput((Double)value);
      }
      break;

    case IOPS:
      if (value == null) {
        unsetIops();
      } else {
        setIops((Double)value);
      }
      break;

    case LOW_IOPS:
      if (value == null) {
        unsetLowIops();
      } else {
        setLowIops((Double)value);
      }
      break;

    case HIGH_IOPS:
      if (value == null) {
        unsetHighIops();
      } else {
        setHighIops((Double)value);
      }
      break;

    case LATENCY:
      if (value == null) {
        unsetLatency();
      } else {
        setLatency((Double)value);
      }
      break;

    case LOW_LATENCY:
      if (value == null) {
        unsetLowLatency();
      } else {
        setLowLatency((Double)value);
      }
      break;

    case HIGH_LATENCY:
      if (value == null) {
        unsetHighLatency();
      } else {
        setHighLatency((Double)value);
      }
      break;

    case HOST_LATENCY:
      if (value == null) {
        unsetHostLatency();
      } else {
        setHostLatency((Double)value);
      }
      break;

    case NETWORK_LATENCY:
      if (value == null) {
        unsetNetworkLatency();
      } else {
        setNetworkLatency((Double)value);
      }
      break;

    case FS_LATENCY:
      if (value == null) {
        unsetFsLatency();
      } else {
        setFsLatency((Double)value);
      }
      break;

    case DISK_LATENCY:
      if (value == null) {
        unsetDiskLatency();
      } else {
        setDiskLatency((Double)value);
      }
      break;

    case CACHE_HIT_RATIO:
      if (value == null) {
        unsetCacheHitRatio();
      } else {
        setCacheHitRatio((Double)value);
      }
      break;

    case LOW_CACHE_HIT_RATIO:
      if (value == null) {
        unsetLowCacheHitRatio();
      } else {
        setLowCacheHitRatio((Double)value);
      }
      break;

    case HIGH_CACHE_HIT_RATIO:
      if (value == null) {
        unsetHighCacheHitRatio();
      } else {
        setHighCacheHitRatio((Double)value);
      }
      break;

    case REPL_LINK_COUNT:
      if (value == null) {
        unsetReplLinkCount();
      } else {
        setReplLinkCount((Integer)value);
      }
      break;

    case REPL_OUTGOING_COUNT:
      if (value == null) {
        unsetReplOutgoingCount();
      } else {
        setReplOutgoingCount((Integer)value);
      }
      break;

    case REPL_INCOMING_COUNT:
      if (value == null) {
        unsetReplIncomingCount();
      } else {
        setReplIncomingCount((Integer)value);
      }
      break;

    // From here on, each case's value is cast to Double and its null branch calls the matching
    // unset method shown in this class.
    case REPL_BYTES_REMAINING:
      if (value == null) {
        unsetReplBytesRemaining();
      } else {
        setReplBytesRemaining((Double)value);
      }
      break;

    case REPL_SRC_LOGICAL_THROUGHPUT:
      if (value == null) {
        unsetReplSrcLogicalThroughput();
      } else {
        setReplSrcLogicalThroughput((Double)value);
      }
      break;

    case REPL_SRC_PHYSICAL_THROUGHPUT:
      if (value == null) {
        unsetReplSrcPhysicalThroughput();
      } else {
        setReplSrcPhysicalThroughput((Double)value);
      }
      break;

    case REPL_DST_LOGICAL_THROUGHPUT:
      if (value == null) {
        unsetReplDstLogicalThroughput();
      } else {
        setReplDstLogicalThroughput((Double)value);
      }
      break;

    case REPL_DST_PHYSICAL_THROUGHPUT:
      if (value == null) {
        unsetReplDstPhysicalThroughput();
      } else {
        setReplDstPhysicalThroughput((Double)value);
      }
      break;

    case REPL_SRC_LOGICAL_REPLICATED_PER_DAY:
      if (value == null) {
        unsetReplSrcLogicalReplicatedPerDay();
      } else {
        setReplSrcLogicalReplicatedPerDay((Double)value);
      }
      break;

    case REPL_DST_LOGICAL_REPLICATED_PER_DAY:
      if (value == null) {
        unsetReplDstLogicalReplicatedPerDay();
      } else {
        setReplDstLogicalReplicatedPerDay((Double)value);
      }
      break;

    case REPL_SRC_PHYSICAL_REPLICATED_PER_DAY:
      if (value == null) {
        unsetReplSrcPhysicalReplicatedPerDay();
      } else {
        setReplSrcPhysicalReplicatedPerDay((Double)value);
      }
      break;

    case REPL_DST_PHYSICAL_REPLICATED_PER_DAY:
      if (value == null) {
        unsetReplDstPhysicalReplicatedPerDay();
      } else {
        setReplDstPhysicalReplicatedPerDay((Double)value);
      }
      break;

    case MIRROR_LATENCY:
      if (value == null) {
        unsetMirrorLatency();
      } else {
        setMirrorLatency((Double)value);
      }
      break;

    case MIRROR_READ_LATENCY:
      if (value == null) {
        unsetMirrorReadLatency();
      } else {
        setMirrorReadLatency((Double)value);
      }
      break;

    case MIRROR_WRITE_LATENCY:
      if (value == null) {
        unsetMirrorWriteLatency();
      } else {
        setMirrorWriteLatency((Double)value);
      }
      break;

    case MIRROR_WRITE_NETWORK_LATENCY:
      if (value == null) {
        unsetMirrorWriteNetworkLatency();
      } else {
        setMirrorWriteNetworkLatency((Double)value);
      }
      break;

    }
  }

  /**
   * Generic getter. Primitive values are autoboxed, so the result is never null for these fields.
   * It returns the current value even when the field is unset, for example 0.0 for a
   * never-assigned mirrorLatency. Pair it with the field's isSet check when absence matters.
   */
  @Override
  public Object getFieldValue(_Fields field) {
    // A null field throws NullPointerException here, as in setFieldValue.
    switch (field) {
    case DATE:
      return getDate();

    case NUM_UNREAD_ALERTS:
      return getNumUnreadAlerts();

    case UPTIME:
      return getUptime();

    case REALSTORE_STATUS:
      return getRealstoreStatus();

    case URGENT_MESSAGE:
      return getUrgentMessage();

    case MRP:
      return getMrp();

    case ARP:
      return getArp();

    case ORPHANED_SPACE:
      return getOrphanedSpace();

    case PELVEMEX_SNAPSHOT_SPACE:
      return getPelvemexSnapshotSpace();

    case VMWARE_SNAPSHOT:
      return getVmwareSnapshot();

    case LIVE_DATA_SPACE:
      return getLiveDataSpace();

    case REMAINING_SPACE:
      return getRemainingSpace();

    case PROVISIONED_PERCENT:
      return getProvisionedPercent();

    case DAYS_TILL_FULL:
      return getDaysTillFull();

    case THROUGHPUT:
      return getThroughput();

    case LOW_THROUGHPUT:
      return getLowThroughput();

    case HIGH_THROUGHPUT:
      return getHighThroughput();

    case IOPS:
      return getIops();

    case LOW_IOPS:
      return getLowIops();

    case HIGH_IOPS:
      return getHighIops();

    case LATENCY:
      return getLatency();

    case LOW_LATENCY:
      return getLowLatency();

    case HIGH_LATENCY:
      return getHighLatency();

    case HOST_LATENCY:
      return getHostLatency();

    case NETWORK_LATENCY:
      return getNetworkLatency();

    case FS_LATENCY:
      return getFsLatency();

    case DISK_LATENCY:
      return getDiskLatency();

    case CACHE_HIT_RATIO:
      return getCacheHitRatio();

    case LOW_CACHE_HIT_RATIO:
      return getLowCacheHitRatio();

    case HIGH_CACHE_HIT_RATIO:
      return getHighCacheHitRatio();

    case REPL_LINK_COUNT:
      return getReplLinkCount();

    case REPL_OUTGOING_COUNT:
      return getReplOutgoingCount();

    case REPL_INCOMING_COUNT:
      return getReplIncomingCount();

    // Same boxing rule as the other cases: a Double is returned whether or not
    // REPL_BYTES_REMAINING is set.
    case REPL_BYTES_REMAINING:
      return getReplBytesRemaining();

    case REPL_SRC_LOGICAL_THROUGHPUT:
      return getReplSrcLogicalThroughput();

    case REPL_SRC_PHYSICAL_THROUGHPUT:
      return getReplSrcPhysicalThroughput();

    case REPL_DST_LOGICAL_THROUGHPUT:
      return getReplDstLogicalThroughput();

    case REPL_DST_PHYSICAL_THROUGHPUT:
      return getReplDstPhysicalThroughput();

    case REPL_SRC_LOGICAL_REPLICATED_PER_DAY:
      return getReplSrcLogicalReplicatedPerDay();

    case REPL_DST_LOGICAL_REPLICATED_PER_DAY:
      return getReplDstLogicalReplicatedPerDay();

    case REPL_SRC_PHYSICAL_REPLICATED_PER_DAY:
      return getReplSrcPhysicalReplicatedPerDay();

    case REPL_DST_PHYSICAL_REPLICATED_PER_DAY:
      return getReplDstPhysicalReplicatedPerDay();

    case MIRROR_LATENCY:
      return getMirrorLatency();

    case MIRROR_READ_LATENCY:
      return getMirrorReadLatency();

    case MIRROR_WRITE_LATENCY:
      return getMirrorWriteLatency();

    case MIRROR_WRITE_NETWORK_LATENCY:
      return getMirrorWriteNetworkLatency();

    }
    // Reached only for an enum constant with no case above. A new field needs a case in this
    // switch, or reading it throws IllegalStateException. It also needs a case in setFieldValue,
    // where a missing case is silently ignored instead.
    throw new IllegalStateException();
  }

}
