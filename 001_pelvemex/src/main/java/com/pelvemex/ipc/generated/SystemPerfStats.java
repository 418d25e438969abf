package com.pelvemex.ipc.generated;
import java.io.Serializable;

import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TStruct;

/**
 * Thrift struct that carries a set of system-wide performance and space counters. Every value is a
 * primitive (64-bit integers plus a few doubles), so the class keeps separate isset ids to track
 * which fields were actually assigned. It is Serializable and Cloneable in addition to
 * implementing TBase.
 */
public class SystemPerfStats
    implements
        org.apache.thrift.TBase<SystemPerfStats, SystemPerfStats._Fields>,
        java.io.Serializable,
        Cloneable {
    /**
     * The struct name written by protocols that record struct names. Binary and compact encodings
     * identify fields by id and type, not by this string.
     */
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct(
            "SystemPerfStats");

    /**
     * Each descriptor's short id is the field's identity on the wire, and the TType tells a reader
     * how many bytes to consume. Changing the id or type of an existing field makes peers that use
     * the old definition misread or skip it. New fields need fresh ids.
     */
    private static final org.apache.thrift.protocol.TField TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "timestamp", org.apache.thrift.protocol.TType.I64, (short) 1);
    private static final org.apache.thrift.protocol.TField COUNTER_BASE_TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "counter_base_timestamp", org.apache.thrift.protocol.TType.I64,
            (short) 2);
    private static final org.apache.thrift.protocol.TField WRITE_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "write_bytes", org.apache.thrift.protocol.TType.I64, (short) 3);
    private static final org.apache.thrift.protocol.TField READ_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "read_bytes", org.apache.thrift.protocol.TType.I64, (short) 4);
    private static final org.apache.thrift.protocol.TField CACHE_READ_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "cache_read_bytes", org.apache.thrift.protocol.TType.I64, (short) 5);
    /**
     * Field ids are not contiguous: write_operations is 6 and read_operations is 8, so id 7 is not
     * used by any field here. Giving 7 to a new field could clash with data that peers still send
     * under that id.
     */
    private static final org.apache.thrift.protocol.TField WRITE_OPERATIONS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "write_operations", org.apache.thrift.protocol.TType.I64, (short) 6);
    private static final org.apache.thrift.protocol.TField READ_OPERATIONS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "read_operations", org.apache.thrift.protocol.TType.I64, (short) 8);
    private static final org.apache.thrift.protocol.TField WRITE_LATENCY_US_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "write_latency_us", org.apache.thrift.protocol.TType.I64, (short) 9);
    private static final org.apache.thrift.protocol.TField READ_LATENCY_US_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "read_latency_us", org.apache.thrift.protocol.TType.I64, (short) 10);
    private static final org.apache.thrift.protocol.TField TOTAL_LIVE_LOGICAL_SPACE_USED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "totalLiveLogicalSpaceUsed", org.apache.thrift.protocol.TType.I64,
            (short) 11);
    private static final org.apache.thrift.protocol.TField TOTAL_SNAPSHOT_LOGICAL_SPACE_USED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "totalSnapshotLogicalSpaceUsed", org.apache.thrift.protocol.TType.I64,
            (short) 12);
    private static final org.apache.thrift.protocol.TField BYTES_IN_FLASH_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "bytes_in_flash", org.apache.thrift.protocol.TType.I64, (short) 13);
    /**
     * Id 14 is also skipped (bytes_in_flash is 13, write_operations_extent is 15). The same rule
     * as for id 7 applies before reusing it.
     */
    private static final org.apache.thrift.protocol.TField WRITE_OPERATIONS_EXTENT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "write_operations_extent", org.apache.thrift.protocol.TType.I64,
            (short) 15);
    private static final org.apache.thrift.protocol.TField READ_OPERATIONS_EXTENT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "read_operations_extent", org.apache.thrift.protocol.TType.I64,
            (short) 16);
    private static final org.apache.thrift.protocol.TField RPC_READ_OPERATIONS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpc_read_operations", org.apache.thrift.protocol.TType.I64,
            (short) 17);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_OPERATIONS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpc_write_operations", org.apache.thrift.protocol.TType.I64,
            (short) 18);
    private static final org.apache.thrift.protocol.TField RPC_READ_LATENCY_US_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpc_read_latency_us", org.apache.thrift.protocol.TType.I64,
            (short) 19);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_LATENCY_US_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpc_write_latency_us", org.apache.thrift.protocol.TType.I64,
            (short) 20);
    private static final org.apache.thrift.protocol.TField RPC_READ_RECV_OPS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadRecvOps", org.apache.thrift.protocol.TType.I64, (short) 21);
    private static final org.apache.thrift.protocol.TField RPC_READ_RECV_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadRecvNs", org.apache.thrift.protocol.TType.I64, (short) 22);
    private static final org.apache.thrift.protocol.TField RPC_READ_WAIT_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadWaitNs", org.apache.thrift.protocol.TType.I64, (short) 23);
    private static final org.apache.thrift.protocol.TField RPC_READ_NFS_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadNfsNs", org.apache.thrift.protocol.TType.I64, (short) 24);
    private static final org.apache.thrift.protocol.TField RPC_READ_SEND_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadSendNs", org.apache.thrift.protocol.TType.I64, (short) 25);
    private static final org.apache.thrift.protocol.TField RPC_READ_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadBytes", org.apache.thrift.protocol.TType.I64, (short) 26);
    private static final org.apache.thrift.protocol.TField RPC_READ_OPS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadOps", org.apache.thrift.protocol.TType.I64, (short) 27);
    private static final org.apache.thrift.protocol.TField RPC_READ_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadNs", org.apache.thrift.protocol.TType.I64, (short) 28);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_RECV_OPS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteRecvOps", org.apache.thrift.protocol.TType.I64, (short) 29);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_RECV_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteRecvNs", org.apache.thrift.protocol.TType.I64, (short) 30);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_WAIT_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteWaitNs", org.apache.thrift.protocol.TType.I64, (short) 31);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_NFS_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteNfsNs", org.apache.thrift.protocol.TType.I64, (short) 32);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_SEND_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteSendNs", org.apache.thrift.protocol.TType.I64, (short) 33);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteBytes", org.apache.thrift.protocol.TType.I64, (short) 34);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_OPS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteOps", org.apache.thrift.protocol.TType.I64, (short) 35);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteNs", org.apache.thrift.protocol.TType.I64, (short) 36);
    private static final org.apache.thrift.protocol.TField REALSTORE_FILE_READ_SSD_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "realstoreFileReadSsdNs", org.apache.thrift.protocol.TType.I64,
            (short) 37);
    private static final org.apache.thrift.protocol.TField REALSTORE_FILE_READ_HDD_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "realstoreFileReadHddNs", org.apache.thrift.protocol.TType.I64,
            (short) 38);
    private static final org.apache.thrift.protocol.TField LOGICAL_BYTES_REMAINING_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "logicalBytesRemaining", org.apache.thrift.protocol.TType.I64,
            (short) 39);
    private static final org.apache.thrift.protocol.TField SRC_LOGICAL_BYTES_REPLICATED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "srcLogicalBytesReplicated", org.apache.thrift.protocol.TType.I64,
            (short) 40);
    private static final org.apache.thrift.protocol.TField DST_LOGICAL_BYTES_REPLICATED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "dstLogicalBytesReplicated", org.apache.thrift.protocol.TType.I64,
            (short) 41);
    private static final org.apache.thrift.protocol.TField SRC_PHYSICAL_BYTES_REPLICATED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "srcPhysicalBytesReplicated", org.apache.thrift.protocol.TType.I64,
            (short) 42);
    private static final org.apache.thrift.protocol.TField DST_PHYSICAL_BYTES_REPLICATED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "dstPhysicalBytesReplicated", org.apache.thrift.protocol.TType.I64,
            (short) 43);
    private static final org.apache.thrift.protocol.TField TOTAL_LIVE_PHYSICAL_SPACE_USED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "totalLivePhysicalSpaceUsed", org.apache.thrift.protocol.TType.I64,
            (short) 44);
    private static final org.apache.thrift.protocol.TField TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "totalSnapshotPhysicalSpaceUsed",
            org.apache.thrift.protocol.TType.I64, (short) 45);
    /**
     * Only four fields are DOUBLE: cloneDedupFactor (46), compressionFactor (47), dedupFactor (63)
     * and snapshotSavingsFactor (70). All others are I64. The Java field type must stay in step
     * with the TType, so double pairs with DOUBLE and long pairs with I64.
     */
    private static final org.apache.thrift.protocol.TField CLONE_DEDUP_FACTOR_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "cloneDedupFactor", org.apache.thrift.protocol.TType.DOUBLE,
            (short) 46);
    private static final org.apache.thrift.protocol.TField COMPRESSION_FACTOR_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "compressionFactor", org.apache.thrift.protocol.TType.DOUBLE,
            (short) 47);
    private static final org.apache.thrift.protocol.TField TOTAL_LOGICAL_MAPPED_SPACE_USED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "totalLogicalMappedSpaceUsed", org.apache.thrift.protocol.TType.I64,
            (short) 48);
    private static final org.apache.thrift.protocol.TField RPC_READ_ADMIT_QNS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadAdmitQNs", org.apache.thrift.protocol.TType.I64, (short) 49);
    private static final org.apache.thrift.protocol.TField RPC_READ_SEND_QNS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadSendQNs", org.apache.thrift.protocol.TType.I64, (short) 50);
    private static final org.apache.thrift.protocol.TField RPC_READ_MAX_QNS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadMaxQNs", org.apache.thrift.protocol.TType.I64, (short) 51);
    private static final org.apache.thrift.protocol.TField RPC_READ_QNS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadQNs", org.apache.thrift.protocol.TType.I64, (short) 52);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_ADMIT_QNS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteAdmitQNs", org.apache.thrift.protocol.TType.I64, (short) 53);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_SEND_QNS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteSendQNs", org.apache.thrift.protocol.TType.I64, (short) 54);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_MAX_QNS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteMaxQNs", org.apache.thrift.protocol.TType.I64, (short) 55);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_QNS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteQNs", org.apache.thrift.protocol.TType.I64, (short) 56);
    private static final org.apache.thrift.protocol.TField RPC_READ_NORMALIZED_OPS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadNormalizedOps", org.apache.thrift.protocol.TType.I64,
            (short) 57);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_NORMALIZED_OPS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteNormalizedOps", org.apache.thrift.protocol.TType.I64,
            (short) 58);
    private static final org.apache.thrift.protocol.TField RPC_READ_NETWORK_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadNetworkNs", org.apache.thrift.protocol.TType.I64,
            (short) 59);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_NETWORK_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteNetworkNs", org.apache.thrift.protocol.TType.I64,
            (short) 60);
    private static final org.apache.thrift.protocol.TField TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "totalLiveThickProvisionedSpaceUsed",
            org.apache.thrift.protocol.TType.I64, (short) 61);
    private static final org.apache.thrift.protocol.TField TOTAL_LOGICAL_UNIQUE_SPACE_USED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "totalLogicalUniqueSpaceUsed", org.apache.thrift.protocol.TType.I64,
            (short) 62);
    /**
     * The wire id 63 here is unrelated to the isset id 63, which belongs to rpcWriteMirrorRttNs.
     * The two numbering schemes are independent.
     */
    private static final org.apache.thrift.protocol.TField DEDUP_FACTOR_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "dedupFactor", org.apache.thrift.protocol.TType.DOUBLE, (short) 63);
    private static final org.apache.thrift.protocol.TField RPC_READ_MIRROR_OVERHEAD_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcReadMirrorOverheadNs", org.apache.thrift.protocol.TType.I64,
            (short) 64);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_MIRROR_OVERHEAD_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteMirrorOverheadNs", org.apache.thrift.protocol.TType.I64,
            (short) 65);
    private static final org.apache.thrift.protocol.TField RPC_WRITE_MIRROR_RTT_NS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "rpcWriteMirrorRttNs", org.apache.thrift.protocol.TType.I64,
            (short) 66);
    private static final org.apache.thrift.protocol.TField WRITE_OPS_MIRRORED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "writeOpsMirrored", org.apache.thrift.protocol.TType.I64,
            (short) 67);
    private static final org.apache.thrift.protocol.TField READ_OPS_MIRRORED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "readOpsMirrored", org.apache.thrift.protocol.TType.I64, (short) 68);
    private static final org.apache.thrift.protocol.TField TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "totalLogicalMappedSpaceUsedWithFullSnapshots",
            org.apache.thrift.protocol.TType.I64, (short) 69);
    /**
     * Id 70 is the highest wire id in this struct. That makes 68 fields, since ids 1 to 70 are
     * used except 7 and 14.
     */
    private static final org.apache.thrift.protocol.TField SNAPSHOT_SAVINGS_FACTOR_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "snapshotSavingsFactor", org.apache.thrift.protocol.TType.DOUBLE,
            (short) 70);

    /**
     * Public mutable fields in the same order as the descriptors. As Java primitives they start at
     * 0 or 0.0, so a field that was never assigned has the same value as one explicitly set to
     * zero. Only the isset flag tells the two apart.
     */
    public long timestamp;
    public long counter_base_timestamp;
    public long write_bytes;
    public long read_bytes;
    public long cache_read_bytes;
    public long write_operations;
    public long read_operations;
    /**
     * The unit suffixes differ between fields: some names end in _us and others in Ns. Values are
     * stored as given with no conversion between them.
     */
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
     * The double fields default to 0.0 like the longs, and they also have their own isset ids (43,
     * 44, 60 and 67).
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

    // isset id assignments
    private static final int __TIMESTAMP_ISSET_ID = 0;
    /**
     * Isset ids run densely from 0 to 67, one per field, in declaration order. They do not match
     * wire ids once the gaps start. For example, read_operations has wire id 8 but isset id 6, and
     * snapshotSavingsFactor has wire id 70 but isset id 67. A new field must append the next isset
     * id, 68, rather than reuse its wire id.
     */
    private static final int __COUNTER_BASE_TIMESTAMP_ISSET_ID = 1;
    private static final int __WRITE_BYTES_ISSET_ID = 2;
    private static final int __READ_BYTES_ISSET_ID = 3;
    private static final int __CACHE_READ_BYTES_ISSET_ID = 4;
    private static final int __WRITE_OPERATIONS_ISSET_ID = 5;
    /**
     * This is the first place where the isset id and the wire id drift by two (6 versus 8),
     * because wire id 7 is skipped while isset ids stay contiguous.
     */
    private static final int __READ_OPERATIONS_ISSET_ID = 6;
    private static final int __WRITE_LATENCY_US_ISSET_ID = 7;
    private static final int __READ_LATENCY_US_ISSET_ID = 8;
    private static final int __TOTALLIVELOGICALSPACEUSED_ISSET_ID = 9;
    private static final int __TOTALSNAPSHOTLOGICALSPACEUSED_ISSET_ID = 10;
    private static final int __BYTES_IN_FLASH_ISSET_ID = 11;
    private static final int __WRITE_OPERATIONS_EXTENT_ISSET_ID = 12;
    private static final int __READ_OPERATIONS_EXTENT_ISSET_ID = 13;
    /**
     * The offset grows to three here (isset id 14 versus wire id 17) after the second skipped wire
     * id, 14.
     */
    private static final int __RPC_READ_OPERATIONS_ISSET_ID = 14;
    private static final int __RPC_WRITE_OPERATIONS_ISSET_ID = 15;
    private static final int __RPC_READ_LATENCY_US_ISSET_ID = 16;
    private static final int __RPC_WRITE_LATENCY_US_ISSET_ID = 17;
    private static final int __RPCREADRECVOPS_ISSET_ID = 18;
    private static final int __RPCREADRECVNS_ISSET_ID = 19;
    private static final int __RPCREADWAITNS_ISSET_ID = 20;
    private static final int __RPCREADNFSNS_ISSET_ID = 21;
    private static final int __RPCREADSENDNS_ISSET_ID = 22;
    private static final int __RPCREADBYTES_ISSET_ID = 23;
    private static final int __RPCREADOPS_ISSET_ID = 24;
    private static final int __RPCREADNS_ISSET_ID = 25;
    private static final int __RPCWRITERECVOPS_ISSET_ID = 26;
    private static final int __RPCWRITERECVNS_ISSET_ID = 27;
    private static final int __RPCWRITEWAITNS_ISSET_ID = 28;
    private static final int __RPCWRITENFSNS_ISSET_ID = 29;
    private static final int __RPCWRITESENDNS_ISSET_ID = 30;
    private static final int __RPCWRITEBYTES_ISSET_ID = 31;
    private static final int __RPCWRITEOPS_ISSET_ID = 32;
    private static final int __RPCWRITENS_ISSET_ID = 33;
    private static final int __REALSTOREFILEREADSSDNS_ISSET_ID = 34;
    private static final int __REALSTOREFILEREADHDDNS_ISSET_ID = 35;
    private static final int __LOGICALBYTESREMAINING_ISSET_ID = 36;
    private static final int __SRCLOGICALBYTESREPLICATED_ISSET_ID = 37;
    private static final int __DSTLOGICALBYTESREPLICATED_ISSET_ID = 38;
    private static final int __SRCPHYSICALBYTESREPLICATED_ISSET_ID = 39;
    private static final int __DSTPHYSICALBYTESREPLICATED_ISSET_ID = 40;
    private static final int __TOTALLIVEPHYSICALSPACEUSED_ISSET_ID = 41;
    private static final int __TOTALSNAPSHOTPHYSICALSPACEUSED_ISSET_ID = 42;
    private static final int __CLONEDEDUPFACTOR_ISSET_ID = 43;
    private static final int __COMPRESSIONFACTOR_ISSET_ID = 44;
    private static final int __TOTALLOGICALMAPPEDSPACEUSED_ISSET_ID = 45;
    private static final int __RPCREADADMITQNS_ISSET_ID = 46;
    private static final int __RPCREADSENDQNS_ISSET_ID = 47;
    private static final int __RPCREADMAXQNS_ISSET_ID = 48;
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
    /**
     * From this id onward the indices exceed 63, the highest bit index in a single 64-bit long.
     * The 68 flags (0 to 67) therefore cannot all be held as bits of one long.
     */
    private static final int __WRITEOPSMIRRORED_ISSET_ID = 64;
    private static final int __READOPSMIRRORED_ISSET_ID = 65;
    private static final int __TOTALLOGICALMAPPEDSPACEUSEDWITHFULLSNAPSHOTS_ISSET_ID = 66;
    /**
     * This is the last isset id, 67, paired with the last field. Keeping the ids dense and unique
     * matters because two fields sharing an id would make setting one appear to set the other.
     */
    private static final int __SNAPSHOTSAVINGSFACTOR_ISSET_ID = 67;
}
