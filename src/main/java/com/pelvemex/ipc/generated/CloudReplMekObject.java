/*
 * Holds one record that pairs a header struct with key material: a prefix string, a salt and its
 * length, an encryption-algorithm enum, three version numbers and two encrypted byte buffers. It
 * moves that record to and from any Thrift protocol. read fills fields by numeric field id and
 * skips ids or wire types it does not expect; write emits fields in id order and leaves out
 * reference fields that are null. Reference fields count as set when they are non-null, while the
 * four numeric fields keep their set state in a shared BitSet that setters, unsetters, read, clear
 * and the copy constructor keep in step. Java serialization goes through the same read and write
 * using the compact protocol, and the _Fields enum and metaDataMap let generic Thrift code reach
 * fields by id or by name.
 */
package com.pelvemex.ipc.generated;

import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBaseHelper;

/**
 * Mutable struct with public fields. Assigning a numeric field directly, rather than through its
 * setter, leaves its isset bit unchanged, so isSet and compareTo will not see the new value unless
 * the matching setXxxIsSet(true) is also called.
 */
@SuppressWarnings({"unchecked", "serial", "rawtypes", "unused", "cast"})
public class CloudReplMekObject implements org.apache.thrift.TBase<CloudReplMekObject, CloudReplMekObject._Fields>, java.io.Serializable, Cloneable {
  // Struct name passed to writeStructBegin at the start of every write.
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("CloudReplMekObject");

  // Each descriptor pairs a field's wire name and Thrift type with its numeric id. write hands
  // these to writeFieldBegin, and the ids must match the case labels in read and in
  // findByThriftId, or a round trip would land a value in the wrong field or skip it.
  private static final org.apache.thrift.protocol.TField COMMON_HDR_FIELD_DESC = new org.apache.thrift.protocol.TField("commonHdr", org.apache.thrift.protocol.TType.STRUCT, (short)1);
  private static final org.apache.thrift.protocol.TField MEK_PREFIX_FIELD_DESC = new org.apache.thrift.protocol.TField("mekPrefix", org.apache.thrift.protocol.TType.STRING, (short)2);
  private static final org.apache.thrift.protocol.TField SALT_LENGTH_IN_BYTES_FIELD_DESC = new org.apache.thrift.protocol.TField("saltLengthInBytes", org.apache.thrift.protocol.TType.I32, (short)3);
  private static final org.apache.thrift.protocol.TField ENCRYPTION_ALGORITHM_FIELD_DESC = new org.apache.thrift.protocol.TField("encryptionAlgorithm", org.apache.thrift.protocol.TType.I32, (short)4);
  private static final org.apache.thrift.protocol.TField SALT_FIELD_DESC = new org.apache.thrift.protocol.TField("salt", org.apache.thrift.protocol.TType.STRING, (short)5);
  private static final org.apache.thrift.protocol.TField AEK_VERSION_FIELD_DESC = new org.apache.thrift.protocol.TField("aekVersion", org.apache.thrift.protocol.TType.I64, (short)6);
  private static final org.apache.thrift.protocol.TField MEK_VERSION_FIELD_DESC = new org.apache.thrift.protocol.TField("mekVersion", org.apache.thrift.protocol.TType.I64, (short)7);
  private static final org.apache.thrift.protocol.TField PREV_AEK_VERSION_FIELD_DESC = new org.apache.thrift.protocol.TField("prevAekVersion", org.apache.thrift.protocol.TType.I64, (short)8);
  private static final org.apache.thrift.protocol.TField ENCRYPTED_MEK_FIELD_DESC = new org.apache.thrift.protocol.TField("encryptedMek", org.apache.thrift.protocol.TType.STRING, (short)9);
  private static final org.apache.thrift.protocol.TField ENCRYPTED_PREV_AEK_FIELD_DESC = new org.apache.thrift.protocol.TField("encryptedPrevAek", org.apache.thrift.protocol.TType.STRING, (short)10);

  // For the object-typed fields (header, prefix, enum, and the three buffers), null means unset;
  // no separate flag is kept for them.
  public CloudReplCommonObjectHdr commonHdr;
  public String mekPrefix;
  // A primitive can't hold null, so whether saltLengthInBytes, aekVersion, mekVersion and
  // prevAekVersion are set is tracked by bits in __isset_bit_vector instead.
  public int saltLengthInBytes;
  public CloudReplEncryptionAlgo encryptionAlgorithm;
  // Binary fields are held as ByteBuffers whose position and limit mark the bytes in use; getters
  // such as getSalt may replace the buffer with a trimmed one.
  public ByteBuffer salt;
  public long aekVersion;
  public long mekVersion;
  public long prevAekVersion;
  public ByteBuffer encryptedMek;
  public ByteBuffer encryptedPrevAek;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    /**
     * Each constant carries the same id and wire name as the matching FIELD_DESC, so lookups by id
     * or name agree with what read and write put on the wire.
     */
    COMMON_HDR((short)1, "commonHdr"),
    MEK_PREFIX((short)2, "mekPrefix"),
    SALT_LENGTH_IN_BYTES((short)3, "saltLengthInBytes"),
    ENCRYPTION_ALGORITHM((short)4, "encryptionAlgorithm"),
    SALT((short)5, "salt"),
    AEK_VERSION((short)6, "aekVersion"),
    MEK_VERSION((short)7, "mekVersion"),
    PREV_AEK_VERSION((short)8, "prevAekVersion"),
    ENCRYPTED_MEK((short)9, "encryptedMek"),
    ENCRYPTED_PREV_AEK((short)10, "encryptedPrevAek");

