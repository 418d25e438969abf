/*
 * Holds one record of 46 named values and moves it to and from any Thrift protocol. The record has
 * a long date, several int counters and codes, two Strings and many doubles. Each primitive field
 * records its presence in one shared BitSet with a fixed bit per field, while each String counts
 * as present whenever it is non-null. Values come in through the constructors, the chained
 * setters, setFieldValue or read, and go out through the getters, getFieldValue, write or
 * toString. read and write work in thrift-id order with the static TField descriptors, and the
 * nested _Fields enum maps ids and names to fields. Java serialization goes through write and read
 * using the compact protocol.
 */
package com.pelvemex.ipc.generated;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import org.apache.thrift.TBase;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Implements TBase so generic Thrift code can read, write, deep-copy, compare and reflect over it
 * by _Fields constant. Serializable is met by the private writeObject and readObject hooks at the
 * end, which delegate to write and read.
 */
public class RealstoreSummary implements TBase<RealstoreSummary, RealstoreSummary._Fields>, java.io.Serializable,
        Cloneable {
    /**
     * Struct descriptor passed to writeStructBegin. Protocols that write names use its name; the
     * binary and compact protocols identify fields only by id and type.
     */
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct(
            "RealstoreSummary");

    /**
     * Each descriptor pairs a field name with its wire type and thrift id, and write emits exactly
     * these. The id and type must match the case label and type check in read, or a reader of this
     * class skips the field. Example: date goes out as id 1 with type I64, and read accepts id 1
     * only when the type is I64.
     */
    private static final org.apache.thrift.protocol.TField DATE_FIELD_DESC =
        new org.apache.thrift.protocol.TField("date",
                                              org.apache.thrift.protocol.TType.I64, (short) 1);
    private static final org.apache.thrift.protocol.TField NUM_UNREAD_ALERTS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "numUnreadAlerts", org.apache.thrift.protocol.TType.I32, (short) 2);
  /**
   * uptime, id 3, is the first of the two STRING fields; write uses this descriptor only when the
   * value is non-null.
   */
  private static final org.apache.thrift.protocol.TField UPTIME_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "uptime", org.apache.thrift.protocol.TType.STRING, (short) 3);
    private static final org.apache.thrift.protocol.TField REALSTORE_STATUS_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "realstoreStatus", org.apache.thrift.protocol.TType.I32, (short) 4);
    /**
     * urgentMessage, id 5, is the other STRING field; when the value is null, id 5 is left out of
     * the stream entirely.
     */
    private static final org.apache.thrift.protocol.TField URGENT_MESSAGE_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "urgentMessage", org.apache.thrift.protocol.TType.STRING, (short) 5);
    /**
     * From mrp onward most fields are DOUBLE. If a peer sends one of these ids with another type,
     * say I32, read skips it instead of converting it.
     */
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
    /**
     * provisionedPercent and daysTillFull, ids 13 and 14, are I32 in the middle of the doubles.
     * Their setters, the casts in setFieldValue and the checks in read all use int for them, not
     * double.
     */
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
    /**
     * Ids 31 to 33 are the remaining I32 counters; from id 34 to id 46 every field is DOUBLE.
     */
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
    /**
     * Id 46 is the highest id in the struct. findByThriftId returns null for anything above it,
     * and read sends such ids to its default skip.
     */
    private static final org.apache.thrift.protocol.TField MIRROR_WRITE_NETWORK_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField(
            "mirrorWriteNetworkLatency", org.apache.thrift.protocol.TType.DOUBLE, (short) 46);

    /**
     * The fields are public and can be assigned directly, but a direct assignment leaves the
     * matching isset bit untouched. isSetDate and compareTo then still treat the field as unset,
     * so use setDate to keep the value and the bit together.
     */
    public long date;
    public int numUnreadAlerts;
    /**
     * For the two String fields the value itself is the presence flag: null means unset and any
     * non-null reference means set, so no bit exists for them.
     */
    public String uptime;
    public int realstoreStatus;
  public String urgentMessage;
    /**
     * Doubles start at 0.0 and ints at 0 on a new instance. Because write ignores the isset bits,
     * a primitive that was never assigned still goes out with that starting value.
     */
    public double mrp;
    public double arp;
    public double orphanedSpace;
    public double pelvemexSnapshotSpace;
    public double vmwareSnapshot;
    public double liveDataSpace;
    public double remainingSpace;
    /**
     * provisionedPercent is a plain int with no range check here, so any int value passes
     * unchanged through the setter, read and write.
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
     * The repl counters are plain ints and, like every primitive here, accept zero or negative
     * values without any check.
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
     * Bit indexes run from 0 to 43 over the 44 primitive fields in thrift-id order and skip the
     * two String fields, which need no bit. So numUnreadAlerts (id 2) is bit 1, and
     * realstoreStatus (id 4) is bit 2 because uptime (id 3) takes no bit.
     */
    private static final int __NUMUNREADALERTS_ISSET_ID = 1;
    private static final int __REALSTORESTATUS_ISSET_ID = 2;
    /**
     * From mrp on, bit = thrift id minus 3, because ids 3 and 5 belong to the Strings: mrp is id 6
     * and bit 3. Each bit must be used by exactly one field's accessors, or two fields would share
     * one presence flag.
     */
    private static final int __MRP_ISSET_ID = 3;
    private static final int __ARP_ISSET_ID = 4;
    private static final int __ORPHANEDSPACE_ISSET_ID = 5;
    /**
     * Bit 6 backs the pelvemexSnapshotSpace accessors (thrift id 9) under this constant's name;
     * the set, unset and isSet methods for that field all refer to it.
     */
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
    /**
     * Bits 28 to 30 belong to the three int repl counters, thrift ids 31 to 33.
     */
    private static final int __REPLLINKCOUNT_ISSET_ID = 28;
    private static final int __REPLOUTGOINGCOUNT_ISSET_ID = 29;
    private static final int __REPLINCOMINGCOUNT_ISSET_ID = 30;


  /**
   * Bit 31 is replBytesRemaining, id 34; 34 minus 3 gives 31, following the same rule as every
   * field after urgentMessage.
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
    /**
     * Bit 43, for id 46, is the highest index, so the vector needs 44 bits.
     */
    private static final int __MIRRORWRITENETWORKLATENCY_ISSET_ID = 43;
    /**
     * Shared presence flags for all 44 primitive fields; at 44 bits they fit in one 64-bit word.
     * Each instance gets its own BitSet from this initializer, readObject puts in a fresh one, and
     * the copy constructor copies bits rather than the reference, so no two instances share one
     * vector.
     */
    private BitSet __isset_bit_vector = new BitSet(44);

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public static enum _Fields
            implements org.apache.thrift.TFieldIdEnum {
        /**
         * Each constant carries its thrift id and wire name. The declaration order, which matches
         * ascending id, is the order EnumSet.allOf and the EnumMap in metaDataMap iterate in.
         */
        DATE((short) 1, "date"),
        NUM_UNREAD_ALERTS((short) 2, "numUnreadAlerts"),
        UPTIME((short) 3, "uptime"),
        REALSTORE_STATUS((short) 4, "realstoreStatus"),
        URGENT_MESSAGE((short) 5, "urgentMessage"),
        MRP((short) 6, "mrp"),
        ARP((short) 7, "arp"),
        ORPHANED_SPACE((short) 8, "orphanedSpace"),
        /**
         * PELVEMEX_SNAPSHOT_SPACE keeps id 9. Its name string must equal the descriptor name and
         * the metadata entry name, because findByName looks constants up by this exact string.
         */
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
        /**
         * MIRROR_WRITE_NETWORK_LATENCY, id 46, ends the id range 1 to 46, which has no gaps and
         * which findByThriftId covers case by case.
         */
        MIRROR_WRITE_NETWORK_LATENCY((short) 46, "mirrorWriteNetworkLatency");

        /**
         * Index from field name to constant for findByName. It is filled once when the enum class
         * initializes and only read afterwards.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            // Adds every constant under its field name. All 46 names are distinct, so no put
            // overwrites another and the map ends with 46 entries.
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         */
        public static _Fields findByThriftId(int fieldId) {
            // Switches directly on the numeric id. Ids 1 to 46 map to one constant each; anything
            // else, such as 0, 47 or a negative id, returns null, and callers must handle that.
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
            // Unknown ids land here. Returning null instead of throwing lets the caller choose,
            // and findByThriftIdOrThrow adds the exception on top.
            default:
                return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            // Delegates to findByThriftId and turns a null result into an IllegalArgumentException
            // naming the id. For example, id 47 gives the message Field 47 doesn't exist!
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
            // Case-sensitive HashMap lookup: date finds DATE, while Date or DATE returns null. A
            // null name also returns null, since HashMap accepts a null key and none was stored.
            return byName.get(name);
        }

        /**
         * Per-constant data behind getThriftFieldId and getFieldName, which TFieldIdEnum requires;
         * set once in the constructor and never changed.
         */
        private final short _thriftId;
        private final String _fieldName;

        /**
         * Runs once per constant during enum initialization, with the id and name given in that
         * constant's declaration.
         */
        _Fields(short thriftId, String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        /**
         * Returns the same id that the write descriptors and the case labels in read use for this
         * field.
         */
        @Override
        public short getThriftFieldId() {
            return _thriftId;
        }

        /**
         * Returns the string used as the byName key, so findByName(c.getFieldName()) gives back c
         * for every constant c.
         */
        @Override
        public String getFieldName() {
            return _fieldName;
        }
    }

  /**
   * Field metadata keyed by _Fields, assigned in the static block further down. The map is
   * unmodifiable: callers can read it, but put throws UnsupportedOperationException.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;

  /**
   * Leaves every primitive at 0 or 0.0, both Strings null and all 44 isset bits clear, so every
   * isSet method returns false until something is assigned.
   */
  public RealstoreSummary() {
  }

  /**
   * Constructor taking all 46 values as parameters in thrift-id order. Each primitive assignment
   * is followed by setting its bit, so afterwards every isSet method returns true except for a
   * String passed as null.
   */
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
    // Runs the no-arg constructor first; together with the field initializer, the bit vector is
    // clear before the assignments below.
    this();
    this.date = date;
    setDateIsSet(true);
    this.numUnreadAlerts = numUnreadAlerts;
    setNumUnreadAlertsIsSet(true);
    // uptime gets no isset call because its presence is just non-null. Passing null here leaves
    // uptime unset even though every primitive ends up marked set.
    this.uptime = uptime;
    this.realstoreStatus = realstoreStatus;
    setRealstoreStatusIsSet(true);
    // urgentMessage likewise has no bit; whether it is present depends only on whether the
    // argument was null.
    this.urgentMessage = urgentMessage;
    this.mrp = mrp;
    setMrpIsSet(true);
    this.arp = arp;
    setArpIsSet(true);
    this.orphanedSpace = orphanedSpace;
    setOrphanedSpaceIsSet(true);
    // pelvemexSnapshotSpace's isSet helper sets bit 6, the bit behind the constant
    // __TINTRISNAPSHOTSPACE_ISSET_ID.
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
    // Clearing and then OR-ing copies the other instance's presence bits into this instance's own
    // BitSet without sharing the reference, so a later unset on the copy leaves the source
    // untouched. Example: if other has only bits 0 and 3 set, this instance ends with exactly bits
    // 0 and 3.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.date = other.date;
    this.numUnreadAlerts = other.numUnreadAlerts;
    // A String is copied only when it is set. When the other instance's uptime is null, the field
    // keeps its default null, so the result is the same. The String reference is shared, which is
    // enough because Java strings cannot be modified.
    if (other.isSetUptime()) {
      this.uptime = other.uptime;
    }
    this.realstoreStatus = other.realstoreStatus;
    if (other.isSetUrgentMessage()) {
      this.urgentMessage = other.urgentMessage;
    }
    // Primitives are copied whether set or not, so the leftover value of an unset field carries
    // over too. Its bit, copied above, still reports it as unset.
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

  /**
   * Returns a new instance built by the copy constructor, so the generic TBase deepCopy copies
   * both values and presence.
   */
  @Override
  public RealstoreSummary deepCopy() {
    return new RealstoreSummary(this);
  }

  static {
    // The EnumMap keeps its entries in _Fields declaration order. Every field is registered with
    // its name, a requirement type and its wire type, matching the TField descriptors above.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // Every entry uses TFieldRequirementType.DEFAULT, so no field is marked required. validate,
    // whose body is empty, enforces nothing either.
    tmpMap.put(_Fields.DATE, new FieldMetaData("date", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.NUM_UNREAD_ALERTS, new FieldMetaData("numUnreadAlerts", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    // uptime is recorded as STRING, the same type its descriptor and the check in read use.
    tmpMap.put(_Fields.UPTIME, new FieldMetaData("uptime", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.REALSTORE_STATUS, new FieldMetaData("realstoreStatus", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.URGENT_MESSAGE, new FieldMetaData("urgentMessage", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.STRING)));
    // Doubles are recorded as TType.DOUBLE from mrp onward; the int exceptions are ids 13, 14 and
    // 31 to 33.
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
    // Last entry, which makes 46 in total, one per _Fields constant.
    tmpMap.put(_Fields.MIRROR_WRITE_NETWORK_LATENCY, new FieldMetaData("mirrorWriteNetworkLatency", TFieldRequirementType.DEFAULT,
        new FieldValueMetaData(TType.DOUBLE)));
    // Made read-only before it is published, so no caller can change the shared metadata after
    // class initialization.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map with the Thrift library under this class, so
    // FieldMetaData.getStructMetaDataMap(RealstoreSummary.class) returns it.
    FieldMetaData.addStructMetaDataMap(RealstoreSummary.class, metaDataMap);
  }

  /**
   * Resets every field: each primitive has its bit cleared and its value zeroed, and both Strings
   * become null. Afterwards the object matches a freshly built one and every isSet returns false,
   * which read alone does not achieve.
   */
  public void clear() {
    setDateIsSet(false);
    this.date = 0;
    setNumUnreadAlertsIsSet(false);
    this.numUnreadAlerts = 0;
    // Setting uptime to null is its whole reset, since null is its unset state.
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

  /**
   * Returns the stored value whether or not bit 0 is set. After unsetDate it still returns the
   * last value stored, so check isSetDate when presence matters.
   */
  public long getDate() {
    return this.date;
  }

  /**
   * Returns this so calls can be chained. For example, new
   * RealstoreSummary().setDate(5L).setMrp(1.5) leaves bits 0 and 3 set and all other bits clear.
   */
  public RealstoreSummary setDate(long date) {
    this.date = date;
    setDateIsSet(true);
    return this;
  }

  /**
   * Clears bit 0 only. The stored value stays, and write still sends it because write does not
   * look at the bits.
   */
  public void unsetDate() {
    __isset_bit_vector.clear(__DATE_ISSET_ID);
  }

  /** Returns true if field date is set (has been assigned a value) and false otherwise */
  public boolean isSetDate() {
    return __isset_bit_vector.get(__DATE_ISSET_ID);
  }

  /**
   * Lets read and the constructors change bit 0 without touching the value; passing false does the
   * same as unsetDate.
   */
  public void setDateIsSet(boolean value) {
    __isset_bit_vector.set(__DATE_ISSET_ID, value);
  }

  /**
   * Int at thrift id 2 whose presence is bit 1; like every primitive getter, it returns 0 on a
   * fresh instance.
   */
  public int getNumUnreadAlerts() {
    return this.numUnreadAlerts;
  }

  /**
   * Stores the value and sets bit 1 together, leaving the same state read leaves when id 2 arrives
   * as I32.
   */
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

  /**
   * Returns null when unset. This getter and getUrgentMessage are the only two whose unset state
   * shows in the value they return.
   */
  public String getUptime() {
    return this.uptime;
  }

  /**
   * Passing null has the same effect as unsetUptime; no bit is involved, and the call still
   * returns this for chaining.
   */
  public RealstoreSummary setUptime(String uptime) {
    this.uptime = uptime;
    return this;
  }

  /**
   * Setting null is the whole unset: getUptime then returns null and write leaves out id 3.
   */
  public void unsetUptime() {
    this.uptime = null;
  }

  /** Returns true if field uptime is set (has been assigned a value) and false otherwise */
  public boolean isSetUptime() {
    return this.uptime != null;
  }

  /**
   * Only false has an effect, dropping the value. true cannot make a null uptime present, so it
   * leaves the field unchanged.
   */
  public void setUptimeIsSet(boolean value) {
    if (!value) {
      this.uptime = null;
    }
  }

  /**
   * Int status at thrift id 4 with bit 2. No range check or mapping is applied, so any int stored
   * is returned as is.
   */
  public int getRealstoreStatus() {
    return this.realstoreStatus;
  }

  /**
   * Sets bit 2 after storing, so isSetRealstoreStatus becomes true even when the status passed is
   * 0.
   */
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

  /**
   * Null means unset. read assigns this field from the stream only when id 5 arrives with type
   * STRING.
   */
  public String getUrgentMessage() {
    return this.urgentMessage;
  }

  /**
   * Any non-null string makes the field present, and write then sends it as id 5.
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
   * Works like setUptimeIsSet: false sets the value to null and true changes nothing.
   */
  public void setUrgentMessageIsSet(boolean value) {
    if (!value) {
      this.urgentMessage = null;
    }
  }

  /**
   * Double at thrift id 6 with presence in bit 3, following the id-minus-3 rule for every field
   * after urgentMessage.
   */
  public double getMrp() {
    return this.mrp;
  }

  /**
   * Sets bit 3; calling it again only overwrites the value because the bit is already set.
   */
  public RealstoreSummary setMrp(double mrp) {
    this.mrp = mrp;
    setMrpIsSet(true);
    return this;
  }

  /**
   * Example: setMrp(2.5) followed by unsetMrp() leaves getMrp() at 2.5 and isSetMrp() false, while
   * equals still compares 2.5 and write still sends it.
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

  /**
   * Double at id 7 whose presence is bit 4; nothing clamps or rounds it between the setter, read
   * and write.
   */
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

  /**
   * Double at id 8, bit 5; this class passes the number through unchanged and attaches no unit to
   * it.
   */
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

  /**
   * Double at id 9. Its presence accessors below all use bit 6 through
   * __TINTRISNAPSHOTSPACE_ISSET_ID, so that constant must not be reassigned to another field.
   */
  public double getPelvemexSnapshotSpace() {
    return this.pelvemexSnapshotSpace;
  }

  /**
   * Sets bit 6 through setPelvemexSnapshotSpaceIsSet, so all access to this field's bit goes
   * through the one constant.
   */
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

  /**
   * Double at id 10, bit 7; both setVmwareSnapshot and setFieldValue(VMWARE_SNAPSHOT, value) end
   * by setting bit 7.
   */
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

  /**
   * Double at id 11, bit 8; read sets this bit only when the incoming field has type DOUBLE.
   */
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

  /**
   * Double at id 12, bit 9; the copy constructor copies this value and the bit separately, in two
   * different steps.
   */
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

  /**
   * Int at id 13 with bit 10; setFieldValue needs an Integer for this field, not a Double.
   */
  public int getProvisionedPercent() {
    return this.provisionedPercent;
  }

  /**
   * Accepts any int, including negatives and values above 100, and sets bit 10 in every case.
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

  /**
   * Int at id 14 with bit 11. Nothing here derives it from the space fields; it is stored exactly
   * as supplied.
   */
  public int getDaysTillFull() {
    return this.daysTillFull;
  }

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

  /**
   * Double at id 15, bit 12. The low and high variants that follow use bits 13 and 14 and are
   * never checked against this value.
   */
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

  /**
   * Double at id 16, bit 13; no setter enforces any order between the low, plain and high
   * throughput values.
   */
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

  /**
   * Double at id 17, bit 14; compareTo reaches it only after throughput and lowThroughput have
   * tied.
   */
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

  /**
   * Double at id 18, bit 15; the iops group repeats the plain, low and high pattern at ids 18 to
   * 20.
   */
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

  /**
   * Double at id 19, bit 16; setFieldValue(LOW_IOPS, null) reaches unsetLowIops below.
   */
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

  /**
   * Double at id 20, bit 17. read skips id 20 when it arrives with any type other than DOUBLE,
   * leaving this value and bit unchanged.
   */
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

  /**
   * Double at id 21, bit 18; the first of seven latency doubles at ids 21 to 27, which use bits 18
   * to 24.
   */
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

  /**
   * Double at id 22, bit 19. toString prints it as lowLatency: followed by the value in
   * StringBuilder's double format, for example lowLatency:0.0 on a new instance.
   */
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

  /**
   * Double at id 23, bit 20; getFieldValue(HIGH_LATENCY) boxes this value into a Double.
   */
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

  /**
   * Double at id 24, bit 21. Like the other latency parts, it is stored separately from latency
   * and is never added into it here.
   */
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

  /**
   * Double at id 25, bit 22. The all-fields constructor, setNetworkLatency, setFieldValue and read
   * each set bit 22 along with the value.
   */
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

  /**
   * Double at id 26, bit 23; clear() zeroes the value and clears bit 23 together.
   */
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

  /**
   * Double at id 27, bit 24; the last of the latency parts before the cache hit ratio group.
   */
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

  /**
   * Double at id 28, bit 25. Any double is stored, so this class assumes neither a 0 to 1 range
   * nor a 0 to 100 range.
   */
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

  /**
   * Double at id 29, bit 26. After unsetLowCacheHitRatio the number is kept, so compareTo ignores
   * it while equals still compares it.
   */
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

  /**
   * Double at id 30, bit 27; the last double before the three int repl counters.
   */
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

  /**
   * Int at id 31, bit 28; setFieldValue needs an Integer for it, and read fills it with readI32.
   */
  public int getReplLinkCount() {
    return this.replLinkCount;
  }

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

  /**
   * Int at id 32, bit 29; nothing in this class ties it to replLinkCount or replIncomingCount.
   */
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

  /**
   * Int at id 33, bit 30. It is the last int field; every field after it is a double.
   */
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

  /**
   * Double at id 34, bit 31; compareTo compares it by value only after both presence bits agree.
   */
  public double getReplBytesRemaining() {
    return this.replBytesRemaining;
  }

  public RealstoreSummary setReplBytesRemaining(double replBytesRemaining) {
    this.replBytesRemaining = replBytesRemaining;
    setReplBytesRemainingIsSet(true);
    return this;
  }

  public void unsetReplBytesRemaining() {
    __isset_bit_vector.clear(__REPLBYTESREMAINING_ISSET_ID);
  }

  /** Returns true if field replBytesRemaining is set (has been assigned a value) and false otherwise */
  public boolean isSetReplBytesRemaining() {
    return __isset_bit_vector.get(__REPLBYTESREMAINING_ISSET_ID);
  }

  public void setReplBytesRemainingIsSet(boolean value) {
    __isset_bit_vector.set(__REPLBYTESREMAINING_ISSET_ID, value);
  }


  /**
   * Double at id 35, bit 32; the first bit above index 31, still within the single word a 44-bit
   * BitSet uses.
   */
  public double getReplSrcLogicalThroughput() {
    return this.replSrcLogicalThroughput;
  }

  public RealstoreSummary setReplSrcLogicalThroughput(double replSrcLogicalThroughput) {
    this.replSrcLogicalThroughput = replSrcLogicalThroughput;
    setReplSrcLogicalThroughputIsSet(true);
    return this;
  }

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


  /**
   * Double at id 36, bit 33. The Src/Dst and Logical/Physical variants fill ids 35 to 42: four
   * throughput values followed by four per-day values.
   */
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


  /**
   * Double at id 37, bit 34. setFieldValue(REPL_DST_LOGICAL_THROUGHPUT, 3) with an Integer
   * argument throws ClassCastException, because that case casts to Double.
   */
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


  /**
   * Double at id 38, bit 35; the last of the four repl throughput doubles.
   */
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


  /**
   * Double at id 39, bit 36. It is the first of four per-day doubles whose ids alternate Src and
   * Dst: 39 Src logical, 40 Dst logical, 41 Src physical, 42 Dst physical.
   */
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


  /**
   * Double at id 40, bit 37; read accepts it only with type DOUBLE.
   */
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


  /**
   * Double at id 41, bit 38; equals compares it with !=, so any numeric difference makes two
   * records unequal.
   */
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


  /**
   * Double at id 42, bit 39; the last repl field before the mirror latencies.
   */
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
   * Double at id 43, bit 40; the first of four mirror latency doubles at ids 43 to 46.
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


  /**
   * Double at id 44, bit 41; write sends it even when bit 41 is clear.
   */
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


  /**
   * Double at id 45, bit 42; deepCopy carries both the value and bit 42 over to the new instance.
   */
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


  /**
   * Double at id 46, bit 43: the highest bit and the highest thrift id in the struct.
   */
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
   * Generic setter used through TBase. A null value unsets the field; any other value is cast to
   * the exact wrapper type and passed to the normal setter. The wrong wrapper, such as an Integer
   * for a double field or a Long for an int field, throws ClassCastException, and a null field
   * makes the switch throw NullPointerException.
   */
  @Override
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case DATE:
      if (value == null) {
        // For a primitive, null leads to unset, which clears bit 0 but keeps the old number.
        unsetDate();
      } else {
        // date needs a Long: setFieldValue(DATE, 5) passes an Integer and fails the cast, while 5L
        // works.
        setDate((Long)value);
      }
      break;

    case NUM_UNREAD_ALERTS:
      if (value == null) {
        unsetNumUnreadAlerts();
      } else {
        // The int fields cast to Integer; the unboxed value then goes through setNumUnreadAlerts,
        // so bit 1 is set as usual.
        setNumUnreadAlerts((Integer)value);
      }
      break;

    case UPTIME:
      if (value == null) {
        // For a String, unset means assigning null, the same as setUptime(null).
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
        // Every double field casts to Double, so a Float or Integer argument fails even though
        // Java would widen the primitive value.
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
        // provisionedPercent is one of the int fields among the doubles, so it casts to Integer.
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
        // replLinkCount and the two counters after it cast to Integer.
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
        // Last case. The switch has no default, and all 46 constants have a case, so every field
        // gets a path.
        setMirrorWriteNetworkLatency((Double)value);
      }
      break;

    }
  }

  /**
   * Returns the getter's result boxed as a Long, Integer, Double or String, whatever the presence.
   * An unset int returns its stored number rather than null; only the two String fields can return
   * null.
   */
  @Override
  public Object getFieldValue(_Fields field) {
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
    // Reached only when a field has no case; since all 46 constants are covered, a non-null field
    // never gets here.
    throw new IllegalStateException();
  }
  
  /** Returns true if the given field has been assigned a value, false otherwise. */
  @Override
  public boolean isSet(_Fields field) {
    // Null is rejected with IllegalArgumentException before the switch, which would otherwise
    // throw NullPointerException.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    // Delegates to the per-field isSet method, so primitives answer from the bit vector and the
    // two Strings from a null check.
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
    throw new IllegalStateException();
  }

  /**
   * Returns false for null and for objects that are not a RealstoreSummary, otherwise uses the
   * typed overload; an instance of a subclass also passes the instanceof test.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof RealstoreSummary)
      return this.equals((RealstoreSummary)that);
    return false;
  }

  /**
   * Compares field by field in thrift-id order and returns false at the first difference.
   */
  public boolean equals(RealstoreSummary that) {
    if (that == null)
      return false;

    // For primitives both presence flags are always true, so the isset bits play no part and only
    // the values are compared. An instance whose date is unset and 0 therefore equals one on which
    // setDate(0) was called.
    boolean this_present_date = true;
    boolean that_present_date = true;
    if (this_present_date || that_present_date) {
      if (!(this_present_date && that_present_date))
        return false;
      if (this.date != that.date)
        return false;
    }

    // numUnreadAlerts also compares the two ints directly, because its presence is always true.
    boolean this_present_numUnreadAlerts = true;
    boolean that_present_numUnreadAlerts = true;
    if (this_present_numUnreadAlerts || that_present_numUnreadAlerts) {
      if (!(this_present_numUnreadAlerts && that_present_numUnreadAlerts))
        return false;
      if (this.numUnreadAlerts != that.numUnreadAlerts)
        return false;
    }

    // The Strings use real presence: both null counts as equal, exactly one null returns false,
    // and otherwise String.equals compares the contents. The presence check also keeps
    // uptime.equals from being called on null.
    boolean this_present_uptime = true && this.isSetUptime();
    boolean that_present_uptime = true && that.isSetUptime();
    if (this_present_uptime || that_present_uptime) {
      if (!(this_present_uptime && that_present_uptime))
        return false;
      if (!this.uptime.equals(that.uptime))
        return false;
    }

    // realstoreStatus is compared as a plain int.
    boolean this_present_realstoreStatus = true;
    boolean that_present_realstoreStatus = true;
    if (this_present_realstoreStatus || that_present_realstoreStatus) {
      if (!(this_present_realstoreStatus && that_present_realstoreStatus))
        return false;
      if (this.realstoreStatus != that.realstoreStatus)
        return false;
    }

    // urgentMessage follows the same rule: present on only one side means unequal.
    boolean this_present_urgentMessage = true && this.isSetUrgentMessage();
    boolean that_present_urgentMessage = true && that.isSetUrgentMessage();
    if (this_present_urgentMessage || that_present_urgentMessage) {
      if (!(this_present_urgentMessage && that_present_urgentMessage))
        return false;
      if (!this.urgentMessage.equals(that.urgentMessage))
        return false;
    }

    // Doubles are compared with !=, so 0.0 and -0.0 count as equal here.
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

    // Int fields also use !=, so provisionedPercent 50 against 51 returns false here.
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

    // From replLinkCount on, every block follows the same always-present pattern. The outer test
    // is always true, so each block reduces to comparing the values.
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

    // Last field checked; reaching the return below means all 46 fields matched.
    boolean this_present_mirrorWriteNetworkLatency = true;
    boolean that_present_mirrorWriteNetworkLatency = true;
    if (this_present_mirrorWriteNetworkLatency || that_present_mirrorWriteNetworkLatency) {
      if (!(this_present_mirrorWriteNetworkLatency && that_present_mirrorWriteNetworkLatency))
        return false;
      if (this.mirrorWriteNetworkLatency != that.mirrorWriteNetworkLatency)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

    /**
     * Orders by class name first; for the same class, compares the fields in
     * declaration order, an unset field sorting before a set one and set
     * fields compared by value.
     */
    @Override
    public int compareTo(RealstoreSummary other) {
      // Instances of different runtime classes are ordered by class name before any field is
      // compared. A null other throws NullPointerException from other.getClass().
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }

      int lastComparison = 0;
      RealstoreSummary typedOther = other;

      // Presence is compared first, and false sorts before true. So if this instance lacks date
      // and other has it, the result is -1 and no value is compared.
      lastComparison = Boolean.valueOf(isSetDate()).compareTo(typedOther.isSetDate());
      if (lastComparison != 0) {
        return lastComparison;
      }
      // Values are compared only when both sides are set, because the step above already returned
      // if presence differed. When both are unset, different leftover values are ignored and the
      // next field decides.
      if (isSetDate()) {
        // TBaseHelper.compareTo orders the two longs numerically; a nonzero result becomes the
        // return value.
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
        // uptime is compared only when it is non-null on both sides, which the presence check
        // above ensures.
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
      // An instance with a null urgentMessage sorts before one that has a message.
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
      // From here each field repeats the presence-then-value step, and the first field that
      // differs sets the sign. Example: with everything equal up to mrp, this.mrp 1.0 against
      // other.mrp 2.0 gives a negative result whatever the later fields hold.
      lastComparison = Boolean.valueOf(isSetMrp()).compareTo(typedOther.isSetMrp());
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (isSetMrp()) {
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
      // Int fields such as provisionedPercent follow the same presence-then-value rule as the
      // doubles.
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
      // Last field; if presence and value both tie here, the method returns 0 below.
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
      // Every field tied, including presence for all 46.
      return 0;
    }

  /**
   * Lets generic Thrift code turn a numeric id into a constant; returns null for ids outside 1 to
   * 46.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads fields in whatever order the stream presents them until a STOP marker, assigning each
   * known id whose wire type matches and skipping the rest. It does not clear the object first, so
   * fields missing from the stream keep their earlier values and bits; call clear() before reusing
   * an instance if that matters.
   */
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    org.apache.thrift.protocol.TField field;
    // Reads the struct's opening framing; what this consumes depends on the protocol.
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // STOP ends the struct. It is checked before the id switch because the STOP marker carries
      // no field id to dispatch on.
      if (field.type == org.apache.thrift.protocol.TType.STOP) { 
        break;
      }
      // Dispatches on the numeric id from the stream rather than through _Fields, so unknown ids
      // reach the default branch without a lookup.
      switch (field.id) {
        case 1: // DATE
          // The type check covers a peer that uses a different type for id 1: a mismatched field
          // is skipped, not misread, and the stream stays aligned.
          if (field.type == org.apache.thrift.protocol.TType.I64) {
            this.date = iprot.readI64();
            setDateIsSet(true);
          } else { 
            // skip reads past a value of the given type, so the next readFieldBegin starts at the
            // following field.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // NUM_UNREAD_ALERTS
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            // Int fields use readI32; a value sent as I64 under id 2 is skipped rather than
            // narrowed.
            this.numUnreadAlerts = iprot.readI32();
            setNumUnreadAlertsIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // UPTIME
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            // Strings have no bit; a non-null result from readString is what makes uptime present.
            this.uptime = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // REALSTORE_STATUS
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.realstoreStatus = iprot.readI32();
            setRealstoreStatusIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // URGENT_MESSAGE
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            // urgentMessage follows the same STRING-only rule at id 5.
            this.urgentMessage = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // MRP
          // Double fields use readDouble and set their bit only after the read succeeds, so a
          // TException thrown while reading the value leaves both the value and the bit unchanged.
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.mrp = iprot.readDouble();
            setMrpIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // ARP
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.arp = iprot.readDouble();
            setArpIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // ORPHANED_SPACE
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.orphanedSpace = iprot.readDouble();
            setOrphanedSpaceIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // PELVEMEX_SNAPSHOT_SPACE
          // Id 9 fills pelvemexSnapshotSpace and sets bit 6.
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.pelvemexSnapshotSpace = iprot.readDouble();
            setPelvemexSnapshotSpaceIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // VMWARE_SNAPSHOT
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.vmwareSnapshot = iprot.readDouble();
            setVmwareSnapshotIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // LIVE_DATA_SPACE
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.liveDataSpace = iprot.readDouble();
            setLiveDataSpaceIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // REMAINING_SPACE
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.remainingSpace = iprot.readDouble();
            setRemainingSpaceIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 13: // PROVISIONED_PERCENT
          // provisionedPercent is read as I32; a DOUBLE arriving under id 13 is skipped.
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.provisionedPercent = iprot.readI32();
            setProvisionedPercentIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 14: // DAYS_TILL_FULL
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.daysTillFull = iprot.readI32();
            setDaysTillFullIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 15: // THROUGHPUT
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.throughput = iprot.readDouble();
            setThroughputIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 16: // LOW_THROUGHPUT
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.lowThroughput = iprot.readDouble();
            setLowThroughputIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 17: // HIGH_THROUGHPUT
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.highThroughput = iprot.readDouble();
            setHighThroughputIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 18: // IOPS
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.iops = iprot.readDouble();
            setIopsIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 19: // LOW_IOPS
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.lowIops = iprot.readDouble();
            setLowIopsIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 20: // HIGH_IOPS
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.highIops = iprot.readDouble();
            setHighIopsIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 21: // LATENCY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.latency = iprot.readDouble();
            setLatencyIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 22: // LOW_LATENCY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.lowLatency = iprot.readDouble();
            setLowLatencyIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 23: // HIGH_LATENCY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.highLatency = iprot.readDouble();
            setHighLatencyIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 24: // HOST_LATENCY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.hostLatency = iprot.readDouble();
            setHostLatencyIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 25: // NETWORK_LATENCY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.networkLatency = iprot.readDouble();
            setNetworkLatencyIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 26: // FS_LATENCY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.fsLatency = iprot.readDouble();
            setFsLatencyIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 27: // DISK_LATENCY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.diskLatency = iprot.readDouble();
            setDiskLatencyIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 28: // CACHE_HIT_RATIO
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.cacheHitRatio = iprot.readDouble();
            setCacheHitRatioIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 29: // LOW_CACHE_HIT_RATIO
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.lowCacheHitRatio = iprot.readDouble();
            setLowCacheHitRatioIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 30: // HIGH_CACHE_HIT_RATIO
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.highCacheHitRatio = iprot.readDouble();
            setHighCacheHitRatioIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 31: // REPL_LINK_COUNT
          // The three repl counters, ids 31 to 33, are I32 on the wire.
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.replLinkCount = iprot.readI32();
            setReplLinkCountIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 32: // REPL_OUTGOING_COUNT
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.replOutgoingCount = iprot.readI32();
            setReplOutgoingCountIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 33: // REPL_INCOMING_COUNT
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.replIncomingCount = iprot.readI32();
            setReplIncomingCountIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 34: // REPL_BYTES_REMAINING
          // Id 34 is DOUBLE on the wire, so an I64 sent under this id is skipped.
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.replBytesRemaining = iprot.readDouble();
            setReplBytesRemainingIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 35: // REPL_SRC_LOGICAL_THROUGHPUT
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.replSrcLogicalThroughput = iprot.readDouble();
            setReplSrcLogicalThroughputIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 36: // REPL_SRC_PHYSICAL_THROUGHPUT
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.replSrcPhysicalThroughput = iprot.readDouble();
            setReplSrcPhysicalThroughputIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 37: // REPL_DST_LOGICAL_THROUGHPUT
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.replDstLogicalThroughput = iprot.readDouble();
            setReplDstLogicalThroughputIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 38: // REPL_DST_PHYSICAL_THROUGHPUT
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.replDstPhysicalThroughput = iprot.readDouble();
            setReplDstPhysicalThroughputIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 39: // REPL_SRC_LOGICAL_REPLICATED_PER_DAY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.replSrcLogicalReplicatedPerDay = iprot.readDouble();
            setReplSrcLogicalReplicatedPerDayIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 40: // REPL_DST_LOGICAL_REPLICATED_PER_DAY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.replDstLogicalReplicatedPerDay = iprot.readDouble();
            setReplDstLogicalReplicatedPerDayIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 41: // REPL_SRC_PHYSICAL_REPLICATED_PER_DAY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.replSrcPhysicalReplicatedPerDay = iprot.readDouble();
            setReplSrcPhysicalReplicatedPerDayIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 42: // REPL_DST_PHYSICAL_REPLICATED_PER_DAY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.replDstPhysicalReplicatedPerDay = iprot.readDouble();
            setReplDstPhysicalReplicatedPerDayIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 43: // MIRROR_LATENCY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.mirrorLatency = iprot.readDouble();
            setMirrorLatencyIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 44: // MIRROR_READ_LATENCY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.mirrorReadLatency = iprot.readDouble();
            setMirrorReadLatencyIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 45: // MIRROR_WRITE_LATENCY
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.mirrorWriteLatency = iprot.readDouble();
            setMirrorWriteLatencyIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 46: // MIRROR_WRITE_NETWORK_LATENCY
          // Id 46 is the last known case; every higher id goes to the default branch.
          if (field.type == org.apache.thrift.protocol.TType.DOUBLE) {
            this.mirrorWriteNetworkLatency = iprot.readDouble();
            setMirrorWriteNetworkLatencyIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Ids this class does not know, such as 0 or 47, are skipped according to their type, so
        // reading continues with the next field.
        default:
          org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
      }
      // Closes each field's framing before the next readFieldBegin.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs validate once the whole struct has been read; with its empty body, any mix of present
    // and missing fields is accepted.
    validate();
  }

  /**
   * Validates, then writes the struct framing followed by the fields in thrift-id order. Each of
   * the 44 primitives is always written, set or not, so an unset field goes out with its stored
   * value (0 on a fresh instance) and the reader marks it set. Only the two Strings are left out
   * when null.
   */
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    validate();

    // Opens the struct with STRUCT_DESC; the matching writeStructEnd comes after writeFieldStop.
    oprot.writeStructBegin(STRUCT_DESC);
    // Each field is written as writeFieldBegin with its descriptor, then the value, then
    // writeFieldEnd. The descriptor's type must match the write call, here I64 for writeI64.
    oprot.writeFieldBegin(DATE_FIELD_DESC);
    oprot.writeI64(this.date);
    oprot.writeFieldEnd();
    // numUnreadAlerts is written next under id 2, even if bit 1 is clear.
    oprot.writeFieldBegin(NUM_UNREAD_ALERTS_FIELD_DESC);
    oprot.writeI32(this.numUnreadAlerts);
    oprot.writeFieldEnd();
    // This null check makes uptime optional on the wire; if id 3 never arrives, read leaves uptime
    // untouched.
    if (this.uptime != null) {
      oprot.writeFieldBegin(UPTIME_FIELD_DESC);
      oprot.writeString(this.uptime);
      oprot.writeFieldEnd();
    }
    // realstoreStatus, id 4, sits between the two optional Strings and is always written.
    oprot.writeFieldBegin(REALSTORE_STATUS_FIELD_DESC);
    oprot.writeI32(this.realstoreStatus);
    oprot.writeFieldEnd();
    if (this.urgentMessage != null) {
      oprot.writeFieldBegin(URGENT_MESSAGE_FIELD_DESC);
      oprot.writeString(this.urgentMessage);
      oprot.writeFieldEnd();
    }
    // From here the doubles are written with writeDouble in ascending id order from 6 to 46, mixed
    // with the int fields at ids 13, 14 and 31 to 33.
    oprot.writeFieldBegin(MRP_FIELD_DESC);
    oprot.writeDouble(this.mrp);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(ARP_FIELD_DESC);
    oprot.writeDouble(this.arp);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(ORPHANED_SPACE_FIELD_DESC);
    oprot.writeDouble(this.orphanedSpace);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(PELVEMEX_SNAPSHOT_SPACE_FIELD_DESC);
    oprot.writeDouble(this.pelvemexSnapshotSpace);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(VMWARE_SNAPSHOT_FIELD_DESC);
    oprot.writeDouble(this.vmwareSnapshot);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LIVE_DATA_SPACE_FIELD_DESC);
    oprot.writeDouble(this.liveDataSpace);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REMAINING_SPACE_FIELD_DESC);
    oprot.writeDouble(this.remainingSpace);
    oprot.writeFieldEnd();
    // provisionedPercent and daysTillFull use writeI32 to match their I32 descriptors.
    oprot.writeFieldBegin(PROVISIONED_PERCENT_FIELD_DESC);
    oprot.writeI32(this.provisionedPercent);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DAYS_TILL_FULL_FIELD_DESC);
    oprot.writeI32(this.daysTillFull);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.throughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LOW_THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.lowThroughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(HIGH_THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.highThroughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(IOPS_FIELD_DESC);
    oprot.writeDouble(this.iops);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LOW_IOPS_FIELD_DESC);
    oprot.writeDouble(this.lowIops);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(HIGH_IOPS_FIELD_DESC);
    oprot.writeDouble(this.highIops);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LATENCY_FIELD_DESC);
    oprot.writeDouble(this.latency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LOW_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.lowLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(HIGH_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.highLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(HOST_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.hostLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(NETWORK_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.networkLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(FS_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.fsLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(DISK_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.diskLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(CACHE_HIT_RATIO_FIELD_DESC);
    oprot.writeDouble(this.cacheHitRatio);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(LOW_CACHE_HIT_RATIO_FIELD_DESC);
    oprot.writeDouble(this.lowCacheHitRatio);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(HIGH_CACHE_HIT_RATIO_FIELD_DESC);
    oprot.writeDouble(this.highCacheHitRatio);
    oprot.writeFieldEnd();
    // The three repl counters go out as I32 under ids 31 to 33.
    oprot.writeFieldBegin(REPL_LINK_COUNT_FIELD_DESC);
    oprot.writeI32(this.replLinkCount);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_OUTGOING_COUNT_FIELD_DESC);
    oprot.writeI32(this.replOutgoingCount);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_INCOMING_COUNT_FIELD_DESC);
    oprot.writeI32(this.replIncomingCount);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_BYTES_REMAINING_FIELD_DESC);
    oprot.writeDouble(this.replBytesRemaining);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_SRC_LOGICAL_THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.replSrcLogicalThroughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_SRC_PHYSICAL_THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.replSrcPhysicalThroughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_DST_LOGICAL_THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.replDstLogicalThroughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_DST_PHYSICAL_THROUGHPUT_FIELD_DESC);
    oprot.writeDouble(this.replDstPhysicalThroughput);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_SRC_LOGICAL_REPLICATED_PER_DAY_FIELD_DESC);
    oprot.writeDouble(this.replSrcLogicalReplicatedPerDay);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_DST_LOGICAL_REPLICATED_PER_DAY_FIELD_DESC);
    oprot.writeDouble(this.replDstLogicalReplicatedPerDay);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_SRC_PHYSICAL_REPLICATED_PER_DAY_FIELD_DESC);
    oprot.writeDouble(this.replSrcPhysicalReplicatedPerDay);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(REPL_DST_PHYSICAL_REPLICATED_PER_DAY_FIELD_DESC);
    oprot.writeDouble(this.replDstPhysicalReplicatedPerDay);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(MIRROR_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.mirrorLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(MIRROR_READ_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.mirrorReadLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(MIRROR_WRITE_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.mirrorWriteLatency);
    oprot.writeFieldEnd();
    // Last field, id 46.
    oprot.writeFieldBegin(MIRROR_WRITE_NETWORK_LATENCY_FIELD_DESC);
    oprot.writeDouble(this.mirrorWriteNetworkLatency);
    oprot.writeFieldEnd();
    // read's loop runs until this STOP marker; without it the reader would keep reading past the
    // end of the struct.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  /**
   * Builds RealstoreSummary(name:value, ...) for all 46 fields in thrift-id order, ignoring the
   * isset bits. On a fresh instance it starts RealstoreSummary(date:0, numUnreadAlerts:0,
   * uptime:null, realstoreStatus:0, urgentMessage:null, mrp:0.0, and continues the same way.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("RealstoreSummary(");
    boolean first = true;

    sb.append("date:");
    sb.append(this.date);
    first = false;
    // first is false after the first field, so every later field is preceded by a comma and space,
    // and no separator trails the last one.
    if (!first) sb.append(", ");
    sb.append("numUnreadAlerts:");
    sb.append(this.numUnreadAlerts);
    first = false;
    if (!first) sb.append(", ");
    sb.append("uptime:");
    // A null String prints as the word null, so an unset uptime looks the same as one holding that
    // text.
    if (this.uptime == null) {
      sb.append("null");
    } else {
      sb.append(this.uptime);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("realstoreStatus:");
    sb.append(this.realstoreStatus);
    first = false;
    if (!first) sb.append(", ");
    sb.append("urgentMessage:");
    if (this.urgentMessage == null) {
      sb.append("null");
    } else {
      sb.append(this.urgentMessage);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("mrp:");
    sb.append(this.mrp);
    first = false;
    if (!first) sb.append(", ");
    sb.append("arp:");
    sb.append(this.arp);
    first = false;
    if (!first) sb.append(", ");
    sb.append("orphanedSpace:");
    sb.append(this.orphanedSpace);
    first = false;
    if (!first) sb.append(", ");
    sb.append("pelvemexSnapshotSpace:");
    sb.append(this.pelvemexSnapshotSpace);
    first = false;
    if (!first) sb.append(", ");
    sb.append("vmwareSnapshot:");
    sb.append(this.vmwareSnapshot);
    first = false;
    if (!first) sb.append(", ");
    sb.append("liveDataSpace:");
    sb.append(this.liveDataSpace);
    first = false;
    if (!first) sb.append(", ");
    sb.append("remainingSpace:");
    sb.append(this.remainingSpace);
    first = false;
    if (!first) sb.append(", ");
    sb.append("provisionedPercent:");
    sb.append(this.provisionedPercent);
    first = false;
    if (!first) sb.append(", ");
    sb.append("daysTillFull:");
    sb.append(this.daysTillFull);
    first = false;
    if (!first) sb.append(", ");
    sb.append("throughput:");
    sb.append(this.throughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lowThroughput:");
    sb.append(this.lowThroughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("highThroughput:");
    sb.append(this.highThroughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("iops:");
    sb.append(this.iops);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lowIops:");
    sb.append(this.lowIops);
    first = false;
    if (!first) sb.append(", ");
    sb.append("highIops:");
    sb.append(this.highIops);
    first = false;
    if (!first) sb.append(", ");
    sb.append("latency:");
    sb.append(this.latency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lowLatency:");
    sb.append(this.lowLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("highLatency:");
    sb.append(this.highLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("hostLatency:");
    sb.append(this.hostLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("networkLatency:");
    sb.append(this.networkLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("fsLatency:");
    sb.append(this.fsLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("diskLatency:");
    sb.append(this.diskLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("cacheHitRatio:");
    sb.append(this.cacheHitRatio);
    first = false;
    if (!first) sb.append(", ");
    sb.append("lowCacheHitRatio:");
    sb.append(this.lowCacheHitRatio);
    first = false;
    if (!first) sb.append(", ");
    sb.append("highCacheHitRatio:");
    sb.append(this.highCacheHitRatio);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replLinkCount:");
    sb.append(this.replLinkCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replOutgoingCount:");
    sb.append(this.replOutgoingCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replIncomingCount:");
    sb.append(this.replIncomingCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replBytesRemaining:");
    sb.append(this.replBytesRemaining);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replSrcLogicalThroughput:");
    sb.append(this.replSrcLogicalThroughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replSrcPhysicalThroughput:");
    sb.append(this.replSrcPhysicalThroughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replDstLogicalThroughput:");
    sb.append(this.replDstLogicalThroughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replDstPhysicalThroughput:");
    sb.append(this.replDstPhysicalThroughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replSrcLogicalReplicatedPerDay:");
    sb.append(this.replSrcLogicalReplicatedPerDay);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replDstLogicalReplicatedPerDay:");
    sb.append(this.replDstLogicalReplicatedPerDay);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replSrcPhysicalReplicatedPerDay:");
    sb.append(this.replSrcPhysicalReplicatedPerDay);
    first = false;
    if (!first) sb.append(", ");
    sb.append("replDstPhysicalReplicatedPerDay:");
    sb.append(this.replDstPhysicalReplicatedPerDay);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mirrorLatency:");
    sb.append(this.mirrorLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mirrorReadLatency:");
    sb.append(this.mirrorReadLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mirrorWriteLatency:");
    sb.append(this.mirrorWriteLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mirrorWriteNetworkLatency:");
    sb.append(this.mirrorWriteNetworkLatency);
    first = false;
    // Closes the parenthesis opened in the builder's starting text.
    sb.append(")");
    return sb.toString();
  }

  /**
   * Called by both read and write. Its body is empty, so neither one ever rejects a struct because
   * of its content.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  /**
   * Java serialization hook: writes the struct with TCompactProtocol directly onto the
   * ObjectOutputStream, so the serialized form is Thrift compact bytes instead of Java's default
   * field serialization.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      // TException is not an IOException, so it is wrapped to fit the signature ObjectOutputStream
      // expects.
      throw new java.io.IOException(te);
    }
  }

  /**
   * Counterpart of writeObject. It decodes the compact-protocol bytes that writeObject produced,
   * so both must use the same protocol.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Java deserialization skips field initializers, so the isset bits are set up here.
      __isset_bit_vector = new BitSet(1);
      // read sets a bit for each primitive it receives. Since writeObject always writes every
      // primitive, a deserialized copy ends with all 44 bits set, even when the original had some
      // of them clear.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      // Decoding errors reach the caller as an IOException with the TException as its cause.
      throw new java.io.IOException(te);
    }
  }

}
