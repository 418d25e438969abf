/*
 * Holds a three-field Thrift struct (a nested header struct, a binary payload and a 64-bit id) and
 * moves it to and from any TProtocol. The read method loops over incoming fields by numeric id,
 * filling matching fields and skipping the rest. The write method emits the header and payload
 * only when non-null but always emits the id. The two reference fields count as present when they
 * are non-null; the primitive id's presence lives in one bit of __isset_bit_vector, which the
 * constructors, setters, clear and read keep in step. Java serialization is routed through the
 * same read and write using TCompactProtocol.
 */
package com.pelvemex.ipc.generated;

import java.nio.ByteBuffer;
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
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

public class CloudVMSnapshotDelMarkerMetadata implements TBase<CloudVMSnapshotDelMarkerMetadata, CloudVMSnapshotDelMarkerMetadata._Fields>, java.io.Serializable, Cloneable   {
  /**
   * The struct name passed to writeStructBegin in write.
   */
  private static final TStruct STRUCT_DESC = new TStruct("CloudVMSnapshotDelMarkerMetadata");

  /**
   * Each descriptor pairs a field name with its wire type and numeric id; read dispatches on these
   * same ids (1, 2, 3), so a descriptor and its case in read must change together.
   */
  private static final TField COMMON_HDR_FIELD_DESC = new TField("commonHdr", TType.STRUCT, (short)1);
  private static final TField CIPHER_DATA_FIELD_DESC = new TField("cipherData", TType.STRING, (short)2);
  private static final TField ENCRYPTION_KEY_ID_FIELD_DESC = new TField("encryptionKeyId", TType.I64, (short)3);

  public CloudReplCommonObjectHdr commonHdr;
  public ByteBuffer cipherData;
  public long encryptionKeyId;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    COMMON_HDR((short)1, "commonHdr"),
    CIPHER_DATA((short)2, "cipherData"),
    ENCRYPTION_KEY_ID((short)3, "encryptionKeyId");

    /**
     * Filled once in the static block below from every enum constant, so findByName covers exactly
     * the three declared fields.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /** Find the _Fields constant that matches fieldId, or null if its not found. */
    public static _Fields findByThriftId(int fieldId) {
      // Unknown ids return null rather than throwing; fieldForId relies on this, while
      // findByThriftIdOrThrow turns the null into an IllegalArgumentException.
      switch(fieldId) {
        case 1: // COMMON_HDR
          return COMMON_HDR;
        case 2: // CIPHER_DATA
          return CIPHER_DATA;
        case 3: // ENCRYPTION_KEY_ID
          return ENCRYPTION_KEY_ID;
        default:
          return null;
      }
    }