    /**
     * Index from wire name to constant, filled once when the enum class loads and only read
     * afterwards.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Every constant is added, so findByName succeeds for exactly the ten wire names.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps a numeric id to its constant, e.g. 6 gives AEK_VERSION; ids outside 1 to 10 give
      // null, which callers must be ready for.
      switch(fieldId) {
        case 1: // COMMON_HDR
          return COMMON_HDR;
        case 2: // MEK_PREFIX
          return MEK_PREFIX;
        case 3: // SALT_LENGTH_IN_BYTES
          return SALT_LENGTH_IN_BYTES;
        case 4: // ENCRYPTION_ALGORITHM
          return ENCRYPTION_ALGORITHM;
        case 5: // SALT
          return SALT;
        case 6: // AEK_VERSION
          return AEK_VERSION;
        case 7: // MEK_VERSION
          return MEK_VERSION;
        case 8: // PREV_AEK_VERSION
          return PREV_AEK_VERSION;
        case 9: // ENCRYPTED_MEK
          return ENCRYPTED_MEK;
        case 10: // ENCRYPTED_PREV_AEK
          return ENCRYPTED_PREV_AEK;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Same lookup as findByThriftId, but an unknown id, e.g. 11, becomes an
      // IllegalArgumentException instead of a null return.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Plain HashMap lookup, so an unknown name, including null, yields null rather than an
      // exception.
      return byName.get(name);
    }

    /**
     * Numeric id used on the wire; kept alongside the name so both lookups can be answered without
     * a table.
     */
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
  private static final int __SALTLENGTHINBYTES_ISSET_ID = 0;
  // Bit positions 0 to 3 in __isset_bit_vector; each numeric field owns one position, and two
  // fields must never share a position or one field's set state would overwrite the other's.
  private static final int __AEKVERSION_ISSET_ID = 1;
  private static final int __MEKVERSION_ISSET_ID = 2;
  private static final int __PREVAEKVERSION_ISSET_ID = 3;
  // Sized for the four flags above; a new object starts with every bit clear, so no numeric field
  // counts as set until a setter, the full constructor or read sets it.
  private BitSet __isset_bit_vector = new BitSet(4);

