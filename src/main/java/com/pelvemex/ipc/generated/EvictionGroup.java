/*
 * Holds one record of 29 values and moves it to and from the Apache Thrift wire format. The values
 * are an id string, a list of 64-bit file ids, a path string, a pinned flag, 64-bit counters,
 * sizes and quotas, and two doubles. Thrift ids 1 to 29 tie together the static field descriptors,
 * the _Fields enum, the metadata map and the switches in read, setFieldValue, getFieldValue and
 * isSet, so an id must match in all of them. The three object fields count as set when non-null,
 * while the 26 primitive fields each own a bit in __isset_bit_vector that setters raise and unset
 * methods clear. write emits every primitive and each non-null object field, and read takes fields
 * in any order until a STOP marker. Java serialization goes through the same read and write using
 * the compact protocol.
 */
package com.pelvemex.ipc.generated;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Implements TBase so Thrift protocols and helpers can drive the struct generically. It is
 * Serializable through the private writeObject and readObject hooks at the end. Copies are made
 * through the copy constructor and deepCopy. The fields are public and mutable, so code that
 * assigns a primitive field directly changes its value but bypasses the set-bit bookkeeping that
 * the setters keep.
 */
public class EvictionGroup implements TBase<EvictionGroup, EvictionGroup._Fields>, Serializable, Cloneable {
    /**
     * Struct descriptor passed to writeStructBegin at the start of write; read does not consult
     * it, because it only looks at field headers.
     */
    private static final TStruct STRUCT_DESC = new TStruct("EvictionGroup");

    /**
     * Each descriptor pairs a field name with its wire type and Thrift id. write hands these to
     * writeFieldBegin, and read matches incoming fields by id and type, so changing a type here
     * without changing the matching case in read makes read skip that field.
     */
    private static final TField ID_FIELD_DESC = new TField("id", TType.STRING, (short)1);
    /**
     * files goes out as a LIST; the element type, I64, is given separately in the TList header
     * that write builds.
     */
    private static final TField FILES_FIELD_DESC = new TField("files", TType.LIST, (short)2);
    private static final TField PINNED_FIELD_DESC = new TField("pinned", TType.BOOL, (short)3);
    private static final TField BYTES_COUNTED_AGAINST_GROUP_FIELD_DESC = new TField("bytesCountedAgainstGroup", TType.I64, (short)4);
    /**
     * Descriptor for the second string field; write uses it only when someFilePath is non-null.
     */
    private static final TField SOME_FILE_PATH_FIELD_DESC = new TField("someFilePath", TType.STRING, (short)5);
    private static final TField RESERVED_BYTES_FIELD_DESC = new TField("reservedBytes", TType.I64, (short)6);
    private static final TField DIRTY_LOGICAL_BLOCKS_FIELD_DESC = new TField("dirtyLogicalBlocks", TType.I64, (short)7);
    private static final TField ACCESSES_IN_HISTOGRAM_FIELD_DESC = new TField("accessesInHistogram", TType.I64, (short)8);
    private static final TField WRITE_RESERVATION_SIZE_FIELD_DESC = new TField("writeReservationSize", TType.I64, (short)9);
    private static final TField BLOCKS_WRITTEN_FIELD_DESC = new TField("blocksWritten", TType.I64, (short)10);
    /**
     * blocksQueuedRatio and diskIosPerFlashByte are the only DOUBLE fields; every other numeric
     * field travels as I64.
     */
    private static final TField BLOCKS_QUEUED_RATIO_FIELD_DESC = new TField("blocksQueuedRatio", TType.DOUBLE, (short)11);
    private static final TField WRITE_RESERVATION_ERROR_FIELD_DESC = new TField("writeReservationError", TType.I64, (short)12);
    private static final TField BYTES_EVICTED_FIELD_DESC = new TField("bytesEvicted", TType.I64, (short)13);
    private static final TField DEDUPED_BYTES_FIELD_DESC = new TField("dedupedBytes", TType.I64, (short)14);
    private static final TField NON_DEDUPED_BYTES_FIELD_DESC = new TField("nonDedupedBytes", TType.I64, (short)15);
    private static final TField LIVE_LOGICAL_BLOCKS_FIELD_DESC = new TField("liveLogicalBlocks", TType.I64, (short)16);
    private static final TField LIVE_CLEAN_LOGICAL_BLOCKS_FIELD_DESC = new TField("liveCleanLogicalBlocks", TType.I64, (short)17);
    private static final TField LOGICAL_UNSHARED_WRITTEN_SIZE_FIELD_DESC = new TField("logicalUnsharedWrittenSize", TType.I64, (short)18);
    private static final TField SHARED_SNAPSHOT_LOGICAL_UNSHARED_WRITTEN_SIZE_FIELD_DESC = new TField("sharedSnapshotLogicalUnsharedWrittenSize", TType.I64, (short)19);
    private static final TField LOGICAL_BLOCKS_FIELD_DESC = new TField("logicalBlocks", TType.I64, (short)20);
    private static final TField CLEAN_LOGICAL_BLOCKS_FIELD_DESC = new TField("cleanLogicalBlocks", TType.I64, (short)21);
    private static final TField DISK_IOS_PER_FLASH_BYTE_FIELD_DESC = new TField("diskIosPerFlashByte", TType.DOUBLE, (short)22);
    private static final TField MAX_QUOTA_FIELD_DESC = new TField("maxQuota", TType.I64, (short)23);
    private static final TField MIN_QUOTA_FIELD_DESC = new TField("minQuota", TType.I64, (short)24);
    private static final TField SOLVER_COST_FIELD_DESC = new TField("solverCost", TType.I64, (short)25);
    private static final TField MAX_EVICTION_QUEUE_SIZE_FIELD_DESC = new TField("maxEvictionQueueSize", TType.I64, (short)26);
    private static final TField MAX_WRITEBACK_QUEUE_SIZE_FIELD_DESC = new TField("maxWritebackQueueSize", TType.I64, (short)27);
    private static final TField EVICTION_QUEUE_SIZE_FIELD_DESC = new TField("evictionQueueSize", TType.I64, (short)28);
    /**
     * Highest id in use, 29; findByThriftId, read and the _Fields constants all stop at this id.
     */
    private static final TField WRITEBACK_QUEUE_SIZE_FIELD_DESC = new TField("writebackQueueSize", TType.I64, (short)29);

    /**
     * evictionGroup id
     */
    public String id;
    /**
     * Null means unset. An empty list counts as set and is written as a list of size zero, so null
     * and empty survive a round trip as different states.
     */
    public List<Long> files;
    /**
     * This field and every primitive field below keep their set state in __isset_bit_vector, not
     * in the value; assigning the public field directly leaves the bit as it was.
     */
    public boolean pinned;
    /**
     * Counters and sizes are plain signed longs; nothing here keeps them non-negative or bounds
     * them, so any 64-bit value is stored, written and read back unchanged.
     */
    public long bytesCountedAgainstGroup;
    /**
     * Like id and files, this field is set exactly when non-null and is left off the wire when
     * null.
     */
    public String someFilePath;
    public long reservedBytes;
    public long dirtyLogicalBlocks;
    public long accessesInHistogram;
    public long writeReservationSize;
    public long blocksWritten;
    /**
     * Double field; equals compares it with !=, so a NaN here makes equals return false even when
     * an instance is compared with itself.
     */
    public double blocksQueuedRatio;
    public long writeReservationError;
    public long bytesEvicted;
    public long dedupedBytes;
    public long nonDedupedBytes;
    public long liveLogicalBlocks;
    public long liveCleanLogicalBlocks;
    public long logicalUnsharedWrittenSize;
    public long sharedSnapshotLogicalUnsharedWrittenSize;
    public long logicalBlocks;
    public long cleanLogicalBlocks;
    /**
     * Second double field; it is compared, written and read the same way as blocksQueuedRatio.
     */
    public double diskIosPerFlashByte;
    /**
     * maxQuota and minQuota are independent fields; no code here keeps minQuota at or below
     * maxQuota.
     */
    public long maxQuota;
    public long minQuota;
    public long solverCost;
    public long maxEvictionQueueSize;
    public long maxWritebackQueueSize;
    public long evictionQueueSize;
    /**
     * Last field, with Thrift id 29 and set-bit index 25. The two numberings differ because the
     * three object fields take ids but no bits.
     */
    public long writebackQueueSize;

    /**
     * The set of fields this struct contains, along with convenience methods for finding and manipulating them.
     */
    @SuppressWarnings("all")
    public enum _Fields implements TFieldIdEnum {
        /**
         * evictionGroup id
         */
        ID((short)1, "id"),
        /**
         * Constants are listed in Thrift id order, and EnumSet.allOf and the EnumMap metadata map
         * both iterate in this declaration order.
         */
        FILES((short)2, "files"),
        PINNED((short)3, "pinned"),
        BYTES_COUNTED_AGAINST_GROUP((short)4, "bytesCountedAgainstGroup"),
        SOME_FILE_PATH((short)5, "someFilePath"),
        RESERVED_BYTES((short)6, "reservedBytes"),
        DIRTY_LOGICAL_BLOCKS((short)7, "dirtyLogicalBlocks"),
        ACCESSES_IN_HISTOGRAM((short)8, "accessesInHistogram"),
        WRITE_RESERVATION_SIZE((short)9, "writeReservationSize"),
        BLOCKS_WRITTEN((short)10, "blocksWritten"),
        BLOCKS_QUEUED_RATIO((short)11, "blocksQueuedRatio"),
        WRITE_RESERVATION_ERROR((short)12, "writeReservationError"),
        BYTES_EVICTED((short)13, "bytesEvicted"),
        DEDUPED_BYTES((short)14, "dedupedBytes"),
        NON_DEDUPED_BYTES((short)15, "nonDedupedBytes"),
        LIVE_LOGICAL_BLOCKS((short)16, "liveLogicalBlocks"),
        LIVE_CLEAN_LOGICAL_BLOCKS((short)17, "liveCleanLogicalBlocks"),
        LOGICAL_UNSHARED_WRITTEN_SIZE((short)18, "logicalUnsharedWrittenSize"),
        SHARED_SNAPSHOT_LOGICAL_UNSHARED_WRITTEN_SIZE((short)19, "sharedSnapshotLogicalUnsharedWrittenSize"),
        LOGICAL_BLOCKS((short)20, "logicalBlocks"),
        CLEAN_LOGICAL_BLOCKS((short)21, "cleanLogicalBlocks"),
        DISK_IOS_PER_FLASH_BYTE((short)22, "diskIosPerFlashByte"),
        MAX_QUOTA((short)23, "maxQuota"),
        MIN_QUOTA((short)24, "minQuota"),
        SOLVER_COST((short)25, "solverCost"),
        MAX_EVICTION_QUEUE_SIZE((short)26, "maxEvictionQueueSize"),
        MAX_WRITEBACK_QUEUE_SIZE((short)27, "maxWritebackQueueSize"),
        EVICTION_QUEUE_SIZE((short)28, "evictionQueueSize"),
        /**
         * A new field needs a constant here, a case in findByThriftId, entries in every switch and
         * in metaDataMap, and a bit index if it is primitive.
         */
        WRITEBACK_QUEUE_SIZE((short)29, "writebackQueueSize");