    /** Find the _Fields constant that matches fieldId, throwing an exception if it is not found. */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /** Find the _Fields constant that matches name, or null if its not found. */
    public static _Fields findByName(String name) {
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
  private static final int __ENCRYPTIONKEYID_ISSET_ID = 0;
  /**
   * Only encryptionKeyId needs a presence bit (index 0), because a primitive long cannot be null;
   * a fresh instance starts with the bit clear.
   */
  private BitSet __isset_bit_vector = new BitSet(1);

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // Built as an EnumMap, then wrapped unmodifiable and registered with FieldMetaData so Thrift
    // utilities can look up this struct's field metadata by class.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.COMMON_HDR, new FieldMetaData("commonHdr", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, CloudReplCommonObjectHdr.class)));
    tmpMap.put(_Fields.CIPHER_DATA, new FieldMetaData("cipherData", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING, true)));
    tmpMap.put(_Fields.ENCRYPTION_KEY_ID, new FieldMetaData("encryptionKeyId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(CloudVMSnapshotDelMarkerMetadata.class, metaDataMap);
  }

  public CloudVMSnapshotDelMarkerMetadata() {
  }

  public CloudVMSnapshotDelMarkerMetadata(
    CloudReplCommonObjectHdr commonHdr,
    ByteBuffer cipherData,
    long encryptionKeyId)
  {
    this();
    this.commonHdr = commonHdr;
    this.cipherData = cipherData;
    this.encryptionKeyId = encryptionKeyId;
    // Marks the id present even when the caller passes 0, so isSetEncryptionKeyId is true after
    // this constructor.
    setEncryptionKeyIdIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public CloudVMSnapshotDelMarkerMetadata(CloudVMSnapshotDelMarkerMetadata other) {
    // Presence bits are copied first; the header is deep-copied through its own copy constructor
    // and the payload through copyBinary, so the copy shares neither with the source.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetCommonHdr()) {
      this.commonHdr = new CloudReplCommonObjectHdr(other.commonHdr);
    }
    if (other.isSetCipherData()) {
      this.cipherData = TBaseHelper.copyBinary(other.cipherData);
    }
    this.encryptionKeyId = other.encryptionKeyId;
  }

  public CloudVMSnapshotDelMarkerMetadata deepCopy() {
    return new CloudVMSnapshotDelMarkerMetadata(this);
  }

  public void clear() {
    this.commonHdr = null;
    this.cipherData = null;
    // Clears the presence bit and zeroes the value, leaving the struct as after the default
    // constructor.
    setEncryptionKeyIdIsSet(false);
    this.encryptionKeyId = 0;
  }

  public CloudReplCommonObjectHdr getCommonHdr() {
    return this.commonHdr;
  }

  public CloudVMSnapshotDelMarkerMetadata setCommonHdr(CloudReplCommonObjectHdr commonHdr) {
    this.commonHdr = commonHdr;
    return this;
  }

  public void unsetCommonHdr() {
    this.commonHdr = null;
  }

  /** Returns true if field commonHdr is set (has been assigned a value) and false otherwise */
  public boolean isSetCommonHdr() {
    return this.commonHdr != null;
  }

  /**
   * Passing true does nothing here, since presence of a reference field follows from the field
   * being non-null.
   */
  public void setCommonHdrIsSet(boolean value) {
    if (!value) {
      this.commonHdr = null;
    }
  }

  public byte[] getCipherData() {
    // rightSize yields a buffer whose backing array holds exactly the remaining bytes, and that
    // buffer replaces the stored one, so array() returns just the payload; later
    // bufferForCipherData calls see the replaced buffer.
    setCipherData(TBaseHelper.rightSize(cipherData));
    return cipherData == null ? null : cipherData.array();
  }

  public ByteBuffer bufferForCipherData() {
    // Returns the stored buffer as is, without copying or resizing, so its position and limit are
    // whatever the setter or read left.
    return cipherData;
  }

  public CloudVMSnapshotDelMarkerMetadata setCipherData(byte[] cipherData) {
    // ByteBuffer.wrap shares the caller's array, so later changes to that array show through this
    // field.
    setCipherData(cipherData == null ? (ByteBuffer)null : ByteBuffer.wrap(cipherData));
    return this;
  }

  public CloudVMSnapshotDelMarkerMetadata setCipherData(ByteBuffer cipherData) {
    this.cipherData = cipherData;
    return this;
  }

  public void unsetCipherData() {
    this.cipherData = null;
  }

  /** Returns true if field cipherData is set (has been assigned a value) and false otherwise */
  public boolean isSetCipherData() {
    return this.cipherData != null;
  }

  public void setCipherDataIsSet(boolean value) {
    if (!value) {
      this.cipherData = null;
    }
  }

  public long getEncryptionKeyId() {
    return this.encryptionKeyId;
  }

  public CloudVMSnapshotDelMarkerMetadata setEncryptionKeyId(long encryptionKeyId) {
    this.encryptionKeyId = encryptionKeyId;
    setEncryptionKeyIdIsSet(true);
    return this;
  }

  public void unsetEncryptionKeyId() {
    // Only the presence bit is cleared; the stored long keeps its old value and is still what
    // getEncryptionKeyId returns.
    __isset_bit_vector.clear(__ENCRYPTIONKEYID_ISSET_ID);
  }

  /** Returns true if field encryptionKeyId is set (has been assigned a value) and false otherwise */
  public boolean isSetEncryptionKeyId() {
    return __isset_bit_vector.get(__ENCRYPTIONKEYID_ISSET_ID);
  }

  public void setEncryptionKeyIdIsSet(boolean value) {
    __isset_bit_vector.set(__ENCRYPTIONKEYID_ISSET_ID, value);
  }

  /**
   * A null value unsets the field; otherwise the value is cast to the field's type, so CIPHER_DATA
   * needs a ByteBuffer and ENCRYPTION_KEY_ID a Long (unboxed, and a null never reaches the cast).
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case COMMON_HDR:
      if (value == null) {
        unsetCommonHdr();
      } else {
        setCommonHdr((CloudReplCommonObjectHdr)value);
      }
      break;

    case CIPHER_DATA:
      if (value == null) {
        unsetCipherData();
      } else {
        setCipherData((ByteBuffer)value);
      }
      break;

    case ENCRYPTION_KEY_ID:
      if (value == null) {
        unsetEncryptionKeyId();
      } else {
        setEncryptionKeyId((Long)value);
      }
      break;

    }
  }

  /**
   * CIPHER_DATA yields a byte[] via getCipherData, which also right-sizes the stored buffer; the
   * id is boxed to a Long whether or not its bit is set.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case COMMON_HDR:
      return getCommonHdr();

    case CIPHER_DATA:
      return getCipherData();

    case ENCRYPTION_KEY_ID:
      return getEncryptionKeyId();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Rejects null before the switch so the caller gets an IllegalArgumentException instead of a
    // failure inside the enum switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case COMMON_HDR:
      return isSetCommonHdr();
    case CIPHER_DATA:
      return isSetCipherData();
    case ENCRYPTION_KEY_ID:
      return isSetEncryptionKeyId();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof CloudVMSnapshotDelMarkerMetadata)
      return this.equals((CloudVMSnapshotDelMarkerMetadata)that);
    return false;
  }

  /**
   * Header and payload must be both absent or both present and equal; the id is compared by value
   * alone, without its presence bit. Two default-constructed instances are therefore equal: both
   * references null, both ids 0.
   */
  public boolean equals(CloudVMSnapshotDelMarkerMetadata that) {
    if (that == null)
      return false;

    boolean this_present_commonHdr = true && this.isSetCommonHdr();
    boolean that_present_commonHdr = true && that.isSetCommonHdr();
    if (this_present_commonHdr || that_present_commonHdr) {
      if (!(this_present_commonHdr && that_present_commonHdr))
        return false;
      if (!this.commonHdr.equals(that.commonHdr))
        return false;
    }

    boolean this_present_cipherData = true && this.isSetCipherData();
    boolean that_present_cipherData = true && that.isSetCipherData();
    if (this_present_cipherData || that_present_cipherData) {
      if (!(this_present_cipherData && that_present_cipherData))
        return false;
      // ByteBuffer.equals compares the remaining bytes, so buffers over different arrays with the
      // same content compare equal.
      if (!this.cipherData.equals(that.cipherData))
        return false;
    }

    boolean this_present_encryptionKeyId = true;
    boolean that_present_encryptionKeyId = true;
    if (this_present_encryptionKeyId || that_present_encryptionKeyId) {
      if (!(this_present_encryptionKeyId && that_present_encryptionKeyId))
        return false;
      if (this.encryptionKeyId != that.encryptionKeyId)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // The same constant for every instance, which keeps any two equal objects at equal hash codes.
    return 0;
  }

  /**
   * Differing classes order by class name; otherwise fields are compared in id order, an unset
   * field sorting before a set one (false before true), then by value. Example: same header,
   * payloads absent, ids 5 and 9 both set gives a negative result.
   */
  public int compareTo(CloudVMSnapshotDelMarkerMetadata other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    CloudVMSnapshotDelMarkerMetadata typedOther = (CloudVMSnapshotDelMarkerMetadata)other;

    lastComparison = Boolean.valueOf(isSetCommonHdr()).compareTo(typedOther.isSetCommonHdr());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCommonHdr()) {
      lastComparison = TBaseHelper.compareTo(this.commonHdr, typedOther.commonHdr);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCipherData()).compareTo(typedOther.isSetCipherData());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCipherData()) {
      lastComparison = TBaseHelper.compareTo(this.cipherData, typedOther.cipherData);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEncryptionKeyId()).compareTo(typedOther.isSetEncryptionKeyId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // The presence bits already matched above, so when this side is set the other is too and the
    // values can be compared directly.
    if (isSetEncryptionKeyId()) {
      lastComparison = TBaseHelper.compareTo(this.encryptionKeyId, typedOther.encryptionKeyId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Fields whose id matches but whose wire type differs are skipped like unknown ids, so foreign
   * or extra fields do not abort decoding. Fields missing from the stream keep whatever value this
   * instance already held.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // COMMON_HDR
          if (field.type == TType.STRUCT) {
            this.commonHdr = new CloudReplCommonObjectHdr();
            this.commonHdr.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // CIPHER_DATA
          if (field.type == TType.STRING) {
            this.cipherData = iprot.readBinary();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // ENCRYPTION_KEY_ID
          if (field.type == TType.I64) {
            this.encryptionKeyId = iprot.readI64();
            // Setting the bit here lets a decoded 0 count as present, unlike the default state.
            setEncryptionKeyIdIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // validate has an empty body, so no field is required after decoding.
    validate();
  }

  public void write(TProtocol oprot) throws TException {
    // Runs the same empty validate hook before anything is written.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Null reference fields are omitted from the output, and read then leaves them untouched.
    if (this.commonHdr != null) {
      oprot.writeFieldBegin(COMMON_HDR_FIELD_DESC);
      this.commonHdr.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.cipherData != null) {
      oprot.writeFieldBegin(CIPHER_DATA_FIELD_DESC);
      oprot.writeBinary(this.cipherData);
      oprot.writeFieldEnd();
    }
    // The id is written even when its bit is clear, so a cleared instance still sends 0 and the
    // reader marks it present.
    oprot.writeFieldBegin(ENCRYPTION_KEY_ID_FIELD_DESC);
    oprot.writeI64(this.encryptionKeyId);
    oprot.writeFieldEnd();
    // The stop marker is what ends the field loop in read.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Every field is printed, with null shown literally for absent references; the payload is
    // formatted through TBaseHelper.toString, and the id is printed whatever its presence bit.
    StringBuilder sb = new StringBuilder("CloudVMSnapshotDelMarkerMetadata(");
    boolean first = true;

    sb.append("commonHdr:");
    if (this.commonHdr == null) {
      sb.append("null");
    } else {
      sb.append(this.commonHdr);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("cipherData:");
    if (this.cipherData == null) {
      sb.append("null");
    } else {
      TBaseHelper.toString(this.cipherData, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("encryptionKeyId:");
    sb.append(this.encryptionKeyId);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
  }

  /**
   * Replaces default Java field serialization with the compact Thrift encoding, wrapping any
   * TException in an IOException.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Mirrors writeObject: decodes the compact encoding written there and reports a TException as an
   * IOException.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // java deserialization doesn't run the default constructor, so the isset bits must be reinitialized here.
      __isset_bit_vector = new BitSet(1);
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

}