  // Per-field metadata keyed by _Fields, used by generic Thrift tooling to learn each field's
  // requirement and type without reflection.
  public static final Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in _Fields declaration order, which is also the field-id order.
    Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    // Every field is registered with DEFAULT requirement, so nothing here rejects a record that
    // lacks a field.
    tmpMap.put(_Fields.COMMON_HDR, new org.apache.thrift.meta_data.FieldMetaData("commonHdr", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, CloudReplCommonObjectHdr.class)));
    tmpMap.put(_Fields.MEK_PREFIX, new org.apache.thrift.meta_data.FieldMetaData("mekPrefix", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.SALT_LENGTH_IN_BYTES, new org.apache.thrift.meta_data.FieldMetaData("saltLengthInBytes", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.ENCRYPTION_ALGORITHM, new org.apache.thrift.meta_data.FieldMetaData("encryptionAlgorithm", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.EnumMetaData(org.apache.thrift.protocol.TType.ENUM, CloudReplEncryptionAlgo.class)));
    // The extra true marks this STRING as binary, which matches the ByteBuffer field and
    // readBinary/writeBinary use.
    tmpMap.put(_Fields.SALT, new org.apache.thrift.meta_data.FieldMetaData("salt", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING        , true)));
    tmpMap.put(_Fields.AEK_VERSION, new org.apache.thrift.meta_data.FieldMetaData("aekVersion", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.MEK_VERSION, new org.apache.thrift.meta_data.FieldMetaData("mekVersion", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.PREV_AEK_VERSION, new org.apache.thrift.meta_data.FieldMetaData("prevAekVersion", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.ENCRYPTED_MEK, new org.apache.thrift.meta_data.FieldMetaData("encryptedMek", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING        , true)));
    tmpMap.put(_Fields.ENCRYPTED_PREV_AEK, new org.apache.thrift.meta_data.FieldMetaData("encryptedPrevAek", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING        , true)));
    // Published read-only so callers can't change the shared metadata after class loading.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under this class so code holding only the Class object can look up its
    // field metadata.
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(CloudReplMekObject.class, metaDataMap);
  }

  // Leaves every reference null and every isset bit clear, i.e. an object with no fields set.
  public CloudReplMekObject() {
  }

  // Takes all ten fields at once; the four numeric ones are flagged set even when passed as 0, so
  // isSetAekVersion() is true after new CloudReplMekObject(..., 0L, ...).
  public CloudReplMekObject(
    CloudReplCommonObjectHdr commonHdr,
    String mekPrefix,
    int saltLengthInBytes,
    CloudReplEncryptionAlgo encryptionAlgorithm,
    ByteBuffer salt,
    long aekVersion,
    long mekVersion,
    long prevAekVersion,
    ByteBuffer encryptedMek,
    ByteBuffer encryptedPrevAek)
  {
    this();
    // References are stored as given, not copied, so the caller's header object and buffers stay
    // shared with this object.
    this.commonHdr = commonHdr;
    this.mekPrefix = mekPrefix;
    this.saltLengthInBytes = saltLengthInBytes;
    setSaltLengthInBytesIsSet(true);
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.salt = salt;
    this.aekVersion = aekVersion;
    setAekVersionIsSet(true);
    this.mekVersion = mekVersion;
    setMekVersionIsSet(true);
    this.prevAekVersion = prevAekVersion;
    setPrevAekVersionIsSet(true);
    this.encryptedMek = encryptedMek;
    this.encryptedPrevAek = encryptedPrevAek;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public CloudReplMekObject(CloudReplMekObject other) {
    // The flags are copied first by clearing this set and OR-ing in other's bits, so the numeric
    // fields below end up with the same set state as other.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetCommonHdr()) {
      // The header is copied through its own copy constructor so that changes to other's header
      // don't reach this object.
      this.commonHdr = new CloudReplCommonObjectHdr(other.commonHdr);
    }
    if (other.isSetMekPrefix()) {
      // Strings and enum constants are immutable, so sharing the reference is enough for a deep
      // copy.
      this.mekPrefix = other.mekPrefix;
    }
    // Numeric values are copied whether set or not; their set state came over with the bit vector
    // above.
    this.saltLengthInBytes = other.saltLengthInBytes;
    if (other.isSetEncryptionAlgorithm()) {
      this.encryptionAlgorithm = other.encryptionAlgorithm;
    }
    if (other.isSetSalt()) {
      // copyBinary gives this object its own buffer, so later writes into other's salt bytes don't
      // appear here.
      this.salt = TBaseHelper.copyBinary(other.salt);
    }
    this.aekVersion = other.aekVersion;
    this.mekVersion = other.mekVersion;
    this.prevAekVersion = other.prevAekVersion;
    if (other.isSetEncryptedMek()) {
      this.encryptedMek = TBaseHelper.copyBinary(other.encryptedMek);
    }
    if (other.isSetEncryptedPrevAek()) {
      this.encryptedPrevAek = TBaseHelper.copyBinary(other.encryptedPrevAek);
    }
  }

  // Returns an independent copy made by the copy constructor.
  public CloudReplMekObject deepCopy() {
    return new CloudReplMekObject(this);
  }

  @Override
  public void clear() {
    // Returns the object to its freshly constructed state: references null, numeric values 0 and
    // their flags cleared.
    this.commonHdr = null;
    this.mekPrefix = null;
    // Each numeric field has both its flag cleared and its value zeroed, so a stale value can't
    // reappear through a getter or write.
    setSaltLengthInBytesIsSet(false);
    this.saltLengthInBytes = 0;
    this.encryptionAlgorithm = null;
    this.salt = null;
    setAekVersionIsSet(false);
    this.aekVersion = 0;
    setMekVersionIsSet(false);
    this.mekVersion = 0;
    setPrevAekVersionIsSet(false);
    this.prevAekVersion = 0;
    this.encryptedMek = null;
    this.encryptedPrevAek = null;
  }

  // Returns the header as stored, without copying, so changes through it affect this object.
  public CloudReplCommonObjectHdr getCommonHdr() {
    return this.commonHdr;
  }

  // Setters return this so calls can be chained, e.g. new
  // CloudReplMekObject().setMekPrefix(p).setMekVersion(3).
  public CloudReplMekObject setCommonHdr(CloudReplCommonObjectHdr commonHdr) {
    this.commonHdr = commonHdr;
    return this;
  }

  // Unsetting a reference field just nulls it, since null is its unset state.
  public void unsetCommonHdr() {
    this.commonHdr = null;
  }

  /** Returns true if field commonHdr is set (has been assigned a value) and false otherwise */
  public boolean isSetCommonHdr() {
    return this.commonHdr != null;
  }

  // Passing true does nothing here; the field only becomes set by assigning a non-null value.
  public void setCommonHdrIsSet(boolean value) {
    if (!value) {
      this.commonHdr = null;
    }
  }

  public String getMekPrefix() {
    return this.mekPrefix;
  }

  public CloudReplMekObject setMekPrefix(String mekPrefix) {
    this.mekPrefix = mekPrefix;
    return this;
  }

  public void unsetMekPrefix() {
    this.mekPrefix = null;
  }

  /** Returns true if field mekPrefix is set (has been assigned a value) and false otherwise */
  public boolean isSetMekPrefix() {
    return this.mekPrefix != null;
  }

  public void setMekPrefixIsSet(boolean value) {
    if (!value) {
      this.mekPrefix = null;
    }
  }

  // Returns the stored value even when unset, in which case it is 0 or whatever was last assigned.
  public int getSaltLengthInBytes() {
    return this.saltLengthInBytes;
  }

  // Storing the value and setting its flag together keeps isSetSaltLengthInBytes() in step with
  // the value.
  public CloudReplMekObject setSaltLengthInBytes(int saltLengthInBytes) {
    this.saltLengthInBytes = saltLengthInBytes;
    setSaltLengthInBytesIsSet(true);
    return this;
  }

  // Clears only the flag; the old value stays in the field and getSaltLengthInBytes() still
  // returns it.
  public void unsetSaltLengthInBytes() {
    __isset_bit_vector.clear(__SALTLENGTHINBYTES_ISSET_ID);
  }

  /** Returns true if field saltLengthInBytes is set (has been assigned a value) and false otherwise */
  public boolean isSetSaltLengthInBytes() {
    return __isset_bit_vector.get(__SALTLENGTHINBYTES_ISSET_ID);
  }

  // Sets or clears the flag without touching the stored value.
  public void setSaltLengthInBytesIsSet(boolean value) {
    __isset_bit_vector.set(__SALTLENGTHINBYTES_ISSET_ID, value);
  }

  public CloudReplEncryptionAlgo getEncryptionAlgorithm() {
    return this.encryptionAlgorithm;
  }

  // Null is accepted and leaves the field unset.
  public CloudReplMekObject setEncryptionAlgorithm(CloudReplEncryptionAlgo encryptionAlgorithm) {
    this.encryptionAlgorithm = encryptionAlgorithm;
    return this;
  }

  public void unsetEncryptionAlgorithm() {
    this.encryptionAlgorithm = null;
  }

  /** Returns true if field encryptionAlgorithm is set (has been assigned a value) and false otherwise */
  public boolean isSetEncryptionAlgorithm() {
    return this.encryptionAlgorithm != null;
  }

  public void setEncryptionAlgorithmIsSet(boolean value) {
    if (!value) {
      this.encryptionAlgorithm = null;
    }
  }

  // rightSize trims the buffer to its remaining bytes and the result is stored back, so array()
  // returns exactly the salt bytes; e.g. a buffer over a 16-byte array with position 4 and limit
  // 12 becomes one over an 8-byte array. The getter therefore may replace the field.
  public byte[] getSalt() {
    setSalt(org.apache.thrift.TBaseHelper.rightSize(salt));
    return salt == null ? null : salt.array();
  }

  // Returns the stored buffer untouched, with its position and limit as they are, and without the
  // trimming getSalt does.
  public ByteBuffer bufferForSalt() {
    return salt;
  }

  // ByteBuffer.wrap shares the array rather than copying it, so later changes to the caller's
  // array show up in this field.
  public CloudReplMekObject setSalt(byte[] salt) {
    setSalt(salt == null ? (ByteBuffer)null : ByteBuffer.wrap(salt));
    return this;
  }

  // Stores the buffer as is; its position and limit decide which bytes write sends and which bytes
  // equals compares.
  public CloudReplMekObject setSalt(ByteBuffer salt) {
    this.salt = salt;
    return this;
  }

  public void unsetSalt() {
    this.salt = null;
  }

  /** Returns true if field salt is set (has been assigned a value) and false otherwise */
  public boolean isSetSalt() {
    return this.salt != null;
  }

  // Passing true does nothing; only a non-null buffer makes the field set.
  public void setSaltIsSet(boolean value) {
    if (!value) {
      this.salt = null;
    }
  }

  public long getAekVersion() {
    return this.aekVersion;
  }

  // Value and flag are updated together, as with the other numeric setters.
  public CloudReplMekObject setAekVersion(long aekVersion) {
    this.aekVersion = aekVersion;
    setAekVersionIsSet(true);
    return this;
  }

  // Clears only the flag; getAekVersion() still returns the old value afterwards.
  public void unsetAekVersion() {
    __isset_bit_vector.clear(__AEKVERSION_ISSET_ID);
  }

  /** Returns true if field aekVersion is set (has been assigned a value) and false otherwise */
  public boolean isSetAekVersion() {
    return __isset_bit_vector.get(__AEKVERSION_ISSET_ID);
  }

  public void setAekVersionIsSet(boolean value) {
    __isset_bit_vector.set(__AEKVERSION_ISSET_ID, value);
  }

  public long getMekVersion() {
    return this.mekVersion;
  }

  public CloudReplMekObject setMekVersion(long mekVersion) {
    this.mekVersion = mekVersion;
    setMekVersionIsSet(true);
    return this;
  }

  // Clears only the flag, leaving mekVersion's stored value in place.
  public void unsetMekVersion() {
    __isset_bit_vector.clear(__MEKVERSION_ISSET_ID);
  }

  /** Returns true if field mekVersion is set (has been assigned a value) and false otherwise */
  public boolean isSetMekVersion() {
    return __isset_bit_vector.get(__MEKVERSION_ISSET_ID);
  }

  public void setMekVersionIsSet(boolean value) {
    __isset_bit_vector.set(__MEKVERSION_ISSET_ID, value);
  }

  public long getPrevAekVersion() {
    return this.prevAekVersion;
  }

  public CloudReplMekObject setPrevAekVersion(long prevAekVersion) {
    this.prevAekVersion = prevAekVersion;
    setPrevAekVersionIsSet(true);
    return this;
  }

  // Clears only the flag, leaving prevAekVersion's stored value in place.
  public void unsetPrevAekVersion() {
    __isset_bit_vector.clear(__PREVAEKVERSION_ISSET_ID);
  }

  /** Returns true if field prevAekVersion is set (has been assigned a value) and false otherwise */
  public boolean isSetPrevAekVersion() {
    return __isset_bit_vector.get(__PREVAEKVERSION_ISSET_ID);
  }

  public void setPrevAekVersionIsSet(boolean value) {
    __isset_bit_vector.set(__PREVAEKVERSION_ISSET_ID, value);
  }

  // Same trim-and-store step as getSalt, so the returned array holds exactly the buffer's
  // remaining bytes.
  public byte[] getEncryptedMek() {
    setEncryptedMek(org.apache.thrift.TBaseHelper.rightSize(encryptedMek));
    return encryptedMek == null ? null : encryptedMek.array();
  }

  public ByteBuffer bufferForEncryptedMek() {
    return encryptedMek;
  }

  // Wraps the caller's array without copying; null unsets the field.
  public CloudReplMekObject setEncryptedMek(byte[] encryptedMek) {
    setEncryptedMek(encryptedMek == null ? (ByteBuffer)null : ByteBuffer.wrap(encryptedMek));
    return this;
  }

  public CloudReplMekObject setEncryptedMek(ByteBuffer encryptedMek) {
    this.encryptedMek = encryptedMek;
    return this;
  }

  public void unsetEncryptedMek() {
    this.encryptedMek = null;
  }

  /** Returns true if field encryptedMek is set (has been assigned a value) and false otherwise */
  public boolean isSetEncryptedMek() {
    return this.encryptedMek != null;
  }

  public void setEncryptedMekIsSet(boolean value) {
    if (!value) {
      this.encryptedMek = null;
    }
  }

  // Same trim-and-store step as getSalt for this buffer.
  public byte[] getEncryptedPrevAek() {
    setEncryptedPrevAek(org.apache.thrift.TBaseHelper.rightSize(encryptedPrevAek));
    return encryptedPrevAek == null ? null : encryptedPrevAek.array();
  }

  public ByteBuffer bufferForEncryptedPrevAek() {
    return encryptedPrevAek;
  }

  // Wraps the caller's array without copying; null unsets the field.
  public CloudReplMekObject setEncryptedPrevAek(byte[] encryptedPrevAek) {
    setEncryptedPrevAek(encryptedPrevAek == null ? (ByteBuffer)null : ByteBuffer.wrap(encryptedPrevAek));
    return this;
  }

  public CloudReplMekObject setEncryptedPrevAek(ByteBuffer encryptedPrevAek) {
    this.encryptedPrevAek = encryptedPrevAek;
    return this;
  }

  public void unsetEncryptedPrevAek() {
    this.encryptedPrevAek = null;
  }

  /** Returns true if field encryptedPrevAek is set (has been assigned a value) and false otherwise */
  public boolean isSetEncryptedPrevAek() {
    return this.encryptedPrevAek != null;
  }

  public void setEncryptedPrevAekIsSet(boolean value) {
    if (!value) {
      this.encryptedPrevAek = null;
    }
  }

  // Generic setter used by reflective callers. A null value unsets the field; anything else is
  // cast to the field's type, so a wrong type throws ClassCastException, e.g. passing Integer 5
  // for AEK_VERSION fails on the cast to Long.
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case COMMON_HDR:
      if (value == null) {
        unsetCommonHdr();
      } else {
        setCommonHdr((CloudReplCommonObjectHdr)value);
      }
      break;

    case MEK_PREFIX:
      if (value == null) {
        unsetMekPrefix();
      } else {
        setMekPrefix((String)value);
      }
      break;

    case SALT_LENGTH_IN_BYTES:
      if (value == null) {
        unsetSaltLengthInBytes();
      } else {
        // The boxed Integer is unboxed and passed to the setter, which also sets the flag.
        setSaltLengthInBytes((Integer)value);
      }
      break;

    case ENCRYPTION_ALGORITHM:
      if (value == null) {
        unsetEncryptionAlgorithm();
      } else {
        setEncryptionAlgorithm((CloudReplEncryptionAlgo)value);
      }
      break;

    case SALT:
      if (value == null) {
        unsetSalt();
      } else {
        // Binary fields take a ByteBuffer here, not a byte[]; a byte[] would fail the cast.
        setSalt((ByteBuffer)value);
      }
      break;

    case AEK_VERSION:
      if (value == null) {
        unsetAekVersion();
      } else {
        setAekVersion((Long)value);
      }
      break;

    case MEK_VERSION:
      if (value == null) {
        unsetMekVersion();
      } else {
        setMekVersion((Long)value);
      }
      break;

    case PREV_AEK_VERSION:
      if (value == null) {
        unsetPrevAekVersion();
      } else {
        setPrevAekVersion((Long)value);
      }
      break;

    case ENCRYPTED_MEK:
      if (value == null) {
        unsetEncryptedMek();
      } else {
        setEncryptedMek((ByteBuffer)value);
      }
      break;

    case ENCRYPTED_PREV_AEK:
      if (value == null) {
        unsetEncryptedPrevAek();
      } else {
        setEncryptedPrevAek((ByteBuffer)value);
      }
      break;

    }
  }

  // Generic getter. Numeric fields come back boxed even when unset, e.g. Long 0, and binary fields
  // come back as byte[] through the trimming getters, which may replace the stored buffer.
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case COMMON_HDR:
      return getCommonHdr();

    case MEK_PREFIX:
      return getMekPrefix();

    case SALT_LENGTH_IN_BYTES:
      return getSaltLengthInBytes();

    case ENCRYPTION_ALGORITHM:
      return getEncryptionAlgorithm();

    case SALT:
      return getSalt();

    case AEK_VERSION:
      return getAekVersion();

    case MEK_VERSION:
      return getMekVersion();

    case PREV_AEK_VERSION:
      return getPrevAekVersion();

    case ENCRYPTED_MEK:
      return getEncryptedMek();

    case ENCRYPTED_PREV_AEK:
      return getEncryptedPrevAek();

    }
    // Reached only when the switch matches no case.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected up front with IllegalArgumentException.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case COMMON_HDR:
      return isSetCommonHdr();
    case MEK_PREFIX:
      return isSetMekPrefix();
    case SALT_LENGTH_IN_BYTES:
      return isSetSaltLengthInBytes();
    case ENCRYPTION_ALGORITHM:
      return isSetEncryptionAlgorithm();
    case SALT:
      return isSetSalt();
    case AEK_VERSION:
      return isSetAekVersion();
    case MEK_VERSION:
      return isSetMekVersion();
    case PREV_AEK_VERSION:
      return isSetPrevAekVersion();
    case ENCRYPTED_MEK:
      return isSetEncryptedMek();
    case ENCRYPTED_PREV_AEK:
      return isSetEncryptedPrevAek();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Anything that isn't a CloudReplMekObject, including null, is unequal; otherwise the typed
    // overload decides.
    if (that == null)
      return false;
    if (that instanceof CloudReplMekObject)
      return this.equals((CloudReplMekObject)that);
    return false;
  }

  // Compares field by field in id order and stops at the first difference.
  public boolean equals(CloudReplMekObject that) {
    if (that == null)
      return false;

    // For reference fields, both absent counts as equal, exactly one absent is unequal, and both
    // present defers to the value's own equals.
    boolean this_present_commonHdr = true && this.isSetCommonHdr();
    boolean that_present_commonHdr = true && that.isSetCommonHdr();
    if (this_present_commonHdr || that_present_commonHdr) {
      if (!(this_present_commonHdr && that_present_commonHdr))
        return false;
      if (!this.commonHdr.equals(that.commonHdr))
        return false;
    }

    boolean this_present_mekPrefix = true && this.isSetMekPrefix();
    boolean that_present_mekPrefix = true && that.isSetMekPrefix();
    if (this_present_mekPrefix || that_present_mekPrefix) {
      if (!(this_present_mekPrefix && that_present_mekPrefix))
        return false;
      if (!this.mekPrefix.equals(that.mekPrefix))
        return false;
    }

    // Numeric fields count as present on both sides regardless of their isset bits, so they are
    // compared by value alone; an unset 0 and a set 0 are equal here.
    boolean this_present_saltLengthInBytes = true;
    boolean that_present_saltLengthInBytes = true;
    if (this_present_saltLengthInBytes || that_present_saltLengthInBytes) {
      if (!(this_present_saltLengthInBytes && that_present_saltLengthInBytes))
        return false;
      if (this.saltLengthInBytes != that.saltLengthInBytes)
        return false;
    }

    boolean this_present_encryptionAlgorithm = true && this.isSetEncryptionAlgorithm();
    boolean that_present_encryptionAlgorithm = true && that.isSetEncryptionAlgorithm();
    if (this_present_encryptionAlgorithm || that_present_encryptionAlgorithm) {
      if (!(this_present_encryptionAlgorithm && that_present_encryptionAlgorithm))
        return false;
      if (!this.encryptionAlgorithm.equals(that.encryptionAlgorithm))
        return false;
    }

    boolean this_present_salt = true && this.isSetSalt();
    boolean that_present_salt = true && that.isSetSalt();
    if (this_present_salt || that_present_salt) {
      if (!(this_present_salt && that_present_salt))
        return false;
      // ByteBuffer.equals compares the remaining bytes only, so two buffers over different arrays
      // with the same bytes between position and limit are equal.
      if (!this.salt.equals(that.salt))
        return false;
    }

    boolean this_present_aekVersion = true;
    boolean that_present_aekVersion = true;
    if (this_present_aekVersion || that_present_aekVersion) {
      if (!(this_present_aekVersion && that_present_aekVersion))
        return false;
      if (this.aekVersion != that.aekVersion)
        return false;
    }

    boolean this_present_mekVersion = true;
    boolean that_present_mekVersion = true;
    if (this_present_mekVersion || that_present_mekVersion) {
      if (!(this_present_mekVersion && that_present_mekVersion))
        return false;
      if (this.mekVersion != that.mekVersion)
        return false;
    }

    boolean this_present_prevAekVersion = true;
    boolean that_present_prevAekVersion = true;
    if (this_present_prevAekVersion || that_present_prevAekVersion) {
      if (!(this_present_prevAekVersion && that_present_prevAekVersion))
        return false;
      if (this.prevAekVersion != that.prevAekVersion)
        return false;
    }

    boolean this_present_encryptedMek = true && this.isSetEncryptedMek();
    boolean that_present_encryptedMek = true && that.isSetEncryptedMek();
    if (this_present_encryptedMek || that_present_encryptedMek) {
      if (!(this_present_encryptedMek && that_present_encryptedMek))
        return false;
      if (!this.encryptedMek.equals(that.encryptedMek))
        return false;
    }

    boolean this_present_encryptedPrevAek = true && this.isSetEncryptedPrevAek();
    boolean that_present_encryptedPrevAek = true && that.isSetEncryptedPrevAek();
    if (this_present_encryptedPrevAek || that_present_encryptedPrevAek) {
      if (!(this_present_encryptedPrevAek && that_present_encryptedPrevAek))
        return false;
      if (!this.encryptedPrevAek.equals(that.encryptedPrevAek))
        return false;
    }

    // Reached only when all ten fields matched.
    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  // Orders first by class name when the runtime classes differ, then field by field in id order,
  // returning at the first nonzero result.
  public int compareTo(CloudReplMekObject other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    CloudReplMekObject typedOther = other;

    // Boolean ordering puts unset before set: if this header is null and other's is not,
    // false.compareTo(true) gives a negative result and comparison stops.
    lastComparison = Boolean.valueOf(isSetCommonHdr()).compareTo(typedOther.isSetCommonHdr());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Values are compared only when both sides are set, since the presence check above already
    // returned if they differ.
    if (isSetCommonHdr()) {
      lastComparison = TBaseHelper.compareTo(this.commonHdr, typedOther.commonHdr);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMekPrefix()).compareTo(typedOther.isSetMekPrefix());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMekPrefix()) {
      lastComparison = TBaseHelper.compareTo(this.mekPrefix, typedOther.mekPrefix);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // For numeric fields presence is taken from the isset bits, so an unset field sorts before a
    // set one even if both hold 0.
    lastComparison = Boolean.valueOf(isSetSaltLengthInBytes()).compareTo(typedOther.isSetSaltLengthInBytes());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSaltLengthInBytes()) {
      lastComparison = TBaseHelper.compareTo(this.saltLengthInBytes, typedOther.saltLengthInBytes);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEncryptionAlgorithm()).compareTo(typedOther.isSetEncryptionAlgorithm());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEncryptionAlgorithm()) {
      lastComparison = TBaseHelper.compareTo(this.encryptionAlgorithm, typedOther.encryptionAlgorithm);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSalt()).compareTo(typedOther.isSetSalt());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSalt()) {
      // Binary fields are ordered by TBaseHelper's comparison of the buffers.
      lastComparison = TBaseHelper.compareTo(this.salt, typedOther.salt);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAekVersion()).compareTo(typedOther.isSetAekVersion());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAekVersion()) {
      lastComparison = TBaseHelper.compareTo(this.aekVersion, typedOther.aekVersion);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetMekVersion()).compareTo(typedOther.isSetMekVersion());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetMekVersion()) {
      lastComparison = TBaseHelper.compareTo(this.mekVersion, typedOther.mekVersion);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPrevAekVersion()).compareTo(typedOther.isSetPrevAekVersion());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPrevAekVersion()) {
      lastComparison = TBaseHelper.compareTo(this.prevAekVersion, typedOther.prevAekVersion);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEncryptedMek()).compareTo(typedOther.isSetEncryptedMek());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEncryptedMek()) {
      lastComparison = TBaseHelper.compareTo(this.encryptedMek, typedOther.encryptedMek);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEncryptedPrevAek()).compareTo(typedOther.isSetEncryptedPrevAek());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEncryptedPrevAek()) {
      lastComparison = TBaseHelper.compareTo(this.encryptedPrevAek, typedOther.encryptedPrevAek);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  // Delegates to the enum lookup, so an unknown id yields null.
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    org.apache.thrift.protocol.TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // STOP marks the end of this struct's fields and ends the loop.
      if (field.type == org.apache.thrift.protocol.TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // COMMON_HDR
          // A field is only taken when its wire type matches the expected type; otherwise its
          // bytes are skipped and the field keeps its previous value.
          if (field.type == org.apache.thrift.protocol.TType.STRUCT) {
            // A fresh header object is created and fills itself from the same protocol, consuming
            // the nested struct's fields.
            this.commonHdr = new CloudReplCommonObjectHdr();
            this.commonHdr.read(iprot);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // MEK_PREFIX
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.mekPrefix = iprot.readString();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // SALT_LENGTH_IN_BYTES
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            this.saltLengthInBytes = iprot.readI32();
            // Setting the flag right after the value makes a field read from the wire count as
            // set.
            setSaltLengthInBytesIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // ENCRYPTION_ALGORITHM
          if (field.type == org.apache.thrift.protocol.TType.I32) {
            // The wire carries the enum's i32 value, which is mapped back to a constant through
            // CloudReplEncryptionAlgo.findByValue.
            this.encryptionAlgorithm = CloudReplEncryptionAlgo.findByValue(iprot.readI32());
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // SALT
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            // Binary fields are read as ByteBuffers, whose position and limit mark the bytes read.
            this.salt = iprot.readBinary();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // AEK_VERSION
          if (field.type == org.apache.thrift.protocol.TType.I64) {
            this.aekVersion = iprot.readI64();
            setAekVersionIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // MEK_VERSION
          if (field.type == org.apache.thrift.protocol.TType.I64) {
            this.mekVersion = iprot.readI64();
            setMekVersionIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // PREV_AEK_VERSION
          if (field.type == org.apache.thrift.protocol.TType.I64) {
            this.prevAekVersion = iprot.readI64();
            setPrevAekVersionIsSet(true);
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // ENCRYPTED_MEK
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.encryptedMek = iprot.readBinary();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // ENCRYPTED_PREV_AEK
          if (field.type == org.apache.thrift.protocol.TType.STRING) {
            this.encryptedPrevAek = iprot.readBinary();
          } else { 
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Unknown ids are skipped by type, so input containing fields this class doesn't know
        // still reads without error.
        default:
          org.apache.thrift.protocol.TProtocolUtil.skip(iprot, field.type);
      }
      // Each field's end is consumed before the next readFieldBegin, as the protocol requires.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // The finished object is passed through validate once all fields are in.
    validate();
  }

  // validate runs before anything is written, so an exception there leaves nothing on the wire for
  // this struct.
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Null reference fields are left out entirely; a reader then leaves those fields untouched.
    if (this.commonHdr != null) {
      oprot.writeFieldBegin(COMMON_HDR_FIELD_DESC);
      this.commonHdr.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.mekPrefix != null) {
      oprot.writeFieldBegin(MEK_PREFIX_FIELD_DESC);
      oprot.writeString(this.mekPrefix);
      oprot.writeFieldEnd();
    }
    // Numeric fields are always written, whatever their isset bits say: an unset aekVersion still
    // goes out as 0, and read on the other side marks it set.
    oprot.writeFieldBegin(SALT_LENGTH_IN_BYTES_FIELD_DESC);
    oprot.writeI32(this.saltLengthInBytes);
    oprot.writeFieldEnd();
    if (this.encryptionAlgorithm != null) {
      oprot.writeFieldBegin(ENCRYPTION_ALGORITHM_FIELD_DESC);
      // The enum is sent as its i32 value, the form read turns back into a constant.
      oprot.writeI32(this.encryptionAlgorithm.getValue());
      oprot.writeFieldEnd();
    }
    if (this.salt != null) {
      oprot.writeFieldBegin(SALT_FIELD_DESC);
      // writeBinary sends the buffer's remaining bytes, so its position and limit decide what goes
      // out.
      oprot.writeBinary(this.salt);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(AEK_VERSION_FIELD_DESC);
    oprot.writeI64(this.aekVersion);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(MEK_VERSION_FIELD_DESC);
    oprot.writeI64(this.mekVersion);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(PREV_AEK_VERSION_FIELD_DESC);
    oprot.writeI64(this.prevAekVersion);
    oprot.writeFieldEnd();
    if (this.encryptedMek != null) {
      oprot.writeFieldBegin(ENCRYPTED_MEK_FIELD_DESC);
      oprot.writeBinary(this.encryptedMek);
      oprot.writeFieldEnd();
    }
    if (this.encryptedPrevAek != null) {
      oprot.writeFieldBegin(ENCRYPTED_PREV_AEK_FIELD_DESC);
      oprot.writeBinary(this.encryptedPrevAek);
      oprot.writeFieldEnd();
    }
    // The STOP marker closes the field list; it is what ends the loop in read.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Renders every field as name:value in id order; null references print as null and binary
    // fields are formatted by TBaseHelper.toString.
    StringBuilder sb = new StringBuilder("CloudReplMekObject(");
    boolean first = true;

    sb.append("commonHdr:");
    if (this.commonHdr == null) {
      sb.append("null");
    } else {
      sb.append(this.commonHdr);
    }
    // first is set false after the opening field, so every later field is preceded by a comma and
    // space.
    first = false;
    if (!first) sb.append(", ");
    sb.append("mekPrefix:");
    if (this.mekPrefix == null) {
      sb.append("null");
    } else {
      sb.append(this.mekPrefix);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("saltLengthInBytes:");
    // Numeric fields print their stored value whether or not they are flagged set.
    sb.append(this.saltLengthInBytes);
    first = false;
    if (!first) sb.append(", ");
    sb.append("encryptionAlgorithm:");
    if (this.encryptionAlgorithm == null) {
      sb.append("null");
    } else {
      sb.append(this.encryptionAlgorithm);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("salt:");
    if (this.salt == null) {
      sb.append("null");
    } else {
      org.apache.thrift.TBaseHelper.toString(this.salt, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("aekVersion:");
    sb.append(this.aekVersion);
    first = false;
    if (!first) sb.append(", ");
    sb.append("mekVersion:");
    sb.append(this.mekVersion);
    first = false;
    if (!first) sb.append(", ");
    sb.append("prevAekVersion:");
    sb.append(this.prevAekVersion);
    first = false;
    if (!first) sb.append(", ");
    sb.append("encryptedMek:");
    if (this.encryptedMek == null) {
      sb.append("null");
    } else {
      org.apache.thrift.TBaseHelper.toString(this.encryptedMek, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("encryptedPrevAek:");
    if (this.encryptedPrevAek == null) {
      sb.append("null");
    } else {
      org.apache.thrift.TBaseHelper.toString(this.encryptedPrevAek, sb);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  // Performs no checks; read and write call it, so checks added here would apply to both
  // directions.
  public void validate() throws org.apache.thrift.TException {
  }

  // Java serialization hook: the object is written as Thrift compact-protocol bytes on the object
  // stream, and a TException is rethrown wrapped in an IOException.
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  // Java deserialization hook; it mirrors writeObject by reading the compact-protocol bytes back
  // into this object.
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bit_vector = new BitSet(1);
      // Fields are filled in place by read, which also sets the numeric flags for the values it
      // finds; a TException is rethrown wrapped in an IOException.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

}