        /**
         * Lookup table from wire name to constant, filled once by the static block below. The enum
         * constants already exist when that block runs, because Java initializes enum constants
         * before the enum's other static initializers.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            // Each constant is keyed by its own field name, for example "minQuota" maps to
            // MIN_QUOTA; the names are distinct, so no entry overwrites another.
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         */
        public static _Fields findByThriftId(int fieldId) {
            // Maps wire ids 1 to 29 straight to their constants. Any other value, such as 0, 30 or
            // a negative id, falls to the default and yields null rather than an exception.
            switch(fieldId) {
                case 1: // ID
                    return ID;
                case 2: // FILES
                    return FILES;
                case 3: // PINNED
                    return PINNED;
                case 4: // BYTES_COUNTED_AGAINST_GROUP
                    return BYTES_COUNTED_AGAINST_GROUP;
                case 5: // SOME_FILE_PATH
                    return SOME_FILE_PATH;
                case 6: // RESERVED_BYTES
                    return RESERVED_BYTES;
                case 7: // DIRTY_LOGICAL_BLOCKS
                    return DIRTY_LOGICAL_BLOCKS;
                case 8: // ACCESSES_IN_HISTOGRAM
                    return ACCESSES_IN_HISTOGRAM;
                case 9: // WRITE_RESERVATION_SIZE
                    return WRITE_RESERVATION_SIZE;
                case 10: // BLOCKS_WRITTEN
                    return BLOCKS_WRITTEN;
                case 11: // BLOCKS_QUEUED_RATIO
                    return BLOCKS_QUEUED_RATIO;
                case 12: // WRITE_RESERVATION_ERROR
                    return WRITE_RESERVATION_ERROR;
                case 13: // BYTES_EVICTED
                    return BYTES_EVICTED;
                case 14: // DEDUPED_BYTES
                    return DEDUPED_BYTES;
                case 15: // NON_DEDUPED_BYTES
                    return NON_DEDUPED_BYTES;
                case 16: // LIVE_LOGICAL_BLOCKS
                    return LIVE_LOGICAL_BLOCKS;
                case 17: // LIVE_CLEAN_LOGICAL_BLOCKS
                    return LIVE_CLEAN_LOGICAL_BLOCKS;
                case 18: // LOGICAL_UNSHARED_WRITTEN_SIZE
                    return LOGICAL_UNSHARED_WRITTEN_SIZE;
                case 19: // SHARED_SNAPSHOT_LOGICAL_UNSHARED_WRITTEN_SIZE
                    return SHARED_SNAPSHOT_LOGICAL_UNSHARED_WRITTEN_SIZE;
                case 20: // LOGICAL_BLOCKS
                    return LOGICAL_BLOCKS;
                case 21: // CLEAN_LOGICAL_BLOCKS
                    return CLEAN_LOGICAL_BLOCKS;
                case 22: // DISK_IOS_PER_FLASH_BYTE
                    return DISK_IOS_PER_FLASH_BYTE;
                case 23: // MAX_QUOTA
                    return MAX_QUOTA;
                case 24: // MIN_QUOTA
                    return MIN_QUOTA;
                case 25: // SOLVER_COST
                    return SOLVER_COST;
                case 26: // MAX_EVICTION_QUEUE_SIZE
                    return MAX_EVICTION_QUEUE_SIZE;
                case 27: // MAX_WRITEBACK_QUEUE_SIZE
                    return MAX_WRITEBACK_QUEUE_SIZE;
                case 28: // EVICTION_QUEUE_SIZE
                    return EVICTION_QUEUE_SIZE;
                case 29: // WRITEBACK_QUEUE_SIZE
                    return WRITEBACK_QUEUE_SIZE;
                default:
                    // Null here lets fieldForId report an unknown id without throwing;
                    // findByThriftIdOrThrow turns the same null into an exception.
                    return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception
         * if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            // Example: fieldId 30 gets null from the lookup and produces IllegalArgumentException
            // with the message "Field 30 doesn't exist!".
            if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not found.
         */
        public static _Fields findByName(String name) {
            // Exact, case-sensitive match on the wire name: "minQuota" finds MIN_QUOTA, while
            // "MIN_QUOTA" or "minquota" return null, and so does a null name, because the HashMap
            // holds no null key.
            return byName.get(name);
        }

        /**
         * Id and name are fixed for each constant at construction and returned unchanged by the
         * two getters that TFieldIdEnum requires.
         */
        private final short _thriftId;
        private final String _fieldName;

        _Fields(short thriftId, String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        /**
         * Returns the wire id, for example 23 for MAX_QUOTA. It equals the ordinal plus one only
         * because the constants are declared in id order with no gaps.
         */
        public short getThriftFieldId() {
            return _thriftId;
        }

        /**
         * Returns the same string used as the key in byName and as the name in this constant's
         * metadata entry.
         */
        public String getFieldName() {
            return _fieldName;
        }
    }

    // isset id assignments
    private static final int __PINNED_ISSET_ID = 0;
    /**
     * Bit positions in __isset_bit_vector run from 0 to 25 in the same order as the primitive
     * fields. Each index must stay unique, because two fields sharing one bit would make setting
     * either mark both as set.
     */
    private static final int __BYTESCOUNTEDAGAINSTGROUP_ISSET_ID = 1;
    private static final int __RESERVEDBYTES_ISSET_ID = 2;
    private static final int __DIRTYLOGICALBLOCKS_ISSET_ID = 3;
    private static final int __ACCESSESINHISTOGRAM_ISSET_ID = 4;
    private static final int __WRITERESERVATIONSIZE_ISSET_ID = 5;
    private static final int __BLOCKSWRITTEN_ISSET_ID = 6;
    private static final int __BLOCKSQUEUEDRATIO_ISSET_ID = 7;
    private static final int __WRITERESERVATIONERROR_ISSET_ID = 8;
    private static final int __BYTESEVICTED_ISSET_ID = 9;
    private static final int __DEDUPEDBYTES_ISSET_ID = 10;
    private static final int __NONDEDUPEDBYTES_ISSET_ID = 11;
    private static final int __LIVELOGICALBLOCKS_ISSET_ID = 12;
    private static final int __LIVECLEANLOGICALBLOCKS_ISSET_ID = 13;
    private static final int __LOGICALUNSHAREDWRITTENSIZE_ISSET_ID = 14;
    private static final int __SHAREDSNAPSHOTLOGICALUNSHAREDWRITTENSIZE_ISSET_ID = 15;
    private static final int __LOGICALBLOCKS_ISSET_ID = 16;
    private static final int __CLEANLOGICALBLOCKS_ISSET_ID = 17;
    /**
     * The bit index is the Thrift id minus one minus the number of object fields with smaller ids;
     * for diskIosPerFlashByte that gives 22 - 1 - 3 = 18.
     */
    private static final int __DISKIOSPERFLASHBYTE_ISSET_ID = 18;
    private static final int __MAXQUOTA_ISSET_ID = 19;
    private static final int __MINQUOTA_ISSET_ID = 20;
    private static final int __SOLVERCOST_ISSET_ID = 21;
    private static final int __MAXEVICTIONQUEUESIZE_ISSET_ID = 22;
    private static final int __MAXWRITEBACKQUEUESIZE_ISSET_ID = 23;
    private static final int __EVICTIONQUEUESIZE_ISSET_ID = 24;
    private static final int __WRITEBACKQUEUESIZE_ISSET_ID = 25;
    /**
     * One bit per primitive field, 26 in all. The 26 passed to BitSet is only an initial size, and
     * readObject replaces the vector with a smaller one that grows as higher bits are set.
     */
    private BitSet __isset_bit_vector = new BitSet(26);

    /**
     * Per-field metadata keyed by _Fields; the static block below publishes it read-only and
     * registers it globally under this class.
     */
    public static final Map<_Fields, FieldMetaData> metaDataMap;
    static {
        // EnumMap keeps its entries in constant order, so iterating metaDataMap follows Thrift id
        // order.
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        // Every field has DEFAULT requirement, meaning neither required nor optional, which is why
        // validate has nothing to check.
        tmpMap.put(_Fields.ID, new FieldMetaData("id", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.STRING)));
        // The list metadata nests an element descriptor of type I64 with the typedef name
        // "FileId", so the metadata records that name as well as the wire type of the elements.
        tmpMap.put(_Fields.FILES, new FieldMetaData("files", TFieldRequirementType.DEFAULT,
                new ListMetaData(TType.LIST,
                                 new FieldValueMetaData(TType.I64, "FileId"))));
        tmpMap.put(_Fields.PINNED, new FieldMetaData("pinned", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.BOOL)));
        tmpMap.put(_Fields.BYTES_COUNTED_AGAINST_GROUP, new FieldMetaData("bytesCountedAgainstGroup", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.SOME_FILE_PATH, new FieldMetaData("someFilePath", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.STRING)));
        tmpMap.put(_Fields.RESERVED_BYTES, new FieldMetaData("reservedBytes", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.DIRTY_LOGICAL_BLOCKS, new FieldMetaData("dirtyLogicalBlocks", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.ACCESSES_IN_HISTOGRAM, new FieldMetaData("accessesInHistogram", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.WRITE_RESERVATION_SIZE, new FieldMetaData("writeReservationSize", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.BLOCKS_WRITTEN, new FieldMetaData("blocksWritten", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.BLOCKS_QUEUED_RATIO, new FieldMetaData("blocksQueuedRatio", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.DOUBLE)));
        tmpMap.put(_Fields.WRITE_RESERVATION_ERROR, new FieldMetaData("writeReservationError", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.BYTES_EVICTED, new FieldMetaData("bytesEvicted", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.DEDUPED_BYTES, new FieldMetaData("dedupedBytes", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.NON_DEDUPED_BYTES, new FieldMetaData("nonDedupedBytes", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.LIVE_LOGICAL_BLOCKS, new FieldMetaData("liveLogicalBlocks", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.LIVE_CLEAN_LOGICAL_BLOCKS, new FieldMetaData("liveCleanLogicalBlocks", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.LOGICAL_UNSHARED_WRITTEN_SIZE, new FieldMetaData("logicalUnsharedWrittenSize", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.SHARED_SNAPSHOT_LOGICAL_UNSHARED_WRITTEN_SIZE, new FieldMetaData("sharedSnapshotLogicalUnsharedWrittenSize", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.LOGICAL_BLOCKS, new FieldMetaData("logicalBlocks", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.CLEAN_LOGICAL_BLOCKS, new FieldMetaData("cleanLogicalBlocks", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.DISK_IOS_PER_FLASH_BYTE, new FieldMetaData("diskIosPerFlashByte", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.DOUBLE)));
        tmpMap.put(_Fields.MAX_QUOTA, new FieldMetaData("maxQuota", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.MIN_QUOTA, new FieldMetaData("minQuota", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.SOLVER_COST, new FieldMetaData("solverCost", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.MAX_EVICTION_QUEUE_SIZE, new FieldMetaData("maxEvictionQueueSize", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.MAX_WRITEBACK_QUEUE_SIZE, new FieldMetaData("maxWritebackQueueSize", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.EVICTION_QUEUE_SIZE, new FieldMetaData("evictionQueueSize", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.WRITEBACK_QUEUE_SIZE, new FieldMetaData("writebackQueueSize", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        // Wrapping the map in unmodifiableMap stops callers from changing the shared metadata
        // through the public static field.
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Registers the map in FieldMetaData's global registry under EvictionGroup.class, so
        // generic code can look up this struct's metadata by class; this runs once, when the class
        // is initialized.
        FieldMetaData.addStructMetaDataMap(EvictionGroup.class, metaDataMap);
    }

    /**
     * Leaves object fields null, primitives at Java defaults and every set bit clear. A fresh
     * instance therefore reports nothing as set, yet write still sends all 26 primitives as false
     * or zero.
     */
    public EvictionGroup() {
    }

    /**
     * Takes all fields in Thrift id order. It stores the three references as given and marks every
     * primitive as set, so isSet is afterwards true for each primitive whatever value was passed,
     * including zero.
     */
    public EvictionGroup(
      String id,
      List<Long> files,
      boolean pinned,
      long bytesCountedAgainstGroup,
      String someFilePath,
      long reservedBytes,
      long dirtyLogicalBlocks,
      long accessesInHistogram,
      long writeReservationSize,
      long blocksWritten,
      double blocksQueuedRatio,
      long writeReservationError,
      long bytesEvicted,
      long dedupedBytes,
      long nonDedupedBytes,
      long liveLogicalBlocks,
      long liveCleanLogicalBlocks,
      long logicalUnsharedWrittenSize,
      long sharedSnapshotLogicalUnsharedWrittenSize,
      long logicalBlocks,
      long cleanLogicalBlocks,
      double diskIosPerFlashByte,
      long maxQuota,
      long minQuota,
      long solverCost,
      long maxEvictionQueueSize,
      long maxWritebackQueueSize,
      long evictionQueueSize,
      long writebackQueueSize) {
        // Runs the no-argument constructor first; the bit vector comes from its field initializer,
        // which runs before either constructor body.
        this();
        this.id = id;
        // Keeps the caller's list reference rather than copying it, so later changes the caller
        // makes to that list show up here; a null list leaves files unset.
        this.files = files;
        this.pinned = pinned;
        // Each primitive assignment is followed by its set call because assignment alone does not
        // touch the bit. Without one of these calls, that field would report unset and sort as
        // unset in compareTo.
        setPinnedIsSet(true);
        this.bytesCountedAgainstGroup = bytesCountedAgainstGroup;
        setBytesCountedAgainstGroupIsSet(true);
        this.someFilePath = someFilePath;
        this.reservedBytes = reservedBytes;
        setReservedBytesIsSet(true);
        this.dirtyLogicalBlocks = dirtyLogicalBlocks;
        setDirtyLogicalBlocksIsSet(true);
        this.accessesInHistogram = accessesInHistogram;
        setAccessesInHistogramIsSet(true);
        this.writeReservationSize = writeReservationSize;
        setWriteReservationSizeIsSet(true);
        this.blocksWritten = blocksWritten;
        setBlocksWrittenIsSet(true);
        this.blocksQueuedRatio = blocksQueuedRatio;
        setBlocksQueuedRatioIsSet(true);
        this.writeReservationError = writeReservationError;
        setWriteReservationErrorIsSet(true);
        this.bytesEvicted = bytesEvicted;
        setBytesEvictedIsSet(true);
        this.dedupedBytes = dedupedBytes;
        setDedupedBytesIsSet(true);
        this.nonDedupedBytes = nonDedupedBytes;
        setNonDedupedBytesIsSet(true);
        this.liveLogicalBlocks = liveLogicalBlocks;
        setLiveLogicalBlocksIsSet(true);
        this.liveCleanLogicalBlocks = liveCleanLogicalBlocks;
        setLiveCleanLogicalBlocksIsSet(true);
        this.logicalUnsharedWrittenSize = logicalUnsharedWrittenSize;
        setLogicalUnsharedWrittenSizeIsSet(true);
        this.sharedSnapshotLogicalUnsharedWrittenSize = sharedSnapshotLogicalUnsharedWrittenSize;
        setSharedSnapshotLogicalUnsharedWrittenSizeIsSet(true);
        this.logicalBlocks = logicalBlocks;
        setLogicalBlocksIsSet(true);
        this.cleanLogicalBlocks = cleanLogicalBlocks;
        setCleanLogicalBlocksIsSet(true);
        this.diskIosPerFlashByte = diskIosPerFlashByte;
        setDiskIosPerFlashByteIsSet(true);
        this.maxQuota = maxQuota;
        setMaxQuotaIsSet(true);
        this.minQuota = minQuota;
        setMinQuotaIsSet(true);
        this.solverCost = solverCost;
        setSolverCostIsSet(true);
        this.maxEvictionQueueSize = maxEvictionQueueSize;
        setMaxEvictionQueueSizeIsSet(true);
        this.maxWritebackQueueSize = maxWritebackQueueSize;
        setMaxWritebackQueueSizeIsSet(true);
        this.evictionQueueSize = evictionQueueSize;
        setEvictionQueueSizeIsSet(true);
        this.writebackQueueSize = writebackQueueSize;
        setWritebackQueueSizeIsSet(true);
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public EvictionGroup(EvictionGroup other) {
        // Clearing and then or-ing copies the other instance's bits, so every primitive keeps the
        // other's set state exactly, even where its value is a default such as 0.
        __isset_bit_vector.clear();
        __isset_bit_vector.or(other.__isset_bit_vector);
        // Strings are immutable, so sharing the reference is enough for a deep copy; a null id
        // simply stays null.
        if (other.isSetId()) {
            this.id = other.id;
        }
        if (other.isSetFiles()) {
            // A new ArrayList is built element by element, so adding to or removing from the
            // copy's list leaves the original untouched; the Long elements are immutable and
            // shared.
            List<Long> __this__files = new ArrayList<Long>();
            for (Long other_element : other.files) {
                __this__files.add(other_element);
            }
            this.files = __this__files;
        }
        // Primitives are copied whether or not their bits are set, so an unset field keeps its
        // value in the copy as well as its clear bit.
        this.pinned = other.pinned;
        this.bytesCountedAgainstGroup = other.bytesCountedAgainstGroup;
        if (other.isSetSomeFilePath()) {
            this.someFilePath = other.someFilePath;
        }
        this.reservedBytes = other.reservedBytes;
        this.dirtyLogicalBlocks = other.dirtyLogicalBlocks;
        this.accessesInHistogram = other.accessesInHistogram;
        this.writeReservationSize = other.writeReservationSize;
        this.blocksWritten = other.blocksWritten;
        this.blocksQueuedRatio = other.blocksQueuedRatio;
        this.writeReservationError = other.writeReservationError;
        this.bytesEvicted = other.bytesEvicted;
        this.dedupedBytes = other.dedupedBytes;
        this.nonDedupedBytes = other.nonDedupedBytes;
        this.liveLogicalBlocks = other.liveLogicalBlocks;
        this.liveCleanLogicalBlocks = other.liveCleanLogicalBlocks;
        this.logicalUnsharedWrittenSize = other.logicalUnsharedWrittenSize;
        this.sharedSnapshotLogicalUnsharedWrittenSize = other.sharedSnapshotLogicalUnsharedWrittenSize;
        this.logicalBlocks = other.logicalBlocks;
        this.cleanLogicalBlocks = other.cleanLogicalBlocks;
        this.diskIosPerFlashByte = other.diskIosPerFlashByte;
        this.maxQuota = other.maxQuota;
        this.minQuota = other.minQuota;
        this.solverCost = other.solverCost;
        this.maxEvictionQueueSize = other.maxEvictionQueueSize;
        this.maxWritebackQueueSize = other.maxWritebackQueueSize;
        this.evictionQueueSize = other.evictionQueueSize;
        this.writebackQueueSize = other.writebackQueueSize;
    }

    /**
     * Returns an independent instance built by the copy constructor; it equals this one unless a
     * double field holds NaN.
     */
    public EvictionGroup deepCopy() {
        return new EvictionGroup(this);
    }

    /**
     * Returns the instance to the state of a freshly constructed one: object fields null,
     * primitives zeroed and every set bit cleared.
     */
    public void clear() {
        this.id = null;
        this.files = null;
        // For each primitive, both the bit and the value are reset, because write sends the value
        // regardless of the bit and equals compares values only.
        setPinnedIsSet(false);
        this.pinned = false;
        setBytesCountedAgainstGroupIsSet(false);
        this.bytesCountedAgainstGroup = 0;
        this.someFilePath = null;
        setReservedBytesIsSet(false);
        this.reservedBytes = 0;
        setDirtyLogicalBlocksIsSet(false);
        this.dirtyLogicalBlocks = 0;
        setAccessesInHistogramIsSet(false);
        this.accessesInHistogram = 0;
        setWriteReservationSizeIsSet(false);
        this.writeReservationSize = 0;
        setBlocksWrittenIsSet(false);
        this.blocksWritten = 0;
        setBlocksQueuedRatioIsSet(false);
        this.blocksQueuedRatio = 0.0;
        setWriteReservationErrorIsSet(false);
        this.writeReservationError = 0;
        setBytesEvictedIsSet(false);
        this.bytesEvicted = 0;
        setDedupedBytesIsSet(false);
        this.dedupedBytes = 0;
        setNonDedupedBytesIsSet(false);
        this.nonDedupedBytes = 0;
        setLiveLogicalBlocksIsSet(false);
        this.liveLogicalBlocks = 0;
        setLiveCleanLogicalBlocksIsSet(false);
        this.liveCleanLogicalBlocks = 0;
        setLogicalUnsharedWrittenSizeIsSet(false);
        this.logicalUnsharedWrittenSize = 0;
        setSharedSnapshotLogicalUnsharedWrittenSizeIsSet(false);
        this.sharedSnapshotLogicalUnsharedWrittenSize = 0;
        setLogicalBlocksIsSet(false);
        this.logicalBlocks = 0;
        setCleanLogicalBlocksIsSet(false);
        this.cleanLogicalBlocks = 0;
        setDiskIosPerFlashByteIsSet(false);
        this.diskIosPerFlashByte = 0.0;
        setMaxQuotaIsSet(false);
        this.maxQuota = 0;
        setMinQuotaIsSet(false);
        this.minQuota = 0;
        setSolverCostIsSet(false);
        this.solverCost = 0;
        setMaxEvictionQueueSizeIsSet(false);
        this.maxEvictionQueueSize = 0;
        setMaxWritebackQueueSizeIsSet(false);
        this.maxWritebackQueueSize = 0;
        setEvictionQueueSizeIsSet(false);
        this.evictionQueueSize = 0;
        setWritebackQueueSizeIsSet(false);
        this.writebackQueueSize = 0;
    }

    /**
     * evictionGroup id
     */
    public String getId() {
        return this.id;
    }

    /**
     * evictionGroup id
     */
    public EvictionGroup setId(String id) {
        // Accepts null, which has the same effect as unsetId, since id's set state is its
        // nullness; the method returns this for chaining.
        this.id = id;
        return this;
    }

    public void unsetId() {
        this.id = null;
    }

    /** Returns true if field id is set (has been assigned a value) and false otherwise */
    public boolean isSetId() {
        // Set state for id comes from the reference, not from a bit.
        return this.id != null;
    }

    /**
     * Passing true does nothing, because there is no value to supply; only false has an effect,
     * and it clears id to null.
     */
    public void setIdIsSet(boolean value) {
        if (!value) {
            this.id = null;
        }
    }

    public int getFilesSize() {
        // Null-safe size that reports 0 for an unset list and for an empty one alike; use
        // isSetFiles to tell the two apart.
        return (this.files == null) ? 0 : this.files.size();
    }

    public Iterator<Long> getFilesIterator() {
        // Unlike getFilesSize, this returns null rather than an empty iterator when files is
        // unset, so callers must check before iterating.
        return (this.files == null) ? null : this.files.iterator();
    }

    /**
     * Creates the list on the first add. After addToFiles(42) on a fresh instance, files is a
     * one-element list and isSetFiles becomes true; the long is boxed to Long on insert.
     */
    public void addToFiles(long elem) {
        if (this.files == null) {
            this.files = new ArrayList<Long>();
        }
        this.files.add(elem);
    }

    public List<Long> getFiles() {
        // Returns the live list, not a copy, so changes made through it alter this object
        // directly.
        return this.files;
    }

    public EvictionGroup setFiles(List<Long> files) {
        // Stores the caller's list by reference; passing null unsets files.
        this.files = files;
        return this;
    }

    public void unsetFiles() {
        this.files = null;
    }

    /** Returns true if field files is set (has been assigned a value) and false otherwise */
    public boolean isSetFiles() {
        return this.files != null;
    }

    /**
     * As with id, true is a no-op and false nulls the list.
     */
    public void setFilesIsSet(boolean value) {
        if (!value) {
            this.files = null;
        }
    }

    public boolean isPinned() {
        // Returns the stored value even when bit 0 is clear, so a never-set flag reads as false;
        // check isSetPinned to tell the two cases apart.
        return this.pinned;
    }

    public EvictionGroup setPinned(boolean pinned) {
        this.pinned = pinned;
        // Marks bit 0 after storing the value, so setPinned(false) still makes the field count as
        // set.
        setPinnedIsSet(true);
        return this;
    }

    public void unsetPinned() {
        // Clears only the bit. The stored value is kept, and it is still what write sends and what
        // equals compares.
        __isset_bit_vector.clear(__PINNED_ISSET_ID);
    }

    /** Returns true if field pinned is set (has been assigned a value) and false otherwise */
    public boolean isSetPinned() {
        return __isset_bit_vector.get(__PINNED_ISSET_ID);
    }

    public void setPinnedIsSet(boolean value) {
        // BitSet.set with a boolean sets or clears bit 0 in one call, so this method serves both
        // directions.
        __isset_bit_vector.set(__PINNED_ISSET_ID, value);
    }

    public long getBytesCountedAgainstGroup() {
        // Returns the stored value whether or not bit 1 is set; a never-set counter reads as 0.
        return this.bytesCountedAgainstGroup;
    }

    public EvictionGroup setBytesCountedAgainstGroup(long bytesCountedAgainstGroup) {
        // Returns this, so calls such as setBytesCountedAgainstGroup(5).setReservedBytes(7) mark
        // bits 1 and 2 in one statement.
        this.bytesCountedAgainstGroup = bytesCountedAgainstGroup;
        setBytesCountedAgainstGroupIsSet(true);
        return this;
    }

    public void unsetBytesCountedAgainstGroup() {
        // Unsetting clears bit 1 but leaves the number in place; only clear also zeroes the value.
        __isset_bit_vector.clear(__BYTESCOUNTEDAGAINSTGROUP_ISSET_ID);
    }

    /** Returns true if field bytesCountedAgainstGroup is set (has been assigned a value) and false otherwise */
    public boolean isSetBytesCountedAgainstGroup() {
        return __isset_bit_vector.get(__BYTESCOUNTEDAGAINSTGROUP_ISSET_ID);
    }

    public void setBytesCountedAgainstGroupIsSet(boolean value) {
        __isset_bit_vector.set(__BYTESCOUNTEDAGAINSTGROUP_ISSET_ID, value);
    }

    public String getSomeFilePath() {
        return this.someFilePath;
    }

    public EvictionGroup setSomeFilePath(String someFilePath) {
        // Accepts null, which leaves someFilePath unset and keeps it off the wire in write.
        this.someFilePath = someFilePath;
        return this;
    }

    public void unsetSomeFilePath() {
        this.someFilePath = null;
    }

    /** Returns true if field someFilePath is set (has been assigned a value) and false otherwise */
    public boolean isSetSomeFilePath() {
        return this.someFilePath != null;
    }

    public void setSomeFilePathIsSet(boolean value) {
        // Only false has an effect, nulling the path; this field has no bit of its own.
        if (!value) {
            this.someFilePath = null;
        }
    }

    public long getReservedBytes() {
        return this.reservedBytes;
    }

    public EvictionGroup setReservedBytes(long reservedBytes) {
        // reservedBytes uses bit 2; like the other setters, this one stores first and then raises
        // the bit.
        this.reservedBytes = reservedBytes;
        setReservedBytesIsSet(true);
        return this;
    }

    public void unsetReservedBytes() {
        __isset_bit_vector.clear(__RESERVEDBYTES_ISSET_ID);
    }

    /** Returns true if field reservedBytes is set (has been assigned a value) and false otherwise */
    public boolean isSetReservedBytes() {
        return __isset_bit_vector.get(__RESERVEDBYTES_ISSET_ID);
    }

    public void setReservedBytesIsSet(boolean value) {
        __isset_bit_vector.set(__RESERVEDBYTES_ISSET_ID, value);
    }

    public long getDirtyLogicalBlocks() {
        return this.dirtyLogicalBlocks;
    }

    public EvictionGroup setDirtyLogicalBlocks(long dirtyLogicalBlocks) {
        // dirtyLogicalBlocks uses bit 3; negative values are stored as given, because no setter
        // here checks ranges.
        this.dirtyLogicalBlocks = dirtyLogicalBlocks;
        setDirtyLogicalBlocksIsSet(true);
        return this;
    }

    public void unsetDirtyLogicalBlocks() {
        __isset_bit_vector.clear(__DIRTYLOGICALBLOCKS_ISSET_ID);
    }

    /** Returns true if field dirtyLogicalBlocks is set (has been assigned a value) and false otherwise */
    public boolean isSetDirtyLogicalBlocks() {
        return __isset_bit_vector.get(__DIRTYLOGICALBLOCKS_ISSET_ID);
    }

    public void setDirtyLogicalBlocksIsSet(boolean value) {
        __isset_bit_vector.set(__DIRTYLOGICALBLOCKS_ISSET_ID, value);
    }

    public long getAccessesInHistogram() {
        return this.accessesInHistogram;
    }

    public EvictionGroup setAccessesInHistogram(long accessesInHistogram) {
        // accessesInHistogram uses bit 4.
        this.accessesInHistogram = accessesInHistogram;
        setAccessesInHistogramIsSet(true);
        return this;
    }

    public void unsetAccessesInHistogram() {
        __isset_bit_vector.clear(__ACCESSESINHISTOGRAM_ISSET_ID);
    }

    /** Returns true if field accessesInHistogram is set (has been assigned a value) and false otherwise */
    public boolean isSetAccessesInHistogram() {
        return __isset_bit_vector.get(__ACCESSESINHISTOGRAM_ISSET_ID);
    }

    public void setAccessesInHistogramIsSet(boolean value) {
        __isset_bit_vector.set(__ACCESSESINHISTOGRAM_ISSET_ID, value);
    }

    public long getWriteReservationSize() {
        return this.writeReservationSize;
    }

    public EvictionGroup setWriteReservationSize(long writeReservationSize) {
        // writeReservationSize uses bit 5.
        this.writeReservationSize = writeReservationSize;
        setWriteReservationSizeIsSet(true);
        return this;
    }

    public void unsetWriteReservationSize() {
        __isset_bit_vector.clear(__WRITERESERVATIONSIZE_ISSET_ID);
    }

    /** Returns true if field writeReservationSize is set (has been assigned a value) and false otherwise */
    public boolean isSetWriteReservationSize() {
        return __isset_bit_vector.get(__WRITERESERVATIONSIZE_ISSET_ID);
    }

    public void setWriteReservationSizeIsSet(boolean value) {
        __isset_bit_vector.set(__WRITERESERVATIONSIZE_ISSET_ID, value);
    }

    public long getBlocksWritten() {
        return this.blocksWritten;
    }

    public EvictionGroup setBlocksWritten(long blocksWritten) {
        // blocksWritten uses bit 6.
        this.blocksWritten = blocksWritten;
        setBlocksWrittenIsSet(true);
        return this;
    }

    public void unsetBlocksWritten() {
        __isset_bit_vector.clear(__BLOCKSWRITTEN_ISSET_ID);
    }

    /** Returns true if field blocksWritten is set (has been assigned a value) and false otherwise */
    public boolean isSetBlocksWritten() {
        return __isset_bit_vector.get(__BLOCKSWRITTEN_ISSET_ID);
    }

    public void setBlocksWrittenIsSet(boolean value) {
        __isset_bit_vector.set(__BLOCKSWRITTEN_ISSET_ID, value);
    }

    public double getBlocksQueuedRatio() {
        return this.blocksQueuedRatio;
    }

    public EvictionGroup setBlocksQueuedRatio(double blocksQueuedRatio) {
        // blocksQueuedRatio uses bit 7; any double is accepted, including NaN and the infinities.
        this.blocksQueuedRatio = blocksQueuedRatio;
        setBlocksQueuedRatioIsSet(true);
        return this;
    }

    public void unsetBlocksQueuedRatio() {
        __isset_bit_vector.clear(__BLOCKSQUEUEDRATIO_ISSET_ID);
    }

    /** Returns true if field blocksQueuedRatio is set (has been assigned a value) and false otherwise */
    public boolean isSetBlocksQueuedRatio() {
        return __isset_bit_vector.get(__BLOCKSQUEUEDRATIO_ISSET_ID);
    }

    public void setBlocksQueuedRatioIsSet(boolean value) {
        __isset_bit_vector.set(__BLOCKSQUEUEDRATIO_ISSET_ID, value);
    }

    public long getWriteReservationError() {
        return this.writeReservationError;
    }

    public EvictionGroup setWriteReservationError(long writeReservationError) {
        // writeReservationError uses bit 8 and accepts negative values like every long setter
        // here.
        this.writeReservationError = writeReservationError;
        setWriteReservationErrorIsSet(true);
        return this;
    }

    public void unsetWriteReservationError() {
        __isset_bit_vector.clear(__WRITERESERVATIONERROR_ISSET_ID);
    }

    /** Returns true if field writeReservationError is set (has been assigned a value) and false otherwise */
    public boolean isSetWriteReservationError() {
        return __isset_bit_vector.get(__WRITERESERVATIONERROR_ISSET_ID);
    }

    public void setWriteReservationErrorIsSet(boolean value) {
        __isset_bit_vector.set(__WRITERESERVATIONERROR_ISSET_ID, value);
    }

    public long getBytesEvicted() {
        return this.bytesEvicted;
    }

    public EvictionGroup setBytesEvicted(long bytesEvicted) {
        // bytesEvicted uses bit 9.
        this.bytesEvicted = bytesEvicted;
        setBytesEvictedIsSet(true);
        return this;
    }

    public void unsetBytesEvicted() {
        __isset_bit_vector.clear(__BYTESEVICTED_ISSET_ID);
    }

    /** Returns true if field bytesEvicted is set (has been assigned a value) and false otherwise */
    public boolean isSetBytesEvicted() {
        return __isset_bit_vector.get(__BYTESEVICTED_ISSET_ID);
    }

    public void setBytesEvictedIsSet(boolean value) {
        __isset_bit_vector.set(__BYTESEVICTED_ISSET_ID, value);
    }

    public long getDedupedBytes() {
        return this.dedupedBytes;
    }

    public EvictionGroup setDedupedBytes(long dedupedBytes) {
        // dedupedBytes uses bit 10; no relation to nonDedupedBytes is checked.
        this.dedupedBytes = dedupedBytes;
        setDedupedBytesIsSet(true);
        return this;
    }

    public void unsetDedupedBytes() {
        __isset_bit_vector.clear(__DEDUPEDBYTES_ISSET_ID);
    }

    /** Returns true if field dedupedBytes is set (has been assigned a value) and false otherwise */
    public boolean isSetDedupedBytes() {
        return __isset_bit_vector.get(__DEDUPEDBYTES_ISSET_ID);
    }

    public void setDedupedBytesIsSet(boolean value) {
        __isset_bit_vector.set(__DEDUPEDBYTES_ISSET_ID, value);
    }

    public long getNonDedupedBytes() {
        return this.nonDedupedBytes;
    }

    public EvictionGroup setNonDedupedBytes(long nonDedupedBytes) {
        // nonDedupedBytes uses bit 11.
        this.nonDedupedBytes = nonDedupedBytes;
        setNonDedupedBytesIsSet(true);
        return this;
    }

    public void unsetNonDedupedBytes() {
        __isset_bit_vector.clear(__NONDEDUPEDBYTES_ISSET_ID);
    }

    /** Returns true if field nonDedupedBytes is set (has been assigned a value) and false otherwise */
    public boolean isSetNonDedupedBytes() {
        return __isset_bit_vector.get(__NONDEDUPEDBYTES_ISSET_ID);
    }

    public void setNonDedupedBytesIsSet(boolean value) {
        __isset_bit_vector.set(__NONDEDUPEDBYTES_ISSET_ID, value);
    }

    public long getLiveLogicalBlocks() {
        return this.liveLogicalBlocks;
    }

    public EvictionGroup setLiveLogicalBlocks(long liveLogicalBlocks) {
        // liveLogicalBlocks uses bit 12; no check ties it to logicalBlocks or
        // liveCleanLogicalBlocks.
        this.liveLogicalBlocks = liveLogicalBlocks;
        setLiveLogicalBlocksIsSet(true);
        return this;
    }

    public void unsetLiveLogicalBlocks() {
        __isset_bit_vector.clear(__LIVELOGICALBLOCKS_ISSET_ID);
    }

    /** Returns true if field liveLogicalBlocks is set (has been assigned a value) and false otherwise */
    public boolean isSetLiveLogicalBlocks() {
        return __isset_bit_vector.get(__LIVELOGICALBLOCKS_ISSET_ID);
    }

    public void setLiveLogicalBlocksIsSet(boolean value) {
        __isset_bit_vector.set(__LIVELOGICALBLOCKS_ISSET_ID, value);
    }

    public long getLiveCleanLogicalBlocks() {
        return this.liveCleanLogicalBlocks;
    }

    public EvictionGroup setLiveCleanLogicalBlocks(long liveCleanLogicalBlocks) {
        // liveCleanLogicalBlocks uses bit 13.
        this.liveCleanLogicalBlocks = liveCleanLogicalBlocks;
        setLiveCleanLogicalBlocksIsSet(true);
        return this;
    }

    public void unsetLiveCleanLogicalBlocks() {
        __isset_bit_vector.clear(__LIVECLEANLOGICALBLOCKS_ISSET_ID);
    }

    /** Returns true if field liveCleanLogicalBlocks is set (has been assigned a value) and false otherwise */
    public boolean isSetLiveCleanLogicalBlocks() {
        return __isset_bit_vector.get(__LIVECLEANLOGICALBLOCKS_ISSET_ID);
    }

    public void setLiveCleanLogicalBlocksIsSet(boolean value) {
        __isset_bit_vector.set(__LIVECLEANLOGICALBLOCKS_ISSET_ID, value);
    }

    public long getLogicalUnsharedWrittenSize() {
        return this.logicalUnsharedWrittenSize;
    }

    public EvictionGroup setLogicalUnsharedWrittenSize(long logicalUnsharedWrittenSize) {
        // logicalUnsharedWrittenSize uses bit 14.
        this.logicalUnsharedWrittenSize = logicalUnsharedWrittenSize;
        setLogicalUnsharedWrittenSizeIsSet(true);
        return this;
    }

    public void unsetLogicalUnsharedWrittenSize() {
        __isset_bit_vector.clear(__LOGICALUNSHAREDWRITTENSIZE_ISSET_ID);
    }

    /** Returns true if field logicalUnsharedWrittenSize is set (has been assigned a value) and false otherwise */
    public boolean isSetLogicalUnsharedWrittenSize() {
        return __isset_bit_vector.get(__LOGICALUNSHAREDWRITTENSIZE_ISSET_ID);
    }

    public void setLogicalUnsharedWrittenSizeIsSet(boolean value) {
        __isset_bit_vector.set(__LOGICALUNSHAREDWRITTENSIZE_ISSET_ID, value);
    }

    public long getSharedSnapshotLogicalUnsharedWrittenSize() {
        return this.sharedSnapshotLogicalUnsharedWrittenSize;
    }

    public EvictionGroup setSharedSnapshotLogicalUnsharedWrittenSize(long sharedSnapshotLogicalUnsharedWrittenSize) {
        // sharedSnapshotLogicalUnsharedWrittenSize uses bit 15.
        this.sharedSnapshotLogicalUnsharedWrittenSize = sharedSnapshotLogicalUnsharedWrittenSize;
        setSharedSnapshotLogicalUnsharedWrittenSizeIsSet(true);
        return this;
    }

    public void unsetSharedSnapshotLogicalUnsharedWrittenSize() {
        __isset_bit_vector.clear(__SHAREDSNAPSHOTLOGICALUNSHAREDWRITTENSIZE_ISSET_ID);
    }

    /** Returns true if field sharedSnapshotLogicalUnsharedWrittenSize is set (has been assigned a value) and false otherwise */
    public boolean isSetSharedSnapshotLogicalUnsharedWrittenSize() {
        return __isset_bit_vector.get(__SHAREDSNAPSHOTLOGICALUNSHAREDWRITTENSIZE_ISSET_ID);
    }

    public void setSharedSnapshotLogicalUnsharedWrittenSizeIsSet(boolean value) {
        __isset_bit_vector.set(__SHAREDSNAPSHOTLOGICALUNSHAREDWRITTENSIZE_ISSET_ID, value);
    }

    public long getLogicalBlocks() {
        return this.logicalBlocks;
    }

    public EvictionGroup setLogicalBlocks(long logicalBlocks) {
        // logicalBlocks uses bit 16.
        this.logicalBlocks = logicalBlocks;
        setLogicalBlocksIsSet(true);
        return this;
    }

    public void unsetLogicalBlocks() {
        __isset_bit_vector.clear(__LOGICALBLOCKS_ISSET_ID);
    }

    /** Returns true if field logicalBlocks is set (has been assigned a value) and false otherwise */
    public boolean isSetLogicalBlocks() {
        return __isset_bit_vector.get(__LOGICALBLOCKS_ISSET_ID);
    }

    public void setLogicalBlocksIsSet(boolean value) {
        __isset_bit_vector.set(__LOGICALBLOCKS_ISSET_ID, value);
    }

    public long getCleanLogicalBlocks() {
        return this.cleanLogicalBlocks;
    }

    public EvictionGroup setCleanLogicalBlocks(long cleanLogicalBlocks) {
        // cleanLogicalBlocks uses bit 17.
        this.cleanLogicalBlocks = cleanLogicalBlocks;
        setCleanLogicalBlocksIsSet(true);
        return this;
    }

    public void unsetCleanLogicalBlocks() {
        __isset_bit_vector.clear(__CLEANLOGICALBLOCKS_ISSET_ID);
    }

    /** Returns true if field cleanLogicalBlocks is set (has been assigned a value) and false otherwise */
    public boolean isSetCleanLogicalBlocks() {
        return __isset_bit_vector.get(__CLEANLOGICALBLOCKS_ISSET_ID);
    }

    public void setCleanLogicalBlocksIsSet(boolean value) {
        __isset_bit_vector.set(__CLEANLOGICALBLOCKS_ISSET_ID, value);
    }

    public double getDiskIosPerFlashByte() {
        return this.diskIosPerFlashByte;
    }

    public EvictionGroup setDiskIosPerFlashByte(double diskIosPerFlashByte) {
        // diskIosPerFlashByte uses bit 18 and, like the other double, takes any value without
        // checks.
        this.diskIosPerFlashByte = diskIosPerFlashByte;
        setDiskIosPerFlashByteIsSet(true);
        return this;
    }

    public void unsetDiskIosPerFlashByte() {
        __isset_bit_vector.clear(__DISKIOSPERFLASHBYTE_ISSET_ID);
    }

    /** Returns true if field diskIosPerFlashByte is set (has been assigned a value) and false otherwise */
    public boolean isSetDiskIosPerFlashByte() {
        return __isset_bit_vector.get(__DISKIOSPERFLASHBYTE_ISSET_ID);
    }

    public void setDiskIosPerFlashByteIsSet(boolean value) {
        __isset_bit_vector.set(__DISKIOSPERFLASHBYTE_ISSET_ID, value);
    }

    public long getMaxQuota() {
        return this.maxQuota;
    }

    public EvictionGroup setMaxQuota(long maxQuota) {
        // maxQuota uses bit 19.
        this.maxQuota = maxQuota;
        setMaxQuotaIsSet(true);
        return this;
    }

    public void unsetMaxQuota() {
        __isset_bit_vector.clear(__MAXQUOTA_ISSET_ID);
    }

    /** Returns true if field maxQuota is set (has been assigned a value) and false otherwise */
    public boolean isSetMaxQuota() {
        return __isset_bit_vector.get(__MAXQUOTA_ISSET_ID);
    }

    public void setMaxQuotaIsSet(boolean value) {
        __isset_bit_vector.set(__MAXQUOTA_ISSET_ID, value);
    }

    public long getMinQuota() {
        return this.minQuota;
    }

    public EvictionGroup setMinQuota(long minQuota) {
        // minQuota uses bit 20.
        this.minQuota = minQuota;
        setMinQuotaIsSet(true);
        return this;
    }

    public void unsetMinQuota() {
        __isset_bit_vector.clear(__MINQUOTA_ISSET_ID);
    }

    /** Returns true if field minQuota is set (has been assigned a value) and false otherwise */
    public boolean isSetMinQuota() {
        return __isset_bit_vector.get(__MINQUOTA_ISSET_ID);
    }

    public void setMinQuotaIsSet(boolean value) {
        __isset_bit_vector.set(__MINQUOTA_ISSET_ID, value);
    }

    public long getSolverCost() {
        return this.solverCost;
    }

    public EvictionGroup setSolverCost(long solverCost) {
        // solverCost uses bit 21.
        this.solverCost = solverCost;
        setSolverCostIsSet(true);
        return this;
    }

    public void unsetSolverCost() {
        __isset_bit_vector.clear(__SOLVERCOST_ISSET_ID);
    }

    /** Returns true if field solverCost is set (has been assigned a value) and false otherwise */
    public boolean isSetSolverCost() {
        return __isset_bit_vector.get(__SOLVERCOST_ISSET_ID);
    }

    public void setSolverCostIsSet(boolean value) {
        __isset_bit_vector.set(__SOLVERCOST_ISSET_ID, value);
    }

    public long getMaxEvictionQueueSize() {
        return this.maxEvictionQueueSize;
    }

    public EvictionGroup setMaxEvictionQueueSize(long maxEvictionQueueSize) {
        // maxEvictionQueueSize uses bit 22.
        this.maxEvictionQueueSize = maxEvictionQueueSize;
        setMaxEvictionQueueSizeIsSet(true);
        return this;
    }

    public void unsetMaxEvictionQueueSize() {
        __isset_bit_vector.clear(__MAXEVICTIONQUEUESIZE_ISSET_ID);
    }

    /** Returns true if field maxEvictionQueueSize is set (has been assigned a value) and false otherwise */
    public boolean isSetMaxEvictionQueueSize() {
        return __isset_bit_vector.get(__MAXEVICTIONQUEUESIZE_ISSET_ID);
    }

    public void setMaxEvictionQueueSizeIsSet(boolean value) {
        __isset_bit_vector.set(__MAXEVICTIONQUEUESIZE_ISSET_ID, value);
    }

    public long getMaxWritebackQueueSize() {
        return this.maxWritebackQueueSize;
    }

    public EvictionGroup setMaxWritebackQueueSize(long maxWritebackQueueSize) {
        // maxWritebackQueueSize uses bit 23.
        this.maxWritebackQueueSize = maxWritebackQueueSize;
        setMaxWritebackQueueSizeIsSet(true);
        return this;
    }

    public void unsetMaxWritebackQueueSize() {
        __isset_bit_vector.clear(__MAXWRITEBACKQUEUESIZE_ISSET_ID);
    }

    /** Returns true if field maxWritebackQueueSize is set (has been assigned a value) and false otherwise */
    public boolean isSetMaxWritebackQueueSize() {
        return __isset_bit_vector.get(__MAXWRITEBACKQUEUESIZE_ISSET_ID);
    }

    public void setMaxWritebackQueueSizeIsSet(boolean value) {
        __isset_bit_vector.set(__MAXWRITEBACKQUEUESIZE_ISSET_ID, value);
    }

    public long getEvictionQueueSize() {
        return this.evictionQueueSize;
    }

    public EvictionGroup setEvictionQueueSize(long evictionQueueSize) {
        // evictionQueueSize uses bit 24.
        this.evictionQueueSize = evictionQueueSize;
        setEvictionQueueSizeIsSet(true);
        return this;
    }

    public void unsetEvictionQueueSize() {
        __isset_bit_vector.clear(__EVICTIONQUEUESIZE_ISSET_ID);
    }

    /** Returns true if field evictionQueueSize is set (has been assigned a value) and false otherwise */
    public boolean isSetEvictionQueueSize() {
        return __isset_bit_vector.get(__EVICTIONQUEUESIZE_ISSET_ID);
    }

    public void setEvictionQueueSizeIsSet(boolean value) {
        __isset_bit_vector.set(__EVICTIONQUEUESIZE_ISSET_ID, value);
    }

    public long getWritebackQueueSize() {
        return this.writebackQueueSize;
    }

    public EvictionGroup setWritebackQueueSize(long writebackQueueSize) {
        // writebackQueueSize uses bit 25, the highest index in use, so the initial 26-bit vector
        // holds every flag without growing.
        this.writebackQueueSize = writebackQueueSize;
        setWritebackQueueSizeIsSet(true);
        return this;
    }

    public void unsetWritebackQueueSize() {
        __isset_bit_vector.clear(__WRITEBACKQUEUESIZE_ISSET_ID);
    }

    /** Returns true if field writebackQueueSize is set (has been assigned a value) and false otherwise */
    public boolean isSetWritebackQueueSize() {
        return __isset_bit_vector.get(__WRITEBACKQUEUESIZE_ISSET_ID);
    }

    public void setWritebackQueueSizeIsSet(boolean value) {
        __isset_bit_vector.set(__WRITEBACKQUEUESIZE_ISSET_ID, value);
    }

    /**
     * Generic setter keyed by _Fields. Null unsets the field; any other value is cast to the
     * field's boxed type and passed to the typed setter, so a value of the wrong class throws
     * ClassCastException. A null field argument makes the switch throw NullPointerException.
     */
    public void setFieldValue(_Fields field, Object value) {
        switch (field) {
        case ID:
            if (value == null) {
                // For object fields, null and unset are the same state, so this branch just nulls
                // id.
                unsetId();
            } else {
                setId((String)value);
            }
            break;

        case FILES:
            if (value == null) {
                unsetFiles();
            } else {
                // The cast is unchecked, so the element types are not verified here; a list
                // holding non-Long elements is stored and fails only later, for example when write
                // unboxes each element to long.
                setFiles((List<Long>)value);
            }
            break;

        case PINNED:
            if (value == null) {
                // For primitives, null clears the bit but keeps the old value.
                unsetPinned();
            } else {
                // The cast unboxes a Boolean to boolean; a String such as "true" is not converted
                // and throws ClassCastException.
                setPinned((Boolean)value);
            }
            break;

        case BYTES_COUNTED_AGAINST_GROUP:
            if (value == null) {
                unsetBytesCountedAgainstGroup();
            } else {
                // Needs a Long object: an Integer 5 fails the cast even though 5 would fit in a
                // long.
                setBytesCountedAgainstGroup((Long)value);
            }
            break;

        case SOME_FILE_PATH:
            if (value == null) {
                unsetSomeFilePath();
            } else {
                setSomeFilePath((String)value);
            }
            break;

        case RESERVED_BYTES:
            if (value == null) {
                unsetReservedBytes();
            } else {
                setReservedBytes((Long)value);
            }
            break;

        case DIRTY_LOGICAL_BLOCKS:
            if (value == null) {
                unsetDirtyLogicalBlocks();
            } else {
                setDirtyLogicalBlocks((Long)value);
            }
            break;

        case ACCESSES_IN_HISTOGRAM:
            if (value == null) {
                unsetAccessesInHistogram();
            } else {
                setAccessesInHistogram((Long)value);
            }
            break;

        case WRITE_RESERVATION_SIZE:
            if (value == null) {
                unsetWriteReservationSize();
            } else {
                setWriteReservationSize((Long)value);
            }
            break;

        case BLOCKS_WRITTEN:
            if (value == null) {
                unsetBlocksWritten();
            } else {
                setBlocksWritten((Long)value);
            }
            break;

        case BLOCKS_QUEUED_RATIO:
            if (value == null) {
                unsetBlocksQueuedRatio();
            } else {
                // Needs a Double object; a Float or a Long throws ClassCastException rather than
                // being widened.
                setBlocksQueuedRatio((Double)value);
            }
            break;

        case WRITE_RESERVATION_ERROR:
            if (value == null) {
                unsetWriteReservationError();
            } else {
                setWriteReservationError((Long)value);
            }
            break;

        case BYTES_EVICTED:
            if (value == null) {
                unsetBytesEvicted();
            } else {
                setBytesEvicted((Long)value);
            }
            break;

        case DEDUPED_BYTES:
            if (value == null) {
                unsetDedupedBytes();
            } else {
                setDedupedBytes((Long)value);
            }
            break;

        case NON_DEDUPED_BYTES:
            if (value == null) {
                unsetNonDedupedBytes();
            } else {
                setNonDedupedBytes((Long)value);
            }
            break;

        case LIVE_LOGICAL_BLOCKS:
            if (value == null) {
                unsetLiveLogicalBlocks();
            } else {
                setLiveLogicalBlocks((Long)value);
            }
            break;

        case LIVE_CLEAN_LOGICAL_BLOCKS:
            if (value == null) {
                unsetLiveCleanLogicalBlocks();
            } else {
                setLiveCleanLogicalBlocks((Long)value);
            }
            break;

        case LOGICAL_UNSHARED_WRITTEN_SIZE:
            if (value == null) {
                unsetLogicalUnsharedWrittenSize();
            } else {
                setLogicalUnsharedWrittenSize((Long)value);
            }
            break;

        case SHARED_SNAPSHOT_LOGICAL_UNSHARED_WRITTEN_SIZE:
            if (value == null) {
                unsetSharedSnapshotLogicalUnsharedWrittenSize();
            } else {
                setSharedSnapshotLogicalUnsharedWrittenSize((Long)value);
            }
            break;

        case LOGICAL_BLOCKS:
            if (value == null) {
                unsetLogicalBlocks();
            } else {
                setLogicalBlocks((Long)value);
            }
            break;

        case CLEAN_LOGICAL_BLOCKS:
            if (value == null) {
                unsetCleanLogicalBlocks();
            } else {
                setCleanLogicalBlocks((Long)value);
            }
            break;

        case DISK_IOS_PER_FLASH_BYTE:
            if (value == null) {
                unsetDiskIosPerFlashByte();
            } else {
                // Uses the same Double-only rule as blocksQueuedRatio.
                setDiskIosPerFlashByte((Double)value);
            }
            break;

        case MAX_QUOTA:
            if (value == null) {
                unsetMaxQuota();
            } else {
                setMaxQuota((Long)value);
            }
            break;

        case MIN_QUOTA:
            if (value == null) {
                unsetMinQuota();
            } else {
                setMinQuota((Long)value);
            }
            break;

        case SOLVER_COST:
            if (value == null) {
                unsetSolverCost();
            } else {
                setSolverCost((Long)value);
            }
            break;

        case MAX_EVICTION_QUEUE_SIZE:
            if (value == null) {
                unsetMaxEvictionQueueSize();
            } else {
                setMaxEvictionQueueSize((Long)value);
            }
            break;

        case MAX_WRITEBACK_QUEUE_SIZE:
            if (value == null) {
                unsetMaxWritebackQueueSize();
            } else {
                setMaxWritebackQueueSize((Long)value);
            }
            break;

        case EVICTION_QUEUE_SIZE:
            if (value == null) {
                unsetEvictionQueueSize();
            } else {
                setEvictionQueueSize((Long)value);
            }
            break;

        case WRITEBACK_QUEUE_SIZE:
            if (value == null) {
                unsetWritebackQueueSize();
            } else {
                // Last case; a constant with no case here would be ignored silently, whereas
                // getFieldValue and isSet throw for it.
                setWritebackQueueSize((Long)value);
            }
            break;

        }
    }

    /**
     * Generic getter. Primitives come back boxed as Boolean, Long or Double and are returned
     * whether set or not, so an unset counter yields Long 0 rather than null; only the three
     * object fields can yield null.
     */
    public Object getFieldValue(_Fields field) {
        switch (field) {
        case ID:
            return getId();

        case FILES:
            // Returns the live list reference, or null when files is unset.
            return getFiles();

        case PINNED:
            // Autoboxed to Boolean; the value is false when pinned has never been set.
            return isPinned();

        case BYTES_COUNTED_AGAINST_GROUP:
            return getBytesCountedAgainstGroup();

        case SOME_FILE_PATH:
            return getSomeFilePath();

        case RESERVED_BYTES:
            return getReservedBytes();

        case DIRTY_LOGICAL_BLOCKS:
            return getDirtyLogicalBlocks();

        case ACCESSES_IN_HISTOGRAM:
            return getAccessesInHistogram();

        case WRITE_RESERVATION_SIZE:
            return getWriteReservationSize();

        case BLOCKS_WRITTEN:
            return getBlocksWritten();

        case BLOCKS_QUEUED_RATIO:
            // Autoboxed to Double.
            return getBlocksQueuedRatio();

        case WRITE_RESERVATION_ERROR:
            return getWriteReservationError();

        case BYTES_EVICTED:
            return getBytesEvicted();

        case DEDUPED_BYTES:
            return getDedupedBytes();

        case NON_DEDUPED_BYTES:
            return getNonDedupedBytes();

        case LIVE_LOGICAL_BLOCKS:
            return getLiveLogicalBlocks();

        case LIVE_CLEAN_LOGICAL_BLOCKS:
            return getLiveCleanLogicalBlocks();

        case LOGICAL_UNSHARED_WRITTEN_SIZE:
            return getLogicalUnsharedWrittenSize();

        case SHARED_SNAPSHOT_LOGICAL_UNSHARED_WRITTEN_SIZE:
            return getSharedSnapshotLogicalUnsharedWrittenSize();

        case LOGICAL_BLOCKS:
            return getLogicalBlocks();

        case CLEAN_LOGICAL_BLOCKS:
            return getCleanLogicalBlocks();

        case DISK_IOS_PER_FLASH_BYTE:
            return getDiskIosPerFlashByte();

        case MAX_QUOTA:
            return getMaxQuota();

        case MIN_QUOTA:
            return getMinQuota();

        case SOLVER_COST:
            return getSolverCost();

        case MAX_EVICTION_QUEUE_SIZE:
            return getMaxEvictionQueueSize();

        case MAX_WRITEBACK_QUEUE_SIZE:
            return getMaxWritebackQueueSize();

        case EVICTION_QUEUE_SIZE:
            return getEvictionQueueSize();

        case WRITEBACK_QUEUE_SIZE:
            return getWritebackQueueSize();

        }
        // Reached only by a constant with no case above; a null field throws NullPointerException
        // at the switch before getting here.
        throw new IllegalStateException();
    }

    /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
    public boolean isSet(_Fields field) {
        // Unlike getFieldValue and setFieldValue, this method rejects a null field explicitly,
        // with IllegalArgumentException.
        if (field == null) {
            throw new IllegalArgumentException();
        }

        switch (field) {
        case ID:
            // Object fields report nullness; the primitive cases below read their bits.
            return isSetId();
        case FILES:
            return isSetFiles();
        case PINNED:
            return isSetPinned();
        case BYTES_COUNTED_AGAINST_GROUP:
            return isSetBytesCountedAgainstGroup();
        case SOME_FILE_PATH:
            return isSetSomeFilePath();
        case RESERVED_BYTES:
            return isSetReservedBytes();
        case DIRTY_LOGICAL_BLOCKS:
            return isSetDirtyLogicalBlocks();
        case ACCESSES_IN_HISTOGRAM:
            return isSetAccessesInHistogram();
        case WRITE_RESERVATION_SIZE:
            return isSetWriteReservationSize();
        case BLOCKS_WRITTEN:
            return isSetBlocksWritten();
        case BLOCKS_QUEUED_RATIO:
            return isSetBlocksQueuedRatio();
        case WRITE_RESERVATION_ERROR:
            return isSetWriteReservationError();
        case BYTES_EVICTED:
            return isSetBytesEvicted();
        case DEDUPED_BYTES:
            return isSetDedupedBytes();
        case NON_DEDUPED_BYTES:
            return isSetNonDedupedBytes();
        case LIVE_LOGICAL_BLOCKS:
            return isSetLiveLogicalBlocks();
        case LIVE_CLEAN_LOGICAL_BLOCKS:
            return isSetLiveCleanLogicalBlocks();
        case LOGICAL_UNSHARED_WRITTEN_SIZE:
            return isSetLogicalUnsharedWrittenSize();
        case SHARED_SNAPSHOT_LOGICAL_UNSHARED_WRITTEN_SIZE:
            return isSetSharedSnapshotLogicalUnsharedWrittenSize();
        case LOGICAL_BLOCKS:
            return isSetLogicalBlocks();
        case CLEAN_LOGICAL_BLOCKS:
            return isSetCleanLogicalBlocks();
        case DISK_IOS_PER_FLASH_BYTE:
            return isSetDiskIosPerFlashByte();
        case MAX_QUOTA:
            return isSetMaxQuota();
        case MIN_QUOTA:
            return isSetMinQuota();
        case SOLVER_COST:
            return isSetSolverCost();
        case MAX_EVICTION_QUEUE_SIZE:
            return isSetMaxEvictionQueueSize();
        case MAX_WRITEBACK_QUEUE_SIZE:
            return isSetMaxWritebackQueueSize();
        case EVICTION_QUEUE_SIZE:
            return isSetEvictionQueueSize();
        case WRITEBACK_QUEUE_SIZE:
            return isSetWritebackQueueSize();
        }
        // Reached only by a constant that has no case in the switch.
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(Object that) {
        // Null and non-EvictionGroup arguments give false; a subclass instance passes instanceof
        // and is compared field by field.
        if (that == null)
            return false;
        if (that instanceof EvictionGroup)
            return this.equals((EvictionGroup)that);
        return false;
    }

    /**
     * Compares all 29 fields in Thrift id order and returns false at the first difference. Object
     * fields must be both null, or both non-null and equal. Primitive fields compare by value
     * alone because their presence flags are fixed at true, so set bits never affect the result.
     */
    public boolean equals(EvictionGroup that) {
        if (that == null)
            return false;

        // The true && prefix is constant, so each flag is just isSetId. Example: this.id null and
        // that.id "g1" make only that_present_id true, and the inner check returns false.
        boolean this_present_id = true && this.isSetId();
        boolean that_present_id = true && that.isSetId();
        if (this_present_id || that_present_id) {
            if (!(this_present_id && that_present_id))
                return false;
            // Both ids are non-null here, so String.equals compares their contents.
            if (!this.id.equals(that.id))
                return false;
        }

        boolean this_present_files = true && this.isSetFiles();
        boolean that_present_files = true && that.isSetFiles();
        if (this_present_files || that_present_files) {
            if (!(this_present_files && that_present_files))
                return false;
            // List equals compares size and then elements in order, so [1, 2] and [2, 1] differ.
            if (!this.files.equals(that.files))
                return false;
        }

        // Presence is hard-wired to true for primitives, so this block only compares values: a
        // pinned that was never set equals one explicitly set to false.
        boolean this_present_pinned = true;
        boolean that_present_pinned = true;
        if (this_present_pinned || that_present_pinned) {
            if (!(this_present_pinned && that_present_pinned))
                return false;
            if (this.pinned != that.pinned)
                return false;
        }

        boolean this_present_bytesCountedAgainstGroup = true;
        boolean that_present_bytesCountedAgainstGroup = true;
        if (this_present_bytesCountedAgainstGroup || that_present_bytesCountedAgainstGroup) {
            if (!(this_present_bytesCountedAgainstGroup && that_present_bytesCountedAgainstGroup))
                return false;
            if (this.bytesCountedAgainstGroup != that.bytesCountedAgainstGroup)
                return false;
        }

        boolean this_present_someFilePath = true && this.isSetSomeFilePath();
        boolean that_present_someFilePath = true && that.isSetSomeFilePath();
        if (this_present_someFilePath || that_present_someFilePath) {
            if (!(this_present_someFilePath && that_present_someFilePath))
                return false;
            // someFilePath follows the same both-null-or-equal rule as id.
            if (!this.someFilePath.equals(that.someFilePath))
                return false;
        }

        boolean this_present_reservedBytes = true;
        boolean that_present_reservedBytes = true;
        if (this_present_reservedBytes || that_present_reservedBytes) {
            if (!(this_present_reservedBytes && that_present_reservedBytes))
                return false;
            if (this.reservedBytes != that.reservedBytes)
                return false;
        }

        boolean this_present_dirtyLogicalBlocks = true;
        boolean that_present_dirtyLogicalBlocks = true;
        if (this_present_dirtyLogicalBlocks || that_present_dirtyLogicalBlocks) {
            if (!(this_present_dirtyLogicalBlocks && that_present_dirtyLogicalBlocks))
                return false;
            if (this.dirtyLogicalBlocks != that.dirtyLogicalBlocks)
                return false;
        }

        boolean this_present_accessesInHistogram = true;
        boolean that_present_accessesInHistogram = true;
        if (this_present_accessesInHistogram || that_present_accessesInHistogram) {
            if (!(this_present_accessesInHistogram && that_present_accessesInHistogram))
                return false;
            if (this.accessesInHistogram != that.accessesInHistogram)
                return false;
        }

        boolean this_present_writeReservationSize = true;
        boolean that_present_writeReservationSize = true;
        if (this_present_writeReservationSize || that_present_writeReservationSize) {
            if (!(this_present_writeReservationSize && that_present_writeReservationSize))
                return false;
            if (this.writeReservationSize != that.writeReservationSize)
                return false;
        }

        boolean this_present_blocksWritten = true;
        boolean that_present_blocksWritten = true;
        if (this_present_blocksWritten || that_present_blocksWritten) {
            if (!(this_present_blocksWritten && that_present_blocksWritten))
                return false;
            if (this.blocksWritten != that.blocksWritten)
                return false;
        }

        boolean this_present_blocksQueuedRatio = true;
        boolean that_present_blocksQueuedRatio = true;
        if (this_present_blocksQueuedRatio || that_present_blocksQueuedRatio) {
            if (!(this_present_blocksQueuedRatio && that_present_blocksQueuedRatio))
                return false;
            // Double comparison with !=: NaN never equals NaN, so NaN here makes equals false,
            // while 0.0 and -0.0 count as equal.
            if (this.blocksQueuedRatio != that.blocksQueuedRatio)
                return false;
        }

        boolean this_present_writeReservationError = true;
        boolean that_present_writeReservationError = true;
        if (this_present_writeReservationError || that_present_writeReservationError) {
            if (!(this_present_writeReservationError && that_present_writeReservationError))
                return false;
            if (this.writeReservationError != that.writeReservationError)
                return false;
        }

        boolean this_present_bytesEvicted = true;
        boolean that_present_bytesEvicted = true;
        if (this_present_bytesEvicted || that_present_bytesEvicted) {
            if (!(this_present_bytesEvicted && that_present_bytesEvicted))
                return false;
            if (this.bytesEvicted != that.bytesEvicted)
                return false;
        }

        boolean this_present_dedupedBytes = true;
        boolean that_present_dedupedBytes = true;
        if (this_present_dedupedBytes || that_present_dedupedBytes) {
            if (!(this_present_dedupedBytes && that_present_dedupedBytes))
                return false;
            if (this.dedupedBytes != that.dedupedBytes)
                return false;
        }

        boolean this_present_nonDedupedBytes = true;
        boolean that_present_nonDedupedBytes = true;
        if (this_present_nonDedupedBytes || that_present_nonDedupedBytes) {
            if (!(this_present_nonDedupedBytes && that_present_nonDedupedBytes))
                return false;
            if (this.nonDedupedBytes != that.nonDedupedBytes)
                return false;
        }

        boolean this_present_liveLogicalBlocks = true;
        boolean that_present_liveLogicalBlocks = true;
        if (this_present_liveLogicalBlocks || that_present_liveLogicalBlocks) {
            if (!(this_present_liveLogicalBlocks && that_present_liveLogicalBlocks))
                return false;
            if (this.liveLogicalBlocks != that.liveLogicalBlocks)
                return false;
        }

        boolean this_present_liveCleanLogicalBlocks = true;
        boolean that_present_liveCleanLogicalBlocks = true;
        if (this_present_liveCleanLogicalBlocks || that_present_liveCleanLogicalBlocks) {
            if (!(this_present_liveCleanLogicalBlocks && that_present_liveCleanLogicalBlocks))
                return false;
            if (this.liveCleanLogicalBlocks != that.liveCleanLogicalBlocks)
                return false;
        }

        boolean this_present_logicalUnsharedWrittenSize = true;
        boolean that_present_logicalUnsharedWrittenSize = true;
        if (this_present_logicalUnsharedWrittenSize || that_present_logicalUnsharedWrittenSize) {
            if (!(this_present_logicalUnsharedWrittenSize && that_present_logicalUnsharedWrittenSize))
                return false;
            if (this.logicalUnsharedWrittenSize != that.logicalUnsharedWrittenSize)
                return false;
        }

        boolean this_present_sharedSnapshotLogicalUnsharedWrittenSize = true;
        boolean that_present_sharedSnapshotLogicalUnsharedWrittenSize = true;
        if (this_present_sharedSnapshotLogicalUnsharedWrittenSize || that_present_sharedSnapshotLogicalUnsharedWrittenSize) {
            if (!(this_present_sharedSnapshotLogicalUnsharedWrittenSize && that_present_sharedSnapshotLogicalUnsharedWrittenSize))
                return false;
            if (this.sharedSnapshotLogicalUnsharedWrittenSize != that.sharedSnapshotLogicalUnsharedWrittenSize)
                return false;
        }

        boolean this_present_logicalBlocks = true;
        boolean that_present_logicalBlocks = true;
        if (this_present_logicalBlocks || that_present_logicalBlocks) {
            if (!(this_present_logicalBlocks && that_present_logicalBlocks))
                return false;
            if (this.logicalBlocks != that.logicalBlocks)
                return false;
        }

        boolean this_present_cleanLogicalBlocks = true;
        boolean that_present_cleanLogicalBlocks = true;
        if (this_present_cleanLogicalBlocks || that_present_cleanLogicalBlocks) {
            if (!(this_present_cleanLogicalBlocks && that_present_cleanLogicalBlocks))
                return false;
            if (this.cleanLogicalBlocks != that.cleanLogicalBlocks)
                return false;
        }

        boolean this_present_diskIosPerFlashByte = true;
        boolean that_present_diskIosPerFlashByte = true;
        if (this_present_diskIosPerFlashByte || that_present_diskIosPerFlashByte) {
            if (!(this_present_diskIosPerFlashByte && that_present_diskIosPerFlashByte))
                return false;
            // Same double comparison as blocksQueuedRatio, with the same NaN and signed-zero
            // behaviour.
            if (this.diskIosPerFlashByte != that.diskIosPerFlashByte)
                return false;
        }

        boolean this_present_maxQuota = true;
        boolean that_present_maxQuota = true;
        if (this_present_maxQuota || that_present_maxQuota) {
            if (!(this_present_maxQuota && that_present_maxQuota))
                return false;
            // maxQuota is compared by value alone; a clear bit on either side is not consulted.
            if (this.maxQuota != that.maxQuota)
                return false;
        }

        boolean this_present_minQuota = true;
        boolean that_present_minQuota = true;
        if (this_present_minQuota || that_present_minQuota) {
            if (!(this_present_minQuota && that_present_minQuota))
                return false;
            if (this.minQuota != that.minQuota)
                return false;
        }

        boolean this_present_solverCost = true;
        boolean that_present_solverCost = true;
        if (this_present_solverCost || that_present_solverCost) {
            if (!(this_present_solverCost && that_present_solverCost))
                return false;
            if (this.solverCost != that.solverCost)
                return false;
        }

        boolean this_present_maxEvictionQueueSize = true;
        boolean that_present_maxEvictionQueueSize = true;
        if (this_present_maxEvictionQueueSize || that_present_maxEvictionQueueSize) {
            if (!(this_present_maxEvictionQueueSize && that_present_maxEvictionQueueSize))
                return false;
            if (this.maxEvictionQueueSize != that.maxEvictionQueueSize)
                return false;
        }

        boolean this_present_maxWritebackQueueSize = true;
        boolean that_present_maxWritebackQueueSize = true;
        if (this_present_maxWritebackQueueSize || that_present_maxWritebackQueueSize) {
            if (!(this_present_maxWritebackQueueSize && that_present_maxWritebackQueueSize))
                return false;
            if (this.maxWritebackQueueSize != that.maxWritebackQueueSize)
                return false;
        }

        boolean this_present_evictionQueueSize = true;
        boolean that_present_evictionQueueSize = true;
        if (this_present_evictionQueueSize || that_present_evictionQueueSize) {
            if (!(this_present_evictionQueueSize && that_present_evictionQueueSize))
                return false;
            if (this.evictionQueueSize != that.evictionQueueSize)
                return false;
        }

        boolean this_present_writebackQueueSize = true;
        boolean that_present_writebackQueueSize = true;
        if (this_present_writebackQueueSize || that_present_writebackQueueSize) {
            if (!(this_present_writebackQueueSize && that_present_writebackQueueSize))
                return false;
            if (this.writebackQueueSize != that.writebackQueueSize)
                return false;
        }

        // Reached only when all 29 fields matched.
        return true;
    }

    /**
     * Returns 0 for every instance, which stays consistent with equals whatever the fields hold;
     * every instance therefore lands in the same bucket of a HashMap or HashSet.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Orders by fields in Thrift id order. For each field, an unset one sorts before a set one,
     * and values are compared only when both are set. Set bits matter here: two instances with
     * pinned false, one set and one not, compare as non-zero although equals returns true. A null
     * other throws NullPointerException at getClass.
     */
    @Override
    public int compareTo(EvictionGroup other) {
        // When other has a different runtime class, such as a subclass, the order falls back to
        // class names and no fields are examined.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        // The cast only serves the typed field access below; the parameter type already ensures an
        // EvictionGroup.
        EvictionGroup typedOther = (EvictionGroup)other;

        // Boolean order puts false before true: this.id null and other.id "a" gives
        // false.compareTo(true), a negative result, so this sorts first.
        lastComparison = Boolean.valueOf(isSetId()).compareTo(Boolean.valueOf(typedOther.isSetId()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetId()) {
            // Both ids are non-null here because their set states matched; TBaseHelper compares
            // the two strings.
            lastComparison = TBaseHelper.compareTo(this.id, typedOther.id);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetFiles()).compareTo(Boolean.valueOf(typedOther.isSetFiles()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetFiles()) {
            // List ordering is delegated to TBaseHelper's list comparison, reached only when both
            // lists are non-null.
            lastComparison = TBaseHelper.compareTo(this.files, typedOther.files);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetPinned()).compareTo(Boolean.valueOf(typedOther.isSetPinned()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetPinned()) {
            // Once both bits are set, false sorts before true.
            lastComparison = TBaseHelper.compareTo(this.pinned, typedOther.pinned);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetBytesCountedAgainstGroup()).compareTo(Boolean.valueOf(typedOther.isSetBytesCountedAgainstGroup()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetBytesCountedAgainstGroup()) {
            // Longs compare numerically, so a set value of -1 sorts before a set value of 0.
            lastComparison = TBaseHelper.compareTo(this.bytesCountedAgainstGroup, typedOther.bytesCountedAgainstGroup);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSomeFilePath()).compareTo(Boolean.valueOf(typedOther.isSetSomeFilePath()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSomeFilePath()) {
            // The paths are compared as strings only when both are set; an unset path already
            // ranked first above.
            lastComparison = TBaseHelper.compareTo(this.someFilePath, typedOther.someFilePath);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetReservedBytes()).compareTo(Boolean.valueOf(typedOther.isSetReservedBytes()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetReservedBytes()) {
            lastComparison = TBaseHelper.compareTo(this.reservedBytes, typedOther.reservedBytes);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetDirtyLogicalBlocks()).compareTo(Boolean.valueOf(typedOther.isSetDirtyLogicalBlocks()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetDirtyLogicalBlocks()) {
            lastComparison = TBaseHelper.compareTo(this.dirtyLogicalBlocks, typedOther.dirtyLogicalBlocks);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetAccessesInHistogram()).compareTo(Boolean.valueOf(typedOther.isSetAccessesInHistogram()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetAccessesInHistogram()) {
            lastComparison = TBaseHelper.compareTo(this.accessesInHistogram, typedOther.accessesInHistogram);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetWriteReservationSize()).compareTo(Boolean.valueOf(typedOther.isSetWriteReservationSize()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetWriteReservationSize()) {
            lastComparison = TBaseHelper.compareTo(this.writeReservationSize, typedOther.writeReservationSize);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetBlocksWritten()).compareTo(Boolean.valueOf(typedOther.isSetBlocksWritten()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetBlocksWritten()) {
            lastComparison = TBaseHelper.compareTo(this.blocksWritten, typedOther.blocksWritten);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetBlocksQueuedRatio()).compareTo(Boolean.valueOf(typedOther.isSetBlocksQueuedRatio()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetBlocksQueuedRatio()) {
            lastComparison = TBaseHelper.compareTo(this.blocksQueuedRatio, typedOther.blocksQueuedRatio);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetWriteReservationError()).compareTo(Boolean.valueOf(typedOther.isSetWriteReservationError()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetWriteReservationError()) {
            lastComparison = TBaseHelper.compareTo(this.writeReservationError, typedOther.writeReservationError);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetBytesEvicted()).compareTo(Boolean.valueOf(typedOther.isSetBytesEvicted()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetBytesEvicted()) {
            lastComparison = TBaseHelper.compareTo(this.bytesEvicted, typedOther.bytesEvicted);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetDedupedBytes()).compareTo(Boolean.valueOf(typedOther.isSetDedupedBytes()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetDedupedBytes()) {
            lastComparison = TBaseHelper.compareTo(this.dedupedBytes, typedOther.dedupedBytes);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetNonDedupedBytes()).compareTo(Boolean.valueOf(typedOther.isSetNonDedupedBytes()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetNonDedupedBytes()) {
            lastComparison = TBaseHelper.compareTo(this.nonDedupedBytes, typedOther.nonDedupedBytes);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetLiveLogicalBlocks()).compareTo(Boolean.valueOf(typedOther.isSetLiveLogicalBlocks()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetLiveLogicalBlocks()) {
            lastComparison = TBaseHelper.compareTo(this.liveLogicalBlocks, typedOther.liveLogicalBlocks);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetLiveCleanLogicalBlocks()).compareTo(Boolean.valueOf(typedOther.isSetLiveCleanLogicalBlocks()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetLiveCleanLogicalBlocks()) {
            lastComparison = TBaseHelper.compareTo(this.liveCleanLogicalBlocks, typedOther.liveCleanLogicalBlocks);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetLogicalUnsharedWrittenSize()).compareTo(Boolean.valueOf(typedOther.isSetLogicalUnsharedWrittenSize()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetLogicalUnsharedWrittenSize()) {
            lastComparison = TBaseHelper.compareTo(this.logicalUnsharedWrittenSize, typedOther.logicalUnsharedWrittenSize);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSharedSnapshotLogicalUnsharedWrittenSize()).compareTo(Boolean.valueOf(typedOther.isSetSharedSnapshotLogicalUnsharedWrittenSize()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSharedSnapshotLogicalUnsharedWrittenSize()) {
            lastComparison = TBaseHelper.compareTo(this.sharedSnapshotLogicalUnsharedWrittenSize, typedOther.sharedSnapshotLogicalUnsharedWrittenSize);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetLogicalBlocks()).compareTo(Boolean.valueOf(typedOther.isSetLogicalBlocks()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetLogicalBlocks()) {
            lastComparison = TBaseHelper.compareTo(this.logicalBlocks, typedOther.logicalBlocks);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetCleanLogicalBlocks()).compareTo(Boolean.valueOf(typedOther.isSetCleanLogicalBlocks()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetCleanLogicalBlocks()) {
            lastComparison = TBaseHelper.compareTo(this.cleanLogicalBlocks, typedOther.cleanLogicalBlocks);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetDiskIosPerFlashByte()).compareTo(Boolean.valueOf(typedOther.isSetDiskIosPerFlashByte()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetDiskIosPerFlashByte()) {
            lastComparison = TBaseHelper.compareTo(this.diskIosPerFlashByte, typedOther.diskIosPerFlashByte);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetMaxQuota()).compareTo(Boolean.valueOf(typedOther.isSetMaxQuota()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMaxQuota()) {
            lastComparison = TBaseHelper.compareTo(this.maxQuota, typedOther.maxQuota);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetMinQuota()).compareTo(Boolean.valueOf(typedOther.isSetMinQuota()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMinQuota()) {
            lastComparison = TBaseHelper.compareTo(this.minQuota, typedOther.minQuota);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSolverCost()).compareTo(Boolean.valueOf(typedOther.isSetSolverCost()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSolverCost()) {
            lastComparison = TBaseHelper.compareTo(this.solverCost, typedOther.solverCost);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetMaxEvictionQueueSize()).compareTo(Boolean.valueOf(typedOther.isSetMaxEvictionQueueSize()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMaxEvictionQueueSize()) {
            lastComparison = TBaseHelper.compareTo(this.maxEvictionQueueSize, typedOther.maxEvictionQueueSize);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetMaxWritebackQueueSize()).compareTo(Boolean.valueOf(typedOther.isSetMaxWritebackQueueSize()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMaxWritebackQueueSize()) {
            lastComparison = TBaseHelper.compareTo(this.maxWritebackQueueSize, typedOther.maxWritebackQueueSize);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetEvictionQueueSize()).compareTo(Boolean.valueOf(typedOther.isSetEvictionQueueSize()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetEvictionQueueSize()) {
            lastComparison = TBaseHelper.compareTo(this.evictionQueueSize, typedOther.evictionQueueSize);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetWritebackQueueSize()).compareTo(Boolean.valueOf(typedOther.isSetWritebackQueueSize()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetWritebackQueueSize()) {
            lastComparison = TBaseHelper.compareTo(this.writebackQueueSize, typedOther.writebackQueueSize);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Every field tied, so the two instances rank equal.
        return 0;
    }

    /**
     * Lookup hook that TBase requires; returns null for ids outside 1 to 29 rather than throwing.
     */
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    /**
     * Reads fields until STOP in whatever order they arrive, dispatching on Thrift id. A field
     * with an unknown id, or with a wire type that does not match, is skipped, so data carrying
     * extra or retyped fields still parses. Fields absent from the input keep their previous
     * values, because read does not clear the instance first.
     */
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true)
        {
            field = iprot.readFieldBegin();
            // STOP ends the struct. Any other header is followed by its value, which the switch
            // must either consume or skip to keep the stream aligned.
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id) {
                case 1: // ID
                    if (field.type == TType.STRING) {
                        // No set call is needed, because a non-null string already counts as set.
                        this.id = iprot.readString();
                    } else {
                        // skip consumes the mismatched value according to its declared wire type,
                        // so the next readFieldBegin starts at the next field.
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // FILES
                    if (field.type == TType.LIST) {
                        {
                            // The list header supplies the element count, which sizes the new
                            // ArrayList and bounds the loop; any earlier files list is replaced,
                            // not appended to.
                            TList _list0 = iprot.readListBegin();
                            this.files = new ArrayList<Long>(_list0.size);
                            for (int _i1 = 0; _i1 < _list0.size; ++_i1)
                            {
                                long _elem2;
                                // Each element is read as a 64-bit integer and boxed when added.
                                _elem2 = iprot.readI64();
                                this.files.add(_elem2);
                            }
                            // readListEnd must follow the elements, matching writeListEnd in
                            // write, before the field is closed.
                            iprot.readListEnd();
                        }
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // PINNED
                    if (field.type == TType.BOOL) {
                        this.pinned = iprot.readBool();
                        // Primitives need an explicit set call, because the value read may equal
                        // the default, false or 0, and would otherwise look the same as an absent
                        // field.
                        setPinnedIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4: // BYTES_COUNTED_AGAINST_GROUP
                    if (field.type == TType.I64) {
                        // Bit 1 is raised only after a value of the right type has actually been
                        // read.
                        this.bytesCountedAgainstGroup = iprot.readI64();
                        setBytesCountedAgainstGroupIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5: // SOME_FILE_PATH
                    if (field.type == TType.STRING) {
                        // A path on the wire replaces any earlier someFilePath; with no path on
                        // the wire, the old one stays.
                        this.someFilePath = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 6: // RESERVED_BYTES
                    if (field.type == TType.I64) {
                        this.reservedBytes = iprot.readI64();
                        setReservedBytesIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 7: // DIRTY_LOGICAL_BLOCKS
                    if (field.type == TType.I64) {
                        this.dirtyLogicalBlocks = iprot.readI64();
                        setDirtyLogicalBlocksIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 8: // ACCESSES_IN_HISTOGRAM
                    if (field.type == TType.I64) {
                        this.accessesInHistogram = iprot.readI64();
                        setAccessesInHistogramIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 9: // WRITE_RESERVATION_SIZE
                    if (field.type == TType.I64) {
                        this.writeReservationSize = iprot.readI64();
                        setWriteReservationSizeIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 10: // BLOCKS_WRITTEN
                    if (field.type == TType.I64) {
                        this.blocksWritten = iprot.readI64();
                        setBlocksWrittenIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 11: // BLOCKS_QUEUED_RATIO
                    if (field.type == TType.DOUBLE) {
                        // Matched only against a DOUBLE header; an I64 sent for this id is
                        // skipped, not converted.
                        this.blocksQueuedRatio = iprot.readDouble();
                        setBlocksQueuedRatioIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 12: // WRITE_RESERVATION_ERROR
                    if (field.type == TType.I64) {
                        this.writeReservationError = iprot.readI64();
                        setWriteReservationErrorIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 13: // BYTES_EVICTED
                    if (field.type == TType.I64) {
                        this.bytesEvicted = iprot.readI64();
                        setBytesEvictedIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 14: // DEDUPED_BYTES
                    if (field.type == TType.I64) {
                        this.dedupedBytes = iprot.readI64();
                        setDedupedBytesIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 15: // NON_DEDUPED_BYTES
                    if (field.type == TType.I64) {
                        this.nonDedupedBytes = iprot.readI64();
                        setNonDedupedBytesIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 16: // LIVE_LOGICAL_BLOCKS
                    if (field.type == TType.I64) {
                        this.liveLogicalBlocks = iprot.readI64();
                        setLiveLogicalBlocksIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 17: // LIVE_CLEAN_LOGICAL_BLOCKS
                    if (field.type == TType.I64) {
                        this.liveCleanLogicalBlocks = iprot.readI64();
                        setLiveCleanLogicalBlocksIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 18: // LOGICAL_UNSHARED_WRITTEN_SIZE
                    if (field.type == TType.I64) {
                        this.logicalUnsharedWrittenSize = iprot.readI64();
                        setLogicalUnsharedWrittenSizeIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 19: // SHARED_SNAPSHOT_LOGICAL_UNSHARED_WRITTEN_SIZE
                    if (field.type == TType.I64) {
                        this.sharedSnapshotLogicalUnsharedWrittenSize = iprot.readI64();
                        setSharedSnapshotLogicalUnsharedWrittenSizeIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 20: // LOGICAL_BLOCKS
                    if (field.type == TType.I64) {
                        this.logicalBlocks = iprot.readI64();
                        setLogicalBlocksIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 21: // CLEAN_LOGICAL_BLOCKS
                    if (field.type == TType.I64) {
                        this.cleanLogicalBlocks = iprot.readI64();
                        setCleanLogicalBlocksIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 22: // DISK_IOS_PER_FLASH_BYTE
                    if (field.type == TType.DOUBLE) {
                        // diskIosPerFlashByte is likewise read only from a DOUBLE header.
                        this.diskIosPerFlashByte = iprot.readDouble();
                        setDiskIosPerFlashByteIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 23: // MAX_QUOTA
                    if (field.type == TType.I64) {
                        this.maxQuota = iprot.readI64();
                        setMaxQuotaIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 24: // MIN_QUOTA
                    if (field.type == TType.I64) {
                        this.minQuota = iprot.readI64();
                        setMinQuotaIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 25: // SOLVER_COST
                    if (field.type == TType.I64) {
                        this.solverCost = iprot.readI64();
                        setSolverCostIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 26: // MAX_EVICTION_QUEUE_SIZE
                    if (field.type == TType.I64) {
                        this.maxEvictionQueueSize = iprot.readI64();
                        setMaxEvictionQueueSizeIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 27: // MAX_WRITEBACK_QUEUE_SIZE
                    if (field.type == TType.I64) {
                        this.maxWritebackQueueSize = iprot.readI64();
                        setMaxWritebackQueueSizeIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 28: // EVICTION_QUEUE_SIZE
                    if (field.type == TType.I64) {
                        this.evictionQueueSize = iprot.readI64();
                        setEvictionQueueSizeIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 29: // WRITEBACK_QUEUE_SIZE
                    if (field.type == TType.I64) {
                        this.writebackQueueSize = iprot.readI64();
                        setWritebackQueueSizeIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    // Unknown ids, including 0 and anything above 29, are consumed and dropped.
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // Closes each field before the next header is read.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
        // validate runs after the whole struct has been read; with no required fields, it accepts
        // any combination.
        validate();
    }

    /**
     * Writes object fields only when non-null but writes all 26 primitives every time, whatever
     * their set bits say. A round trip therefore turns unset primitives into set ones: a fresh
     * instance written and read back has every primitive set to 0 or false, while id, files and
     * someFilePath stay unset.
     */
    public void write(TProtocol oprot) throws TException {
        // validate is called before any bytes go out, so a failing check would leave the output
        // untouched.
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        // A null id writes no header at all, so on the reading side id keeps whatever it held.
        if (this.id != null) {
            oprot.writeFieldBegin(ID_FIELD_DESC);
            oprot.writeString(this.id);
            oprot.writeFieldEnd();
        }
        if (this.files != null) {
            oprot.writeFieldBegin(FILES_FIELD_DESC);
            {
                // The header declares I64 elements and the current size, so the loop must write
                // exactly that many elements. The list must not change size during write, and a
                // null element would throw NullPointerException when unboxed to long.
                oprot.writeListBegin(new TList(TType.I64, this.files.size()));
                for (long _iter3 : this.files)
                {
                    oprot.writeI64(_iter3);
                }
                oprot.writeListEnd();
            }
            oprot.writeFieldEnd();
        }
        // Primitives get no null or set-bit check: pinned is always written, as false when never
        // set.
        oprot.writeFieldBegin(PINNED_FIELD_DESC);
        oprot.writeBool(this.pinned);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(BYTES_COUNTED_AGAINST_GROUP_FIELD_DESC);
        oprot.writeI64(this.bytesCountedAgainstGroup);
        oprot.writeFieldEnd();
        // Same null rule as id: an absent path sends no header.
        if (this.someFilePath != null) {
            oprot.writeFieldBegin(SOME_FILE_PATH_FIELD_DESC);
            oprot.writeString(this.someFilePath);
            oprot.writeFieldEnd();
        }
        // Every remaining primitive follows in id order; read accepts any order, so this sequence
        // is not something read depends on.
        oprot.writeFieldBegin(RESERVED_BYTES_FIELD_DESC);
        oprot.writeI64(this.reservedBytes);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(DIRTY_LOGICAL_BLOCKS_FIELD_DESC);
        oprot.writeI64(this.dirtyLogicalBlocks);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(ACCESSES_IN_HISTOGRAM_FIELD_DESC);
        oprot.writeI64(this.accessesInHistogram);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(WRITE_RESERVATION_SIZE_FIELD_DESC);
        oprot.writeI64(this.writeReservationSize);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(BLOCKS_WRITTEN_FIELD_DESC);
        oprot.writeI64(this.blocksWritten);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(BLOCKS_QUEUED_RATIO_FIELD_DESC);
        oprot.writeDouble(this.blocksQueuedRatio);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(WRITE_RESERVATION_ERROR_FIELD_DESC);
        oprot.writeI64(this.writeReservationError);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(BYTES_EVICTED_FIELD_DESC);
        oprot.writeI64(this.bytesEvicted);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(DEDUPED_BYTES_FIELD_DESC);
        oprot.writeI64(this.dedupedBytes);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(NON_DEDUPED_BYTES_FIELD_DESC);
        oprot.writeI64(this.nonDedupedBytes);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(LIVE_LOGICAL_BLOCKS_FIELD_DESC);
        oprot.writeI64(this.liveLogicalBlocks);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(LIVE_CLEAN_LOGICAL_BLOCKS_FIELD_DESC);
        oprot.writeI64(this.liveCleanLogicalBlocks);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(LOGICAL_UNSHARED_WRITTEN_SIZE_FIELD_DESC);
        oprot.writeI64(this.logicalUnsharedWrittenSize);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(SHARED_SNAPSHOT_LOGICAL_UNSHARED_WRITTEN_SIZE_FIELD_DESC);
        oprot.writeI64(this.sharedSnapshotLogicalUnsharedWrittenSize);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(LOGICAL_BLOCKS_FIELD_DESC);
        oprot.writeI64(this.logicalBlocks);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(CLEAN_LOGICAL_BLOCKS_FIELD_DESC);
        oprot.writeI64(this.cleanLogicalBlocks);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(DISK_IOS_PER_FLASH_BYTE_FIELD_DESC);
        oprot.writeDouble(this.diskIosPerFlashByte);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(MAX_QUOTA_FIELD_DESC);
        oprot.writeI64(this.maxQuota);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(MIN_QUOTA_FIELD_DESC);
        oprot.writeI64(this.minQuota);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(SOLVER_COST_FIELD_DESC);
        oprot.writeI64(this.solverCost);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(MAX_EVICTION_QUEUE_SIZE_FIELD_DESC);
        oprot.writeI64(this.maxEvictionQueueSize);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(MAX_WRITEBACK_QUEUE_SIZE_FIELD_DESC);
        oprot.writeI64(this.maxWritebackQueueSize);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(EVICTION_QUEUE_SIZE_FIELD_DESC);
        oprot.writeI64(this.evictionQueueSize);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(WRITEBACK_QUEUE_SIZE_FIELD_DESC);
        oprot.writeI64(this.writebackQueueSize);
        oprot.writeFieldEnd();
        // The STOP marker is what ends read's loop; it must come after the last field and before
        // writeStructEnd.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Lists every field in Thrift id order as name:value separated by commas. Absent object fields
     * print as null, and primitives print their current value, set or not. A fresh instance starts
     * "EvictionGroup(id:null, files:null, pinned:false, bytesCountedAgainstGroup:0".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("EvictionGroup(");
        boolean first = true;

        sb.append("id:");
        if (this.id == null) {
            sb.append("null");
        } else {
            sb.append(this.id);
        }
        // first becomes false right after the first entry, so every later field gets a comma
        // prefix and the first does not.
        first = false;
        if (!first) sb.append(", ");
        sb.append("files:");
        if (this.files == null) {
            sb.append("null");
        } else {
            // The list prints through its own toString, for example [7, 9].
            sb.append(this.files);
        }
        first = false;
        if (!first) sb.append(", ");
        sb.append("pinned:");
        // Primitive values go through StringBuilder's append overloads, so doubles appear in
        // Java's default form, such as 0.0 or NaN.
        sb.append(this.pinned);
        first = false;
        if (!first) sb.append(", ");
        sb.append("bytesCountedAgainstGroup:");
        sb.append(this.bytesCountedAgainstGroup);
        first = false;
        if (!first) sb.append(", ");
        sb.append("someFilePath:");
        if (this.someFilePath == null) {
            sb.append("null");
        } else {
            sb.append(this.someFilePath);
        }
        first = false;
        if (!first) sb.append(", ");
        sb.append("reservedBytes:");
        sb.append(this.reservedBytes);
        first = false;
        if (!first) sb.append(", ");
        sb.append("dirtyLogicalBlocks:");
        sb.append(this.dirtyLogicalBlocks);
        first = false;
        if (!first) sb.append(", ");
        sb.append("accessesInHistogram:");
        sb.append(this.accessesInHistogram);
        first = false;
        if (!first) sb.append(", ");
        sb.append("writeReservationSize:");
        sb.append(this.writeReservationSize);
        first = false;
        if (!first) sb.append(", ");
        sb.append("blocksWritten:");
        sb.append(this.blocksWritten);
        first = false;
        if (!first) sb.append(", ");
        sb.append("blocksQueuedRatio:");
        sb.append(this.blocksQueuedRatio);
        first = false;
        if (!first) sb.append(", ");
        sb.append("writeReservationError:");
        sb.append(this.writeReservationError);
        first = false;
        if (!first) sb.append(", ");
        sb.append("bytesEvicted:");
        sb.append(this.bytesEvicted);
        first = false;
        if (!first) sb.append(", ");
        sb.append("dedupedBytes:");
        sb.append(this.dedupedBytes);
        first = false;
        if (!first) sb.append(", ");
        sb.append("nonDedupedBytes:");
        sb.append(this.nonDedupedBytes);
        first = false;
        if (!first) sb.append(", ");
        sb.append("liveLogicalBlocks:");
        sb.append(this.liveLogicalBlocks);
        first = false;
        if (!first) sb.append(", ");
        sb.append("liveCleanLogicalBlocks:");
        sb.append(this.liveCleanLogicalBlocks);
        first = false;
        if (!first) sb.append(", ");
        sb.append("logicalUnsharedWrittenSize:");
        sb.append(this.logicalUnsharedWrittenSize);
        first = false;
        if (!first) sb.append(", ");
        sb.append("sharedSnapshotLogicalUnsharedWrittenSize:");
        sb.append(this.sharedSnapshotLogicalUnsharedWrittenSize);
        first = false;
        if (!first) sb.append(", ");
        sb.append("logicalBlocks:");
        sb.append(this.logicalBlocks);
        first = false;
        if (!first) sb.append(", ");
        sb.append("cleanLogicalBlocks:");
        sb.append(this.cleanLogicalBlocks);
        first = false;
        if (!first) sb.append(", ");
        sb.append("diskIosPerFlashByte:");
        sb.append(this.diskIosPerFlashByte);
        first = false;
        if (!first) sb.append(", ");
        sb.append("maxQuota:");
        sb.append(this.maxQuota);
        first = false;
        if (!first) sb.append(", ");
        sb.append("minQuota:");
        sb.append(this.minQuota);
        first = false;
        if (!first) sb.append(", ");
        sb.append("solverCost:");
        sb.append(this.solverCost);
        first = false;
        if (!first) sb.append(", ");
        sb.append("maxEvictionQueueSize:");
        sb.append(this.maxEvictionQueueSize);
        first = false;
        if (!first) sb.append(", ");
        sb.append("maxWritebackQueueSize:");
        sb.append(this.maxWritebackQueueSize);
        first = false;
        if (!first) sb.append(", ");
        sb.append("evictionQueueSize:");
        sb.append(this.evictionQueueSize);
        first = false;
        if (!first) sb.append(", ");
        sb.append("writebackQueueSize:");
        sb.append(this.writebackQueueSize);
        first = false;
        // No trailing comma appears, because each separator is written before its field rather
        // than after.
        sb.append(")");
        return sb.toString();
    }

    /**
     * Called by both read and write; it accepts every state because no field is declared required.
     */
    public void validate() throws TException {
        // no required fields
    }

    /**
     * Java serialization hook that writes the object as a compact-protocol Thrift struct straight
     * onto the ObjectOutputStream. A TException is wrapped in IOException to fit the hook's
     * signature, and readObject must use the same protocol to read it back.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    /**
     * Mirror of writeObject that rebuilds every field by reading the compact-protocol struct from
     * the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
            __isset_bit_vector = new BitSet(1);
            // read's set calls write into the vector, so it has to be non-null before read starts;
            // BitSet grows past its initial size of 1 as higher bits are set.
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            // A truncated or malformed stream makes read throw TException, which reaches the
            // deserializer as IOException.
            throw new IOException(te);
        }
    }

}
