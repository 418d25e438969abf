package com.pelvemex.ipc.generated;

import java.util.BitSet;

/**
 * Each public field below has a presence bit in __isset_bit_vector. Presence is read from that
 * bit, not from the value, because a zero long or a 0.0 double is a legal value and cannot mark a
 * field as absent.
 */
@SuppressWarnings({ "cast", "rawtypes", "serial", "unchecked" })
public class SystemPerfStats implements org.apache.thrift.TBase<SystemPerfStats, SystemPerfStats._Fields>, java.io.Serializable, Cloneable {

  // These fields are public, so writing one directly leaves its presence bit unchanged. After a
  // direct write, isSet still reports false unless setXIsSet(true) is also called. The fluent
  // setters keep the value and the bit in step.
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

  // isset id assignments
  private static final int __RPCREADMAXQNS_ISSET_ID = 48;
  // Every field needs its own id. If two constants shared a number, setting or unsetting one field
  // would change the reported presence of the other. The ids run consecutively from 48 to 67, one
  // per field, in declaration order.
  private static final int __RPCREADQNS_ISSET_ID = 49;
  private static final int __RPCWRITEADMITQNS_ISSET_ID = 50;
  private static final int __RPCWRITESENDQNS_ISSET_ID = 51;
  private static final int __RPCWRITEMAXQNS_ISSET_ID = 52;
  private static final int __RPCWRITEQNS_ISSET_ID = 53;
  private static final int __RPCREADNORMALIZEDOPS_ISSET_ID = 54;
  private static final int __RPCWRITENORMALIZEDOPS_ISSET_ID = 55;
  private static final int __RPCREADNETWORKNS_ISSET_ID = 56;
  private static final int __RPCWRITENETWORKNS_ISSET_ID = 57;
  private static final int __TOTALLIVETHICKPROVISIONEDSPACEUSED_ISSET_ID = 58;
  private static final int __TOTALLOGICALUNIQUESPACEUSED_ISSET_ID = 59;
  private static final int __DEDUPFACTOR_ISSET_ID = 60;
  private static final int __RPCREADMIRROROVERHEADNS_ISSET_ID = 61;
  private static final int __RPCWRITEMIRROROVERHEADNS_ISSET_ID = 62;
  private static final int __RPCWRITEMIRRORRTTNS_ISSET_ID = 63;
  private static final int __WRITEOPSMIRRORED_ISSET_ID = 64;
  private static final int __READOPSMIRRORED_ISSET_ID = 65;
  private static final int __TOTALLOGICALMAPPEDSPACEUSEDWITHFULLSNAPSHOTS_ISSET_ID = 66;
  private static final int __SNAPSHOTSAVINGSFACTOR_ISSET_ID = 67;
  // Sized to 68 so the highest id, 67, fits without growth. BitSet grows on demand, so this size
  // is an initial capacity, not a limit. BitSet stores bits in 64-bit words, so 68 bits take two
  // words: ids 48 to 63 sit in the first word and 64 to 67 in the second. BitSet is Serializable,
  // so presence flags travel with the object under Java serialization.
  private BitSet __isset_bit_vector = new BitSet(68);

  // Returns the stored value whether or not the field is set. An unset field reads as its last
  // assigned value, or 0 if it was never assigned.
  public long getRpcReadMaxQNs() {
    return this.rpcReadMaxQNs;
  }

  // Stores the value and marks it present in one call, then returns this so calls can be chained.
  // For example, new SystemPerfStats().setRpcReadMaxQNs(5).setRpcReadQNs(7) leaves bits 48 and 49
  // set.
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcReadMaxQNs(long rpcReadMaxQNs) {
    this.rpcReadMaxQNs = rpcReadMaxQNs;
    setRpcReadMaxQNsIsSet(true);
    return this;
  }

  // Clears only the presence bit. The field keeps its value, so getRpcReadMaxQNs still returns it
  // afterwards. A caller that needs the old value gone must assign a new one separately.
  public void unsetRpcReadMaxQNs() {
    __isset_bit_vector.clear(__RPCREADMAXQNS_ISSET_ID);
  }

