package com.pelvemex.ipc.generated;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.meta_data.FieldMetaData;

/**
 * One summary record carried between processes. Each field has a fixed id, and set state is
 * tracked separately for primitive fields. _Fields gives typed access to those ids and names.
 */
public class RealstoreSummary implements TBase<RealstoreSummary, RealstoreSummary._Fields>, java.io.Serializable,
        Cloneable {
    /**
     * The struct name recorded by protocols that write struct names; field ids below are what the
     * reader matches on.
     */
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct(
            "RealstoreSummary");

    /**
     * Each descriptor pairs a wire name with a field id and wire type. The id, not the name,
     * identifies the field to peers. Changing an id or type breaks exchange with peers still using
     * the old one, and the TType must match the Java type: I64 for long, I32 for int, DOUBLE for
     * double and STRING for String.
     */
    private static final org.apache.thrift.protocol.TField DATE_FIELD_DESC =
        new org.apache.thrift.protocol.TField("date",
                                              org.apache.thrift.protocol.TType.I64, (short) 1);
    private static final org.apache.thrift.protocol.TField NUM_UNREAD_ALERTS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "numUnreadAlerts", org.apache.thrift.protocol.TType.I32, (short) 2);
    private static final org.apache.thrift.protocol.TField UPTIME_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "uptime", org.apache.thrift.protocol.TType.STRING, (short) 3);
    private static final org.apache.thrift.protocol.TField REALSTORE_STATUS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "realstoreStatus", org.apache.thrift.protocol.TType.I32, (short) 4);
    private static final org.apache.thrift.protocol.TField URGENT_MESSAGE_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "urgentMessage", org.apache.thrift.protocol.TType.STRING, (short) 5);
    private static final org.apache.thrift.protocol.TField MRP_FIELD_DESC = new org.apache.thrift.protocol.TField("mrp",
                                                                                                                 org.apache.thrift.protocol.TType.DOUBLE,
                                                                                                                 (short) 6);
    private static final org.apache.thrift.protocol.TField ARP_FIELD_DESC = new org.apache.thrift.protocol.TField("arp",
                                                                                                                 org.apache.thrift.protocol.TType.DOUBLE,
                                                                                                                 (short) 7);
    private static final org.apache.thrift.protocol.TField ORPHANED_SPACE_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "orphanedSpace", org.apache.thrift.protocol.TType.DOUBLE, (short) 8);
    private static final org.apache.thrift.protocol.TField PELVEMEX_SNAPSHOT_SPACE_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "pelvemexSnapshotSpace", org.apache.thrift.protocol.TType.DOUBLE, (short) 9);
    private static final org.apache.thrift.protocol.TField VMWARE_SNAPSHOT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "vmwareSnapshot", org.apache.thrift.protocol.TType.DOUBLE, (short) 10);
    private static final org.apache.thrift.protocol.TField LIVE_DATA_SPACE_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "liveDataSpace", org.apache.thrift.protocol.TType.DOUBLE, (short) 11);
    private static final org.apache.thrift.protocol.TField REMAINING_SPACE_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "remainingSpace", org.apache.thrift.protocol.TType.DOUBLE, (short) 12);
    private static final org.apache.thrift.protocol.TField PROVISIONED_PERCENT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "provisionedPercent", org.apache.thrift.protocol.TType.I32, (short) 13);
    private static final org.apache.thrift.protocol.TField DAYS_TILL_FULL_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "daysTillFull", org.apache.thrift.protocol.TType.I32, (short) 14);
    private static final org.apache.thrift.protocol.TField THROUGHPUT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "throughput", org.apache.thrift.protocol.TType.DOUBLE, (short) 15);
    private static final org.apache.thrift.protocol.TField LOW_THROUGHPUT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "lowThroughput", org.apache.thrift.protocol.TType.DOUBLE, (short) 16);
    private static final org.apache.thrift.protocol.TField HIGH_THROUGHPUT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "highThroughput", org.apache.thrift.protocol.TType.DOUBLE, (short) 17);
    private static final org.apache.thrift.protocol.TField IOPS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "iops", org.apache.thrift.protocol.TType.DOUBLE, (short) 18);
    private static final org.apache.thrift.protocol.TField LOW_IOPS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "lowIops", org.apache.thrift.protocol.TType.DOUBLE, (short) 19);
    private static final org.apache.thrift.protocol.TField HIGH_IOPS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "highIops", org.apache.thrift.protocol.TType.DOUBLE, (short) 20);
    private static final org.apache.thrift.protocol.TField LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "latency", org.apache.thrift.protocol.TType.DOUBLE, (short) 21);
    private static final org.apache.thrift.protocol.TField LOW_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "lowLatency", org.apache.thrift.protocol.TType.DOUBLE, (short) 22);
    private static final org.apache.thrift.protocol.TField HIGH_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "highLatency", org.apache.thrift.protocol.TType.DOUBLE, (short) 23);
    private static final org.apache.thrift.protocol.TField HOST_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "hostLatency", org.apache.thrift.protocol.TType.DOUBLE, (short) 24);
    private static final org.apache.thrift.protocol.TField NETWORK_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "networkLatency", org.apache.thrift.protocol.TType.DOUBLE, (short) 25);
    private static final org.apache.thrift.protocol.TField FS_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "fsLatency", org.apache.thrift.protocol.TType.DOUBLE, (short) 26);
    private static final org.apache.thrift.protocol.TField DISK_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "diskLatency", org.apache.thrift.protocol.TType.DOUBLE, (short) 27);
    private static final org.apache.thrift.protocol.TField CACHE_HIT_RATIO_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "cacheHitRatio", org.apache.thrift.protocol.TType.DOUBLE, (short) 28);
    private static final org.apache.thrift.protocol.TField LOW_CACHE_HIT_RATIO_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "lowCacheHitRatio", org.apache.thrift.protocol.TType.DOUBLE, (short) 29);
    private static final org.apache.thrift.protocol.TField HIGH_CACHE_HIT_RATIO_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "highCacheHitRatio", org.apache.thrift.protocol.TType.DOUBLE, (short) 30);
    private static final org.apache.thrift.protocol.TField REPL_LINK_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "replLinkCount", org.apache.thrift.protocol.TType.I32, (short) 31);
    private static final org.apache.thrift.protocol.TField REPL_OUTGOING_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "replOutgoingCount", org.apache.thrift.protocol.TType.I32, (short) 32);
    private static final org.apache.thrift.protocol.TField REPL_INCOMING_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "replIncomingCount", org.apache.thrift.protocol.TType.I32, (short) 33);
    private static final org.apache.thrift.protocol.TField REPL_BYTES_REMAINING_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "replBytesRemaining", org.apache.thrift.protocol.TType.DOUBLE, (short) 34);
    private static final org.apache.thrift.protocol.TField REPL_SRC_LOGICAL_THROUGHPUT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "replSrcLogicalThroughput", org.apache.thrift.protocol.TType.DOUBLE, (short) 35);
    private static final org.apache.thrift.protocol.TField REPL_SRC_PHYSICAL_THROUGHPUT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "replSrcPhysicalThroughput", org.apache.thrift.protocol.TType.DOUBLE, (short) 36);
    private static final org.apache.thrift.protocol.TField REPL_DST_LOGICAL_THROUGHPUT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "replDstLogicalThroughput", org.apache.thrift.protocol.TType.DOUBLE, (short) 37);
    private static final org.apache.thrift.protocol.TField REPL_DST_PHYSICAL_THROUGHPUT_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "replDstPhysicalThroughput", org.apache.thrift.protocol.TType.DOUBLE, (short) 38);
    private static final org.apache.thrift.protocol.TField REPL_SRC_LOGICAL_REPLICATED_PER_DAY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "replSrcLogicalReplicatedPerDay", org.apache.thrift.protocol.TType.DOUBLE, (short) 39);
    private static final org.apache.thrift.protocol.TField REPL_DST_LOGICAL_REPLICATED_PER_DAY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "replDstLogicalReplicatedPerDay", org.apache.thrift.protocol.TType.DOUBLE, (short) 40);
    private static final org.apache.thrift.protocol.TField REPL_SRC_PHYSICAL_REPLICATED_PER_DAY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "replSrcPhysicalReplicatedPerDay", org.apache.thrift.protocol.TType.DOUBLE, (short) 41);
    private static final org.apache.thrift.protocol.TField REPL_DST_PHYSICAL_REPLICATED_PER_DAY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "replDstPhysicalReplicatedPerDay", org.apache.thrift.protocol.TType.DOUBLE, (short) 42);
    private static final org.apache.thrift.protocol.TField MIRROR_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "mirrorLatency", org.apache.thrift.protocol.TType.DOUBLE, (short) 43);
    private static final org.apache.thrift.protocol.TField MIRROR_READ_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "mirrorReadLatency", org.apache.thrift.protocol.TType.DOUBLE, (short) 44);
    private static final org.apache.thrift.protocol.TField MIRROR_WRITE_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "mirrorWriteLatency", org.apache.thrift.protocol.TType.DOUBLE, (short) 45);
    private static final org.apache.thrift.protocol.TField MIRROR_WRITE_NETWORK_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "mirrorWriteNetworkLatency", org.apache.thrift.protocol.TType.DOUBLE, (short) 46);

    /**
     * Primitive fields start at 0 or 0.0 and cannot hold null, so only the isset bit tells a real
     * 0 from an unset value.
     */
    public long date;
    public int numUnreadAlerts;
    /**
     * Reference-typed fields such as this one have no isset bit; null is what marks them as
     * absent.
     */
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
     * provisionedPercent and daysTillFull are carried as I32. Any fraction must be dropped before
     * assignment, because the wire type cannot hold it.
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
    /**
     * These three counts are 32-bit ints on the wire, unlike the replication byte and throughput
     * values that follow, which are doubles.
     */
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
     * Isset ids are dense bit positions for the primitive fields only and do not match the field
     * ids. For example, realstoreStatus is field 4 but bit 2, because the String fields uptime and
     * urgentMessage take no bit. Never reuse a bit for two fields, or marking one as set would
     * mark the other.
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
     * One bit per primitive field, indexed by the isset ids above, so 44 covers ids 0 to 43. A
     * clear bit means the field was never assigned, which matters because a primitive left unset
     * still reads as 0 or 0.0. BitSet grows on demand, so the size is only the starting capacity,
     * but each new primitive field still needs its own unused id. BitSet is Serializable, so Java
     * serialization keeps the set flags along with the values.
     */
    private BitSet __isset_bit_vector = new BitSet(44);

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public static enum _Fields
            implements org.apache.thrift.TFieldIdEnum {
        /**
         * Each constant's id and name must equal the ones in the matching FIELD_DESC and the case
         * in findByThriftId. Otherwise a lookup by id and a lookup by name can disagree about the
         * same field.
         */
        DATE((short) 1, "date"),
        NUM_UNREAD_ALERTS((short) 2, "numUnreadAlerts"),
        UPTIME((short) 3, "uptime"),
        REALSTORE_STATUS((short) 4, "realstoreStatus"),
        URGENT_MESSAGE((short) 5, "urgentMessage"),
        MRP((short) 6, "mrp"),
        ARP((short) 7, "arp"),
        ORPHANED_SPACE((short) 8, "orphanedSpace"),
        PELVEMEX_SNAPSHOT_SPACE((short) 9, "pelvemexSnapshotSpace"),
        VMWARE_SNAPSHOT((short) 10, "vmwareSnapshot"),
        LIVE_DATA_SPACE((short) 11, "liveDataSpace"),
        REMAINING_SPACE((short) 12, "remainingSpace"),
        PROVISIONED_PERCENT((short) 13, "provisionedPercent"),
        DAYS_TILL_FULL((short) 14, "daysTillFull"),
        THROUGHPUT((short) 15, "throughput"),
        LOW_THROUGHPUT((short) 16, "lowThroughput"),
        HIGH_THROUGHPUT((short) 17, "highThroughput"),
        IOPS((short) 18, "iops"),
        LOW_IOPS((short) 19, "lowIops"),
        HIGH_IOPS((short) 20, "highIops"),
        LATENCY((short) 21, "latency"),
        LOW_LATENCY((short) 22, "lowLatency"),
        HIGH_LATENCY((short) 23, "highLatency"),
        HOST_LATENCY((short) 24, "hostLatency"),
        NETWORK_LATENCY((short) 25, "networkLatency"),
        FS_LATENCY((short) 26, "fsLatency"),
        DISK_LATENCY((short) 27, "diskLatency"),
        CACHE_HIT_RATIO((short) 28, "cacheHitRatio"),
        LOW_CACHE_HIT_RATIO((short) 29, "lowCacheHitRatio"),
        HIGH_CACHE_HIT_RATIO((short) 30, "highCacheHitRatio"),
        REPL_LINK_COUNT((short) 31, "replLinkCount"),
        REPL_OUTGOING_COUNT((short) 32, "replOutgoingCount"),
        REPL_INCOMING_COUNT((short) 33, "replIncomingCount"),
        REPL_BYTES_REMAINING((short) 34, "replBytesRemaining"),
        REPL_SRC_LOGICAL_THROUGHPUT((short) 35, "replSrcLogicalThroughput"),
        REPL_SRC_PHYSICAL_THROUGHPUT((short) 36, "replSrcPhysicalThroughput"),
        REPL_DST_LOGICAL_THROUGHPUT((short) 37, "replDstLogicalThroughput"),
        REPL_DST_PHYSICAL_THROUGHPUT((short) 38, "replDstPhysicalThroughput"),
        REPL_SRC_LOGICAL_REPLICATED_PER_DAY((short) 39, "replSrcLogicalReplicatedPerDay"),
        REPL_DST_LOGICAL_REPLICATED_PER_DAY((short) 40, "replDstLogicalReplicatedPerDay"),
        REPL_SRC_PHYSICAL_REPLICATED_PER_DAY((short) 41, "replSrcPhysicalReplicatedPerDay"),
        REPL_DST_PHYSICAL_REPLICATED_PER_DAY((short) 42, "replDstPhysicalReplicatedPerDay"),
        MIRROR_LATENCY((short) 43, "mirrorLatency"),
        MIRROR_READ_LATENCY((short) 44, "mirrorReadLatency"),
        MIRROR_WRITE_LATENCY((short) 45, "mirrorWriteLatency"),
        MIRROR_WRITE_NETWORK_LATENCY((short) 46, "mirrorWriteNetworkLatency");

        /**
         * Keyed by wire name, so two constants with the same name would leave only the last one
         * findable.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            // Enum constants are built before this static block runs, so allOf already sees all 46
            // of them here.
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         */
        public static _Fields findByThriftId(int fieldId) {
            // Every id from 1 to 46 has a case. A new field needs a case here as well as an enum
            // constant, or lookups by id will miss it.
            switch (fieldId) {
            case 1: // DATE
                return DATE;
            case 2: // NUM_UNREAD_ALERTS
                return NUM_UNREAD_ALERTS;
            case 3: // UPTIME
                return UPTIME;
            case 4: // REALSTORE_STATUS
                return REALSTORE_STATUS;
            case 5: // URGENT_MESSAGE
                return URGENT_MESSAGE;
            case 6: // MRP
                return MRP;
            case 7: // ARP
                return ARP;
            case 8: // ORPHANED_SPACE
                return ORPHANED_SPACE;
            case 9: // PELVEMEX_SNAPSHOT_SPACE
                return PELVEMEX_SNAPSHOT_SPACE;
            case 10: // VMWARE_SNAPSHOT
                return VMWARE_SNAPSHOT;
            case 11: // LIVE_DATA_SPACE
                return LIVE_DATA_SPACE;
            case 12: // REMAINING_SPACE
                return REMAINING_SPACE;
            case 13: // PROVISIONED_PERCENT
                return PROVISIONED_PERCENT;
            case 14: // DAYS_TILL_FULL
                return DAYS_TILL_FULL;
            case 15: // THROUGHPUT
                return THROUGHPUT;
            case 16: // LOW_THROUGHPUT
                return LOW_THROUGHPUT;
            case 17: // HIGH_THROUGHPUT
                return HIGH_THROUGHPUT;
            case 18: // IOPS
                return IOPS;
            case 19: // LOW_IOPS
                return LOW_IOPS;
            case 20: // HIGH_IOPS
                return HIGH_IOPS;
            case 21: // LATENCY
                return LATENCY;
            case 22: // LOW_LATENCY
                return LOW_LATENCY;
            case 23: // HIGH_LATENCY
                return HIGH_LATENCY;
            case 24: // HOST_LATENCY
                return HOST_LATENCY;
            case 25: // NETWORK_LATENCY
                return NETWORK_LATENCY;
            case 26: // FS_LATENCY
                return FS_LATENCY;
            case 27: // DISK_LATENCY
                return DISK_LATENCY;
            case 28: // CACHE_HIT_RATIO
                return CACHE_HIT_RATIO;
            case 29: // LOW_CACHE_HIT_RATIO
                return LOW_CACHE_HIT_RATIO;
            case 30: // HIGH_CACHE_HIT_RATIO
                return HIGH_CACHE_HIT_RATIO;
            case 31: // REPL_LINK_COUNT
                return REPL_LINK_COUNT;
            case 32: // REPL_OUTGOING_COUNT
                return REPL_OUTGOING_COUNT;
            case 33: // REPL_INCOMING_COUNT
                return REPL_INCOMING_COUNT;
            case 34: // REPL_BYTES_REMAINING
                return REPL_BYTES_REMAINING;
            case 35: // REPL_SRC_LOGICAL_THROUGHPUT
                return REPL_SRC_LOGICAL_THROUGHPUT;
            case 36: // REPL_SRC_PHYSICAL_THROUGHPUT
                return REPL_SRC_PHYSICAL_THROUGHPUT;
            case 37: // REPL_DST_LOGICAL_THROUGHPUT
                return REPL_DST_LOGICAL_THROUGHPUT;
            case 38: // REPL_DST_PHYSICAL_THROUGHPUT
                return REPL_DST_PHYSICAL_THROUGHPUT;
            case 39: // REPL_SRC_LOGICAL_REPLICATED_PER_DAY
                return REPL_SRC_LOGICAL_REPLICATED_PER_DAY;
            case 40: // REPL_DST_LOGICAL_REPLICATED_PER_DAY
                return REPL_DST_LOGICAL_REPLICATED_PER_DAY;
            case 41: // REPL_SRC_PHYSICAL_REPLICATED_PER_DAY
                return REPL_SRC_PHYSICAL_REPLICATED_PER_DAY;
            case 42: // REPL_DST_PHYSICAL_REPLICATED_PER_DAY
                return REPL_DST_PHYSICAL_REPLICATED_PER_DAY;
            case 43: // MIRROR_LATENCY
                return MIRROR_LATENCY;
            case 44: // MIRROR_READ_LATENCY
                return MIRROR_READ_LATENCY;
            case 45: // MIRROR_WRITE_LATENCY
                return MIRROR_WRITE_LATENCY;
            case 46: // MIRROR_WRITE_NETWORK_LATENCY
                return MIRROR_WRITE_NETWORK_LATENCY;
            // Any id outside 1 to 46, such as 0, a negative value or 47, yields null. Callers can
            // then treat the id as unknown instead of failing.
            default:
                return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            // For callers that require the id to exist. For example, id 47 throws
            // IllegalArgumentException with the message "Field 47 doesn't exist!".
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) {
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            }
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not found.
         */
        public static _Fields findByName(String name) {
            // Matches the exact, case-sensitive wire name: "numUnreadAlerts" finds
            // NUM_UNREAD_ALERTS, but "NUM_UNREAD_ALERTS" returns null. A null name also returns
            // null, because HashMap accepts a null key.
            return byName.get(name);
        }

        private final short _thriftId;
        private final String _fieldName;

        /**
         * Ids are shorts because that is the width of a field id on the wire; all ids here fit
         * easily within 1 to 46.
         */
        _Fields(short thriftId, String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        @Override
        public short getThriftFieldId() {
            return _thriftId;
        }

        @Override
        public String getFieldName() {
            return _fieldName;
        }
    }

    public static final Map<_Fields, FieldMetaData> metaDataMap;

}
