/*
 * Holds a status record made of one error-code enum, six boolean flags, eleven int counters and
 * two long counters as a Thrift struct with twenty numbered fields, and converts it to and from
 * any TProtocol. The enum field counts as unset when it is null, while each of the nineteen
 * primitive fields has its own bit in one shared BitSet that setters switch on and unset methods
 * switch off. read fills fields from a protocol stream keyed by field id, write emits them in id
 * order, and Java serialization reuses both through TCompactProtocol. equals compares primitive
 * values without looking at those bits, whereas compareTo orders first by whether each field is
 * set and then by its value.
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
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.EnumMetaData;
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
 * Implements TBase so Thrift protocol code can drive it through read, write, fieldForId, isSet and
 * the metadata map, and Serializable so Java serialization goes through the private writeObject
 * and readObject at the end of the class.
 */
@SuppressWarnings({ "cast", "rawtypes", "serial", "unchecked", "unused" })
public class SmbServerStatus implements TBase<SmbServerStatus, SmbServerStatus._Fields>, java.io.Serializable,
        Cloneable {
    // Struct descriptor passed to writeStructBegin; protocols that write names use it, while the
    // compact protocol used for Java serialization relies on the numeric field ids instead.
    private static final TStruct STRUCT_DESC = new TStruct("SmbServerStatus");

    // Each descriptor pairs a field name with its wire type and id; the id must match the case
    // label in read and in findByThriftId, and the type must match the check read makes, or a
    // value written here is skipped on the way back in.
    private static final TField CODE_FIELD_DESC = new TField("code", TType.I32, (short) 1);
    // Booleans travel as TType.BOOL; read only accepts field 2 when the incoming type is BOOL,
    // otherwise it skips the value and leaves isRunning unset.
    private static final TField IS_RUNNING_FIELD_DESC = new TField("isRunning", TType.BOOL, (short) 2);
    // Int counters use TType.I32, matching the writeI32 call in write and the readI32 call in read
    // for id 3.
    private static final TField UP_TIME_FIELD_DESC = new TField("upTime", TType.I32, (short) 3);
    private static final TField CONNECTION_COUNT_FIELD_DESC = new TField("connectionCount", TType.I32, (short) 4);
    private static final TField SESSION_COUNT_FIELD_DESC = new TField("sessionCount", TType.I32, (short) 5);
    private static final TField TREE_COUNT_FIELD_DESC = new TField("treeCount", TType.I32, (short) 6);
    private static final TField OPEN_FILE_COUNT_FIELD_DESC = new TField("openFileCount", TType.I32, (short) 7);
    private static final TField LOCK_COUNT_FIELD_DESC = new TField("lockCount", TType.I32, (short) 8);
    private static final TField SHARE_COUNT_FIELD_DESC = new TField("shareCount", TType.I32, (short) 9);
    private static final TField SIGNING_FIELD_DESC = new TField("signing", TType.BOOL, (short) 10);
    private static final TField MULTICHANNEL_FIELD_DESC = new TField("multichannel", TType.BOOL, (short) 11);
    private static final TField ENCRYPT_DATA_FIELD_DESC = new TField("encryptData", TType.BOOL, (short) 12);
    private static final TField REJECT_UNENCRYPTED_ACCESS_FIELD_DESC = new TField("rejectUnencryptedAccess", TType.BOOL,
            (short) 13);
    // requestCount is the first of two 64-bit fields; it is written with writeI64, so a reader
    // that expects I32 for id 14 would skip it.
    private static final TField REQUEST_COUNT_FIELD_DESC = new TField("requestCount", TType.I64, (short) 14);
    private static final TField FSSAGENT_CONTEXT_COUNT_FIELD_DESC = new TField("fssagentContextCount", TType.I32,
            (short) 15);
    private static final TField FSSAGENT_SHADOW_COPY_SET_COUNT_FIELD_DESC = new TField("fssagentShadowCopySetCount",
            TType.I32, (short) 16);
    private static final TField FSSAGENT_SHADOW_COPY_COUNT_FIELD_DESC = new TField("fssagentShadowCopyCount",
            TType.I32, (short) 17);
    // packetCount is the other 64-bit field, id 18, paired with writeI64 in write and readI64 in
    // read.
    private static final TField PACKET_COUNT_FIELD_DESC = new TField("packetCount", TType.I64, (short) 18);
    // Ids 19 and 20 are the last two; findByThriftId, read and the write order all end with them.
    private static final TField RSVD_FIELD_DESC = new TField("rsvd", TType.BOOL, (short) 19);
    private static final TField RSVD_VERSION_FIELD_DESC = new TField("rsvdVersion", TType.I32, (short) 20);

    // The only reference-typed field; null means unset, so it has no bit in __isset_bit_vector and
    // isSetCode just tests for null.
    public SmbServerCmdErrorCode code;
    // Primitive fields always hold some value, zero or false by default, so whether they were
    // assigned is tracked separately by the bit whose index is named in the matching
    // __..._ISSET_ID constant.
    public boolean isRunning;
    public int upTime;
    public int connectionCount;
    public int sessionCount;
    public int treeCount;
    public int openFileCount;
    public int lockCount;
    public int shareCount;
    public boolean signing;
    public boolean multichannel;
    public boolean encryptData;
    public boolean rejectUnencryptedAccess;
    // Held as long because its descriptor is I64; setFieldValue expects a Long for it, not an
    // Integer.
    public long requestCount;
    public int fssagentContextCount;
    public int fssagentShadowCopySetCount;
    public int fssagentShadowCopyCount;
    // Also long and I64; setFieldValue casts its argument to Long.
    public long packetCount;
    public boolean rsvd;
    public int rsvdVersion;

    /**
     * The set of fields this struct contains, along with convenience methods for finding and manipulating them.
     */
    public enum _Fields implements TFieldIdEnum {
        /**
         *
         *
         * @see SmbServerCmdErrorCode
         */
        CODE((short) 1, "code"), IS_RUNNING((short) 2, "isRunning"), UP_TIME((short) 3, "upTime"), CONNECTION_COUNT(
                (short) 4, "connectionCount"), SESSION_COUNT((short) 5, "sessionCount"), TREE_COUNT((short) 6,
                "treeCount"), OPEN_FILE_COUNT((short) 7, "openFileCount"), LOCK_COUNT((short) 8, "lockCount"), SHARE_COUNT(
                (short) 9, "shareCount"), SIGNING((short) 10, "signing"), MULTICHANNEL((short) 11, "multichannel"), ENCRYPT_DATA(
                (short) 12, "encryptData"), REJECT_UNENCRYPTED_ACCESS((short) 13, "rejectUnencryptedAccess"), REQUEST_COUNT(
                (short) 14, "requestCount"), FSSAGENT_CONTEXT_COUNT((short) 15, "fssagentContextCount"), FSSAGENT_SHADOW_COPY_SET_COUNT(
                (short) 16, "fssagentShadowCopySetCount"), FSSAGENT_SHADOW_COPY_COUNT((short) 17,
                "fssagentShadowCopyCount"), PACKET_COUNT((short) 18, "packetCount"), RSVD((short) 19, "rsvd"), RSVD_VERSION(
                (short) 20, "rsvdVersion");

        /**
         * Name-to-constant index for findByName, filled once in the static block below from each
         * constant's wire name such as "connectionCount".
         */
        private static final Map<java.lang.String, _Fields> byName = new HashMap<java.lang.String, _Fields>();

        static {
            // EnumSet.allOf walks the constants in declaration order; since each wire name is
            // distinct, every constant gets its own key and none is overwritten.
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         */
        public static _Fields findByThriftId(int fieldId) {
            // Maps numeric ids 1 to 20 to their constants; any other id, including 0 or a negative
            // value, reaches the default branch.
            switch (fieldId) {
                case 1: // CODE
                    return CODE;
                case 2: // IS_RUNNING
                    return IS_RUNNING;
                case 3: // UP_TIME
                    return UP_TIME;
                case 4: // CONNECTION_COUNT
                    return CONNECTION_COUNT;
                case 5: // SESSION_COUNT
                    return SESSION_COUNT;
                case 6: // TREE_COUNT
                    return TREE_COUNT;
                case 7: // OPEN_FILE_COUNT
                    return OPEN_FILE_COUNT;
                case 8: // LOCK_COUNT
                    return LOCK_COUNT;
                case 9: // SHARE_COUNT
                    return SHARE_COUNT;
                case 10: // SIGNING
                    return SIGNING;
                case 11: // MULTICHANNEL
                    return MULTICHANNEL;
                case 12: // ENCRYPT_DATA
                    return ENCRYPT_DATA;
                case 13: // REJECT_UNENCRYPTED_ACCESS
                    return REJECT_UNENCRYPTED_ACCESS;
                case 14: // REQUEST_COUNT
                    return REQUEST_COUNT;
                case 15: // FSSAGENT_CONTEXT_COUNT
                    return FSSAGENT_CONTEXT_COUNT;
                case 16: // FSSAGENT_SHADOW_COPY_SET_COUNT
                    return FSSAGENT_SHADOW_COPY_SET_COUNT;
                case 17: // FSSAGENT_SHADOW_COPY_COUNT
                    return FSSAGENT_SHADOW_COPY_COUNT;
                case 18: // PACKET_COUNT
                    return PACKET_COUNT;
                case 19: // RSVD
                    return RSVD;
                case 20: // RSVD_VERSION
                    return RSVD_VERSION;
                default:
                    // Returning null lets callers such as fieldForId test for an unknown id
                    // without catching an exception; findByThriftIdOrThrow is the variant that
                    // turns null into an error.
                    return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            // Delegates to findByThriftId, so both methods agree on which ids exist.
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) {
                // For example fieldId 21 yields "Field 21 doesn't exist!" as the exception
                // message.
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            }
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not found.
         */
        public static _Fields findByName(java.lang.String name) {
            // Lookup is exact and case-sensitive, so "upTime" finds UP_TIME while "uptime" or a
            // null name returns null.
            return byName.get(name);
        }

        /**
         * Numeric id used on the wire, stored as short to match TField ids.
         */
        private final short _thriftId;
        private final java.lang.String _fieldName;

        /**
         * Every constant is built with its id and wire name, the same pair used by the matching
         * TField descriptor at the top of the class.
         */
        _Fields(short thriftId, java.lang.String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return _thriftId;
        }

        public java.lang.String getFieldName() {
            return _fieldName;
        }
    }

    // isset id assignments
    private static final int __ISRUNNING_ISSET_ID = 0;
    // Bit indexes run from 0 for isRunning to 18 for rsvdVersion, one per primitive field in id
    // order; code has no index because null already marks it unset.
    private static final int __UPTIME_ISSET_ID = 1;
    private static final int __CONNECTIONCOUNT_ISSET_ID = 2;
    private static final int __SESSIONCOUNT_ISSET_ID = 3;
    private static final int __TREECOUNT_ISSET_ID = 4;
    private static final int __OPENFILECOUNT_ISSET_ID = 5;
    private static final int __LOCKCOUNT_ISSET_ID = 6;
    private static final int __SHARECOUNT_ISSET_ID = 7;
    private static final int __SIGNING_ISSET_ID = 8;
    private static final int __MULTICHANNEL_ISSET_ID = 9;
    private static final int __ENCRYPTDATA_ISSET_ID = 10;
    private static final int __REJECTUNENCRYPTEDACCESS_ISSET_ID = 11;
    private static final int __REQUESTCOUNT_ISSET_ID = 12;
    private static final int __FSSAGENTCONTEXTCOUNT_ISSET_ID = 13;
    private static final int __FSSAGENTSHADOWCOPYSETCOUNT_ISSET_ID = 14;
    private static final int __FSSAGENTSHADOWCOPYCOUNT_ISSET_ID = 15;
    private static final int __PACKETCOUNT_ISSET_ID = 16;
    private static final int __RSVD_ISSET_ID = 17;
    private static final int __RSVDVERSION_ISSET_ID = 18;
    // Shared set-flag storage for all nineteen primitive fields; sized for bits 0 to 18, and every
    // setter, unset method and constructor writes into this one BitSet.
    private BitSet __isset_bit_vector = new BitSet(19);
    // Read-only map from each field constant to its name, requirement type and value type,
    // published for code that inspects Thrift structs generically.
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    static {
        // EnumMap keeps entries in the declaration order of _Fields, so iteration over metaDataMap
        // follows ids 1 to 20.
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        // CODE is described with EnumMetaData naming SmbServerCmdErrorCode, whereas every other
        // entry uses plain FieldValueMetaData with its wire type.
        tmpMap.put(_Fields.CODE, new FieldMetaData("code", TFieldRequirementType.DEFAULT, new EnumMetaData(
                TType.ENUM, SmbServerCmdErrorCode.class)));
        // Every field here is DEFAULT rather than REQUIRED, which is consistent with validate
        // checking nothing.
        tmpMap.put(_Fields.IS_RUNNING, new FieldMetaData("isRunning", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.BOOL)));
        tmpMap.put(_Fields.UP_TIME, new FieldMetaData("upTime", TFieldRequirementType.DEFAULT, new FieldValueMetaData(
                TType.I32)));
        tmpMap.put(_Fields.CONNECTION_COUNT, new FieldMetaData("connectionCount", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.SESSION_COUNT, new FieldMetaData("sessionCount", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.TREE_COUNT, new FieldMetaData("treeCount", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.OPEN_FILE_COUNT, new FieldMetaData("openFileCount", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.LOCK_COUNT, new FieldMetaData("lockCount", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.SHARE_COUNT, new FieldMetaData("shareCount", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.SIGNING, new FieldMetaData("signing", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.BOOL)));
        tmpMap.put(_Fields.MULTICHANNEL, new FieldMetaData("multichannel", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.BOOL)));
        tmpMap.put(_Fields.ENCRYPT_DATA, new FieldMetaData("encryptData", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.BOOL)));
        tmpMap.put(_Fields.REJECT_UNENCRYPTED_ACCESS, new FieldMetaData("rejectUnencryptedAccess",
                TFieldRequirementType.DEFAULT, new FieldValueMetaData(TType.BOOL)));
        // requestCount and packetCount are the two entries recorded as I64; the rest of the
        // numeric counters are I32.
        tmpMap.put(_Fields.REQUEST_COUNT, new FieldMetaData("requestCount", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.FSSAGENT_CONTEXT_COUNT, new FieldMetaData("fssagentContextCount",
                TFieldRequirementType.DEFAULT, new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.FSSAGENT_SHADOW_COPY_SET_COUNT, new FieldMetaData("fssagentShadowCopySetCount",
                TFieldRequirementType.DEFAULT, new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.FSSAGENT_SHADOW_COPY_COUNT, new FieldMetaData("fssagentShadowCopyCount",
                TFieldRequirementType.DEFAULT, new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.PACKET_COUNT, new FieldMetaData("packetCount", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.RSVD, new FieldMetaData("rsvd", TFieldRequirementType.DEFAULT, new FieldValueMetaData(
                TType.BOOL)));
        tmpMap.put(_Fields.RSVD_VERSION, new FieldMetaData("rsvdVersion", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        // Wrapped as unmodifiable so callers cannot add or remove entries; the EnumMap behind it
        // is not reachable from outside this block.
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Registers this map under SmbServerStatus.class with Thrift's FieldMetaData registry, so
        // metadata can be fetched by class as well as through this field.
        FieldMetaData.addStructMetaDataMap(SmbServerStatus.class, metaDataMap);
    }

    // Leaves code null, every primitive at zero or false and every set bit clear, so isSet reports
    // false for all twenty fields.
    public SmbServerStatus() {
    }

    // Full constructor that marks every primitive field as set; code is stored as given, so
    // passing null leaves it unset even though the rest are set.
    public SmbServerStatus(SmbServerCmdErrorCode code, boolean isRunning, int upTime, int connectionCount,
            int sessionCount, int treeCount, int openFileCount, int lockCount, int shareCount, boolean signing,
            boolean multichannel, boolean encryptData, boolean rejectUnencryptedAccess, long requestCount,
            int fssagentContextCount, int fssagentShadowCopySetCount, int fssagentShadowCopyCount, long packetCount,
            boolean rsvd, int rsvdVersion) {
        // Calling this() adds nothing, since the no-argument constructor is empty and the field
        // initializers, including the BitSet, run regardless.
        this();
        this.code = code;
        this.isRunning = isRunning;
        // Each assignment is followed by its set-bit call so isSet and compareTo treat the value
        // as supplied, even when it is zero or false.
        setIsRunningIsSet(true);
        this.upTime = upTime;
        setUpTimeIsSet(true);
        this.connectionCount = connectionCount;
        setConnectionCountIsSet(true);
        this.sessionCount = sessionCount;
        setSessionCountIsSet(true);
        this.treeCount = treeCount;
        setTreeCountIsSet(true);
        this.openFileCount = openFileCount;
        setOpenFileCountIsSet(true);
        this.lockCount = lockCount;
        setLockCountIsSet(true);
        this.shareCount = shareCount;
        setShareCountIsSet(true);
        this.signing = signing;
        setSigningIsSet(true);
        this.multichannel = multichannel;
        setMultichannelIsSet(true);
        this.encryptData = encryptData;
        setEncryptDataIsSet(true);
        this.rejectUnencryptedAccess = rejectUnencryptedAccess;
        setRejectUnencryptedAccessIsSet(true);
        this.requestCount = requestCount;
        setRequestCountIsSet(true);
        this.fssagentContextCount = fssagentContextCount;
        setFssagentContextCountIsSet(true);
        this.fssagentShadowCopySetCount = fssagentShadowCopySetCount;
        setFssagentShadowCopySetCountIsSet(true);
        this.fssagentShadowCopyCount = fssagentShadowCopyCount;
        setFssagentShadowCopyCountIsSet(true);
        this.packetCount = packetCount;
        setPacketCountIsSet(true);
        this.rsvd = rsvd;
        setRsvdIsSet(true);
        this.rsvdVersion = rsvdVersion;
        setRsvdVersionIsSet(true);
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public SmbServerStatus(SmbServerStatus other) {
        // Clearing before or-ing makes this object's bits an exact copy of other's bits; with a
        // fresh object the clear has nothing to remove.
        __isset_bit_vector.clear();
        // Copying the bits first means the set state of all nineteen primitive fields comes over
        // in one step, so the plain assignments below need no setter calls.
        __isset_bit_vector.or(other.__isset_bit_vector);
        // code is copied only when non-null; when other has none, this.code stays at its default
        // null, which gives the same result.
        if (other.isSetCode()) {
            // The enum reference is shared rather than duplicated, which is enough because enum
            // constants are single instances.
            this.code = other.code;
        }
        // Primitive values are copied whether or not their bit is set, so an unset field keeps
        // whatever value other held and equals still matches.
        this.isRunning = other.isRunning;
        this.upTime = other.upTime;
        this.connectionCount = other.connectionCount;
        this.sessionCount = other.sessionCount;
        this.treeCount = other.treeCount;
        this.openFileCount = other.openFileCount;
        this.lockCount = other.lockCount;
        this.shareCount = other.shareCount;
        this.signing = other.signing;
        this.multichannel = other.multichannel;
        this.encryptData = other.encryptData;
        this.rejectUnencryptedAccess = other.rejectUnencryptedAccess;
        this.requestCount = other.requestCount;
        this.fssagentContextCount = other.fssagentContextCount;
        this.fssagentShadowCopySetCount = other.fssagentShadowCopySetCount;
        this.fssagentShadowCopyCount = other.fssagentShadowCopyCount;
        this.packetCount = other.packetCount;
        this.rsvd = other.rsvd;
        this.rsvdVersion = other.rsvdVersion;
    }

    // Returns a separate instance through the copy constructor; changing the copy's fields or bits
    // leaves this object untouched.
    public SmbServerStatus deepCopy() {
        return new SmbServerStatus(this);
    }

    // Returns the object to the state of the no-argument constructor: code null, every bit clear
    // and every primitive back to zero or false.
    public void clear() {
        // Nulling code is how this field is unset, since it has no bit.
        this.code = null;
        // Each field's bit is cleared before its value is reset; the two steps are independent, so
        // their order does not change the result.
        setIsRunningIsSet(false);
        this.isRunning = false;
        setUpTimeIsSet(false);
        this.upTime = 0;
        setConnectionCountIsSet(false);
        this.connectionCount = 0;
        setSessionCountIsSet(false);
        this.sessionCount = 0;
        setTreeCountIsSet(false);
        this.treeCount = 0;
        setOpenFileCountIsSet(false);
        this.openFileCount = 0;
        setLockCountIsSet(false);
        this.lockCount = 0;
        setShareCountIsSet(false);
        this.shareCount = 0;
        setSigningIsSet(false);
        this.signing = false;
        setMultichannelIsSet(false);
        this.multichannel = false;
        setEncryptDataIsSet(false);
        this.encryptData = false;
        setRejectUnencryptedAccessIsSet(false);
        this.rejectUnencryptedAccess = false;
        setRequestCountIsSet(false);
        this.requestCount = 0;
        setFssagentContextCountIsSet(false);
        this.fssagentContextCount = 0;
        setFssagentShadowCopySetCountIsSet(false);
        this.fssagentShadowCopySetCount = 0;
        setFssagentShadowCopyCountIsSet(false);
        this.fssagentShadowCopyCount = 0;
        setPacketCountIsSet(false);
        this.packetCount = 0;
        setRsvdIsSet(false);
        this.rsvd = false;
        setRsvdVersionIsSet(false);
        this.rsvdVersion = 0;
    }

    /**
     *
     *
     * @see SmbServerCmdErrorCode
     */
    public SmbServerCmdErrorCode getCode() {
        // Returns null when the field is unset, so callers must check isSetCode or handle null.
        return this.code;
    }

    /**
     *
     *
     * @see SmbServerCmdErrorCode
     */
    public SmbServerStatus setCode(SmbServerCmdErrorCode code) {
        // Returns this so calls can be chained, as in new
        // SmbServerStatus().setCode(c).setUpTime(5); passing null here has the same effect as
        // unsetCode.
        this.code = code;
        return this;
    }

    public void unsetCode() {
        // Unsetting code means dropping the reference; write then omits field 1 entirely.
        this.code = null;
    }

    /**
     * Returns true if field code is set (has been assigned a value) and false otherwise
     */
    public boolean isSetCode() {
        // Set-ness of code is just a null test, so there is no bit to keep in step with the value.
        return this.code != null;
    }

    public void setCodeIsSet(boolean value) {
        // Only false has an effect: setCodeIsSet(true) cannot invent a value, so it leaves code as
        // it is.
        if (!value) {
            this.code = null;
        }
    }

    public boolean isIsRunning() {
        // Returns the stored value even when the field is unset, in which case it is false by
        // default or whatever was last assigned.
        return this.isRunning;
    }

    public SmbServerStatus setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;
        // Marks bit 0 after the assignment, so false stored through this setter still counts as
        // set.
        setIsRunningIsSet(true);
        return this;
    }

    public void unsetIsRunning() {
        // Clears bit 0 only; the isRunning value stays as it was, so the getter, equals, toString
        // and write still see the old value.
        __isset_bit_vector.clear(__ISRUNNING_ISSET_ID);
    }

    /**
     * Returns true if field isRunning is set (has been assigned a value) and false otherwise
     */
    public boolean isSetIsRunning() {
        // Reports bit 0, which is turned on by the setter, the full constructor and read, and
        // turned off by unsetIsRunning, clear or setIsRunningIsSet(false).
        return __isset_bit_vector.get(__ISRUNNING_ISSET_ID);
    }

    public void setIsRunningIsSet(boolean value) {
        // Exposes direct control of bit 0 without touching the value; read and the constructors
        // use it after assigning the field.
        __isset_bit_vector.set(__ISRUNNING_ISSET_ID, value);
    }

    public int getUpTime() {
        return this.upTime;
    }

    public SmbServerStatus setUpTime(int upTime) {
        // For example setUpTime(0) stores 0 and sets bit 1, so isSetUpTime becomes true although
        // the value equals the default.
        this.upTime = upTime;
        setUpTimeIsSet(true);
        return this;
    }

    public void unsetUpTime() {
        // Clears bit 1 while upTime keeps its number; compareTo then treats this field as absent.
        __isset_bit_vector.clear(__UPTIME_ISSET_ID);
    }

    /**
     * Returns true if field upTime is set (has been assigned a value) and false otherwise
     */
    public boolean isSetUpTime() {
        return __isset_bit_vector.get(__UPTIME_ISSET_ID);
    }

    public void setUpTimeIsSet(boolean value) {
        __isset_bit_vector.set(__UPTIME_ISSET_ID, value);
    }

    public int getConnectionCount() {
        return this.connectionCount;
    }

    public SmbServerStatus setConnectionCount(int connectionCount) {
        // Sets bit 2; any int is accepted, including negative numbers, since nothing here checks
        // ranges.
        this.connectionCount = connectionCount;
        setConnectionCountIsSet(true);
        return this;
    }

    public void unsetConnectionCount() {
        __isset_bit_vector.clear(__CONNECTIONCOUNT_ISSET_ID);
    }

    /**
     * Returns true if field connectionCount is set (has been assigned a value) and false otherwise
     */
    public boolean isSetConnectionCount() {
        return __isset_bit_vector.get(__CONNECTIONCOUNT_ISSET_ID);
    }

    public void setConnectionCountIsSet(boolean value) {
        __isset_bit_vector.set(__CONNECTIONCOUNT_ISSET_ID, value);
    }

    public int getSessionCount() {
        return this.sessionCount;
    }

    public SmbServerStatus setSessionCount(int sessionCount) {
        // Sets bit 3 after assignment, the same pattern every primitive setter in this class
        // follows.
        this.sessionCount = sessionCount;
        setSessionCountIsSet(true);
        return this;
    }

    public void unsetSessionCount() {
        __isset_bit_vector.clear(__SESSIONCOUNT_ISSET_ID);
    }

    /**
     * Returns true if field sessionCount is set (has been assigned a value) and false otherwise
     */
    public boolean isSetSessionCount() {
        return __isset_bit_vector.get(__SESSIONCOUNT_ISSET_ID);
    }

    public void setSessionCountIsSet(boolean value) {
        __isset_bit_vector.set(__SESSIONCOUNT_ISSET_ID, value);
    }

    public int getTreeCount() {
        return this.treeCount;
    }

    public SmbServerStatus setTreeCount(int treeCount) {
        // Tracks set state in bit 4.
        this.treeCount = treeCount;
        setTreeCountIsSet(true);
        return this;
    }

    public void unsetTreeCount() {
        __isset_bit_vector.clear(__TREECOUNT_ISSET_ID);
    }

    /**
     * Returns true if field treeCount is set (has been assigned a value) and false otherwise
     */
    public boolean isSetTreeCount() {
        return __isset_bit_vector.get(__TREECOUNT_ISSET_ID);
    }

    public void setTreeCountIsSet(boolean value) {
        __isset_bit_vector.set(__TREECOUNT_ISSET_ID, value);
    }

    public int getOpenFileCount() {
        return this.openFileCount;
    }

    public SmbServerStatus setOpenFileCount(int openFileCount) {
        // Tracks set state in bit 5.
        this.openFileCount = openFileCount;
        setOpenFileCountIsSet(true);
        return this;
    }

    public void unsetOpenFileCount() {
        __isset_bit_vector.clear(__OPENFILECOUNT_ISSET_ID);
    }

    /**
     * Returns true if field openFileCount is set (has been assigned a value) and false otherwise
     */
    public boolean isSetOpenFileCount() {
        return __isset_bit_vector.get(__OPENFILECOUNT_ISSET_ID);
    }

    public void setOpenFileCountIsSet(boolean value) {
        __isset_bit_vector.set(__OPENFILECOUNT_ISSET_ID, value);
    }

    public int getLockCount() {
        return this.lockCount;
    }

    public SmbServerStatus setLockCount(int lockCount) {
        // Tracks set state in bit 6.
        this.lockCount = lockCount;
        setLockCountIsSet(true);
        return this;
    }

    public void unsetLockCount() {
        __isset_bit_vector.clear(__LOCKCOUNT_ISSET_ID);
    }

    /**
     * Returns true if field lockCount is set (has been assigned a value) and false otherwise
     */
    public boolean isSetLockCount() {
        return __isset_bit_vector.get(__LOCKCOUNT_ISSET_ID);
    }

    public void setLockCountIsSet(boolean value) {
        __isset_bit_vector.set(__LOCKCOUNT_ISSET_ID, value);
    }

    public int getShareCount() {
        return this.shareCount;
    }

    public SmbServerStatus setShareCount(int shareCount) {
        // Tracks set state in bit 7, the last of the int counters before the four boolean flags.
        this.shareCount = shareCount;
        setShareCountIsSet(true);
        return this;
    }

    public void unsetShareCount() {
        __isset_bit_vector.clear(__SHARECOUNT_ISSET_ID);
    }

    /**
     * Returns true if field shareCount is set (has been assigned a value) and false otherwise
     */
    public boolean isSetShareCount() {
        return __isset_bit_vector.get(__SHARECOUNT_ISSET_ID);
    }

    public void setShareCountIsSet(boolean value) {
        __isset_bit_vector.set(__SHARECOUNT_ISSET_ID, value);
    }

    public boolean isSigning() {
        return this.signing;
    }

    public SmbServerStatus setSigning(boolean signing) {
        // signing, multichannel, encryptData and rejectUnencryptedAccess use bits 8 to 11 in that
        // order.
        this.signing = signing;
        setSigningIsSet(true);
        return this;
    }

    public void unsetSigning() {
        __isset_bit_vector.clear(__SIGNING_ISSET_ID);
    }

    /**
     * Returns true if field signing is set (has been assigned a value) and false otherwise
     */
    public boolean isSetSigning() {
        return __isset_bit_vector.get(__SIGNING_ISSET_ID);
    }

    public void setSigningIsSet(boolean value) {
        __isset_bit_vector.set(__SIGNING_ISSET_ID, value);
    }

    public boolean isMultichannel() {
        return this.multichannel;
    }

    public SmbServerStatus setMultichannel(boolean multichannel) {
        this.multichannel = multichannel;
        setMultichannelIsSet(true);
        return this;
    }

    public void unsetMultichannel() {
        __isset_bit_vector.clear(__MULTICHANNEL_ISSET_ID);
    }

    /**
     * Returns true if field multichannel is set (has been assigned a value) and false otherwise
     */
    public boolean isSetMultichannel() {
        return __isset_bit_vector.get(__MULTICHANNEL_ISSET_ID);
    }

    public void setMultichannelIsSet(boolean value) {
        __isset_bit_vector.set(__MULTICHANNEL_ISSET_ID, value);
    }

    public boolean isEncryptData() {
        return this.encryptData;
    }

    public SmbServerStatus setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
        setEncryptDataIsSet(true);
        return this;
    }

    public void unsetEncryptData() {
        __isset_bit_vector.clear(__ENCRYPTDATA_ISSET_ID);
    }

    /**
     * Returns true if field encryptData is set (has been assigned a value) and false otherwise
     */
    public boolean isSetEncryptData() {
        return __isset_bit_vector.get(__ENCRYPTDATA_ISSET_ID);
    }

    public void setEncryptDataIsSet(boolean value) {
        __isset_bit_vector.set(__ENCRYPTDATA_ISSET_ID, value);
    }

    public boolean isRejectUnencryptedAccess() {
        return this.rejectUnencryptedAccess;
    }

    public SmbServerStatus setRejectUnencryptedAccess(boolean rejectUnencryptedAccess) {
        // rejectUnencryptedAccess uses bit 11, the last of the four flags that share the BOOL wire
        // type.
        this.rejectUnencryptedAccess = rejectUnencryptedAccess;
        setRejectUnencryptedAccessIsSet(true);
        return this;
    }

    public void unsetRejectUnencryptedAccess() {
        __isset_bit_vector.clear(__REJECTUNENCRYPTEDACCESS_ISSET_ID);
    }

    /**
     * Returns true if field rejectUnencryptedAccess is set (has been assigned a value) and false otherwise
     */
    public boolean isSetRejectUnencryptedAccess() {
        return __isset_bit_vector.get(__REJECTUNENCRYPTEDACCESS_ISSET_ID);
    }

    public void setRejectUnencryptedAccessIsSet(boolean value) {
        __isset_bit_vector.set(__REJECTUNENCRYPTEDACCESS_ISSET_ID, value);
    }

    public long getRequestCount() {
        return this.requestCount;
    }

    public SmbServerStatus setRequestCount(long requestCount) {
        // Bit 12; the parameter is long, so int arguments widen automatically here, unlike
        // setFieldValue, which needs a Long object.
        this.requestCount = requestCount;
        setRequestCountIsSet(true);
        return this;
    }

    public void unsetRequestCount() {
        __isset_bit_vector.clear(__REQUESTCOUNT_ISSET_ID);
    }

    /**
     * Returns true if field requestCount is set (has been assigned a value) and false otherwise
     */
    public boolean isSetRequestCount() {
        return __isset_bit_vector.get(__REQUESTCOUNT_ISSET_ID);
    }

    public void setRequestCountIsSet(boolean value) {
        __isset_bit_vector.set(__REQUESTCOUNT_ISSET_ID, value);
    }

    public int getFssagentContextCount() {
        return this.fssagentContextCount;
    }

    public SmbServerStatus setFssagentContextCount(int fssagentContextCount) {
        // The three fssagent counters use bits 13, 14 and 15 in id order.
        this.fssagentContextCount = fssagentContextCount;
        setFssagentContextCountIsSet(true);
        return this;
    }

    public void unsetFssagentContextCount() {
        __isset_bit_vector.clear(__FSSAGENTCONTEXTCOUNT_ISSET_ID);
    }

    /**
     * Returns true if field fssagentContextCount is set (has been assigned a value) and false otherwise
     */
    public boolean isSetFssagentContextCount() {
        return __isset_bit_vector.get(__FSSAGENTCONTEXTCOUNT_ISSET_ID);
    }

    public void setFssagentContextCountIsSet(boolean value) {
        __isset_bit_vector.set(__FSSAGENTCONTEXTCOUNT_ISSET_ID, value);
    }

    public int getFssagentShadowCopySetCount() {
        return this.fssagentShadowCopySetCount;
    }

    public SmbServerStatus setFssagentShadowCopySetCount(int fssagentShadowCopySetCount) {
        this.fssagentShadowCopySetCount = fssagentShadowCopySetCount;
        setFssagentShadowCopySetCountIsSet(true);
        return this;
    }

    public void unsetFssagentShadowCopySetCount() {
        __isset_bit_vector.clear(__FSSAGENTSHADOWCOPYSETCOUNT_ISSET_ID);
    }

    /**
     * Returns true if field fssagentShadowCopySetCount is set (has been assigned a value) and false otherwise
     */
    public boolean isSetFssagentShadowCopySetCount() {
        return __isset_bit_vector.get(__FSSAGENTSHADOWCOPYSETCOUNT_ISSET_ID);
    }

    public void setFssagentShadowCopySetCountIsSet(boolean value) {
        __isset_bit_vector.set(__FSSAGENTSHADOWCOPYSETCOUNT_ISSET_ID, value);
    }

    public int getFssagentShadowCopyCount() {
        return this.fssagentShadowCopyCount;
    }

    public SmbServerStatus setFssagentShadowCopyCount(int fssagentShadowCopyCount) {
        this.fssagentShadowCopyCount = fssagentShadowCopyCount;
        setFssagentShadowCopyCountIsSet(true);
        return this;
    }

    public void unsetFssagentShadowCopyCount() {
        __isset_bit_vector.clear(__FSSAGENTSHADOWCOPYCOUNT_ISSET_ID);
    }

    /**
     * Returns true if field fssagentShadowCopyCount is set (has been assigned a value) and false otherwise
     */
    public boolean isSetFssagentShadowCopyCount() {
        return __isset_bit_vector.get(__FSSAGENTSHADOWCOPYCOUNT_ISSET_ID);
    }

    public void setFssagentShadowCopyCountIsSet(boolean value) {
        __isset_bit_vector.set(__FSSAGENTSHADOWCOPYCOUNT_ISSET_ID, value);
    }

    public long getPacketCount() {
        return this.packetCount;
    }

    public SmbServerStatus setPacketCount(long packetCount) {
        // Bit 16 for the second long field.
        this.packetCount = packetCount;
        setPacketCountIsSet(true);
        return this;
    }

    public void unsetPacketCount() {
        __isset_bit_vector.clear(__PACKETCOUNT_ISSET_ID);
    }

    /**
     * Returns true if field packetCount is set (has been assigned a value) and false otherwise
     */
    public boolean isSetPacketCount() {
        return __isset_bit_vector.get(__PACKETCOUNT_ISSET_ID);
    }

    public void setPacketCountIsSet(boolean value) {
        __isset_bit_vector.set(__PACKETCOUNT_ISSET_ID, value);
    }

    public boolean isRsvd() {
        return this.rsvd;
    }

    public SmbServerStatus setRsvd(boolean rsvd) {
        // Bit 17.
        this.rsvd = rsvd;
        setRsvdIsSet(true);
        return this;
    }

    public void unsetRsvd() {
        __isset_bit_vector.clear(__RSVD_ISSET_ID);
    }

    /**
     * Returns true if field rsvd is set (has been assigned a value) and false otherwise
     */
    public boolean isSetRsvd() {
        return __isset_bit_vector.get(__RSVD_ISSET_ID);
    }

    public void setRsvdIsSet(boolean value) {
        __isset_bit_vector.set(__RSVD_ISSET_ID, value);
    }

    public int getRsvdVersion() {
        return this.rsvdVersion;
    }

    public SmbServerStatus setRsvdVersion(int rsvdVersion) {
        // Bit 18, the highest index, which is why the BitSet was created with room for 19 bits.
        this.rsvdVersion = rsvdVersion;
        setRsvdVersionIsSet(true);
        return this;
    }

    public void unsetRsvdVersion() {
        __isset_bit_vector.clear(__RSVDVERSION_ISSET_ID);
    }

    /**
     * Returns true if field rsvdVersion is set (has been assigned a value) and false otherwise
     */
    public boolean isSetRsvdVersion() {
        return __isset_bit_vector.get(__RSVDVERSION_ISSET_ID);
    }

    public void setRsvdVersionIsSet(boolean value) {
        __isset_bit_vector.set(__RSVDVERSION_ISSET_ID, value);
    }

    // Generic setter keyed by field constant: a null value calls the matching unset method, while
    // any other value is cast to the field's boxed type, so a wrong type such as an Integer for
    // REQUEST_COUNT throws ClassCastException.
    public void setFieldValue(_Fields field, java.lang.Object value) {
        switch (field) {
            case CODE:
                if (value == null) {
                    unsetCode();
                } else {
                    // The cast requires an SmbServerCmdErrorCode instance; setCode then stores it
                    // without touching any bit.
                    setCode((SmbServerCmdErrorCode) value);
                }
                break;

            case IS_RUNNING:
                if (value == null) {
                    unsetIsRunning();
                } else {
                    // Unboxes a Boolean; going through setIsRunning means bit 0 is set as well.
                    setIsRunning(((Boolean) value).booleanValue());
                }
                break;

            case UP_TIME:
                if (value == null) {
                    unsetUpTime();
                } else {
                    // Expects an Integer; a Long, even a small one, fails the cast.
                    setUpTime(((Integer) value).intValue());
                }
                break;

            case CONNECTION_COUNT:
                if (value == null) {
                    unsetConnectionCount();
                } else {
                    setConnectionCount(((Integer) value).intValue());
                }
                break;

            case SESSION_COUNT:
                if (value == null) {
                    unsetSessionCount();
                } else {
                    setSessionCount(((Integer) value).intValue());
                }
                break;

            case TREE_COUNT:
                if (value == null) {
                    unsetTreeCount();
                } else {
                    setTreeCount(((Integer) value).intValue());
                }
                break;

            case OPEN_FILE_COUNT:
                if (value == null) {
                    unsetOpenFileCount();
                } else {
                    setOpenFileCount(((Integer) value).intValue());
                }
                break;

            case LOCK_COUNT:
                if (value == null) {
                    unsetLockCount();
                } else {
                    setLockCount(((Integer) value).intValue());
                }
                break;

            case SHARE_COUNT:
                if (value == null) {
                    unsetShareCount();
                } else {
                    setShareCount(((Integer) value).intValue());
                }
                break;

            case SIGNING:
                if (value == null) {
                    unsetSigning();
                } else {
                    setSigning(((Boolean) value).booleanValue());
                }
                break;

            case MULTICHANNEL:
                if (value == null) {
                    unsetMultichannel();
                } else {
                    setMultichannel(((Boolean) value).booleanValue());
                }
                break;

            case ENCRYPT_DATA:
                if (value == null) {
                    unsetEncryptData();
                } else {
                    setEncryptData(((Boolean) value).booleanValue());
                }
                break;

            case REJECT_UNENCRYPTED_ACCESS:
                if (value == null) {
                    unsetRejectUnencryptedAccess();
                } else {
                    setRejectUnencryptedAccess(((Boolean) value).booleanValue());
                }
                break;

            case REQUEST_COUNT:
                if (value == null) {
                    unsetRequestCount();
                } else {
                    // This case and PACKET_COUNT are the two that cast to Long.
                    setRequestCount(((Long) value).longValue());
                }
                break;

            case FSSAGENT_CONTEXT_COUNT:
                if (value == null) {
                    unsetFssagentContextCount();
                } else {
                    setFssagentContextCount(((Integer) value).intValue());
                }
                break;

            case FSSAGENT_SHADOW_COPY_SET_COUNT:
                if (value == null) {
                    unsetFssagentShadowCopySetCount();
                } else {
                    setFssagentShadowCopySetCount(((Integer) value).intValue());
                }
                break;

            case FSSAGENT_SHADOW_COPY_COUNT:
                if (value == null) {
                    unsetFssagentShadowCopyCount();
                } else {
                    setFssagentShadowCopyCount(((Integer) value).intValue());
                }
                break;

            case PACKET_COUNT:
                if (value == null) {
                    unsetPacketCount();
                } else {
                    setPacketCount(((Long) value).longValue());
                }
                break;

            case RSVD:
                if (value == null) {
                    unsetRsvd();
                } else {
                    setRsvd(((Boolean) value).booleanValue());
                }
                break;

            case RSVD_VERSION:
                if (value == null) {
                    unsetRsvdVersion();
                } else {
                    // With RSVD_VERSION handled, all twenty constants have a case, so no value is
                    // silently ignored for a known field.
                    setRsvdVersion(((Integer) value).intValue());
                }
                break;

        }
    }

    // Returns the value boxed into Boolean, Integer or Long, or the enum itself for CODE; it does
    // not consult the set bits, so an unset counter comes back as its stored number, usually 0.
    public java.lang.Object getFieldValue(_Fields field) {
        switch (field) {
            case CODE:
                // May return null when code is unset, the only case where this method returns
                // null.
                return getCode();

            case IS_RUNNING:
                return Boolean.valueOf(isIsRunning());

            case UP_TIME:
                return Integer.valueOf(getUpTime());

            case CONNECTION_COUNT:
                return Integer.valueOf(getConnectionCount());

            case SESSION_COUNT:
                return Integer.valueOf(getSessionCount());

            case TREE_COUNT:
                return Integer.valueOf(getTreeCount());

            case OPEN_FILE_COUNT:
                return Integer.valueOf(getOpenFileCount());

            case LOCK_COUNT:
                return Integer.valueOf(getLockCount());

            case SHARE_COUNT:
                return Integer.valueOf(getShareCount());

            case SIGNING:
                return Boolean.valueOf(isSigning());

            case MULTICHANNEL:
                return Boolean.valueOf(isMultichannel());

            case ENCRYPT_DATA:
                return Boolean.valueOf(isEncryptData());

            case REJECT_UNENCRYPTED_ACCESS:
                return Boolean.valueOf(isRejectUnencryptedAccess());

            case REQUEST_COUNT:
                return Long.valueOf(getRequestCount());

            case FSSAGENT_CONTEXT_COUNT:
                return Integer.valueOf(getFssagentContextCount());

            case FSSAGENT_SHADOW_COPY_SET_COUNT:
                return Integer.valueOf(getFssagentShadowCopySetCount());

            case FSSAGENT_SHADOW_COPY_COUNT:
                return Integer.valueOf(getFssagentShadowCopyCount());

            case PACKET_COUNT:
                return Long.valueOf(getPacketCount());

            case RSVD:
                return Boolean.valueOf(isRsvd());

            case RSVD_VERSION:
                return Integer.valueOf(getRsvdVersion());

        }
        // Each of the twenty constants returns inside the switch, so none of them reaches this
        // line.
        throw new IllegalStateException();
    }

    /**
     * Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise
     */
    public boolean isSet(_Fields field) {
        // A null field is rejected here with IllegalArgumentException; without this check the
        // switch below would throw NullPointerException instead.
        if (field == null) {
            throw new IllegalArgumentException();
        }

        switch (field) {
            case CODE:
                // code is judged by null-ness, every other case by its bit.
                return isSetCode();
            case IS_RUNNING:
                return isSetIsRunning();
            case UP_TIME:
                return isSetUpTime();
            case CONNECTION_COUNT:
                return isSetConnectionCount();
            case SESSION_COUNT:
                return isSetSessionCount();
            case TREE_COUNT:
                return isSetTreeCount();
            case OPEN_FILE_COUNT:
                return isSetOpenFileCount();
            case LOCK_COUNT:
                return isSetLockCount();
            case SHARE_COUNT:
                return isSetShareCount();
            case SIGNING:
                return isSetSigning();
            case MULTICHANNEL:
                return isSetMultichannel();
            case ENCRYPT_DATA:
                return isSetEncryptData();
            case REJECT_UNENCRYPTED_ACCESS:
                return isSetRejectUnencryptedAccess();
            case REQUEST_COUNT:
                return isSetRequestCount();
            case FSSAGENT_CONTEXT_COUNT:
                return isSetFssagentContextCount();
            case FSSAGENT_SHADOW_COPY_SET_COUNT:
                return isSetFssagentShadowCopySetCount();
            case FSSAGENT_SHADOW_COPY_COUNT:
                return isSetFssagentShadowCopyCount();
            case PACKET_COUNT:
                return isSetPacketCount();
            case RSVD:
                return isSetRsvd();
            case RSVD_VERSION:
                return isSetRsvdVersion();
        }
        throw new IllegalStateException();
    }

    // Accepts any object but delegates to the typed overload only for SmbServerStatus instances;
    // null and other types give false.
    @Override
    public boolean equals(java.lang.Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof SmbServerStatus) {
            return this.equals((SmbServerStatus) that);
        }
        return false;
    }

    // Compares code by presence and value, then every primitive field by value alone; their
    // present flags are constant true, so the set bits play no part.
    public boolean equals(SmbServerStatus that) {
        if (that == null) {
            return false;
        }

        // The leading true does not change the result; presence comes from isSetCode.
        boolean this_present_code = true && this.isSetCode();
        boolean that_present_code = true && that.isSetCode();
        if (this_present_code || that_present_code) {
            // When exactly one side has a code, for example this has one and that has null, the
            // objects are unequal.
            if (!(this_present_code && that_present_code)) {
                return false;
            }
            // Both codes are non-null here, so calling equals on this.code cannot hit a null
            // reference.
            if (!this.code.equals(that.code)) {
                return false;
            }
        }

        // Both flags are constant true, so the mismatch branch below is never taken and only the
        // values decide.
        boolean this_present_isRunning = true;
        boolean that_present_isRunning = true;
        if (this_present_isRunning || that_present_isRunning) {
            if (!(this_present_isRunning && that_present_isRunning)) {
                return false;
            }
            // Worked case: one object with isRunning false and bit 0 clear and another with
            // isRunning false and bit 0 set compare equal here, while compareTo ranks them
            // differently.
            if (this.isRunning != that.isRunning) {
                return false;
            }
        }

        boolean this_present_upTime = true;
        boolean that_present_upTime = true;
        if (this_present_upTime || that_present_upTime) {
            if (!(this_present_upTime && that_present_upTime)) {
                return false;
            }
            if (this.upTime != that.upTime) {
                return false;
            }
        }

        boolean this_present_connectionCount = true;
        boolean that_present_connectionCount = true;
        if (this_present_connectionCount || that_present_connectionCount) {
            if (!(this_present_connectionCount && that_present_connectionCount)) {
                return false;
            }
            if (this.connectionCount != that.connectionCount) {
                return false;
            }
        }

        boolean this_present_sessionCount = true;
        boolean that_present_sessionCount = true;
        if (this_present_sessionCount || that_present_sessionCount) {
            if (!(this_present_sessionCount && that_present_sessionCount)) {
                return false;
            }
            if (this.sessionCount != that.sessionCount) {
                return false;
            }
        }

        boolean this_present_treeCount = true;
        boolean that_present_treeCount = true;
        if (this_present_treeCount || that_present_treeCount) {
            if (!(this_present_treeCount && that_present_treeCount)) {
                return false;
            }
            if (this.treeCount != that.treeCount) {
                return false;
            }
        }

        boolean this_present_openFileCount = true;
        boolean that_present_openFileCount = true;
        if (this_present_openFileCount || that_present_openFileCount) {
            if (!(this_present_openFileCount && that_present_openFileCount)) {
                return false;
            }
            if (this.openFileCount != that.openFileCount) {
                return false;
            }
        }

        boolean this_present_lockCount = true;
        boolean that_present_lockCount = true;
        if (this_present_lockCount || that_present_lockCount) {
            if (!(this_present_lockCount && that_present_lockCount)) {
                return false;
            }
            if (this.lockCount != that.lockCount) {
                return false;
            }
        }

        boolean this_present_shareCount = true;
        boolean that_present_shareCount = true;
        if (this_present_shareCount || that_present_shareCount) {
            if (!(this_present_shareCount && that_present_shareCount)) {
                return false;
            }
            if (this.shareCount != that.shareCount) {
                return false;
            }
        }

        boolean this_present_signing = true;
        boolean that_present_signing = true;
        if (this_present_signing || that_present_signing) {
            if (!(this_present_signing && that_present_signing)) {
                return false;
            }
            if (this.signing != that.signing) {
                return false;
            }
        }

        boolean this_present_multichannel = true;
        boolean that_present_multichannel = true;
        if (this_present_multichannel || that_present_multichannel) {
            if (!(this_present_multichannel && that_present_multichannel)) {
                return false;
            }
            if (this.multichannel != that.multichannel) {
                return false;
            }
        }

        boolean this_present_encryptData = true;
        boolean that_present_encryptData = true;
        if (this_present_encryptData || that_present_encryptData) {
            if (!(this_present_encryptData && that_present_encryptData)) {
                return false;
            }
            if (this.encryptData != that.encryptData) {
                return false;
            }
        }

        boolean this_present_rejectUnencryptedAccess = true;
        boolean that_present_rejectUnencryptedAccess = true;
        if (this_present_rejectUnencryptedAccess || that_present_rejectUnencryptedAccess) {
            if (!(this_present_rejectUnencryptedAccess && that_present_rejectUnencryptedAccess)) {
                return false;
            }
            if (this.rejectUnencryptedAccess != that.rejectUnencryptedAccess) {
                return false;
            }
        }

        boolean this_present_requestCount = true;
        boolean that_present_requestCount = true;
        if (this_present_requestCount || that_present_requestCount) {
            if (!(this_present_requestCount && that_present_requestCount)) {
                return false;
            }
            // Long fields use the same != test on primitive values.
            if (this.requestCount != that.requestCount) {
                return false;
            }
        }

        boolean this_present_fssagentContextCount = true;
        boolean that_present_fssagentContextCount = true;
        if (this_present_fssagentContextCount || that_present_fssagentContextCount) {
            if (!(this_present_fssagentContextCount && that_present_fssagentContextCount)) {
                return false;
            }
            if (this.fssagentContextCount != that.fssagentContextCount) {
                return false;
            }
        }

        boolean this_present_fssagentShadowCopySetCount = true;
        boolean that_present_fssagentShadowCopySetCount = true;
        if (this_present_fssagentShadowCopySetCount || that_present_fssagentShadowCopySetCount) {
            if (!(this_present_fssagentShadowCopySetCount && that_present_fssagentShadowCopySetCount)) {
                return false;
            }
            if (this.fssagentShadowCopySetCount != that.fssagentShadowCopySetCount) {
                return false;
            }
        }

        boolean this_present_fssagentShadowCopyCount = true;
        boolean that_present_fssagentShadowCopyCount = true;
        if (this_present_fssagentShadowCopyCount || that_present_fssagentShadowCopyCount) {
            if (!(this_present_fssagentShadowCopyCount && that_present_fssagentShadowCopyCount)) {
                return false;
            }
            if (this.fssagentShadowCopyCount != that.fssagentShadowCopyCount) {
                return false;
            }
        }

        boolean this_present_packetCount = true;
        boolean that_present_packetCount = true;
        if (this_present_packetCount || that_present_packetCount) {
            if (!(this_present_packetCount && that_present_packetCount)) {
                return false;
            }
            if (this.packetCount != that.packetCount) {
                return false;
            }
        }

        boolean this_present_rsvd = true;
        boolean that_present_rsvd = true;
        if (this_present_rsvd || that_present_rsvd) {
            if (!(this_present_rsvd && that_present_rsvd)) {
                return false;
            }
            if (this.rsvd != that.rsvd) {
                return false;
            }
        }

        boolean this_present_rsvdVersion = true;
        boolean that_present_rsvdVersion = true;
        if (this_present_rsvdVersion || that_present_rsvdVersion) {
            if (!(this_present_rsvdVersion && that_present_rsvdVersion)) {
                return false;
            }
            if (this.rsvdVersion != that.rsvdVersion) {
                return false;
            }
        }

        // Reached only when code agrees in presence and value and all nineteen primitive values
        // match.
        return true;
    }

    // Returns 0 for every instance; equal objects therefore always share a hash code, as the
    // equals contract requires.
    @Override
    public int hashCode() {
        return 0;
    }

    // Orders field by field in id order: first by set-ness, where unset sorts before set, then by
    // value only when both sides are set; the first difference decides.
    @Override
    public int compareTo(SmbServerStatus other) {
        // other must not be null, since getClass on it would throw NullPointerException; instances
        // of a subclass are ordered by class name before any field is looked at.
        if (!this.getClass().equals(other.getClass())) {
            return this.getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        SmbServerStatus typedOther = (SmbServerStatus) other;

        // Boolean.compareTo puts false before true, so if this lacks a code and other has one the
        // result is negative, and the reverse gives a positive value.
        lastComparison = Boolean.valueOf(isSetCode()).compareTo(typedOther.isSetCode());
        if (lastComparison != 0) {
            return lastComparison;
        }
        // Reaching here means both sides agree on set-ness, so this test also tells whether other
        // has a code.
        if (isSetCode()) {
            // Both codes are non-null inside this branch, so TBaseHelper receives two values.
            lastComparison = TBaseHelper.compareTo(this.code, typedOther.code);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // For a primitive, set-ness comes from its bit; a field holding 5 but unset sorts before
        // one holding 0 and set.
        lastComparison = Boolean.valueOf(isSetIsRunning()).compareTo(typedOther.isSetIsRunning());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetIsRunning()) {
            // Values are compared only when both bits are set; two unset fields count as equal
            // whatever they hold.
            lastComparison = TBaseHelper.compareTo(this.isRunning, typedOther.isRunning);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetUpTime()).compareTo(typedOther.isSetUpTime());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetUpTime()) {
            lastComparison = TBaseHelper.compareTo(this.upTime, typedOther.upTime);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetConnectionCount()).compareTo(typedOther.isSetConnectionCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetConnectionCount()) {
            lastComparison = TBaseHelper.compareTo(this.connectionCount, typedOther.connectionCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSessionCount()).compareTo(typedOther.isSetSessionCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSessionCount()) {
            lastComparison = TBaseHelper.compareTo(this.sessionCount, typedOther.sessionCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetTreeCount()).compareTo(typedOther.isSetTreeCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTreeCount()) {
            lastComparison = TBaseHelper.compareTo(this.treeCount, typedOther.treeCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetOpenFileCount()).compareTo(typedOther.isSetOpenFileCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetOpenFileCount()) {
            lastComparison = TBaseHelper.compareTo(this.openFileCount, typedOther.openFileCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetLockCount()).compareTo(typedOther.isSetLockCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetLockCount()) {
            lastComparison = TBaseHelper.compareTo(this.lockCount, typedOther.lockCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetShareCount()).compareTo(typedOther.isSetShareCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetShareCount()) {
            lastComparison = TBaseHelper.compareTo(this.shareCount, typedOther.shareCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSigning()).compareTo(typedOther.isSetSigning());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSigning()) {
            lastComparison = TBaseHelper.compareTo(this.signing, typedOther.signing);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetMultichannel()).compareTo(typedOther.isSetMultichannel());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMultichannel()) {
            lastComparison = TBaseHelper.compareTo(this.multichannel, typedOther.multichannel);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetEncryptData()).compareTo(typedOther.isSetEncryptData());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetEncryptData()) {
            lastComparison = TBaseHelper.compareTo(this.encryptData, typedOther.encryptData);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetRejectUnencryptedAccess()).compareTo(typedOther.isSetRejectUnencryptedAccess());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetRejectUnencryptedAccess()) {
            lastComparison = TBaseHelper.compareTo(this.rejectUnencryptedAccess, typedOther.rejectUnencryptedAccess);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetRequestCount()).compareTo(typedOther.isSetRequestCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetRequestCount()) {
            // The long counters compare in the same way through the long overload of
            // TBaseHelper.compareTo.
            lastComparison = TBaseHelper.compareTo(this.requestCount, typedOther.requestCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetFssagentContextCount()).compareTo(typedOther.isSetFssagentContextCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetFssagentContextCount()) {
            lastComparison = TBaseHelper.compareTo(this.fssagentContextCount, typedOther.fssagentContextCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetFssagentShadowCopySetCount()).compareTo(
                typedOther.isSetFssagentShadowCopySetCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetFssagentShadowCopySetCount()) {
            lastComparison = TBaseHelper.compareTo(this.fssagentShadowCopySetCount, typedOther.fssagentShadowCopySetCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetFssagentShadowCopyCount()).compareTo(typedOther.isSetFssagentShadowCopyCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetFssagentShadowCopyCount()) {
            lastComparison = TBaseHelper.compareTo(this.fssagentShadowCopyCount, typedOther.fssagentShadowCopyCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetPacketCount()).compareTo(typedOther.isSetPacketCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetPacketCount()) {
            lastComparison = TBaseHelper.compareTo(this.packetCount, typedOther.packetCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetRsvd()).compareTo(typedOther.isSetRsvd());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetRsvd()) {
            lastComparison = TBaseHelper.compareTo(this.rsvd, typedOther.rsvd);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetRsvdVersion()).compareTo(typedOther.isSetRsvdVersion());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetRsvdVersion()) {
            lastComparison = TBaseHelper.compareTo(this.rsvdVersion, typedOther.rsvdVersion);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Zero means all twenty fields matched in set-ness, and in value where set.
        return 0;
    }

    // Delegates to the enum lookup, so an unknown id yields null.
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    // Decodes fields until the protocol reports STOP, assigning each recognised field and marking
    // its bit; fields missing from the stream keep whatever this object already held, so reuse an
    // instance only after clear if stale values matter.
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true) {
            // Each iteration reads one field header giving its id and wire type.
            field = iprot.readFieldBegin();
            // The STOP marker is the field header that write emits through writeFieldStop after
            // the last field.
            if (field.type == TType.STOP) {
                break;
            }
            // Dispatches on the numeric id straight from the header rather than through _Fields,
            // so the names in the stream are not used.
            switch (field.id) {
                case 1: // CODE
                    // A type check guards every case: a field with a known id but another type is
                    // skipped rather than misread.
                    if (field.type == TType.I32) {
                        // The enum is rebuilt from its int value through findByValue; no bit is
                        // set because code tracks set-ness by null, so whatever findByValue
                        // returns decides whether code counts as set.
                        this.code = SmbServerCmdErrorCode.findByValue(iprot.readI32());
                    } else {
                        // Skipping consumes the whole value, including nested data, so the next
                        // readFieldBegin lands on the following header.
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // IS_RUNNING
                    if (field.type == TType.BOOL) {
                        // The value is stored before the bit is set; both must happen for
                        // isSetIsRunning to report true.
                        this.isRunning = iprot.readBool();
                        setIsRunningIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // UP_TIME
                    if (field.type == TType.I32) {
                        this.upTime = iprot.readI32();
                        setUpTimeIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4: // CONNECTION_COUNT
                    if (field.type == TType.I32) {
                        this.connectionCount = iprot.readI32();
                        setConnectionCountIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5: // SESSION_COUNT
                    if (field.type == TType.I32) {
                        this.sessionCount = iprot.readI32();
                        setSessionCountIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 6: // TREE_COUNT
                    if (field.type == TType.I32) {
                        this.treeCount = iprot.readI32();
                        setTreeCountIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 7: // OPEN_FILE_COUNT
                    if (field.type == TType.I32) {
                        this.openFileCount = iprot.readI32();
                        setOpenFileCountIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 8: // LOCK_COUNT
                    if (field.type == TType.I32) {
                        this.lockCount = iprot.readI32();
                        setLockCountIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 9: // SHARE_COUNT
                    if (field.type == TType.I32) {
                        this.shareCount = iprot.readI32();
                        setShareCountIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 10: // SIGNING
                    if (field.type == TType.BOOL) {
                        this.signing = iprot.readBool();
                        setSigningIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 11: // MULTICHANNEL
                    if (field.type == TType.BOOL) {
                        this.multichannel = iprot.readBool();
                        setMultichannelIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 12: // ENCRYPT_DATA
                    if (field.type == TType.BOOL) {
                        this.encryptData = iprot.readBool();
                        setEncryptDataIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 13: // REJECT_UNENCRYPTED_ACCESS
                    if (field.type == TType.BOOL) {
                        this.rejectUnencryptedAccess = iprot.readBool();
                        setRejectUnencryptedAccessIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 14: // REQUEST_COUNT
                    // Fields 14 and 18 must arrive as I64; an I32 value under these ids is
                    // skipped.
                    if (field.type == TType.I64) {
                        this.requestCount = iprot.readI64();
                        setRequestCountIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 15: // FSSAGENT_CONTEXT_COUNT
                    if (field.type == TType.I32) {
                        this.fssagentContextCount = iprot.readI32();
                        setFssagentContextCountIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 16: // FSSAGENT_SHADOW_COPY_SET_COUNT
                    if (field.type == TType.I32) {
                        this.fssagentShadowCopySetCount = iprot.readI32();
                        setFssagentShadowCopySetCountIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 17: // FSSAGENT_SHADOW_COPY_COUNT
                    if (field.type == TType.I32) {
                        this.fssagentShadowCopyCount = iprot.readI32();
                        setFssagentShadowCopyCountIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 18: // PACKET_COUNT
                    if (field.type == TType.I64) {
                        this.packetCount = iprot.readI64();
                        setPacketCountIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 19: // RSVD
                    if (field.type == TType.BOOL) {
                        this.rsvd = iprot.readBool();
                        setRsvdIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 20: // RSVD_VERSION
                    if (field.type == TType.I32) {
                        this.rsvdVersion = iprot.readI32();
                        setRsvdVersionIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                // Unknown ids are skipped, so a stream carrying extra fields still decodes into
                // the twenty known ones.
                default:
                    TProtocolUtil.skip(iprot, field.type);
            }
            // Every field, whether decoded or skipped, is closed before the next header is read.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
        // Called after the whole struct is consumed; the method is empty, so no field is required
        // to be present.
        validate();
    }

    // Encodes field ids 1 to 20 in order; code is written only when non-null, while all nineteen
    // primitive fields are written on every call, set or not.
    public void write(TProtocol oprot) throws TException {
        // Runs before anything is written; as it does nothing, no call here fails validation.
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        // Example: with code null the output starts at field 2, and reading it back leaves code
        // null while every other field gets its bit set.
        if (this.code != null) {
            oprot.writeFieldBegin(CODE_FIELD_DESC);
            // The enum travels as its int value from getValue, the number read later turns back
            // into a constant through findByValue.
            oprot.writeI32(this.code.getValue());
            oprot.writeFieldEnd();
        }
        // No isSetIsRunning check guards this write, so an unset flag is still sent as its stored
        // value and arrives set on the reading side.
        oprot.writeFieldBegin(IS_RUNNING_FIELD_DESC);
        oprot.writeBool(this.isRunning);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(UP_TIME_FIELD_DESC);
        oprot.writeI32(this.upTime);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(CONNECTION_COUNT_FIELD_DESC);
        oprot.writeI32(this.connectionCount);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(SESSION_COUNT_FIELD_DESC);
        oprot.writeI32(this.sessionCount);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(TREE_COUNT_FIELD_DESC);
        oprot.writeI32(this.treeCount);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(OPEN_FILE_COUNT_FIELD_DESC);
        oprot.writeI32(this.openFileCount);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(LOCK_COUNT_FIELD_DESC);
        oprot.writeI32(this.lockCount);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(SHARE_COUNT_FIELD_DESC);
        oprot.writeI32(this.shareCount);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(SIGNING_FIELD_DESC);
        oprot.writeBool(this.signing);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(MULTICHANNEL_FIELD_DESC);
        oprot.writeBool(this.multichannel);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(ENCRYPT_DATA_FIELD_DESC);
        oprot.writeBool(this.encryptData);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(REJECT_UNENCRYPTED_ACCESS_FIELD_DESC);
        oprot.writeBool(this.rejectUnencryptedAccess);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(REQUEST_COUNT_FIELD_DESC);
        // writeI64 matches the I64 descriptor for id 14.
        oprot.writeI64(this.requestCount);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(FSSAGENT_CONTEXT_COUNT_FIELD_DESC);
        oprot.writeI32(this.fssagentContextCount);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(FSSAGENT_SHADOW_COPY_SET_COUNT_FIELD_DESC);
        oprot.writeI32(this.fssagentShadowCopySetCount);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(FSSAGENT_SHADOW_COPY_COUNT_FIELD_DESC);
        oprot.writeI32(this.fssagentShadowCopyCount);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(PACKET_COUNT_FIELD_DESC);
        oprot.writeI64(this.packetCount);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(RSVD_FIELD_DESC);
        oprot.writeBool(this.rsvd);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(RSVD_VERSION_FIELD_DESC);
        oprot.writeI32(this.rsvdVersion);
        oprot.writeFieldEnd();
        // The stop marker ends the field list; read's loop depends on it to know where the struct
        // ends.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    // Lists all twenty fields in id order whether or not they are set, for example
    // SmbServerStatus(code:null, isRunning:false, upTime:0, ...) for a fresh object.
    @Override
    public java.lang.String toString() {
        StringBuilder sb = new StringBuilder("SmbServerStatus(");
        boolean first = true;

        sb.append("code:");
        // code is the only field that can print as null.
        if (this.code == null) {
            sb.append("null");
        } else {
            sb.append(this.code);
        }
        // Once first is false every later field is preceded by ", ", so the output is separated
        // correctly from the second field on.
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("isRunning:");
        sb.append(this.isRunning);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("upTime:");
        sb.append(this.upTime);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("connectionCount:");
        sb.append(this.connectionCount);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("sessionCount:");
        sb.append(this.sessionCount);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("treeCount:");
        sb.append(this.treeCount);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("openFileCount:");
        sb.append(this.openFileCount);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("lockCount:");
        sb.append(this.lockCount);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("shareCount:");
        sb.append(this.shareCount);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("signing:");
        sb.append(this.signing);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("multichannel:");
        sb.append(this.multichannel);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("encryptData:");
        sb.append(this.encryptData);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("rejectUnencryptedAccess:");
        sb.append(this.rejectUnencryptedAccess);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("requestCount:");
        sb.append(this.requestCount);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("fssagentContextCount:");
        sb.append(this.fssagentContextCount);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("fssagentShadowCopySetCount:");
        sb.append(this.fssagentShadowCopySetCount);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("fssagentShadowCopyCount:");
        sb.append(this.fssagentShadowCopyCount);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("packetCount:");
        sb.append(this.packetCount);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("rsvd:");
        sb.append(this.rsvd);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("rsvdVersion:");
        sb.append(this.rsvdVersion);
        first = false;
        // Closes the parenthesis opened in the StringBuilder's initial text.
        sb.append(")");
        return sb.toString();
    }

    // Empty check called by both read and write; any rule added here would run on every encode and
    // decode.
    public void validate() throws TException {
    }

    /**
     * Writes the struct to the stream
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        try {
            // Default field serialization is not used, since defaultWriteObject is never called;
            // the object stream carries only the compact Thrift encoding that write produces.
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            // TException is wrapped as the cause of an IOException because writeObject may only
            // throw IOException.
            throw new IOException(te);
        }
    }

    /**
     * Creates the struct from a stream
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // it doesn't seem like you should have to do this, but java
            // serialization is wacky, and doesn't call the default constructor.
            __isset_bit_vector = new BitSet(1);
            // Must use the same compact protocol as writeObject, since each protocol has its own
            // encoding and the bytes are not interchangeable; without the BitSet assigned on the
            // previous line, the first set-bit call inside read would hit a null reference.
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            // Decoding failures from read surface to the object stream as IOException, with the
            // TException kept as the cause.
            throw new IOException(te);
        }
    }

}