  /** Returns true if field rpcReadMaxQNs is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcReadMaxQNs() {
    return __isset_bit_vector.get(__RPCREADMAXQNS_ISSET_ID);
  }

  // Passing false is equivalent to unsetRpcReadMaxQNs. Passing true marks the current value
  // present without changing it, which is how a direct write to the public field becomes visible
  // to isSetRpcReadMaxQNs.
  public void setRpcReadMaxQNsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCREADMAXQNS_ISSET_ID, value);
  }

  // The same get, set, unset and isset pattern repeats for every field below, each bound to its
  // own id constant. When adding a field, its accessors must reference its own constant, not a
  // neighbour's, or presence tracking for both fields goes wrong.
  public long getRpcReadQNs() {
    return this.rpcReadQNs;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setRpcReadQNs(long rpcReadQNs) {
    this.rpcReadQNs = rpcReadQNs;
    setRpcReadQNsIsSet(true);
    return this;
  }

  public void unsetRpcReadQNs() {
    __isset_bit_vector.clear(__RPCREADQNS_ISSET_ID);
  }

  /** Returns true if field rpcReadQNs is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcReadQNs() {
    return __isset_bit_vector.get(__RPCREADQNS_ISSET_ID);
  }

  public void setRpcReadQNsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCREADQNS_ISSET_ID, value);
  }

  public long getRpcWriteAdmitQNs() {
    return this.rpcWriteAdmitQNs;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteAdmitQNs(long rpcWriteAdmitQNs) {
    this.rpcWriteAdmitQNs = rpcWriteAdmitQNs;
    setRpcWriteAdmitQNsIsSet(true);
    return this;
  }

  public void unsetRpcWriteAdmitQNs() {
    __isset_bit_vector.clear(__RPCWRITEADMITQNS_ISSET_ID);
  }

  /** Returns true if field rpcWriteAdmitQNs is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcWriteAdmitQNs() {
    return __isset_bit_vector.get(__RPCWRITEADMITQNS_ISSET_ID);
  }

  public void setRpcWriteAdmitQNsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCWRITEADMITQNS_ISSET_ID, value);
  }

  public long getRpcWriteSendQNs() {
    return this.rpcWriteSendQNs;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteSendQNs(long rpcWriteSendQNs) {
    this.rpcWriteSendQNs = rpcWriteSendQNs;
    setRpcWriteSendQNsIsSet(true);
    return this;
  }

  public void unsetRpcWriteSendQNs() {
    __isset_bit_vector.clear(__RPCWRITESENDQNS_ISSET_ID);
  }

  /** Returns true if field rpcWriteSendQNs is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcWriteSendQNs() {
    return __isset_bit_vector.get(__RPCWRITESENDQNS_ISSET_ID);
  }

  public void setRpcWriteSendQNsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCWRITESENDQNS_ISSET_ID, value);
  }

  public long getRpcWriteMaxQNs() {
    return this.rpcWriteMaxQNs;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteMaxQNs(long rpcWriteMaxQNs) {
    this.rpcWriteMaxQNs = rpcWriteMaxQNs;
    setRpcWriteMaxQNsIsSet(true);
    return this;
  }

  public void unsetRpcWriteMaxQNs() {
    __isset_bit_vector.clear(__RPCWRITEMAXQNS_ISSET_ID);
  }

  /** Returns true if field rpcWriteMaxQNs is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcWriteMaxQNs() {
    return __isset_bit_vector.get(__RPCWRITEMAXQNS_ISSET_ID);
  }

  public void setRpcWriteMaxQNsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCWRITEMAXQNS_ISSET_ID, value);
  }

  public long getRpcWriteQNs() {
    return this.rpcWriteQNs;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteQNs(long rpcWriteQNs) {
    this.rpcWriteQNs = rpcWriteQNs;
    setRpcWriteQNsIsSet(true);
    return this;
  }

  public void unsetRpcWriteQNs() {
    __isset_bit_vector.clear(__RPCWRITEQNS_ISSET_ID);
  }

  /** Returns true if field rpcWriteQNs is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcWriteQNs() {
    return __isset_bit_vector.get(__RPCWRITEQNS_ISSET_ID);
  }

  public void setRpcWriteQNsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCWRITEQNS_ISSET_ID, value);
  }

  public long getRpcReadNormalizedOps() {
    return this.rpcReadNormalizedOps;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setRpcReadNormalizedOps(long rpcReadNormalizedOps) {
    this.rpcReadNormalizedOps = rpcReadNormalizedOps;
    setRpcReadNormalizedOpsIsSet(true);
    return this;
  }

  public void unsetRpcReadNormalizedOps() {
    __isset_bit_vector.clear(__RPCREADNORMALIZEDOPS_ISSET_ID);
  }

  /** Returns true if field rpcReadNormalizedOps is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcReadNormalizedOps() {
    return __isset_bit_vector.get(__RPCREADNORMALIZEDOPS_ISSET_ID);
  }

  public void setRpcReadNormalizedOpsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCREADNORMALIZEDOPS_ISSET_ID, value);
  }

  public long getRpcWriteNormalizedOps() {
    return this.rpcWriteNormalizedOps;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteNormalizedOps(long rpcWriteNormalizedOps) {
    this.rpcWriteNormalizedOps = rpcWriteNormalizedOps;
    setRpcWriteNormalizedOpsIsSet(true);
    return this;
  }

  public void unsetRpcWriteNormalizedOps() {
    __isset_bit_vector.clear(__RPCWRITENORMALIZEDOPS_ISSET_ID);
  }

  /** Returns true if field rpcWriteNormalizedOps is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcWriteNormalizedOps() {
    return __isset_bit_vector.get(__RPCWRITENORMALIZEDOPS_ISSET_ID);
  }

  public void setRpcWriteNormalizedOpsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCWRITENORMALIZEDOPS_ISSET_ID, value);
  }

  public long getRpcReadNetworkNs() {
    return this.rpcReadNetworkNs;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setRpcReadNetworkNs(long rpcReadNetworkNs) {
    this.rpcReadNetworkNs = rpcReadNetworkNs;
    setRpcReadNetworkNsIsSet(true);
    return this;
  }

  public void unsetRpcReadNetworkNs() {
    __isset_bit_vector.clear(__RPCREADNETWORKNS_ISSET_ID);
  }

  /** Returns true if field rpcReadNetworkNs is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcReadNetworkNs() {
    return __isset_bit_vector.get(__RPCREADNETWORKNS_ISSET_ID);
  }

  public void setRpcReadNetworkNsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCREADNETWORKNS_ISSET_ID, value);
  }

  public long getRpcWriteNetworkNs() {
    return this.rpcWriteNetworkNs;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteNetworkNs(long rpcWriteNetworkNs) {
    this.rpcWriteNetworkNs = rpcWriteNetworkNs;
    setRpcWriteNetworkNsIsSet(true);
    return this;
  }

  public void unsetRpcWriteNetworkNs() {
    __isset_bit_vector.clear(__RPCWRITENETWORKNS_ISSET_ID);
  }

  /** Returns true if field rpcWriteNetworkNs is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcWriteNetworkNs() {
    return __isset_bit_vector.get(__RPCWRITENETWORKNS_ISSET_ID);
  }

  public void setRpcWriteNetworkNsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCWRITENETWORKNS_ISSET_ID, value);
  }

  public long getTotalLiveThickProvisionedSpaceUsed() {
    return this.totalLiveThickProvisionedSpaceUsed;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setTotalLiveThickProvisionedSpaceUsed(long totalLiveThickProvisionedSpaceUsed) {
    this.totalLiveThickProvisionedSpaceUsed = totalLiveThickProvisionedSpaceUsed;
    setTotalLiveThickProvisionedSpaceUsedIsSet(true);
    return this;
  }

  public void unsetTotalLiveThickProvisionedSpaceUsed() {
    __isset_bit_vector.clear(__TOTALLIVETHICKPROVISIONEDSPACEUSED_ISSET_ID);
  }

  /** Returns true if field totalLiveThickProvisionedSpaceUsed is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalLiveThickProvisionedSpaceUsed() {
    return __isset_bit_vector.get(__TOTALLIVETHICKPROVISIONEDSPACEUSED_ISSET_ID);
  }

  public void setTotalLiveThickProvisionedSpaceUsedIsSet(boolean value) {
    __isset_bit_vector.set(__TOTALLIVETHICKPROVISIONEDSPACEUSED_ISSET_ID, value);
  }

  public long getTotalLogicalUniqueSpaceUsed() {
    return this.totalLogicalUniqueSpaceUsed;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setTotalLogicalUniqueSpaceUsed(long totalLogicalUniqueSpaceUsed) {
    this.totalLogicalUniqueSpaceUsed = totalLogicalUniqueSpaceUsed;
    setTotalLogicalUniqueSpaceUsedIsSet(true);
    return this;
  }

  public void unsetTotalLogicalUniqueSpaceUsed() {
    __isset_bit_vector.clear(__TOTALLOGICALUNIQUESPACEUSED_ISSET_ID);
  }

  /** Returns true if field totalLogicalUniqueSpaceUsed is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalLogicalUniqueSpaceUsed() {
    return __isset_bit_vector.get(__TOTALLOGICALUNIQUESPACEUSED_ISSET_ID);
  }

  public void setTotalLogicalUniqueSpaceUsedIsSet(boolean value) {
    __isset_bit_vector.set(__TOTALLOGICALUNIQUESPACEUSED_ISSET_ID, value);
  }

  // dedupFactor is a double, so an unset or never-assigned field reads as 0.0. Check
  // isSetDedupFactor before treating 0.0 as a real value.
  public double getDedupFactor() {
    return this.dedupFactor;
  }

  // Any double, including NaN or a negative number, marks the field present, because the setter
  // does not check its range.
  public com.pelvemex.ipc.generated.SystemPerfStats setDedupFactor(double dedupFactor) {
    this.dedupFactor = dedupFactor;
    setDedupFactorIsSet(true);
    return this;
  }

  public void unsetDedupFactor() {
    __isset_bit_vector.clear(__DEDUPFACTOR_ISSET_ID);
  }

  /** Returns true if field dedupFactor is set (has been assigned a value) and false otherwise */
  public boolean isSetDedupFactor() {
    return __isset_bit_vector.get(__DEDUPFACTOR_ISSET_ID);
  }

