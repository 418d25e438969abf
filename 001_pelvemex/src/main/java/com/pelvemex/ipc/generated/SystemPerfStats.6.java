package com.pelvemex.ipc.generated;
import java.io.Serializable;
import java.util.BitSet;

import org.apache.thrift.TBase;

/**
 * Holds counters and space figures exchanged through Thrift, keyed by the nested _Fields type.
 * Every field is a primitive, so each has a bit in __isset_bit_vector recording whether a value
 * was assigned. A field holding 0 alone cannot tell "sent as zero" from "never sent".
 */
@SuppressWarnings("all")
public class SystemPerfStats
        implements TBase<SystemPerfStats, SystemPerfStats._Fields>, Serializable, Cloneable {

    /**
     * These fields are public. Writing one directly changes its value but not its isset bit, so
     * use the setters when the flag must follow the value.
     */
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

    /**
     * Each field has one bit at a fixed index, and this class uses indexes 18 through 47. The
     * indexes must stay unique, or setting or unsetting one field would flip another's flag. 68 is
     * only the starting size, since BitSet grows when a higher index is touched. A new instance
     * has every bit clear, so every isSet method returns false until a setter runs.
     */
    private BitSet __isset_bit_vector = new BitSet(68);

    /**
     * Sets or clears bit 18 only.
     */
    public void setRpcReadRecvOpsIsSet(boolean value) {
        __isset_bit_vector.set(18, value);
    }

    /**
     * Returns the raw field whether or not bit 19 is set. On a new object that has never been set,
     * this is 0.
     */
    public long getRpcReadRecvNs() {
        return this.rpcReadRecvNs;
    }

    /**
     * Stores the value and sets bit 19 in one step. It returns this so calls can be chained. For
     * example, new SystemPerfStats().setRpcReadRecvNs(5).setRpcReadOps(2) leaves bits 19 and 24
     * set. Any long is accepted, negative ones included.
     */
    public SystemPerfStats setRpcReadRecvNs(long rpcReadRecvNs) {
        this.rpcReadRecvNs = rpcReadRecvNs;
        setRpcReadRecvNsIsSet(true);
        return this;
    }

    /**
     * Clears only the flag. rpcReadRecvNs keeps its last value and getRpcReadRecvNs still returns
     * it, so check isSetRpcReadRecvNs before relying on the getter.
     */
    public void unsetRpcReadRecvNs() {
        __isset_bit_vector.clear(19);
    }

    /**
     * True only after a setter or setRpcReadRecvNsIsSet(true) and before the next unset. The
     * stored value plays no part, so a value set to 0 still reports true.
     */
    public boolean isSetRpcReadRecvNs() {
        return __isset_bit_vector.get(19);
    }

    /**
     * Changes the flag without touching the value. Passing true marks whatever the field currently
     * holds, such as the default 0, as present.
     */
    public void setRpcReadRecvNsIsSet(boolean value) {
        __isset_bit_vector.set(19, value);
    }

    /**
     * The same getter, setter, unset and isSet pattern repeats for each field below. Each field's
     * bit index is one higher than the previous field's, from rpcReadWaitNs on bit 20 to
     * rpcReadSendQNs on bit 47.
     */
    public long getRpcReadWaitNs() {
        return this.rpcReadWaitNs;
    }

    public SystemPerfStats setRpcReadWaitNs(long rpcReadWaitNs) {
        this.rpcReadWaitNs = rpcReadWaitNs;
        setRpcReadWaitNsIsSet(true);
        return this;
    }

    public void unsetRpcReadWaitNs() {
        __isset_bit_vector.clear(20);
    }

    public boolean isSetRpcReadWaitNs() {
        return __isset_bit_vector.get(20);
    }

    public void setRpcReadWaitNsIsSet(boolean value) {
        __isset_bit_vector.set(20, value);
    }

    public long getRpcReadNfsNs() {
        return this.rpcReadNfsNs;
    }

    public SystemPerfStats setRpcReadNfsNs(long rpcReadNfsNs) {
        this.rpcReadNfsNs = rpcReadNfsNs;
        setRpcReadNfsNsIsSet(true);
        return this;
    }

    public void unsetRpcReadNfsNs() {
        __isset_bit_vector.clear(21);
    }

    public boolean isSetRpcReadNfsNs() {
        return __isset_bit_vector.get(21);
    }

    public void setRpcReadNfsNsIsSet(boolean value) {
        __isset_bit_vector.set(21, value);
    }

    public long getRpcReadSendNs() {
        return this.rpcReadSendNs;
    }

    public SystemPerfStats setRpcReadSendNs(long rpcReadSendNs) {
        this.rpcReadSendNs = rpcReadSendNs;
        setRpcReadSendNsIsSet(true);
        return this;
    }

    public void unsetRpcReadSendNs() {
        __isset_bit_vector.clear(22);
    }

    public boolean isSetRpcReadSendNs() {
        return __isset_bit_vector.get(22);
    }

    public void setRpcReadSendNsIsSet(boolean value) {
        __isset_bit_vector.set(22, value);
    }

    public long getRpcReadBytes() {
        return this.rpcReadBytes;
    }

    public SystemPerfStats setRpcReadBytes(long rpcReadBytes) {
        this.rpcReadBytes = rpcReadBytes;
        setRpcReadBytesIsSet(true);
        return this;
    }

    public void unsetRpcReadBytes() {
        __isset_bit_vector.clear(23);
    }

    public boolean isSetRpcReadBytes() {
        return __isset_bit_vector.get(23);
    }

    public void setRpcReadBytesIsSet(boolean value) {
        __isset_bit_vector.set(23, value);
    }

    public long getRpcReadOps() {
        return this.rpcReadOps;
    }

    public SystemPerfStats setRpcReadOps(long rpcReadOps) {
        this.rpcReadOps = rpcReadOps;
        setRpcReadOpsIsSet(true);
        return this;
    }

    public void unsetRpcReadOps() {
        __isset_bit_vector.clear(24);
    }

    public boolean isSetRpcReadOps() {
        return __isset_bit_vector.get(24);
    }

    public void setRpcReadOpsIsSet(boolean value) {
        __isset_bit_vector.set(24, value);
    }

    /**
     * rpcReadNs is kept separately from the wait, nfs and send parts above and has its own flag,
     * bit 25. Setting the parts never sets this one.
     */
    public long getRpcReadNs() {
        return this.rpcReadNs;
    }

    public SystemPerfStats setRpcReadNs(long rpcReadNs) {
        this.rpcReadNs = rpcReadNs;
        setRpcReadNsIsSet(true);
        return this;
    }

    public void unsetRpcReadNs() {
        __isset_bit_vector.clear(25);
    }

    public boolean isSetRpcReadNs() {
        return __isset_bit_vector.get(25);
    }

    public void setRpcReadNsIsSet(boolean value) {
        __isset_bit_vector.set(25, value);
    }

    /**
     * rpcWriteRecvOps has no read-side counterpart among the fields here, and it takes bit 26.
     */
    public long getRpcWriteRecvOps() {
        return this.rpcWriteRecvOps;
    }

    public SystemPerfStats setRpcWriteRecvOps(long rpcWriteRecvOps) {
        this.rpcWriteRecvOps = rpcWriteRecvOps;
        setRpcWriteRecvOpsIsSet(true);
        return this;
    }

    public void unsetRpcWriteRecvOps() {
        __isset_bit_vector.clear(26);
    }

    public boolean isSetRpcWriteRecvOps() {
        return __isset_bit_vector.get(26);
    }

    public void setRpcWriteRecvOpsIsSet(boolean value) {
        __isset_bit_vector.set(26, value);
    }

    public long getRpcWriteRecvNs() {
        return this.rpcWriteRecvNs;
    }

    public SystemPerfStats setRpcWriteRecvNs(long rpcWriteRecvNs) {
        this.rpcWriteRecvNs = rpcWriteRecvNs;
        setRpcWriteRecvNsIsSet(true);
        return this;
    }

    public void unsetRpcWriteRecvNs() {
        __isset_bit_vector.clear(27);
    }

    public boolean isSetRpcWriteRecvNs() {
        return __isset_bit_vector.get(27);
    }

    public void setRpcWriteRecvNsIsSet(boolean value) {
        __isset_bit_vector.set(27, value);
    }

    public long getRpcWriteWaitNs() {
        return this.rpcWriteWaitNs;
    }

    public SystemPerfStats setRpcWriteWaitNs(long rpcWriteWaitNs) {
        this.rpcWriteWaitNs = rpcWriteWaitNs;
        setRpcWriteWaitNsIsSet(true);
        return this;
    }

    public void unsetRpcWriteWaitNs() {
        __isset_bit_vector.clear(28);
    }

    public boolean isSetRpcWriteWaitNs() {
        return __isset_bit_vector.get(28);
    }

    public void setRpcWriteWaitNsIsSet(boolean value) {
        __isset_bit_vector.set(28, value);
    }

    public long getRpcWriteNfsNs() {
        return this.rpcWriteNfsNs;
    }

    public SystemPerfStats setRpcWriteNfsNs(long rpcWriteNfsNs) {
        this.rpcWriteNfsNs = rpcWriteNfsNs;
        setRpcWriteNfsNsIsSet(true);
        return this;
    }

    public void unsetRpcWriteNfsNs() {
        __isset_bit_vector.clear(29);
    }

    public boolean isSetRpcWriteNfsNs() {
        return __isset_bit_vector.get(29);
    }

    public void setRpcWriteNfsNsIsSet(boolean value) {
        __isset_bit_vector.set(29, value);
    }

    public long getRpcWriteSendNs() {
        return this.rpcWriteSendNs;
    }

    public SystemPerfStats setRpcWriteSendNs(long rpcWriteSendNs) {
        this.rpcWriteSendNs = rpcWriteSendNs;
        setRpcWriteSendNsIsSet(true);
        return this;
    }

    public void unsetRpcWriteSendNs() {
        __isset_bit_vector.clear(30);
    }

    public boolean isSetRpcWriteSendNs() {
        return __isset_bit_vector.get(30);
    }

    public void setRpcWriteSendNsIsSet(boolean value) {
        __isset_bit_vector.set(30, value);
    }

    public long getRpcWriteBytes() {
        return this.rpcWriteBytes;
    }

    public SystemPerfStats setRpcWriteBytes(long rpcWriteBytes) {
        this.rpcWriteBytes = rpcWriteBytes;
        setRpcWriteBytesIsSet(true);
        return this;
    }

    public void unsetRpcWriteBytes() {
        __isset_bit_vector.clear(31);
    }

    public boolean isSetRpcWriteBytes() {
        return __isset_bit_vector.get(31);
    }

    public void setRpcWriteBytesIsSet(boolean value) {
        __isset_bit_vector.set(31, value);
    }

    public long getRpcWriteOps() {
        return this.rpcWriteOps;
    }

    public SystemPerfStats setRpcWriteOps(long rpcWriteOps) {
        this.rpcWriteOps = rpcWriteOps;
        setRpcWriteOpsIsSet(true);
        return this;
    }

    public void unsetRpcWriteOps() {
        __isset_bit_vector.clear(32);
    }

    public boolean isSetRpcWriteOps() {
        return __isset_bit_vector.get(32);
    }

    public void setRpcWriteOpsIsSet(boolean value) {
        __isset_bit_vector.set(32, value);
    }

    public long getRpcWriteNs() {
        return this.rpcWriteNs;
    }

    public SystemPerfStats setRpcWriteNs(long rpcWriteNs) {
        this.rpcWriteNs = rpcWriteNs;
        setRpcWriteNsIsSet(true);
        return this;
    }

    public void unsetRpcWriteNs() {
        __isset_bit_vector.clear(33);
    }

    public boolean isSetRpcWriteNs() {
        return __isset_bit_vector.get(33);
    }

    public void setRpcWriteNsIsSet(boolean value) {
        __isset_bit_vector.set(33, value);
    }

    public long getRealstoreFileReadSsdNs() {
        return this.realstoreFileReadSsdNs;
    }

    public SystemPerfStats setRealstoreFileReadSsdNs(long realstoreFileReadSsdNs) {
        this.realstoreFileReadSsdNs = realstoreFileReadSsdNs;
        setRealstoreFileReadSsdNsIsSet(true);
        return this;
    }

    public void unsetRealstoreFileReadSsdNs() {
        __isset_bit_vector.clear(34);
    }

    public boolean isSetRealstoreFileReadSsdNs() {
        return __isset_bit_vector.get(34);
    }

    public void setRealstoreFileReadSsdNsIsSet(boolean value) {
        __isset_bit_vector.set(34, value);
    }

    public long getRealstoreFileReadHddNs() {
        return this.realstoreFileReadHddNs;
    }

    public SystemPerfStats setRealstoreFileReadHddNs(long realstoreFileReadHddNs) {
        this.realstoreFileReadHddNs = realstoreFileReadHddNs;
        setRealstoreFileReadHddNsIsSet(true);
        return this;
    }

    public void unsetRealstoreFileReadHddNs() {
        __isset_bit_vector.clear(35);
    }

    public boolean isSetRealstoreFileReadHddNs() {
        return __isset_bit_vector.get(35);
    }

    public void setRealstoreFileReadHddNsIsSet(boolean value) {
        __isset_bit_vector.set(35, value);
    }

    public long getLogicalBytesRemaining() {
        return this.logicalBytesRemaining;
    }

    public SystemPerfStats setLogicalBytesRemaining(long logicalBytesRemaining) {
        this.logicalBytesRemaining = logicalBytesRemaining;
        setLogicalBytesRemainingIsSet(true);
        return this;
    }

    public void unsetLogicalBytesRemaining() {
        __isset_bit_vector.clear(36);
    }

    public boolean isSetLogicalBytesRemaining() {
        return __isset_bit_vector.get(36);
    }

    public void setLogicalBytesRemainingIsSet(boolean value) {
        __isset_bit_vector.set(36, value);
    }

    public long getSrcLogicalBytesReplicated() {
        return this.srcLogicalBytesReplicated;
    }

    public SystemPerfStats setSrcLogicalBytesReplicated(long srcLogicalBytesReplicated) {
        this.srcLogicalBytesReplicated = srcLogicalBytesReplicated;
        setSrcLogicalBytesReplicatedIsSet(true);
        return this;
    }

    public void unsetSrcLogicalBytesReplicated() {
        __isset_bit_vector.clear(37);
    }

    public boolean isSetSrcLogicalBytesReplicated() {
        return __isset_bit_vector.get(37);
    }

    public void setSrcLogicalBytesReplicatedIsSet(boolean value) {
        __isset_bit_vector.set(37, value);
    }

    public long getDstLogicalBytesReplicated() {
        return this.dstLogicalBytesReplicated;
    }

    public SystemPerfStats setDstLogicalBytesReplicated(long dstLogicalBytesReplicated) {
        this.dstLogicalBytesReplicated = dstLogicalBytesReplicated;
        setDstLogicalBytesReplicatedIsSet(true);
        return this;
    }

    public void unsetDstLogicalBytesReplicated() {
        __isset_bit_vector.clear(38);
    }

    public boolean isSetDstLogicalBytesReplicated() {
        return __isset_bit_vector.get(38);
    }

    public void setDstLogicalBytesReplicatedIsSet(boolean value) {
        __isset_bit_vector.set(38, value);
    }

    public long getSrcPhysicalBytesReplicated() {
        return this.srcPhysicalBytesReplicated;
    }

    public SystemPerfStats setSrcPhysicalBytesReplicated(long srcPhysicalBytesReplicated) {
        this.srcPhysicalBytesReplicated = srcPhysicalBytesReplicated;
        setSrcPhysicalBytesReplicatedIsSet(true);
        return this;
    }

    public void unsetSrcPhysicalBytesReplicated() {
        __isset_bit_vector.clear(39);
    }

    public boolean isSetSrcPhysicalBytesReplicated() {
        return __isset_bit_vector.get(39);
    }

    public void setSrcPhysicalBytesReplicatedIsSet(boolean value) {
        __isset_bit_vector.set(39, value);
    }

    public long getDstPhysicalBytesReplicated() {
        return this.dstPhysicalBytesReplicated;
    }

    public SystemPerfStats setDstPhysicalBytesReplicated(long dstPhysicalBytesReplicated) {
        this.dstPhysicalBytesReplicated = dstPhysicalBytesReplicated;
        setDstPhysicalBytesReplicatedIsSet(true);
        return this;
    }

    public void unsetDstPhysicalBytesReplicated() {
        __isset_bit_vector.clear(40);
    }

    public boolean isSetDstPhysicalBytesReplicated() {
        return __isset_bit_vector.get(40);
    }

    public void setDstPhysicalBytesReplicatedIsSet(boolean value) {
        __isset_bit_vector.set(40, value);
    }

    public long getTotalLivePhysicalSpaceUsed() {
        return this.totalLivePhysicalSpaceUsed;
    }

    public SystemPerfStats setTotalLivePhysicalSpaceUsed(long totalLivePhysicalSpaceUsed) {
        this.totalLivePhysicalSpaceUsed = totalLivePhysicalSpaceUsed;
        setTotalLivePhysicalSpaceUsedIsSet(true);
        return this;
    }

    public void unsetTotalLivePhysicalSpaceUsed() {
        __isset_bit_vector.clear(41);
    }

    public boolean isSetTotalLivePhysicalSpaceUsed() {
        return __isset_bit_vector.get(41);
    }

    public void setTotalLivePhysicalSpaceUsedIsSet(boolean value) {
        __isset_bit_vector.set(41, value);
    }

    public long getTotalSnapshotPhysicalSpaceUsed() {
        return this.totalSnapshotPhysicalSpaceUsed;
    }

    public SystemPerfStats setTotalSnapshotPhysicalSpaceUsed(long totalSnapshotPhysicalSpaceUsed) {
        this.totalSnapshotPhysicalSpaceUsed = totalSnapshotPhysicalSpaceUsed;
        setTotalSnapshotPhysicalSpaceUsedIsSet(true);
        return this;
    }

    public void unsetTotalSnapshotPhysicalSpaceUsed() {
        __isset_bit_vector.clear(42);
    }

    public boolean isSetTotalSnapshotPhysicalSpaceUsed() {
        return __isset_bit_vector.get(42);
    }

    public void setTotalSnapshotPhysicalSpaceUsedIsSet(boolean value) {
        __isset_bit_vector.set(42, value);
    }

    public double getCloneDedupFactor() {
        return this.cloneDedupFactor;
    }

    /**
     * Any double is stored as given, including NaN or a negative value, and bit 43 is set
     * regardless.
     */
    public SystemPerfStats setCloneDedupFactor(double cloneDedupFactor) {
        this.cloneDedupFactor = cloneDedupFactor;
        setCloneDedupFactorIsSet(true);
        return this;
    }

    public void unsetCloneDedupFactor() {
        __isset_bit_vector.clear(43);
    }

    public boolean isSetCloneDedupFactor() {
        return __isset_bit_vector.get(43);
    }

    public void setCloneDedupFactorIsSet(boolean value) {
        __isset_bit_vector.set(43, value);
    }

    public double getCompressionFactor() {
        return this.compressionFactor;
    }

    /**
     * Same as cloneDedupFactor but on bit 44. The default before any set is 0.0.
     */
    public SystemPerfStats setCompressionFactor(double compressionFactor) {
        this.compressionFactor = compressionFactor;
        setCompressionFactorIsSet(true);
        return this;
    }

    public void unsetCompressionFactor() {
        __isset_bit_vector.clear(44);
    }

    public boolean isSetCompressionFactor() {
        return __isset_bit_vector.get(44);
    }

    public void setCompressionFactorIsSet(boolean value) {
        __isset_bit_vector.set(44, value);
    }

    public long getTotalLogicalMappedSpaceUsed() {
        return this.totalLogicalMappedSpaceUsed;
    }

    public SystemPerfStats setTotalLogicalMappedSpaceUsed(long totalLogicalMappedSpaceUsed) {
        this.totalLogicalMappedSpaceUsed = totalLogicalMappedSpaceUsed;
        setTotalLogicalMappedSpaceUsedIsSet(true);
        return this;
    }

    public void unsetTotalLogicalMappedSpaceUsed() {
        __isset_bit_vector.clear(45);
    }

    public boolean isSetTotalLogicalMappedSpaceUsed() {
        return __isset_bit_vector.get(45);
    }

    public void setTotalLogicalMappedSpaceUsedIsSet(boolean value) {
        __isset_bit_vector.set(45, value);
    }

    public long getRpcReadAdmitQNs() {
        return this.rpcReadAdmitQNs;
    }

    public SystemPerfStats setRpcReadAdmitQNs(long rpcReadAdmitQNs) {
        this.rpcReadAdmitQNs = rpcReadAdmitQNs;
        setRpcReadAdmitQNsIsSet(true);
        return this;
    }

    public void unsetRpcReadAdmitQNs() {
        __isset_bit_vector.clear(46);
    }

    public boolean isSetRpcReadAdmitQNs() {
        return __isset_bit_vector.get(46);
    }

    public void setRpcReadAdmitQNsIsSet(boolean value) {
        __isset_bit_vector.set(46, value);
    }

    public long getRpcReadSendQNs() {
        return this.rpcReadSendQNs;
    }

    /**
     * Bit 47 is the highest index used here. A further field needs an index that no other field
     * uses.
     */
    public SystemPerfStats setRpcReadSendQNs(long rpcReadSendQNs) {
        this.rpcReadSendQNs = rpcReadSendQNs;
        setRpcReadSendQNsIsSet(true);
        return this;
    }

    public void unsetRpcReadSendQNs() {
        __isset_bit_vector.clear(47);
    }

    public boolean isSetRpcReadSendQNs() {
        return __isset_bit_vector.get(47);
    }

    public void setRpcReadSendQNsIsSet(boolean value) {
        __isset_bit_vector.set(47, value);
    }

}
