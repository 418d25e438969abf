/*
 * Holds five 64-bit replication byte counters as a Thrift struct and moves them to and from a
 * TProtocol. Each counter has a public field plus a bit in one shared BitSet that records whether
 * it was assigned; constructors, setters and read set the bits, and unset and clear drop them. The
 * nested _Fields enum maps numeric ids and names to counters, and the generic setFieldValue,
 * getFieldValue and isSet dispatch on it. write always emits all five counters, and read accepts
 * them in any order and skips what it doesn't know. Java serialization reuses the same read and
 * write path through the compact protocol.
 */
package com.pelvemex.ipc.generated;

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
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Instances are mutable. The public fields can be assigned directly, but that bypasses the isset
 * bits, so after a direct assignment isSetX() still reports the old state and compareTo treats the
 * field as unset.
 */
public class ReplBasicStats implements TBase<ReplBasicStats, ReplBasicStats._Fields>, java.io.Serializable, Cloneable {
    /**
     * Struct descriptor handed to writeStructBegin; only its name is carried.
     */
    private static final TStruct STRUCT_DESC = new TStruct("ReplBasicStats");

    /**
     * Each descriptor pairs a field name with wire type I64 and a numeric id. The ids 1 to 5 must
     * stay equal to the case labels in read and in _Fields.findByThriftId, or written data would
     * not be recognised when read back.
     */
    private static final TField LOGICAL_BYTES_REPLICATED_FIELD_DESC = new TField("logicalBytesReplicated", TType.I64,
            (short) 1);
    private static final TField LOGICAL_BYTES_REPLICATED_POST_DEDUP_FIELD_DESC = new TField("logicalBytesReplicatedPostDedup",
            TType.I64, (short) 2);
    private static final TField COMPRESSED_DATA_BYTES_REPLICATED_FIELD_DESC = new TField("compressedDataBytesReplicated",
            TType.I64, (short) 3);
    private static final TField PHYSICAL_BYTES_REPLICATED_FIELD_DESC = new TField("physicalBytesReplicated", TType.I64,
            (short) 4);
    private static final TField LOGICAL_BYTES_REMAINING_FIELD_DESC = new TField("logicalBytesRemaining", TType.I64,
            (short) 5);

    /**
     * Plain Java longs default to 0, so a fresh or cleared struct reads as all zeros whether or
     * not the bits are set.
     */
    public long logicalBytesReplicated;
    public long logicalBytesReplicatedPostDedup;
    public long compressedDataBytesReplicated;
    public long physicalBytesReplicated;
    public long logicalBytesRemaining;

    /**
     * The set of fields this struct contains, along with convenience methods for finding and manipulating them.
     */
    public enum _Fields implements TFieldIdEnum {
        LOGICAL_BYTES_REPLICATED((short) 1, "logicalBytesReplicated"),
        LOGICAL_BYTES_REPLICATED_POST_DEDUP((short) 2, "logicalBytesReplicatedPostDedup"),
        COMPRESSED_DATA_BYTES_REPLICATED((short) 3, "compressedDataBytesReplicated"),
        PHYSICAL_BYTES_REPLICATED((short) 4, "physicalBytesReplicated"),
        LOGICAL_BYTES_REMAINING((short) 5, "logicalBytesRemaining");