  public void setDedupFactorIsSet(boolean value) {
    __isset_bit_vector.set(__DEDUPFACTOR_ISSET_ID, value);
  }

  public long getRpcReadMirrorOverheadNs() {
    return this.rpcReadMirrorOverheadNs;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setRpcReadMirrorOverheadNs(long rpcReadMirrorOverheadNs) {
    this.rpcReadMirrorOverheadNs = rpcReadMirrorOverheadNs;
    setRpcReadMirrorOverheadNsIsSet(true);
    return this;
  }

  public void unsetRpcReadMirrorOverheadNs() {
    __isset_bit_vector.clear(__RPCREADMIRROROVERHEADNS_ISSET_ID);
  }

  /** Returns true if field rpcReadMirrorOverheadNs is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcReadMirrorOverheadNs() {
    return __isset_bit_vector.get(__RPCREADMIRROROVERHEADNS_ISSET_ID);
  }

  public void setRpcReadMirrorOverheadNsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCREADMIRROROVERHEADNS_ISSET_ID, value);
  }

  public long getRpcWriteMirrorOverheadNs() {
    return this.rpcWriteMirrorOverheadNs;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteMirrorOverheadNs(long rpcWriteMirrorOverheadNs) {
    this.rpcWriteMirrorOverheadNs = rpcWriteMirrorOverheadNs;
    setRpcWriteMirrorOverheadNsIsSet(true);
    return this;
  }

  public void unsetRpcWriteMirrorOverheadNs() {
    __isset_bit_vector.clear(__RPCWRITEMIRROROVERHEADNS_ISSET_ID);
  }

  /** Returns true if field rpcWriteMirrorOverheadNs is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcWriteMirrorOverheadNs() {
    return __isset_bit_vector.get(__RPCWRITEMIRROROVERHEADNS_ISSET_ID);
  }

  public void setRpcWriteMirrorOverheadNsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCWRITEMIRROROVERHEADNS_ISSET_ID, value);
  }

  public long getRpcWriteMirrorRttNs() {
    return this.rpcWriteMirrorRttNs;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteMirrorRttNs(long rpcWriteMirrorRttNs) {
    this.rpcWriteMirrorRttNs = rpcWriteMirrorRttNs;
    setRpcWriteMirrorRttNsIsSet(true);
    return this;
  }

  public void unsetRpcWriteMirrorRttNs() {
    __isset_bit_vector.clear(__RPCWRITEMIRRORRTTNS_ISSET_ID);
  }

  /** Returns true if field rpcWriteMirrorRttNs is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcWriteMirrorRttNs() {
    return __isset_bit_vector.get(__RPCWRITEMIRRORRTTNS_ISSET_ID);
  }

  public void setRpcWriteMirrorRttNsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCWRITEMIRRORRTTNS_ISSET_ID, value);
  }

  public long getWriteOpsMirrored() {
    return this.writeOpsMirrored;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setWriteOpsMirrored(long writeOpsMirrored) {
    this.writeOpsMirrored = writeOpsMirrored;
    setWriteOpsMirroredIsSet(true);
    return this;
  }

  public void unsetWriteOpsMirrored() {
    __isset_bit_vector.clear(__WRITEOPSMIRRORED_ISSET_ID);
  }

  /** Returns true if field writeOpsMirrored is set (has been assigned a value) and false otherwise */
  public boolean isSetWriteOpsMirrored() {
    return __isset_bit_vector.get(__WRITEOPSMIRRORED_ISSET_ID);
  }

  public void setWriteOpsMirroredIsSet(boolean value) {
    __isset_bit_vector.set(__WRITEOPSMIRRORED_ISSET_ID, value);
  }

  public long getReadOpsMirrored() {
    return this.readOpsMirrored;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setReadOpsMirrored(long readOpsMirrored) {
    this.readOpsMirrored = readOpsMirrored;
    setReadOpsMirroredIsSet(true);
    return this;
  }

  public void unsetReadOpsMirrored() {
    __isset_bit_vector.clear(__READOPSMIRRORED_ISSET_ID);
  }

  /** Returns true if field readOpsMirrored is set (has been assigned a value) and false otherwise */
  public boolean isSetReadOpsMirrored() {
    return __isset_bit_vector.get(__READOPSMIRRORED_ISSET_ID);
  }

  public void setReadOpsMirroredIsSet(boolean value) {
    __isset_bit_vector.set(__READOPSMIRRORED_ISSET_ID, value);
  }

  public long getTotalLogicalMappedSpaceUsedWithFullSnapshots() {
    return this.totalLogicalMappedSpaceUsedWithFullSnapshots;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setTotalLogicalMappedSpaceUsedWithFullSnapshots(long totalLogicalMappedSpaceUsedWithFullSnapshots) {
    this.totalLogicalMappedSpaceUsedWithFullSnapshots = totalLogicalMappedSpaceUsedWithFullSnapshots;
    setTotalLogicalMappedSpaceUsedWithFullSnapshotsIsSet(true);
    return this;
  }

  public void unsetTotalLogicalMappedSpaceUsedWithFullSnapshots() {
    __isset_bit_vector.clear(__TOTALLOGICALMAPPEDSPACEUSEDWITHFULLSNAPSHOTS_ISSET_ID);
  }

  /** Returns true if field totalLogicalMappedSpaceUsedWithFullSnapshots is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalLogicalMappedSpaceUsedWithFullSnapshots() {
    return __isset_bit_vector.get(__TOTALLOGICALMAPPEDSPACEUSEDWITHFULLSNAPSHOTS_ISSET_ID);
  }

  public void setTotalLogicalMappedSpaceUsedWithFullSnapshotsIsSet(boolean value) {
    __isset_bit_vector.set(__TOTALLOGICALMAPPEDSPACEUSEDWITHFULLSNAPSHOTS_ISSET_ID, value);
  }

  // As with dedupFactor, a 0.0 here cannot be told apart from an unset field without
  // isSetSnapshotSavingsFactor.
  public double getSnapshotSavingsFactor() {
    return this.snapshotSavingsFactor;
  }

  public com.pelvemex.ipc.generated.SystemPerfStats setSnapshotSavingsFactor(double snapshotSavingsFactor) {
    this.snapshotSavingsFactor = snapshotSavingsFactor;
    setSnapshotSavingsFactorIsSet(true);
    return this;
  }

  public void unsetSnapshotSavingsFactor() {
    __isset_bit_vector.clear(__SNAPSHOTSAVINGSFACTOR_ISSET_ID);
  }

  /** Returns true if field snapshotSavingsFactor is set (has been assigned a value) and false otherwise */
  public boolean isSetSnapshotSavingsFactor() {
    return __isset_bit_vector.get(__SNAPSHOTSAVINGSFACTOR_ISSET_ID);
  }

  public void setSnapshotSavingsFactorIsSet(boolean value) {
    __isset_bit_vector.set(__SNAPSHOTSAVINGSFACTOR_ISSET_ID, value);
  }
}
