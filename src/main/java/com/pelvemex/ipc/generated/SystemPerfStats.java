/*
 * Holds sixty-eight statistics, sixty-four longs and four doubles, as one Thrift struct and moves
 * it to and from Thrift protocols and Java serialization. Each value is a public field paired with
 * one bit of a shared BitSet. Typed setters, the all-arguments constructor and read set the bit,
 * unset clears only the bit, and clear resets both. The nested _Fields enum maps wire ids and
 * names to fields, and setFieldValue, getFieldValue and isSet route through it. read keeps
 * whatever known fields a stream carries, write emits every field whatever its bit, and
 * writeObject and readObject reuse that encoding through the compact protocol.
 */
package com.pelvemex.ipc.generated;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

public class SystemPerfStats
    implements
        org.apache.thrift.TBase<SystemPerfStats, SystemPerfStats._Fields>,
        java.io.Serializable,
        Cloneable {
    /**
     * Struct header handed to writeStructBegin in write. read calls readStructBegin and never
     * compares the incoming name against this one.
     */
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct(
            "SystemPerfStats");

    /**
     * Each descriptor carries the field's name, wire type and wire id, and write passes it to
     * writeFieldBegin. The id is what read switches on and what findByThriftId maps. The ids
     * declared here, the case labels in read and the _Fields ids must therefore all agree;
     * changing only one of them would make write send a field under an id that read then skips.
     */
    private static final org.apache.thrift.protocol.TField TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "timestamp", org.apache.thrift.protocol.TType.I64, (short) 1);
    /**
     * Wire id 2. The descriptor names mix underscore and camel-case spellings, and each string is
     * the same text as the matching _Fields name and metadata entry.
     */
    private static final org.apache.thrift.protocol.TField COUNTER_BASE_TIMESTAMP_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "counter_base_timestamp", org.apache.thrift.protocol.TType.I64,
            (short) 2);
    /**
     * Ids 1 through 6 are consecutive, so for these descriptors the isset bit is the wire id minus
     * one.
     */
    private static final org.apache.thrift.protocol.TField WRITE_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "write_bytes", org.apache.thrift.protocol.TType.I64, (short) 3);
    private static final org.apache.thrift.protocol.TField READ_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "read_bytes", org.apache.thrift.protocol.TType.I64, (short) 4);
    private static final org.apache.thrift.protocol.TField CACHE_READ_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "cache_read_bytes", org.apache.thrift.protocol.TType.I64, (short) 5);
    private static final org.apache.thrift.protocol.TField WRITE_OPERATIONS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "write_operations", org.apache.thrift.protocol.TType.I64, (short) 6);
  /**
   * The id here is 8, not 7, because no field owns wire id 7. findByThriftId returns null for 7,
   * and read skips any field that arrives with that id. From here up to id 13 the isset bit is the
   * wire id minus two, so read_operations uses bit 6.
   */
  private static final org.apache.thrift.protocol.TField READ_OPERATIONS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "read_operations", org.apache.thrift.protocol.TType.I64, (short) 8);
    private static final org.apache.thrift.protocol.TField WRITE_LATENCY_US_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "write_latency_us", org.apache.thrift.protocol.TType.I64, (short) 9);
    private static final org.apache.thrift.protocol.TField READ_LATENCY_US_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "read_latency_us", org.apache.thrift.protocol.TType.I64, (short) 10);
    /**
     * Id 11 is the first descriptor with a camel-case name. The Java field, the enum constant and
     * the metadata entry use the same spelling.
     */
    private static final org.apache.thrift.protocol.TField TOTAL_LIVE_LOGICAL_SPACE_USED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "totalLiveLogicalSpaceUsed", org.apache.thrift.protocol.TType.I64,
            (short) 11);
    private static final org.apache.thrift.protocol.TField TOTAL_SNAPSHOT_LOGICAL_SPACE_USED_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "totalSnapshotLogicalSpaceUsed", org.apache.thrift.protocol.TType.I64,
            (short) 12);
    private static final org.apache.thrift.protocol.TField BYTES_IN_FLASH_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "bytes_in_flash", org.apache.thrift.protocol.TType.I64, (short) 13);
    /**
     * Id 15 follows 13 because wire id 14 is also unused: read skips it and findByThriftId does
     * not know it. From this descriptor to the last, the isset bit is the wire id minus three,
     * ending at id 70 with bit 67.
     */
    private static final org.apache.thrift.protocol.TField WRITE_OPERATIONS_EXTENT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "write_operations_extent", org.apache.thrift.protocol.TType.I64,
            (short) 15);
    private static final org.apache.thrift.protocol.TField READ_OPERATIONS_EXTENT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "read_operations_extent", org.apache.thrift.protocol.TType.I64,
            (short) 16);
    /**
     * Id 17 begins a run of consecutive ids that continues without gaps to 70.
     */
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
     * This is the first of four DOUBLE descriptors, ids 46, 47, 63 and 70. For these ids read
     * requires the DOUBLE wire type and write calls writeDouble; every other descriptor is I64.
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
    /**
     * Ids 49 through 56 form a block of eight long descriptors that write emits back to back in
     * this order.
     */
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
     * Id 63 is a DOUBLE between I64 neighbours. It matches the double field, the readDouble branch
     * in read and the writeDouble call in write.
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
    /**
     * This is the longest name. read ignores names entirely and matches only the id, 69.
     */
    private static final org.apache.thrift.protocol.TField TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "totalLogicalMappedSpaceUsedWithFullSnapshots",
            org.apache.thrift.protocol.TType.I64, (short) 69);
    /**
     * Highest wire id, 70. The enum, the read switch and findByThriftId all stop here, so any id
     * above 70 is skipped when read.
     */
    private static final org.apache.thrift.protocol.TField SNAPSHOT_SAVINGS_FACTOR_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "snapshotSavingsFactor", org.apache.thrift.protocol.TType.DOUBLE,
            (short) 70);

    /**
     * Wire id 1 and isset bit 0. As the first declared field, it is the first key compareTo checks
     * and the first value that write and toString emit. The field is public, so assigning it
     * directly skips the isset bit: after stats.timestamp = 5, isSetTimestamp() is still false.
     */
    public long timestamp;
    /**
     * The timestamp the counters in this statistic are based on.
     */
    public long counter_base_timestamp;
    /**
     * The amount of data (Bytes) being written.
     */
    public long write_bytes;
    /**
     * The amount of data (Bytes) being read.
     */
    public long read_bytes;
    /**
     * The amount of data (Bytes) being read from cache.
     */
    public long cache_read_bytes;
    /**
     * The number of write operations.
     */
    public long write_operations;
    /**
     * The number of read operations.
     */
    public long read_operations;
    /**
     * Wire id 9 and isset bit 7; they differ by two because id 7 is unused. Like every field here
     * it is public, so code that assigns it directly leaves its bit unchanged.
     */
    public long write_latency_us;
    /**
     * The read latency (in usec).
     */
    public long read_latency_us;
    /**
     * The live logical space used (bytes).
     */
    public long totalLiveLogicalSpaceUsed;
    /**
     * The snapshot logical space used (bytes).
     */
    public long totalSnapshotLogicalSpaceUsed;
    /**
     * The amount of data (Bytes) stored in flash.
     */
    public long bytes_in_flash;
    /**
     * The number of extent write operations.
     */
    public long write_operations_extent;
    /**
     * The number of extent read operations.
     */
    public long read_operations_extent;
    /**
     * The number of RPC read operations.
     */
    public long rpc_read_operations;
    /**
     * The number of RPC write operations.
     */
    public long rpc_write_operations;
    /**
     * The RPC read latency (in usec).
     */
    public long rpc_read_latency_us;
    /**
     * The RPC write latency (in usec).
     */
    public long rpc_write_latency_us;
    /**
     * The rpcReadRecvOps for a system
     */
    public long rpcReadRecvOps;
    /**
     * The rpcReadRecvNs for a system
     */
    public long rpcReadRecvNs;
    /**
     * The rpcReadWaitNs for a system
     */
    public long rpcReadWaitNs;
    /**
     * The rpcReadNfsNs for a system
     */
    public long rpcReadNfsNs;
    /**
     * The rpcReadSendNs for a system
     */
    public long rpcReadSendNs;
    /**
     * The rpcReadBytes for a system
     */
    public long rpcReadBytes;
    /**
     * The rpcReadOps for a system
     */
    public long rpcReadOps;
    /**
     * The rpcReadNs for a system
     */
    public long rpcReadNs;
    /**
     * The rpcWriteRecvOps for a system
     */
    public long rpcWriteRecvOps;
    /**
     * The rpcWriteRecvNs for a system
     */
    public long rpcWriteRecvNs;
    /**
     * The rpcWriteWaitNs for a system
     */
    public long rpcWriteWaitNs;
    /**
     * The rpcWriteNfsNs for a system
     */
    public long rpcWriteNfsNs;
    /**
     * The rpcWriteSendNs for a system
     */
    public long rpcWriteSendNs;
    /**
     * The rpcWriteBytes for a system
     */
    public long rpcWriteBytes;
    /**
     * The rpcWriteOps for a system
     */
    public long rpcWriteOps;
    /**
     * The rpcWriteNs for a system
     */
    public long rpcWriteNs;
    /**
     * Realstore file read time spent on SSD
     */
    public long realstoreFileReadSsdNs;
    /**
     * Realstore file read time spent on HDD
     */
    public long realstoreFileReadHddNs;
    /**
     * Logical bytes remaining
     */
    public long logicalBytesRemaining;
    /**
     * Source logical bytes replicated
     */
    public long srcLogicalBytesReplicated;
    /**
     * Destination logical bytes replicated
     */
    public long dstLogicalBytesReplicated;
    /**
     * Source physical bytes replicated
     */
    public long srcPhysicalBytesReplicated;
    /**
     * Destination physical bytes replicated
     */
    public long dstPhysicalBytesReplicated;
    /**
     * Total live physical space used
     */
    public long totalLivePhysicalSpaceUsed;
    /**
     * Total snapshot physical space used
     */
    public long totalSnapshotPhysicalSpaceUsed;
    /**
     * First of the four double fields: wire id 46, isset bit 43, reset to 0.0 by clear. read
     * accepts it only when the incoming wire type is DOUBLE. An I64 value under id 46 is skipped
     * and leaves this field and its bit as they were.
     */
    public double cloneDedupFactor;
    /**
     * Compression factor
     */
    public double compressionFactor;
    /**
     * Total logical mapped space used
     */
    public long totalLogicalMappedSpaceUsed;
    /**
     * RPC read admit queue time
     */
    public long rpcReadAdmitQNs;
    /**
     * RPC read send queue time
     */
    public long rpcReadSendQNs;
    /**
     * RPC read max queue time
     */
    public long rpcReadMaxQNs;
    /**
     * RPC read queue time
     */
    public long rpcReadQNs;
    /**
     * RPC write admit queue time
     */
    public long rpcWriteAdmitQNs;
    /**
     * RPC write send queue time
     */
    public long rpcWriteSendQNs;
    /**
     * RPC write max queue time
     */
    public long rpcWriteMaxQNs;
    /**
     * RPC write queue time
     */
    public long rpcWriteQNs;
    /**
     * Number of normalized RPC read operations
     */
    public long rpcReadNormalizedOps;
    /**
     * Number of normalized RPC write operations
     */
    public long rpcWriteNormalizedOps;
    /**
     * RPC read network latency
     */
    public long rpcReadNetworkNs;
    /**
     * RPC write network latency
     */
    public long rpcWriteNetworkNs;
    /**
     * Total live thick provisioned space used
     */
    public long totalLiveThickProvisionedSpaceUsed;
    /**
     * Total logical unique space used
     */
    public long totalLogicalUniqueSpaceUsed;
    /**
     * Dedup factor
     */
    public double dedupFactor;
    /**
     * RPC read latency overhead from mirroring
     */
    public long rpcReadMirrorOverheadNs;
    /**
     * RPC write latency overhead from mirroring
     */
    public long rpcWriteMirrorOverheadNs;
    /**
     * RPC write mirror round-trip time
     */
    public long rpcWriteMirrorRttNs;
    /**
     * Write operations mirrored
     */
    public long writeOpsMirrored;
    /**
     * Read operations mirrored
     */
    public long readOpsMirrored;
    /**
     * Total logical mapped space used with full snapshots
     */
    public long totalLogicalMappedSpaceUsedWithFullSnapshots;
    /**
     * The snapshot savings factor
     */
    public double snapshotSavingsFactor;

    // isset id assignments
    private static final int __TIMESTAMP_ISSET_ID = 0;
    /**
     * Isset indexes run densely from 0 to 67 in declaration order, so they differ from wire ids
     * once an id has been skipped. For example, counter_base_timestamp is wire id 2 and index 1,
     * read_operations is wire id 8 and index 6, and snapshotSavingsFactor is wire id 70 and index
     * 67.
     */
    private static final int __COUNTER_BASE_TIMESTAMP_ISSET_ID = 1;
    /**
     * The accessors for the first forty-eight fields, indexes 0 to 47, pass these numbers as
     * literals instead of naming the constants. A constant and the literal in its accessors must
     * therefore be changed together.
     */
    private static final int __WRITE_BYTES_ISSET_ID = 2;
    private static final int __READ_BYTES_ISSET_ID = 3;
    private static final int __CACHE_READ_BYTES_ISSET_ID = 4;
    private static final int __WRITE_OPERATIONS_ISSET_ID = 5;
    /**
     * read_operations gets index 6 although its wire id is 8, because indexes are dense and wire
     * ids 7 and 14 are unused.
     */
    private static final int __READ_OPERATIONS_ISSET_ID = 6;
    private static final int __WRITE_LATENCY_US_ISSET_ID = 7;
    private static final int __READ_LATENCY_US_ISSET_ID = 8;
    private static final int __TOTALLIVELOGICALSPACEUSED_ISSET_ID = 9;
    private static final int __TOTALSNAPSHOTLOGICALSPACEUSED_ISSET_ID = 10;
    private static final int __BYTES_IN_FLASH_ISSET_ID = 11;
    private static final int __WRITE_OPERATIONS_EXTENT_ISSET_ID = 12;
    /**
     * Index 13 belongs to wire id 16. The accessors for read_operations_extent hard-code 13 as
     * well.
     */
    private static final int __READ_OPERATIONS_EXTENT_ISSET_ID = 13;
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
    /**
     * Index 43 is the first double field. The bit tracks a double exactly as it tracks a long.
     */
    private static final int __CLONEDEDUPFACTOR_ISSET_ID = 43;
    private static final int __COMPRESSIONFACTOR_ISSET_ID = 44;
    private static final int __TOTALLOGICALMAPPEDSPACEUSED_ISSET_ID = 45;
    private static final int __RPCREADADMITQNS_ISSET_ID = 46;
    /**
     * Index 47 is the last one whose accessors pass a literal. From index 48 on, the accessors use
     * the constants by name.
     */
    private static final int __RPCREADSENDQNS_ISSET_ID = 47;

  // isset id assignments
  private static final int __RPCREADMAXQNS_ISSET_ID = 48;
  /**
   * Index 49. Accessors from index 48 onward read these constants by name, so changing a value
   * here moves the bit those accessors use.
   */
  private static final int __RPCREADQNS_ISSET_ID = 49;
    private static final int __RPCWRITEADMITQNS_ISSET_ID = 50;
    private static final int __RPCWRITESENDQNS_ISSET_ID = 51;
    private static final int __RPCWRITEMAXQNS_ISSET_ID = 52;
    private static final int __RPCWRITEQNS_ISSET_ID = 53;
    private static final int __RPCREADNORMALIZEDOPS_ISSET_ID = 54;
    private static final int __RPCWRITENORMALIZEDOPS_ISSET_ID = 55;
    private static final int __RPCREADNETWORKNS_ISSET_ID = 56;
    private static final int __RPCWRITENETWORKNS_ISSET_ID = 57;
    /**
     * Index 58 belongs to wire id 61, keeping the gap of three that runs from wire id 15 to the
     * end.
     */
    private static final int __TOTALLIVETHICKPROVISIONEDSPACEUSED_ISSET_ID = 58;
    private static final int __TOTALLOGICALUNIQUESPACEUSED_ISSET_ID = 59;
    private static final int __DEDUPFACTOR_ISSET_ID = 60;
    private static final int __RPCREADMIRROROVERHEADNS_ISSET_ID = 61;
    private static final int __RPCWRITEMIRROROVERHEADNS_ISSET_ID = 62;
    private static final int __RPCWRITEMIRRORRTTNS_ISSET_ID = 63;
    private static final int __WRITEOPSMIRRORED_ISSET_ID = 64;
    private static final int __READOPSMIRRORED_ISSET_ID = 65;
    private static final int __TOTALLOGICALMAPPEDSPACEUSEDWITHFULLSNAPSHOTS_ISSET_ID = 66;
    /**
     * Highest index, 67. Indexes 0 to 67 make 68 bits, which matches the size passed to the BitSet
     * below.
     */
    private static final int __SNAPSHOTSAVINGSFACTOR_ISSET_ID = 67;

    /**
     * Shared record of which fields were assigned, one bit per index above. Setters, the full
     * constructor and read set bits; unset methods and clear reset them; the copy constructor
     * duplicates them. isSet and compareTo consult the bits, while equals, write and toString
     * ignore them. The 68 is a starting capacity; a BitSet grows if a higher bit is set.
     */
    private BitSet __isset_bit_vector = new BitSet(68);
  /**
   * Per-field metadata keyed by _Fields. The static block below builds it once and exposes it
   * read-only.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;

    /**
     * The set of fields this struct contains, along with convenience methods for finding and manipulating them.
     */
    public enum _Fields implements TFieldIdEnum {
        /**
         * Each constant pairs the wire id with the field's name; findByName looks constants up by
         * that name and findByThriftId by that id. Constants are declared in ascending wire-id
         * order, so EnumSet and EnumMap visit fields in the same order that write emits them.
         */
        TIMESTAMP((short)1, "timestamp"),
        COUNTER_BASE_TIMESTAMP((short)2, "counter_base_timestamp"),
        WRITE_BYTES((short)3, "write_bytes"),
        READ_BYTES((short)4, "read_bytes"),
        CACHE_READ_BYTES((short)5, "cache_read_bytes"),
        WRITE_OPERATIONS((short)6, "write_operations"),
        /**
         * Id 8 follows 6 here as it does in the descriptors; no constant has id 7.
         */
        READ_OPERATIONS((short)8, "read_operations"),
        WRITE_LATENCY_US((short)9, "write_latency_us"),
        READ_LATENCY_US((short)10, "read_latency_us"),
        TOTAL_LIVE_LOGICAL_SPACE_USED((short)11, "totalLiveLogicalSpaceUsed"),
        TOTAL_SNAPSHOT_LOGICAL_SPACE_USED((short)12, "totalSnapshotLogicalSpaceUsed"),
        BYTES_IN_FLASH((short)13, "bytes_in_flash"),
        /**
         * Id 15 follows 13; no constant has id 14.
         */
        WRITE_OPERATIONS_EXTENT((short)15, "write_operations_extent"),
        READ_OPERATIONS_EXTENT((short)16, "read_operations_extent"),
        RPC_READ_OPERATIONS((short)17, "rpc_read_operations"),
        RPC_WRITE_OPERATIONS((short)18, "rpc_write_operations"),
        RPC_READ_LATENCY_US((short)19, "rpc_read_latency_us"),
        RPC_WRITE_LATENCY_US((short)20, "rpc_write_latency_us"),
        RPC_READ_RECV_OPS((short)21, "rpcReadRecvOps"),
        RPC_READ_RECV_NS((short)22, "rpcReadRecvNs"),
        RPC_READ_WAIT_NS((short)23, "rpcReadWaitNs"),
        RPC_READ_NFS_NS((short)24, "rpcReadNfsNs"),
        RPC_READ_SEND_NS((short)25, "rpcReadSendNs"),
        RPC_READ_BYTES((short)26, "rpcReadBytes"),
        RPC_READ_OPS((short)27, "rpcReadOps"),
        RPC_READ_NS((short)28, "rpcReadNs"),
        RPC_WRITE_RECV_OPS((short)29, "rpcWriteRecvOps"),
        RPC_WRITE_RECV_NS((short)30, "rpcWriteRecvNs"),
        RPC_WRITE_WAIT_NS((short)31, "rpcWriteWaitNs"),
        RPC_WRITE_NFS_NS((short)32, "rpcWriteNfsNs"),
        RPC_WRITE_SEND_NS((short)33, "rpcWriteSendNs"),
        RPC_WRITE_BYTES((short)34, "rpcWriteBytes"),
        RPC_WRITE_OPS((short)35, "rpcWriteOps"),
        RPC_WRITE_NS((short)36, "rpcWriteNs"),
        REALSTORE_FILE_READ_SSD_NS((short)37, "realstoreFileReadSsdNs"),
        REALSTORE_FILE_READ_HDD_NS((short)38, "realstoreFileReadHddNs"),
        LOGICAL_BYTES_REMAINING((short)39, "logicalBytesRemaining"),
        SRC_LOGICAL_BYTES_REPLICATED((short)40, "srcLogicalBytesReplicated"),
        DST_LOGICAL_BYTES_REPLICATED((short)41, "dstLogicalBytesReplicated"),
        SRC_PHYSICAL_BYTES_REPLICATED((short)42, "srcPhysicalBytesReplicated"),
        DST_PHYSICAL_BYTES_REPLICATED((short)43, "dstPhysicalBytesReplicated"),
        TOTAL_LIVE_PHYSICAL_SPACE_USED((short)44, "totalLivePhysicalSpaceUsed"),
        TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED((short)45, "totalSnapshotPhysicalSpaceUsed"),
        /**
         * CLONE_DEDUP_FACTOR and COMPRESSION_FACTOR, ids 46 and 47, are the first double-valued
         * constants. getFieldValue returns a Double for them, and setFieldValue requires one.
         */
        CLONE_DEDUP_FACTOR((short)46, "cloneDedupFactor"),
        COMPRESSION_FACTOR((short)47, "compressionFactor"),
        TOTAL_LOGICAL_MAPPED_SPACE_USED((short)48, "totalLogicalMappedSpaceUsed"),
        RPC_READ_ADMIT_QNS((short)49, "rpcReadAdmitQNs"),
        RPC_READ_SEND_QNS((short)50, "rpcReadSendQNs"),
        RPC_READ_MAX_QNS((short)51, "rpcReadMaxQNs"),
        RPC_READ_QNS((short)52, "rpcReadQNs"),
        RPC_WRITE_ADMIT_QNS((short)53, "rpcWriteAdmitQNs"),
        RPC_WRITE_SEND_QNS((short)54, "rpcWriteSendQNs"),
        RPC_WRITE_MAX_QNS((short)55, "rpcWriteMaxQNs"),
        RPC_WRITE_QNS((short)56, "rpcWriteQNs"),
        RPC_READ_NORMALIZED_OPS((short)57, "rpcReadNormalizedOps"),
        RPC_WRITE_NORMALIZED_OPS((short)58, "rpcWriteNormalizedOps"),
        RPC_READ_NETWORK_NS((short)59, "rpcReadNetworkNs"),
        RPC_WRITE_NETWORK_NS((short)60, "rpcWriteNetworkNs"),
        TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED((short)61, "totalLiveThickProvisionedSpaceUsed"),
        TOTAL_LOGICAL_UNIQUE_SPACE_USED((short)62, "totalLogicalUniqueSpaceUsed"),
        /**
         * DEDUP_FACTOR, id 63, is another double-valued constant placed between long ones.
         */
        DEDUP_FACTOR((short)63, "dedupFactor"),
        RPC_READ_MIRROR_OVERHEAD_NS((short)64, "rpcReadMirrorOverheadNs"),
        RPC_WRITE_MIRROR_OVERHEAD_NS((short)65, "rpcWriteMirrorOverheadNs"),
        RPC_WRITE_MIRROR_RTT_NS((short)66, "rpcWriteMirrorRttNs"),
        WRITE_OPS_MIRRORED((short)67, "writeOpsMirrored"),
        READ_OPS_MIRRORED((short)68, "readOpsMirrored"),
        TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS((short)69, "totalLogicalMappedSpaceUsedWithFullSnapshots"),
        /**
         * Last constant, id 70, also double-valued. The semicolon ends the constant list before
         * the lookup code.
         */
        SNAPSHOT_SAVINGS_FACTOR((short)70, "snapshotSavingsFactor");

        /**
         * Name-to-constant index. Only the static block below writes to it, when the enum class
         * initializes.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            // Walks every constant in declaration order and keys it by its field name. The names
            // are distinct, so no entry overwrites another.
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         */
        public static _Fields findByThriftId(int fieldId) {
            // Maps a wire id to its constant, with one case per declared id. Ids 7 and 14, zero,
            // negatives and anything above 70 hit the default and get null. read does not call
            // this method and switches on ids itself, so the two lists must be kept in step.
            switch(fieldId) {
                case 1: // TIMESTAMP
                    return TIMESTAMP;
                case 2: // COUNTER_BASE_TIMESTAMP
                    return COUNTER_BASE_TIMESTAMP;
                case 3: // WRITE_BYTES
                    return WRITE_BYTES;
                case 4: // READ_BYTES
                    return READ_BYTES;
                case 5: // CACHE_READ_BYTES
                    return CACHE_READ_BYTES;
                case 6: // WRITE_OPERATIONS
                    return WRITE_OPERATIONS;
                // Case 8 follows case 6; the missing 7 falls through to the default null.
                case 8: // READ_OPERATIONS
                    return READ_OPERATIONS;
                case 9: // WRITE_LATENCY_US
                    return WRITE_LATENCY_US;
                case 10: // READ_LATENCY_US
                    return READ_LATENCY_US;
                case 11: // TOTAL_LIVE_LOGICAL_SPACE_USED
                    return TOTAL_LIVE_LOGICAL_SPACE_USED;
                case 12: // TOTAL_SNAPSHOT_LOGICAL_SPACE_USED
                    return TOTAL_SNAPSHOT_LOGICAL_SPACE_USED;
                case 13: // BYTES_IN_FLASH
                    return BYTES_IN_FLASH;
                // Case 15 follows 13; 14 falls through to the default null.
                case 15: // WRITE_OPERATIONS_EXTENT
                    return WRITE_OPERATIONS_EXTENT;
                case 16: // READ_OPERATIONS_EXTENT
                    return READ_OPERATIONS_EXTENT;
                case 17: // RPC_READ_OPERATIONS
                    return RPC_READ_OPERATIONS;
                case 18: // RPC_WRITE_OPERATIONS
                    return RPC_WRITE_OPERATIONS;
                case 19: // RPC_READ_LATENCY_US
                    return RPC_READ_LATENCY_US;
                case 20: // RPC_WRITE_LATENCY_US
                    return RPC_WRITE_LATENCY_US;
                case 21: // RPC_READ_RECV_OPS
                    return RPC_READ_RECV_OPS;
                case 22: // RPC_READ_RECV_NS
                    return RPC_READ_RECV_NS;
                case 23: // RPC_READ_WAIT_NS
                    return RPC_READ_WAIT_NS;
                case 24: // RPC_READ_NFS_NS
                    return RPC_READ_NFS_NS;
                case 25: // RPC_READ_SEND_NS
                    return RPC_READ_SEND_NS;
                case 26: // RPC_READ_BYTES
                    return RPC_READ_BYTES;
                case 27: // RPC_READ_OPS
                    return RPC_READ_OPS;
                case 28: // RPC_READ_NS
                    return RPC_READ_NS;
                case 29: // RPC_WRITE_RECV_OPS
                    return RPC_WRITE_RECV_OPS;
                case 30: // RPC_WRITE_RECV_NS
                    return RPC_WRITE_RECV_NS;
                case 31: // RPC_WRITE_WAIT_NS
                    return RPC_WRITE_WAIT_NS;
                case 32: // RPC_WRITE_NFS_NS
                    return RPC_WRITE_NFS_NS;
                case 33: // RPC_WRITE_SEND_NS
                    return RPC_WRITE_SEND_NS;
                case 34: // RPC_WRITE_BYTES
                    return RPC_WRITE_BYTES;
                case 35: // RPC_WRITE_OPS
                    return RPC_WRITE_OPS;
                case 36: // RPC_WRITE_NS
                    return RPC_WRITE_NS;
                case 37: // REALSTORE_FILE_READ_SSD_NS
                    return REALSTORE_FILE_READ_SSD_NS;
                case 38: // REALSTORE_FILE_READ_HDD_NS
                    return REALSTORE_FILE_READ_HDD_NS;
                case 39: // LOGICAL_BYTES_REMAINING
                    return LOGICAL_BYTES_REMAINING;
                case 40: // SRC_LOGICAL_BYTES_REPLICATED
                    return SRC_LOGICAL_BYTES_REPLICATED;
                case 41: // DST_LOGICAL_BYTES_REPLICATED
                    return DST_LOGICAL_BYTES_REPLICATED;
                case 42: // SRC_PHYSICAL_BYTES_REPLICATED
                    return SRC_PHYSICAL_BYTES_REPLICATED;
                case 43: // DST_PHYSICAL_BYTES_REPLICATED
                    return DST_PHYSICAL_BYTES_REPLICATED;
                case 44: // TOTAL_LIVE_PHYSICAL_SPACE_USED
                    return TOTAL_LIVE_PHYSICAL_SPACE_USED;
                case 45: // TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED
                    return TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED;
                case 46: // CLONE_DEDUP_FACTOR
                    return CLONE_DEDUP_FACTOR;
                case 47: // COMPRESSION_FACTOR
                    return COMPRESSION_FACTOR;
                case 48: // TOTAL_LOGICAL_MAPPED_SPACE_USED
                    return TOTAL_LOGICAL_MAPPED_SPACE_USED;
                case 49: // RPC_READ_ADMIT_QNS
                    return RPC_READ_ADMIT_QNS;
                case 50: // RPC_READ_SEND_QNS
                    return RPC_READ_SEND_QNS;
                case 51: // RPC_READ_MAX_QNS
                    return RPC_READ_MAX_QNS;
                case 52: // RPC_READ_QNS
                    return RPC_READ_QNS;
                case 53: // RPC_WRITE_ADMIT_QNS
                    return RPC_WRITE_ADMIT_QNS;
                case 54: // RPC_WRITE_SEND_QNS
                    return RPC_WRITE_SEND_QNS;
                case 55: // RPC_WRITE_MAX_QNS
                    return RPC_WRITE_MAX_QNS;
                case 56: // RPC_WRITE_QNS
                    return RPC_WRITE_QNS;
                case 57: // RPC_READ_NORMALIZED_OPS
                    return RPC_READ_NORMALIZED_OPS;
                case 58: // RPC_WRITE_NORMALIZED_OPS
                    return RPC_WRITE_NORMALIZED_OPS;
                case 59: // RPC_READ_NETWORK_NS
                    return RPC_READ_NETWORK_NS;
                case 60: // RPC_WRITE_NETWORK_NS
                    return RPC_WRITE_NETWORK_NS;
                case 61: // TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED
                    return TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED;
                case 62: // TOTAL_LOGICAL_UNIQUE_SPACE_USED
                    return TOTAL_LOGICAL_UNIQUE_SPACE_USED;
                case 63: // DEDUP_FACTOR
                    return DEDUP_FACTOR;
                case 64: // RPC_READ_MIRROR_OVERHEAD_NS
                    return RPC_READ_MIRROR_OVERHEAD_NS;
                case 65: // RPC_WRITE_MIRROR_OVERHEAD_NS
                    return RPC_WRITE_MIRROR_OVERHEAD_NS;
                case 66: // RPC_WRITE_MIRROR_RTT_NS
                    return RPC_WRITE_MIRROR_RTT_NS;
                case 67: // WRITE_OPS_MIRRORED
                    return WRITE_OPS_MIRRORED;
                case 68: // READ_OPS_MIRRORED
                    return READ_OPS_MIRRORED;
                case 69: // TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS
                    return TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS;
                case 70: // SNAPSHOT_SAVINGS_FACTOR
                    return SNAPSHOT_SAVINGS_FACTOR;
                // Any other id, including 7 and 14, yields null rather than an exception. Callers
                // that want an exception use findByThriftIdOrThrow.
                default:
                    return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception
         * if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            // Delegates to findByThriftId and turns its null result into an exception.
            _Fields fields = findByThriftId(fieldId);
            // For id 7 this throws IllegalArgumentException with the message Field 7 doesn't
            // exist!
            if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not found.
         */
        public static _Fields findByName(String name) {
            // Exact, case-sensitive lookup in byName. "dedupFactor" returns DEDUP_FACTOR,
            // "DEDUP_FACTOR" returns null, and a null name also returns null because HashMap
            // accepts a null key.
            return byName.get(name);
        }

        /**
         * Wire id as given in the constant's declaration; getThriftFieldId returns it unchanged.
         */
        private final short _thriftId;
        /**
         * Same string as the field's descriptor name and metadata entry, and the key under which
         * byName stores the constant.
         */
        private final String _fieldName;

        /**
         * Runs once per constant before the static block that fills byName, so getFieldName
         * already works when byName is built.
         */
        _Fields(short thriftId, String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        /**
         * Gives Thrift code the numeric wire id through the TFieldIdEnum interface.
         */
        public short getThriftFieldId() {
            return _thriftId;
        }

        public String getFieldName() {
            return _fieldName;
        }
    }
  
  /**
   * Builds the per-field metadata once, when the class loads. The entries go into an EnumMap in
   * wire-id order, the map is wrapped read-only, and it is registered with Thrift so Thrift's
   * metadata lookup for this class returns the same map.
   */
  static
  {
    // An EnumMap iterates in _Fields declaration order, which is ascending wire id, whatever the
    // order of the put calls.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap(_Fields.class);
    // Each entry repeats the field name, one requirement byte that is the same for every field,
    // and a value-type byte. That byte is 10 on every long field and 4 on every double field,
    // matching the I64 and DOUBLE types in the descriptors.
    tmpMap.put(_Fields.TIMESTAMP, new FieldMetaData("timestamp", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.COUNTER_BASE_TIMESTAMP, new FieldMetaData("counter_base_timestamp", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.WRITE_BYTES, new FieldMetaData("write_bytes", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.READ_BYTES, new FieldMetaData("read_bytes", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.CACHE_READ_BYTES, new FieldMetaData("cache_read_bytes", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.WRITE_OPERATIONS, new FieldMetaData("write_operations", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.READ_OPERATIONS, new FieldMetaData("read_operations", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.WRITE_LATENCY_US, new FieldMetaData("write_latency_us", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.READ_LATENCY_US, new FieldMetaData("read_latency_us", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.TOTAL_LIVE_LOGICAL_SPACE_USED, new FieldMetaData("totalLiveLogicalSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.TOTAL_SNAPSHOT_LOGICAL_SPACE_USED, new FieldMetaData("totalSnapshotLogicalSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.BYTES_IN_FLASH, new FieldMetaData("bytes_in_flash", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.WRITE_OPERATIONS_EXTENT, new FieldMetaData("write_operations_extent", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.READ_OPERATIONS_EXTENT, new FieldMetaData("read_operations_extent", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_OPERATIONS, new FieldMetaData("rpc_read_operations", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_OPERATIONS, new FieldMetaData("rpc_write_operations", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_LATENCY_US, new FieldMetaData("rpc_read_latency_us", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_LATENCY_US, new FieldMetaData("rpc_write_latency_us", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_READ_RECV_OPS, new FieldMetaData("rpcReadRecvOps", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_READ_RECV_NS, new FieldMetaData("rpcReadRecvNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_WAIT_NS, new FieldMetaData("rpcReadWaitNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_NFS_NS, new FieldMetaData("rpcReadNfsNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_SEND_NS, new FieldMetaData("rpcReadSendNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_BYTES, new FieldMetaData("rpcReadBytes", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_OPS, new FieldMetaData("rpcReadOps", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_NS, new FieldMetaData("rpcReadNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_RECV_OPS, new FieldMetaData("rpcWriteRecvOps", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_WRITE_RECV_NS, new FieldMetaData("rpcWriteRecvNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_WAIT_NS, new FieldMetaData("rpcWriteWaitNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_NFS_NS, new FieldMetaData("rpcWriteNfsNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_SEND_NS, new FieldMetaData("rpcWriteSendNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_BYTES, new FieldMetaData("rpcWriteBytes", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_OPS, new FieldMetaData("rpcWriteOps", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_NS, new FieldMetaData("rpcWriteNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.REALSTORE_FILE_READ_SSD_NS, new FieldMetaData("realstoreFileReadSsdNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.REALSTORE_FILE_READ_HDD_NS, new FieldMetaData("realstoreFileReadHddNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.LOGICAL_BYTES_REMAINING, new FieldMetaData("logicalBytesRemaining", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.SRC_LOGICAL_BYTES_REPLICATED, new FieldMetaData("srcLogicalBytesReplicated", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.DST_LOGICAL_BYTES_REPLICATED, new FieldMetaData("dstLogicalBytesReplicated", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.SRC_PHYSICAL_BYTES_REPLICATED, new FieldMetaData("srcPhysicalBytesReplicated", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.DST_PHYSICAL_BYTES_REPLICATED, new FieldMetaData("dstPhysicalBytesReplicated", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.TOTAL_LIVE_PHYSICAL_SPACE_USED, new FieldMetaData("totalLivePhysicalSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED, new FieldMetaData("totalSnapshotPhysicalSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    // The two double fields here carry value-type byte 4 instead of 10, as DEDUP_FACTOR and
    // SNAPSHOT_SAVINGS_FACTOR do further down.
    tmpMap.put(_Fields.CLONE_DEDUP_FACTOR, new FieldMetaData("cloneDedupFactor", (byte)3, new FieldValueMetaData((byte)4)));
    tmpMap.put(_Fields.COMPRESSION_FACTOR, new FieldMetaData("compressionFactor", (byte)3, new FieldValueMetaData((byte)4)));
    tmpMap.put(_Fields.TOTAL_LOGICAL_MAPPED_SPACE_USED, new FieldMetaData("totalLogicalMappedSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_READ_ADMIT_QNS, new FieldMetaData("rpcReadAdmitQNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_SEND_QNS, new FieldMetaData("rpcReadSendQNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_READ_MAX_QNS, new FieldMetaData("rpcReadMaxQNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_READ_QNS, new FieldMetaData("rpcReadQNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_ADMIT_QNS, new FieldMetaData("rpcWriteAdmitQNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_WRITE_SEND_QNS, new FieldMetaData("rpcWriteSendQNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_MAX_QNS, new FieldMetaData("rpcWriteMaxQNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_WRITE_QNS, new FieldMetaData("rpcWriteQNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_READ_NORMALIZED_OPS, new FieldMetaData("rpcReadNormalizedOps", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_WRITE_NORMALIZED_OPS, new FieldMetaData("rpcWriteNormalizedOps", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_READ_NETWORK_NS, new FieldMetaData("rpcReadNetworkNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_NETWORK_NS, new FieldMetaData("rpcWriteNetworkNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED, new FieldMetaData("totalLiveThickProvisionedSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.TOTAL_LOGICAL_UNIQUE_SPACE_USED, new FieldMetaData("totalLogicalUniqueSpaceUsed", (byte)3, new FieldValueMetaData((byte)10)));
    
    // DEDUP_FACTOR carries value-type byte 4, like the other double fields.
    tmpMap.put(_Fields.DEDUP_FACTOR, new FieldMetaData("dedupFactor", (byte)3, new FieldValueMetaData((byte)4)));
    
    tmpMap.put(_Fields.RPC_READ_MIRROR_OVERHEAD_NS, new FieldMetaData("rpcReadMirrorOverheadNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.RPC_WRITE_MIRROR_OVERHEAD_NS, new FieldMetaData("rpcWriteMirrorOverheadNs", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.RPC_WRITE_MIRROR_RTT_NS, new FieldMetaData("rpcWriteMirrorRttNs", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.WRITE_OPS_MIRRORED, new FieldMetaData("writeOpsMirrored", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.READ_OPS_MIRRORED, new FieldMetaData("readOpsMirrored", (byte)3, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS, new FieldMetaData("totalLogicalMappedSpaceUsedWithFullSnapshots", (byte)3, new FieldValueMetaData((byte)10)));
    
    tmpMap.put(_Fields.SNAPSHOT_SAVINGS_FACTOR, new FieldMetaData("snapshotSavingsFactor", (byte)3, new FieldValueMetaData((byte)4)));
    
    // Assigned only after all sixty-eight entries are in, so no reader sees a partial map. Writes
    // through this view throw UnsupportedOperationException.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map with Thrift's class-keyed metadata registry. This runs during class
    // initialization, so the first use of SystemPerfStats triggers it.
    FieldMetaData.addStructMetaDataMap(SystemPerfStats.class, metaDataMap);
  }
  
  /**
   * Every value starts at 0 or 0.0 and every isset bit starts clear, because the BitSet comes from
   * its field initializer.
   */
  public SystemPerfStats() {}

    /**
     * Takes all sixty-eight values by position in wire-id order. Nearly all parameters are long,
     * so swapping two arguments still compiles and stores the values under each other's fields.
     */
    public SystemPerfStats(
            long timestamp,
            long counter_base_timestamp,
            long write_bytes,
            long read_bytes,
            long cache_read_bytes,
            long write_operations,
            long read_operations,
            long write_latency_us,
            long read_latency_us,
            long totalLiveLogicalSpaceUsed,
            long totalSnapshotLogicalSpaceUsed,
            long bytes_in_flash,
            long write_operations_extent,
            long read_operations_extent,
            long rpc_read_operations,
            long rpc_write_operations,
            long rpc_read_latency_us,
            long rpc_write_latency_us,
            long rpcReadRecvOps,
            long rpcReadRecvNs,
            long rpcReadWaitNs,
            long rpcReadNfsNs,
            long rpcReadSendNs,
            long rpcReadBytes,
            long rpcReadOps,
            long rpcReadNs,
            long rpcWriteRecvOps,
            long rpcWriteRecvNs,
            long rpcWriteWaitNs,
            long rpcWriteNfsNs,
            long rpcWriteSendNs,
            long rpcWriteBytes,
            long rpcWriteOps,
            long rpcWriteNs,
            long realstoreFileReadSsdNs,
            long realstoreFileReadHddNs,
            long logicalBytesRemaining,
            long srcLogicalBytesReplicated,
            long dstLogicalBytesReplicated,
            long srcPhysicalBytesReplicated,
            long dstPhysicalBytesReplicated,
            long totalLivePhysicalSpaceUsed,
            long totalSnapshotPhysicalSpaceUsed,
            double cloneDedupFactor,
            double compressionFactor,
            long totalLogicalMappedSpaceUsed,
            long rpcReadAdmitQNs,
            long rpcReadSendQNs,
            long rpcReadMaxQNs,
            long rpcReadQNs,
            long rpcWriteAdmitQNs,
            long rpcWriteSendQNs,
            long rpcWriteMaxQNs,
            long rpcWriteQNs,
            long rpcReadNormalizedOps,
            long rpcWriteNormalizedOps,
            long rpcReadNetworkNs,
            long rpcWriteNetworkNs,
            long totalLiveThickProvisionedSpaceUsed,
            long totalLogicalUniqueSpaceUsed,
            double dedupFactor,
            long rpcReadMirrorOverheadNs,
            long rpcWriteMirrorOverheadNs,
            long rpcWriteMirrorRttNs,
            long writeOpsMirrored,
            long readOpsMirrored,
            long totalLogicalMappedSpaceUsedWithFullSnapshots,
            double snapshotSavingsFactor) {
        // The no-argument constructor has an empty body, so this call only makes sure the BitSet
        // initializer has run before the bits are set below.
        this();
        this.timestamp = timestamp;
        // Each value assignment is paired with setting its bit. By the end all 68 bits are set, so
        // isSet is true for every field and compareTo compares every value.
        setTimestampIsSet(true);
        this.counter_base_timestamp = counter_base_timestamp;
        setCounter_base_timestampIsSet(true);
        this.write_bytes = write_bytes;
        setWrite_bytesIsSet(true);
        this.read_bytes = read_bytes;
        setRead_bytesIsSet(true);
        this.cache_read_bytes = cache_read_bytes;
        setCache_read_bytesIsSet(true);
        this.write_operations = write_operations;
        setWrite_operationsIsSet(true);
        this.read_operations = read_operations;
        setRead_operationsIsSet(true);
        this.write_latency_us = write_latency_us;
        setWrite_latency_usIsSet(true);
        this.read_latency_us = read_latency_us;
        setRead_latency_usIsSet(true);
        this.totalLiveLogicalSpaceUsed = totalLiveLogicalSpaceUsed;
        setTotalLiveLogicalSpaceUsedIsSet(true);
        this.totalSnapshotLogicalSpaceUsed = totalSnapshotLogicalSpaceUsed;
        setTotalSnapshotLogicalSpaceUsedIsSet(true);
        this.bytes_in_flash = bytes_in_flash;
        setBytes_in_flashIsSet(true);
        this.write_operations_extent = write_operations_extent;
        setWrite_operations_extentIsSet(true);
        this.read_operations_extent = read_operations_extent;
        setRead_operations_extentIsSet(true);
        this.rpc_read_operations = rpc_read_operations;
        setRpc_read_operationsIsSet(true);
        this.rpc_write_operations = rpc_write_operations;
        setRpc_write_operationsIsSet(true);
        this.rpc_read_latency_us = rpc_read_latency_us;
        setRpc_read_latency_usIsSet(true);
        this.rpc_write_latency_us = rpc_write_latency_us;
        setRpc_write_latency_usIsSet(true);
        this.rpcReadRecvOps = rpcReadRecvOps;
        setRpcReadRecvOpsIsSet(true);
        this.rpcReadRecvNs = rpcReadRecvNs;
        setRpcReadRecvNsIsSet(true);
        this.rpcReadWaitNs = rpcReadWaitNs;
        setRpcReadWaitNsIsSet(true);
        this.rpcReadNfsNs = rpcReadNfsNs;
        setRpcReadNfsNsIsSet(true);
        this.rpcReadSendNs = rpcReadSendNs;
        setRpcReadSendNsIsSet(true);
        this.rpcReadBytes = rpcReadBytes;
        setRpcReadBytesIsSet(true);
        this.rpcReadOps = rpcReadOps;
        setRpcReadOpsIsSet(true);
        this.rpcReadNs = rpcReadNs;
        setRpcReadNsIsSet(true);
        this.rpcWriteRecvOps = rpcWriteRecvOps;
        setRpcWriteRecvOpsIsSet(true);
        this.rpcWriteRecvNs = rpcWriteRecvNs;
        setRpcWriteRecvNsIsSet(true);
        this.rpcWriteWaitNs = rpcWriteWaitNs;
        setRpcWriteWaitNsIsSet(true);
        this.rpcWriteNfsNs = rpcWriteNfsNs;
        setRpcWriteNfsNsIsSet(true);
        this.rpcWriteSendNs = rpcWriteSendNs;
        setRpcWriteSendNsIsSet(true);
        this.rpcWriteBytes = rpcWriteBytes;
        setRpcWriteBytesIsSet(true);
        this.rpcWriteOps = rpcWriteOps;
        setRpcWriteOpsIsSet(true);
        this.rpcWriteNs = rpcWriteNs;
        setRpcWriteNsIsSet(true);
        this.realstoreFileReadSsdNs = realstoreFileReadSsdNs;
        setRealstoreFileReadSsdNsIsSet(true);
        this.realstoreFileReadHddNs = realstoreFileReadHddNs;
        setRealstoreFileReadHddNsIsSet(true);
        this.logicalBytesRemaining = logicalBytesRemaining;
        setLogicalBytesRemainingIsSet(true);
        this.srcLogicalBytesReplicated = srcLogicalBytesReplicated;
        setSrcLogicalBytesReplicatedIsSet(true);
        this.dstLogicalBytesReplicated = dstLogicalBytesReplicated;
        setDstLogicalBytesReplicatedIsSet(true);
        this.srcPhysicalBytesReplicated = srcPhysicalBytesReplicated;
        setSrcPhysicalBytesReplicatedIsSet(true);
        this.dstPhysicalBytesReplicated = dstPhysicalBytesReplicated;
        setDstPhysicalBytesReplicatedIsSet(true);
        this.totalLivePhysicalSpaceUsed = totalLivePhysicalSpaceUsed;
        setTotalLivePhysicalSpaceUsedIsSet(true);
        this.totalSnapshotPhysicalSpaceUsed = totalSnapshotPhysicalSpaceUsed;
        setTotalSnapshotPhysicalSpaceUsedIsSet(true);
        // The double arguments go into their double fields here; their bits work the same way as
        // for the longs.
        this.cloneDedupFactor = cloneDedupFactor;
        setCloneDedupFactorIsSet(true);
        this.compressionFactor = compressionFactor;
        setCompressionFactorIsSet(true);
        this.totalLogicalMappedSpaceUsed = totalLogicalMappedSpaceUsed;
        setTotalLogicalMappedSpaceUsedIsSet(true);
        this.rpcReadAdmitQNs = rpcReadAdmitQNs;
        setRpcReadAdmitQNsIsSet(true);
        this.rpcReadSendQNs = rpcReadSendQNs;
        setRpcReadSendQNsIsSet(true);
        this.rpcReadMaxQNs = rpcReadMaxQNs;
        setRpcReadMaxQNsIsSet(true);
        this.rpcReadQNs = rpcReadQNs;
        setRpcReadQNsIsSet(true);
        this.rpcWriteAdmitQNs = rpcWriteAdmitQNs;
        setRpcWriteAdmitQNsIsSet(true);
        this.rpcWriteSendQNs = rpcWriteSendQNs;
        setRpcWriteSendQNsIsSet(true);
        this.rpcWriteMaxQNs = rpcWriteMaxQNs;
        setRpcWriteMaxQNsIsSet(true);
        this.rpcWriteQNs = rpcWriteQNs;
        setRpcWriteQNsIsSet(true);
        this.rpcReadNormalizedOps = rpcReadNormalizedOps;
        setRpcReadNormalizedOpsIsSet(true);
        this.rpcWriteNormalizedOps = rpcWriteNormalizedOps;
        setRpcWriteNormalizedOpsIsSet(true);
        this.rpcReadNetworkNs = rpcReadNetworkNs;
        setRpcReadNetworkNsIsSet(true);
        this.rpcWriteNetworkNs = rpcWriteNetworkNs;
        setRpcWriteNetworkNsIsSet(true);
        this.totalLiveThickProvisionedSpaceUsed = totalLiveThickProvisionedSpaceUsed;
        setTotalLiveThickProvisionedSpaceUsedIsSet(true);
        this.totalLogicalUniqueSpaceUsed = totalLogicalUniqueSpaceUsed;
        setTotalLogicalUniqueSpaceUsedIsSet(true);
        this.dedupFactor = dedupFactor;
        setDedupFactorIsSet(true);
        this.rpcReadMirrorOverheadNs = rpcReadMirrorOverheadNs;
        setRpcReadMirrorOverheadNsIsSet(true);
        this.rpcWriteMirrorOverheadNs = rpcWriteMirrorOverheadNs;
        setRpcWriteMirrorOverheadNsIsSet(true);
        this.rpcWriteMirrorRttNs = rpcWriteMirrorRttNs;
        setRpcWriteMirrorRttNsIsSet(true);
        this.writeOpsMirrored = writeOpsMirrored;
        setWriteOpsMirroredIsSet(true);
        this.readOpsMirrored = readOpsMirrored;
        setReadOpsMirroredIsSet(true);
        this.totalLogicalMappedSpaceUsedWithFullSnapshots = totalLogicalMappedSpaceUsedWithFullSnapshots;
        setTotalLogicalMappedSpaceUsedWithFullSnapshotsIsSet(true);
        this.snapshotSavingsFactor = snapshotSavingsFactor;
        // Last pair, bit 67. After this line no field is left unset.
        setSnapshotSavingsFactorIsSet(true);
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public SystemPerfStats(SystemPerfStats other) {
        // Clearing this instance's own BitSet and OR-ing in the other's bits copies them exactly
        // without sharing the BitSet object, so later bit changes on either instance stay
        // separate. A null other throws NullPointerException on the next line.
        __isset_bit_vector.clear();
        __isset_bit_vector.or(other.__isset_bit_vector);
        // All fields are primitives, so plain assignment is a full copy and nothing is shared with
        // other afterwards.
        this.timestamp = other.timestamp;
        this.counter_base_timestamp = other.counter_base_timestamp;
        this.write_bytes = other.write_bytes;
        this.read_bytes = other.read_bytes;
        this.cache_read_bytes = other.cache_read_bytes;
        this.write_operations = other.write_operations;
        this.read_operations = other.read_operations;
        this.write_latency_us = other.write_latency_us;
        this.read_latency_us = other.read_latency_us;
        this.totalLiveLogicalSpaceUsed = other.totalLiveLogicalSpaceUsed;
        this.totalSnapshotLogicalSpaceUsed = other.totalSnapshotLogicalSpaceUsed;
        this.bytes_in_flash = other.bytes_in_flash;
        this.write_operations_extent = other.write_operations_extent;
        this.read_operations_extent = other.read_operations_extent;
        this.rpc_read_operations = other.rpc_read_operations;
        this.rpc_write_operations = other.rpc_write_operations;
        this.rpc_read_latency_us = other.rpc_read_latency_us;
        this.rpc_write_latency_us = other.rpc_write_latency_us;
        this.rpcReadRecvOps = other.rpcReadRecvOps;
        this.rpcReadRecvNs = other.rpcReadRecvNs;
        this.rpcReadWaitNs = other.rpcReadWaitNs;
        this.rpcReadNfsNs = other.rpcReadNfsNs;
        this.rpcReadSendNs = other.rpcReadSendNs;
        this.rpcReadBytes = other.rpcReadBytes;
        this.rpcReadOps = other.rpcReadOps;
        this.rpcReadNs = other.rpcReadNs;
        this.rpcWriteRecvOps = other.rpcWriteRecvOps;
        this.rpcWriteRecvNs = other.rpcWriteRecvNs;
        this.rpcWriteWaitNs = other.rpcWriteWaitNs;
        this.rpcWriteNfsNs = other.rpcWriteNfsNs;
        this.rpcWriteSendNs = other.rpcWriteSendNs;
        this.rpcWriteBytes = other.rpcWriteBytes;
        this.rpcWriteOps = other.rpcWriteOps;
        this.rpcWriteNs = other.rpcWriteNs;
        this.realstoreFileReadSsdNs = other.realstoreFileReadSsdNs;
        this.realstoreFileReadHddNs = other.realstoreFileReadHddNs;
        this.logicalBytesRemaining = other.logicalBytesRemaining;
        this.srcLogicalBytesReplicated = other.srcLogicalBytesReplicated;
        this.dstLogicalBytesReplicated = other.dstLogicalBytesReplicated;
        this.srcPhysicalBytesReplicated = other.srcPhysicalBytesReplicated;
        this.dstPhysicalBytesReplicated = other.dstPhysicalBytesReplicated;
        this.totalLivePhysicalSpaceUsed = other.totalLivePhysicalSpaceUsed;
        this.totalSnapshotPhysicalSpaceUsed = other.totalSnapshotPhysicalSpaceUsed;
        this.cloneDedupFactor = other.cloneDedupFactor;
        this.compressionFactor = other.compressionFactor;
        this.totalLogicalMappedSpaceUsed = other.totalLogicalMappedSpaceUsed;
        this.rpcReadAdmitQNs = other.rpcReadAdmitQNs;
        this.rpcReadSendQNs = other.rpcReadSendQNs;
        this.rpcReadMaxQNs = other.rpcReadMaxQNs;
        this.rpcReadQNs = other.rpcReadQNs;
        this.rpcWriteAdmitQNs = other.rpcWriteAdmitQNs;
        this.rpcWriteSendQNs = other.rpcWriteSendQNs;
        this.rpcWriteMaxQNs = other.rpcWriteMaxQNs;
        this.rpcWriteQNs = other.rpcWriteQNs;
        this.rpcReadNormalizedOps = other.rpcReadNormalizedOps;
        this.rpcWriteNormalizedOps = other.rpcWriteNormalizedOps;
        this.rpcReadNetworkNs = other.rpcReadNetworkNs;
        this.rpcWriteNetworkNs = other.rpcWriteNetworkNs;
        this.totalLiveThickProvisionedSpaceUsed = other.totalLiveThickProvisionedSpaceUsed;
        this.totalLogicalUniqueSpaceUsed = other.totalLogicalUniqueSpaceUsed;
        this.dedupFactor = other.dedupFactor;
        this.rpcReadMirrorOverheadNs = other.rpcReadMirrorOverheadNs;
        this.rpcWriteMirrorOverheadNs = other.rpcWriteMirrorOverheadNs;
        this.rpcWriteMirrorRttNs = other.rpcWriteMirrorRttNs;
        this.writeOpsMirrored = other.writeOpsMirrored;
        this.readOpsMirrored = other.readOpsMirrored;
        this.totalLogicalMappedSpaceUsedWithFullSnapshots = other.totalLogicalMappedSpaceUsedWithFullSnapshots;
        this.snapshotSavingsFactor = other.snapshotSavingsFactor;
    }

    /**
     * Returns a separate instance with the same values and bits, built by the copy constructor.
     */
    @Override
    public SystemPerfStats deepCopy() {
        return new SystemPerfStats(this);
    }

  /**
   * Returns the instance to its freshly constructed state: every bit cleared, longs set to 0 and
   * doubles to 0.0. After clear, write still emits all sixty-eight fields, as zeros.
   */
  public void clear() {
    setTimestampIsSet(false);
    this.timestamp = 0;
    setCounter_base_timestampIsSet(false);
    this.counter_base_timestamp = 0;
    setWrite_bytesIsSet(false);
    this.write_bytes = 0;
    setRead_bytesIsSet(false);
    this.read_bytes = 0;
    setCache_read_bytesIsSet(false);
    this.cache_read_bytes = 0;
    setWrite_operationsIsSet(false);
    this.write_operations = 0;
    setRead_operationsIsSet(false);
    this.read_operations = 0;
    setWrite_latency_usIsSet(false);
    this.write_latency_us = 0;
    setRead_latency_usIsSet(false);
    this.read_latency_us = 0;
    setTotalLiveLogicalSpaceUsedIsSet(false);
    this.totalLiveLogicalSpaceUsed = 0;
    setTotalSnapshotLogicalSpaceUsedIsSet(false);
    this.totalSnapshotLogicalSpaceUsed = 0;
    setBytes_in_flashIsSet(false);
    this.bytes_in_flash = 0;
    setWrite_operations_extentIsSet(false);
    this.write_operations_extent = 0;
    setRead_operations_extentIsSet(false);
    this.read_operations_extent = 0;
    setRpc_read_operationsIsSet(false);
    this.rpc_read_operations = 0;
    setRpc_write_operationsIsSet(false);
    this.rpc_write_operations = 0;
    setRpc_read_latency_usIsSet(false);
    this.rpc_read_latency_us = 0;
    setRpc_write_latency_usIsSet(false);
    this.rpc_write_latency_us = 0;
    setRpcReadRecvOpsIsSet(false);
    this.rpcReadRecvOps = 0;
    setRpcReadRecvNsIsSet(false);
    this.rpcReadRecvNs = 0;
    setRpcReadWaitNsIsSet(false);
    this.rpcReadWaitNs = 0;
    setRpcReadNfsNsIsSet(false);
    this.rpcReadNfsNs = 0;
    setRpcReadSendNsIsSet(false);
    this.rpcReadSendNs = 0;
    setRpcReadBytesIsSet(false);
    this.rpcReadBytes = 0;
    setRpcReadOpsIsSet(false);
    this.rpcReadOps = 0;
    setRpcReadNsIsSet(false);
    this.rpcReadNs = 0;
    setRpcWriteRecvOpsIsSet(false);
    this.rpcWriteRecvOps = 0;
    setRpcWriteRecvNsIsSet(false);
    this.rpcWriteRecvNs = 0;
    setRpcWriteWaitNsIsSet(false);
    this.rpcWriteWaitNs = 0;
    setRpcWriteNfsNsIsSet(false);
    this.rpcWriteNfsNs = 0;
    setRpcWriteSendNsIsSet(false);
    this.rpcWriteSendNs = 0;
    setRpcWriteBytesIsSet(false);
    this.rpcWriteBytes = 0;
    setRpcWriteOpsIsSet(false);
    this.rpcWriteOps = 0;
    setRpcWriteNsIsSet(false);
    this.rpcWriteNs = 0;
    setRealstoreFileReadSsdNsIsSet(false);
    this.realstoreFileReadSsdNs = 0;
    setRealstoreFileReadHddNsIsSet(false);
    this.realstoreFileReadHddNs = 0;
    setLogicalBytesRemainingIsSet(false);
    this.logicalBytesRemaining = 0;
    setSrcLogicalBytesReplicatedIsSet(false);
    this.srcLogicalBytesReplicated = 0;
    setDstLogicalBytesReplicatedIsSet(false);
    this.dstLogicalBytesReplicated = 0;
    setSrcPhysicalBytesReplicatedIsSet(false);
    this.srcPhysicalBytesReplicated = 0;
    setDstPhysicalBytesReplicatedIsSet(false);
    this.dstPhysicalBytesReplicated = 0;
    setTotalLivePhysicalSpaceUsedIsSet(false);
    this.totalLivePhysicalSpaceUsed = 0;
    setTotalSnapshotPhysicalSpaceUsedIsSet(false);
    this.totalSnapshotPhysicalSpaceUsed = 0;
    setCloneDedupFactorIsSet(false);
    // Double fields reset to 0.0, as compressionFactor, dedupFactor and snapshotSavingsFactor do
    // below.
    this.cloneDedupFactor = 0.0;
    setCompressionFactorIsSet(false);
    this.compressionFactor = 0.0;
    setTotalLogicalMappedSpaceUsedIsSet(false);
    this.totalLogicalMappedSpaceUsed = 0;
    setRpcReadAdmitQNsIsSet(false);
    this.rpcReadAdmitQNs = 0;
    setRpcReadSendQNsIsSet(false);
    this.rpcReadSendQNs = 0;
    setRpcReadMaxQNsIsSet(false);
    this.rpcReadMaxQNs = 0;
    setRpcReadQNsIsSet(false);
    this.rpcReadQNs = 0;
    setRpcWriteAdmitQNsIsSet(false);
    this.rpcWriteAdmitQNs = 0;
    setRpcWriteSendQNsIsSet(false);
    this.rpcWriteSendQNs = 0;
    setRpcWriteMaxQNsIsSet(false);
    this.rpcWriteMaxQNs = 0;
    setRpcWriteQNsIsSet(false);
    this.rpcWriteQNs = 0;
    setRpcReadNormalizedOpsIsSet(false);
    this.rpcReadNormalizedOps = 0;
    setRpcWriteNormalizedOpsIsSet(false);
    this.rpcWriteNormalizedOps = 0;
    setRpcReadNetworkNsIsSet(false);
    this.rpcReadNetworkNs = 0;
    setRpcWriteNetworkNsIsSet(false);
    this.rpcWriteNetworkNs = 0;
    setTotalLiveThickProvisionedSpaceUsedIsSet(false);
    this.totalLiveThickProvisionedSpaceUsed = 0;
    setTotalLogicalUniqueSpaceUsedIsSet(false);
    this.totalLogicalUniqueSpaceUsed = 0;
    setDedupFactorIsSet(false);
    this.dedupFactor = 0.0;
    setRpcReadMirrorOverheadNsIsSet(false);
    this.rpcReadMirrorOverheadNs = 0;
    setRpcWriteMirrorOverheadNsIsSet(false);
    this.rpcWriteMirrorOverheadNs = 0;
    setRpcWriteMirrorRttNsIsSet(false);
    this.rpcWriteMirrorRttNs = 0;
    setWriteOpsMirroredIsSet(false);
    this.writeOpsMirrored = 0;
    setReadOpsMirroredIsSet(false);
    this.readOpsMirrored = 0;
    setTotalLogicalMappedSpaceUsedWithFullSnapshotsIsSet(false);
    this.totalLogicalMappedSpaceUsedWithFullSnapshots = 0;
    setSnapshotSavingsFactorIsSet(false);
    this.snapshotSavingsFactor = 0.0;
  }

  /**
   * Returns the stored value whether or not bit 0 is set. That is 0 on a fresh or cleared
   * instance, and after unsetTimestamp it is whatever was last stored.
   */
  public long getTimestamp() {
    return this.timestamp;
  }

  /**
   * Stores the value, sets bit 0 and returns this, so calls chain: new
   * SystemPerfStats().setTimestamp(5).setWrite_bytes(10) leaves both fields set.
   */
  public SystemPerfStats setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    setTimestampIsSet(true);
    return this;
  }

  /**
   * Clears bit 0 only and keeps the value. After setTimestamp(5) then unsetTimestamp(),
   * isSetTimestamp() is false, getTimestamp() is still 5, and write still sends 5 under id 1.
   */
  public void unsetTimestamp() {
    __isset_bit_vector.clear(0);
  }

  /** Returns true if field timestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetTimestamp() {
    return __isset_bit_vector.get(0);
  }

  /**
   * Writes bit 0 directly without touching the value. setTimestampIsSet(false) has the same effect
   * as unsetTimestamp, and passing true marks the current value, even 0, as assigned.
   */
  public void setTimestampIsSet(boolean value) {
    __isset_bit_vector.set(0, value);
  }

  public long getCounter_base_timestamp() {
    return this.counter_base_timestamp;
  }

  /**
   * Stores the value and sets bit 1, the literal equal to __COUNTER_BASE_TIMESTAMP_ISSET_ID. Wire
   * id 2 maps to bit 1 because bits start at 0.
   */
  public SystemPerfStats setCounter_base_timestamp(long counter_base_timestamp) {
    this.counter_base_timestamp = counter_base_timestamp;
    setCounter_base_timestampIsSet(true);
    return this;
  }

  /**
   * Clears bit 1 but keeps the stored value. compareTo then stops comparing this value, while
   * equals, write and toString still use it.
   */
  public void unsetCounter_base_timestamp() {
    __isset_bit_vector.clear(1);
  }

  /** Returns true if field counter_base_timestamp is set (has been assigned a value) and false otherwise */
  public boolean isSetCounter_base_timestamp() {
    return __isset_bit_vector.get(1);
  }

  /**
   * The full constructor, read and clear set bit 1 through this method. Passing true without a new
   * value marks the current number, often 0, as assigned.
   */
  public void setCounter_base_timestampIsSet(boolean value) {
    __isset_bit_vector.set(1, value);
  }

  public long getWrite_bytes() {
    return this.write_bytes;
  }

  /**
   * Stores the value and sets bit 2, wire id 3. setFieldValue(_Fields.WRITE_BYTES, 42L) reaches
   * this method with the unboxed 42.
   */
  public SystemPerfStats setWrite_bytes(long write_bytes) {
    this.write_bytes = write_bytes;
    setWrite_bytesIsSet(true);
    return this;
  }

  /**
   * Clears bit 2 and leaves write_bytes as it was. setFieldValue with a null value for WRITE_BYTES
   * lands here.
   */
  public void unsetWrite_bytes() {
    __isset_bit_vector.clear(2);
  }

  /** Returns true if field write_bytes is set (has been assigned a value) and false otherwise */
  public boolean isSetWrite_bytes() {
    return __isset_bit_vector.get(2);
  }

  public void setWrite_bytesIsSet(boolean value) {
    __isset_bit_vector.set(2, value);
  }

  public long getRead_bytes() {
    return this.read_bytes;
  }

  /**
   * Stores the value and sets bit 3, wire id 4. read does the same for id 4 by assigning the field
   * and then calling setRead_bytesIsSet(true).
   */
  public SystemPerfStats setRead_bytes(long read_bytes) {
    this.read_bytes = read_bytes;
    setRead_bytesIsSet(true);
    return this;
  }

  /**
   * Clears bit 3 only; read_bytes keeps its number and write still sends it.
   */
  public void unsetRead_bytes() {
    __isset_bit_vector.clear(3);
  }

  /** Returns true if field read_bytes is set (has been assigned a value) and false otherwise */
  public boolean isSetRead_bytes() {
    return __isset_bit_vector.get(3);
  }

  public void setRead_bytesIsSet(boolean value) {
    __isset_bit_vector.set(3, value);
  }

  public long getCache_read_bytes() {
    return this.cache_read_bytes;
  }

  /**
   * Stores the value and sets bit 4, wire id 5. For wire ids 1 through 6 the bit is always the id
   * minus one.
   */
  public SystemPerfStats setCache_read_bytes(long cache_read_bytes) {
    this.cache_read_bytes = cache_read_bytes;
    setCache_read_bytesIsSet(true);
    return this;
  }

  /**
   * Clears bit 4 and leaves cache_read_bytes unchanged, so getCache_read_bytes() still returns the
   * old number.
   */
  public void unsetCache_read_bytes() {
    __isset_bit_vector.clear(4);
  }

  /** Returns true if field cache_read_bytes is set (has been assigned a value) and false otherwise */
  public boolean isSetCache_read_bytes() {
    return __isset_bit_vector.get(4);
  }

  public void setCache_read_bytesIsSet(boolean value) {
    __isset_bit_vector.set(4, value);
  }

  public long getWrite_operations() {
    return this.write_operations;
  }

  /**
   * Stores the value and sets bit 5, wire id 6. This is the last field whose bit is its wire id
   * minus one.
   */
  public SystemPerfStats setWrite_operations(long write_operations) {
    this.write_operations = write_operations;
    setWrite_operationsIsSet(true);
    return this;
  }

  /**
   * Clears bit 5 only; the value remains and toString still prints it.
   */
  public void unsetWrite_operations() {
    __isset_bit_vector.clear(5);
  }

  /** Returns true if field write_operations is set (has been assigned a value) and false otherwise */
  public boolean isSetWrite_operations() {
    return __isset_bit_vector.get(5);
  }

  public void setWrite_operationsIsSet(boolean value) {
    __isset_bit_vector.set(5, value);
  }

  public long getRead_operations() {
    return this.read_operations;
  }

  /**
   * Stores the value and sets bit 6, although the wire id is 8. Id 7 is unused, so from here the
   * bit is the wire id minus two.
   */
  public SystemPerfStats setRead_operations(long read_operations) {
    this.read_operations = read_operations;
    setRead_operationsIsSet(true);
    return this;
  }

  /**
   * Clears bit 6. Mistaking the wire id for the bit and clearing 8 instead would clear
   * read_latency_us's bit.
   */
  public void unsetRead_operations() {
    __isset_bit_vector.clear(6);
  }

  /** Returns true if field read_operations is set (has been assigned a value) and false otherwise */
  public boolean isSetRead_operations() {
    return __isset_bit_vector.get(6);
  }

  public void setRead_operationsIsSet(boolean value) {
    __isset_bit_vector.set(6, value);
  }

  public long getWrite_latency_us() {
    return this.write_latency_us;
  }

  /**
   * Stores the value and sets bit 7, wire id 9. Bit 7 has nothing to do with the unused wire id 7.
   */
  public SystemPerfStats setWrite_latency_us(long write_latency_us) {
    this.write_latency_us = write_latency_us;
    setWrite_latency_usIsSet(true);
    return this;
  }

  /**
   * Clears bit 7 only; write_latency_us is still written under id 9.
   */
  public void unsetWrite_latency_us() {
    __isset_bit_vector.clear(7);
  }

  /** Returns true if field write_latency_us is set (has been assigned a value) and false otherwise */
  public boolean isSetWrite_latency_us() {
    return __isset_bit_vector.get(7);
  }

  /**
   * Writes bit 7 directly. read calls this with true right after it assigns a value for wire id 9.
   */
  public void setWrite_latency_usIsSet(boolean value) {
    __isset_bit_vector.set(7, value);
  }

  public long getRead_latency_us() {
    return this.read_latency_us;
  }

  /**
   * Stores the value and sets bit 8, wire id 10, then returns this.
   */
  public SystemPerfStats setRead_latency_us(long read_latency_us) {
    this.read_latency_us = read_latency_us;
    setRead_latency_usIsSet(true);
    return this;
  }

  /**
   * Clears bit 8 only; the value survives and is still written.
   */
  public void unsetRead_latency_us() {
    __isset_bit_vector.clear(8);
  }

  /** Returns true if field read_latency_us is set (has been assigned a value) and false otherwise */
  public boolean isSetRead_latency_us() {
    return __isset_bit_vector.get(8);
  }

  public void setRead_latency_usIsSet(boolean value) {
    __isset_bit_vector.set(8, value);
  }

  public long getTotalLiveLogicalSpaceUsed() {
    return this.totalLiveLogicalSpaceUsed;
  }

  /**
   * Stores the value and sets bit 9, wire id 11. This is the first camel-case field name, and the
   * accessor names keep that spelling after the set or get prefix.
   */
  public SystemPerfStats setTotalLiveLogicalSpaceUsed(long totalLiveLogicalSpaceUsed) {
    this.totalLiveLogicalSpaceUsed = totalLiveLogicalSpaceUsed;
    setTotalLiveLogicalSpaceUsedIsSet(true);
    return this;
  }

  /**
   * Clears bit 9 while totalLiveLogicalSpaceUsed keeps its stored number.
   */
  public void unsetTotalLiveLogicalSpaceUsed() {
    __isset_bit_vector.clear(9);
  }

  /** Returns true if field totalLiveLogicalSpaceUsed is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalLiveLogicalSpaceUsed() {
    return __isset_bit_vector.get(9);
  }

  public void setTotalLiveLogicalSpaceUsedIsSet(boolean value) {
    __isset_bit_vector.set(9, value);
  }

  public long getTotalSnapshotLogicalSpaceUsed() {
    return this.totalSnapshotLogicalSpaceUsed;
  }

  /**
   * Stores the value and sets bit 10, wire id 12, returning this for chaining.
   */
  public SystemPerfStats setTotalSnapshotLogicalSpaceUsed(long totalSnapshotLogicalSpaceUsed) {
    this.totalSnapshotLogicalSpaceUsed = totalSnapshotLogicalSpaceUsed;
    setTotalSnapshotLogicalSpaceUsedIsSet(true);
    return this;
  }

  /**
   * Clears bit 10 and keeps the value; only isSet and compareTo notice the change.
   */
  public void unsetTotalSnapshotLogicalSpaceUsed() {
    __isset_bit_vector.clear(10);
  }

  /** Returns true if field totalSnapshotLogicalSpaceUsed is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalSnapshotLogicalSpaceUsed() {
    return __isset_bit_vector.get(10);
  }

  public void setTotalSnapshotLogicalSpaceUsedIsSet(boolean value) {
    __isset_bit_vector.set(10, value);
  }

  public long getBytes_in_flash() {
    return this.bytes_in_flash;
  }

  /**
   * Stores the value and sets bit 11, wire id 13. This is the last field whose bit is the wire id
   * minus two, since id 14 is unused.
   */
  public SystemPerfStats setBytes_in_flash(long bytes_in_flash) {
    this.bytes_in_flash = bytes_in_flash;
    setBytes_in_flashIsSet(true);
    return this;
  }

  /**
   * Clears bit 11 only; bytes_in_flash is unchanged.
   */
  public void unsetBytes_in_flash() {
    __isset_bit_vector.clear(11);
  }

  /** Returns true if field bytes_in_flash is set (has been assigned a value) and false otherwise */
  public boolean isSetBytes_in_flash() {
    return __isset_bit_vector.get(11);
  }

  public void setBytes_in_flashIsSet(boolean value) {
    __isset_bit_vector.set(11, value);
  }

  public long getWrite_operations_extent() {
    return this.write_operations_extent;
  }

  /**
   * Stores the value and sets bit 12 although the wire id is 15. From here to the end the bit is
   * the wire id minus three.
   */
  public SystemPerfStats setWrite_operations_extent(long write_operations_extent) {
    this.write_operations_extent = write_operations_extent;
    setWrite_operations_extentIsSet(true);
    return this;
  }

  /**
   * Clears bit 12 only; the value stays and is still sent under id 15.
   */
  public void unsetWrite_operations_extent() {
    __isset_bit_vector.clear(12);
  }

  /** Returns true if field write_operations_extent is set (has been assigned a value) and false otherwise */
  public boolean isSetWrite_operations_extent() {
    return __isset_bit_vector.get(12);
  }

  public void setWrite_operations_extentIsSet(boolean value) {
    __isset_bit_vector.set(12, value);
  }

  public long getRead_operations_extent() {
    return this.read_operations_extent;
  }

  /**
   * Stores the value and sets bit 13, wire id 16.
   */
  public SystemPerfStats setRead_operations_extent(long read_operations_extent) {
    this.read_operations_extent = read_operations_extent;
    setRead_operations_extentIsSet(true);
    return this;
  }

  /**
   * Clears bit 13, leaving read_operations_extent unchanged.
   */
  public void unsetRead_operations_extent() {
    __isset_bit_vector.clear(13);
  }

  /** Returns true if field read_operations_extent is set (has been assigned a value) and false otherwise */
  public boolean isSetRead_operations_extent() {
    return __isset_bit_vector.get(13);
  }

  public void setRead_operations_extentIsSet(boolean value) {
    __isset_bit_vector.set(13, value);
  }

  public long getRpc_read_operations() {
    return this.rpc_read_operations;
  }

  /**
   * Stores the value and sets bit 14, wire id 17. Bit 14 is unrelated to wire id 14, which no
   * field uses.
   */
  public SystemPerfStats setRpc_read_operations(long rpc_read_operations) {
    this.rpc_read_operations = rpc_read_operations;
    setRpc_read_operationsIsSet(true);
    return this;
  }

  /**
   * Clears bit 14 only; the stored number remains visible to getRpc_read_operations().
   */
  public void unsetRpc_read_operations() {
    __isset_bit_vector.clear(14);
  }

  /** Returns true if field rpc_read_operations is set (has been assigned a value) and false otherwise */
  public boolean isSetRpc_read_operations() {
    return __isset_bit_vector.get(14);
  }

  public void setRpc_read_operationsIsSet(boolean value) {
    __isset_bit_vector.set(14, value);
  }

  public long getRpc_write_operations() {
    return this.rpc_write_operations;
  }

  /**
   * Stores the value and sets bit 15, wire id 18, returning this.
   */
  public SystemPerfStats setRpc_write_operations(long rpc_write_operations) {
    this.rpc_write_operations = rpc_write_operations;
    setRpc_write_operationsIsSet(true);
    return this;
  }

  /**
   * Clears bit 15 only; write still emits rpc_write_operations.
   */
  public void unsetRpc_write_operations() {
    __isset_bit_vector.clear(15);
  }

  /** Returns true if field rpc_write_operations is set (has been assigned a value) and false otherwise */
  public boolean isSetRpc_write_operations() {
    return __isset_bit_vector.get(15);
  }

  public void setRpc_write_operationsIsSet(boolean value) {
    __isset_bit_vector.set(15, value);
  }

  public long getRpc_read_latency_us() {
    return this.rpc_read_latency_us;
  }

  /**
   * Stores the value and sets bit 16, wire id 19.
   */
  public SystemPerfStats setRpc_read_latency_us(long rpc_read_latency_us) {
    this.rpc_read_latency_us = rpc_read_latency_us;
    setRpc_read_latency_usIsSet(true);
    return this;
  }

  /**
   * Clears bit 16 and keeps the value; compareTo then skips this field for both instances once
   * neither has the bit.
   */
  public void unsetRpc_read_latency_us() {
    __isset_bit_vector.clear(16);
  }

  /** Returns true if field rpc_read_latency_us is set (has been assigned a value) and false otherwise */
  public boolean isSetRpc_read_latency_us() {
    return __isset_bit_vector.get(16);
  }

  public void setRpc_read_latency_usIsSet(boolean value) {
    __isset_bit_vector.set(16, value);
  }

  public long getRpc_write_latency_us() {
    return this.rpc_write_latency_us;
  }

  /**
   * Stores the value and sets bit 17, wire id 20.
   */
  public SystemPerfStats setRpc_write_latency_us(long rpc_write_latency_us) {
    this.rpc_write_latency_us = rpc_write_latency_us;
    setRpc_write_latency_usIsSet(true);
    return this;
  }

  /**
   * Clears bit 17 only; toString still prints rpc_write_latency_us with its old value.
   */
  public void unsetRpc_write_latency_us() {
    __isset_bit_vector.clear(17);
  }

  /** Returns true if field rpc_write_latency_us is set (has been assigned a value) and false otherwise */
  public boolean isSetRpc_write_latency_us() {
    return __isset_bit_vector.get(17);
  }

  public void setRpc_write_latency_usIsSet(boolean value) {
    __isset_bit_vector.set(17, value);
  }

  public long getRpcReadRecvOps() {
    return this.rpcReadRecvOps;
  }

  /**
   * Stores the value and sets bit 18, wire id 21, and returns this. It is the nineteenth argument
   * of the full constructor.
   */
  public SystemPerfStats setRpcReadRecvOps(long rpcReadRecvOps) {
    this.rpcReadRecvOps = rpcReadRecvOps;
    setRpcReadRecvOpsIsSet(true);
    return this;
  }

  /**
   * Clears bit 18 while rpcReadRecvOps keeps its number.
   */
  public void unsetRpcReadRecvOps() {
    __isset_bit_vector.clear(18);
  }

  /** Returns true if field rpcReadRecvOps is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcReadRecvOps() {
    return __isset_bit_vector.get(18);
  }

    public void setRpcReadRecvOpsIsSet(boolean value) {
        __isset_bit_vector.set(18, value);
    }

    public long getRpcReadRecvNs() {
        return this.rpcReadRecvNs;
    }

    /**
     * Stores the value and sets bit 19, wire id 22.
     */
    public SystemPerfStats setRpcReadRecvNs(long rpcReadRecvNs) {
        this.rpcReadRecvNs = rpcReadRecvNs;
        setRpcReadRecvNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 19 only; the value is still emitted under id 22.
     */
    public void unsetRpcReadRecvNs() {
        __isset_bit_vector.clear(19);
    }

    /**
     * Reports bit 19 only. It is true after setRpcReadRecvNs or after read finds id 22, and false
     * after unset or clear, whatever the stored value.
     */
    public boolean isSetRpcReadRecvNs() {
        return __isset_bit_vector.get(19);
    }

    public void setRpcReadRecvNsIsSet(boolean value) {
        __isset_bit_vector.set(19, value);
    }

    public long getRpcReadWaitNs() {
        return this.rpcReadWaitNs;
    }

    /**
     * Stores the value and sets bit 20, wire id 23, returning this.
     */
    public SystemPerfStats setRpcReadWaitNs(long rpcReadWaitNs) {
        this.rpcReadWaitNs = rpcReadWaitNs;
        setRpcReadWaitNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 20, leaving rpcReadWaitNs untouched.
     */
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

    /**
     * Stores the value and sets bit 21, wire id 24.
     */
    public SystemPerfStats setRpcReadNfsNs(long rpcReadNfsNs) {
        this.rpcReadNfsNs = rpcReadNfsNs;
        setRpcReadNfsNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 21 only; getRpcReadNfsNs() still returns the last value stored.
     */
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

    /**
     * Stores the value and sets bit 22, wire id 25.
     */
    public SystemPerfStats setRpcReadSendNs(long rpcReadSendNs) {
        this.rpcReadSendNs = rpcReadSendNs;
        setRpcReadSendNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 22 and keeps rpcReadSendNs as it was.
     */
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

    /**
     * Stores the value and sets bit 23, wire id 26, returning this for chaining.
     */
    public SystemPerfStats setRpcReadBytes(long rpcReadBytes) {
        this.rpcReadBytes = rpcReadBytes;
        setRpcReadBytesIsSet(true);
        return this;
    }

    /**
     * Clears bit 23 only; rpcReadBytes is still written and printed.
     */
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

    /**
     * Stores the value and sets bit 24, wire id 27.
     */
    public SystemPerfStats setRpcReadOps(long rpcReadOps) {
        this.rpcReadOps = rpcReadOps;
        setRpcReadOpsIsSet(true);
        return this;
    }

    /**
     * Clears bit 24 only; the number stays in the field.
     */
    public void unsetRpcReadOps() {
        __isset_bit_vector.clear(24);
    }

    public boolean isSetRpcReadOps() {
        return __isset_bit_vector.get(24);
    }

    public void setRpcReadOpsIsSet(boolean value) {
        __isset_bit_vector.set(24, value);
    }

    public long getRpcReadNs() {
        return this.rpcReadNs;
    }

    /**
     * Stores the value and sets bit 25, wire id 28. This is the last read-side field of the run
     * starting at wire id 21.
     */
    public SystemPerfStats setRpcReadNs(long rpcReadNs) {
        this.rpcReadNs = rpcReadNs;
        setRpcReadNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 25 while rpcReadNs keeps its value.
     */
    public void unsetRpcReadNs() {
        __isset_bit_vector.clear(25);
    }

    public boolean isSetRpcReadNs() {
        return __isset_bit_vector.get(25);
    }

    public void setRpcReadNsIsSet(boolean value) {
        __isset_bit_vector.set(25, value);
    }

    public long getRpcWriteRecvOps() {
        return this.rpcWriteRecvOps;
    }

    /**
     * Stores the value and sets bit 26, wire id 29. It begins the write-side counterparts of wire
     * ids 21 to 28.
     */
    public SystemPerfStats setRpcWriteRecvOps(long rpcWriteRecvOps) {
        this.rpcWriteRecvOps = rpcWriteRecvOps;
        setRpcWriteRecvOpsIsSet(true);
        return this;
    }

    /**
     * Clears bit 26 only; rpcWriteRecvOps is unchanged.
     */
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

    /**
     * Stores the value and sets bit 27, wire id 30.
     */
    public SystemPerfStats setRpcWriteRecvNs(long rpcWriteRecvNs) {
        this.rpcWriteRecvNs = rpcWriteRecvNs;
        setRpcWriteRecvNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 27 and leaves the stored number for getRpcWriteRecvNs().
     */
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

    /**
     * Stores the value and sets bit 28, wire id 31, returning this.
     */
    public SystemPerfStats setRpcWriteWaitNs(long rpcWriteWaitNs) {
        this.rpcWriteWaitNs = rpcWriteWaitNs;
        setRpcWriteWaitNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 28 only; the value still goes out under id 31.
     */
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

    /**
     * Stores the value and sets bit 29, wire id 32.
     */
    public SystemPerfStats setRpcWriteNfsNs(long rpcWriteNfsNs) {
        this.rpcWriteNfsNs = rpcWriteNfsNs;
        setRpcWriteNfsNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 29 while rpcWriteNfsNs keeps its number.
     */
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

    /**
     * Stores the value and sets bit 30, wire id 33.
     */
    public SystemPerfStats setRpcWriteSendNs(long rpcWriteSendNs) {
        this.rpcWriteSendNs = rpcWriteSendNs;
        setRpcWriteSendNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 30 only; toString still prints the value.
     */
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

    /**
     * Stores the value and sets bit 31, wire id 34. Bit 31 lies in the first 64-bit word of the
     * BitSet, like every bit below 64.
     */
    public SystemPerfStats setRpcWriteBytes(long rpcWriteBytes) {
        this.rpcWriteBytes = rpcWriteBytes;
        setRpcWriteBytesIsSet(true);
        return this;
    }

    /**
     * Clears bit 31 and leaves rpcWriteBytes unchanged.
     */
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

    /**
     * Stores the value and sets bit 32, wire id 35, returning this.
     */
    public SystemPerfStats setRpcWriteOps(long rpcWriteOps) {
        this.rpcWriteOps = rpcWriteOps;
        setRpcWriteOpsIsSet(true);
        return this;
    }

    /**
     * Clears bit 32 only; the field keeps its value.
     */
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

    /**
     * Stores the value and sets bit 33, wire id 36. This ends the write-side run of wire ids 29 to
     * 36.
     */
    public SystemPerfStats setRpcWriteNs(long rpcWriteNs) {
        this.rpcWriteNs = rpcWriteNs;
        setRpcWriteNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 33 while rpcWriteNs keeps its number.
     */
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

    /**
     * Stores the value and sets bit 34, wire id 37.
     */
    public SystemPerfStats setRealstoreFileReadSsdNs(long realstoreFileReadSsdNs) {
        this.realstoreFileReadSsdNs = realstoreFileReadSsdNs;
        setRealstoreFileReadSsdNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 34 only; realstoreFileReadSsdNs is still written.
     */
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

    /**
     * Stores the value and sets bit 35, wire id 38.
     */
    public SystemPerfStats setRealstoreFileReadHddNs(long realstoreFileReadHddNs) {
        this.realstoreFileReadHddNs = realstoreFileReadHddNs;
        setRealstoreFileReadHddNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 35 and leaves the value for getRealstoreFileReadHddNs().
     */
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

    /**
     * Stores the value and sets bit 36, wire id 39, returning this.
     */
    public SystemPerfStats setLogicalBytesRemaining(long logicalBytesRemaining) {
        this.logicalBytesRemaining = logicalBytesRemaining;
        setLogicalBytesRemainingIsSet(true);
        return this;
    }

    /**
     * Clears bit 36 only; logicalBytesRemaining is unchanged.
     */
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

    /**
     * Stores the value and sets bit 37, wire id 40. setFieldValue(SRC_LOGICAL_BYTES_REPLICATED,
     * 7L) arrives here with 7.
     */
    public SystemPerfStats setSrcLogicalBytesReplicated(long srcLogicalBytesReplicated) {
        this.srcLogicalBytesReplicated = srcLogicalBytesReplicated;
        setSrcLogicalBytesReplicatedIsSet(true);
        return this;
    }

    /**
     * Clears bit 37 while the field keeps its number.
     */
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

    /**
     * Stores the value and sets bit 38, wire id 41.
     */
    public SystemPerfStats setDstLogicalBytesReplicated(long dstLogicalBytesReplicated) {
        this.dstLogicalBytesReplicated = dstLogicalBytesReplicated;
        setDstLogicalBytesReplicatedIsSet(true);
        return this;
    }

    /**
     * Clears bit 38 only; the value still goes out under id 41.
     */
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

    /**
     * Stores the value and sets bit 39, wire id 42.
     */
    public SystemPerfStats setSrcPhysicalBytesReplicated(long srcPhysicalBytesReplicated) {
        this.srcPhysicalBytesReplicated = srcPhysicalBytesReplicated;
        setSrcPhysicalBytesReplicatedIsSet(true);
        return this;
    }

    /**
     * Clears bit 39 and leaves srcPhysicalBytesReplicated as it was.
     */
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

    /**
     * Stores the value and sets bit 40, wire id 43, returning this.
     */
    public SystemPerfStats setDstPhysicalBytesReplicated(long dstPhysicalBytesReplicated) {
        this.dstPhysicalBytesReplicated = dstPhysicalBytesReplicated;
        setDstPhysicalBytesReplicatedIsSet(true);
        return this;
    }

    /**
     * Clears bit 40 only; the value remains for equals and write.
     */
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

    /**
     * Stores the value and sets bit 41, wire id 44.
     */
    public SystemPerfStats setTotalLivePhysicalSpaceUsed(long totalLivePhysicalSpaceUsed) {
        this.totalLivePhysicalSpaceUsed = totalLivePhysicalSpaceUsed;
        setTotalLivePhysicalSpaceUsedIsSet(true);
        return this;
    }

    /**
     * Clears bit 41 while totalLivePhysicalSpaceUsed keeps its number.
     */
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

    /**
     * Stores the value and sets bit 42, wire id 45. This is the last long before the two double
     * fields.
     */
    public SystemPerfStats setTotalSnapshotPhysicalSpaceUsed(long totalSnapshotPhysicalSpaceUsed) {
        this.totalSnapshotPhysicalSpaceUsed = totalSnapshotPhysicalSpaceUsed;
        setTotalSnapshotPhysicalSpaceUsedIsSet(true);
        return this;
    }

    /**
     * Clears bit 42 only; the field is unchanged.
     */
    public void unsetTotalSnapshotPhysicalSpaceUsed() {
        __isset_bit_vector.clear(42);
    }

    public boolean isSetTotalSnapshotPhysicalSpaceUsed() {
        return __isset_bit_vector.get(42);
    }

    public void setTotalSnapshotPhysicalSpaceUsedIsSet(boolean value) {
        __isset_bit_vector.set(42, value);
    }

    /**
     * Returns the double as stored, 0.0 on a fresh or cleared instance. getFieldValue boxes it as
     * a Double.
     */
    public double getCloneDedupFactor() {
        return this.cloneDedupFactor;
    }

    /**
     * Stores the double and sets bit 43, wire id 46. Through setFieldValue the boxed argument must
     * be a Double, so a Long such as 2L is rejected there before reaching this method.
     */
    public SystemPerfStats setCloneDedupFactor(double cloneDedupFactor) {
        this.cloneDedupFactor = cloneDedupFactor;
        setCloneDedupFactorIsSet(true);
        return this;
    }

    /**
     * Clears bit 43 and keeps the double; write still calls writeDouble with it.
     */
    public void unsetCloneDedupFactor() {
        __isset_bit_vector.clear(43);
    }

    public boolean isSetCloneDedupFactor() {
        return __isset_bit_vector.get(43);
    }

    public void setCloneDedupFactorIsSet(boolean value) {
        __isset_bit_vector.set(43, value);
    }

    /**
     * Returns the stored double whatever bit 44 says.
     */
    public double getCompressionFactor() {
        return this.compressionFactor;
    }

    /**
     * Stores the double and sets bit 44, wire id 47. read reaches the same state only when id 47
     * arrives with the DOUBLE wire type.
     */
    public SystemPerfStats setCompressionFactor(double compressionFactor) {
        this.compressionFactor = compressionFactor;
        setCompressionFactorIsSet(true);
        return this;
    }

    /**
     * Clears bit 44 only; compressionFactor keeps its value.
     */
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

    /**
     * Stores the value and sets bit 45, wire id 48, back to a long after the two doubles.
     */
    public SystemPerfStats setTotalLogicalMappedSpaceUsed(long totalLogicalMappedSpaceUsed) {
        this.totalLogicalMappedSpaceUsed = totalLogicalMappedSpaceUsed;
        setTotalLogicalMappedSpaceUsedIsSet(true);
        return this;
    }

    /**
     * Clears bit 45 while totalLogicalMappedSpaceUsed keeps its number.
     */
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

    /**
     * Stores the value and sets bit 46, wire id 49. It starts the block of eight queue-time longs
     * at ids 49 to 56.
     */
    public SystemPerfStats setRpcReadAdmitQNs(long rpcReadAdmitQNs) {
        this.rpcReadAdmitQNs = rpcReadAdmitQNs;
        setRpcReadAdmitQNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 46 only; the value is still emitted under id 49.
     */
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
     * Stores the value and sets bit 47, wire id 50. Bit 47 is the last bit these accessors address
     * by a literal.
     */
    public SystemPerfStats setRpcReadSendQNs(long rpcReadSendQNs) {
        this.rpcReadSendQNs = rpcReadSendQNs;
        setRpcReadSendQNsIsSet(true);
        return this;
    }

    /**
     * Clears bit 47 and leaves rpcReadSendQNs unchanged.
     */
    public void unsetRpcReadSendQNs() {
        __isset_bit_vector.clear(47);
    }

    public boolean isSetRpcReadSendQNs() {
        return __isset_bit_vector.get(47);
    }

    public void setRpcReadSendQNsIsSet(boolean value) {
        __isset_bit_vector.set(47, value);
    }

  public long getRpcReadMaxQNs() {
    return this.rpcReadMaxQNs;
  }

  /**
   * Stores the value and sets bit 48, wire id 51, through the named constant. The fully qualified
   * return type is this same class, so chaining works as with the other setters.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcReadMaxQNs(long rpcReadMaxQNs) {
    this.rpcReadMaxQNs = rpcReadMaxQNs;
    setRpcReadMaxQNsIsSet(true);
    return this;
  }

  /**
   * Clears the bit named by __RPCREADMAXQNS_ISSET_ID, which is 48, and keeps the value.
   */
  public void unsetRpcReadMaxQNs() {
    __isset_bit_vector.clear(__RPCREADMAXQNS_ISSET_ID);
  }

  /** Returns true if field rpcReadMaxQNs is set (has been assigned a value) and false otherwise */
  public boolean isSetRpcReadMaxQNs() {
    return __isset_bit_vector.get(__RPCREADMAXQNS_ISSET_ID);
  }

  public void setRpcReadMaxQNsIsSet(boolean value) {
    __isset_bit_vector.set(__RPCREADMAXQNS_ISSET_ID, value);
  }

  public long getRpcReadQNs() {
    return this.rpcReadQNs;
  }

  /**
   * Stores the value and sets bit 49, wire id 52.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcReadQNs(long rpcReadQNs) {
    this.rpcReadQNs = rpcReadQNs;
    setRpcReadQNsIsSet(true);
    return this;
  }

  /**
   * Clears bit 49 only; rpcReadQNs keeps its number.
   */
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

  /**
   * Stores the value and sets bit 50, wire id 53. It begins the write-side half of the queue-time
   * block.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteAdmitQNs(long rpcWriteAdmitQNs) {
    this.rpcWriteAdmitQNs = rpcWriteAdmitQNs;
    setRpcWriteAdmitQNsIsSet(true);
    return this;
  }

  /**
   * Clears bit 50 while the field keeps its value.
   */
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

  /**
   * Stores the value and sets bit 51, wire id 54.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteSendQNs(long rpcWriteSendQNs) {
    this.rpcWriteSendQNs = rpcWriteSendQNs;
    setRpcWriteSendQNsIsSet(true);
    return this;
  }

  /**
   * Clears bit 51 only; the value still appears in toString.
   */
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

  /**
   * Stores the value and sets bit 52, wire id 55.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteMaxQNs(long rpcWriteMaxQNs) {
    this.rpcWriteMaxQNs = rpcWriteMaxQNs;
    setRpcWriteMaxQNsIsSet(true);
    return this;
  }

  /**
   * Clears bit 52 and leaves rpcWriteMaxQNs unchanged.
   */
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

  /**
   * Stores the value and sets bit 53, wire id 56. This ends the eight-field queue-time block.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteQNs(long rpcWriteQNs) {
    this.rpcWriteQNs = rpcWriteQNs;
    setRpcWriteQNsIsSet(true);
    return this;
  }

  /**
   * Clears bit 53 only; the value is still written under id 56.
   */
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

  /**
   * Stores the value and sets bit 54, wire id 57, returning this.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcReadNormalizedOps(long rpcReadNormalizedOps) {
    this.rpcReadNormalizedOps = rpcReadNormalizedOps;
    setRpcReadNormalizedOpsIsSet(true);
    return this;
  }

  /**
   * Clears bit 54 while rpcReadNormalizedOps keeps its number.
   */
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

  /**
   * Stores the value and sets bit 55, wire id 58.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteNormalizedOps(long rpcWriteNormalizedOps) {
    this.rpcWriteNormalizedOps = rpcWriteNormalizedOps;
    setRpcWriteNormalizedOpsIsSet(true);
    return this;
  }

  /**
   * Clears bit 55 only; the field is unchanged.
   */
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

  /**
   * Stores the value and sets bit 56, wire id 59.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcReadNetworkNs(long rpcReadNetworkNs) {
    this.rpcReadNetworkNs = rpcReadNetworkNs;
    setRpcReadNetworkNsIsSet(true);
    return this;
  }

  /**
   * Clears bit 56 and leaves rpcReadNetworkNs as it was.
   */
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

  /**
   * Stores the value and sets bit 57, wire id 60.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteNetworkNs(long rpcWriteNetworkNs) {
    this.rpcWriteNetworkNs = rpcWriteNetworkNs;
    setRpcWriteNetworkNsIsSet(true);
    return this;
  }

  /**
   * Clears bit 57 only; the value remains for equals and write.
   */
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

  /**
   * Stores the value and sets bit 58, wire id 61, returning this.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setTotalLiveThickProvisionedSpaceUsed(long totalLiveThickProvisionedSpaceUsed) {
    this.totalLiveThickProvisionedSpaceUsed = totalLiveThickProvisionedSpaceUsed;
    setTotalLiveThickProvisionedSpaceUsedIsSet(true);
    return this;
  }

  /**
   * Clears bit 58 while the field keeps its number.
   */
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

  /**
   * Stores the value and sets bit 59, wire id 62. This is the long just before the dedupFactor
   * double.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setTotalLogicalUniqueSpaceUsed(long totalLogicalUniqueSpaceUsed) {
    this.totalLogicalUniqueSpaceUsed = totalLogicalUniqueSpaceUsed;
    setTotalLogicalUniqueSpaceUsedIsSet(true);
    return this;
  }

  /**
   * Clears bit 59 only; totalLogicalUniqueSpaceUsed is unchanged.
   */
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

  /**
   * Returns the stored double, 0.0 after clear, ignoring bit 60.
   */
  public double getDedupFactor() {
    return this.dedupFactor;
  }

  /**
   * Stores the double and sets bit 60, wire id 63. setFieldValue(DEDUP_FACTOR, 2.0) arrives here
   * with 2.0.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setDedupFactor(double dedupFactor) {
    this.dedupFactor = dedupFactor;
    setDedupFactorIsSet(true);
    return this;
  }

  /**
   * Clears bit 60 and keeps the double, which write still sends with writeDouble.
   */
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

  /**
   * Stores the value and sets bit 61, wire id 64.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcReadMirrorOverheadNs(long rpcReadMirrorOverheadNs) {
    this.rpcReadMirrorOverheadNs = rpcReadMirrorOverheadNs;
    setRpcReadMirrorOverheadNsIsSet(true);
    return this;
  }

  /**
   * Clears bit 61 only; rpcReadMirrorOverheadNs keeps its number.
   */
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

  /**
   * Stores the value and sets bit 62, wire id 65.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteMirrorOverheadNs(long rpcWriteMirrorOverheadNs) {
    this.rpcWriteMirrorOverheadNs = rpcWriteMirrorOverheadNs;
    setRpcWriteMirrorOverheadNsIsSet(true);
    return this;
  }

  /**
   * Clears bit 62 while the field keeps its value.
   */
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

  /**
   * Stores the value and sets bit 63, wire id 66. Bit 63 is the last bit of the BitSet's first
   * 64-bit word.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setRpcWriteMirrorRttNs(long rpcWriteMirrorRttNs) {
    this.rpcWriteMirrorRttNs = rpcWriteMirrorRttNs;
    setRpcWriteMirrorRttNsIsSet(true);
    return this;
  }

  /**
   * Clears bit 63 only; the value still goes out under id 66.
   */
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

  /**
   * Stores the value and sets bit 64, wire id 67. This is the first bit in the BitSet's second
   * word, which the initial capacity of 68 already covers.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setWriteOpsMirrored(long writeOpsMirrored) {
    this.writeOpsMirrored = writeOpsMirrored;
    setWriteOpsMirroredIsSet(true);
    return this;
  }

  /**
   * Clears bit 64 and leaves writeOpsMirrored unchanged.
   */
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

  /**
   * Stores the value and sets bit 65, wire id 68.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setReadOpsMirrored(long readOpsMirrored) {
    this.readOpsMirrored = readOpsMirrored;
    setReadOpsMirroredIsSet(true);
    return this;
  }

  /**
   * Clears bit 65 only; the number stays in the field.
   */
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

  /**
   * Stores the value and sets bit 66, wire id 69. This is the last long field.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setTotalLogicalMappedSpaceUsedWithFullSnapshots(long totalLogicalMappedSpaceUsedWithFullSnapshots) {
    this.totalLogicalMappedSpaceUsedWithFullSnapshots = totalLogicalMappedSpaceUsedWithFullSnapshots;
    setTotalLogicalMappedSpaceUsedWithFullSnapshotsIsSet(true);
    return this;
  }

  /**
   * Clears bit 66 while the field keeps its value.
   */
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

  /**
   * Returns the stored double, 0.0 on a fresh instance, whatever bit 67 says.
   */
  public double getSnapshotSavingsFactor() {
    return this.snapshotSavingsFactor;
  }

  /**
   * Stores the double and sets bit 67, wire id 70, the highest bit and the last field in every
   * ordering here.
   */
  public com.pelvemex.ipc.generated.SystemPerfStats setSnapshotSavingsFactor(double snapshotSavingsFactor) {
    this.snapshotSavingsFactor = snapshotSavingsFactor;
    setSnapshotSavingsFactorIsSet(true);
    return this;
  }

  /**
   * Clears bit 67 only; write still ends its field list with this double.
   */
  public void unsetSnapshotSavingsFactor() {
    __isset_bit_vector.clear(__SNAPSHOTSAVINGSFACTOR_ISSET_ID);
  }

  /** Returns true if field snapshotSavingsFactor is set (has been assigned a value) and false otherwise */
  public boolean isSetSnapshotSavingsFactor() {
    return __isset_bit_vector.get(__SNAPSHOTSAVINGSFACTOR_ISSET_ID);
  }

  /**
   * Writes bit 67 directly. After readObject this is the bit that pushes the BitSet furthest
   * beyond its starting size of 1.
   */
  public void setSnapshotSavingsFactorIsSet(boolean value) {
    __isset_bit_vector.set(__SNAPSHOTSAVINGSFACTOR_ISSET_ID, value);
  }

  /**
   * Generic setter keyed by _Fields. A null value unsets the field, which clears only the bit and
   * keeps the previous number. Any other value is cast to Long or Double and passed to the typed
   * setter, so setFieldValue(_Fields.DEDUP_FACTOR, 2.0) ends in setDedupFactor(2.0) with bit 60
   * set. A null field throws NullPointerException at the switch.
   */
  @Override
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    // Every case follows the same pattern: unset on null, otherwise unbox and call the typed
    // setter.
    case TIMESTAMP:
      if (value == null) {
        unsetTimestamp();
      } else {
        // The cast requires a Long. An Integer such as 5 rather than 5L throws ClassCastException
        // before anything is stored.
        setTimestamp((Long)value);
      }
      break;

    case COUNTER_BASE_TIMESTAMP:
      if (value == null) {
        unsetCounter_base_timestamp();
      } else {
        setCounter_base_timestamp((Long)value);
      }
      break;

    case WRITE_BYTES:
      if (value == null) {
        unsetWrite_bytes();
      } else {
        setWrite_bytes((Long)value);
      }
      break;

    case READ_BYTES:
      if (value == null) {
        unsetRead_bytes();
      } else {
        setRead_bytes((Long)value);
      }
      break;

    case CACHE_READ_BYTES:
      if (value == null) {
        unsetCache_read_bytes();
      } else {
        setCache_read_bytes((Long)value);
      }
      break;

    case WRITE_OPERATIONS:
      if (value == null) {
        unsetWrite_operations();
      } else {
        setWrite_operations((Long)value);
      }
      break;

    case READ_OPERATIONS:
      if (value == null) {
        unsetRead_operations();
      } else {
        setRead_operations((Long)value);
      }
      break;

    case WRITE_LATENCY_US:
      if (value == null) {
        unsetWrite_latency_us();
      } else {
        setWrite_latency_us((Long)value);
      }
      break;

    case READ_LATENCY_US:
      if (value == null) {
        unsetRead_latency_us();
      } else {
        setRead_latency_us((Long)value);
      }
      break;

    case TOTAL_LIVE_LOGICAL_SPACE_USED:
      if (value == null) {
        unsetTotalLiveLogicalSpaceUsed();
      } else {
        setTotalLiveLogicalSpaceUsed((Long)value);
      }
      break;

    case TOTAL_SNAPSHOT_LOGICAL_SPACE_USED:
      if (value == null) {
        unsetTotalSnapshotLogicalSpaceUsed();
      } else {
        setTotalSnapshotLogicalSpaceUsed((Long)value);
      }
      break;

    case BYTES_IN_FLASH:
      if (value == null) {
        unsetBytes_in_flash();
      } else {
        setBytes_in_flash((Long)value);
      }
      break;

    case WRITE_OPERATIONS_EXTENT:
      if (value == null) {
        unsetWrite_operations_extent();
      } else {
        setWrite_operations_extent((Long)value);
      }
      break;

    case READ_OPERATIONS_EXTENT:
      if (value == null) {
        unsetRead_operations_extent();
      } else {
        setRead_operations_extent((Long)value);
      }
      break;

    case RPC_READ_OPERATIONS:
      if (value == null) {
        unsetRpc_read_operations();
      } else {
        setRpc_read_operations((Long)value);
      }
      break;

    case RPC_WRITE_OPERATIONS:
      if (value == null) {
        unsetRpc_write_operations();
      } else {
        setRpc_write_operations((Long)value);
      }
      break;

    case RPC_READ_LATENCY_US:
      if (value == null) {
        unsetRpc_read_latency_us();
      } else {
        setRpc_read_latency_us((Long)value);
      }
      break;

    case RPC_WRITE_LATENCY_US:
      if (value == null) {
        unsetRpc_write_latency_us();
      } else {
        setRpc_write_latency_us((Long)value);
      }
      break;

    case RPC_READ_RECV_OPS:
      if (value == null) {
        unsetRpcReadRecvOps();
      } else {
        setRpcReadRecvOps((Long)value);
      }
      break;

    case RPC_READ_RECV_NS:
      if (value == null) {
        unsetRpcReadRecvNs();
      } else {
        setRpcReadRecvNs((Long)value);
      }
      break;

    case RPC_READ_WAIT_NS:
      if (value == null) {
        unsetRpcReadWaitNs();
      } else {
        setRpcReadWaitNs((Long)value);
      }
      break;

    case RPC_READ_NFS_NS:
      if (value == null) {
        unsetRpcReadNfsNs();
      } else {
        setRpcReadNfsNs((Long)value);
      }
      break;

    case RPC_READ_SEND_NS:
      if (value == null) {
        unsetRpcReadSendNs();
      } else {
        setRpcReadSendNs((Long)value);
      }
      break;

    case RPC_READ_BYTES:
      if (value == null) {
        unsetRpcReadBytes();
      } else {
        setRpcReadBytes((Long)value);
      }
      break;

    case RPC_READ_OPS:
      if (value == null) {
        unsetRpcReadOps();
      } else {
        setRpcReadOps((Long)value);
      }
      break;

    case RPC_READ_NS:
      if (value == null) {
        unsetRpcReadNs();
      } else {
        setRpcReadNs((Long)value);
      }
      break;

    case RPC_WRITE_RECV_OPS:
      if (value == null) {
        unsetRpcWriteRecvOps();
      } else {
        setRpcWriteRecvOps((Long)value);
      }
      break;

    case RPC_WRITE_RECV_NS:
      if (value == null) {
        unsetRpcWriteRecvNs();
      } else {
        setRpcWriteRecvNs((Long)value);
      }
      break;

    case RPC_WRITE_WAIT_NS:
      if (value == null) {
        unsetRpcWriteWaitNs();
      } else {
        setRpcWriteWaitNs((Long)value);
      }
      break;

    case RPC_WRITE_NFS_NS:
      if (value == null) {
        unsetRpcWriteNfsNs();
      } else {
        setRpcWriteNfsNs((Long)value);
      }
      break;

    case RPC_WRITE_SEND_NS:
      if (value == null) {
        unsetRpcWriteSendNs();
      } else {
        setRpcWriteSendNs((Long)value);
      }
      break;

    case RPC_WRITE_BYTES:
      if (value == null) {
        unsetRpcWriteBytes();
      } else {
        setRpcWriteBytes((Long)value);
      }
      break;

    case RPC_WRITE_OPS:
      if (value == null) {
        unsetRpcWriteOps();
      } else {
        setRpcWriteOps((Long)value);
      }
      break;

    case RPC_WRITE_NS:
      if (value == null) {
        unsetRpcWriteNs();
      } else {
        setRpcWriteNs((Long)value);
      }
      break;

    case REALSTORE_FILE_READ_SSD_NS:
      if (value == null) {
        unsetRealstoreFileReadSsdNs();
      } else {
        setRealstoreFileReadSsdNs((Long)value);
      }
      break;

    case REALSTORE_FILE_READ_HDD_NS:
      if (value == null) {
        unsetRealstoreFileReadHddNs();
      } else {
        setRealstoreFileReadHddNs((Long)value);
      }
      break;

    case LOGICAL_BYTES_REMAINING:
      if (value == null) {
        unsetLogicalBytesRemaining();
      } else {
        setLogicalBytesRemaining((Long)value);
      }
      break;

    case SRC_LOGICAL_BYTES_REPLICATED:
      if (value == null) {
        unsetSrcLogicalBytesReplicated();
      } else {
        setSrcLogicalBytesReplicated((Long)value);
      }
      break;

    case DST_LOGICAL_BYTES_REPLICATED:
      if (value == null) {
        unsetDstLogicalBytesReplicated();
      } else {
        setDstLogicalBytesReplicated((Long)value);
      }
      break;

    case SRC_PHYSICAL_BYTES_REPLICATED:
      if (value == null) {
        unsetSrcPhysicalBytesReplicated();
      } else {
        setSrcPhysicalBytesReplicated((Long)value);
      }
      break;

    case DST_PHYSICAL_BYTES_REPLICATED:
      if (value == null) {
        unsetDstPhysicalBytesReplicated();
      } else {
        setDstPhysicalBytesReplicated((Long)value);
      }
      break;

    case TOTAL_LIVE_PHYSICAL_SPACE_USED:
      if (value == null) {
        unsetTotalLivePhysicalSpaceUsed();
      } else {
        setTotalLivePhysicalSpaceUsed((Long)value);
      }
      break;

    case TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED:
      if (value == null) {
        unsetTotalSnapshotPhysicalSpaceUsed();
      } else {
        setTotalSnapshotPhysicalSpaceUsed((Long)value);
      }
      break;

    // This field is double-valued and needs a Double. setFieldValue(CLONE_DEDUP_FACTOR, 2L) throws
    // ClassCastException, while 2.0 stores 2.0 and sets bit 43.
    case CLONE_DEDUP_FACTOR:
      if (value == null) {
        unsetCloneDedupFactor();
      } else {
        setCloneDedupFactor((Double)value);
      }
      break;

    // Also double-valued, so a Long here throws ClassCastException.
    case COMPRESSION_FACTOR:
      if (value == null) {
        unsetCompressionFactor();
      } else {
        setCompressionFactor((Double)value);
      }
      break;

    case TOTAL_LOGICAL_MAPPED_SPACE_USED:
      if (value == null) {
        unsetTotalLogicalMappedSpaceUsed();
      } else {
        setTotalLogicalMappedSpaceUsed((Long)value);
      }
      break;

    case RPC_READ_ADMIT_QNS:
      if (value == null) {
        unsetRpcReadAdmitQNs();
      } else {
        setRpcReadAdmitQNs((Long)value);
      }
      break;

    case RPC_READ_SEND_QNS:
      if (value == null) {
        unsetRpcReadSendQNs();
      } else {
        setRpcReadSendQNs((Long)value);
      }
      break;

    case RPC_READ_MAX_QNS:
      if (value == null) {
        unsetRpcReadMaxQNs();
      } else {
        setRpcReadMaxQNs((Long)value);
      }
      break;

    case RPC_READ_QNS:
      if (value == null) {
        unsetRpcReadQNs();
      } else {
        setRpcReadQNs((Long)value);
      }
      break;

    case RPC_WRITE_ADMIT_QNS:
      if (value == null) {
        unsetRpcWriteAdmitQNs();
      } else {
        setRpcWriteAdmitQNs((Long)value);
      }
      break;

    case RPC_WRITE_SEND_QNS:
      if (value == null) {
        unsetRpcWriteSendQNs();
      } else {
        setRpcWriteSendQNs((Long)value);
      }
      break;

    case RPC_WRITE_MAX_QNS:
      if (value == null) {
        unsetRpcWriteMaxQNs();
      } else {
        setRpcWriteMaxQNs((Long)value);
      }
      break;

    case RPC_WRITE_QNS:
      if (value == null) {
        unsetRpcWriteQNs();
      } else {
        setRpcWriteQNs((Long)value);
      }
      break;

    case RPC_READ_NORMALIZED_OPS:
      if (value == null) {
        unsetRpcReadNormalizedOps();
      } else {
        setRpcReadNormalizedOps((Long)value);
      }
      break;

    case RPC_WRITE_NORMALIZED_OPS:
      if (value == null) {
        unsetRpcWriteNormalizedOps();
      } else {
        setRpcWriteNormalizedOps((Long)value);
      }
      break;

    case RPC_READ_NETWORK_NS:
      if (value == null) {
        unsetRpcReadNetworkNs();
      } else {
        setRpcReadNetworkNs((Long)value);
      }
      break;

    case RPC_WRITE_NETWORK_NS:
      if (value == null) {
        unsetRpcWriteNetworkNs();
      } else {
        setRpcWriteNetworkNs((Long)value);
      }
      break;

    case TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED:
      if (value == null) {
        unsetTotalLiveThickProvisionedSpaceUsed();
      } else {
        setTotalLiveThickProvisionedSpaceUsed((Long)value);
      }
      break;

    case TOTAL_LOGICAL_UNIQUE_SPACE_USED:
      if (value == null) {
        unsetTotalLogicalUniqueSpaceUsed();
      } else {
        setTotalLogicalUniqueSpaceUsed((Long)value);
      }
      break;

    // Double-valued; a Double such as 1.5 stores 1.5 and sets bit 60.
    case DEDUP_FACTOR:
      if (value == null) {
        unsetDedupFactor();
      } else {
        setDedupFactor((Double)value);
      }
      break;

    case RPC_READ_MIRROR_OVERHEAD_NS:
      if (value == null) {
        unsetRpcReadMirrorOverheadNs();
      } else {
        setRpcReadMirrorOverheadNs((Long)value);
      }
      break;

    case RPC_WRITE_MIRROR_OVERHEAD_NS:
      if (value == null) {
        unsetRpcWriteMirrorOverheadNs();
      } else {
        setRpcWriteMirrorOverheadNs((Long)value);
      }
      break;

    case RPC_WRITE_MIRROR_RTT_NS:
      if (value == null) {
        unsetRpcWriteMirrorRttNs();
      } else {
        setRpcWriteMirrorRttNs((Long)value);
      }
      break;

    case WRITE_OPS_MIRRORED:
      if (value == null) {
        unsetWriteOpsMirrored();
      } else {
        setWriteOpsMirrored((Long)value);
      }
      break;

    case READ_OPS_MIRRORED:
      if (value == null) {
        unsetReadOpsMirrored();
      } else {
        setReadOpsMirrored((Long)value);
      }
      break;

    case TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS:
      if (value == null) {
        unsetTotalLogicalMappedSpaceUsedWithFullSnapshots();
      } else {
        setTotalLogicalMappedSpaceUsedWithFullSnapshots((Long)value);
      }
      break;

    // Last case and double-valued; null clears bit 67 and keeps the stored factor.
    case SNAPSHOT_SAVINGS_FACTOR:
      if (value == null) {
        unsetSnapshotSavingsFactor();
      } else {
        setSnapshotSavingsFactor((Double)value);
      }
      break;

    // Every constant has a case above, so no current field reaches this branch.
    default:
      break;
    }
  }

  /**
   * Accepts an instance of this class or of a subclass and delegates to the typed overload. Null
   * and other types give false.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof SystemPerfStats)
      return this.equals((SystemPerfStats)that);
    return false;
  }

  /**
   * Boxes the current value of one field without checking its bit, so an unset field returns its
   * stored number, 0 after clear. Longs come back as Long and the four double fields as Double. A
   * null field throws NullPointerException at the switch.
   */
  @Override
  public java.lang.Object getFieldValue(_Fields field) {
    switch (field) {
    case TIMESTAMP:
      return Long.valueOf(getTimestamp());

    case COUNTER_BASE_TIMESTAMP:
      return Long.valueOf(getCounter_base_timestamp());

    case WRITE_BYTES:
      return Long.valueOf(getWrite_bytes());

    case READ_BYTES:
      return Long.valueOf(getRead_bytes());

    case CACHE_READ_BYTES:
      return Long.valueOf(getCache_read_bytes());

    case WRITE_OPERATIONS:
      return Long.valueOf(getWrite_operations());

    case READ_OPERATIONS:
      return Long.valueOf(getRead_operations());

    case WRITE_LATENCY_US:
      return Long.valueOf(getWrite_latency_us());

    case READ_LATENCY_US:
      return Long.valueOf(getRead_latency_us());

    case TOTAL_LIVE_LOGICAL_SPACE_USED:
      return Long.valueOf(getTotalLiveLogicalSpaceUsed());

    case TOTAL_SNAPSHOT_LOGICAL_SPACE_USED:
      return Long.valueOf(getTotalSnapshotLogicalSpaceUsed());

    case BYTES_IN_FLASH:
      return Long.valueOf(getBytes_in_flash());

    case WRITE_OPERATIONS_EXTENT:
      return Long.valueOf(getWrite_operations_extent());

    case READ_OPERATIONS_EXTENT:
      return Long.valueOf(getRead_operations_extent());

    case RPC_READ_OPERATIONS:
      return Long.valueOf(getRpc_read_operations());

    case RPC_WRITE_OPERATIONS:
      return Long.valueOf(getRpc_write_operations());

    case RPC_READ_LATENCY_US:
      return Long.valueOf(getRpc_read_latency_us());

    case RPC_WRITE_LATENCY_US:
      return Long.valueOf(getRpc_write_latency_us());

    case RPC_READ_RECV_OPS:
      return Long.valueOf(getRpcReadRecvOps());

    case RPC_READ_RECV_NS:
      return Long.valueOf(getRpcReadRecvNs());

    case RPC_READ_WAIT_NS:
      return Long.valueOf(getRpcReadWaitNs());

    case RPC_READ_NFS_NS:
      return Long.valueOf(getRpcReadNfsNs());

    case RPC_READ_SEND_NS:
      return Long.valueOf(getRpcReadSendNs());

    case RPC_READ_BYTES:
      return Long.valueOf(getRpcReadBytes());

    case RPC_READ_OPS:
      return Long.valueOf(getRpcReadOps());

    case RPC_READ_NS:
      return Long.valueOf(getRpcReadNs());

    case RPC_WRITE_RECV_OPS:
      return Long.valueOf(getRpcWriteRecvOps());

    case RPC_WRITE_RECV_NS:
      return Long.valueOf(getRpcWriteRecvNs());

    case RPC_WRITE_WAIT_NS:
      return Long.valueOf(getRpcWriteWaitNs());

    case RPC_WRITE_NFS_NS:
      return Long.valueOf(getRpcWriteNfsNs());

    case RPC_WRITE_SEND_NS:
      return Long.valueOf(getRpcWriteSendNs());

    case RPC_WRITE_BYTES:
      return Long.valueOf(getRpcWriteBytes());

    case RPC_WRITE_OPS:
      return Long.valueOf(getRpcWriteOps());

    case RPC_WRITE_NS:
      return Long.valueOf(getRpcWriteNs());

    case REALSTORE_FILE_READ_SSD_NS:
      return Long.valueOf(getRealstoreFileReadSsdNs());

    case REALSTORE_FILE_READ_HDD_NS:
      return Long.valueOf(getRealstoreFileReadHddNs());

    case LOGICAL_BYTES_REMAINING:
      return Long.valueOf(getLogicalBytesRemaining());

    case SRC_LOGICAL_BYTES_REPLICATED:
      return Long.valueOf(getSrcLogicalBytesReplicated());

    case DST_LOGICAL_BYTES_REPLICATED:
      return Long.valueOf(getDstLogicalBytesReplicated());

    case SRC_PHYSICAL_BYTES_REPLICATED:
      return Long.valueOf(getSrcPhysicalBytesReplicated());

    case DST_PHYSICAL_BYTES_REPLICATED:
      return Long.valueOf(getDstPhysicalBytesReplicated());

    case TOTAL_LIVE_PHYSICAL_SPACE_USED:
      return Long.valueOf(getTotalLivePhysicalSpaceUsed());

    case TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED:
      return Long.valueOf(getTotalSnapshotPhysicalSpaceUsed());

    case CLONE_DEDUP_FACTOR:
      // The double fields box through Double.valueOf, so callers must cast the result to Double,
      // not Long.
      return Double.valueOf(getCloneDedupFactor());

    case COMPRESSION_FACTOR:
      return Double.valueOf(getCompressionFactor());

    case TOTAL_LOGICAL_MAPPED_SPACE_USED:
      return Long.valueOf(getTotalLogicalMappedSpaceUsed());

    case RPC_READ_ADMIT_QNS:
      return Long.valueOf(getRpcReadAdmitQNs());

    case RPC_READ_SEND_QNS:
      return Long.valueOf(getRpcReadSendQNs());

    case RPC_READ_MAX_QNS:
      return Long.valueOf(getRpcReadMaxQNs());

    case RPC_READ_QNS:
      return Long.valueOf(getRpcReadQNs());

    case RPC_WRITE_ADMIT_QNS:
      return Long.valueOf(getRpcWriteAdmitQNs());

    case RPC_WRITE_SEND_QNS:
      return Long.valueOf(getRpcWriteSendQNs());

    case RPC_WRITE_MAX_QNS:
      return Long.valueOf(getRpcWriteMaxQNs());

    case RPC_WRITE_QNS:
      return Long.valueOf(getRpcWriteQNs());

    case RPC_READ_NORMALIZED_OPS:
      return Long.valueOf(getRpcReadNormalizedOps());

    case RPC_WRITE_NORMALIZED_OPS:
      return Long.valueOf(getRpcWriteNormalizedOps());

    case RPC_READ_NETWORK_NS:
      return Long.valueOf(getRpcReadNetworkNs());

    case RPC_WRITE_NETWORK_NS:
      return Long.valueOf(getRpcWriteNetworkNs());

    case TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED:
      return Long.valueOf(getTotalLiveThickProvisionedSpaceUsed());

    case TOTAL_LOGICAL_UNIQUE_SPACE_USED:
      return Long.valueOf(getTotalLogicalUniqueSpaceUsed());

    case DEDUP_FACTOR:
      return Double.valueOf(getDedupFactor());

    case RPC_READ_MIRROR_OVERHEAD_NS:
      return Long.valueOf(getRpcReadMirrorOverheadNs());

    case RPC_WRITE_MIRROR_OVERHEAD_NS:
      return Long.valueOf(getRpcWriteMirrorOverheadNs());

    case RPC_WRITE_MIRROR_RTT_NS:
      return Long.valueOf(getRpcWriteMirrorRttNs());

    case WRITE_OPS_MIRRORED:
      return Long.valueOf(getWriteOpsMirrored());

    case READ_OPS_MIRRORED:
      return Long.valueOf(getReadOpsMirrored());

    case TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS:
      return Long.valueOf(getTotalLogicalMappedSpaceUsedWithFullSnapshots());

    case SNAPSHOT_SAVINGS_FACTOR:
      return Double.valueOf(getSnapshotSavingsFactor());

    }
    // Reached only if a constant had no case above.
    throw new IllegalStateException();
  }

  /** Returns true if the given field is set (has been assigned a value) and false otherwise */
  @Override
  public boolean isSet(_Fields field) {
    // A null field fails here with IllegalArgumentException, before the switch, unlike
    // setFieldValue and getFieldValue.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    // Each case forwards to the typed isSet method, which reads one bit.
    case TIMESTAMP:
      return isSetTimestamp();
    case COUNTER_BASE_TIMESTAMP:
      return isSetCounter_base_timestamp();
    case WRITE_BYTES:
      return isSetWrite_bytes();
    case READ_BYTES:
      return isSetRead_bytes();
    case CACHE_READ_BYTES:
      return isSetCache_read_bytes();
    case WRITE_OPERATIONS:
      return isSetWrite_operations();
    case READ_OPERATIONS:
      return isSetRead_operations();
    case WRITE_LATENCY_US:
      return isSetWrite_latency_us();
    case READ_LATENCY_US:
      return isSetRead_latency_us();
    case TOTAL_LIVE_LOGICAL_SPACE_USED:
      return isSetTotalLiveLogicalSpaceUsed();
    case TOTAL_SNAPSHOT_LOGICAL_SPACE_USED:
      return isSetTotalSnapshotLogicalSpaceUsed();
    case BYTES_IN_FLASH:
      return isSetBytes_in_flash();
    case WRITE_OPERATIONS_EXTENT:
      return isSetWrite_operations_extent();
    case READ_OPERATIONS_EXTENT:
      return isSetRead_operations_extent();
    case RPC_READ_OPERATIONS:
      return isSetRpc_read_operations();
    case RPC_WRITE_OPERATIONS:
      return isSetRpc_write_operations();
    case RPC_READ_LATENCY_US:
      return isSetRpc_read_latency_us();
    case RPC_WRITE_LATENCY_US:
      return isSetRpc_write_latency_us();
    case RPC_READ_RECV_OPS:
      return isSetRpcReadRecvOps();
    case RPC_READ_RECV_NS:
      return isSetRpcReadRecvNs();
    case RPC_READ_WAIT_NS:
      return isSetRpcReadWaitNs();
    case RPC_READ_NFS_NS:
      return isSetRpcReadNfsNs();
    case RPC_READ_SEND_NS:
      return isSetRpcReadSendNs();
    case RPC_READ_BYTES:
      return isSetRpcReadBytes();
    case RPC_READ_OPS:
      return isSetRpcReadOps();
    case RPC_READ_NS:
      return isSetRpcReadNs();
    case RPC_WRITE_RECV_OPS:
      return isSetRpcWriteRecvOps();
    case RPC_WRITE_RECV_NS:
      return isSetRpcWriteRecvNs();
    case RPC_WRITE_WAIT_NS:
      return isSetRpcWriteWaitNs();
    case RPC_WRITE_NFS_NS:
      return isSetRpcWriteNfsNs();
    case RPC_WRITE_SEND_NS:
      return isSetRpcWriteSendNs();
    case RPC_WRITE_BYTES:
      return isSetRpcWriteBytes();
    case RPC_WRITE_OPS:
      return isSetRpcWriteOps();
    case RPC_WRITE_NS:
      return isSetRpcWriteNs();
    case REALSTORE_FILE_READ_SSD_NS:
      return isSetRealstoreFileReadSsdNs();
    case REALSTORE_FILE_READ_HDD_NS:
      return isSetRealstoreFileReadHddNs();
    case LOGICAL_BYTES_REMAINING:
      return isSetLogicalBytesRemaining();
    case SRC_LOGICAL_BYTES_REPLICATED:
      return isSetSrcLogicalBytesReplicated();
    case DST_LOGICAL_BYTES_REPLICATED:
      return isSetDstLogicalBytesReplicated();
    case SRC_PHYSICAL_BYTES_REPLICATED:
      return isSetSrcPhysicalBytesReplicated();
    case DST_PHYSICAL_BYTES_REPLICATED:
      return isSetDstPhysicalBytesReplicated();
    case TOTAL_LIVE_PHYSICAL_SPACE_USED:
      return isSetTotalLivePhysicalSpaceUsed();
    case TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED:
      return isSetTotalSnapshotPhysicalSpaceUsed();
    case CLONE_DEDUP_FACTOR:
      return isSetCloneDedupFactor();
    case COMPRESSION_FACTOR:
      return isSetCompressionFactor();
    case TOTAL_LOGICAL_MAPPED_SPACE_USED:
      return isSetTotalLogicalMappedSpaceUsed();
    case RPC_READ_ADMIT_QNS:
      return isSetRpcReadAdmitQNs();
    case RPC_READ_SEND_QNS:
      return isSetRpcReadSendQNs();
    case RPC_READ_MAX_QNS:
      return isSetRpcReadMaxQNs();
    case RPC_READ_QNS:
      return isSetRpcReadQNs();
    case RPC_WRITE_ADMIT_QNS:
      return isSetRpcWriteAdmitQNs();
    case RPC_WRITE_SEND_QNS:
      return isSetRpcWriteSendQNs();
    case RPC_WRITE_MAX_QNS:
      return isSetRpcWriteMaxQNs();
    case RPC_WRITE_QNS:
      return isSetRpcWriteQNs();
    case RPC_READ_NORMALIZED_OPS:
      return isSetRpcReadNormalizedOps();
    case RPC_WRITE_NORMALIZED_OPS:
      return isSetRpcWriteNormalizedOps();
    case RPC_READ_NETWORK_NS:
      return isSetRpcReadNetworkNs();
    case RPC_WRITE_NETWORK_NS:
      return isSetRpcWriteNetworkNs();
    case TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED:
      return isSetTotalLiveThickProvisionedSpaceUsed();
    case TOTAL_LOGICAL_UNIQUE_SPACE_USED:
      return isSetTotalLogicalUniqueSpaceUsed();
    case DEDUP_FACTOR:
      return isSetDedupFactor();
    case RPC_READ_MIRROR_OVERHEAD_NS:
      return isSetRpcReadMirrorOverheadNs();
    case RPC_WRITE_MIRROR_OVERHEAD_NS:
      return isSetRpcWriteMirrorOverheadNs();
    case RPC_WRITE_MIRROR_RTT_NS:
      return isSetRpcWriteMirrorRttNs();
    case WRITE_OPS_MIRRORED:
      return isSetWriteOpsMirrored();
    case READ_OPS_MIRRORED:
      return isSetReadOpsMirrored();
    case TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS:
      return isSetTotalLogicalMappedSpaceUsedWithFullSnapshots();
    case SNAPSHOT_SAVINGS_FACTOR:
      return isSetSnapshotSavingsFactor();
    }
    // Reached only if a constant had no case above.
    throw new IllegalStateException();
  }

    // Field-by-field equality; every field is always treated as present.
    public boolean equals(SystemPerfStats that) {
        // A null argument is unequal. equals(Object) never passes null here, but direct callers
        // can.
        if (that == null) {
            return false;
        }

        // The present flags are constants, so the outer test always passes and the inner return
        // never fires; only the value comparison decides. A field whose bit is clear but whose
        // value is 0 therefore equals the same field set to 0.
        boolean this_present_timestamp = true;
        boolean that_present_timestamp = true;
        if (this_present_timestamp || that_present_timestamp) {
            if (!(this_present_timestamp && that_present_timestamp)) {
                return false;
            }
            // The first mismatch in wire-id order ends the method; later fields are not examined.
            if (this.timestamp != that.timestamp) {
                return false;
            }
        }

        boolean this_present_counter_base_timestamp = true;
        boolean that_present_counter_base_timestamp = true;
        if (this_present_counter_base_timestamp || that_present_counter_base_timestamp) {
            if (!(this_present_counter_base_timestamp && that_present_counter_base_timestamp)) {
                return false;
            }
            if (this.counter_base_timestamp != that.counter_base_timestamp) {
                return false;
            }
        }

        boolean this_present_write_bytes = true;
        boolean that_present_write_bytes = true;
        if (this_present_write_bytes || that_present_write_bytes) {
            if (!(this_present_write_bytes && that_present_write_bytes)) {
                return false;
            }
            if (this.write_bytes != that.write_bytes) {
                return false;
            }
        }

        boolean this_present_read_bytes = true;
        boolean that_present_read_bytes = true;
        if (this_present_read_bytes || that_present_read_bytes) {
            if (!(this_present_read_bytes && that_present_read_bytes)) {
                return false;
            }
            if (this.read_bytes != that.read_bytes) {
                return false;
            }
        }

        boolean this_present_cache_read_bytes = true;
        boolean that_present_cache_read_bytes = true;
        if (this_present_cache_read_bytes || that_present_cache_read_bytes) {
            if (!(this_present_cache_read_bytes && that_present_cache_read_bytes)) {
                return false;
            }
            if (this.cache_read_bytes != that.cache_read_bytes) {
                return false;
            }
        }

        boolean this_present_write_operations = true;
        boolean that_present_write_operations = true;
        if (this_present_write_operations || that_present_write_operations) {
            if (!(this_present_write_operations && that_present_write_operations)) {
                return false;
            }
            if (this.write_operations != that.write_operations) {
                return false;
            }
        }

        boolean this_present_read_operations = true;
        boolean that_present_read_operations = true;
        if (this_present_read_operations || that_present_read_operations) {
            if (!(this_present_read_operations && that_present_read_operations)) {
                return false;
            }
            if (this.read_operations != that.read_operations) {
                return false;
            }
        }

        boolean this_present_write_latency_us = true;
        boolean that_present_write_latency_us = true;
        if (this_present_write_latency_us || that_present_write_latency_us) {
            if (!(this_present_write_latency_us && that_present_write_latency_us)) {
                return false;
            }
            if (this.write_latency_us != that.write_latency_us) {
                return false;
            }
        }

        boolean this_present_read_latency_us = true;
        boolean that_present_read_latency_us = true;
        if (this_present_read_latency_us || that_present_read_latency_us) {
            if (!(this_present_read_latency_us && that_present_read_latency_us)) {
                return false;
            }
            if (this.read_latency_us != that.read_latency_us) {
                return false;
            }
        }

        boolean this_present_totalLiveLogicalSpaceUsed = true;
        boolean that_present_totalLiveLogicalSpaceUsed = true;
        if (this_present_totalLiveLogicalSpaceUsed || that_present_totalLiveLogicalSpaceUsed) {
            if (!(this_present_totalLiveLogicalSpaceUsed && that_present_totalLiveLogicalSpaceUsed)) {
                return false;
            }
            if (this.totalLiveLogicalSpaceUsed != that.totalLiveLogicalSpaceUsed) {
                return false;
            }
        }

        boolean this_present_totalSnapshotLogicalSpaceUsed = true;
        boolean that_present_totalSnapshotLogicalSpaceUsed = true;
        if (this_present_totalSnapshotLogicalSpaceUsed || that_present_totalSnapshotLogicalSpaceUsed) {
            if (!(this_present_totalSnapshotLogicalSpaceUsed && that_present_totalSnapshotLogicalSpaceUsed)) {
                return false;
            }
            if (this.totalSnapshotLogicalSpaceUsed != that.totalSnapshotLogicalSpaceUsed) {
                return false;
            }
        }

        boolean this_present_bytes_in_flash = true;
        boolean that_present_bytes_in_flash = true;
        if (this_present_bytes_in_flash || that_present_bytes_in_flash) {
            if (!(this_present_bytes_in_flash && that_present_bytes_in_flash)) {
                return false;
            }
            if (this.bytes_in_flash != that.bytes_in_flash) {
                return false;
            }
        }

        boolean this_present_write_operations_extent = true;
        boolean that_present_write_operations_extent = true;
        if (this_present_write_operations_extent || that_present_write_operations_extent) {
            if (!(this_present_write_operations_extent && that_present_write_operations_extent)) {
                return false;
            }
            if (this.write_operations_extent != that.write_operations_extent) {
                return false;
            }
        }

        boolean this_present_read_operations_extent = true;
        boolean that_present_read_operations_extent = true;
        if (this_present_read_operations_extent || that_present_read_operations_extent) {
            if (!(this_present_read_operations_extent && that_present_read_operations_extent)) {
                return false;
            }
            if (this.read_operations_extent != that.read_operations_extent) {
                return false;
            }
        }

        boolean this_present_rpc_read_operations = true;
        boolean that_present_rpc_read_operations = true;
        if (this_present_rpc_read_operations || that_present_rpc_read_operations) {
            if (!(this_present_rpc_read_operations && that_present_rpc_read_operations)) {
                return false;
            }
            if (this.rpc_read_operations != that.rpc_read_operations) {
                return false;
            }
        }

        boolean this_present_rpc_write_operations = true;
        boolean that_present_rpc_write_operations = true;
        if (this_present_rpc_write_operations || that_present_rpc_write_operations) {
            if (!(this_present_rpc_write_operations && that_present_rpc_write_operations)) {
                return false;
            }
            if (this.rpc_write_operations != that.rpc_write_operations) {
                return false;
            }
        }

        boolean this_present_rpc_read_latency_us = true;
        boolean that_present_rpc_read_latency_us = true;
        if (this_present_rpc_read_latency_us || that_present_rpc_read_latency_us) {
            if (!(this_present_rpc_read_latency_us && that_present_rpc_read_latency_us)) {
                return false;
            }
            if (this.rpc_read_latency_us != that.rpc_read_latency_us) {
                return false;
            }
        }

        boolean this_present_rpc_write_latency_us = true;
        boolean that_present_rpc_write_latency_us = true;
        if (this_present_rpc_write_latency_us || that_present_rpc_write_latency_us) {
            if (!(this_present_rpc_write_latency_us && that_present_rpc_write_latency_us)) {
                return false;
            }
            if (this.rpc_write_latency_us != that.rpc_write_latency_us) {
                return false;
            }
        }

        boolean this_present_rpcReadRecvOps = true;
        boolean that_present_rpcReadRecvOps = true;
        if (this_present_rpcReadRecvOps || that_present_rpcReadRecvOps) {
            if (!(this_present_rpcReadRecvOps && that_present_rpcReadRecvOps)) {
                return false;
            }
            if (this.rpcReadRecvOps != that.rpcReadRecvOps) {
                return false;
            }
        }

        boolean this_present_rpcReadRecvNs = true;
        boolean that_present_rpcReadRecvNs = true;
        if (this_present_rpcReadRecvNs || that_present_rpcReadRecvNs) {
            if (!(this_present_rpcReadRecvNs && that_present_rpcReadRecvNs)) {
                return false;
            }
            if (this.rpcReadRecvNs != that.rpcReadRecvNs) {
                return false;
            }
        }

        boolean this_present_rpcReadWaitNs = true;
        boolean that_present_rpcReadWaitNs = true;
        if (this_present_rpcReadWaitNs || that_present_rpcReadWaitNs) {
            if (!(this_present_rpcReadWaitNs && that_present_rpcReadWaitNs)) {
                return false;
            }
            if (this.rpcReadWaitNs != that.rpcReadWaitNs) {
                return false;
            }
        }

        boolean this_present_rpcReadNfsNs = true;
        boolean that_present_rpcReadNfsNs = true;
        if (this_present_rpcReadNfsNs || that_present_rpcReadNfsNs) {
            if (!(this_present_rpcReadNfsNs && that_present_rpcReadNfsNs)) {
                return false;
            }
            if (this.rpcReadNfsNs != that.rpcReadNfsNs) {
                return false;
            }
        }

        boolean this_present_rpcReadSendNs = true;
        boolean that_present_rpcReadSendNs = true;
        if (this_present_rpcReadSendNs || that_present_rpcReadSendNs) {
            if (!(this_present_rpcReadSendNs && that_present_rpcReadSendNs)) {
                return false;
            }
            if (this.rpcReadSendNs != that.rpcReadSendNs) {
                return false;
            }
        }

        boolean this_present_rpcReadBytes = true;
        boolean that_present_rpcReadBytes = true;
        if (this_present_rpcReadBytes || that_present_rpcReadBytes) {
            if (!(this_present_rpcReadBytes && that_present_rpcReadBytes)) {
                return false;
            }
            if (this.rpcReadBytes != that.rpcReadBytes) {
                return false;
            }
        }

        boolean this_present_rpcReadOps = true;
        boolean that_present_rpcReadOps = true;
        if (this_present_rpcReadOps || that_present_rpcReadOps) {
            if (!(this_present_rpcReadOps && that_present_rpcReadOps)) {
                return false;
            }
            if (this.rpcReadOps != that.rpcReadOps) {
                return false;
            }
        }

        boolean this_present_rpcReadNs = true;
        boolean that_present_rpcReadNs = true;
        if (this_present_rpcReadNs || that_present_rpcReadNs) {
            if (!(this_present_rpcReadNs && that_present_rpcReadNs)) {
                return false;
            }
            if (this.rpcReadNs != that.rpcReadNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteRecvOps = true;
        boolean that_present_rpcWriteRecvOps = true;
        if (this_present_rpcWriteRecvOps || that_present_rpcWriteRecvOps) {
            if (!(this_present_rpcWriteRecvOps && that_present_rpcWriteRecvOps)) {
                return false;
            }
            if (this.rpcWriteRecvOps != that.rpcWriteRecvOps) {
                return false;
            }
        }

        boolean this_present_rpcWriteRecvNs = true;
        boolean that_present_rpcWriteRecvNs = true;
        if (this_present_rpcWriteRecvNs || that_present_rpcWriteRecvNs) {
            if (!(this_present_rpcWriteRecvNs && that_present_rpcWriteRecvNs)) {
                return false;
            }
            if (this.rpcWriteRecvNs != that.rpcWriteRecvNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteWaitNs = true;
        boolean that_present_rpcWriteWaitNs = true;
        if (this_present_rpcWriteWaitNs || that_present_rpcWriteWaitNs) {
            if (!(this_present_rpcWriteWaitNs && that_present_rpcWriteWaitNs)) {
                return false;
            }
            if (this.rpcWriteWaitNs != that.rpcWriteWaitNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteNfsNs = true;
        boolean that_present_rpcWriteNfsNs = true;
        if (this_present_rpcWriteNfsNs || that_present_rpcWriteNfsNs) {
            if (!(this_present_rpcWriteNfsNs && that_present_rpcWriteNfsNs)) {
                return false;
            }
            if (this.rpcWriteNfsNs != that.rpcWriteNfsNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteSendNs = true;
        boolean that_present_rpcWriteSendNs = true;
        if (this_present_rpcWriteSendNs || that_present_rpcWriteSendNs) {
            if (!(this_present_rpcWriteSendNs && that_present_rpcWriteSendNs)) {
                return false;
            }
            if (this.rpcWriteSendNs != that.rpcWriteSendNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteBytes = true;
        boolean that_present_rpcWriteBytes = true;
        if (this_present_rpcWriteBytes || that_present_rpcWriteBytes) {
            if (!(this_present_rpcWriteBytes && that_present_rpcWriteBytes)) {
                return false;
            }
            if (this.rpcWriteBytes != that.rpcWriteBytes) {
                return false;
            }
        }

        boolean this_present_rpcWriteOps = true;
        boolean that_present_rpcWriteOps = true;
        if (this_present_rpcWriteOps || that_present_rpcWriteOps) {
            if (!(this_present_rpcWriteOps && that_present_rpcWriteOps)) {
                return false;
            }
            if (this.rpcWriteOps != that.rpcWriteOps) {
                return false;
            }
        }

        boolean this_present_rpcWriteNs = true;
        boolean that_present_rpcWriteNs = true;
        if (this_present_rpcWriteNs || that_present_rpcWriteNs) {
            if (!(this_present_rpcWriteNs && that_present_rpcWriteNs)) {
                return false;
            }
            if (this.rpcWriteNs != that.rpcWriteNs) {
                return false;
            }
        }

        boolean this_present_realstoreFileReadSsdNs = true;
        boolean that_present_realstoreFileReadSsdNs = true;
        if (this_present_realstoreFileReadSsdNs || that_present_realstoreFileReadSsdNs) {
            if (!(this_present_realstoreFileReadSsdNs && that_present_realstoreFileReadSsdNs)) {
                return false;
            }
            if (this.realstoreFileReadSsdNs != that.realstoreFileReadSsdNs) {
                return false;
            }
        }

        boolean this_present_realstoreFileReadHddNs = true;
        boolean that_present_realstoreFileReadHddNs = true;
        if (this_present_realstoreFileReadHddNs || that_present_realstoreFileReadHddNs) {
            if (!(this_present_realstoreFileReadHddNs && that_present_realstoreFileReadHddNs)) {
                return false;
            }
            if (this.realstoreFileReadHddNs != that.realstoreFileReadHddNs) {
                return false;
            }
        }

        boolean this_present_logicalBytesRemaining = true;
        boolean that_present_logicalBytesRemaining = true;
        if (this_present_logicalBytesRemaining || that_present_logicalBytesRemaining) {
            if (!(this_present_logicalBytesRemaining && that_present_logicalBytesRemaining)) {
                return false;
            }
            if (this.logicalBytesRemaining != that.logicalBytesRemaining) {
                return false;
            }
        }

        boolean this_present_srcLogicalBytesReplicated = true;
        boolean that_present_srcLogicalBytesReplicated = true;
        if (this_present_srcLogicalBytesReplicated || that_present_srcLogicalBytesReplicated) {
            if (!(this_present_srcLogicalBytesReplicated && that_present_srcLogicalBytesReplicated)) {
                return false;
            }
            if (this.srcLogicalBytesReplicated != that.srcLogicalBytesReplicated) {
                return false;
            }
        }

        boolean this_present_dstLogicalBytesReplicated = true;
        boolean that_present_dstLogicalBytesReplicated = true;
        if (this_present_dstLogicalBytesReplicated || that_present_dstLogicalBytesReplicated) {
            if (!(this_present_dstLogicalBytesReplicated && that_present_dstLogicalBytesReplicated)) {
                return false;
            }
            if (this.dstLogicalBytesReplicated != that.dstLogicalBytesReplicated) {
                return false;
            }
        }

        boolean this_present_srcPhysicalBytesReplicated = true;
        boolean that_present_srcPhysicalBytesReplicated = true;
        if (this_present_srcPhysicalBytesReplicated || that_present_srcPhysicalBytesReplicated) {
            if (!(this_present_srcPhysicalBytesReplicated && that_present_srcPhysicalBytesReplicated)) {
                return false;
            }
            if (this.srcPhysicalBytesReplicated != that.srcPhysicalBytesReplicated) {
                return false;
            }
        }

        boolean this_present_dstPhysicalBytesReplicated = true;
        boolean that_present_dstPhysicalBytesReplicated = true;
        if (this_present_dstPhysicalBytesReplicated || that_present_dstPhysicalBytesReplicated) {
            if (!(this_present_dstPhysicalBytesReplicated && that_present_dstPhysicalBytesReplicated)) {
                return false;
            }
            if (this.dstPhysicalBytesReplicated != that.dstPhysicalBytesReplicated) {
                return false;
            }
        }

        boolean this_present_totalLivePhysicalSpaceUsed = true;
        boolean that_present_totalLivePhysicalSpaceUsed = true;
        if (this_present_totalLivePhysicalSpaceUsed || that_present_totalLivePhysicalSpaceUsed) {
            if (!(this_present_totalLivePhysicalSpaceUsed && that_present_totalLivePhysicalSpaceUsed)) {
                return false;
            }
            if (this.totalLivePhysicalSpaceUsed != that.totalLivePhysicalSpaceUsed) {
                return false;
            }
        }

        boolean this_present_totalSnapshotPhysicalSpaceUsed = true;
        boolean that_present_totalSnapshotPhysicalSpaceUsed = true;
        if (this_present_totalSnapshotPhysicalSpaceUsed || that_present_totalSnapshotPhysicalSpaceUsed) {
            if (!(this_present_totalSnapshotPhysicalSpaceUsed && that_present_totalSnapshotPhysicalSpaceUsed)) {
                return false;
            }
            if (this.totalSnapshotPhysicalSpaceUsed != that.totalSnapshotPhysicalSpaceUsed) {
                return false;
            }
        }

        boolean this_present_cloneDedupFactor = true;
        boolean that_present_cloneDedupFactor = true;
        if (this_present_cloneDedupFactor || that_present_cloneDedupFactor) {
            if (!(this_present_cloneDedupFactor && that_present_cloneDedupFactor)) {
                return false;
            }
            // Doubles are compared with !=, so 0.0 equals -0.0, and a NaN in either instance makes
            // the two unequal.
            if (this.cloneDedupFactor != that.cloneDedupFactor) {
                return false;
            }
        }

        boolean this_present_compressionFactor = true;
        boolean that_present_compressionFactor = true;
        if (this_present_compressionFactor || that_present_compressionFactor) {
            if (!(this_present_compressionFactor && that_present_compressionFactor)) {
                return false;
            }
            // Same double comparison for compressionFactor: exact bit-for-value equality, with no
            // tolerance for rounding.
            if (this.compressionFactor != that.compressionFactor) {
                return false;
            }
        }

        boolean this_present_totalLogicalMappedSpaceUsed = true;
        boolean that_present_totalLogicalMappedSpaceUsed = true;
        if (this_present_totalLogicalMappedSpaceUsed || that_present_totalLogicalMappedSpaceUsed) {
            if (!(this_present_totalLogicalMappedSpaceUsed && that_present_totalLogicalMappedSpaceUsed)) {
                return false;
            }
            if (this.totalLogicalMappedSpaceUsed != that.totalLogicalMappedSpaceUsed) {
                return false;
            }
        }

        boolean this_present_rpcReadAdmitQNs = true;
        boolean that_present_rpcReadAdmitQNs = true;
        if (this_present_rpcReadAdmitQNs || that_present_rpcReadAdmitQNs) {
            if (!(this_present_rpcReadAdmitQNs && that_present_rpcReadAdmitQNs)) {
                return false;
            }
            if (this.rpcReadAdmitQNs != that.rpcReadAdmitQNs) {
                return false;
            }
        }

        boolean this_present_rpcReadSendQNs = true;
        boolean that_present_rpcReadSendQNs = true;
        if (this_present_rpcReadSendQNs || that_present_rpcReadSendQNs) {
            if (!(this_present_rpcReadSendQNs && that_present_rpcReadSendQNs)) {
                return false;
            }
            if (this.rpcReadSendQNs != that.rpcReadSendQNs) {
                return false;
            }
        }

        boolean this_present_rpcReadMaxQNs = true;
        boolean that_present_rpcReadMaxQNs = true;
        if (this_present_rpcReadMaxQNs || that_present_rpcReadMaxQNs) {
            if (!(this_present_rpcReadMaxQNs && that_present_rpcReadMaxQNs)) {
                return false;
            }
            if (this.rpcReadMaxQNs != that.rpcReadMaxQNs) {
                return false;
            }
        }

        boolean this_present_rpcReadQNs = true;
        boolean that_present_rpcReadQNs = true;
        if (this_present_rpcReadQNs || that_present_rpcReadQNs) {
            if (!(this_present_rpcReadQNs && that_present_rpcReadQNs)) {
                return false;
            }
            if (this.rpcReadQNs != that.rpcReadQNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteAdmitQNs = true;
        boolean that_present_rpcWriteAdmitQNs = true;
        if (this_present_rpcWriteAdmitQNs || that_present_rpcWriteAdmitQNs) {
            if (!(this_present_rpcWriteAdmitQNs && that_present_rpcWriteAdmitQNs)) {
                return false;
            }
            if (this.rpcWriteAdmitQNs != that.rpcWriteAdmitQNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteSendQNs = true;
        boolean that_present_rpcWriteSendQNs = true;
        if (this_present_rpcWriteSendQNs || that_present_rpcWriteSendQNs) {
            if (!(this_present_rpcWriteSendQNs && that_present_rpcWriteSendQNs)) {
                return false;
            }
            if (this.rpcWriteSendQNs != that.rpcWriteSendQNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteMaxQNs = true;
        boolean that_present_rpcWriteMaxQNs = true;
        if (this_present_rpcWriteMaxQNs || that_present_rpcWriteMaxQNs) {
            if (!(this_present_rpcWriteMaxQNs && that_present_rpcWriteMaxQNs)) {
                return false;
            }
            if (this.rpcWriteMaxQNs != that.rpcWriteMaxQNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteQNs = true;
        boolean that_present_rpcWriteQNs = true;
        if (this_present_rpcWriteQNs || that_present_rpcWriteQNs) {
            if (!(this_present_rpcWriteQNs && that_present_rpcWriteQNs)) {
                return false;
            }
            if (this.rpcWriteQNs != that.rpcWriteQNs) {
                return false;
            }
        }

        boolean this_present_rpcReadNormalizedOps = true;
        boolean that_present_rpcReadNormalizedOps = true;
        if (this_present_rpcReadNormalizedOps || that_present_rpcReadNormalizedOps) {
            if (!(this_present_rpcReadNormalizedOps && that_present_rpcReadNormalizedOps)) {
                return false;
            }
            if (this.rpcReadNormalizedOps != that.rpcReadNormalizedOps) {
                return false;
            }
        }

        boolean this_present_rpcWriteNormalizedOps = true;
        boolean that_present_rpcWriteNormalizedOps = true;
        if (this_present_rpcWriteNormalizedOps || that_present_rpcWriteNormalizedOps) {
            if (!(this_present_rpcWriteNormalizedOps && that_present_rpcWriteNormalizedOps)) {
                return false;
            }
            if (this.rpcWriteNormalizedOps != that.rpcWriteNormalizedOps) {
                return false;
            }
        }

        boolean this_present_rpcReadNetworkNs = true;
        boolean that_present_rpcReadNetworkNs = true;
        if (this_present_rpcReadNetworkNs || that_present_rpcReadNetworkNs) {
            if (!(this_present_rpcReadNetworkNs && that_present_rpcReadNetworkNs)) {
                return false;
            }
            if (this.rpcReadNetworkNs != that.rpcReadNetworkNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteNetworkNs = true;
        boolean that_present_rpcWriteNetworkNs = true;
        if (this_present_rpcWriteNetworkNs || that_present_rpcWriteNetworkNs) {
            if (!(this_present_rpcWriteNetworkNs && that_present_rpcWriteNetworkNs)) {
                return false;
            }
            if (this.rpcWriteNetworkNs != that.rpcWriteNetworkNs) {
                return false;
            }
        }

        boolean this_present_totalLiveThickProvisionedSpaceUsed = true;
        boolean that_present_totalLiveThickProvisionedSpaceUsed = true;
        if (this_present_totalLiveThickProvisionedSpaceUsed || that_present_totalLiveThickProvisionedSpaceUsed) {
            if (!(this_present_totalLiveThickProvisionedSpaceUsed && that_present_totalLiveThickProvisionedSpaceUsed)) {
                return false;
            }
            if (this.totalLiveThickProvisionedSpaceUsed != that.totalLiveThickProvisionedSpaceUsed) {
                return false;
            }
        }

        boolean this_present_totalLogicalUniqueSpaceUsed = true;
        boolean that_present_totalLogicalUniqueSpaceUsed = true;
        if (this_present_totalLogicalUniqueSpaceUsed || that_present_totalLogicalUniqueSpaceUsed) {
            if (!(this_present_totalLogicalUniqueSpaceUsed && that_present_totalLogicalUniqueSpaceUsed)) {
                return false;
            }
            if (this.totalLogicalUniqueSpaceUsed != that.totalLogicalUniqueSpaceUsed) {
                return false;
            }
        }

        boolean this_present_dedupFactor = true;
        boolean that_present_dedupFactor = true;
        if (this_present_dedupFactor || that_present_dedupFactor) {
            if (!(this_present_dedupFactor && that_present_dedupFactor)) {
                return false;
            }
            // dedupFactor is compared exactly as well; 1.0 and 0.9999999999 differ.
            if (this.dedupFactor != that.dedupFactor) {
                return false;
            }
        }

        boolean this_present_rpcReadMirrorOverheadNs = true;
        boolean that_present_rpcReadMirrorOverheadNs = true;
        if (this_present_rpcReadMirrorOverheadNs || that_present_rpcReadMirrorOverheadNs) {
            if (!(this_present_rpcReadMirrorOverheadNs && that_present_rpcReadMirrorOverheadNs)) {
                return false;
            }
            if (this.rpcReadMirrorOverheadNs != that.rpcReadMirrorOverheadNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteMirrorOverheadNs = true;
        boolean that_present_rpcWriteMirrorOverheadNs = true;
        if (this_present_rpcWriteMirrorOverheadNs || that_present_rpcWriteMirrorOverheadNs) {
            if (!(this_present_rpcWriteMirrorOverheadNs && that_present_rpcWriteMirrorOverheadNs)) {
                return false;
            }
            if (this.rpcWriteMirrorOverheadNs != that.rpcWriteMirrorOverheadNs) {
                return false;
            }
        }

        boolean this_present_rpcWriteMirrorRttNs = true;
        boolean that_present_rpcWriteMirrorRttNs = true;
        if (this_present_rpcWriteMirrorRttNs || that_present_rpcWriteMirrorRttNs) {
            if (!(this_present_rpcWriteMirrorRttNs && that_present_rpcWriteMirrorRttNs)) {
                return false;
            }
            if (this.rpcWriteMirrorRttNs != that.rpcWriteMirrorRttNs) {
                return false;
            }
        }

        boolean this_present_writeOpsMirrored = true;
        boolean that_present_writeOpsMirrored = true;
        if (this_present_writeOpsMirrored || that_present_writeOpsMirrored) {
            if (!(this_present_writeOpsMirrored && that_present_writeOpsMirrored)) {
                return false;
            }
            if (this.writeOpsMirrored != that.writeOpsMirrored) {
                return false;
            }
        }

        boolean this_present_readOpsMirrored = true;
        boolean that_present_readOpsMirrored = true;
        if (this_present_readOpsMirrored || that_present_readOpsMirrored) {
            if (!(this_present_readOpsMirrored && that_present_readOpsMirrored)) {
                return false;
            }
            if (this.readOpsMirrored != that.readOpsMirrored) {
                return false;
            }
        }

        boolean this_present_totalLogicalMappedSpaceUsedWithFullSnapshots = true;
        boolean that_present_totalLogicalMappedSpaceUsedWithFullSnapshots = true;
        // The same always-true pattern, split across lines because of the long field name.
        if (this_present_totalLogicalMappedSpaceUsedWithFullSnapshots
                || that_present_totalLogicalMappedSpaceUsedWithFullSnapshots) {
            if (!(this_present_totalLogicalMappedSpaceUsedWithFullSnapshots
                    && that_present_totalLogicalMappedSpaceUsedWithFullSnapshots)) {
                return false;
            }
            if (this.totalLogicalMappedSpaceUsedWithFullSnapshots != that.totalLogicalMappedSpaceUsedWithFullSnapshots) {
                return false;
            }
        }

        boolean this_present_snapshotSavingsFactor = true;
        boolean that_present_snapshotSavingsFactor = true;
        if (this_present_snapshotSavingsFactor || that_present_snapshotSavingsFactor) {
            if (!(this_present_snapshotSavingsFactor && that_present_snapshotSavingsFactor)) {
                return false;
            }
            // The last field, a double, compared with the same != rule.
            if (this.snapshotSavingsFactor != that.snapshotSavingsFactor) {
                return false;
            }
        }

        // Reached only when all sixty-eight values match; the bits are never consulted.
        return true;
    }

    @Override
    public int hashCode() {
        // Every instance returns 0, so equal instances always share a hash code whatever their
        // values or bits.
        return 0;
    }

  // Orders by class name first, then field by field: unset fields sort before set ones, set ones by value.
  @Override
  public int compareTo(SystemPerfStats other) {
    // A null other throws NullPointerException here. When the classes differ, for example with a
    // subclass, their names decide the order and no field is compared.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    // The cast repeats the parameter's declared type and changes nothing.
    SystemPerfStats typedOther = (SystemPerfStats)other;

    // For a with timestamp set to 5 and b with it unset, Boolean.valueOf(true).compareTo(false) is
    // 1. a therefore sorts after b, and no later field is looked at.
    lastComparison = Boolean.valueOf(isSetTimestamp()).compareTo(typedOther.isSetTimestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Values are compared only when both bits are set, which the check above guarantees. Two
    // instances with the bit clear move to the next field even if their stored values differ.
    if (isSetTimestamp()) {
      // TBaseHelper.compareTo orders the two longs numerically. For 3 against 7 the result is
      // negative and is returned at once.
      lastComparison = TBaseHelper.compareTo(this.timestamp, typedOther.timestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // The keys follow wire-id order: bit and value of field 1, then of field 2, and so on to field
    // 70.
    lastComparison = Boolean.valueOf(isSetCounter_base_timestamp()).compareTo(typedOther.isSetCounter_base_timestamp());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCounter_base_timestamp()) {
      lastComparison = TBaseHelper.compareTo(this.counter_base_timestamp, typedOther.counter_base_timestamp);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWrite_bytes()).compareTo(typedOther.isSetWrite_bytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWrite_bytes()) {
      lastComparison = TBaseHelper.compareTo(this.write_bytes, typedOther.write_bytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRead_bytes()).compareTo(typedOther.isSetRead_bytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRead_bytes()) {
      lastComparison = TBaseHelper.compareTo(this.read_bytes, typedOther.read_bytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCache_read_bytes()).compareTo(typedOther.isSetCache_read_bytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCache_read_bytes()) {
      lastComparison = TBaseHelper.compareTo(this.cache_read_bytes, typedOther.cache_read_bytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWrite_operations()).compareTo(typedOther.isSetWrite_operations());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWrite_operations()) {
      lastComparison = TBaseHelper.compareTo(this.write_operations, typedOther.write_operations);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRead_operations()).compareTo(typedOther.isSetRead_operations());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRead_operations()) {
      lastComparison = TBaseHelper.compareTo(this.read_operations, typedOther.read_operations);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWrite_latency_us()).compareTo(typedOther.isSetWrite_latency_us());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWrite_latency_us()) {
      lastComparison = TBaseHelper.compareTo(this.write_latency_us, typedOther.write_latency_us);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRead_latency_us()).compareTo(typedOther.isSetRead_latency_us());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRead_latency_us()) {
      lastComparison = TBaseHelper.compareTo(this.read_latency_us, typedOther.read_latency_us);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLiveLogicalSpaceUsed()).compareTo(typedOther.isSetTotalLiveLogicalSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLiveLogicalSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalLiveLogicalSpaceUsed, typedOther.totalLiveLogicalSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalSnapshotLogicalSpaceUsed()).compareTo(typedOther.isSetTotalSnapshotLogicalSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalSnapshotLogicalSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalSnapshotLogicalSpaceUsed, typedOther.totalSnapshotLogicalSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetBytes_in_flash()).compareTo(typedOther.isSetBytes_in_flash());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBytes_in_flash()) {
      lastComparison = TBaseHelper.compareTo(this.bytes_in_flash, typedOther.bytes_in_flash);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWrite_operations_extent()).compareTo(typedOther.isSetWrite_operations_extent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWrite_operations_extent()) {
      lastComparison = TBaseHelper.compareTo(this.write_operations_extent, typedOther.write_operations_extent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRead_operations_extent()).compareTo(typedOther.isSetRead_operations_extent());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRead_operations_extent()) {
      lastComparison = TBaseHelper.compareTo(this.read_operations_extent, typedOther.read_operations_extent);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpc_read_operations()).compareTo(typedOther.isSetRpc_read_operations());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpc_read_operations()) {
      lastComparison = TBaseHelper.compareTo(this.rpc_read_operations, typedOther.rpc_read_operations);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpc_write_operations()).compareTo(typedOther.isSetRpc_write_operations());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpc_write_operations()) {
      lastComparison = TBaseHelper.compareTo(this.rpc_write_operations, typedOther.rpc_write_operations);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpc_read_latency_us()).compareTo(typedOther.isSetRpc_read_latency_us());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpc_read_latency_us()) {
      lastComparison = TBaseHelper.compareTo(this.rpc_read_latency_us, typedOther.rpc_read_latency_us);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpc_write_latency_us()).compareTo(typedOther.isSetRpc_write_latency_us());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpc_write_latency_us()) {
      lastComparison = TBaseHelper.compareTo(this.rpc_write_latency_us, typedOther.rpc_write_latency_us);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadRecvOps()).compareTo(typedOther.isSetRpcReadRecvOps());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadRecvOps()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadRecvOps, typedOther.rpcReadRecvOps);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadRecvNs()).compareTo(typedOther.isSetRpcReadRecvNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadRecvNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadRecvNs, typedOther.rpcReadRecvNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadWaitNs()).compareTo(typedOther.isSetRpcReadWaitNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadWaitNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadWaitNs, typedOther.rpcReadWaitNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadNfsNs()).compareTo(typedOther.isSetRpcReadNfsNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadNfsNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadNfsNs, typedOther.rpcReadNfsNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadSendNs()).compareTo(typedOther.isSetRpcReadSendNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadSendNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadSendNs, typedOther.rpcReadSendNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadBytes()).compareTo(typedOther.isSetRpcReadBytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadBytes()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadBytes, typedOther.rpcReadBytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadOps()).compareTo(typedOther.isSetRpcReadOps());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadOps()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadOps, typedOther.rpcReadOps);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadNs()).compareTo(typedOther.isSetRpcReadNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadNs, typedOther.rpcReadNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteRecvOps()).compareTo(typedOther.isSetRpcWriteRecvOps());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteRecvOps()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteRecvOps, typedOther.rpcWriteRecvOps);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteRecvNs()).compareTo(typedOther.isSetRpcWriteRecvNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteRecvNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteRecvNs, typedOther.rpcWriteRecvNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteWaitNs()).compareTo(typedOther.isSetRpcWriteWaitNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteWaitNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteWaitNs, typedOther.rpcWriteWaitNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteNfsNs()).compareTo(typedOther.isSetRpcWriteNfsNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteNfsNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteNfsNs, typedOther.rpcWriteNfsNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteSendNs()).compareTo(typedOther.isSetRpcWriteSendNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteSendNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteSendNs, typedOther.rpcWriteSendNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteBytes()).compareTo(typedOther.isSetRpcWriteBytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteBytes()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteBytes, typedOther.rpcWriteBytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteOps()).compareTo(typedOther.isSetRpcWriteOps());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteOps()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteOps, typedOther.rpcWriteOps);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteNs()).compareTo(typedOther.isSetRpcWriteNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteNs, typedOther.rpcWriteNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRealstoreFileReadSsdNs()).compareTo(typedOther.isSetRealstoreFileReadSsdNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRealstoreFileReadSsdNs()) {
      lastComparison = TBaseHelper.compareTo(this.realstoreFileReadSsdNs, typedOther.realstoreFileReadSsdNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRealstoreFileReadHddNs()).compareTo(typedOther.isSetRealstoreFileReadHddNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRealstoreFileReadHddNs()) {
      lastComparison = TBaseHelper.compareTo(this.realstoreFileReadHddNs, typedOther.realstoreFileReadHddNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLogicalBytesRemaining()).compareTo(typedOther.isSetLogicalBytesRemaining());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLogicalBytesRemaining()) {
      lastComparison = TBaseHelper.compareTo(this.logicalBytesRemaining, typedOther.logicalBytesRemaining);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSrcLogicalBytesReplicated()).compareTo(typedOther.isSetSrcLogicalBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrcLogicalBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.srcLogicalBytesReplicated, typedOther.srcLogicalBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDstLogicalBytesReplicated()).compareTo(typedOther.isSetDstLogicalBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDstLogicalBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.dstLogicalBytesReplicated, typedOther.dstLogicalBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSrcPhysicalBytesReplicated()).compareTo(typedOther.isSetSrcPhysicalBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrcPhysicalBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.srcPhysicalBytesReplicated, typedOther.srcPhysicalBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDstPhysicalBytesReplicated()).compareTo(typedOther.isSetDstPhysicalBytesReplicated());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDstPhysicalBytesReplicated()) {
      lastComparison = TBaseHelper.compareTo(this.dstPhysicalBytesReplicated, typedOther.dstPhysicalBytesReplicated);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLivePhysicalSpaceUsed()).compareTo(typedOther.isSetTotalLivePhysicalSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLivePhysicalSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalLivePhysicalSpaceUsed, typedOther.totalLivePhysicalSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalSnapshotPhysicalSpaceUsed()).compareTo(typedOther.isSetTotalSnapshotPhysicalSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalSnapshotPhysicalSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalSnapshotPhysicalSpaceUsed, typedOther.totalSnapshotPhysicalSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCloneDedupFactor()).compareTo(typedOther.isSetCloneDedupFactor());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCloneDedupFactor()) {
      // The double fields go through TBaseHelper.compareTo's double overload, so a larger factor
      // sorts later when both are set.
      lastComparison = TBaseHelper.compareTo(this.cloneDedupFactor, typedOther.cloneDedupFactor);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCompressionFactor()).compareTo(typedOther.isSetCompressionFactor());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCompressionFactor()) {
      lastComparison = TBaseHelper.compareTo(this.compressionFactor, typedOther.compressionFactor);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLogicalMappedSpaceUsed()).compareTo(typedOther.isSetTotalLogicalMappedSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLogicalMappedSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalLogicalMappedSpaceUsed, typedOther.totalLogicalMappedSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadAdmitQNs()).compareTo(typedOther.isSetRpcReadAdmitQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadAdmitQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadAdmitQNs, typedOther.rpcReadAdmitQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadSendQNs()).compareTo(typedOther.isSetRpcReadSendQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadSendQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadSendQNs, typedOther.rpcReadSendQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadMaxQNs()).compareTo(typedOther.isSetRpcReadMaxQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadMaxQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadMaxQNs, typedOther.rpcReadMaxQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadQNs()).compareTo(typedOther.isSetRpcReadQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadQNs, typedOther.rpcReadQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteAdmitQNs()).compareTo(typedOther.isSetRpcWriteAdmitQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteAdmitQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteAdmitQNs, typedOther.rpcWriteAdmitQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteSendQNs()).compareTo(typedOther.isSetRpcWriteSendQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteSendQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteSendQNs, typedOther.rpcWriteSendQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteMaxQNs()).compareTo(typedOther.isSetRpcWriteMaxQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteMaxQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteMaxQNs, typedOther.rpcWriteMaxQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteQNs()).compareTo(typedOther.isSetRpcWriteQNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteQNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteQNs, typedOther.rpcWriteQNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadNormalizedOps()).compareTo(typedOther.isSetRpcReadNormalizedOps());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadNormalizedOps()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadNormalizedOps, typedOther.rpcReadNormalizedOps);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteNormalizedOps()).compareTo(typedOther.isSetRpcWriteNormalizedOps());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteNormalizedOps()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteNormalizedOps, typedOther.rpcWriteNormalizedOps);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadNetworkNs()).compareTo(typedOther.isSetRpcReadNetworkNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadNetworkNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadNetworkNs, typedOther.rpcReadNetworkNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteNetworkNs()).compareTo(typedOther.isSetRpcWriteNetworkNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteNetworkNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteNetworkNs, typedOther.rpcWriteNetworkNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLiveThickProvisionedSpaceUsed()).compareTo(typedOther.isSetTotalLiveThickProvisionedSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLiveThickProvisionedSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalLiveThickProvisionedSpaceUsed, typedOther.totalLiveThickProvisionedSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLogicalUniqueSpaceUsed()).compareTo(typedOther.isSetTotalLogicalUniqueSpaceUsed());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLogicalUniqueSpaceUsed()) {
      lastComparison = TBaseHelper.compareTo(this.totalLogicalUniqueSpaceUsed, typedOther.totalLogicalUniqueSpaceUsed);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDedupFactor()).compareTo(typedOther.isSetDedupFactor());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDedupFactor()) {
      lastComparison = TBaseHelper.compareTo(this.dedupFactor, typedOther.dedupFactor);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcReadMirrorOverheadNs()).compareTo(typedOther.isSetRpcReadMirrorOverheadNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcReadMirrorOverheadNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcReadMirrorOverheadNs, typedOther.rpcReadMirrorOverheadNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteMirrorOverheadNs()).compareTo(typedOther.isSetRpcWriteMirrorOverheadNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteMirrorOverheadNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteMirrorOverheadNs, typedOther.rpcWriteMirrorOverheadNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcWriteMirrorRttNs()).compareTo(typedOther.isSetRpcWriteMirrorRttNs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcWriteMirrorRttNs()) {
      lastComparison = TBaseHelper.compareTo(this.rpcWriteMirrorRttNs, typedOther.rpcWriteMirrorRttNs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetWriteOpsMirrored()).compareTo(typedOther.isSetWriteOpsMirrored());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetWriteOpsMirrored()) {
      lastComparison = TBaseHelper.compareTo(this.writeOpsMirrored, typedOther.writeOpsMirrored);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetReadOpsMirrored()).compareTo(typedOther.isSetReadOpsMirrored());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReadOpsMirrored()) {
      lastComparison = TBaseHelper.compareTo(this.readOpsMirrored, typedOther.readOpsMirrored);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLogicalMappedSpaceUsedWithFullSnapshots()).compareTo(typedOther.isSetTotalLogicalMappedSpaceUsedWithFullSnapshots());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLogicalMappedSpaceUsedWithFullSnapshots()) {
      lastComparison = TBaseHelper.compareTo(this.totalLogicalMappedSpaceUsedWithFullSnapshots, typedOther.totalLogicalMappedSpaceUsedWithFullSnapshots);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSnapshotSavingsFactor()).compareTo(typedOther.isSetSnapshotSavingsFactor());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSnapshotSavingsFactor()) {
      lastComparison = TBaseHelper.compareTo(this.snapshotSavingsFactor, typedOther.snapshotSavingsFactor);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero means every bit matches and every value of the set fields matches. Values of unset
    // fields never take part.
    return 0;
  }

  @Override
  public _Fields fieldForId(int fieldId) {
    // Delegates to the enum lookup, so ids 7, 14 and any id outside 1 to 70 give null.
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Consumes one struct from the protocol and overwrites only the fields it finds. Nothing is
   * cleared first, so a field missing from the input keeps its earlier value and bit, and a field
   * sent twice ends with the later value.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    // The struct name read here is not checked.
    iprot.readStructBegin();
    while (true)
    {
      // Each pass reads one field header. The loop ends only at a STOP marker, and protocol
      // failures surface as TException from these calls.
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      // Dispatch is on the numeric wire id, not through findByThriftId, so these case labels must
      // stay in step with the descriptors and the enum.
      switch (field.id) {
        case 1: // TIMESTAMP
          // A known id with the wrong wire type is skipped, not rejected: a DOUBLE under id 1
          // leaves timestamp and bit 0 untouched.
          if (field.type == TType.I64) {
            this.timestamp = iprot.readI64();
            setTimestampIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // COUNTER_BASE_TIMESTAMP
          if (field.type == TType.I64) {
            this.counter_base_timestamp = iprot.readI64();
            setCounter_base_timestampIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // WRITE_BYTES
          if (field.type == TType.I64) {
            this.write_bytes = iprot.readI64();
            setWrite_bytesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // READ_BYTES
          if (field.type == TType.I64) {
            this.read_bytes = iprot.readI64();
            setRead_bytesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // CACHE_READ_BYTES
          if (field.type == TType.I64) {
            this.cache_read_bytes = iprot.readI64();
            setCache_read_bytesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // WRITE_OPERATIONS
          if (field.type == TType.I64) {
            this.write_operations = iprot.readI64();
            setWrite_operationsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Case 8 follows case 6 because id 7 has no field; an incoming id 7 goes to the default
        // and is skipped.
        case 8: // READ_OPERATIONS
          if (field.type == TType.I64) {
            this.read_operations = iprot.readI64();
            setRead_operationsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // WRITE_LATENCY_US
          if (field.type == TType.I64) {
            this.write_latency_us = iprot.readI64();
            setWrite_latency_usIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // READ_LATENCY_US
          if (field.type == TType.I64) {
            this.read_latency_us = iprot.readI64();
            setRead_latency_usIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // TOTAL_LIVE_LOGICAL_SPACE_USED
          if (field.type == TType.I64) {
            this.totalLiveLogicalSpaceUsed = iprot.readI64();
            setTotalLiveLogicalSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // TOTAL_SNAPSHOT_LOGICAL_SPACE_USED
          if (field.type == TType.I64) {
            this.totalSnapshotLogicalSpaceUsed = iprot.readI64();
            setTotalSnapshotLogicalSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 13: // BYTES_IN_FLASH
          if (field.type == TType.I64) {
            this.bytes_in_flash = iprot.readI64();
            setBytes_in_flashIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Id 14 is absent too, so case 15 follows case 13.
        case 15: // WRITE_OPERATIONS_EXTENT
          if (field.type == TType.I64) {
            this.write_operations_extent = iprot.readI64();
            setWrite_operations_extentIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 16: // READ_OPERATIONS_EXTENT
          if (field.type == TType.I64) {
            this.read_operations_extent = iprot.readI64();
            setRead_operations_extentIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 17: // RPC_READ_OPERATIONS
          if (field.type == TType.I64) {
            this.rpc_read_operations = iprot.readI64();
            setRpc_read_operationsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 18: // RPC_WRITE_OPERATIONS
          if (field.type == TType.I64) {
            this.rpc_write_operations = iprot.readI64();
            setRpc_write_operationsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 19: // RPC_READ_LATENCY_US
          if (field.type == TType.I64) {
            this.rpc_read_latency_us = iprot.readI64();
            setRpc_read_latency_usIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 20: // RPC_WRITE_LATENCY_US
          if (field.type == TType.I64) {
            this.rpc_write_latency_us = iprot.readI64();
            setRpc_write_latency_usIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 21: // RPC_READ_RECV_OPS
          if (field.type == TType.I64) {
            this.rpcReadRecvOps = iprot.readI64();
            setRpcReadRecvOpsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 22: // RPC_READ_RECV_NS
          if (field.type == TType.I64) {
            this.rpcReadRecvNs = iprot.readI64();
            setRpcReadRecvNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 23: // RPC_READ_WAIT_NS
          if (field.type == TType.I64) {
            this.rpcReadWaitNs = iprot.readI64();
            setRpcReadWaitNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 24: // RPC_READ_NFS_NS
          if (field.type == TType.I64) {
            this.rpcReadNfsNs = iprot.readI64();
            setRpcReadNfsNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 25: // RPC_READ_SEND_NS
          if (field.type == TType.I64) {
            this.rpcReadSendNs = iprot.readI64();
            setRpcReadSendNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 26: // RPC_READ_BYTES
          if (field.type == TType.I64) {
            this.rpcReadBytes = iprot.readI64();
            setRpcReadBytesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 27: // RPC_READ_OPS
          if (field.type == TType.I64) {
            this.rpcReadOps = iprot.readI64();
            setRpcReadOpsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 28: // RPC_READ_NS
          if (field.type == TType.I64) {
            this.rpcReadNs = iprot.readI64();
            setRpcReadNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 29: // RPC_WRITE_RECV_OPS
          if (field.type == TType.I64) {
            this.rpcWriteRecvOps = iprot.readI64();
            setRpcWriteRecvOpsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 30: // RPC_WRITE_RECV_NS
          if (field.type == TType.I64) {
            this.rpcWriteRecvNs = iprot.readI64();
            setRpcWriteRecvNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 31: // RPC_WRITE_WAIT_NS
          if (field.type == TType.I64) {
            this.rpcWriteWaitNs = iprot.readI64();
            setRpcWriteWaitNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 32: // RPC_WRITE_NFS_NS
          if (field.type == TType.I64) {
            this.rpcWriteNfsNs = iprot.readI64();
            setRpcWriteNfsNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 33: // RPC_WRITE_SEND_NS
          if (field.type == TType.I64) {
            this.rpcWriteSendNs = iprot.readI64();
            setRpcWriteSendNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 34: // RPC_WRITE_BYTES
          if (field.type == TType.I64) {
            this.rpcWriteBytes = iprot.readI64();
            setRpcWriteBytesIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 35: // RPC_WRITE_OPS
          if (field.type == TType.I64) {
            this.rpcWriteOps = iprot.readI64();
            setRpcWriteOpsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 36: // RPC_WRITE_NS
          if (field.type == TType.I64) {
            this.rpcWriteNs = iprot.readI64();
            setRpcWriteNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 37: // REALSTORE_FILE_READ_SSD_NS
          if (field.type == TType.I64) {
            this.realstoreFileReadSsdNs = iprot.readI64();
            setRealstoreFileReadSsdNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 38: // REALSTORE_FILE_READ_HDD_NS
          if (field.type == TType.I64) {
            this.realstoreFileReadHddNs = iprot.readI64();
            setRealstoreFileReadHddNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 39: // LOGICAL_BYTES_REMAINING
          if (field.type == TType.I64) {
            this.logicalBytesRemaining = iprot.readI64();
            setLogicalBytesRemainingIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 40: // SRC_LOGICAL_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.srcLogicalBytesReplicated = iprot.readI64();
            setSrcLogicalBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 41: // DST_LOGICAL_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.dstLogicalBytesReplicated = iprot.readI64();
            setDstLogicalBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 42: // SRC_PHYSICAL_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.srcPhysicalBytesReplicated = iprot.readI64();
            setSrcPhysicalBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 43: // DST_PHYSICAL_BYTES_REPLICATED
          if (field.type == TType.I64) {
            this.dstPhysicalBytesReplicated = iprot.readI64();
            setDstPhysicalBytesReplicatedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 44: // TOTAL_LIVE_PHYSICAL_SPACE_USED
          if (field.type == TType.I64) {
            this.totalLivePhysicalSpaceUsed = iprot.readI64();
            setTotalLivePhysicalSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 45: // TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED
          if (field.type == TType.I64) {
            this.totalSnapshotPhysicalSpaceUsed = iprot.readI64();
            setTotalSnapshotPhysicalSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 46: // CLONE_DEDUP_FACTOR
          // Id 46 expects DOUBLE and uses readDouble. An I64 value under this id is skipped, as is
          // a DOUBLE under any long id.
          if (field.type == TType.DOUBLE) {
            this.cloneDedupFactor = iprot.readDouble();
            setCloneDedupFactorIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 47: // COMPRESSION_FACTOR
          if (field.type == TType.DOUBLE) {
            this.compressionFactor = iprot.readDouble();
            setCompressionFactorIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 48: // TOTAL_LOGICAL_MAPPED_SPACE_USED
          if (field.type == TType.I64) {
            this.totalLogicalMappedSpaceUsed = iprot.readI64();
            setTotalLogicalMappedSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 49: // RPC_READ_ADMIT_QNS
          if (field.type == TType.I64) {
            this.rpcReadAdmitQNs = iprot.readI64();
            setRpcReadAdmitQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 50: // RPC_READ_SEND_QNS
          if (field.type == TType.I64) {
            this.rpcReadSendQNs = iprot.readI64();
            setRpcReadSendQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 51: // RPC_READ_MAX_QNS
          if (field.type == TType.I64) {
            this.rpcReadMaxQNs = iprot.readI64();
            setRpcReadMaxQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 52: // RPC_READ_QNS
          if (field.type == TType.I64) {
            this.rpcReadQNs = iprot.readI64();
            setRpcReadQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 53: // RPC_WRITE_ADMIT_QNS
          if (field.type == TType.I64) {
            this.rpcWriteAdmitQNs = iprot.readI64();
            setRpcWriteAdmitQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 54: // RPC_WRITE_SEND_QNS
          if (field.type == TType.I64) {
            this.rpcWriteSendQNs = iprot.readI64();
            setRpcWriteSendQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 55: // RPC_WRITE_MAX_QNS
          if (field.type == TType.I64) {
            this.rpcWriteMaxQNs = iprot.readI64();
            setRpcWriteMaxQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 56: // RPC_WRITE_QNS
          if (field.type == TType.I64) {
            this.rpcWriteQNs = iprot.readI64();
            setRpcWriteQNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 57: // RPC_READ_NORMALIZED_OPS
          if (field.type == TType.I64) {
            this.rpcReadNormalizedOps = iprot.readI64();
            setRpcReadNormalizedOpsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 58: // RPC_WRITE_NORMALIZED_OPS
          if (field.type == TType.I64) {
            this.rpcWriteNormalizedOps = iprot.readI64();
            setRpcWriteNormalizedOpsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 59: // RPC_READ_NETWORK_NS
          if (field.type == TType.I64) {
            this.rpcReadNetworkNs = iprot.readI64();
            setRpcReadNetworkNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 60: // RPC_WRITE_NETWORK_NS
          if (field.type == TType.I64) {
            this.rpcWriteNetworkNs = iprot.readI64();
            setRpcWriteNetworkNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 61: // TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED
          if (field.type == TType.I64) {
            this.totalLiveThickProvisionedSpaceUsed = iprot.readI64();
            setTotalLiveThickProvisionedSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 62: // TOTAL_LOGICAL_UNIQUE_SPACE_USED
          if (field.type == TType.I64) {
            this.totalLogicalUniqueSpaceUsed = iprot.readI64();
            setTotalLogicalUniqueSpaceUsedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 63: // DEDUP_FACTOR
          // Id 63 is the third double, read only when its wire type is DOUBLE.
          if (field.type == TType.DOUBLE) {
            this.dedupFactor = iprot.readDouble();
            setDedupFactorIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 64: // RPC_READ_MIRROR_OVERHEAD_NS
          if (field.type == TType.I64) {
            this.rpcReadMirrorOverheadNs = iprot.readI64();
            setRpcReadMirrorOverheadNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 65: // RPC_WRITE_MIRROR_OVERHEAD_NS
          if (field.type == TType.I64) {
            this.rpcWriteMirrorOverheadNs = iprot.readI64();
            setRpcWriteMirrorOverheadNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 66: // RPC_WRITE_MIRROR_RTT_NS
          if (field.type == TType.I64) {
            this.rpcWriteMirrorRttNs = iprot.readI64();
            setRpcWriteMirrorRttNsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 67: // WRITE_OPS_MIRRORED
          if (field.type == TType.I64) {
            this.writeOpsMirrored = iprot.readI64();
            setWriteOpsMirroredIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 68: // READ_OPS_MIRRORED
          if (field.type == TType.I64) {
            this.readOpsMirrored = iprot.readI64();
            setReadOpsMirroredIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 69: // TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS
          if (field.type == TType.I64) {
            this.totalLogicalMappedSpaceUsedWithFullSnapshots = iprot.readI64();
            setTotalLogicalMappedSpaceUsedWithFullSnapshotsIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Last known id, 70. Any higher id lands in the default.
        case 70: // SNAPSHOT_SAVINGS_FACTOR
          if (field.type == TType.DOUBLE) {
            this.snapshotSavingsFactor = iprot.readDouble();
            setSnapshotSavingsFactorIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Unknown ids, including 7 and 14, are skipped according to their wire type, so a stream
        // carrying extra fields still parses.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Closes each field, whether it was read or skipped, before the next header.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // validate has an empty body, so no combination of present or missing fields is rejected.
    validate();
  }

  /**
   * Emits every field in wire-id order whatever its bit, so unset fields go out with their stored
   * values, and reading the result back marks all sixty-eight as set. After clear(), for example,
   * write sends sixty-eight zeros.
   */
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    // Runs before any bytes are written; with its empty body it never stops a write.
    validate();

    // Opens the struct with STRUCT_DESC; writeStructEnd at the end closes it.
    oprot.writeStructBegin(STRUCT_DESC);
    // Each field is framed by writeFieldBegin with its descriptor, a typed value write, and
    // writeFieldEnd.
    oprot.writeFieldBegin(TIMESTAMP_FIELD_DESC);
    oprot.writeI64(this.timestamp);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(COUNTER_BASE_TIMESTAMP_FIELD_DESC);
    oprot.writeI64(this.counter_base_timestamp);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(WRITE_BYTES_FIELD_DESC);
    oprot.writeI64(this.write_bytes);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(READ_BYTES_FIELD_DESC);
    oprot.writeI64(this.read_bytes);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CACHE_READ_BYTES_FIELD_DESC);
    oprot.writeI64(this.cache_read_bytes);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(WRITE_OPERATIONS_FIELD_DESC);
    oprot.writeI64(this.write_operations);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(READ_OPERATIONS_FIELD_DESC);
    oprot.writeI64(this.read_operations);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(WRITE_LATENCY_US_FIELD_DESC);
    oprot.writeI64(this.write_latency_us);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(READ_LATENCY_US_FIELD_DESC);
    oprot.writeI64(this.read_latency_us);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LIVE_LOGICAL_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalLiveLogicalSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_SNAPSHOT_LOGICAL_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalSnapshotLogicalSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(BYTES_IN_FLASH_FIELD_DESC);
    oprot.writeI64(this.bytes_in_flash);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(WRITE_OPERATIONS_EXTENT_FIELD_DESC);
    oprot.writeI64(this.write_operations_extent);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(READ_OPERATIONS_EXTENT_FIELD_DESC);
    oprot.writeI64(this.read_operations_extent);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_OPERATIONS_FIELD_DESC);
    oprot.writeI64(this.rpc_read_operations);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_OPERATIONS_FIELD_DESC);
    oprot.writeI64(this.rpc_write_operations);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_LATENCY_US_FIELD_DESC);
    oprot.writeI64(this.rpc_read_latency_us);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_LATENCY_US_FIELD_DESC);
    oprot.writeI64(this.rpc_write_latency_us);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_RECV_OPS_FIELD_DESC);
    oprot.writeI64(this.rpcReadRecvOps);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_RECV_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadRecvNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_WAIT_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadWaitNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_NFS_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadNfsNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_SEND_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadSendNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_BYTES_FIELD_DESC);
    oprot.writeI64(this.rpcReadBytes);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_OPS_FIELD_DESC);
    oprot.writeI64(this.rpcReadOps);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_RECV_OPS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteRecvOps);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_RECV_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteRecvNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_WAIT_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteWaitNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_NFS_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteNfsNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_SEND_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteSendNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_BYTES_FIELD_DESC);
    oprot.writeI64(this.rpcWriteBytes);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_OPS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteOps);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REALSTORE_FILE_READ_SSD_NS_FIELD_DESC);
    oprot.writeI64(this.realstoreFileReadSsdNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REALSTORE_FILE_READ_HDD_NS_FIELD_DESC);
    oprot.writeI64(this.realstoreFileReadHddNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LOGICAL_BYTES_REMAINING_FIELD_DESC);
    oprot.writeI64(this.logicalBytesRemaining);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SRC_LOGICAL_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.srcLogicalBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DST_LOGICAL_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.dstLogicalBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SRC_PHYSICAL_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.srcPhysicalBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DST_PHYSICAL_BYTES_REPLICATED_FIELD_DESC);
    oprot.writeI64(this.dstPhysicalBytesReplicated);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LIVE_PHYSICAL_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalLivePhysicalSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_SNAPSHOT_PHYSICAL_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalSnapshotPhysicalSpaceUsed);
    oprot.writeFieldEnd();
    // cloneDedupFactor goes out through writeDouble, matching its DOUBLE descriptor and the
    // readDouble branch in read.
    oprot.writeFieldBegin(CLONE_DEDUP_FACTOR_FIELD_DESC);
    oprot.writeDouble(this.cloneDedupFactor);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(COMPRESSION_FACTOR_FIELD_DESC);
    oprot.writeDouble(this.compressionFactor);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LOGICAL_MAPPED_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalLogicalMappedSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_ADMIT_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcReadAdmitQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_SEND_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcReadSendQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_MAX_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcReadMaxQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcReadQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_ADMIT_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteAdmitQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_SEND_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteSendQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_MAX_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteMaxQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_QNS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteQNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_NORMALIZED_OPS_FIELD_DESC);
    oprot.writeI64(this.rpcReadNormalizedOps);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_NORMALIZED_OPS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteNormalizedOps);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_NETWORK_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadNetworkNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_NETWORK_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteNetworkNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LIVE_THICK_PROVISIONED_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalLiveThickProvisionedSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LOGICAL_UNIQUE_SPACE_USED_FIELD_DESC);
    oprot.writeI64(this.totalLogicalUniqueSpaceUsed);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DEDUP_FACTOR_FIELD_DESC);
    // dedupFactor is the third double written, at id 63.
    oprot.writeDouble(this.dedupFactor);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_READ_MIRROR_OVERHEAD_NS_FIELD_DESC);
    oprot.writeI64(this.rpcReadMirrorOverheadNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_MIRROR_OVERHEAD_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteMirrorOverheadNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(RPC_WRITE_MIRROR_RTT_NS_FIELD_DESC);
    oprot.writeI64(this.rpcWriteMirrorRttNs);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(WRITE_OPS_MIRRORED_FIELD_DESC);
    oprot.writeI64(this.writeOpsMirrored);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(READ_OPS_MIRRORED_FIELD_DESC);
    oprot.writeI64(this.readOpsMirrored);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(TOTAL_LOGICAL_MAPPED_SPACE_USED_WITH_FULL_SNAPSHOTS_FIELD_DESC);
    oprot.writeI64(this.totalLogicalMappedSpaceUsedWithFullSnapshots);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SNAPSHOT_SAVINGS_FACTOR_FIELD_DESC);
    // Last field, id 70, also a double.
    oprot.writeDouble(this.snapshotSavingsFactor);
    oprot.writeFieldEnd();
    // The STOP marker is what ends the loop in read.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }


  /**
   * Lists every field as name:value in wire-id order, ignoring bits. For a fresh instance the
   * result begins SystemPerfStats(timestamp:0, counter_base_timestamp:0 and ends
   * snapshotSavingsFactor:0.0).
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SystemPerfStats(");
    // Declared as a first-field flag, but the code below sets it false before every test.
    boolean first = true;

    sb.append("timestamp:");
    sb.append(this.timestamp);
    // first is set false after each field and tested right after, so a separator is always
    // appended between fields and the flag never suppresses one.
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
    // Doubles print through StringBuilder.append(double), so 1.5 appears as 1.5 and zero as 0.0.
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
    // The closing parenthesis follows the last field with no trailing separator, because no
    // separator is added after snapshotSavingsFactor.
    sb.append(")");
    return sb.toString();
  }

  /**
   * Performs no checks, so read and write accept any state, including one with every bit clear.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization hook. It encodes the struct with the Thrift compact protocol straight onto
   * the object stream instead of default field serialization, and wraps a TException in an
   * IOException.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // write emits every field regardless of bits, so after a Java serialization round trip every
      // bit is set.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Counterpart to writeObject. It must use the same compact protocol, or the bytes will not
   * parse.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Deserialization skips field initializers, so the bit vector is recreated here.
      __isset_bit_vector = new BitSet(1);
      // The BitSet grows as read sets bits up to 67, so its starting size of 1 is only a capacity
      // hint.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // A protocol failure is rethrown as an IOException with the TException as its cause.
      throw new IOException(te);
    }
  }
}