        /**
         * Name-to-constant index used by findByName, filled once when the enum class initialises.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            // The static block runs after every constant has been constructed, so getFieldName
            // already returns each constant's name here.
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         */
        public static _Fields findByThriftId(int fieldId) {
            // Ids outside 1 to 5 return null rather than failing, which lets read and fieldForId
            // treat unknown ids as data to skip.
            switch (fieldId) {
                case 1: // LOGICAL_BYTES_REPLICATED
                    return LOGICAL_BYTES_REPLICATED;
                case 2: // LOGICAL_BYTES_REPLICATED_POST_DEDUP
                    return LOGICAL_BYTES_REPLICATED_POST_DEDUP;
                case 3: // COMPRESSED_DATA_BYTES_REPLICATED
                    return COMPRESSED_DATA_BYTES_REPLICATED;
                case 4: // PHYSICAL_BYTES_REPLICATED
                    return PHYSICAL_BYTES_REPLICATED;
                case 5: // LOGICAL_BYTES_REMAINING
                    return LOGICAL_BYTES_REMAINING;
                default:
                    return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            // Turns the null from findByThriftId into an exception for callers that require a
            // known id, e.g. findByThriftIdOrThrow(9) throws "Field 9 doesn't exist!".
            if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not found.
         */
        public static _Fields findByName(String name) {
            // Exact, case-sensitive match on the field names; any other string, including null,
            // gives null.
            return byName.get(name);
        }

        private final short _thriftId;
        private final String _fieldName;

        _Fields(short thriftId, String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return _thriftId;
        }

        public String getFieldName() {
            return _fieldName;
        }
    }

    // isset id assignments
    private static final int __LOGICALBYTESREPLICATED_ISSET_ID = 0;
    private static final int __LOGICALBYTESREPLICATEDPOSTDEDUP_ISSET_ID = 1;
    private static final int __COMPRESSEDDATABYTESREPLICATED_ISSET_ID = 2;
    private static final int __PHYSICALBYTESREPLICATED_ISSET_ID = 3;
    private static final int __LOGICALBYTESREMAINING_ISSET_ID = 4;
    /**
     * One bit per counter, indexed by the ISSET_ID constants 0 to 4. A bit stays false until that
     * counter is assigned through a constructor, setter, setFieldValue or read.
     */
    private BitSet __isset_bit_vector = new BitSet(5);

    /**
     * Read-only view of each field's metadata, keyed by _Fields in enum order; every counter is an
     * I64 with DEFAULT requirement.
     */
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    static {
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        tmpMap.put(_Fields.LOGICAL_BYTES_REPLICATED,
                new FieldMetaData("logicalBytesReplicated", TFieldRequirementType.DEFAULT,
                        new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.LOGICAL_BYTES_REPLICATED_POST_DEDUP,
                new FieldMetaData("logicalBytesReplicatedPostDedup", TFieldRequirementType.DEFAULT,
                        new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.COMPRESSED_DATA_BYTES_REPLICATED,
                new FieldMetaData("compressedDataBytesReplicated", TFieldRequirementType.DEFAULT,
                        new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.PHYSICAL_BYTES_REPLICATED,
                new FieldMetaData("physicalBytesReplicated", TFieldRequirementType.DEFAULT,
                        new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.LOGICAL_BYTES_REMAINING,
                new FieldMetaData("logicalBytesRemaining", TFieldRequirementType.DEFAULT,
                        new FieldValueMetaData(TType.I64)));
        // Wrapped as unmodifiable before publishing, so callers of metaDataMap cannot alter the
        // shared table.
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Registers this class's metadata in Thrift's global registry during class initialisation,
        // so it is available as soon as the class is loaded.
        FieldMetaData.addStructMetaDataMap(ReplBasicStats.class, metaDataMap);
    }

    /**
     * Leaves all five counters at 0 with no isset bit set.
     */
    public ReplBasicStats() {
    }

    public ReplBasicStats(
            long logicalBytesReplicated,
            long logicalBytesReplicatedPostDedup,
            long compressedDataBytesReplicated,
            long physicalBytesReplicated,
            long logicalBytesRemaining) {
        // Each assignment is followed by its isset call, so all five bits end up true even for
        // zero values; new ReplBasicStats(0,0,0,0,0) is not the same as new ReplBasicStats() for
        // compareTo.
        this();
        this.logicalBytesReplicated = logicalBytesReplicated;
        setLogicalBytesReplicatedIsSet(true);
        this.logicalBytesReplicatedPostDedup = logicalBytesReplicatedPostDedup;
        setLogicalBytesReplicatedPostDedupIsSet(true);
        this.compressedDataBytesReplicated = compressedDataBytesReplicated;
        setCompressedDataBytesReplicatedIsSet(true);
        this.physicalBytesReplicated = physicalBytesReplicated;
        setPhysicalBytesReplicatedIsSet(true);
        this.logicalBytesRemaining = logicalBytesRemaining;
        setLogicalBytesRemainingIsSet(true);
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public ReplBasicStats(ReplBasicStats other) {
        // Copies the other object's bits into this object's own BitSet instead of sharing the
        // reference, so set or unset on either copy leaves the other alone.
        __isset_bit_vector.clear();
        __isset_bit_vector.or(other.__isset_bit_vector);
        // All fields are primitive longs, so copying them by value is already a full deep copy.
        this.logicalBytesReplicated = other.logicalBytesReplicated;
        this.logicalBytesReplicatedPostDedup = other.logicalBytesReplicatedPostDedup;
        this.compressedDataBytesReplicated = other.compressedDataBytesReplicated;
        this.physicalBytesReplicated = other.physicalBytesReplicated;
        this.logicalBytesRemaining = other.logicalBytesRemaining;
    }

    /**
     * Returns an independent copy with the same values and the same isset bits.
     */
    public ReplBasicStats deepCopy() {
        return new ReplBasicStats(this);
    }

    @Override
    public void clear() {
        // Resets every counter to 0 and drops every isset bit, returning the object to the no-arg
        // constructor's state.
        setLogicalBytesReplicatedIsSet(false);
        this.logicalBytesReplicated = 0;
        setLogicalBytesReplicatedPostDedupIsSet(false);
        this.logicalBytesReplicatedPostDedup = 0;
        setCompressedDataBytesReplicatedIsSet(false);
        this.compressedDataBytesReplicated = 0;
        setPhysicalBytesReplicatedIsSet(false);
        this.physicalBytesReplicated = 0;
        setLogicalBytesRemainingIsSet(false);
        this.logicalBytesRemaining = 0;
    }

    public long getLogicalBytesReplicated() {
        return this.logicalBytesReplicated;
    }

    /**
     * Stores the value, marks it set and returns this, so setters can be chained, e.g. new
     * ReplBasicStats().setLogicalBytesReplicated(10).setLogicalBytesRemaining(5).
     */
    public ReplBasicStats setLogicalBytesReplicated(long logicalBytesReplicated) {
        this.logicalBytesReplicated = logicalBytesReplicated;
        setLogicalBytesReplicatedIsSet(true);
        return this;
    }

    /**
     * Only clears the bit; the stored value is kept, so getLogicalBytesReplicated() still returns
     * it and write still sends it.
     */
    public void unsetLogicalBytesReplicated() {
        __isset_bit_vector.clear(__LOGICALBYTESREPLICATED_ISSET_ID);
    }

    /**
     * Returns true if field logicalBytesReplicated is set (has been assigned a value) and false otherwise
     */
    public boolean isSetLogicalBytesReplicated() {
        return __isset_bit_vector.get(__LOGICALBYTESREPLICATED_ISSET_ID);
    }

    /**
     * Flips only the bit for this counter and never touches the value; the constructors, clear and
     * read use it to keep the bit in step with assignments.
     */
    public void setLogicalBytesReplicatedIsSet(boolean value) {
        __isset_bit_vector.set(__LOGICALBYTESREPLICATED_ISSET_ID, value);
    }

    public long getLogicalBytesReplicatedPostDedup() {
        return this.logicalBytesReplicatedPostDedup;
    }

    public ReplBasicStats setLogicalBytesReplicatedPostDedup(long logicalBytesReplicatedPostDedup) {
        this.logicalBytesReplicatedPostDedup = logicalBytesReplicatedPostDedup;
        setLogicalBytesReplicatedPostDedupIsSet(true);
        return this;
    }

    /**
     * Like the other unset methods, keeps the stored number; only presence is dropped.
     */
    public void unsetLogicalBytesReplicatedPostDedup() {
        __isset_bit_vector.clear(__LOGICALBYTESREPLICATEDPOSTDEDUP_ISSET_ID);
    }

    /**
     * Returns true if field logicalBytesReplicatedPostDedup is set (has been assigned a value) and false otherwise
     */
    public boolean isSetLogicalBytesReplicatedPostDedup() {
        return __isset_bit_vector.get(__LOGICALBYTESREPLICATEDPOSTDEDUP_ISSET_ID);
    }

    public void setLogicalBytesReplicatedPostDedupIsSet(boolean value) {
        __isset_bit_vector.set(__LOGICALBYTESREPLICATEDPOSTDEDUP_ISSET_ID, value);
    }

    public long getCompressedDataBytesReplicated() {
        return this.compressedDataBytesReplicated;
    }

    public ReplBasicStats setCompressedDataBytesReplicated(long compressedDataBytesReplicated) {
        this.compressedDataBytesReplicated = compressedDataBytesReplicated;
        setCompressedDataBytesReplicatedIsSet(true);
        return this;
    }

    /**
     * Bit 2 is cleared; the counter value stays as it was.
     */
    public void unsetCompressedDataBytesReplicated() {
        __isset_bit_vector.clear(__COMPRESSEDDATABYTESREPLICATED_ISSET_ID);
    }

    /**
     * Returns true if field compressedDataBytesReplicated is set (has been assigned a value) and false otherwise
     */
    public boolean isSetCompressedDataBytesReplicated() {
        return __isset_bit_vector.get(__COMPRESSEDDATABYTESREPLICATED_ISSET_ID);
    }

    public void setCompressedDataBytesReplicatedIsSet(boolean value) {
        __isset_bit_vector.set(__COMPRESSEDDATABYTESREPLICATED_ISSET_ID, value);
    }

    public long getPhysicalBytesReplicated() {
        return this.physicalBytesReplicated;
    }

    public ReplBasicStats setPhysicalBytesReplicated(long physicalBytesReplicated) {
        this.physicalBytesReplicated = physicalBytesReplicated;
        setPhysicalBytesReplicatedIsSet(true);
        return this;
    }

    /**
     * Bit 3 is cleared; the counter value stays as it was.
     */
    public void unsetPhysicalBytesReplicated() {
        __isset_bit_vector.clear(__PHYSICALBYTESREPLICATED_ISSET_ID);
    }

    /**
     * Returns true if field physicalBytesReplicated is set (has been assigned a value) and false otherwise
     */
    public boolean isSetPhysicalBytesReplicated() {
        return __isset_bit_vector.get(__PHYSICALBYTESREPLICATED_ISSET_ID);
    }

    public void setPhysicalBytesReplicatedIsSet(boolean value) {
        __isset_bit_vector.set(__PHYSICALBYTESREPLICATED_ISSET_ID, value);
    }

    public long getLogicalBytesRemaining() {
        return this.logicalBytesRemaining;
    }

    public ReplBasicStats setLogicalBytesRemaining(long logicalBytesRemaining) {
        this.logicalBytesRemaining = logicalBytesRemaining;
        setLogicalBytesRemainingIsSet(true);
        return this;
    }

    /**
     * Bit 4 is cleared; the counter value stays as it was.
     */
    public void unsetLogicalBytesRemaining() {
        __isset_bit_vector.clear(__LOGICALBYTESREMAINING_ISSET_ID);
    }

    /**
     * Returns true if field logicalBytesRemaining is set (has been assigned a value) and false otherwise
     */
    public boolean isSetLogicalBytesRemaining() {
        return __isset_bit_vector.get(__LOGICALBYTESREMAINING_ISSET_ID);
    }

    public void setLogicalBytesRemainingIsSet(boolean value) {
        __isset_bit_vector.set(__LOGICALBYTESREMAINING_ISSET_ID, value);
    }

    /**
     * Generic setter keyed by _Fields. A null value unsets the field without zeroing it; any
     * non-null value must be a Long or the cast throws ClassCastException. A null field makes the
     * switch throw NullPointerException.
     */
    public void setFieldValue(_Fields field, Object value) {
        switch (field) {
            case LOGICAL_BYTES_REPLICATED:
                if (value == null) {
                    unsetLogicalBytesReplicated();
                } else {
                    // Auto-unboxes the Long and goes through the typed setter, so the isset bit is
                    // raised the same way as a direct call.
                    setLogicalBytesReplicated((Long) value);
                }
                break;

            case LOGICAL_BYTES_REPLICATED_POST_DEDUP:
                if (value == null) {
                    unsetLogicalBytesReplicatedPostDedup();
                } else {
                    setLogicalBytesReplicatedPostDedup((Long) value);
                }
                break;

            case COMPRESSED_DATA_BYTES_REPLICATED:
                if (value == null) {
                    unsetCompressedDataBytesReplicated();
                } else {
                    setCompressedDataBytesReplicated((Long) value);
                }
                break;

            case PHYSICAL_BYTES_REPLICATED:
                if (value == null) {
                    unsetPhysicalBytesReplicated();
                } else {
                    setPhysicalBytesReplicated((Long) value);
                }
                break;

            case LOGICAL_BYTES_REMAINING:
                if (value == null) {
                    unsetLogicalBytesRemaining();
                } else {
                    setLogicalBytesRemaining((Long) value);
                }
                break;

        }
    }

    /**
     * Boxes the current value whether or not its bit is set, so an unset field comes back as its
     * stored number, usually 0, never as null.
     */
    public Object getFieldValue(_Fields field) {
        switch (field) {
            case LOGICAL_BYTES_REPLICATED:
                return Long.valueOf(getLogicalBytesReplicated());

            case LOGICAL_BYTES_REPLICATED_POST_DEDUP:
                return Long.valueOf(getLogicalBytesReplicatedPostDedup());

            case COMPRESSED_DATA_BYTES_REPLICATED:
                return Long.valueOf(getCompressedDataBytesReplicated());

            case PHYSICAL_BYTES_REPLICATED:
                return Long.valueOf(getPhysicalBytesReplicated());

            case LOGICAL_BYTES_REMAINING:
                return Long.valueOf(getLogicalBytesRemaining());

        }
        // Reached only if a _Fields constant has no case above; every current constant returns
        // first.
        throw new IllegalStateException();
    }

    /**
     * Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise
     */
    public boolean isSet(_Fields field) {
        // Rejects null explicitly with IllegalArgumentException before the switch would otherwise
        // fail on it.
        if (field == null) {
            throw new IllegalArgumentException();
        }

        switch (field) {
            case LOGICAL_BYTES_REPLICATED:
                return isSetLogicalBytesReplicated();
            case LOGICAL_BYTES_REPLICATED_POST_DEDUP:
                return isSetLogicalBytesReplicatedPostDedup();
            case COMPRESSED_DATA_BYTES_REPLICATED:
                return isSetCompressedDataBytesReplicated();
            case PHYSICAL_BYTES_REPLICATED:
                return isSetPhysicalBytesReplicated();
            case LOGICAL_BYTES_REMAINING:
                return isSetLogicalBytesRemaining();
        }
        // Like getFieldValue, only reachable for a constant that has no case above.
        throw new IllegalStateException();
    }

    /**
     * Delegates to the typed overload for any ReplBasicStats, including subclasses; every other
     * type, and null, is unequal.
     */
    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        if (that instanceof ReplBasicStats)
            return this.equals((ReplBasicStats) that);
        return false;
    }

    public boolean equals(ReplBasicStats that) {
        if (that == null)
            return false;

        // Both presence flags are constant true for every field, so each block reduces to
        // comparing the two long values; the isset bits play no part in equality.
        boolean this_present_logicalBytesReplicated = true;
        boolean that_present_logicalBytesReplicated = true;
        if (this_present_logicalBytesReplicated || that_present_logicalBytesReplicated) {
            if (!(this_present_logicalBytesReplicated && that_present_logicalBytesReplicated))
                return false;
            // First mismatch decides, e.g. counters 100 and 101 return false without looking at
            // the later fields.
            if (this.logicalBytesReplicated != that.logicalBytesReplicated)
                return false;
        }

        boolean this_present_logicalBytesReplicatedPostDedup = true;
        boolean that_present_logicalBytesReplicatedPostDedup = true;
        if (this_present_logicalBytesReplicatedPostDedup || that_present_logicalBytesReplicatedPostDedup) {
            if (!(this_present_logicalBytesReplicatedPostDedup && that_present_logicalBytesReplicatedPostDedup))
                return false;
            if (this.logicalBytesReplicatedPostDedup != that.logicalBytesReplicatedPostDedup)
                return false;
        }

        boolean this_present_compressedDataBytesReplicated = true;
        boolean that_present_compressedDataBytesReplicated = true;
        if (this_present_compressedDataBytesReplicated || that_present_compressedDataBytesReplicated) {
            if (!(this_present_compressedDataBytesReplicated && that_present_compressedDataBytesReplicated))
                return false;
            if (this.compressedDataBytesReplicated != that.compressedDataBytesReplicated)
                return false;
        }

        boolean this_present_physicalBytesReplicated = true;
        boolean that_present_physicalBytesReplicated = true;
        if (this_present_physicalBytesReplicated || that_present_physicalBytesReplicated) {
            if (!(this_present_physicalBytesReplicated && that_present_physicalBytesReplicated))
                return false;
            if (this.physicalBytesReplicated != that.physicalBytesReplicated)
                return false;
        }

        boolean this_present_logicalBytesRemaining = true;
        boolean that_present_logicalBytesRemaining = true;
        if (this_present_logicalBytesRemaining || that_present_logicalBytesRemaining) {
            if (!(this_present_logicalBytesRemaining && that_present_logicalBytesRemaining))
                return false;
            if (this.logicalBytesRemaining != that.logicalBytesRemaining)
                return false;
        }

        // All five pairs of values matched.
        return true;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Orders first by class name when the runtime classes differ. A null argument throws
     * NullPointerException at other.getClass().
     */
    public int compareTo(ReplBasicStats other) {
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        // The cast can't fail because other is already declared as ReplBasicStats.
        ReplBasicStats typedOther = (ReplBasicStats) other;

        // Presence is compared before values. Boolean false sorts before true, so an object with
        // the field unset sorts before one with it set, e.g. unset versus set to -5 gives a
        // negative result.
        lastComparison = Boolean.valueOf(isSetLogicalBytesReplicated())
                .compareTo(Boolean.valueOf(typedOther.isSetLogicalBytesReplicated()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetLogicalBytesReplicated()) {
            // Values are compared only when both sides have the bit set; when both are unset the
            // stored numbers are ignored and comparison moves to the next field.
            lastComparison = TBaseHelper.compareTo(this.logicalBytesReplicated, typedOther.logicalBytesReplicated);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Same presence-then-value rule for the second field, reached only when the first field
        // tied.
        lastComparison = Boolean.valueOf(isSetLogicalBytesReplicatedPostDedup())
                .compareTo(Boolean.valueOf(typedOther.isSetLogicalBytesReplicatedPostDedup()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetLogicalBytesReplicatedPostDedup()) {
            lastComparison = TBaseHelper.compareTo(this.logicalBytesReplicatedPostDedup,
                    typedOther.logicalBytesReplicatedPostDedup);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetCompressedDataBytesReplicated())
                .compareTo(Boolean.valueOf(typedOther.isSetCompressedDataBytesReplicated()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetCompressedDataBytesReplicated()) {
            lastComparison = TBaseHelper.compareTo(this.compressedDataBytesReplicated,
                    typedOther.compressedDataBytesReplicated);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetPhysicalBytesReplicated())
                .compareTo(Boolean.valueOf(typedOther.isSetPhysicalBytesReplicated()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetPhysicalBytesReplicated()) {
            lastComparison = TBaseHelper.compareTo(this.physicalBytesReplicated, typedOther.physicalBytesReplicated);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetLogicalBytesRemaining())
                .compareTo(Boolean.valueOf(typedOther.isSetLogicalBytesRemaining()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetLogicalBytesRemaining()) {
            lastComparison = TBaseHelper.compareTo(this.logicalBytesRemaining, typedOther.logicalBytesRemaining);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Every field tied in both presence and value.
        return 0;
    }

    /**
     * Returns null for unknown ids, as findByThriftId does.
     */
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    /**
     * Reads fields into this object as they arrive, without clearing first, so a counter absent
     * from the stream keeps its previous value and isset bit.
     */
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true) {
            field = iprot.readFieldBegin();
            // A STOP marker ends the struct; fields may arrive in any order before it.
            if (field.type == TType.STOP) {
                break;
            }
            // Dispatch is on numeric id only; the field name, if the protocol carries one, is not
            // checked.
            switch (field.id) {
                case 1: // LOGICAL_BYTES_REPLICATED
                    // A known id with a wrong wire type is skipped instead of failing, and the
                    // counter and its bit stay unchanged; e.g. id 3 sent as I32 leaves
                    // compressedDataBytesReplicated untouched.
                    if (field.type == TType.I64) {
                        this.logicalBytesReplicated = iprot.readI64();
                        setLogicalBytesReplicatedIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // LOGICAL_BYTES_REPLICATED_POST_DEDUP
                    if (field.type == TType.I64) {
                        this.logicalBytesReplicatedPostDedup = iprot.readI64();
                        setLogicalBytesReplicatedPostDedupIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // COMPRESSED_DATA_BYTES_REPLICATED
                    if (field.type == TType.I64) {
                        this.compressedDataBytesReplicated = iprot.readI64();
                        setCompressedDataBytesReplicatedIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4: // PHYSICAL_BYTES_REPLICATED
                    if (field.type == TType.I64) {
                        this.physicalBytesReplicated = iprot.readI64();
                        setPhysicalBytesReplicatedIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5: // LOGICAL_BYTES_REMAINING
                    if (field.type == TType.I64) {
                        this.logicalBytesRemaining = iprot.readI64();
                        setLogicalBytesRemainingIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                // Unknown ids are skipped whatever their type, so data with extra fields can still
                // be read.
                default:
                    TProtocolUtil.skip(iprot, field.type);
            }
            // Each field is closed before the next readFieldBegin, as the protocol requires.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        // validate has no checks, so reading never rejects a struct for missing counters.
        validate();
    }

    /**
     * Always writes all five counters, set or not, so an unset counter goes out as its stored
     * value and the reader will mark it set; a cleared object is written as five zeros.
     */
    public void write(TProtocol oprot) throws TException {
        // validate is empty, so nothing is checked before writing.
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        // Fields are written in id order 1 to 5, each as begin, I64 value, end.
        oprot.writeFieldBegin(LOGICAL_BYTES_REPLICATED_FIELD_DESC);
        oprot.writeI64(this.logicalBytesReplicated);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(LOGICAL_BYTES_REPLICATED_POST_DEDUP_FIELD_DESC);
        oprot.writeI64(this.logicalBytesReplicatedPostDedup);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(COMPRESSED_DATA_BYTES_REPLICATED_FIELD_DESC);
        oprot.writeI64(this.compressedDataBytesReplicated);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(PHYSICAL_BYTES_REPLICATED_FIELD_DESC);
        oprot.writeI64(this.physicalBytesReplicated);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(LOGICAL_BYTES_REMAINING_FIELD_DESC);
        oprot.writeI64(this.logicalBytesRemaining);
        oprot.writeFieldEnd();
        // The STOP marker is what ends the loop in read; without it a reader would try to parse
        // the next bytes as another field.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // Prints raw values without regard to isset bits, e.g.
        // ReplBasicStats(logicalBytesReplicated:1, logicalBytesReplicatedPostDedup:2,
        // compressedDataBytesReplicated:3, physicalBytesReplicated:4, logicalBytesRemaining:5).
        StringBuilder sb = new StringBuilder("ReplBasicStats(");
        boolean first = true;

        sb.append("logicalBytesReplicated:");
        sb.append(this.logicalBytesReplicated);
        first = false;
        // first was just set to false, so the separator is always appended between the five
        // entries.
        if (!first)
            sb.append(", ");
        sb.append("logicalBytesReplicatedPostDedup:");
        sb.append(this.logicalBytesReplicatedPostDedup);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("compressedDataBytesReplicated:");
        sb.append(this.compressedDataBytesReplicated);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("physicalBytesReplicated:");
        sb.append(this.physicalBytesReplicated);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("logicalBytesRemaining:");
        sb.append(this.logicalBytesRemaining);
        first = false;
        // Closes the parenthesis opened in the StringBuilder's starting text.
        sb.append(")");
        return sb.toString();
    }

    /**
     * Has no checks; read and write both call it, so any rule added here applies in both
     * directions.
     */
    public void validate() throws TException {
    }

    /**
     * Java serialization stores the struct in Thrift compact encoding written straight onto the
     * object stream, instead of the default field-by-field form.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        try {
            // Errors from the Thrift layer are wrapped in IOException, the only checked type
            // writeObject may throw.
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new java.io.IOException(te);
        }
    }

    /**
     * Rebuilds the object from the compact encoding written by writeObject, using the same read as
     * the protocol path.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        try {
            // Java deserialization doesn't run field initializers, so the isset vector has to be created here.
            __isset_bit_vector = new BitSet(1);
            // BitSet grows on demand, so the small initial size still holds all five bits once
            // read sets them.
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            // Wraps Thrift errors in IOException to fit the readObject signature.
            throw new java.io.IOException(te);
        }
    }

}
